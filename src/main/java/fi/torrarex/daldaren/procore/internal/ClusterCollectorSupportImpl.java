/*
 * What the cluster collector needs of the cluster table: the resident size, the loaded clusters
 * by importance, each one's size, their release and the policy that picks them.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.Collection;

import org.daldaren.db.service.ClusterCollectorPolicy;

public class ClusterCollectorSupportImpl implements ClusterCollectorSupport {

    private final ClusterTable table;

    public ClusterCollectorSupportImpl(ClusterTable table) {
        this.table = table;
    }

    @Override
    public long getCurrentSize() {
        return table.getSizeInBytes();
    }

    @Override
    public Collection<ClusterCollectorPolicy.CollectorCluster> getResidentClusters() {
        return table.getCollectorClusters();
    }

    /** The cluster's cached size, 0 when it is no longer in the table. */
    @Override
    public long getClusterSize(ClusterCollectorPolicy.CollectorCluster cluster) {
        org.daldaren.db.procore.cluster.ClusterImpl c = table.getClusterByClusterId(cluster.getClusterId());
        return c != null && c.isLoaded() ? c.getCachedSize() : 0;
    }

    @Override
    public void release(ClusterCollectorPolicy.CollectorCluster cluster) {
        table.release(cluster);
    }

    @Override
    public void setPolicy(ClusterCollectorPolicy policy) {
        table.setCollectorPolicy(policy);
    }

}
