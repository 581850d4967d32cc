// Replacement for the EPM base library's OLAP result columns.
package kd.epm.epbs.business.olap.bean;

import java.util.List;

public class MDResultSetMetaData {
    private final List<String> cols;

    public MDResultSetMetaData(List<String> cols) { this.cols = cols; }

    public int getColumCount() { return cols.size(); }

    public String getColName(int i) { return cols.get(i); }
}
