/*
 * Serves the ClusterControl service of one session over its cluster table: the collector policy
 * that replaces the table's budget, and the set of loaded clusters, taken and restored.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.ArrayList;
import java.util.Collection;

import org.daldaren.db.service.ClusterCollectorPolicy;
import org.daldaren.db.service.ClusterControl;

public class ClusterControlImpl implements ClusterControl {

    private final SessionImplSocket session;

    ClusterControlImpl(SessionImplSocket session) {
        this.session = session;
    }

    @Override
    public ClusterCollectorPolicy setPolicy(ClusterCollectorPolicy policy) {
        // Under the table's lock, so that no cluster loads while the new policy is told of the
        // loaded ones.
        synchronized (session.clusterTable) {
            return session.clusterTable.collector.setPolicy(policy);
        }
    }

    @Override
    public ClusterState getState() {
        return session.clusterTable.getState();
    }

    @Override
    public void restoreState(ClusterState state) {
        session.clusterTable.restoreState((ClusterStateImpl) state);
    }

    /** The loaded clusters by id and importance, as ClusterTable.getState found them. */
    public static class ClusterStateImpl implements ClusterState {
        public Collection<ClusterCollectorPolicy.CollectorCluster> ids = new ArrayList<>();
        public ClusterStateImpl() {
        }
    }
}
