/*
 * Stand-in for PurgeOutcome of the database API's services: what a purge did. A committed
 * outcome lists the clusters that were dropped; a refused one gives its cause.
 */
package org.daldaren.db.service;

import java.util.Collection;
import java.util.Collections;

import org.daldaren.db.exception.DatabaseException;

public class PurgeOutcome {

    public final boolean committed;
    public final long runStartHead;
    public final boolean holdersStale;
    public final Collection<ClusterUID> dropped;
    public final Throwable cause;

    public PurgeOutcome(boolean committed, long runStartHead, boolean holdersStale, Collection<ClusterUID> dropped, Throwable cause) {
        this.committed = committed;
        this.runStartHead = runStartHead;
        this.holdersStale = holdersStale;
        this.dropped = dropped;
        this.cause = cause;
    }

    public static PurgeOutcome refused(DatabaseException reason) {
        return new PurgeOutcome(false, -1L, false, Collections.emptyList(), reason);
    }

    public boolean isCommitted() {
        return committed;
    }

    public PurgeOutcome withRunStartHead(long runStartHead) {
        return new PurgeOutcome(committed, runStartHead, holdersStale, dropped, cause);
    }

    @Override
    public String toString() {
        return (committed ? "Purge committed" : "Purge refused") + " (run start head " + runStartHead
                + ", dropped " + dropped.size() + " clusters" + (holdersStale ? ", holders stale" : "")
                + (cause != null ? ", cause: " + cause.getMessage() : "") + ")";
    }

}
