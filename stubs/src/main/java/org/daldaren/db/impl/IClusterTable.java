/*
 * Stand-in for IClusterTable of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;

public interface IClusterTable {
    ClusterI getClusterByClusterUIDOrMakeProxy(ClusterUID clusterUID);
    <T extends ClusterI> T getClusterProxyByResourceKey(int resourceKey);
    int getClusterKeyByUID(long first, long second) throws DatabaseException;
}
