/*
 * Stand-in for QueryCounters of the generic database engine that this backend plugs into: counts
 * of the writes and commits that the query processor saw, kept when the property
 * org.daldaren.db.queryCounters is true.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.daldaren.db.request.WriteTraits;

public class QueryCounters {

    public static boolean ON = Boolean.getBoolean("org.daldaren.db.queryCounters");

    final AtomicLong writes = new AtomicLong();
    final ConcurrentHashMap<String, AtomicLong> commits = new ConcurrentHashMap<>();

    public void writeEnded(WriteTraits request) {
        writes.incrementAndGet();
    }

    public void commitBegins(String what) {
        commits.computeIfAbsent(what, w -> new AtomicLong()).incrementAndGet();
    }

}
