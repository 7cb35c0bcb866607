package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.impl.graph.WriteSupport;

public class WriteSupportImpl implements WriteSupport {
    public void addRestored(TIntArrayList triples) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void removeSwept(TIntArrayList triples) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public void flushCluster() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public void flushCluster(Resource r) throws ServiceException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public void gc() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public void clearMetadata() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public boolean writeOnly() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public boolean overlaysImmutableInverse(Resource subject, Resource inverse, Resource object) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
