/*
 * What the session's clusters ask of it: the keys of other clusters by their ClusterUIDs and
 * back, the loaded cluster of a resource, and the changes of the clusters' own flags, which go
 * into the cluster stream like any other change.
 */
package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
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
        cluster.setDeleted(deleted, this);
        session.clusterStream.changed((ClusterImpl) cluster);
    }

    @Override
    public void setStreamOff(boolean setOff) {
        throw new UnsupportedOperationException("later: XSupport maintenance and test operations, and EventSupport");
    }

}
