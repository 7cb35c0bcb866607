package fi.torrarex.daldaren.procore.internal;

import java.util.Collection;
import org.daldaren.db.service.ClusterCollectorPolicy;

public class ClusterControlImpl {

    public static class ClusterStateImpl {
        public Collection<ClusterCollectorPolicy.CollectorCluster> ids;
        public ClusterStateImpl() {
        }
    }
}
