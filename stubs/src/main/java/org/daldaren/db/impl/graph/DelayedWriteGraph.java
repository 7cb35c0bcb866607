/*
 * Stand-in for DelayedWriteGraph of the generic database engine that this backend plugs into: the
 * graph of a DelayedWrite's first phase. It reads at once, through the graph it was made with, and
 * records the writes, with placeholder resources for those it makes, and the commit points asked
 * of it; write() then makes them on a write graph, in order.
 */
package org.daldaren.db.impl.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.daldaren.db.Resource;
import org.daldaren.db.VirtualGraph;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;

public class DelayedWriteGraph implements WriteGraph {

    /** A resource made by the first phase; it names a real one once the writes are made. */
    private static final class DelayedResource implements Resource {
        Resource real;

        @Override
        public long getResourceId() {
            return real != null ? real.getResourceId() : 0;
        }

        @Override
        public boolean isPersistent() {
            return real != null && real.isPersistent();
        }
    }

    /** One recorded write. */
    private interface Write {
        void make(WriteGraph graph) throws DatabaseException;
    }

    private final ReadGraphImpl reads;
    private final List<Write> writes = new ArrayList<>();
    private Runnable commitPoint;

    public DelayedWriteGraph(ReadGraphImpl reads) {
        this.reads = reads;
    }

    /** Makes the recorded writes on the graph; at each commit point asked for, commitPoint runs. */
    public void write(WriteGraph graph, Runnable commitPoint) throws DatabaseException {
        this.commitPoint = commitPoint;
        for (Write write : writes)
            write.make(graph);
    }

    public synchronized void addCommitAndContinue() {
        writes.add(graph -> commitPoint.run());
    }

    /** The real resource of a delayed one that has been made, else the resource itself. */
    public static Resource convertDelayedResource(Resource resource) {
        return resource instanceof DelayedResource && ((DelayedResource) resource).real != null ? ((DelayedResource) resource).real : resource;
    }

    /** A delayed resource must have been made by the time it is written about. */
    private static Resource real(Resource resource) throws DatabaseException {
        Resource real = convertDelayedResource(resource);
        if (real instanceof DelayedResource) throw new DatabaseException("A delayed resource is read before the writes are made");
        return real;
    }

    @Override
    public <T> T getService(Class<T> api) {
        return api.isInstance(this) ? api.cast(this) : null;
    }

    @Override
    public Resource newResource() {
        DelayedResource r = new DelayedResource();
        writes.add(graph -> r.real = graph.newResource());
        return r;
    }

    @Override
    public Resource newResource(Resource clusterSet) {
        DelayedResource r = new DelayedResource();
        writes.add(graph -> r.real = graph.newResource(real(clusterSet)));
        return r;
    }

    @Override
    public void newClusterSet(Resource owner) {
        writes.add(graph -> graph.newClusterSet(real(owner)));
    }

    @Override
    public void setClusterSet4NewResource(Resource clusterSet) {
        writes.add(graph -> graph.setClusterSet4NewResource(clusterSet != null ? real(clusterSet) : null));
    }

    @Override
    public void claim(Resource subject, Resource predicate, Resource object) {
        writes.add(graph -> graph.claim(real(subject), real(predicate), real(object)));
    }

    @Override
    public void claim(Resource subject, Resource predicate, Resource inverse, Resource object) {
        writes.add(graph -> graph.claim(real(subject), real(predicate), inverse != null ? real(inverse) : null, real(object)));
    }

    @Override
    public void deny(Resource subject, Resource predicate, Resource object) {
        writes.add(graph -> graph.deny(real(subject), real(predicate), real(object)));
    }

    @Override
    public void claimValue(Resource resource, byte[] value) {
        writes.add(graph -> graph.claimValue(real(resource), value));
    }

    @Override
    public void denyValue(Resource resource) {
        writes.add(graph -> graph.denyValue(real(resource)));
    }

    @Override
    public void syncRequest(WriteRequest request) throws DatabaseException {
        request.perform(this);
    }

    @Override
    public VirtualGraph getProvider() {
        return null;
    }

    @Override
    public Collection<Resource> getObjects(Resource subject, Resource relation) throws DatabaseException {
        return reads.getObjects(real(subject), real(relation));
    }

    @Override
    public Collection<Resource> getPredicates(Resource subject) throws DatabaseException {
        return reads.getPredicates(real(subject));
    }

    @Override
    public byte[] getValue(Resource resource) throws DatabaseException {
        return reads.getValue(real(resource));
    }

    @Override
    public Resource getPossibleInverse(Resource relation) throws DatabaseException {
        return reads.getPossibleInverse(real(relation));
    }

    @Override
    public <T> T syncRequest(Read<T> request) throws DatabaseException {
        return request.perform(this);
    }

}
