/*
 * Stand-in for QueryRelianceStats of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

public class QueryRelianceStats {

    public enum TableEvent {
        LOW_MEMORY_HELD, LOW_MEMORY_TRIPS, LOW_MEMORY_TRIPS_DEFERRED, LOW_MEMORY_TRIP_MS, TAKEOVER_REFUTED, SEED_AT_MAKE_CLUSTER, SEED_MISSING_AT_LOAD, SEED_DROPPED_BY_PURGE, SEEDS_WITH_ENTRY_AT_SAVE, DB_LISTING_CLUSTERS, DB_LISTING_MS;
        public void inc() {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        public void add(long amount) {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
    }
}
