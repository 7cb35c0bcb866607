/*
 * Runs a session's read and write requests one transaction at a time, using a small state machine:
 * IDLE, READ, WRITE, their READ_UPDATE and WRITE_UPDATE closing phases, INIT and ERROR.
 * scheduleRead and scheduleWrite start a transaction at once when the manager is IDLE and queue
 * the request otherwise. ceased moves a busy state on toward IDLE, and every return to IDLE starts
 * the next queued request, writes before reads. Transaction starts and ends run as tasks on
 * session.queryProvider2, and setState keeps the session's async count raised while the manager is
 * not IDLE. Requests to collect queries are merged under their own lock and then run either on the
 * calling query thread or later through one barrier task.
 */
package fi.torrarex.daldaren.procore.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.daldaren.db.Disposable;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.CancelTransactionException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.internal.RandomAccessValueSupport;
import org.daldaren.db.impl.internal.ResourceData;
import org.daldaren.db.impl.query.QueryProcessor.SessionRead;
import org.daldaren.db.impl.query.QueryProcessor.SessionTask;
import org.daldaren.db.impl.query.QueryThread;
import org.daldaren.utils.DataContainer;
import org.daldaren.utils.datastructures.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRequestManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionRequestManager.class);
    
    private static boolean DEBUG = false;
    
    /**
     * Walks the cause chain for at most 16 links, so a cause chain that loops back on itself
     * cannot hang this check; a CancelTransactionException found at any of those levels counts as
     * a cancel.
     */
    static boolean isCancel(Throwable t) {
        for (int i = 0; t != null && i < 16; ++i, t = t.getCause())
            if (t instanceof CancelTransactionException)
                return true;
        return false;
    }

    /**
     * Allowed transitions: from IDLE to anything except INIT and the two update states, from WRITE
     * only to WRITE_UPDATE, from READ only to READ_UPDATE, and from every other state only back to
     * IDLE; it is consulted only inside an assert in setState.
     */
    private boolean legal(State current, State target) {
        if (State.IDLE == current) {
            if (State.INIT == target || State.WRITE_UPDATE == target || State.READ_UPDATE == target)
                return false;
            return true;
        } else if (State.WRITE == current) {
            if (State.WRITE_UPDATE == target)
                return true;
            return false;
        } else if (State.READ == current) {
            if (State.READ_UPDATE == target)
                return true;
            return false;
        } else if (State.ERROR == current) {
            if (State.IDLE == target)
                return true;
            return false;
        } else { // INIT, WRITE_UPDATE or READ_UPDATE
            if (State.IDLE == target)
                return true;
            return false;
        }
    }
    
    /**
     * A write request that records its service mode and requesting thread when queued, so that
     * startWrite can later begin the service modes for that requester on whichever worker thread
     * runs it.
     */
    abstract static class WriteTask extends SessionTask {

        /**
         * May be null; when set, fail releases it so a caller blocked on the request wakes up.
         */
        private final Semaphore notify;
        private int serviceMode;
        private Thread requester;
        private final Object request;

        WriteTask(Semaphore notify) {
            this(notify, null);
        }

        WriteTask(Semaphore notify, Object request) {
            super(null);
            this.notify = notify;
            this.request = request;
        }

        @Override
        public String toString() {
            return request != null ? "write " + request : super.toString();
        }

        /**
         * Called by scheduleWrite under the manager lock, so the mode and thread are those of the
         * caller that queued the write.
         */
        final void requested(ServiceModes modes) {
            serviceMode = modes.requested();
            requester = Thread.currentThread();
        }
        
        abstract void startFailed(DatabaseException e);
        
        /**
         * startFailed runs first, and anything it throws is logged rather than propagated; the
         * finally block releases notify even in that case, so a waiting caller never stays blocked
         * after a failed start.
         */
        final void fail(DatabaseException e) {
            try {
                startFailed(e);
            }
            catch (Throwable t) {
                LOGGER.error("Write request callback caused an unexpected error, see exception.", t);
            }
            finally {
                if(notify != null)
                    notify.release();
            }
        }
        
    }
    
    /**
     * Transitions are driven by setState and ceased; legal lists the pairs that are allowed.
     */
    enum State {
        INIT, // set in ctor
        IDLE, READ, WRITE, WRITE_UPDATE, READ_UPDATE, ERROR
    }

    /**
     * Runs a pending collection on the current thread through runIfOnlyAwake. takePending(false)
     * leaves drainQueued as it is, so a barrier drain that is already queued still clears that
     * flag itself.
     */
    private final class InPlaceDrain implements Runnable {
        
        /**
         * Set when the collection asked for System.gc; collectQueries runs it only after
         * runIfOnlyAwake has returned.
         */
        boolean systemGc;

        @Override
        public void run() {
            final QueryCollection c = takePending(false);
            if (c != null)
                systemGc = collect(c);
        }

        @Override
        public String toString() {
            return "query collection in place";
        }

    }

    final SessionImplSocket session;
    final fi.torrarex.daldaren.procore.internal.State transactionState;
    /**
     * Writes waiting for the manager to become IDLE; startQueued drains them before any read.
     */
    final LinkedList<SessionTask> writes = new LinkedList<>();
    /**
     * Reads waiting for a read transaction; in READ, ceased and readStartReturned take them off
     * this queue.
     */
    final LinkedList<SessionRead> reads = new LinkedList<>();
    State state = State.INIT;
    final RequestTimes times;

    /**
     * True only after startReadTransaction returned for the current READ state; until then new
     * reads go to heldReads.
     */
    private boolean readStarted = false;
    /**
     * Reads that arrived in READ while the read transaction was still starting; leftRead moves
     * them back to reads if the transaction ends first.
     */
    private final LinkedList<SessionRead> heldReads = new LinkedList<>();

    private final Object collectionLock = new Object();
    /**
     * All collection requests not yet run, merged into one; guarded by collectionLock.
     */
    private QueryCollection pendingCollection;
    /**
     * True while a drain barrier is scheduled, so that at most one drain waits at a time.
     */
    private boolean drainQueued;
    /**
     * The thread running a write task body, or null; mayCollectInPlace lets that thread collect
     * queries in place.
     */
    private volatile Thread writeTaskThread;
    volatile Runnable systemGc = System::gc;

    /**
     * Scheduled as a barrier by queueDrain. takePending(true) clears drainQueued inside the same
     * lock that takes the work, so a request arriving after that point schedules a new drain
     * instead of being lost; System.gc is then run as a separate scheduled task.
     */
    private final Runnable drain = new Runnable() {
        @Override
        public void run() {
            final QueryCollection c = takePending(true);
            if (c != null && collect(c))
                scheduleSystemGc();
        }

        @Override
        public String toString() {
            return "query collection drain";
        }
    };
    
    public SessionRequestManager(SessionImplSocket session,
            fi.torrarex.daldaren.procore.internal.State transactionState) {
        this.session = session;
        this.transactionState = transactionState;
        // Labels the request timings with the session's identity hash in hex.
        this.times = new RequestTimes("session@" + Integer.toHexString(System.identityHashCode(session)));
    }

    /**
     * The start task is scheduled at once and returned so that setState can cancel it if incAsync
     * fails. If startReadTransaction throws, the nested finally blocks make sure the state still
     * goes to ERROR and the read is still failed even when logging or readStartFailed throw. On
     * success, reads queued in the meantime are released and the first read runs on this same
     * thread.
     */
    private StartTask startRead(final int thread, final SessionRead task) {
        StartTask start = new StartTask() {
            @Override
            void start(int thread) {
                try {
                    transactionState.startReadTransaction(thread);
                } catch (Throwable t) {
                    try {
                        LOGGER.error("Read transaction could not be started", t);
                    }
                    finally {
                        try {
                            readStartFailed();
                        }
                        finally {
                            failRead(task, t);
                        }
                    }
                    return;
                }
                readStartReturned();
                runRead(thread, task);
            }

            @Override
            public String toString() {
                return "startRead " + task;
            }
        };
        session.queryProvider2.scheduleNow(start);
        return start;
    }

    /**
     * Does nothing once the state has left READ. Otherwise it marks the transaction as started, so
     * later scheduleRead calls go straight to scheduleInRead, and hands out the reads queued
     * before the start and the ones held during it.
     */
    private synchronized void readStartReturned() {
        if (State.READ != state)
            return;
        readStarted = true;
        while (!reads.isEmpty())
            scheduleInRead(reads.poll());
        while (!heldReads.isEmpty())
            scheduleInRead(heldReads.poll());
    }

    /**
     * Assigns ERROR directly, without setState, and returns held reads to the queue; ceased later
     * takes ERROR back to IDLE, and startQueued then retries those reads.
     */
    private synchronized void readStartFailed() {
        state = State.ERROR;
        leftRead();
    }

    /**
     * Unsynchronized itself, but called only from synchronized methods. Held reads go after the
     * reads queued earlier, so they keep their order for the next read transaction.
     */
    private void leftRead() {
        readStarted = false;
        reads.addAll(heldReads);
        heldReads.clear();
    }

    /**
     * Each read gets its own task, so reads inside one read transaction may run on different query
     * threads.
     */
    private void scheduleInRead(final SessionRead task) {
        session.queryProvider2.scheduleNow(new SessionTask(null) {
            @Override
            public void run0(int thread) {
                runRead(thread, task);
            }

            @Override
            public String toString() {
                return "scheduleRead " + task;
            }
        });
    }

    /**
     * A failure is stored in task.throwable for the caller. VirtualMachineError is rethrown and
     * anything else is only logged. notify is released in an inner finally, so the caller wakes
     * even if recording the end time throws.
     */
    void runRead(int thread, SessionRead task) {
        long started = times.readStarted(task);
        try {
            task.run(thread);
        }
        catch (Throwable t) {
            if (task.throwable != null)
                task.throwable.set(t);
            if (t instanceof VirtualMachineError)
                throw (VirtualMachineError) t;
            LOGGER.error("Read request " + task + " failed", t);
        }
        finally {
            try {
                times.readEnded(task, started);
            }
            finally {
                if (task.notify != null)
                    task.notify.release();
            }
        }
    }

    /**
     * For a read that never ran: the failure is stored, a ReadTask gets its startFailed callback,
     * and notify is always released, even if the callback throws.
     */
    static void failRead(SessionRead read, Throwable failure) {
        try {
            if (read.throwable != null)
                read.throwable.set(failure);
            if (read instanceof ReadTask)
                ((ReadTask) read).startFailed(failure);
        } catch (Throwable t) {
            LOGGER.error(
                    "The procedure of a read request that was not run caused an unexpected error, see exception.",
                    t);
        } finally {
            if (read.notify != null)
                read.notify.release();
        }
    }

    /**
     * Records only a WRITE to ERROR timing event; the state field itself is left unchanged.
     */
    synchronized void writeEndedByClose() {
        if (State.WRITE == state)
            times.stateChanged(State.WRITE, State.ERROR, null);
    }

    /**
     * The queues are copied under the manager lock, so the probe is one consistent snapshot;
     * queued reads include the held ones.
     */
    public synchronized RequestTimes.Probe probe() {
        List<Object> queuedReads = new ArrayList<>(reads);
        queuedReads.addAll(heldReads);
        return times.probe(state, new ArrayList<>(writes), queuedReads);
    }

    /**
     * The scheduled task fires the finish-read listeners before stopping the read transaction; a
     * failure to stop is logged and not rethrown.
     */
    public synchronized void startReadUpdate(int thread) {
        session.queryProvider2.scheduleNow(new SessionTask(null) {
            @Override
            public void run0(int thread) {
                session.fireFinishReadTransaction();
                try {
                    transactionState.stopReadTransaction();
                } catch (DatabaseException e) {
                    LOGGER.error("Read transaction could not be stopped", e);
                }
            }

            @Override
            public String toString() {
                return "startReadUpdate";
            }
        });
    }

    /**
     * If startWriteTransaction throws, a WriteTask is failed with a DatabaseException, wrapping
     * any other throwable, while other tasks are only logged. On success, service modes begin with
     * the requester's recorded mode and thread, or with 0 and null for other tasks.
     */
    private StartTask startWrite(int thread, final SessionTask task) {
        StartTask start = new StartTask() {
            @Override
            void start(int thread) {
                try {
                    transactionState.startWriteTransaction(thread);
                } catch (Throwable t) {
                    LOGGER.error("Write transaction could not be started", t);
                    if (task instanceof WriteTask)
                        ((WriteTask) task).fail(t instanceof DatabaseException ? (DatabaseException) t
                                : new DatabaseException(t));
                    else
                        LOGGER.error("The write request " + task
                                + " was not run, and its caller is not told");
                    return;
                }
                if(task instanceof WriteTask)
                    session.serviceModes.begin(((WriteTask)task).serviceMode, ((WriteTask)task).requester);
                else
                    session.serviceModes.begin(0, null);
                // The previous writer is restored in finally, so writeTaskThread names the current
                // writer only while task.run is on the stack, even if the task throws.
                final Thread previousWriter = writeTaskThread;
                writeTaskThread = Thread.currentThread();
                try {
                    task.run(thread);
                }
                finally {
                    writeTaskThread = previousWriter;
                }
            }

            @Override
            public String toString() {
                return "startWrite";
            }
        };
        session.queryProvider2.scheduleNow(start);
        return start;
    }

    /**
     * Ends the write that has just finished. A delayed write is cleared first and may end only as
     * a failure; a normal write is committed or cancelled; with neither present it does nothing.
     */
    public synchronized void startWriteUpdate(int thread) {
        session.queryProvider2.scheduleNow(new SessionTask(null) {
            @Override
            public void run0(int thread) {
                @SuppressWarnings("rawtypes")
                WriteStateBase delayedWriteState = session.delayedWriteState;
                // Cleared before any check, so a later call never sees this delayed write again,
                // even if the checks below throw.
                session.delayedWriteState = null;
                
                if(delayedWriteState != null) {
                    // Finish delayed write
                    if(session.writeState != null) {
                        throw new AssertionError("Both session delayedWriteState and writeState are set, only one can be set.");                                
                    }
                    
                    // Stops the write transaction without commit, throws away the client changes
                    // and audit, and then finishes the delayed write.
                    if(delayedWriteState.isExcepted()) {
                        // DelayedWrite failed in its read phase:
                        // clear the write state completely.
                        if(!session.clusterStream.reallyFlushNothingNew()) {
                            LOGGER.error("A DelayedWrite that failed in its read phase ends with changes flushed under it: they are cancelled");
                        }
                        
                        transactionState.stopWriteTransaction(session.clusterStream);
                        Disposable.safeDispose(session.clientChanges);
                        
                        session.clientChanges = new ClientChangesImpl(session);
                        session.clusterSetAudit.clear();
                        
                        delayedWriteState.finish();
                    }
                    else {
                        throw new UnsupportedOperationException("delayedWriteState may only exist when request fails.");
                    }
                }
                else {
                    // Finish normal write
                    WriteState<?> writeState = session.writeState;
                    if (writeState == null)
                        return;
                    // On a closed session, nothing is committed or cancelled: the write is marked
                    // failed, unless it already is, and is finished so its caller is released.
                    if (session.state.isClosed()) {
                        session.writeState = null;
                        if (!writeState.isExcepted())
                            writeState.except(new DatabaseException("The session closed before the write " + writeState.getRequest() + " could end"));
                        writeState.finish();
                        return;
                    }
                    // failure is kept so the finally block can record it on the write state before
                    // finish, while the original throwable still propagates.
                    Throwable failure = null;
                    try {
                        endWrite(writeState);
                    }
                    catch (Throwable t) {
                        failure = t;
                        throw t;
                    }
                    finally {
                        if (failure != null)
                            writeState.except(failure);

                        // Runs after both commit and cancel, so every write starts with a fresh
                        // ClientChangesImpl and an empty cluster set audit.
                        Disposable.safeDispose(session.clientChanges);
                        session.clientChanges = new ClientChangesImpl(session);
                        session.clusterSetAudit.clear();
                        session.writeState = null;
                        writeState.finish();
                    }
                }
            }

            // The cluster set audit runs only for a write that has not failed; a problem it
            // reports marks the write failed, which turns the commit into a cancel. Cancels caused
            // by CancelTransactionException are not logged as errors.
            private void endWrite(WriteState<?> writeState) {
                final WriteGraphImpl graph = writeState.getGraph();
                if (!writeState.isExcepted()) {
                    DatabaseException misplaced = session.clusterSetAudit.auditBeforeCommit(session, graph, writeState.getRequest());
                    if (misplaced != null)
                        writeState.except(misplaced);
                }
                SessionImplSocket.fireListeners(writeState.getRequest(), () -> {
                    if (writeState.isExcepted()) {
                        if (!isCancel(writeState.exception))
                            LOGGER.error("Write request failed", writeState.exception);
                        transactionState.cancelWriteTransaction(graph);
                    }
                    else {
                        // Order: commit point, commit phase, then updates and metadata, and only
                        // then the transaction commit with the current cluster stream and client
                        // changes.
                        writeState.commitPoint();
                        transactionState.commitPhaseBegins();
                        session.handleUpdatesAndMetadata(graph, true);
                        transactionState.commitWriteTransaction(writeState.getGraph(),
                                session.clusterStream, session.clientChanges, writeState.getRequest(), null);
                    }
                });
            }

            @Override
            public String toString() {
                return "startWriteUpdate";
            }
        });
    }

    /**
     * Returns true when a drain barrier was queued, and false when collections are stopped or the
     * work ran in place. The new request is merged first, so a failed in-place attempt leaves it
     * pending for the drain.
     */
    boolean collectQueries(QueryCollection request) {
        if (collectionsStopped())
            return false;
        synchronized (collectionLock) {
            pendingCollection = pendingCollection == null ? request
                    : pendingCollection.merge(request);
        }
        if (mayCollectInPlace()) {
            final InPlaceDrain inPlace = new InPlaceDrain();
            boolean ran = false;
            try {
                ran = session.queryProvider2.runIfOnlyAwake(inPlace);
            } catch (final RuntimeException e) {
                LOGGER.error("Query collection failed", e);
                // drainQueued is cleared so that queueDrain below can schedule a barrier for the
                // work that is still pending.
                rearmDrain();
            } catch (final Error e) {
                rearmDrain();
                throw e;
            }
            // If runIfOnlyAwake declines, ran stays false and the pending work goes to queueDrain.
            if (ran) {
                if (inPlace.systemGc)
                    systemGc.run();
                return false;
            }
        }
        queueDrain();
        return true;
    }

    /**
     * In place only on this session's own query thread, when transactionState does not hold its
     * lock, and either with a THREAD_MASK of 0 or when the caller is the thread running the
     * current write task.
     */
    private boolean mayCollectInPlace() {
        final Thread current = Thread.currentThread();
        if (!(current instanceof QueryThread))
            return false;
        if (((QueryThread) current).getSession() != session)
            return false;
        if (transactionState.holdsLock())
            return false;
        return session.queryProvider2.THREAD_MASK == 0 || current == writeTaskThread;
    }

    private boolean collectionsStopped() {
        return transactionState.isDisposing() || transactionState.isClosed();
    }

    /**
     * The flag is claimed under the lock, but the barrier is scheduled outside it. If
     * scheduleBarrier throws, the finally block clears the flag again, so a later request can
     * retry instead of seeing a drain that never comes.
     */
    private void queueDrain() {
        boolean queued;
        synchronized (collectionLock) {
            if (drainQueued || pendingCollection == null || collectionsStopped())
                return;
            drainQueued = true;
            queued = false;
        }
        try {
            session.queryProvider2.scheduleBarrier(drain);
            queued = true;
        } finally {
            if (!queued)
                rearmDrain();
        }
    }

    private void rearmDrain() {
        synchronized (collectionLock) {
            drainQueued = false;
        }
    }

    /**
     * Empties the pending slot; only a drain that is starting clears drainQueued.
     */
    private QueryCollection takePending(boolean drainStarts) {
        synchronized (collectionLock) {
            final QueryCollection c = pendingCollection;
            pendingCollection = null;
            if (drainStarts)
                drainQueued = false;
            return c;
        }
    }

    /**
     * Returns the collection's systemGc flag only after gc succeeds. A failure other than
     * VirtualMachineError is logged and reported as false, so no System.gc follows it.
     */
    private boolean collect(QueryCollection c) {
        if (collectionsStopped())
            return false;
        try {
            session.queryProvider2.gc(c.youngTarget, c.allowedTimeInMs);
        } catch (final VirtualMachineError e) {
            throw e;
        } catch (final Throwable t) {
            LOGGER.error("Query collection failed: " + c, t);
            return false;
        }
        return c.systemGc;
    }

    /**
     * Runs System.gc, or whatever replaced it, as its own task on the query provider.
     */
    private void scheduleSystemGc() {
        session.queryProvider2.scheduleNow(new SessionTask(null) {
            @Override
            public void run0(int thread) {
                systemGc.run();
            }

            @Override
            public String toString() {
                return "System.gc after a query collection";
            }
        });
    }

    /**
     * Steps toward IDLE: WRITE goes to WRITE_UPDATE, the update, INIT and ERROR states go to IDLE,
     * and READ first runs one queued read per call, moving to READ_UPDATE only when no reads
     * remain. A call in IDLE does nothing.
     */
    public synchronized void ceased(int thread) {
        if (State.WRITE == state) {
            setState(thread, State.WRITE_UPDATE, null);
        } else if (State.WRITE_UPDATE == state) {
            setState(thread, State.IDLE, null);
        } else if (State.READ_UPDATE == state) {
            setState(thread, State.IDLE, null);
        } else if (State.READ == state) {
            if (!reads.isEmpty()) {
                final SessionRead read = reads.poll();
                session.queryProvider2.scheduleNow(new SessionTask(null) {
                    @Override
                    public void run0(int thread) {
                        runRead(thread, read);
                    }

                    @Override
                    public String toString() {
                        return "ceased";
                    }
                });
            } else {
                setState(thread, State.READ_UPDATE, null);
            }
        } else if (State.INIT == state) {
            assert (reads.isEmpty());
            assert (writes.isEmpty());
            setState(thread, State.IDLE, null);
        } else if (State.ERROR == state) {
            setState(thread, State.IDLE, null);
        }
    }

    /**
     * In READ, the read joins the running transaction, or waits in heldReads while it starts. From
     * IDLE it opens a new read transaction, and in any other state it waits in reads.
     */
    public synchronized void scheduleRead(SessionRead task) {
        assert (State.INIT != state);
        times.queued(task);
        if (State.READ == state) {
            if (readStarted)
                scheduleInRead(task);
            else
                heldReads.offer(task);
        } else if (State.IDLE == state)
            setState(Integer.MIN_VALUE, State.READ, task);
        else
            reads.offer(task);
    }

    public int lastUpdateIndex() {
        return writes.size();
    }

    public synchronized void scheduleWrite(SessionTask task) {
        scheduleWrite(task, null);
    }

    /**
     * The request is recorded in times before any state change. From IDLE the write starts at
     * once; otherwise it waits and is counted as a waiting write.
     */
    public synchronized void scheduleWrite(SessionTask task, Boolean combine) {
        if (task instanceof WriteTask)
            ((WriteTask) task).requested(session.serviceModes);
        times.queued(task);
        final boolean inUpdate = state == State.WRITE_UPDATE;
        assert (State.INIT != state);
        if (State.IDLE == state)
            setState(Integer.MIN_VALUE, State.WRITE, task);
        else {
            times.writeWaits(task);
            if (inUpdate) {
                final int index = lastUpdateIndex();
                if (index == writes.size())
                    writes.offer(task);
                else
                    writes.add(index, task);
            } else
                writes.offer(task);
        }
    }

    /**
     * A transaction start that setState can cancel. run0 checks cancelled under the manager lock,
     * which also makes it wait until the setState that scheduled it has finished and assigned the
     * new state.
     */
    abstract class StartTask extends SessionTask {
        private boolean cancelled = false;

        StartTask() {
            super(null);
        }

        public final void run0(int thread) {
            synchronized (SessionRequestManager.this) {
                if (cancelled)
                    return;
            }
            start(thread);
        }

        abstract void start(int thread);
    }
    
    /**
     * Asking for the current state does nothing. Entering READ or WRITE schedules its start task,
     * while leaving READ or WRITE schedules the matching update task. The state is assigned while
     * the lock is still held, so scheduled tasks cannot act on the old state.
     */
    private synchronized void setState(int thread, State state, SessionTask task) {
        if(DEBUG) System.err.println("Session state: " + this.state + " => " + state + " - " + task);
        if (this.state == state)
            return;
        assert (legal(this.state, state));
        assert (State.READ != state || State.IDLE == this.state);
        
        State oldState = this.state;
        
        StartTask start = null;
        
        if (State.READ == state)
            start = startRead(thread, (SessionRead) task);
        else if (State.WRITE == state)
            start = startWrite(thread, task);
        
        else if (State.READ == oldState)
            startReadUpdate(thread);
        else if (State.WRITE == oldState)
            startWriteUpdate(thread);
        
        // Leaving IDLE raises the session's async count. If incAsync throws, the start task is
        // cancelled and the state stays as it was, so the caller sees the failure.
        if (State.IDLE == oldState && State.IDLE != state) {
            try {
                session.incAsync();
            } catch (Throwable t) {
                if (start != null)
                    start.cancelled = true;
                throw t;
            }
        }
        
        this.state = state;
        times.stateChanged(oldState, state, task);
        
        if (State.READ == oldState)
            leftRead();
        // Random access values are closed before queued work starts. startQueued may re-enter
        // setState and raise the async count again before this finally lowers it, so the count
        // does not drop to zero between back-to-back transactions.
        if (state == State.IDLE) { // order
            try {
                closeRandomAccessValues();
                startQueued(thread);
            } finally {
                session.decAsync();
            }
        }
    }

    /**
     * Loops because a failing setState leaves the manager IDLE; that request is failed and the
     * next one is tried. For example, with two queued writes whose starts both throw, both are
     * failed, and then the reads are tried.
     */
    private void startQueued(int thread) {
        while (State.IDLE == state) {
            final SessionTask next;
            final State target;
            if (!writes.isEmpty()) {
                next = writes.poll();
                target = State.WRITE;
            } else if (!reads.isEmpty()) {
                next = reads.poll();
                target = State.READ;
            } else
                return;
            try {
                setState(thread, target, next);
            } catch (Throwable t) {
                times.writeWaitEnded(next, false);
                failQueued(next, t);
            }
        }
    }

    /**
     * Fails the request on a query thread; if even scheduling throws, it is failed on the current
     * thread.
     */
    private void failQueued(final SessionTask request, final Throwable failure) {
        try {
            session.queryProvider2.scheduleNow(new SessionTask(null) {
                @Override
                public void run0(int thread) {
                    failRequest(request, failure);
                }

                public String toString() {
                    return "failQueued " + request;
                }
            });
        } catch (Throwable e1) {
            failRequest(request, failure);
        }
    }

    /**
     * The failure is logged first and, in finally, passed to the request's own failure path, so a
     * caller is told whenever it is a WriteTask or a SessionRead.
     */
    static void failRequest(SessionTask request, Throwable failure) {
        try {
            LOGGER.error("The transaction of {} could not be started", request, failure);
        } finally {
            if (request instanceof WriteTask)
                ((WriteTask) request).fail(failure instanceof DatabaseException ? (DatabaseException) failure
                        : new DatabaseException(failure));
            else if (request instanceof SessionRead)
                failRead((SessionRead) request, failure);
            else
                LOGGER.error("The request {} was not run, and its caller is not told", request);
        }
    }

    /**
     * All random access values are removed from the service, and each file is closed on its own;
     * an IOException is logged, so one bad file does not keep the rest open.
     */
    private void closeRandomAccessValues() {
        RandomAccessValueSupport ravs = session.peekService(RandomAccessValueSupport.class);
        if(ravs==null) return;
        Collection<Pair<Resource, ResourceData>> values = ravs.removeAll();

        for (Pair<Resource, ResourceData> value : values) {
            try {
                value.second.binaryFile.close();
            } catch (IOException e) {
                LOGGER.error("I/O exception while closing random access value file " + value.second.binaryFile.file() + " for resource " + value.first, e);
            }
        }
    }

    abstract static class ReadTask extends SessionRead {
        ReadTask(DataContainer<Throwable> throwable, Semaphore notify) {
            super(throwable, notify);
        }

        /**
         * Called by failRead when the read transaction could not start, so the read itself was
         * never run.
         */
        abstract void startFailed(Throwable failure) throws DatabaseException;
    }

    /**
     * Parameters for one query collection. FLUSH and LOW_MEMORY use young target 0 and the largest
     * time allowance, and only LOW_MEMORY also asks for System.gc.
     */
    static final class QueryCollection {
        static final QueryCollection FLUSH = new QueryCollection(0, Integer.MAX_VALUE, false);
        static final QueryCollection LOW_MEMORY = new QueryCollection(0, Integer.MAX_VALUE, true);
        final int youngTarget;
        final int allowedTimeInMs;
        final boolean systemGc;

        QueryCollection(int youngTarget, int allowedTimeInMs, boolean systemGc) {
            this.youngTarget = youngTarget;
            this.allowedTimeInMs = allowedTimeInMs;
            this.systemGc = systemGc;
        }

        /**
         * Young target 20 with the given time allowance; for example gc(50) gives (20, 50, false).
         */
        static QueryCollection gc(int allowedTimeInMs) {
            return new QueryCollection(20, allowedTimeInMs, false);
        }

        /**
         * Combines two requests into the strictest one: smaller young target, longer time, and
         * System.gc if either asks for it. For example gc(50) merged with LOW_MEMORY gives (0,
         * Integer.MAX_VALUE, true), and gc(50) merged with gc(200) gives (20, 200, false).
         */
        QueryCollection merge(QueryCollection other) {
            return new QueryCollection(Math.min(youngTarget, other.youngTarget),
                    Math.max(allowedTimeInMs, other.allowedTimeInMs), systemGc || other.systemGc);
        }

        @Override
        public String toString() {
            return "gc(" + youngTarget + ", " + allowedTimeInMs + ")"
                    + (systemGc ? " and System.gc()" : "");
        }
    }

}
