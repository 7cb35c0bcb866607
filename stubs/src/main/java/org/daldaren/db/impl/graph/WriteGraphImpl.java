/*
 * Stand-in for WriteGraphImpl of the generic database engine that this backend plugs into: a
 * write request's graph. It reads like a ReadGraphImpl and writes through the backend's
 * WriteSupport; with a provider it writes into that virtual graph instead of the database.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.Resource;
import org.daldaren.db.VirtualGraph;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.WriteOnlyGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.request.WriteTraits;

public class WriteGraphImpl extends ReadGraphImpl implements WriteGraph, WriteOnlyGraph {

    public final WriteSupport writeSupport;
    private final VirtualGraph provider;

    private WriteGraphImpl(QueryProcessor processor, WriteSupport writeSupport, VirtualGraph provider) {
        super(processor, null);
        this.writeSupport = writeSupport;
        this.provider = provider;
    }

    public static WriteGraphImpl create(QueryProcessor processor, WriteSupport writeSupport, VirtualGraph provider) {
        return new WriteGraphImpl(processor, writeSupport, provider);
    }

    /**
     * Commits what accessors of random access values changed; no accessor is opened through this
     * graph, so there is nothing to commit.
     */
    public void commitAccessorChanges(WriteTraits writeTraits) {
    }

    @Override
    public <T> T getService(Class<T> api) {
        return api.isInstance(this) ? api.cast(this) : null;
    }

    @Override
    public VirtualGraph getProvider() {
        return provider;
    }

    @Override
    public Resource newResource() throws DatabaseException {
        return writeSupport.createResource();
    }

    @Override
    public Resource newResource(Resource clusterSet) throws DatabaseException {
        return writeSupport.createResource(clusterSet);
    }

    @Override
    public void newClusterSet(Resource owner) throws DatabaseException {
        writeSupport.createClusterSet(owner);
    }

    @Override
    public void setClusterSet4NewResource(Resource clusterSet) {
        writeSupport.setDefaultClusterSet(clusterSet);
    }

    @Override
    public void claim(Resource subject, Resource predicate, Resource object) throws DatabaseException {
        writeSupport.claim(subject, predicate, null, object);
    }

    @Override
    public void claim(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException {
        writeSupport.claim(subject, predicate, inverse, object);
    }

    @Override
    public void deny(Resource subject, Resource predicate, Resource object) throws DatabaseException {
        writeSupport.deny(subject, predicate, null, object);
    }

    @Override
    public void syncRequest(WriteRequest request) throws DatabaseException {
        writeSupport.performNested(this, request);
    }

    @Override
    public void claimValue(Resource resource, byte[] value) throws DatabaseException {
        writeSupport.claimValue(resource, value);
    }

    @Override
    public void denyValue(Resource resource) throws DatabaseException {
        writeSupport.denyValue(resource);
    }

}
