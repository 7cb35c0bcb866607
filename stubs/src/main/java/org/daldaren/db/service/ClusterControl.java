/*
 * Stand-in for ClusterControl of the database API's services, which cannot be had here: only the
 * members that this project uses. It steers which clusters a session keeps loaded.
 */
package org.daldaren.db.service;

public interface ClusterControl {

    /**
     * From now on the policy chooses the clusters to release, in place of the size budget; null
     * returns to the budget. Returns the policy it replaces, or null.
     */
    ClusterCollectorPolicy setPolicy(ClusterCollectorPolicy policy);

    /** The clusters loaded now. */
    ClusterState getState();

    /** Releases the clusters loaded since the state was taken; the released load again when used. */
    void restoreState(ClusterState state);

    interface ClusterState {
    }

}
