/*
 * Stand-in for LifecycleSupport of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import org.daldaren.db.SessionManager;
import org.daldaren.db.exception.DatabaseException;

public interface LifecycleSupport {
    SessionManager getSessionManager();
    void close() throws DatabaseException;

    public interface LifecycleListener {
        void stateChanged(LifecycleSupport.LifecycleState newState);
    }

    public enum LifecycleState {
        CLOSED
    }
}
