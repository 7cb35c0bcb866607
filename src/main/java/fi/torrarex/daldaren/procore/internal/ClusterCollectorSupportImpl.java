package fi.torrarex.daldaren.procore.internal;

import java.util.Collection;
import org.daldaren.db.service.ClusterCollectorPolicy;

public class ClusterCollectorSupportImpl implements ClusterCollectorSupport {
    public ClusterCollectorSupportImpl(ClusterTable table) {
    }
    @Override
    public long getCurrentSize() {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    @Override
    public Collection<ClusterCollectorPolicy.CollectorCluster> getResidentClusters() {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    @Override
    public long getClusterSize(ClusterCollectorPolicy.CollectorCluster cluster) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    @Override
    public void release(ClusterCollectorPolicy.CollectorCluster cluster) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    @Override
    public void setPolicy(ClusterCollectorPolicy policy) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
}
