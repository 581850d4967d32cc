// EPM base library: data-model order (field, asc/desc).
package kd.epm.epbs.business.mservice;

public class EPDMOrder {
    private String field, value;

    public String getField() { return field; }
    public void setField(String v) { field = v; }
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
}
