/*
 * Stand-in for ClusterSupport of the generic database engine that this backend plugs into: what
 * a cluster asks of its session, mainly the translation between resource keys and the ClusterUIDs
 * of other clusters.
 */
package org.daldaren.db.impl;

import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;

public interface ClusterSupport {
    Session getSession();
    int getClusterKeyByClusterUIDOrMake(ClusterUID clusterUID);
    ClusterUID getClusterUIDByResourceKey(int resourceKey) throws DatabaseException;
    ClusterI getClusterByResourceKey(int resourceKey);
    void setDeleted(ClusterI cluster, boolean deleted);
    /** The cluster's immutability changed, a change of its stored form. */
    void immutableChanged(ClusterI cluster);
    void setStreamOff(boolean setOff);
}
