/*
 * Stand-in for Session of the database API: a session over one database, which runs read and
 * write requests and offers its services.
 */
package org.daldaren.db;

import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;

public interface Session {

    /** Runs the read in a read transaction and returns its result, or throws its failure. */
    <T> T syncRequest(Read<T> request) throws DatabaseException;

    /** Runs the write in a write transaction, which commits, or is cancelled when the write throws. */
    void syncRequest(WriteRequest request) throws DatabaseException;

    /** Runs the write in a write transaction that writes into the virtual graph instead of the database. */
    void syncRequest(WriteRequest request, VirtualGraph provider) throws DatabaseException;

    /** The service registered for the class; throws when there is none. */
    <T> T getService(Class<T> api);

    /** The service registered for the class, or null. */
    <T> T peekService(Class<T> api);

}
