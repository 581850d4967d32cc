// Stand-in for the host platform's data entity: a schemaless row of property -> value with its entity name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) { this.entity = entity; }

    public String getEntityName() { return entity; }

    public Map<String, Object> getValues() { return values; }

    /** Reads a property; "a.b" follows nested objects, "x_id" reads the id of reference x. */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        if (prop.endsWith("_id")) {
            Object ref = values.get(prop.substring(0, prop.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : ref;
        }
        return null;
    }

    public void set(String prop, Object value) { values.put(prop, value); }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).get("id")) : v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String prop) { return (int) getLong(prop); }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    /** A reference; one stored as a bare id reads as a row holding that id. */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        if (v instanceof Number) {
            DynamicObject ref = new DynamicObject(prop);
            ref.set("id", v);
            return ref;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The live entry collection of the property, created empty when absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(prop);
            values.put(prop, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A copy whose entries are copied too; references stay shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(entity);
        values.forEach((k, v) -> c.values.put(k, v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy() : v));
        return c;
    }
}
