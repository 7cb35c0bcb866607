/*
 * Stand-in for QueryThread of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.Session;

public class QueryThread extends Thread {
    public static ThreadLocal<?> threadLocal;
    public int getIndex() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Session getSession() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
