/*
 * Keeps a map from resource key to a short foreign index for a small cluster. The map is fetched
 * lazily from a ForeignTableSmall, and a foreign entry is created the first time a resource key is
 * asked for. compact() reports the change to the size listener.
 */
package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TIntShortHashMap;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.TableSizeListener;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ClusterMapSmall {

    private ForeignTableSmall foreignTable;
    private TIntShortHashMap hashMap;
    private TableSizeListener sizeListener;
    
    public ClusterMapSmall(TableSizeListener sizeListener, ForeignTableSmall foreignTable) {
        this.sizeListener = sizeListener;
        this.foreignTable = foreignTable;
        this.hashMap = null;
    }

    public ResourceUID getForeignResourceUID(short reference) {
        // A foreign reference has its top bit set, and clearing it gives the index. For example,
        // 0x8003 gives 3.
        assert(reference >>> 15 > 0);
        short foreignIndex = (short) (reference ^ 0x8000);
        return foreignTable.getResourceUID(foreignIndex);
    }
    
    public void compact() {
        if(hashMap == null) return;
        hashMap.compact();
        sizeListener.resized();
    }
    
    public int getUsedSpace() {
        TIntShortHashMap hashMap = this.hashMap;
        if(hashMap == null) return 0;
        int size = hashMap.size();
        int cap = hashMap.capacity();
        // An estimate: 8 bytes per slot plus 24 per entry. For a capacity of 23 with 10 entries,
        // that is 184 + 240 = 424.
        return cap*8 + size*24;
    }

    public short getForeignReferenceOrCreateByResourceKey(int resourceKey, ClusterUID clusterUID) throws DatabaseException {
        if(hashMap == null) hashMap = foreignTable.getResourceHashMap();
        short foreignIndex = hashMap.get(resourceKey);
        if(foreignIndex == 0) {
            // The map is limited to Short.MAX_VALUE entries so that indices fit in a short.
            if(hashMap.size() >= Short.MAX_VALUE) throw new OutOfSpaceException("Out of space for foreign resources=" + hashMap.size());
            foreignIndex = foreignTable.createForeign(resourceKey, clusterUID);
            hashMap.put(resourceKey, foreignIndex);
        }
        return foreignIndex;
    }
    
    public short getForeignReferenceOrZero(int resourceKey) throws DatabaseException {
        if(hashMap == null) hashMap = foreignTable.getResourceHashMap();
        // 0 means that the resource key has no foreign entry yet.
        return hashMap.get(resourceKey);
    }

}
