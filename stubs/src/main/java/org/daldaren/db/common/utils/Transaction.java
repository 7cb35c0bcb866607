/*
 * Stand-in for Transaction of the database common library: the write graph of the transaction
 * that the calling thread runs, if any.
 */
package org.daldaren.db.common.utils;

import org.daldaren.db.WriteGraph;

public class Transaction {

    private static final ThreadLocal<WriteGraph> WRITE_GRAPH = new ThreadLocal<>();

    public static WriteGraph writeGraph() {
        return WRITE_GRAPH.get();
    }

    /** Sets the calling thread's write graph, or clears it with null. */
    public static void setWriteGraph(WriteGraph graph) {
        if (graph != null) WRITE_GRAPH.set(graph);
        else WRITE_GRAPH.remove();
    }

}
