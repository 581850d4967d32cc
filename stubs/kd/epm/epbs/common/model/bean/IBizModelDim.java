// Replacement for the EPM base library's business-model dimension with its storage field.
package kd.epm.epbs.common.model.bean;

public interface IBizModelDim extends IBaseBizModelDim {
    String getDbFieldName();

    String getDimType();
}
