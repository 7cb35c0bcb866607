/*
 * The entries that the foreign tables of both cluster kinds keep: ResourceUIDs numbered from 1 (0
 * means none), each with a key in the session that is worked out on first need and kept, as keys
 * are stable for a session, and the stored form of the entries, three longs each after the header.
 */
package org.daldaren.db.procore.cluster;

import java.util.Arrays;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidClusterException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

abstract class ForeignEntries {

    final ClusterSupport support;
    private final int maxSize;
    ResourceUID[] uids = new ResourceUID[4];
    private int[] keys = new int[4];
    int size;

    ForeignEntries(ClusterSupport support, int maxSize) {
        this.support = support;
        this.maxSize = maxSize;
    }

    /** The session's key of the entry, worked out from its ResourceUID. */
    abstract int keyOf(ResourceUID uid);

    /** Adds the entry with its key, or 0 when the key is to be worked out on first need. */
    void add(ResourceUID resourceUID, int key) {
        if (++size == uids.length) {
            uids = Arrays.copyOf(uids, 2 * size);
            keys = Arrays.copyOf(keys, 2 * size);
        }
        uids[size] = resourceUID;
        keys[size] = key;
    }

    int key(int foreignIndex) {
        int key = keys[foreignIndex];
        if (key == 0) key = keys[foreignIndex] = keyOf(uids[foreignIndex]);
        return key;
    }

    int size() {
        return size;
    }

    void read(long[] longs) throws DatabaseException {
        if ((longs.length - FlatTable.HEADER) % 3 != 0 || (longs.length - FlatTable.HEADER) / 3 > maxSize)
            throw new InvalidClusterException("Illegal foreign table length " + (longs.length - FlatTable.HEADER) + ".");
        for (int i = FlatTable.HEADER; i < longs.length; i += 3) add(new ResourceUID(longs[i], longs[i + 1], (int) longs[i + 2]), 0);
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
        keys = Arrays.copyOf(keys, size + 1);
    }

    /** An estimate: 8 bytes per slot and 40 per ResourceUID. */
    long usedSpace() {
        return 32 + 8L * uids.length + 40L * size;
    }

}
