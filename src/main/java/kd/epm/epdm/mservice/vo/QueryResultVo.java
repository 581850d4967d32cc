/*
 * Holds what queryByAnalysisId answers for a saved analysis: one page of rows, the column names
 * used to read them and the analysis's parsed diagram parameters; the constructor keeps the given
 * references as they are.
 */
package kd.epm.epdm.mservice.vo;

import java.util.List;
import java.util.Map;

// Result of a saved analysis: rows, column names in order, diagram parameters
public class QueryResultVo {
    private final List<Map<String, Object>> rows;
    private final List<String> dataindex;
    private final Map<String, Object> diagramParamMap;

    public QueryResultVo(List<Map<String, Object>> rows, List<String> dataindex, Map<String, Object> diagramParamMap) {
        this.rows = rows;
        this.dataindex = dataindex;
        this.diagramParamMap = diagramParamMap;
    }

    public List<Map<String, Object>> getRows() { return rows; }
    public List<String> getDataindex() { return dataindex; }
    public Map<String, Object> getDiagramParamMap() { return diagramParamMap; }
}
