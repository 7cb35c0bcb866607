/*
 * A cluster of a write-only session: a loaded ClusterSmall that the session only writes to, marked
 * write-only so that ClusterTable keeps it out of the importance map, the size and the collector,
 * and turns it back into a proxy in removeWriteOnlyClusters.
 */
package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.procore.cluster.ClusterSmall;
import org.daldaren.db.service.ClusterUID;

public class ClusterWriteOnly extends ClusterSmall {

    public ClusterWriteOnly(ClusterUID clusterUID, int clusterKey, SessionImplSocket session) {
        super(clusterUID, clusterKey, session.clusterTranslator);
    }

    @Override
    public boolean isWriteOnly() {
        return true;
    }

}
