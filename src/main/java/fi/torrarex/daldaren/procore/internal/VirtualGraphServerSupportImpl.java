package fi.torrarex.daldaren.procore.internal;

import gnu.trove.set.TIntSet;
import java.util.Collection;
import org.daldaren.db.impl.TransientGraph;
import org.daldaren.db.service.ClusterUID;

public class VirtualGraphServerSupportImpl {
    public TIntSet virtuals;
    public Collection<TransientGraph> providers;
    public void disposeVirtualGraphs(boolean all) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    public void purged(Collection<ClusterUID> dropped) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
}
