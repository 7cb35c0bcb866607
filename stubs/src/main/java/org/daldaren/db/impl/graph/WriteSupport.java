/*
 * Stand-in for WriteSupport of the generic database engine that this backend plugs into: what a
 * write graph writes through, which the backend implements.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ServiceException;

public interface WriteSupport {
    Resource createResource() throws DatabaseException;
    Resource createResource(Resource clusterSet) throws DatabaseException;
    void createClusterSet(Resource owner) throws DatabaseException;
    void setDefaultClusterSet(Resource clusterSet);
    /** Claims the statement and, when inverse is not null, its inverse from the object. */
    void claim(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException;
    /** Denies the statement and, when inverse is not null, its inverse from the object. */
    void deny(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException;
    /** Runs a write nested in the write of the graph. */
    void performNested(WriteGraphImpl graph, WriteRequest request) throws DatabaseException;
    void claimValue(Resource resource, byte[] value) throws DatabaseException;
    void denyValue(Resource resource) throws DatabaseException;
    void flushCluster();
    void flushCluster(Resource r) throws ServiceException;
    void gc();
    void clearMetadata();
    boolean writeOnly();
    boolean overlaysImmutableInverse(Resource subject, Resource inverse, Resource object);
}
