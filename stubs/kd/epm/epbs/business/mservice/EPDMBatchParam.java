// EPM base library: batch CUD parameter (act, sets, vars).
package kd.epm.epbs.business.mservice;

import java.util.Map;

public class EPDMBatchParam {
    private String act, type, express;
    private Map<String, Object> sets, vars;

    public String getAct() { return act; }
    public void setAct(String v) { act = v; }
    public void setType(String v) { type = v; }
    public Map<String, Object> getSets() { return sets; }
    public void setSets(Map<String, Object> v) { sets = v; }
    public void setExpress(String v) { express = v; }
    public Map<String, Object> getVars() { return vars; }
    public void setVars(Map<String, Object> v) { vars = v; }
}
