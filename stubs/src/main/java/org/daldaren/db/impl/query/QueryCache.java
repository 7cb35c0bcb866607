/*
 * Stand-in for the result cache of the generic engine's query processor. Each result is kept under
 * the resource that it read (its subject), so that a change of the resource drops exactly the
 * results that read it. The subjects are kept in access order, so that a collection drops the
 * least recently used first. The results of external reads are kept among them under the request
 * itself, which equal requests share; nothing in the graph drops them, only a clean, a code change
 * or a collection.
 */
package org.daldaren.db.impl.query;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Predicate;

import org.daldaren.db.impl.ClusterTraitsBase;

public class QueryCache {

    /** The kinds of result besides the objects under a predicate, which are kept under the predicate's key. */
    static final int PREDICATES = 0, VALUE = -1;
    /** The kind under which a request keeps its result. */
    static final int RESULT = 0;
    /** Stands for a value that is not there, so that its absence is cached too. */
    static final Object NONE = new Object();

    /** Subject resource keys (Integer) or requests, to their results by kind. */
    private final LinkedHashMap<Object, HashMap<Integer, Object>> results = new LinkedHashMap<>(64, 0.75f, true);
    private int size;

    synchronized Object get(Object subject, int kind) {
        HashMap<Integer, Object> of = results.get(subject);
        return of != null ? of.get(kind) : null;
    }

    synchronized void put(Object subject, int kind, Object result) {
        if (results.computeIfAbsent(subject, s -> new HashMap<>()).put(kind, result) == null) size++;
    }

    /** Drops the results that read the resource, or the request's result; returns how many they were. */
    synchronized int drop(Object subject) {
        HashMap<Integer, Object> of = results.remove(subject);
        if (of == null) return 0;
        size -= of.size();
        return of.size();
    }

    /** Drops the results that read resources of the cluster; returns how many they were. */
    int dropCluster(int clusterKey) {
        return dropIf(key -> key instanceof Integer && ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow((Integer) key) == clusterKey);
    }

    /** Drops the results of the requests that match; returns how many they were. */
    int dropRequests(Predicate<Object> which) {
        return dropIf(key -> !(key instanceof Integer) && which.test(key));
    }

    private synchronized int dropIf(Predicate<Object> which) {
        int dropped = 0;
        for (Iterator<java.util.Map.Entry<Object, HashMap<Integer, Object>>> it = results.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<Object, HashMap<Integer, Object>> e = it.next();
            if (!which.test(e.getKey())) continue;
            dropped += e.getValue().size();
            it.remove();
        }
        size -= dropped;
        return dropped;
    }

    /** How many requests have a result kept. */
    synchronized int requests() {
        return (int) results.keySet().stream().filter(key -> !(key instanceof Integer)).count();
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
