/*
 * What the session's clusters ask of it: the keys of other clusters by their ClusterUIDs and
 * back, the loaded cluster of a resource, and the changes of the clusters' own flags, which go
 * into the cluster stream like any other change.
 */
package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.service.ClusterUID;

class ClusterTranslatorImpl implements ClusterSupport {

    private final SessionImplSocket session;

    ClusterTranslatorImpl(SessionImplSocket session) {
        this.session = session;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public int getClusterKeyByClusterUIDOrMake(ClusterUID clusterUID) {
        return session.clusterTable.getClusterKeyByClusterUIDOrMakeProxy(clusterUID);
    }

    @Override
    public ClusterUID getClusterUIDByResourceKey(int resourceKey) throws DatabaseException {
        return session.clusterTable.getClusterUIDByResourceKey(resourceKey);
    }

    @Override
    public ClusterI getClusterByResourceKey(int resourceKey) {
        return session.clusterTable.getClusterByResourceKey(resourceKey);
    }

    @Override
    public void setDeleted(ClusterI cluster, boolean deleted) {
        // The flag is stored with the cluster's arrays, so a proxy is loaded to carry it.
        ClusterImpl loaded;
        try {
            loaded = cluster.isLoaded() ? (ClusterImpl) cluster : session.clusterTable.load2(cluster.getClusterId(), cluster.getClusterKey());
        } catch (DatabaseException e) {
            throw new RuntimeDatabaseException("Cluster " + cluster.getClusterId() + " could not be loaded to be marked deleted", e);
        }
        loaded.setDeleted(deleted, this);
        session.clusterStream.changed(loaded);
        // A purge must see the flag even when no write is running to commit it.
        session.pushOutsideWrite();
    }

    /** A cluster's immutability changed: it is sent like any other change, also outside a write. */
    @Override
    public void immutableChanged(ClusterI cluster) {
        session.clusterTable.markImmutable(cluster, cluster.getImmutable());
        session.clusterStream.changed((ClusterImpl) cluster);
        session.pushOutsideWrite();
    }

    /**
     * While off, the cluster stream records no change, so a cluster changed only then is not sent
     * to the database; the clusters in memory change as before.
     */
    @Override
    public void setStreamOff(boolean setOff) {
        session.clusterStream.off = setOff;
    }

}
