/*
 * What a cluster collector needs of the cluster table; ClusterCollectorSupportImpl answers each
 * call from one ClusterTable.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.Collection;
import org.daldaren.db.service.ClusterCollectorPolicy;

public interface ClusterCollectorSupport {
    long getCurrentSize();
    Collection<ClusterCollectorPolicy.CollectorCluster> getResidentClusters();
    /**
     * ClusterCollectorSupportImpl gives 0 for a cluster that is not loaded or no longer in the
     * table.
     */
    long getClusterSize(ClusterCollectorPolicy.CollectorCluster cluster);
    void release(ClusterCollectorPolicy.CollectorCluster cluster);
    void setPolicy(ClusterCollectorPolicy policy);
}
