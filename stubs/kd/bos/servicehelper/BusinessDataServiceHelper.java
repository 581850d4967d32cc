// Stand-in for the host platform's data loading service: copies of the stored rows.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> rows = OrmStore.find(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0).copy();
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * selectProperties is ignored here, so each row is copied with every property, whereas the
     * platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return OrmStore.find(entity, filters, null).stream().map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(entity); }
}
