/*
 * Stand-in for DelayedWriteGraph of the generic database engine that this backend plugs into: a
 * write-only graph whose writes are applied later. This project makes no such graph; it only
 * records the commit points asked of it and converts resources, none of which it delays.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;
import org.daldaren.db.WriteOnlyGraph;

public class DelayedWriteGraph implements WriteOnlyGraph {
    /** Where the writes, once applied, are committed and go on: counted, as no write is recorded. */
    private int commitPoints;

    public synchronized void addCommitAndContinue() {
        commitPoints++;
    }
    /** A resource that is not delayed is returned as it is; this stand-in makes no delayed ones. */
    public static Resource convertDelayedResource(Resource resource) {
        return resource;
    }
    @Override
    public <T> T getService(Class<T> api) {
        return api.isInstance(this) ? api.cast(this) : null;
    }
}
