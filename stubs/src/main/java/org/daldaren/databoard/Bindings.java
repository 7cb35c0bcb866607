/*
 * Stand-in for Bindings of the databoard library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.databoard;

import org.daldaren.databoard.binding.Binding;

public class Bindings {
    public static Binding getBindingUnchecked(Class<?> clazz) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
}
