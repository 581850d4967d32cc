// Replacement for the EPM base library's OLAP result cursor.
package kd.epm.epbs.business.olap.bean;

import java.util.List;

public class MDResultSetReader {
    private final List<Row> rows;
    private int pos = -1;

    public MDResultSetReader(List<Row> rows) { this.rows = rows; }

    public boolean next() { return ++pos < rows.size(); }

    public Row getRow() { return rows.get(pos); }
}
