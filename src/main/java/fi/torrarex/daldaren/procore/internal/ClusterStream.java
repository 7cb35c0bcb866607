package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.service.ClusterUID;

public class ClusterStream {
    public boolean isDirty() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean sentUnaccepted() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean reallyFlushNothingNew() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void reallyFlush() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void carry() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void flush(ClusterUID clusterUID) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void corruptCluster(ClusterChange change, long clusterId) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
