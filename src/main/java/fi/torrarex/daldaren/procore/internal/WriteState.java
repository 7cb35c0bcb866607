package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.Semaphore;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.WriteTraits;

public class WriteState<T> {
    public Throwable exception;
    public WriteTraits request;
    public WriteState(WriteGraphImpl graph, WriteTraits request, Semaphore notify, Object procedure) {
    }
    public WriteGraphImpl getGraph() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public WriteTraits getRequest() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean isExcepted() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean isFailed() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void except(Throwable t) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fail(Throwable t) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void commitPoint() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void finish() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
