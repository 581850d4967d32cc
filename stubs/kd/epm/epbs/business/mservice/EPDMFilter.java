// EPM base library: data-model filter (field qcp value, and/or sub-filters).
package kd.epm.epbs.business.mservice;

import java.util.List;

public class EPDMFilter {
    private String field, qcp, joinTable, joinModelNumber;
    private Object value;
    private int level;
    private List<EPDMFilter> and, or;

    public String getField() { return field; }
    public void setField(String v) { field = v; }
    public String getQcp() { return qcp; }
    public void setQcp(String v) { qcp = v; }
    public Object getValue() { return value; }
    public void setValue(Object v) { value = v; }
    public void setLevel(int v) { level = v; }
    public void setJoinTable(String v) { joinTable = v; }
    public void setJoinModelNumber(String v) { joinModelNumber = v; }
    public List<EPDMFilter> getAnd() { return and; }
    public void setAnd(List<EPDMFilter> v) { and = v; }
    public List<EPDMFilter> getOr() { return or; }
    public void setOr(List<EPDMFilter> v) { or = v; }
}
