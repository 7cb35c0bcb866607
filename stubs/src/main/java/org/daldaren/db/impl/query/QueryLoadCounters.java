/*
 * Stand-in for QueryLoadCounters of the generic database engine that this backend plugs into:
 * process-wide counts of the cluster loads and releases that reads cause, and the bytes that the
 * cluster tables hold.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

public class QueryLoadCounters {

    private static final AtomicLong LOADS = new AtomicLong();
    private static final AtomicLong LOADED_BYTES = new AtomicLong();
    private static final AtomicLong RELEASES = new AtomicLong();
    private static final AtomicLong RELEASED_BYTES = new AtomicLong();
    private static final AtomicLong RESIDENT = new AtomicLong();
    private static final AtomicLong WALKS = new AtomicLong();
    private static final AtomicLong WALK_NANOS = new AtomicLong();
    private static volatile LongSupplier recompute = () -> -1L;

    public static void clusterLoaded(long bytes) {
        LOADS.incrementAndGet();
        LOADED_BYTES.addAndGet(bytes);
    }

    public static void clusterReleased(long bytes) {
        RELEASES.incrementAndGet();
        RELEASED_BYTES.addAndGet(bytes);
    }

    public static void resident(long bytes) {
        RESIDENT.set(bytes);
    }

    public static void residentWalk(long nanos) {
        WALKS.incrementAndGet();
        WALK_NANOS.addAndGet(nanos);
    }

    /** The latest cluster table gives the resident size on demand; -1 when it is gone. */
    public static void residentRecompute(LongSupplier supplier) {
        recompute = supplier;
    }

    /** One line of the counters; with valueCounting the resident size is recounted first. */
    public static String line(boolean valueCounting) {
        long resident = RESIDENT.get();
        if (valueCounting) {
            long recounted = recompute.getAsLong();
            if (recounted >= 0) resident = recounted;
        }
        return "loads=" + LOADS.get() + " loadedBytes=" + LOADED_BYTES.get() + " releases=" + RELEASES.get()
                + " releasedBytes=" + RELEASED_BYTES.get() + " resident=" + resident + " walks=" + WALKS.get()
                + " walkMs=" + WALK_NANOS.get() / 1_000_000;
    }

    public static void reset() {
        for (AtomicLong counter : new AtomicLong[] { LOADS, LOADED_BYTES, RELEASES, RELEASED_BYTES, WALKS, WALK_NANOS })
            counter.set(0);
    }

}
