/*
 * Stand-in for QueryCache of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

public class QueryCache {
    public int getCurrentSize() {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
}
