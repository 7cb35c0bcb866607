/*
 * Stand-in for ClusterSetsSupport of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

public interface ClusterSetsSupport {
    Long getSet(long clusterId);
    Long get(Long clusterSetResourceId);
    void setActiveCluster(long clusterSetResourceId, long clusterId);
    boolean containsKey(long resourceId);
    boolean isImmutable(long clusterSetResourceId);
    void setImmutability(long clusterSetResourceId, boolean value);
    long[] clustersOf(long clusterSetResourceId);
    long[] owners();
    boolean remove(long clusterSetResourceId);
    void move(long clusterId, long clusterSetResourceId);
    void setDead(long clusterSetResourceId, boolean value);
}
