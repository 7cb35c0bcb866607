/*
 * Stand-in for AsyncMultiProcedure of the database API's procedures, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.procedure;

import org.daldaren.db.AsyncReadGraph;

public interface AsyncMultiProcedure<Result> {
    void execute(AsyncReadGraph graph, Result result);
}
