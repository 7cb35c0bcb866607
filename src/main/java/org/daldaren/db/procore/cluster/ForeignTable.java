package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TObjectIntHashMap;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ForeignTable {
    public ResourceUID getResourceUID(int foreignIndex) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public TObjectIntHashMap<ClusterUID> getHashMap() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public int createForeign(ResourceUID resourceUID) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
