/*
 * Stand-in for AsyncContextMultiProcedure of the database API's procedures, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.procedure;

import org.daldaren.db.AsyncReadGraph;

public interface AsyncContextMultiProcedure<Context, Result> {
    void execute(AsyncReadGraph graph, Context context, Result result);
}
