/*
 * The foreign table of a ClusterSmall: one entry per resource of another cluster that its
 * statements refer to, at most Short.MAX_VALUE of them, each kept as its ResourceUID with the
 * session's resource key. Its map from resource key to foreign index is built on first need.
 */
package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TIntShortHashMap;

import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ForeignTableSmall extends ForeignEntries {

    private TIntShortHashMap hashMap;

    ForeignTableSmall(ClusterSupport support) {
        super(support, Short.MAX_VALUE);
    }

    @Override
    int keyOf(ResourceUID uid) {
        return ClusterTraits.createResourceKey(support.getClusterKeyByClusterUIDOrMake(uid.asCID()), uid.getIndex());
    }

    public ResourceUID getResourceUID(short foreignIndex) {
        return uids[foreignIndex];
    }

    public TIntShortHashMap getResourceHashMap() {
        if (hashMap == null) {
            hashMap = new TIntShortHashMap();
            for (int i = 1; i <= size; i++) hashMap.put(getResourceKey(i), (short) i);
        }
        return hashMap;
    }

    public short createForeign(int resourceKey, ClusterUID clusterUID) {
        add(clusterUID.toRID(ClusterTraits.getResourceIndexFromResourceKey(resourceKey)), resourceKey);
        return (short) size;
    }

    int getResourceKey(int foreignIndex) {
        return key(foreignIndex);
    }

}
