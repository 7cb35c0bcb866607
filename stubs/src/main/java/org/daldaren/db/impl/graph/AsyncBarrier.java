/*
 * Stand-in for AsyncBarrier of the generic database engine that this backend plugs into: the
 * count of a graph's requests that have not ended yet.
 */
package org.daldaren.db.impl.graph;

import java.util.concurrent.atomic.AtomicInteger;

public class AsyncBarrier {

    private final AtomicInteger count = new AtomicInteger(1);

    /** One more request of the graph, such as an independent read made from it, has begun. */
    public void inc() {
        count.incrementAndGet();
    }

    /** One request of the graph has ended. */
    public void dec() {
        if (count.decrementAndGet() < 0) throw new IllegalStateException("The barrier was released more often than it was raised");
    }

}
