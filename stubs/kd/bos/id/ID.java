// Stand-in for the host platform's id generator: unique longs above 2^31.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() { return NEXT.incrementAndGet(); }
}
