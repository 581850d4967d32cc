// SDK bean (public fields for fastjson): data-model filter.
package kd.sdk.epm.epdm.bean;

import java.util.List;

public class SdkDataModelFilter {
    public String field, qcp, joinTable, joinModelNumber;
    public Object value;
    public int level;
    public List<SdkDataModelFilter> and, or;

    public String getField() { return field; }
    public String getQcp() { return qcp; }
    public Object getValue() { return value; }
    public int getLevel() { return level; }
    public String getJoinTable() { return joinTable; }
    public String getJoinModelNumber() { return joinModelNumber; }
    public List<SdkDataModelFilter> getAnd() { return and; }
    public List<SdkDataModelFilter> getOr() { return or; }
}
