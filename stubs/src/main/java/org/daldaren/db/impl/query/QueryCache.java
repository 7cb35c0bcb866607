/*
 * Stand-in for the result cache of the generic engine's query processor. Each result is kept under
 * the resource that it read (its subject), so that a change of the resource drops exactly the
 * results that read it. The subjects are kept in access order, so that a collection drops the
 * least recently used first.
 */
package org.daldaren.db.impl.query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.daldaren.db.impl.ClusterTraitsBase;

public class QueryCache {

    /** The kinds of result besides the objects under a predicate, which are kept under the predicate's key. */
    static final int PREDICATES = 0, VALUE = -1;
    /** Stands for a value that is not there, so that its absence is cached too. */
    static final Object NONE = new Object();

    private final LinkedHashMap<Integer, HashMap<Integer, Object>> results = new LinkedHashMap<>(64, 0.75f, true);
    private int size;

    synchronized Object get(int subject, int kind) {
        HashMap<Integer, Object> of = results.get(subject);
        return of != null ? of.get(kind) : null;
    }

    synchronized void put(int subject, int kind, Object result) {
        if (results.computeIfAbsent(subject, s -> new HashMap<>()).put(kind, result) == null) size++;
    }

    /** Drops the results that read the resource and returns how many they were. */
    synchronized int drop(int subject) {
        HashMap<Integer, Object> of = results.remove(subject);
        if (of == null) return 0;
        size -= of.size();
        return of.size();
    }

    /** Drops the results that read resources of the cluster; returns how many they were. */
    synchronized int dropCluster(int clusterKey) {
        int dropped = 0;
        for (Iterator<java.util.Map.Entry<Integer, HashMap<Integer, Object>>> it = results.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<Integer, HashMap<Integer, Object>> e = it.next();
            if (ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(e.getKey()) != clusterKey) continue;
            dropped += e.getValue().size();
            it.remove();
        }
        size -= dropped;
        return dropped;
    }

    /** Drops the results of all but the keep most recently used subjects; returns how many went. */
    synchronized int trim(int keep) {
        int dropped = 0;
        for (Iterator<HashMap<Integer, Object>> it = results.values().iterator(); it.hasNext() && results.size() > keep; ) {
            dropped += it.next().size();
            it.remove();
        }
        size -= dropped;
        return dropped;
    }

    public synchronized int getCurrentSize() {
        return size;
    }

}
