/*
 * Stand-in for QueryStats of the generic database engine that this backend plugs into: counts of
 * the failures that the session's catch-all handlers took.
 */
package org.daldaren.db.impl.query;

import java.util.concurrent.atomic.AtomicLongArray;

public class QueryStats {

    private static final AtomicLongArray CAUGHT = new AtomicLongArray(CatchAll.values().length);

    public static void caughtByCatchAll(QueryStats.CatchAll where, Throwable t) {
        CAUGHT.incrementAndGet(where.ordinal());
    }

    public enum CatchAll {
        STOP, CANCEL, COMMIT
    }

}
