/*
 * Stand-in for ReadGraphImpl of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.graph;

import java.util.Collection;
import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.request.Read;

public class ReadGraphImpl implements ReadGraph, AsyncReadGraph {
    public QueryProcessor processor;
    public Object parent;
    public AsyncBarrier asyncBarrier;
    public ReadGraphImpl withParent(Object parent, Object callback, boolean needsToBlock) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public <T> T syncRequest(Read<T> request) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public Resource getPossibleInverse(Resource relation) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public Collection<Resource> getObjects(Resource subject, Resource relation) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
