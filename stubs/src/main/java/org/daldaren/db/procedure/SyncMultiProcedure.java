/*
 * Stand-in for SyncMultiProcedure of the database API's procedures, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.procedure;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

public interface SyncMultiProcedure<Result> {
    void execute(ReadGraph graph, Result result) throws DatabaseException;
    void finished(ReadGraph graph);
    void exception(ReadGraph graph, Throwable throwable) throws DatabaseException;
}
