/*
 * Checks that two foreign references into the same other cluster stay apart. Resource indexes 3
 * and 5 of cluster (0, 7) each get a reference, and each reference must resolve back to that
 * cluster's RID for its own index.
 */
package org.daldaren.db.procore.cluster;

import static org.junit.Assert.assertEquals;

import org.daldaren.db.service.ClusterUID;
import org.junit.Test;

public class ClusterMapTest {

    @Test
    public void aForeignReferenceResolvesToItsOwnResourceOfTheSharedEntry() throws Exception {
        ClusterMap map = new ClusterMap(new ForeignTable(null), null);
        ClusterUID other = ClusterUID.make(0, 7);
        int first = map.getForeignReferenceOrCreateByResourceIndex(3, other);
        int second = map.getForeignReferenceOrCreateByResourceIndex(5, other);
        assertEquals(other.toRID(3), map.getResourceUID(first));
        assertEquals(other.toRID(5), map.getResourceUID(second));
    }

}
