// Replacement for the EPM base library's transaction helper: runs the work at once on the calling thread and
// rolls the in-memory ORM back when it throws.
package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class TXUtils {

    public interface TXWork {
        void run(Object tx) throws Exception;
    }

    public interface TXFunc<T> {
        T apply(Object tx) throws Exception;
    }

    public static void requiresNew(TXWork work) {
        requiresNewFunc(tx -> {
            work.run(tx);
            return null;
        });
    }

    public static <T> T requiresNewFunc(TXFunc<T> work) {
        Map<String, Map<Long, DynamicObject>> outer = OrmStore.begin();
        boolean done = false;
        try {
            T result = work.apply(null);
            done = true;
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            OrmStore.end(outer, !done);
        }
    }
}
