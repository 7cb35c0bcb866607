/*
 * The foreign table of a ClusterBig: one entry per other cluster that its statements refer to,
 * numbered from 1 (0 means none). Each entry keeps the ResourceUID that it was made with; only its
 * cluster counts, since each reference carries its own resource index. The session's cluster key
 * of each entry is looked up on first need and kept, as keys are stable for a session.
 */
package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Arrays;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidClusterException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ForeignTable {

    /** A ClusterTraits reference has 19 bits for the foreign index. */
    private static final int MAX_SIZE = (1 << 19) - 1;

    final ClusterSupport support;
    private ResourceUID[] uids = new ResourceUID[4];
    private int[] clusterKeys = new int[4];
    private int size;
    private TObjectIntHashMap<ClusterUID> hashMap;

    ForeignTable(ClusterSupport support) {
        this.support = support;
    }

    public ResourceUID getResourceUID(int foreignIndex) {
        return uids[foreignIndex];
    }

    public TObjectIntHashMap<ClusterUID> getHashMap() {
        if (hashMap == null) {
            hashMap = new TObjectIntHashMap<>();
            for (int i = 1; i <= size; i++) hashMap.put(uids[i].asCID(), i);
        }
        return hashMap;
    }

    public int createForeign(ResourceUID resourceUID) throws DatabaseException {
        if (size == MAX_SIZE) throw new DatabaseException("Out of space for foreign clusters=" + size);
        add(resourceUID);
        return size;
    }

    private void add(ResourceUID resourceUID) {
        if (++size == uids.length) {
            uids = Arrays.copyOf(uids, 2 * size);
            clusterKeys = Arrays.copyOf(clusterKeys, 2 * size);
        }
        uids[size] = resourceUID;
    }

    int getClusterKey(int foreignIndex) {
        int key = clusterKeys[foreignIndex];
        if (key == 0) key = clusterKeys[foreignIndex] = support.getClusterKeyByClusterUIDOrMake(uids[foreignIndex].asCID());
        return key;
    }

    int size() {
        return size;
    }

    void read(long[] longs) throws DatabaseException {
        if ((longs.length - FlatTable.HEADER) % 3 != 0 || (longs.length - FlatTable.HEADER) / 3 > MAX_SIZE)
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
        clusterKeys = Arrays.copyOf(clusterKeys, size + 1);
    }

    /** An estimate: 8 bytes per slot and 40 per ResourceUID. */
    long usedSpace() {
        return 32 + 8L * uids.length + 40L * size;
    }

}
