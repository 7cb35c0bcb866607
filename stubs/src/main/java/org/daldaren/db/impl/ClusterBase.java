/*
 * Stand-in for ClusterBase of the generic database engine that this backend plugs into: what
 * every cluster knows of itself, its identity, its key in the session's cluster table and the
 * importance that the cluster collector ranks it by.
 */
package org.daldaren.db.impl;

import org.daldaren.db.service.ClusterUID;

public abstract class ClusterBase implements ClusterI {

    public final ClusterUID clusterUID;
    public final int clusterKey;
    public final long clusterId;
    private volatile long importance;

    public ClusterBase(ClusterSupport support, ClusterUID clusterUID, int clusterKey) {
        this.clusterUID = clusterUID;
        this.clusterKey = clusterKey;
        this.clusterId = clusterUID.second;
    }

    @Override
    public long getClusterId() {
        return clusterId;
    }

    @Override
    public int getClusterKey() {
        return clusterKey;
    }

    @Override
    public ClusterUID getClusterUID() {
        return clusterUID;
    }

    public long getImportance() {
        return importance;
    }

    public void setImportance(long importance) {
        this.importance = importance;
    }

}
