/*
 * Stand-in for ClusterSupport of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl;

import org.daldaren.db.Session;
import org.daldaren.db.service.ClusterUID;

public interface ClusterSupport {
    Session getSession();
    int getClusterKeyByClusterUIDOrMake(ClusterUID clusterUID);
    ClusterI getClusterByResourceKey(int resourceKey);
    void setDeleted(ClusterI cluster, boolean deleted);
    void setStreamOff(boolean setOff);
}
