/*
 * Stand-in for InverseOverlays of the generic database engine that this backend plugs into: the
 * inverse statements that are not stored at immutable objects, which reads then see. A write adds
 * to its own part, which its commit merges into the committed overlay and its cancel drops.
 */
package org.daldaren.db.impl.query;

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
    public boolean isOverlaid(int inverse) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public int committedShadowOf(ReadGraphImpl graph, int object) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public void importDropped(int object, int inverse, int subject) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public boolean hasImported() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public int[] takeImported() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }

    /** Object and inverse, packed into a long, to the subjects that the inverse points back to. */
    private final TLongObjectHashMap<TIntHashSet> committed = new TLongObjectHashMap<>();
    private final TLongObjectHashMap<TIntHashSet> writeLocal = new TLongObjectHashMap<>();

    public synchronized boolean writeLocalEmpty() {
        return writeLocal.isEmpty();
    }

    public synchronized void cancel() {
        writeLocal.clear();
    }

    public synchronized void commit(WriteGraphImpl graph) {
        writeLocal.forEachEntry((key, subjects) -> {
            TIntHashSet into = committed.get(key);
            if (into == null) committed.put(key, subjects);
            else into.addAll(subjects);
            return true;
        });
        writeLocal.clear();
    }
}
