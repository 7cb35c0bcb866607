package org.daldaren.db.procore.cluster;

import gnu.trove.map.hash.TIntShortHashMap;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ResourceUID;

public class ForeignTableSmall {
    public ResourceUID getResourceUID(short foreignIndex) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public TIntShortHashMap getResourceHashMap() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public short createForeign(int resourceKey, ClusterUID clusterUID) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
