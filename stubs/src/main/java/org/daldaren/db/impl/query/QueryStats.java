/*
 * Stand-in for QueryStats of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

public class QueryStats {
    public static void caughtByCatchAll(QueryStats.CatchAll where, Throwable t) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    public enum CatchAll {
        STOP, CANCEL, COMMIT
    }
}
