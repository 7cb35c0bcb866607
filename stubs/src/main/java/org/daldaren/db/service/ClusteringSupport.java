/*
 * Stand-in for ClusteringSupport of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import gnu.trove.list.array.TIntArrayList;
import java.util.Map;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ResourceNotFoundException;

public interface ClusteringSupport {
    int maximumClusterSize();
    long createCluster();
    long getCluster(Resource r);
    int getNumberOfResources(long clusterId) throws DatabaseException;
    Resource getResourceByKey(int resourceKey) throws ResourceNotFoundException;
    Resource getResourceByIndexAndCluster(int resourceIndex, long clusterId) throws DatabaseException, ResourceNotFoundException;
    Resource getClusterSetOfCluster(Resource r) throws DatabaseException;
    Resource getClusterSetOfCluster(long cluster) throws DatabaseException;
    boolean isClusterSet(Resource r) throws DatabaseException;
    boolean isImmutableClusterSet(Resource r) throws DatabaseException;
    long[] checkImmutableClusterSets(Resource r) throws DatabaseException;
    long[] getClustersOfClusterSet(Resource r) throws DatabaseException;
    long[] getClusterSetOwners();
    void setClusterSetDead(Resource r, boolean dead) throws DatabaseException;
    boolean removeClusterSet(Resource r) throws DatabaseException;
    void moveClusterToClusterSet(long cluster, Resource owner) throws DatabaseException;
    Map<String,Long> getClusterSetAuditCounters();
    long clusterIdByResourceKey(int resourceKey);
    long clusterIdByClusterKey(int clusterKey);
    int clusterKeyByClusterId(long clusterId);
    boolean isImmutableClusterKey(int clusterKey);
    int immutableFromCluster(int clusterKey);
    boolean isImmutableClusterId(long clusterId);
    int clusterSetOwnerKey(int clusterKey);
    int singleSetOwnerKeyIn(int clusterKey);
    long clusterIdByClusterKeyNoThrow(int clusterKey);
    boolean isLoadedClusterKey(int clusterKey);
    boolean holdsClusterTableLock();
    boolean isClusterTableLockHeld();
    int seedImmutable(int clusterKey);
    boolean hasVirtualStatements(int resourceKey);
    boolean hasVirtualStatements(int resourceKey, int predicateKey);
    boolean clusterHasVirtualStatements(int clusterKey);
    int[] immutableTrueKeys(TIntArrayList contradicted);
    boolean reclassifyPending();
    int drainReclassified(int[] buf);
    int clusterKeyIfPresent(long clusterId);
    boolean seedById(long clusterId, boolean immutableTrue);
    boolean isPurgedClusterId(long clusterId);
    boolean clusterInDatabase(long clusterId);

    public interface Id {
    }
}
