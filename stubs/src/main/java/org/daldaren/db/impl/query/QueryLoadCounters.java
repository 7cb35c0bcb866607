/*
 * Stand-in for QueryLoadCounters of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

import java.util.function.LongSupplier;

public class QueryLoadCounters {
    public static String line(boolean valueCounting) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public static void reset() {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public static void clusterReleased(long bytes) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public static void resident(long bytes) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public static void residentWalk(long nanos) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public static void residentRecompute(LongSupplier recompute) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
}
