/*
 * The foreign table of a ClusterSmall: one entry per resource of another cluster that its
 * statements refer to, numbered from 1 (0 means none) and at most Short.MAX_VALUE of them, each
 * kept as its ResourceUID. Its map from resource key to foreign index is built on first need, and
 * so is the key of an entry read from the stored form, through the session's cluster keys.
 */
package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TIntShortHashMap;

import java.util.Arrays;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidClusterException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ForeignTableSmall {

    final ClusterSupport support;
    private ResourceUID[] uids = new ResourceUID[4];
    private int[] resourceKeys = new int[4];
    private int size;
    private TIntShortHashMap hashMap;

    ForeignTableSmall(ClusterSupport support) {
        this.support = support;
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
        add(clusterUID.toRID(ClusterTraits.getResourceIndexFromResourceKey(resourceKey)));
        resourceKeys[size] = resourceKey;
        return (short) size;
    }

    private void add(ResourceUID resourceUID) {
        if (++size == uids.length) {
            uids = Arrays.copyOf(uids, 2 * size);
            resourceKeys = Arrays.copyOf(resourceKeys, 2 * size);
        }
        uids[size] = resourceUID;
    }

    int getResourceKey(int foreignIndex) {
        int key = resourceKeys[foreignIndex];
        if (key == 0) {
            ResourceUID uid = uids[foreignIndex];
            key = resourceKeys[foreignIndex] = ClusterTraits.createResourceKey(support.getClusterKeyByClusterUIDOrMake(uid.asCID()), uid.getIndex());
        }
        return key;
    }

    int size() {
        return size;
    }

    void read(long[] longs) throws DatabaseException {
        if ((longs.length - FlatTable.HEADER) % 3 != 0 || (longs.length - FlatTable.HEADER) / 3 > Short.MAX_VALUE)
            throw new InvalidClusterException("Illegal foreign table length " + (longs.length - FlatTable.HEADER) + ".");
        for (int i = FlatTable.HEADER; i < longs.length; i += 3) add(new ResourceUID(longs[i], longs[i + 1], (int) longs[i + 2]));
    }

    void write(long[] longs) {
        for (int i = 1, at = FlatTable.HEADER; i <= size; i++, at += 3) {
            ClusterUID cluster = uids[i].asCID();
            longs[at] = cluster.first;
            longs[at + 1] = cluster.second;
            longs[at + 2] = uids[i].getIndex();
        }
    }

    void compact() {
        uids = Arrays.copyOf(uids, size + 1);
        resourceKeys = Arrays.copyOf(resourceKeys, size + 1);
    }

    /** An estimate: 8 bytes per slot and 40 per ResourceUID. */
    long usedSpace() {
        return 32 + 8L * uids.length + 40L * size;
    }

}
