package fi.torrarex.daldaren.procore.internal;

import org.daldaren.databoard.binding.Binding;

public class Serialization {
    public static byte[] toByteArray(int initialSize, Binding binding, Object value) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
}
