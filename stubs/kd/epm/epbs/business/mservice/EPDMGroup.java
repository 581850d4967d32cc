// EPM base library: data-model grouping (fields, action on param, alias).
package kd.epm.epbs.business.mservice;

import java.util.List;
import java.util.Map;

public class EPDMGroup {
    private List<String> fields;
    private String param, action, alias;
    private Map<String, Object> fieldContentMap;

    public List<String> getFields() { return fields; }
    public void setFields(List<String> v) { fields = v; }
    public String getParam() { return param; }
    public void setParam(String v) { param = v; }
    public String getAction() { return action; }
    public void setAction(String v) { action = v; }
    public String getAlias() { return alias; }
    public void setAlias(String v) { alias = v; }
    public void setFieldContentMap(Map<String, Object> v) { fieldContentMap = v; }
}
