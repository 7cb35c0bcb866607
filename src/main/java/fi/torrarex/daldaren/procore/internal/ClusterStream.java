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

    /** Records that the cluster changed; its change is sent with the next flush. */
    synchronized void changed(ClusterImpl cluster) {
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

    public void corruptCluster(ClusterChange change, long clusterId) {
        throw new UnsupportedOperationException("later: XSupport maintenance and test operations, and EventSupport");
    }

}
