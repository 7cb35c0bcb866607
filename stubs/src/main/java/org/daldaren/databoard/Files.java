/*
 * Stand-in for Files of the databoard library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.databoard;

import java.io.InputStream;
import org.daldaren.databoard.binding.Binding;

public class Files {
    public static Object readFile(InputStream stream, Binding binding) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
}
