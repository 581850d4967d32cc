// Stand-in for the host platform's delete service: removes rows from the in-memory ORM.
package kd.bos.servicehelper.operation;

import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) { return OrmStore.remove(entity, filters); }
}
