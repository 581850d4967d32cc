// Stand-in for the host platform's entry collection: the rows of one entry of a data entity.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entity;

    public DynamicObjectCollection(String entity) { this.entity = entity; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection c = new DynamicObjectCollection(entity);
        forEach(r -> c.add(r.copy()));
        return c;
    }
}
