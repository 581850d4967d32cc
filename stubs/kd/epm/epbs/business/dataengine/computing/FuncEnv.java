// Replacement for the EPM base library's data-engine environment of a data model: its id, number, table and fields.
package kd.epm.epbs.business.dataengine.computing;

import java.util.Map;

public class FuncEnv {
    private final Long id;
    private final String number;
    private final String table;
    // field -> data type
    private final Map<String, String> fields;

    public FuncEnv(Long id, String number, String table, Map<String, String> fields) {
        this.id = id;
        this.number = number;
        this.table = table;
        this.fields = fields;
    }

    public Long getId() { return id; }

    public String getNumber() { return number; }

    public String getTable() { return table; }

    public Map<String, String> getFields() { return fields; }
}
