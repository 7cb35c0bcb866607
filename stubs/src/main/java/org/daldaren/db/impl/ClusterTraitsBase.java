/*
 * Stand-in for ClusterTraitsBase of the generic database engine that this backend plugs into: the
 * bit layout of resource keys and resource ids.
 *
 * A resource key is an int: the cluster key above the lowest RESOURCE_INDEX_BITS bits, the
 * resource index in them. A resource id is a long laid out the same way with the cluster id in
 * place of the cluster key. Resource index 0 is never used, so a cluster holds at most
 * getMaxNumberOfResources() resources. Virtual (transient) resources have negative keys, and so
 * negative cluster keys.
 */
package org.daldaren.db.impl;

import org.daldaren.db.exception.RuntimeDatabaseException;

public class ClusterTraitsBase {

    protected static final int RESOURCE_INDEX_BITS = 12;
    protected static final int RESOURCE_INDEX_MASK = (1 << RESOURCE_INDEX_BITS) - 1;
    protected static final int CLUSTER_KEY_BITS = 16;

    public static int getMaxNumberOfResources() {
        return RESOURCE_INDEX_MASK;
    }

    public static boolean isIllegalResourceIndex(int resourceIndex) {
        return resourceIndex < 1 || resourceIndex > RESOURCE_INDEX_MASK;
    }

    public static boolean isVirtualClusterKey(int clusterKey) {
        return clusterKey < 0;
    }

    public static int createResourceKeyNoThrow(int clusterKey, int resourceIndex) {
        return (clusterKey << RESOURCE_INDEX_BITS) | resourceIndex;
    }

    public static int createResourceKey(int clusterKey, int resourceIndex) {
        if (clusterKey <= 0 || clusterKey >= (1 << CLUSTER_KEY_BITS))
            throw new RuntimeDatabaseException("Illegal cluster key " + clusterKey + ".");
        if (isIllegalResourceIndex(resourceIndex))
            throw new RuntimeDatabaseException("Illegal resource index " + resourceIndex + ".");
        return createResourceKeyNoThrow(clusterKey, resourceIndex);
    }

    public static int getClusterKeyFromResourceKeyNoThrow(int resourceKey) {
        return resourceKey >> RESOURCE_INDEX_BITS;
    }

    public static int getClusterKeyFromResourceKey(int resourceKey) {
        int clusterKey = getClusterKeyFromResourceKeyNoThrow(resourceKey);
        if (clusterKey <= 0)
            throw new RuntimeDatabaseException("Illegal resource key " + resourceKey + ".");
        return clusterKey;
    }

    public static int getResourceIndexFromResourceKeyNoThrow(int resourceKey) {
        return resourceKey & RESOURCE_INDEX_MASK;
    }

    public static int getResourceIndexFromResourceKey(int resourceKey) {
        int resourceIndex = getResourceIndexFromResourceKeyNoThrow(resourceKey);
        if (isIllegalResourceIndex(resourceIndex))
            throw new RuntimeDatabaseException("Illegal resource key " + resourceKey + ".");
        return resourceIndex;
    }

    public static long createResourceIdNoThrow(long clusterId, int resourceIndex) {
        return (clusterId << RESOURCE_INDEX_BITS) | resourceIndex;
    }

    public static long getClusterIdFromResourceId(long resourceId) {
        return resourceId >>> RESOURCE_INDEX_BITS;
    }

    public static int getResourceIndexFromResourceId(long resourceId) {
        return (int) (resourceId & RESOURCE_INDEX_MASK);
    }

}
