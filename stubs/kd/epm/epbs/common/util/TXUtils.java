// Replacement for the EPM base library's transaction helper: runs the work at once on the calling thread.
package kd.epm.epbs.common.util;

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
        try {
            return work.apply(null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
