/*
 * Stand-in for PurgeSupport of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import org.daldaren.db.exception.DatabaseException;

public interface PurgeSupport {
    PurgeOutcome purge() throws DatabaseException;
    PurgeOutcome purge(long runStartHead) throws DatabaseException;
    PurgeOutcome purge(long runStartHead, PurgeMode mode) throws DatabaseException;
    void addParticipant(PurgeParticipant participant);
    void removeParticipant(PurgeParticipant participant);
    boolean refusesPurge();
}
