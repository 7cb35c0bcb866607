/*
 * Stand-in for InverseOverlays of the generic database engine that this backend plugs into: the
 * inverse statements that are not stored at immutable objects, which reads then see. A write adds
 * and removes in parts of its own, which its commit applies to the committed overlay and its
 * cancel drops. The overlay lives in the session's memory; it also keeps the inverses an import
 * dropped until they are applied.
 */
package org.daldaren.db.impl.query;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.concurrent.atomic.AtomicLong;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;

public class InverseOverlays {
    public static final AtomicLong OVERLAID = new AtomicLong();
    public static final AtomicLong IMPORT_OVERLAID = new AtomicLong();
    public static final AtomicLong REMOVED = new AtomicLong();
    public static final AtomicLong RELATION_VOID = new AtomicLong();
    public static final AtomicLong PARENTS_NOTED = new AtomicLong();
    public static final AtomicLong PARENTS_NOTED_PREINSTALL = new AtomicLong();
    public static final AtomicLong PARENTS_SKIPPED_BASE = new AtomicLong();
    public static final AtomicLong PARENTS_SKIPPED_NO_KEY = new AtomicLong();
    public static final AtomicLong OPEN_RELIANCE_MS = new AtomicLong();
    public static final AtomicLong OPEN_RELIANCE_MAX_MS = new AtomicLong();
    /** The inverses whose statements at immutable objects the overlay holds, as the processor resolved them. */
    private volatile int[] overlaid = new int[0];
    /** Dropped imported inverse statements, object, inverse and subject in turn, until applied. */
    private final TIntArrayList imported = new TIntArrayList();

    void setOverlaid(int[] inverses) {
        overlaid = inverses;
    }

    public boolean isOverlaid(int inverse) {
        for (int overlaidInverse : overlaid)
            if (overlaidInverse == inverse) return true;
        return false;
    }

    /**
     * The resource that stores the object's inverses in its place, 0 for none. This overlay holds
     * its entries itself and never moves them to a shadow resource, so no object has one.
     */
    public int committedShadowOf(ReadGraphImpl graph, int object) {
        return 0;
    }

    public synchronized void importDropped(int object, int inverse, int subject) {
        imported.add(new int[] { object, inverse, subject });
    }

    public synchronized boolean hasImported() {
        return !imported.isEmpty();
    }

    /** The dropped imported inverses, which are forgotten here. */
    public synchronized int[] takeImported() {
        int[] taken = imported.toArray();
        imported.clear();
        return taken;
    }

    /** Object and inverse, packed into a long, to the subjects that the inverse points back to. */
    private final TLongObjectHashMap<TIntHashSet> committed = new TLongObjectHashMap<>();
    private final TLongObjectHashMap<TIntHashSet> writeLocal = new TLongObjectHashMap<>();
    /** Committed entries that the write in progress removed. */
    private final TLongObjectHashMap<TIntHashSet> writeRemoved = new TLongObjectHashMap<>();

    private static long key(int object, int inverse) {
        return (long) object << 32 | (inverse & 0xffffffffL);
    }

    private static boolean has(TLongObjectHashMap<TIntHashSet> entries, long key, int subject) {
        TIntHashSet subjects = entries.get(key);
        return subjects != null && subjects.contains(subject);
    }

    private static boolean put(TLongObjectHashMap<TIntHashSet> entries, long key, int subject) {
        TIntHashSet subjects = entries.get(key);
        if (subjects == null) entries.put(key, subjects = new TIntHashSet());
        return subjects.add(subject);
    }

    /** An emptied set goes, so that an emptied write-local part reads as empty. */
    private static boolean take(TLongObjectHashMap<TIntHashSet> entries, long key, int subject) {
        TIntHashSet subjects = entries.get(key);
        if (subjects == null || !subjects.remove(subject)) return false;
        if (subjects.isEmpty()) entries.remove(key);
        return true;
    }

    /** Adds the entry in the write in progress; false when reads see it already. */
    public synchronized boolean add(int object, int inverse, int subject) {
        long key = key(object, inverse);
        if (take(writeRemoved, key, subject)) return true;
        return !has(committed, key, subject) && put(writeLocal, key, subject);
    }

    /** Removes the entry in the write in progress; false when reads do not see it. */
    public synchronized boolean remove(int object, int inverse, int subject) {
        long key = key(object, inverse);
        if (take(writeLocal, key, subject)) return true;
        return has(committed, key, subject) && put(writeRemoved, key, subject);
    }

    /** Adds to the objects read for the object and inverse the subjects that the overlay holds there. */
    public synchronized void addSubjects(int object, int inverse, TIntArrayList objects) {
        long key = key(object, inverse);
        for (TIntHashSet subjects : new TIntHashSet[] { committed.get(key), writeLocal.get(key) }) {
            if (subjects == null) continue;
            subjects.forEach(subject -> {
                if (!has(writeRemoved, key, subject) && !objects.contains(subject)) objects.add(subject);
                return true;
            });
        }
    }

    public synchronized boolean writeLocalEmpty() {
        return writeLocal.isEmpty() && writeRemoved.isEmpty();
    }

    public synchronized void cancel() {
        writeLocal.clear();
        writeRemoved.clear();
    }

    public synchronized void commit(WriteGraphImpl graph) {
        writeRemoved.forEachEntry((key, subjects) -> {
            subjects.forEach(subject -> {
                take(committed, key, subject);
                return true;
            });
            return true;
        });
        writeRemoved.clear();
        writeLocal.forEachEntry((key, subjects) -> {
            TIntHashSet into = committed.get(key);
            if (into == null) committed.put(key, subjects);
            else into.addAll(subjects);
            return true;
        });
        writeLocal.clear();
    }
}
