/*
 * Stand-in for WriteSupport of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.ServiceException;

public interface WriteSupport {
    void flushCluster();
    void flushCluster(Resource r) throws ServiceException;
    void gc();
    void clearMetadata();
    boolean writeOnly();
    boolean overlaysImmutableInverse(Resource subject, Resource inverse, Resource object);
}
