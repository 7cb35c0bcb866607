/*
 * Stand-in for DelayedWriteGraph of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;
import org.daldaren.db.WriteOnlyGraph;

public class DelayedWriteGraph implements WriteOnlyGraph {
    public void addCommitAndContinue() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    /** A resource that is not delayed is returned as it is; this stand-in makes no delayed ones. */
    public static Resource convertDelayedResource(Resource resource) {
        return resource;
    }
    @Override
    public <T> T getService(Class<T> api) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
}
