/*
 * Stand-in for QueryRelianceStats of the generic database engine that this backend plugs into:
 * process-wide counts of the events that decide how far queries may rely on immutable clusters.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.atomic.AtomicLong;

public class QueryRelianceStats {

    public enum TableEvent {
        LOW_MEMORY_HELD, LOW_MEMORY_TRIPS, LOW_MEMORY_TRIPS_DEFERRED, LOW_MEMORY_TRIP_MS, TAKEOVER_REFUTED, SEED_AT_MAKE_CLUSTER, SEED_MISSING_AT_LOAD, SEED_DROPPED_BY_PURGE, SEEDS_WITH_ENTRY_AT_SAVE, DB_LISTING_CLUSTERS, DB_LISTING_MS;

        private final AtomicLong count = new AtomicLong();

        public void inc() {
            count.incrementAndGet();
        }

        public void add(long amount) {
            count.addAndGet(amount);
        }
    }

}
