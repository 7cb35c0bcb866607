/*
 * Stand-in for WriteGraph of the database API: what a write request reads and writes through.
 */
package org.daldaren.db;

import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;

public interface WriteGraph extends ReadGraph, WriteOnlyGraph {

    /** A new resource, in the cluster set given by setClusterSet4NewResource, if any. */
    Resource newResource() throws DatabaseException;

    /** A new resource in the clusters of the cluster set that the owner names. */
    Resource newResource(Resource clusterSet) throws DatabaseException;

    /** Makes the resource the owner of a new cluster set. */
    void newClusterSet(Resource owner) throws DatabaseException;

    /** The cluster set of the new resources of this write, or null for none. */
    void setClusterSet4NewResource(Resource clusterSet);

    void claim(Resource subject, Resource predicate, Resource object) throws DatabaseException;

    /** Claims the statement and, when inverse is not null, its inverse from the object. */
    void claim(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException;

    void deny(Resource subject, Resource predicate, Resource object) throws DatabaseException;

    void claimValue(Resource resource, byte[] value) throws DatabaseException;

    void denyValue(Resource resource) throws DatabaseException;

    /** Runs the write at once, within this write. */
    void syncRequest(WriteRequest request) throws DatabaseException;

    /** The virtual graph that this write writes into, or null for the persistent graph. */
    VirtualGraph getProvider();

}
