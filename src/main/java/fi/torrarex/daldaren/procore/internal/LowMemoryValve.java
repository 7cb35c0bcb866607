/*
 * Runs a caller-supplied low-memory collection only when three gates pass: the memory-low supplier
 * answers true, the cooldown deadline has passed, and no other thread holds the per-valve running
 * flag. The thread that wins times the collection and sets the next deadline from its duration. It
 * then releases the flag. Threads turned away only count a hold. Every run updates per-valve
 * counters and QueryRelianceStats, and the log warnings are rate limited through static state
 * shared by every valve in the process.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.daldaren.db.impl.query.QueryRelianceStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a low-memory collection while memory is low: one at a time, and the
 * next held off until the last finished plus {@link #RATIO} times how long it
 * took, but at least {@link #MIN_MS}.
 */
final class LowMemoryValve {

    private static final Logger LOGGER = LoggerFactory.getLogger(LowMemoryValve.class);

    /**
     * The floor of the interval between collections that are triggered;
     * {@code 0} disables it.
     */
    static final String MIN_MS = "org.daldaren.db.lowMemoryTripMinMs";

    /**
     * How many times the duration of the last collection to wait before the
     * next one.
     */
    static final String RATIO = "org.daldaren.db.lowMemoryTripRatio";
    /**
     * No more than one warning a minute.
     */
    private static final long WARN_INTERVAL_NS = TimeUnit.MINUTES.toNanos(1);
    /**
     * Shared by all valves in the process, so the warnings are rate limited
     * process-wide.
     */
    private static final AtomicBoolean warned = new AtomicBoolean();
    /**
     * lastWarn holds the System.nanoTime of the last warning, and tripsSinceWarn counts trips on
     * any valve since then, so one warning sums up all valves.
     */
    private static final AtomicLong lastWarn = new AtomicLong();
    private static final AtomicLong tripsSinceWarn = new AtomicLong();

    /**
     * low is polled on every call to run, while nanoClock serves only the deadline checks; the
     * constructor clamps minNs and ratio to zero or more.
     */
    private final BooleanSupplier low;
    private final LongSupplier nanoClock;
    private final long minNs;
    private final long ratio;

    /**
     * Claimed by compareAndSet in run, so at most one collection runs at a time on this valve.
     */
    private final AtomicBoolean tripping = new AtomicBoolean();
    /**
     * The point in time on {@link #nanoClock} after which a trip may happen
     * again.
     */
    private volatile long nextTrip;

    /**
     * Read through trips(), held() and tripsDeferred(); held counts only calls turned away while
     * memory was low.
     */
    private final AtomicLong trips = new AtomicLong();
    private final AtomicLong held = new AtomicLong();
    private final AtomicLong tripsDeferred = new AtomicLong();

    LowMemoryValve(BooleanSupplier low) {
        // When the system properties are missing or not parseable as longs, Long.getLong falls
        // back to a 1000 ms floor and a ratio of 9.
        this(low,
             System::nanoTime,
             Long.getLong(MIN_MS, 1000),
             Long.getLong(RATIO, 9));
    }

    LowMemoryValve(BooleanSupplier low, LongSupplier nanoClock, long minMs, long ratio) {
        this.low = low;
        this.nanoClock = nanoClock;
        // A negative minMs becomes 0, which leaves the ratio alone to set the wait; 1000 gives
        // 1_000_000_000 ns.
        this.minNs = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, minMs));
        this.ratio = Math.max(0, ratio);
        // The deadline starts at construction time, so the first low-memory call can run a
        // collection at once.
        this.nextTrip = nanoClock.getAsLong();
    }

    /**
     * @param collection runs the low-memory collection
     * @return whether {@code collection} ran
     */
    boolean run(Collection collection) {
        if (!low.getAsBoolean())
            return false;
        // Times are compared by subtracting them, which stays correct if nanoTime wraps. The
        // deadline is checked before the flag so that threads still cooling down never contend on
        // the compareAndSet.
        if (nanoClock.getAsLong() - nextTrip >= 0 && tripping.compareAndSet(false, true)) {
            try {
                long start = nanoClock.getAsLong();
                // Between the first deadline check and winning the flag, another thread may have
                // finished a collection and moved nextTrip forward; without this re-check two
                // collections could run back to back.
                if (start - nextTrip < 0) { // a thread in front of us just finished
                    hold();
                    return false;
                }
                Runtime rt = Runtime.getRuntime();
                long usedBefore = rt.totalMemory() - rt.freeMemory(); // for the log
                long end = start;
                boolean deferred = false;
                try { deferred = collection.collect(); }
                finally {
                    // the cooldown is set even if the collection throws
                    end = nanoClock.getAsLong();
                    // Clamped to zero in case a supplied clock goes backwards.
                    long duration = Math.max(0, end - start);
                    // With ratio 9, a 200 ms collection waits 1800 ms, while a 50 ms one gives 450
                    // ms, which the 1000 ms floor raises. Large durations are capped at
                    // Long.MAX_VALUE / 2 so that ratio * duration cannot wrap negative, and ratio
                    // 0 leaves only minNs.
                    long wait = Math.max(minNs, ratio > 0 && duration > Long.MAX_VALUE / ratio
                            ? Long.MAX_VALUE / 2
                            : ratio * duration);
                    nextTrip = end + wait;
                    // Because this runs in the finally block, a collection that throws is still
                    // counted and timed, and deferred stays false.
                    tripped(duration, usedBefore, rt.totalMemory() - rt.freeMemory(), wait, deferred);
                }
            } finally {
                // The flag is released only after the volatile nextTrip is written, so the next
                // thread to win the flag sees the new deadline.
                tripping.set(false);
            }
            return true;
        } else {
            hold();
            return false;
        }
    }

    private void hold() {
        held.incrementAndGet();
        QueryRelianceStats.TableEvent.LOW_MEMORY_HELD.inc();
    }

    private void tripped(long durationNs, long usedBefore, long usedAfter, long waitNs, boolean deferred) {
        trips.incrementAndGet();
        long ms = TimeUnit.NANOSECONDS.toMillis(durationNs);
        QueryRelianceStats.TableEvent.LOW_MEMORY_TRIPS.inc();
        if (deferred) {
            tripsDeferred.incrementAndGet();
            QueryRelianceStats.TableEvent.LOW_MEMORY_TRIPS_DEFERRED.inc();
        }
        QueryRelianceStats.TableEvent.LOW_MEMORY_TRIP_MS.add(ms);
        // The trip is counted before deciding whether to warn, so the count in a warning includes
        // the current trip.
        long since = tripsSinceWarn.incrementAndGet();
        long now = System.nanoTime(); // arbitrary: only the interval between these calls matters
        // Warn on the first trip and then at most once per WARN_INTERVAL_NS;
        // the other trips are logged at debug level.
        boolean warn;
        // Reading the flag first means that after the first warning, calls skip the compareAndSet.
        if (!warned.get() && warned.compareAndSet(false, true)) {
            lastWarn.set(now);
            warn = true;
        } else {
            long last = lastWarn.get();
            // If several threads pass the interval together, compareAndSet on lastWarn lets only
            // one of them warn.
            warn = now - last >= WARN_INTERVAL_NS && lastWarn.compareAndSet(last, now);
        }
        if (warn) {
            // The sum is lowered by this thread's count rather than reset to zero, so trips that
            // other threads add meanwhile carry over to the next warning.
            tripsSinceWarn.addAndGet(-since);
            LOGGER.warn("Low on memory: {} low-memory collection(s) since the last warning; "
                        + "the last took {} ms{}, heap used {} MB -> {} MB; "
                        + "the next waits at least {} ms ({}, {})",
                        since, ms,
                        deferred ? " to post its drain" : "",
                        usedBefore >> 20,
                        usedAfter >> 20,
                        TimeUnit.NANOSECONDS.toMillis(waitNs),
                        MIN_MS, RATIO);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Low-memory collection: {} ms{}, heap used {} MB -> {} MB, the next waits at least {} ms",
                         ms,
                         deferred ? " (deferred: the posting only)" : "",
                         usedBefore >> 20,
                         usedAfter >> 20,
                         TimeUnit.NANOSECONDS.toMillis(waitNs));
        }
    }

    long trips() {
        return trips.get();
    }

    long held() {
        return held.get();
    }

    long tripsDeferred() {
        return tripsDeferred.get();
    }

    /**
     * collect returns true when the collection was deferred; such runs are counted in
     * tripsDeferred and logged with a different wording.
     */
    interface Collection {
        /**
         * @return whether the collection was deferred
         */
        boolean collect();
    }
}
