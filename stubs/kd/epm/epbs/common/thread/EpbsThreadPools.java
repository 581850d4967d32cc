// Replacement for the EPM base library's thread pools: real executors that the host can wait on.
package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class EpbsThreadPools {
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "epbs-pool");
        t.setDaemon(true);
        return t;
    });

    private static void run(Runnable work) {
        PENDING.incrementAndGet();
        POOL.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    public static void commonExecute(Runnable work) { run(work); }

    public static void runInIntegrateBatThread(Runnable work) { run(work); }

    public static void runInIntegrateOutPutBatThread(Runnable work) { run(work); }

    /** Waits until every submitted work, and the work that it submitted, has ended. */
    public static void awaitIdle() {
        while (PENDING.get() > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
