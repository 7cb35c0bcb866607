/*
 * Stand-in for LifecycleSupport of the database API's services: a session's identity and state,
 * and its close.
 */
package org.daldaren.db.service;

import org.daldaren.db.SessionManager;
import org.daldaren.db.SessionReference;
import org.daldaren.db.exception.DatabaseException;

public interface LifecycleSupport {

    long getId();

    SessionReference getSessionReference();

    SessionManager getSessionManager();

    /** A round trip to the database server. */
    void ping() throws DatabaseException;

    boolean isClosing();

    boolean isClosed();

    void addListener(LifecycleListener listener);

    void removeListener(LifecycleListener listener);

    /** Closes the session, ending what runs after a wait, by force. */
    void close() throws DatabaseException;

    /**
     * Closes the session within the timeout (negative: no limit); with force, a request still
     * running is asked to cancel, and without, a close that times out throws TimeoutException.
     */
    void close(long timeout, boolean force) throws DatabaseException;

    interface LifecycleListener {
        void stateChanged(LifecycleSupport.LifecycleState newState);
    }

    enum LifecycleState {
        CLOSED
    }

}
