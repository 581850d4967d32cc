// Stand-in for the host platform's save service: stores the rows in the in-memory ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            OrmStore.put(row);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) { save(rows); }
}
