package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.Database;
import org.daldaren.db.Session;
import org.daldaren.db.SessionReference;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InternalException;
import org.daldaren.db.service.ClusterUID;

public class GraphSession {
    public Database.Session dbSession;
    public GraphSession.MetadataCache metadataCache;
    public long newClusterId() throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void stop() throws InternalException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void close() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public String execute(String command) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public long getSessionId() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public SessionReference getSessionReference() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public ClusterUID[] listClusters() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Database.Session.ClusterChanges getClusterChanges(ClusterUID clusterUID, long changeSetId) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean rolledback() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void vetoSaveIfUpdateFailed() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    public static class MetadataCache {
        public int clear() {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
    }
}
