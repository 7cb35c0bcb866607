/*
 * Stand-in for SyncContextMultiProcedure of the database API's procedures, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.procedure;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

public interface SyncContextMultiProcedure<Context, Result> {
    void execute(ReadGraph graph, Context context, Result result) throws DatabaseException;
    void finished(ReadGraph graph, Context context);
}
