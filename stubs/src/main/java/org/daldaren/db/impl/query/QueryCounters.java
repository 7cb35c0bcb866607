/*
 * Stand-in for QueryCounters of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.request.WriteTraits;

public class QueryCounters {
    public static boolean ON;
    public void writeEnded(WriteTraits request) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void commitBegins(String what) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
