/*
 * Stand-in for Read of the database API's requests, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.request;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.exception.DatabaseException;

public interface Read<Result> {
    Result perform(ReadGraph graph) throws DatabaseException;
}
