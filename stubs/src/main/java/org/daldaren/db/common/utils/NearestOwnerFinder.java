/*
 * Stand-in for NearestOwnerFinder of the database common library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.common.utils;

import java.util.List;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;

public class NearestOwnerFinder {
    public static Resource getNearestOwnerFromDirectOwners(ReadGraph graph, List<Resource> owners) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
}
