/*
 * Stand-in for TransientGraph of the generic database engine that this backend plugs into: a
 * virtual graph kept in memory for the session, whose statements and values are not stored in
 * the database. Its own resources have negative (transient) keys; its statements may also hang
 * from persistent resources.
 */
package org.daldaren.db.impl;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import org.daldaren.db.VirtualGraph;

public class TransientGraph implements VirtualGraph {

    private final String identifier;
    /** Subject and predicate, packed into a long, to the objects. */
    private final TLongObjectHashMap<TIntArrayList> statements = new TLongObjectHashMap<>();
    /** Subject to its predicates. */
    private final TIntObjectHashMap<TIntArrayList> predicates = new TIntObjectHashMap<>();
    private final TIntObjectHashMap<byte[]> values = new TIntObjectHashMap<>();

    public TransientGraph(String identifier) {
        this.identifier = identifier;
    }

    /** The cluster key that a transient resource key names: negative, like the key. */
    public static int getVirtualClusterKey(int transientId) {
        return ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(transientId);
    }

    private static long pair(int subject, int predicate) {
        return (long) subject << 32 | (predicate & 0xFFFFFFFFL);
    }

    /** Adds the statement; false when it was there. */
    public synchronized boolean claim(int subject, int predicate, int object) {
        TIntArrayList objects = statements.get(pair(subject, predicate));
        if (objects == null) {
            statements.put(pair(subject, predicate), objects = new TIntArrayList());
            TIntArrayList of = predicates.get(subject);
            if (of == null) predicates.put(subject, of = new TIntArrayList());
            of.add(predicate);
        }
        if (objects.contains(object)) return false;
        objects.add(object);
        return true;
    }

    /** Removes the statement; false when it was not there. */
    public synchronized boolean deny(int subject, int predicate, int object) {
        TIntArrayList objects = statements.get(pair(subject, predicate));
        if (objects == null || !objects.remove(object)) return false;
        if (objects.isEmpty()) {
            statements.remove(pair(subject, predicate));
            predicates.get(subject).remove(predicate);
        }
        return true;
    }

    public synchronized int[] getObjects(int subject, int predicate) {
        TIntArrayList objects = statements.get(pair(subject, predicate));
        return objects != null ? objects.toArray() : new int[0];
    }

    public synchronized int[] getPredicates(int subject) {
        TIntArrayList of = predicates.get(subject);
        return of != null ? of.toArray() : new int[0];
    }

    /** Sets the value, or removes it with null. */
    public synchronized void setValue(int resource, byte[] value) {
        if (value != null) values.put(resource, value);
        else values.remove(resource);
    }

    public synchronized byte[] getValue(int resource) {
        return values.get(resource);
    }

    @Override
    public String toString() {
        return "virtual graph " + identifier;
    }

}
