// Replacement for the EPM base library's business model, read from an epm_bizmodel row.
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class BizModelBean extends AbstractBizModelBean {
    private final DynamicObject row;
    private final Map<String, IBizModelDim> dims = new LinkedHashMap<>();

    public BizModelBean(DynamicObject row) {
        this.row = row;
        for (DynamicObject d : row.getDynamicObjectCollection("dims")) {
            dims.put(d.getString("number"), new IBizModelDim() {
                public boolean isMetric() { return d.getBoolean("metric"); }

                public String getNumber() { return d.getString("number"); }

                public BizModelErDataTypeEnum getDataType() { return BizModelErDataTypeEnum.of(d.getString("datatype")); }

                public String getDbFieldName() { return d.getString("dbfield"); }

                public String getDimType() { return d.getString("dimtype"); }
            });
        }
    }

    public String getCube() { return row.getString("cube"); }

    public Map<String, IBizModelDim> getBizModelDimMap() { return dims; }

    @Override
    public IBizModelDim getBizModelDim(String number) { return dims.get(number); }

    @Override
    public boolean isMddx() { return row.getBoolean("mddx"); }

    @Override
    public boolean isMultiAndNotExtModel() { return row.getBoolean("multinotext"); }

    @Override
    public boolean isExtMultiModel() { return row.getBoolean("extmulti"); }

    @Override
    public String getName() { return row.getString("name"); }
}
