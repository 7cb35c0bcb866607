/*
 * The session's connection to the database server: cluster ids, listings, commands, and the
 * changed clusters that the cluster stream sends, pending until the transaction token commits or
 * cancels them. Commits of other connections are handed to the session. A failed update is remembered, so that the query results of a session whose
 * clusters may differ from the database are not saved. Each commit's metadata is kept in
 * metadataCache under the revision it made.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.Map;
import java.util.TreeMap;

import org.daldaren.db.Database;
import org.daldaren.db.SessionReference;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InternalException;
import org.daldaren.db.service.ClusterUID;

class GraphSession {

    final Database.Session dbSession;
    final MetadataCache metadataCache = new MetadataCache();
    private final SessionImplSocket session;
    private volatile boolean updateFailed;
    private volatile boolean closed;

    GraphSession(SessionImplSocket session, Database.Session dbSession) {
        this.session = session;
        this.dbSession = dbSession;
        dbSession.setCommitListener(session::otherCommitted);
    }

    long newClusterId() throws DatabaseException {
        return dbSession.newClusterId();
    }

    void updateCluster(ClusterUID clusterUID, long[] longs, int[] ints, byte[] bytes, Change change) throws DatabaseException {
        try {
            dbSession.updateCluster(clusterUID, longs, ints, bytes, change);
        } catch (DatabaseException | RuntimeException e) {
            updateFailed = true;
            throw e;
        }
    }

    /** Commits what was sent and keeps the metadata under the new revision. */
    long commit(Map<String, String> metadata) throws DatabaseException {
        long head = dbSession.commit();
        if (!metadata.isEmpty()) metadataCache.put(head, metadata);
        return head;
    }

    void cancel() {
        dbSession.cancel();
    }

    long getHeadRevisionId() {
        return dbSession.getHeadRevisionId();
    }

    /** Ends the connection unless close() already did. */
    void stop() throws InternalException {
        if (!closed) close();
    }

    /** Ends the connection, once the session's registry of cluster sets is saved. */
    void close() {
        closed = true;
        session.saveClusterSets();
        dbSession.close();
    }

    String execute(String command) throws DatabaseException {
        return dbSession.execute(command);
    }

    long getSessionId() {
        return dbSession.getSessionId();
    }

    SessionReference getSessionReference() {
        long id = dbSession.getSessionId();
        return () -> id;
    }

    ClusterUID[] listClusters() throws DatabaseException {
        return dbSession.listClusters();
    }

    Database.Session.ClusterChanges getClusterChanges(ClusterUID clusterUID, long changeSetId) throws DatabaseException {
        return dbSession.getClusterChanges(clusterUID, changeSetId);
    }

    boolean rolledback() {
        return dbSession.rolledback();
    }

    void vetoSaveIfUpdateFailed() {
        if (updateFailed && session.queryProvider2 != null)
            session.queryProvider2.vetoSave("a cluster update failed in the database");
    }

    /** The metadata of recent commits, by the revision each made. */
    static final class MetadataCache {

        private final TreeMap<Long, Map<String, String>> byRevision = new TreeMap<>();

        synchronized void put(long revision, Map<String, String> metadata) {
            byRevision.put(revision, metadata);
        }

        /** Forgets everything and returns how many commits' metadata that was. */
        synchronized int clear() {
            int n = byRevision.size();
            byRevision.clear();
            return n;
        }

    }

}
