// SDK bean (public fields for fastjson): saved-analysis query result.
package kd.sdk.epm.epdm.bean;

import java.util.List;
import java.util.Map;

public class QueryResultVo {
    public List<Map<String, Object>> rows;
    public List<String> dataindex;
    public Map<String, Object> diagramParamMap;

    public void setRows(List<Map<String, Object>> v) { rows = v; }
    public void setDataindex(List<String> v) { dataindex = v; }
    public void setDiagramParamMap(Map<String, Object> v) { diagramParamMap = v; }
}
