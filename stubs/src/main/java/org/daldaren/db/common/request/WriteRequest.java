/*
 * Stand-in for WriteRequest of the database common library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.common.request;

import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.WriteTraits;

public interface WriteRequest extends WriteTraits {
    void perform(WriteGraph graph) throws DatabaseException;
}
