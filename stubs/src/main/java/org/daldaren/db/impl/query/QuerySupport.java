/*
 * Stand-in for QuerySupport of the generic database engine that this backend plugs into: what the
 * query processor reads the backend's clusters through, and how it tells the backend that all of
 * its tasks are done.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;

public interface QuerySupport {

    int getId(Resource resource);

    Resource getResource(int id);

    int[] getObjects(int subject, int predicate) throws DatabaseException;

    int[] getPredicates(int subject) throws DatabaseException;

    /** The value, or null when the resource has none. */
    byte[] getValue(int resource) throws DatabaseException;

    /** Every task that the processor was given has ended, and none is queued. */
    void ceased(int thread);

}
