/*
 * Stand-in for ClusterLoadFailedException of the database API's exceptions: a cluster that the
 * database could not hand over.
 */
package org.daldaren.db.exception;

import org.daldaren.db.service.ClusterUID;

public class ClusterLoadFailedException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public ClusterLoadFailedException(ClusterUID clusterUID, Throwable cause) {
        super("Failed to load cluster " + clusterUID + ".", cause);
    }

}
