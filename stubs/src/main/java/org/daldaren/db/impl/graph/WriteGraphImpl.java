/*
 * Stand-in for WriteGraphImpl of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.graph;

import org.daldaren.db.VirtualGraph;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.WriteOnlyGraph;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.request.WriteTraits;

public class WriteGraphImpl extends ReadGraphImpl implements WriteGraph, WriteOnlyGraph {
    public WriteSupport writeSupport;
    public static WriteGraphImpl create(QueryProcessor processor, WriteSupport writeSupport, Object provider) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void commitAccessorChanges(WriteTraits writeTraits) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public <T> T getService(Class<T> api) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public VirtualGraph getProvider() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
