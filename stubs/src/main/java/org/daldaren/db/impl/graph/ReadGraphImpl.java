/*
 * Stand-in for ReadGraphImpl of the generic database engine that this backend plugs into: a read
 * request's graph, which reads through its query processor's cache. A nested request runs at once,
 * on the calling thread, with a graph of its own whose parent is the calling graph.
 */
package org.daldaren.db.impl.graph;

import java.util.ArrayList;
import java.util.Collection;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.request.Read;
import org.daldaren.layer0.Layer0;

public class ReadGraphImpl implements ReadGraph, AsyncReadGraph {

    public final QueryProcessor processor;
    /** The graph of the request that this graph's request runs in, or null. */
    public final Object parent;
    public final AsyncBarrier asyncBarrier = new AsyncBarrier();
    /** Whether this graph's request, or one nested in it, read the graph. */
    public boolean readGraph;

    public ReadGraphImpl(QueryProcessor processor, Object parent) {
        this.processor = processor;
        this.parent = parent;
    }

    public ReadGraphImpl withParent(Object parent, Object callback, boolean needsToBlock) {
        return new ReadGraphImpl(processor, parent);
    }

    @Override
    public <T> T syncRequest(Read<T> request) throws DatabaseException {
        return processor.syncRequest(this, request);
    }

    @Override
    public Collection<Resource> getObjects(Resource subject, Resource relation) throws DatabaseException {
        return resources(read().getObjects(processor.getId(subject), processor.getId(relation)));
    }

    @Override
    public Collection<Resource> getPredicates(Resource subject) throws DatabaseException {
        return resources(read().getPredicates(processor.getId(subject)));
    }

    @Override
    public byte[] getValue(Resource resource) throws DatabaseException {
        return read().getValue(processor.getId(resource));
    }

    @Override
    public Resource getPossibleInverse(Resource relation) throws DatabaseException {
        Layer0 L0 = processor.session.peekService(Layer0.class);
        if (L0 == null) return null;
        int[] inverses = read().getObjects(processor.getId(relation), processor.getId(L0.InverseOf));
        return inverses.length > 0 ? processor.getResource(inverses[0]) : null;
    }

    private QueryProcessor read() {
        readGraph = true;
        return processor;
    }

    private Collection<Resource> resources(int[] keys) {
        ArrayList<Resource> result = new ArrayList<>(keys.length);
        for (int key : keys)
            result.add(processor.getResource(key));
        return result;
    }

}
