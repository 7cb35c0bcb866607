/*
 * The bit layout of this backend's clusters: the size of the cluster table and the references
 * that a ClusterBig stores. A reference is a local resource index (a small positive int), a
 * foreign reference (top bit set, then the foreign index and the resource index in the other
 * cluster), or a flat reference (second bit set), which nothing makes yet.
 */
package org.daldaren.db.procore.cluster;

import org.daldaren.db.impl.ClusterTraitsBase;

public class ClusterTraits extends ClusterTraitsBase {

    private static final int FOREIGN_BIT = 0x80000000;
    private static final int FLAT_BIT = 0x40000000;

    public static int getClusterArraySize() {
        return 1 << CLUSTER_KEY_BITS;
    }

    public static boolean isFlat(int reference) {
        return (reference & (FOREIGN_BIT | FLAT_BIT)) == FLAT_BIT;
    }

    public static boolean isForeign(int reference) {
        return (reference & FOREIGN_BIT) != 0;
    }

    public static int createForeignReference(int foreignIndex, int resourceIndex) {
        return FOREIGN_BIT | (foreignIndex << RESOURCE_INDEX_BITS) | resourceIndex;
    }

    public static int getForeignIndexFromReference(int reference) {
        return (reference & ~FOREIGN_BIT) >>> RESOURCE_INDEX_BITS;
    }

    public static int getResourceIndexFromForeignReference(int reference) {
        return reference & RESOURCE_INDEX_MASK;
    }

}
