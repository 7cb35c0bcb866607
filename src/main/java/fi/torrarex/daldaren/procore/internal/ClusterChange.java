package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.procore.cluster.ClusterImpl;

public class ClusterChange {
    public ClusterChange(ClusterStream stream, ClusterImpl cluster) {
    }
    public void adopt(ClusterImpl cluster) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
