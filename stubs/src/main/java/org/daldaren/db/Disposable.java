/*
 * Stand-in for Disposable of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

public interface Disposable {
    public static void safeDispose(Object disposable) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
