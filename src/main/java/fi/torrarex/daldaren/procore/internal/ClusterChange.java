/*
 * A cluster's place in the cluster stream while it has changes that the database has not been
 * sent. The cluster keeps it in its cc field; a cluster that replaces it in the table adopts it.
 */
package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procore.cluster.ClusterImpl;

public class ClusterChange {

    private final ClusterStream stream;
    private ClusterImpl cluster;

    public ClusterChange(ClusterStream stream, ClusterImpl cluster) {
        this.stream = stream;
        this.cluster = cluster;
    }

    public void adopt(ClusterImpl cluster) {
        this.cluster = cluster;
    }

    ClusterImpl cluster() {
        return cluster;
    }

    /** Sends the cluster as it is now, with what changed in it, and leaves it without changes. */
    void send() throws DatabaseException {
        ClusterImpl c = cluster;
        stream.graphSession().updateCluster(c.clusterUID, c.getLongs(), c.getInts(), c.getBytes(), c.change);
        c.change = new Change();
        c.cc = null;
    }

}
