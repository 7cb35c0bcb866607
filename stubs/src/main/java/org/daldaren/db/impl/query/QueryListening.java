/*
 * Stand-in for QueryListening of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.impl.graph.WriteGraphImpl;

public class QueryListening {
    public boolean hasScheduledUpdates() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireListeners(WriteGraphImpl graph) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireListeners(WriteGraphImpl graph, boolean b) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
