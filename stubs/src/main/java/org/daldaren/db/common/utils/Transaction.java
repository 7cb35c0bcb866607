/*
 * Stand-in for Transaction of the database common library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.common.utils;

import org.daldaren.db.WriteGraph;

public class Transaction {
    public static WriteGraph writeGraph() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
