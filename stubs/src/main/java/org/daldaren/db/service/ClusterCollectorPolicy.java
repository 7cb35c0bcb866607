/*
 * Stand-in for ClusterCollectorPolicy of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import java.util.Collection;

public interface ClusterCollectorPolicy {
    void added(ClusterCollectorPolicy.CollectorCluster cluster);
    void removed(ClusterCollectorPolicy.CollectorCluster cluster);
    Collection<ClusterCollectorPolicy.CollectorCluster> select();
    Collection<ClusterCollectorPolicy.CollectorCluster> select(int target);

    public interface CollectorCluster {
        long getImportance();
        long getClusterId();
    }
}
