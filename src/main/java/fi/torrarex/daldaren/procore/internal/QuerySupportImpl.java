package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.Resource;

public class QuerySupportImpl {
    public int getId(Resource resource) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Resource getResource(int id) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean immutableBit(int resource) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void wakeIfDirty() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
