/*
 * Stand-in for InverseOverlay of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;

public class InverseOverlay {
    public static boolean add(WriteGraphImpl graph, Resource object, Resource inverse, Resource subject) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
}
