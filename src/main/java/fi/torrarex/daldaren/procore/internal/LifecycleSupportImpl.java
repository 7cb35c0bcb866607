/*
 * Serves the session's lifecycle: its id and state, a ping, listeners, and the close sequence.
 * close splits its timeout between waiting for pending work and ending the transaction. It then
 * disposes the query processor, virtual graphs, temporary data, the graph session and the
 * services, and finally clears the session's fields. The no-argument close forces a close with the
 * closeWaitMs default and stops the graph session it held.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.daldaren.db.SessionManager;
import org.daldaren.db.SessionReference;
import org.daldaren.db.common.TransactionPolicyRelease;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InternalException;
import org.daldaren.db.exception.TimeoutException;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.db.service.TransactionPolicySupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleSupportImpl implements LifecycleSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(LifecycleSupportImpl.class);

    public static final String CLOSE_WAIT_MS = "org.daldaren.db.closeWaitMs"; 
    /**
     * Read once when the class loads; a negative setting is clamped to 0, and without the property
     * the wait is 60000 ms.
     */
    static volatile long closeWaitMs = Math.max(0, Long.getLong(CLOSE_WAIT_MS, 60000));

    private final SessionImplSocket session;
    /**
     * Copy-on-write, so fireListeners walks a snapshot while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();

    LifecycleSupportImpl(SessionImplSocket session) {
        this.session = session;
    }

    public long getId() {
        return session.graphSession.getSessionId();
    }

    public boolean isClosing() {
        return session.state.isClosing();
    }

    public boolean isClosed() {
        return session.state.isClosed();
    }

    public final SessionReference getSessionReference() {
        if (this.session.graphSession == null)
            return null;
        return this.session.graphSession.getSessionReference();
    }

    @Override
    final public SessionManager getSessionManager() {
        return session.sessionManagerImpl;
    }

    public void ping() throws DatabaseException {
        // Sends an empty command through the graph session as a round trip.
        session.graphSession.execute("");
    }

    @Override
    public void close() throws DatabaseException
    {
        // Captured first because close sets session.graphSession to null at its end; the captured
        // session is stopped even when close throws.
        GraphSession graphSession = session.graphSession;
        try {
            close(closeWaitMs, true);
        } finally {
            if (graphSession != null) {
                try {
                    graphSession.stop();
                } catch (InternalException e) {
                    LOGGER.error("GraphSession.stop failed", e);
                }
            }
        }
    }

    /** A quarter of the configured close wait: the least a forced close keeps for ending the transaction. */
    static long forcingFloorMs() {
        return forcingShareMs(closeWaitMs);
    }

    /** The share of a forced close's timeout set aside for forcing: one quarter. */
    static long forcingShareMs(long timeout) {
        // With the default 60000 ms this sets aside 15000 ms.
        return timeout / 4;
    }

    /** Milliseconds left until end, or -1 when the wait is unbounded. */
    private static long left(final long timeout, final long end) {
        // With end 2 s ahead this gives about 2000; past end it gives 0, never a negative number.
        return timeout < 0 ? -1 : Math.max(0, TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime()));
    }

    /**
     * Must close all sessions!
     * @param force If false operation is totally immediate and will throw exception even if there are pending writes. If true
     *              will abort pending transactions and drain running read transactions.
     */
    public final void close(final long timeout, final boolean force) throws DatabaseException
    {
        final long t0 = System.nanoTime();
        // A negative timeout is an unbounded wait. A forced close waits for the
        // queue with its timeout less the forcing share.
        final long budgetMs = timeout < 0 ? -1 : force ? timeout - forcingShareMs(timeout) : timeout;
        final long queueEnd = t0 + TimeUnit.MILLISECONDS.toNanos(Math.max(0, budgetMs));
        long end = t0 + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeout));

        // An interrupt the calling thread had is kept in the closer record
        // instead of aborting the waits below.
        final boolean opened = State.openCloserRecord();
        // opened says whether this call started the record, and it is handed back to
        // closeCloserRecord at the end.
        if (Thread.interrupted())
            State.keepCloserInterrupt();
        try {

        // The release policy is registered only if the close lock is taken within the budget;
        // otherwise the close goes on without it.
        if (session.state.lockForClose(budgetMs)) {
            try {
                session.registerService(TransactionPolicySupport.class, new TransactionPolicyRelease());
            } finally {
                session.state.unlockForClose();
            }
        }

        // Waits only until the queue deadline. IsClosed and IsClosing return at once, so a
        // repeated close does nothing more, and Timeout throws only when the close is not forced.
        State.WaitStatus wait = session.state.waitClosingToDispose(left(timeout, queueEnd), force);
        switch (wait) {
            case IsClosed:
            case IsClosing:
                return;
            case CanBeClosed:
                break;
            case Timeout:
                if (!force)
                        throw new TimeoutException("Close timeout, use force!");
                break;
            default:
                throw new DatabaseException();
        }

        try {

            QueryProcessor processor = session.getQueryProvider2();
            // Make sure that all dispose callbacks and runnables added are run.
            long drainStart = System.nanoTime();
            if (processor != null) processor.dispose();
            // The time spent disposing the query processor is added to the deadline.
            end += System.nanoTime() - drainStart;

            // The dispose may have interrupted the thread again.
            if (Thread.interrupted())
                State.keepCloserInterrupt();

            // A forced close keeps at least the forcing floor for ending the transaction.
            if (force && timeout >= 0)
                end = Math.max(end, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(forcingFloorMs()));

            // Proceed with the rest of dispose procedures
            boolean givenUp = session.state.endTransactionForClose(left(timeout, end));
            // A transaction end that was given up is reported to the request manager as a write
            // ended by the close.
            if (givenUp && session.requestManager != null)
                session.requestManager.writeEndedByClose();

            // Remove all virtual graphs and their resources loaded by this session.
            session.virtualGraphServerSupport.disposeVirtualGraphs(true);

            session.removeTemporaryData();

            session.graphSession.close();

            session.serviceLocator.dispose();

        } finally {

            // Runs even when a dispose step above throws. A forced bounded close gives the state
            // at least forcingFloorMs, for example 15000 ms by default.
            session.state.close(
                // A forced close waits at least the forcing floor.
                force && timeout >= 0 ? Math.max(left(timeout, end), forcingFloorMs()) : left(timeout, end));

        // Dispose all remained resources. Even in the case of an errors that not leave memory leaks.
        if (session.requestManager != null) session.requestManager.times.close();
        // Still inside the finally, so these fields are cleared whatever failed, and the session
        // cannot be used afterwards.
        session.clusterTable.dispose();
        session.clusterTable = null;
        session.sessionManagerImpl.shutdown(session, null);
        session.sessionManagerImpl = null;
        session.user = null;
        session.graphSession = null;

        }

        } finally {
            // Ends the closer record only as far as this call opened it.
            State.closeCloserRecord(opened);
        }

    }


    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread in the order they were added, and an exception from one
     * stops the rest.
     */
    void fireListeners(LifecycleState newState) {
        for(LifecycleListener listener : listeners)
            listener.stateChanged(newState);
    }

}
