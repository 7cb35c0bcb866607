/*
 * The clusters that the session changed and has not yet sent to the database, and those it sent
 * in the current transaction that no commit has accepted yet. A flush sends each changed cluster
 * whole, as its three arrays, to the graph session, where it is pending until the commit; a cancel
 * drops both kinds and names the clusters, so they can be loaded again as the database has them.
 * Changes carried past a virtual-graph commit are accepted by the next persistent one.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.set.hash.TLongHashSet;

import java.util.LinkedHashMap;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.service.ClusterUID;

public class ClusterStream {

    private final SessionImplSocket session;
    private final LinkedHashMap<ClusterUID, ClusterChange> pending = new LinkedHashMap<>();
    private final TLongHashSet sent = new TLongHashSet();
    private final TLongHashSet carried = new TLongHashSet();

    ClusterStream(SessionImplSocket session) {
        this.session = session;
    }

    GraphSession graphSession() {
        return session.graphSession;
    }

    /** Set by ClusterTranslatorImpl.setStreamOff: while off, changes are not recorded. */
    volatile boolean off;

    /** Records that the cluster changed; its change is sent with the next flush. */
    synchronized void changed(ClusterImpl cluster) {
        if (off) return;
        if (cluster.cc == null) cluster.cc = new ClusterChange(this, cluster);
        pending.put(cluster.clusterUID, cluster.cc);
    }

    public synchronized boolean isDirty() {
        return !pending.isEmpty();
    }

    public synchronized boolean sentUnaccepted() {
        return !sent.isEmpty();
    }

    public synchronized void reallyFlush() {
        try {
            for (ClusterChange change : pending.values()) {
                sent.add(change.cluster().clusterId);
                change.send();
            }
            pending.clear();
        } catch (DatabaseException e) {
            throw new RuntimeDatabaseException("Sending the changed clusters to the database failed", e);
        }
    }

    /** Flushes, and tells whether nothing was sent in this transaction that no commit accepted. */
    public synchronized boolean reallyFlushNothingNew() {
        reallyFlush();
        return sent.isEmpty();
    }

    /** What was sent stays for the next commit, which accepts it too. */
    public synchronized void carry() {
        carried.addAll(sent);
        sent.clear();
    }

    /** Sends the cluster's change, if it has one, before the cluster leaves memory. */
    public synchronized void flush(ClusterUID clusterUID) {
        ClusterChange change = pending.remove(clusterUID);
        if (change == null) return;
        try {
            sent.add(change.cluster().clusterId);
            change.send();
        } catch (DatabaseException e) {
            throw new RuntimeDatabaseException("Sending cluster " + clusterUID + " to the database failed", e);
        }
    }

    /** A commit took what was sent. */
    synchronized void accept() {
        sent.clear();
        carried.clear();
    }

    /** Drops what the transaction changed and returns the ids of the clusters it changed. */
    synchronized long[] cancel() {
        TLongHashSet changed = new TLongHashSet(sent);
        changed.addAll(carried);
        for (ClusterChange change : pending.values()) {
            ClusterImpl cluster = change.cluster();
            changed.add(cluster.clusterId);
            cluster.cc = null;
            cluster.change = new Change();
        }
        pending.clear();
        sent.clear();
        carried.clear();
        return changed.toArray();
    }

    /**
     * Sends the cluster to the database with a header version that ClusterImpl.checkValidity
     * rejects, so that its next load from the database fails. Only what the database has is
     * corrupted: the cluster in memory and its pending change stay as they are, and a later flush
     * of that change replaces the corrupted form. The corrupted form counts as sent, so the next
     * commit stores it and a cancel loads the cluster again. The change names its cluster, so the
     * id passed (XSupportImpl passes -1) is not needed.
     */
    public synchronized void corruptCluster(ClusterChange change, long clusterId) throws DatabaseException {
        ClusterImpl c = change.cluster();
        long[] longs = c.getLongs();
        longs[1] = -1;
        graphSession().updateCluster(c.clusterUID, longs, c.getInts(), c.getBytes(), new Change());
        sent.add(c.clusterId);
    }

}
