// Stand-in for the host platform's algo data set: rows of column -> value.
package kd.bos.algo;

import java.util.List;
import java.util.Map;

public class DataSet {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) { this.rows = rows; }

    public List<Map<String, Object>> getRows() { return rows; }
}
