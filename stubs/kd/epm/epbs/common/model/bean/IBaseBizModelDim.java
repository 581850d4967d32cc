// Replacement for the EPM base library's business-model dimension.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public interface IBaseBizModelDim {
    boolean isMetric();

    String getNumber();

    BizModelErDataTypeEnum getDataType();
}
