package org.daldaren.db.procore.cluster;

import java.util.UUID;
import org.daldaren.db.service.ClusteringSupport;

public class IdImpl implements ClusteringSupport.Id {
    public IdImpl(UUID uuid) {
    }
}
