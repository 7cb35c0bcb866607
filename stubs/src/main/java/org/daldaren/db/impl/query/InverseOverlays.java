/*
 * Stand-in for InverseOverlays of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.atomic.AtomicLong;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;

public class InverseOverlays {
    public static AtomicLong OVERLAID;
    public static AtomicLong IMPORT_OVERLAID;
    public static AtomicLong REMOVED;
    public static AtomicLong RELATION_VOID;
    public static AtomicLong PARENTS_NOTED;
    public static AtomicLong PARENTS_NOTED_PREINSTALL;
    public static AtomicLong PARENTS_SKIPPED_BASE;
    public static AtomicLong PARENTS_SKIPPED_NO_KEY;
    public static AtomicLong OPEN_RELIANCE_MS;
    public static AtomicLong OPEN_RELIANCE_MAX_MS;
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
    public boolean writeLocalEmpty() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public void cancel() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public void commit(WriteGraphImpl graph) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
}
