// SDK bean (public fields for fastjson): batch CUD parameter.
package kd.sdk.epm.epdm.bean;

import java.util.Map;

public class SdkBatchCudReqParam {
    public String act, type, express;
    public Map<String, Object> sets, vars;

    public String getAct() { return act; }
    public String getType() { return type; }
    public Map<String, Object> getSets() { return sets; }
    public String getExpress() { return express; }
    public Map<String, Object> getVars() { return vars; }
}
