package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.service.ClusterSetsSupport;

public class ClusterSetsSupportImpl2 implements ClusterSetsSupport {
    public long singleSetOwnerIn(long clusterId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public Long getSet(long clusterId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public Long get(Long clusterSetResourceId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public void setActiveCluster(long clusterSetResourceId, long clusterId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public boolean containsKey(long resourceId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public boolean isImmutable(long clusterSetResourceId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public void setImmutability(long clusterSetResourceId, boolean value) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public long[] clustersOf(long clusterSetResourceId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public long[] owners() {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public boolean remove(long clusterSetResourceId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public void move(long clusterId, long clusterSetResourceId) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
    @Override
    public void setDead(long clusterSetResourceId, boolean value) {
        throw new UnsupportedOperationException("later: Resource and cluster services: SerialisationSupport, ClusteringSupport, cluster sets, the cluster-set audit, virtual statements");
    }
}
