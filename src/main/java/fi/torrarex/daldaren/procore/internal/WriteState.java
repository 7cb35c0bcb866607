/*
 * The write request that the session runs now: its graph and request, and how it fails. except
 * records a failure of the request, which turns its commit into a cancel; fail also marks that
 * commits within the request are skipped from then on.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.Semaphore;

import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.WriteTraits;

public class WriteState<T> extends WriteStateBase<T> {

    public final WriteTraits request;
    private final WriteGraphImpl graph;
    private volatile boolean failed;

    public WriteState(WriteGraphImpl graph, WriteTraits request, Semaphore notify, Object procedure) {
        super(notify, procedure);
        this.graph = graph;
        this.request = request;
    }

    public WriteGraphImpl getGraph() {
        return graph;
    }

    public WriteTraits getRequest() {
        return request;
    }

    public boolean isFailed() {
        return failed;
    }

    public void fail(Throwable t) {
        failed = true;
        except(t);
    }

    /** The request has ended without failing and its commit begins. */
    public void commitPoint() {
        if (isExcepted()) throw new IllegalStateException("The failed write " + request + " cannot commit");
    }

}
