// Stand-in for the host platform's query service: flat rows holding only the selected properties.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (DynamicObject row : OrmStore.find(entity, filters, orderBy)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = result.addNew();
            for (String f : selectFields.split(",")) {
                // A selected field the row lacks reads as null here, whereas the platform rejects
                // a property the entity does not define.
                Object v = row.get(f.trim());
                flat.set(f.trim(), v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !OrmStore.find(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
