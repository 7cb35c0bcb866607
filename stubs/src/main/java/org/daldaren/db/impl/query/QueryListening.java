/*
 * Stand-in for the listening part of the generic engine's query processor: the resources whose
 * cached results a write changed, kept until the listeners of those results are told.
 */
package org.daldaren.db.impl.query;

import gnu.trove.set.hash.TIntHashSet;

import org.daldaren.db.impl.graph.WriteGraphImpl;

public class QueryListening {

    private final TIntHashSet scheduled = new TIntHashSet();

    synchronized void schedule(TIntHashSet changed) {
        scheduled.addAll(changed);
    }

    public synchronized boolean hasScheduledUpdates() {
        return !scheduled.isEmpty();
    }

    public void fireListeners(WriteGraphImpl graph) {
        fireListeners(graph, false);
    }

    /** Tells the listeners of the changed results, of which no request here registers any. */
    public synchronized void fireListeners(WriteGraphImpl graph, boolean b) {
        scheduled.clear();
    }

}
