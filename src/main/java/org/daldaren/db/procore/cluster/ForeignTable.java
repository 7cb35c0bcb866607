/*
 * The foreign table of a ClusterBig: one entry per other cluster that its statements refer to.
 * Each entry keeps the ResourceUID that it was made with; only its cluster counts, since each
 * reference carries its own resource index, and its key is the session's cluster key.
 */
package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TObjectIntHashMap;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ForeignTable extends ForeignEntries {

    /** A ClusterTraits reference has 19 bits for the foreign index. */
    private static final int MAX_SIZE = (1 << 19) - 1;

    private TObjectIntHashMap<ClusterUID> hashMap;

    ForeignTable(ClusterSupport support) {
        super(support, MAX_SIZE);
    }

    @Override
    int keyOf(ResourceUID uid) {
        return support.getClusterKeyByClusterUIDOrMake(uid.asCID());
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
        add(resourceUID, 0);
        return size;
    }

    int getClusterKey(int foreignIndex) {
        return key(foreignIndex);
    }

}
