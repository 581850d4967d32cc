// Replacement for the EPM base library's row metadata: the fields of a row by index.
package kd.epm.epbs.common.database;

import kd.bos.algo.Field;

public class RowMetaPlus {
    private final Field[] fields;

    public RowMetaPlus(Field[] fields) { this.fields = fields; }

    /** The index of the named field, -1 when absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
