// Replacement for the EPM base library's OLAP result row.
package kd.epm.epbs.business.olap.bean;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Row {
    private final MDResultSetMetaData meta;
    private final Object[] values;

    public Row(MDResultSetMetaData meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public MDResultSetMetaData getMetaData() { return meta; }

    public Object getValue(int i) { return values[i]; }

    /** The values as text, in column order (null stays null). */
    public List<String> getStrValues() { return Arrays.stream(values).map(v -> v == null ? null : v.toString()).collect(Collectors.toList()); }
}
