/*
 * Converts between this cluster's foreign references and the ResourceUIDs of resources in other
 * clusters. Lookups go through the ForeignTable, and a ClusterUID-to-foreign-index hash map is
 * fetched from that table when it is first needed. There is one foreign entry per other cluster. A
 * reference packs that entry's index together with the resource index of the target.
 */
package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TObjectIntHashMap;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ClusterMap {

    private ForeignTable foreignTable;
    private TObjectIntHashMap<ClusterUID> hashMap;
    
    public ClusterMap(ForeignTable foreignTable, FlatTable flatTable) {
        this.foreignTable = foreignTable;
        this.hashMap = null;
    }
    
    public void compact() {
        if(hashMap == null) return;
        hashMap.compact();
    }
    
    /**
     * An estimate of 39 bytes per entry, so 10 clusters give 390. Before the map is fetched, the
     * answer is 0.
     */
    public int getUsedSpace() {
        TObjectIntHashMap<ClusterUID> hashMap = this.hashMap;
        if(hashMap == null) return 0;
        else return 39*hashMap.size();
    }

    public int getForeignResourceIndex(int reference) throws DatabaseException {
        // Flat references are rejected by both lookups; only foreign references are decoded.
        if(ClusterTraits.isFlat(reference)) throw new DatabaseException("Flat reference is not supported yet.");
        return ClusterTraits.getResourceIndexFromForeignReference(reference);
    }

    final public ResourceUID getResourceUID(int reference) throws DatabaseException {
        if (ClusterTraits.isFlat(reference)) {
            throw new DatabaseException("Flat reference is not supported yet. reference=" + reference);
        }
        int foreignIndex = ClusterTraits.getForeignIndexFromReference(reference);
        // The entry stands for its cluster; the resource is the one whose index the reference carries.
        return foreignTable.getResourceUID(foreignIndex).asCID().toRID(ClusterTraits.getResourceIndexFromForeignReference(reference));
    }

    public int getForeignReferenceOrCreateByResourceKey(int resourceKey, ClusterUID clusterUID) throws DatabaseException {
        int resourceIndex = ClusterTraits.getResourceIndexFromResourceKey(resourceKey);
        return getForeignReferenceOrCreateByResourceIndex(resourceIndex, clusterUID);
    }

    public int getForeignReferenceOrCreateByResourceIndex(int resourceIndex, ClusterUID clusterUID) throws DatabaseException {
        if(ClusterTraitsBase.isIllegalResourceIndex(resourceIndex)) throw new DatabaseException("Illegal resource index=" + resourceIndex + ".");
        // The map is fetched lazily. Until then, compact() does nothing.
        if(hashMap == null) hashMap = foreignTable.getHashMap();
        int foreignIndex = hashMap.get(clusterUID);
        // A result of 0 is treated as no entry. A new foreign entry is made from the RID of this
        // first resource, and later resources of the same cluster reuse its index.
        if(foreignIndex == 0) {
            foreignIndex = foreignTable.createForeign(clusterUID.toRID(resourceIndex));
            hashMap.put(clusterUID, foreignIndex);
        }
        return ClusterTraits.createForeignReference(foreignIndex, resourceIndex);
    }
    
    /**
     * Unlike the method above, this one never creates an entry. It rejects ClusterUID.Null and
     * resource index 0, and returns 0 when the cluster is unknown.
     */
    public int getForeignReferenceOrZero(int resourceIndex, ClusterUID clusterUID) throws DatabaseException {
        if(hashMap == null) hashMap = foreignTable.getHashMap();
        if(ClusterUID.Null.equals(clusterUID))throw new DatabaseException("Illegal cluster uid " + clusterUID);
        if(resourceIndex == 0)throw new DatabaseException("Illegal resource index " + resourceIndex);
        int foreignIndex = hashMap.get(clusterUID);
        if(foreignIndex == 0) {
            return 0;
        } 
        return ClusterTraits.createForeignReference(foreignIndex, resourceIndex);
    }
    
}
