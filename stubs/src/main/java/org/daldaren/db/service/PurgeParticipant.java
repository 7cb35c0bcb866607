/*
 * Stand-in for PurgeParticipant of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

public interface PurgeParticipant {
    void beforePurge(long head);
    void purged(PurgeOutcome outcome);
}
