/*
 * Tracks one session's lifecycle bits (closed, closing, write, read) and counts its reads, writes
 * and async operations under a single reentrant lock, so that a close can wait for the work in
 * flight. Read and write transactions start and end through the TransactionToken while holding the
 * lock, and a commit pushes changes into the query cache and fires listeners before the token
 * commits. A close runs in steps: waitClosing marks Closing and waits without the lock,
 * endTransactionForClose asks a stuck writer to cancel, and close stops the graph session and
 * fires CLOSED. When the lock cannot be taken within its bound, the close gives up, marks the
 * session closed without the lock, and the write's own later end sees forcedEnd and does nothing.
 * While a close call runs, a per-thread record keeps any interrupt it receives and restores it
 * when the outermost close call ends.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

import org.daldaren.db.ChangeSet;
import org.daldaren.db.Disposable;
import org.daldaren.db.Operation;
import org.daldaren.db.VirtualGraph;
import org.daldaren.db.exception.CancelTransactionException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InternalException;
import org.daldaren.db.exception.RecordedCommitRefusedException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.query.QueryCounters;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QueryStats;
import org.daldaren.db.impl.query.RequestTimeoutException;
import org.daldaren.db.request.WriteOnly;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.db.service.TransactionPolicySupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class State {

    /**
     * The answers of waitClosing: IsClosed when the session is already closed, IsClosing when
     * another close or a dispose is under way, CanBeClosed when every count reached zero, Timeout
     * when the lock or the wait ran out of time, and Deadlock when the caller itself owns the open
     * write.
     */
    enum WaitStatus {
        IsClosed,
        IsClosing,
        CanBeClosed,
        Timeout,
        Deadlock
    }
	
	private static final Logger LOGGER = LoggerFactory.getLogger(State.class);

    /** Optional hook run during a cancel's propagation; {@code null} unless set. */
    static volatile Runnable cancelPropagationProbe;
    /** Optional hook told of the forced cancel's steps, "ask" and "unlock",
     *  with the write's thread; {@code null} unless set. */
    static volatile BiConsumer<String, Thread> askProbe;
    /** Milliseconds between the warnings of an unbounded wait. */
    static volatile long stuckLogMs = 60000;

    /**
     * Bits of state, combined with | and tested with &; All is their union. close0 assigns Closed
     * alone, which also clears the other three bits.
     */
    static final int Closed           = 0x1;
    static final int Closing          = 0x2;
    static final int WriteTransaction = 0x4;
    static final int ReadTransaction  = 0x8;
    static final int All              = 0xF;

    /**
     * Volatile so that isClosed, isClosing and isWriteTransaction can read it without the lock; it
     * is changed under the lock.
     */
    private volatile int state = 0;

    private SessionImplSocket session = null;
    private GraphSession graphSession = null;
    private QueryProcessor queryProvider = null;

    /** The session's state lock with its owner exposed, so that the close's
     *  bounded waits can name the thread that holds it. */
    private static final class OwnedLock extends ReentrantLock {
        private static final long serialVersionUID = 1L;

        /**
         * getOwner is protected in ReentrantLock, so this subclass exposes it; the result is only
         * a snapshot and is null when no thread holds the lock.
         */
        Thread owner() { return getOwner(); }
    }

    /**
     * The work of executeCommand, whose String result is passed back to the caller unchanged.
     */
    interface Command {
        String run() throws DatabaseException;
    }

    /**
     * Guards the counters, the state bits and the token's start and stop; condition is signalled
     * when a count drops and when the session closes.
     */
    private final OwnedLock lock = new OwnedLock();
    private Condition condition = lock.newCondition();

    /**
     * readCount and writeCount never go above 1: the start methods assert it after counting, and
     * the read stop assigns 0 instead of decrementing.
     */
    private volatile int  readCount = 0;
    private volatile int  writeCount = 0;
    /** The thread that holds the open write transaction, between its start and its end. */
    private volatile Thread writeOwner = null;
    /**
     * Starts at 1, not 0, so it reaches 0 only after one more decAsync than incAsync; until then
     * inFlight stays true and waitClosing cannot answer CanBeClosed.
     */
    private volatile int  asyncCount = 1;

    /**
     * Replaced by resetTransactionPolicy only while no transaction is held; each new token is
     * built with the previous one.
     */
    private TransactionToken transactionToken = null;
    /**
     * Set only by waitClosing and notTakenForWait and never cleared here; once set, incAsync
     * refuses and later waits answer IsClosing.
     */
    private volatile boolean disposing = false;

    /**
     * The thread running a command inside the read transaction that executeCommand opened for it;
     * other threads starting a read or a write wait on commandReadEnded until it is cleared.
     */
    private Thread commandReader = null;
    private Condition commandReadEnded = lock.newCondition();

    /** The session was closed by a close that could not take the state lock. */
    private volatile boolean closedWithoutLock = false;
    /** The close ended or gave up the write: the write's own later end does nothing. */
    private volatile boolean forcedEnd = false;
    /** The write thread that the close has asked to cancel its write. */
    private volatile Thread cancelAsked = null;
    /** The close gave the write up without ending its transaction. */
    private volatile boolean writeAbandoned = false;
    /** The thread in its commit phase, which is not cancelled by the close. */
    private volatile Thread committing = null;
    /** A close's wait for the requests in flight gave up on its bound. */
    private volatile boolean closingAbandoned = false;

    /**
     * Does nothing before the first token exists.
     */
    void setCombine(boolean combine) {
        if (transactionToken != null) {
            transactionToken.setCombine(combine);
        }
    }

    /**
     * Must run before the other methods, since resetTransactionPolicy asks session for its
     * TransactionPolicySupport and most methods dereference the token it creates.
     */
    void setGraphSession(SessionImplSocket s, GraphSession graphSession, QueryProcessor queryProvider, ClusterTable clusterTable) {
        this.session = s;
        this.graphSession = graphSession;
        this.queryProvider = queryProvider;
        resetTransactionPolicy();
    }

    /**
     * Keeps the current token while a transaction is held, so that an open read or write is never
     * moved to a new token.
     */
    void resetTransactionPolicy() {
    	lock.lock();
    	try {
        	if(transactionToken != null && transactionHeld()) return;
        	TransactionPolicySupport tps = session.getService(TransactionPolicySupport.class);
        	transactionToken = new TransactionToken(tps, session, graphSession, transactionToken);
    	} finally {
    		lock.unlock();
    	}
    }

    int getAsyncCount() {
        return asyncCount;
    }

    int getReadCount() {
        return readCount;
    }

    int getWriteCount() {
        return writeCount;
    }

    boolean isWriteTransaction() {
        return (state & WriteTransaction) != 0;
    }

    boolean isAlive() {
        return !isClosed() && !isClosing();
    }

    /**
     * Also true after a close that could not take the lock, since that close could not write
     * state.
     */
    boolean isClosed() {
        return (state & Closed) != 0 || closedWithoutLock;
    }

    /**
     * False once a wait gave up on its bound (closingAbandoned), even though the Closing bit stays
     * set; new writes and async operations are then accepted again.
     */
    boolean isClosing() {
        return (state & Closing) != 0 && !closingAbandoned;
    }

    boolean isDisposing() {
        return disposing;
    }

    boolean isWriting() {
    	return (state & WriteTransaction) != 0;
    }

    /** @return true when the current thread holds the session's state lock */
    boolean holdsLock() {
    	return lock.isHeldByCurrentThread();
    }

    /**
     * Waits at most 60 seconds for the state lock.
     */
    void close() {
        close(60000);
    }

    /** Closes the state, waiting at most {@code lockMs} for the state lock;
     *  a negative bound waits without limit. */
    void close(long lockMs) {
    	// True only for the outermost close call on this thread; only that call restores an
    	// interrupt kept during the close.
    	boolean opened = openCloserRecord();
    	try {
            close0(lockMs);
        } finally {
            closeCloserRecord(opened);
        }
    }

	private void close0(long lockMs) {
        /* A holder of the lock re-enters it; anyone else waits within the bound. */
        boolean acquired = lock.isHeldByCurrentThread() ? lock.tryLock() : lockForClose(closedWithoutLock ? 0 : lockMs);

        try {
            if (acquired) {
                // The token of a write the close gave up on is left as it is, so its transaction
                // is not ended here.
                if (transactionToken != null && !writeAbandoned) transactionToken.close();
            } else {
                LOGGER.warn("The session closes without its state lock, which {} holds: it ends no transaction", ownerName());
            }
            // The graph session is stopped whether or not the lock was taken.
            graphSession.stop();
        } catch (DatabaseException e) {
            // The exception is swallowed; the finally still runs, so the state is marked closed
            // and CLOSED is fired even when the token's close or the stop throws.
            return;
        } finally {
            if (acquired) {
                // Assigning Closed alone also drops the Closing, write and read bits.
                state = Closed;
            } else {
                closedWithoutLock = true;
            }
            if (session.requestManager != null) session.requestManager.times.unwatchAtClose();
            if (acquired) {
                // A Condition can be signalled only while holding its lock, so a lockless close
                // wakes nobody.
                condition.signalAll();
                lock.unlock();
            }
            // Fired after the lock is released, so listeners do not run under it.
            session.lifecycleSupport.fireListeners(LifecycleSupport.LifecycleState.CLOSED);
        }
	}

    /** Takes the state lock within {@code ms} milliseconds, or without limit
     *  when {@code ms} is negative, warning every {@link #stuckLogMs} of the
     *  unbounded wait. Interrupts are kept for the closer.
     *
     *  @return whether the lock is now held by the current thread */
    boolean lockForClose(long ms) {
    	// Nested inside close, waitClosing or endTransactionForClose this is false, and the outer
    	// call restores the interrupt.
    	boolean opened = openCloserRecord();
    	// Clears a pending interrupt first and keeps it in the record, since tryLock with a
    	// timeout would otherwise throw InterruptedException at once.
    	if (Thread.interrupted()) keepCloserInterrupt();
    	try {
            boolean took;
            // Bounded wait: after an interrupt the loop retries with the time still left, e.g.
            // with ms = 100 and an interrupt after 30 ms, about 70 ms remain.
            if (ms >= 0) {
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
                while (true) {
                    try {
                        took = lock.tryLock(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                        break;
                    } catch (InterruptedException e) {
                        keepCloserInterrupt();
                        // Past the deadline one last tryLock without a timeout is made; that form
                        // does not throw on interrupt.
                        if (deadline - System.nanoTime() <= 0) {
                            took = lock.tryLock();
                            break;
                        }
                    }
                }
            } else {
                // Unbounded wait in slices of stuckLogMs: with 60000 a warning naming the owner
                // and its stack comes after about 60 s, 120 s and so on.
                long start = System.nanoTime();
                while (true) {
                    try {
                        if (lock.tryLock(stuckLogMs, TimeUnit.MILLISECONDS)) {
                            took = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt neither ends the wait nor logs; it is kept and the slice
                        // starts again.
                        keepCloserInterrupt();
                        continue;
                    }
                    // The owner may have released the lock since the slice ended, in which case
                    // stackOf prints no thread.
                    Thread owner = lock.owner();
                    LOGGER.warn("The close has waited {} ms for the session's state lock, which {} holds, at:\n{}", (System.nanoTime() - start) / 1_000_000, ownerName(), stackOf(owner));
                }
            }
            return took;
        } finally {
            closeCloserRecord(opened);
        }
    }

    /** Gives back the state lock that {@link #lockForClose} took. */
    void unlockForClose() {
    	// Pairs only with a lockForClose that returned true.
    	lock.unlock();
    }

    private String ownerName() {
        Thread t = lock.owner();
        return t != null ? t.getName() : "no thread";
    }

    /** The thread's stack, one frame a line, for the close's warnings. */
    static String stackOf(Thread t) {
        // A null thread, as when the lock is free, gives a placeholder line instead of a stack.
        if (t == null) return "  (no thread)";
        StringBuilder b = new StringBuilder();
        for (StackTraceElement e : t.getStackTrace()) {
            b.append("  at ").append(e).append('\n');
        }
        return b.toString();
    }

    void incAsync() {
        // The lockless first test rejects a disposed or lockless-closed session without calling
        // lock(), which could otherwise block; the test under the lock then also covers the
        // Closing bit.
        if (disposing || closedWithoutLock) throw new RuntimeDatabaseException(session + ": closed=" + isClosed() + ", closing=" + isClosing() + ", disposing=" + disposing);
        lock.lock();
        try {
            boolean closed = isClosed(), closing = isClosing();
            if (closed || closing || disposing) throw new RuntimeDatabaseException(session + ": closed=" + closed + ", closing=" + closing + ", disposing=" + disposing);
            ++asyncCount;
        } finally {
            lock.unlock();
        }
    }

    void decAsync() {
        lock.lock();
        try {
            // Refuses to go below zero rather than let the count turn negative.
            if (asyncCount < 1) throw new RuntimeDatabaseException(session + ": asyncCount=" + asyncCount);
            --asyncCount;
            // Only one waiter is woken when the count reaches zero.
            if (asyncCount == 0) condition.signal();
        } finally {
            lock.unlock();
        }
    }

    WaitStatus waitClosing(long timeout) {
        // Never sets disposing.
        return waitClosing(timeout, false, false);
    }

    WaitStatus waitClosingToDispose(long timeout, boolean forDispose) {
        // Lets the wait set disposing on CanBeClosed, and also on Timeout when forDispose is true.
        return waitClosing(timeout, forDispose, true);
    }

    private WaitStatus waitClosing(long timeout, boolean forDispose, boolean setDisposing) {
        boolean opened = openCloserRecord();
        try {
            return waitClosing0(timeout, forDispose, setDisposing);
        } finally {
            closeCloserRecord(opened);
        }
    }

    /** Waits until all reads, writes and async operations are finished, or
     *  until the timeout; a negative timeout waits without limit.
     *
     * @return the state the session was found in
     */
    private WaitStatus waitClosing0(long timeout, boolean forDispose, boolean setDisposing) {
        // Negative timeouts are floored to 0 here, but this deadline is used only by the bounded
        // paths; a negative timeout takes the unbounded ones.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeout));
        if (!lockForClose(timeout)) {
            // Answers Timeout without having set Closing, so the session's state is unchanged
            // apart from disposing.
            notTakenForWait(timeout, forDispose, setDisposing);
            return WaitStatus.Timeout;
        }
        try {
            // An already closed, closing or disposing session is reported without touching its
            // state.
            if (isClosed()) {
                return WaitStatus.IsClosed;
            } else if (isClosing() || disposing) {
                return WaitStatus.IsClosing;
            }
            // From here incAsync refuses and startWriteTransaction refuses while no async
            // operation is counted; resetting closingAbandoned undoes an earlier wait that gave
            // up.
            state |= Closing;
            closingAbandoned = false;
        } finally {
            lock.unlock();
        }

        /* Waits for the requests in flight without the lock, warning of an unbounded wait. */
        if (timeout < 0) {
            long start = System.nanoTime();
            long logAt = start + TimeUnit.MILLISECONDS.toNanos(stuckLogMs);
            // Parks 10 ms between reads of the volatile counts and logs every stuckLogMs, with the
            // writer's stack when there is one.
            while (!isClosed() && inFlight()) {
                // Compares by difference, which stays correct when nanoTime wraps around.
                if (System.nanoTime() - logAt < 0) {
                    parkForClose(10);
                    continue;
                }
                Thread writer = writeOwner;
                LOGGER.warn("The close has waited {} ms for the requests in flight (reads {}, writes {}, async {}); the writer {}{}", (System.nanoTime() - start) / 1_000_000, readCount, writeCount, asyncCount, writer != null ? writer.getName() + " is at:\n" : "", writer != null ? stackOf(writer) : "is none");
                logAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(stuckLogMs);
            }
        } else {
        // Each park lasts at most 10 ms or what is left plus 1 ms, so the last one reaches past
        // the deadline: with 3.4 ms left, toMillis gives 3, plus 1 makes 4.
        while (deadline - System.nanoTime() > 0 && !isClosed() && inFlight()) {
        	parkForClose(Math.min(10, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()) + 1));
        }
        }

        /* The lock is taken again within what is left of the same bound. */
        long left = timeout < 0 ? -1 : Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
        // The bound left is -1 when unbounded, else the remaining ms floored at 0: a 250 ms bound
        // with 240 ms spent leaves 10 ms.
        if (!lockForClose(left)) {
            // The session counts as alive again for isClosing, so new requests are accepted while
            // the Closing bit stays set.
            closingAbandoned = true;
            notTakenForWait(left, forDispose, setDisposing);
            return WaitStatus.Timeout;
        }
        try {
            try {
            	// The token is told only when everything has drained; its failure is logged, so a
            	// status is still answered.
            	if (readCount == 0 && writeCount == 0 && asyncCount == 0) {
            		transactionToken.closing();
            	}
            } catch (Exception e) {
            	LOGGER.error("The close could not end the token's transaction", e);
            }
            // Closing is cleared in every outcome from here on, and waiters are woken.
            state &= ~(Closing);
            condition.signalAll();
            WaitStatus status;
            if (readCount == 0 && writeCount == 0 && asyncCount == 0) {
                status = WaitStatus.CanBeClosed;
            } else if (writeOwner != null && Thread.currentThread() == writeOwner) {
                status = WaitStatus.Deadlock;
            } else {
                status = WaitStatus.Timeout;
            }
            // Deadlock never sets disposing; Timeout sets it only for a dispose.
            if (setDisposing && (WaitStatus.CanBeClosed == status || (WaitStatus.Timeout == status && forDispose))) {
            	this.disposing = true;
			}
            return status;
        } finally {
        	lock.unlock();
        }
    }

    private boolean inFlight() {
        // writeOwner is read once so both tests below see the same thread; a write counts through
        // its owner, not through writeCount.
        Thread writer = writeOwner;
        /* The caller's own write does not count as in flight. */
        boolean ownWrite = writer != null && Thread.currentThread() == writer;
        return asyncCount > 0 || readCount > 0 || (writer != null && !ownWrite);
    }

    private void notTakenForWait(long ms, boolean forDispose, boolean setDisposing) {
        LOGGER.warn("The close could not take the session's state lock within {} ms: {} holds it, at:\n{}", ms, ownerName(), stackOf(lock.owner()));
        // Disposing is set even though the wait never started, but only for a dispose.
        if (setDisposing && forDispose) disposing = true;
    }

    /** Parks between the close's checks, keeping any interrupt for the closer. */
    private void parkForClose(long ms) {
        // parkNanos returns at once while the interrupt flag is set, so clearing it first keeps
        // the loop from spinning; the second check keeps an interrupt that came during the park.
        if (Thread.interrupted()) keepCloserInterrupt();
        // At least 1 ms, so a zero or negative wait still parks.
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(Math.max(1, ms)));
        if (Thread.interrupted()) keepCloserInterrupt();
    }

    /* Interrupts taken during a close call, kept away from the thread and
     * restored when the outermost close call ends. */
    private static final ThreadLocal<boolean[]> closerInterrupt = new ThreadLocal<boolean[]>();

    /** @return whether the record was opened here, and must be closed by the caller */
    static boolean openCloserRecord() {
    	// A nested call leaves the outer record in place and returns false.
    	if (closerInterrupt.get() != null) return false;
    	closerInterrupt.set(new boolean[1]);
        return true;
    }

    static void keepCloserInterrupt() {
        boolean[] markable = closerInterrupt.get();
        if (markable != null) markable[0] = true;
        else Thread.currentThread().interrupt();
    }

    static void closeCloserRecord(boolean opened) {
    	if (!opened) return;
        boolean[] markable = closerInterrupt.get();
        closerInterrupt.remove();
        // The record is removed before the interrupt is restored, so no later call on this thread
        // sees a stale record.
        if (markable != null && markable[0]) Thread.currentThread().interrupt();
    }

    /** Ends a transaction the close found still held after its wait, either
     *  here or by asking the writing thread to cancel its write and waiting
     *  at most {@code ms} for it.
     *
     *  @return true when the write was given up on */
    boolean endTransactionForClose(long ms) {
    	boolean opened = openCloserRecord();
    	try {
            return endTransactionForClose0(ms);
        } finally {
            closeCloserRecord(opened);
        }
    }

	private boolean endTransactionForClose0(long ms) {
        // Floored at 0 for the bounded waits below; a negative ms is handled by its own tests.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, ms));
        if (!lockForClose(ms)) {
            // The lock holder is named in the warning; the session is marked closed without ending
            // its transaction.
            giveUp("could not take the session's state lock within " + ms + " ms after the dispose", lock.owner());
            return true;
        }
        Thread writer = null;
        try {
            // The session was closed already, as when the write's own failed end called close.
            if ((state & Closed) != 0) {
                return endedByCatchAll();
            }
            // Nothing is held, so the token is only told of the close.
            if (!transactionHeld()) {
            	transactionToken.closing();
                return false;
            }
            writer = writeOwner;
            // No other thread's write can be cancelled: no write counted, no owner, or the caller
            // owns it. The transaction is then ended here through the token.
            if (writeCount == 0 || writer == null || writer == Thread.currentThread()) {
                LOGGER.warn("The close ends a transaction still in flight after the session's dispose (reads {}, writes {}, writer {})", readCount, writeCount, writer != null ? writer.getName() : "none");
                transactionToken.closing();
                return false;
            }
            if (askProbe != null) askProbe.accept("ask", writer);
            // Set under the lock, so it is ordered with commitPhaseBegins, which also takes the
            // lock, and the writer's checkCancelAsked sees it at its next check.
            cancelAsked = writer;
            /* A write in its commit phase is not interrupted. */
            if (committing != writer) writer.interrupt();
            LOGGER.warn("The close asks {} to cancel its write, still in its body after the session's dispose, and waits {} ms for it. It is at:\n{}", writer.getName(), ms, stackOf(writer));
        } catch (DatabaseException e) {
        	LOGGER.error("The transaction in flight could not be ended for a forced close", e);
            return false;
        } finally {
            // Reported only when the ask was made, just before the lock is released.
            if (askProbe != null && writer != null && cancelAsked == writer) askProbe.accept("unlock", writer);
        	lock.unlock();
        }

        /* Waits for the write to end on its own thread, within the bound. */
        while (writeOwner == writer && (state & Closed) == 0 && (ms < 0 || deadline - System.nanoTime() > 0)) {
            parkForClose(5);
        }

        // The remaining ms of the same bound, or -1 when unbounded.
        long left = ms < 0 ? -1 : Math.max(0, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
    	if (!lockForClose(left)) {
	        giveUp("could not take the session's state lock again within its bound", lock.owner());
            return true;
        }
		try {
            if ((state & Closed) != 0) {
                return endedByCatchAll();
            }
            // The owner changed or no write is counted, so the write ended on its own; any
            // transaction still held is ended through the token.
            if (writeOwner != writer || writeCount == 0) {
                LOGGER.info("The write of {} ended on its own thread within the close's bound", writer.getName());
                if (transactionHeld()) transactionToken.closing();
                return false;
            } else {
            	// The writer still owns the write after its bound: it is given up.
            	giveUp("asked " + writer.getName() + " to cancel its write, which did not end within its bound", writer);
                return true;
            }
		} catch (DatabaseException e) {
			LOGGER.error("The transaction in flight could not be ended for a forced close", e);
			return false;
		}
        finally {
			lock.unlock();
		}
	}

    /** The session was closed by its write's own failed end: the close ends
     *  nothing more than the token's transaction still held. */
    private boolean endedByCatchAll() throws DatabaseException {
        // Makes the write's own later stop, cancel or commit return at once.
        forcedEnd = true;
        LOGGER.info("The session was closed by its write's own failed end: the close ends nothing more");
        if (transactionHeld()) transactionToken.closing();
        return false;
    }

    private void giveUp(String why, Thread holder) {
        /* The write is given up and the session marked closed without ending its transaction. */
        writeAbandoned = true;
        forcedEnd = true;
        closedWithoutLock = true;
        ClusterStream cs = session.clusterStream;
        // Only chooses which of the two outcomes the warning reports.
        boolean wrote = cs != null && (cs.isDirty() || cs.sentUnaccepted());
        LOGGER.warn("The close {}: it ends no transaction, gives the write up and marks the session closed. {} {} holds the lock, at:\n{}",
                why,
                wrote ? "The write in flight has sent updates: the database closes as after a crash, without its final snapshot, and the next start rolls back to its newest committed snapshot." : "The write in flight has sent nothing: the database closes clean.",
                ownerName(), stackOf(holder != null ? holder : lock.owner()));
    }

    /** Whether the close already ended or gave up the write, in which case
     *  the write's own end does nothing; warns once. */
    private boolean endedByClose(String verb) {
        // Every caller holds the lock, which also guards secondEndWarned. A commit phase mark of
        // this thread is cleared first in either case.
        if (committing == Thread.currentThread()) committing = null;
        if (!forcedEnd) {
            /* The write ended by itself: the close's ask no longer applies. */
            if (cancelAsked == Thread.currentThread()) {
                // The write ended before any forced end, so the ask, its cached exception and the
                // interrupt it left are all dropped, and the caller ends the write normally.
                cancelAsked = null;
                cancelThrown = null;
                Thread.interrupted();
            }
            return false;
        }
        // Across all ends, only the first after a forced end warns.
        if (!secondEndWarned) {
            secondEndWarned = true;
            LOGGER.warn("The write's own {} comes after the close ended it or gave it up: nothing more is done", verb);
        }
        return true;
    }
    private boolean secondEndWarned = false;
    /** The cancel's exception, made once and thrown again at each check. */
    private volatile RuntimeDatabaseException cancelThrown = null;

    /** Throws the close's cancel into the write whose cancel was asked,
     *  unless the write is in its commit phase; the write state is failed
     *  with it. */
    void checkCancelAsked() {
        // Only the thread that was asked, and only outside its commit phase, is cancelled.
        if (cancelAsked != Thread.currentThread()) return;
        if (committing == Thread.currentThread()) return;
        RuntimeDatabaseException thrown = cancelThrown;
        // The first check builds the exception and fails the write state with it; later checks
        // throw the same one again without failing it twice.
        if (thrown == null) {
            cancelThrown = thrown = new RuntimeDatabaseException(session + ": the session's close cancels this write",
                    new CancelTransactionException("The write was cancelled by the session's close"));
            WriteState<?> writing = session.writeState;
            if (writing != null) writing.fail(thrown);
        }
        throw thrown;
    }

    /** Refuses an update after the close has given the write up or the
     *  token refuses updates. */
    void refuseUpdateAfterClose() {
    	// The cancel check runs first; then the update is refused when the write was given up or
    	// the token refuses updates. Without a token it is refused only when given up.
    	checkCancelAsked();
        TransactionToken token = transactionToken;
        if (!writeAbandoned && (token == null || !token.refusesUpdates())) return;
        throw new RuntimeDatabaseException(session + ": the session's close has ended its transaction; the update is refused");
    }

    /** Marks the current thread as being in its commit phase, from which on
     *  the close's cancel is not thrown into it. */
    void commitPhaseBegins() {
        // Taken under the lock, so the mark cannot fall between endTransactionForClose's test of
        // committing and its interrupt.
        lock.lock();
        try {
            committing = Thread.currentThread();
            /* Clears an interrupt the close's ask left. */
            if (cancelAsked == Thread.currentThread()) {
                // Clears the interrupt the close's ask left, so the commit is not disturbed by it.
                Thread.interrupted();
            }
        } finally {
            lock.unlock();
        }
    }

    /** Whether the throwable is, or is caused by, the close's cancel exception. */
    private boolean isCloseCancel(Throwable t) {
        // Compares by identity along at most 16 links of the cause chain; false when no cancel
        // exception was ever made.
        Throwable cancel = cancelThrown;
        for (int i = 0; cancel != null && t != null && i < 16; ++i, t = t.getCause()) {
            if (t == cancel) return true;
        }
        return false;
    }

    void refuseUndoAfterGiveUp() {
        if (writeAbandoned) {
            throw new RuntimeDatabaseException(session + ": the session's close gave the write up; the undo is refused");
        }
    }

    void refuseReserveAfterGiveUp() {
        if (writeAbandoned) {
            throw new RuntimeDatabaseException(session + ": the session's close gave the write up; the id reservation is refused");
        }
    }

    /** The session's request times, or null when there is no request manager yet. */
    private RequestTimes times() {
        // Null when no session or no request manager is set yet.
        SessionImplSocket s = session;
        SessionRequestManager m = s != null ? s.requestManager : null;
        return m != null ? m.times : null;
    }

    void startReadTransaction(int requestID) throws DatabaseException {
            // Runs under the lock and after any other thread's command read has ended.
            lock.lock();
            try {
                awaitCommandRead();
                assert readCount == 0;

                RequestTimes times = times();
                // askStarted and askEnded bracket the token's start; the false marks it as a read.
                long askID = times != null ? times.askStarted() : 0;
                transactionToken.startReadTransaction(requestID);
                if (times != null) times.askEnded(false, askID);
                state |= ReadTransaction;
                session.fireStartReadTransaction();
                // Counted only after the token and the listeners succeed; any throwable is wrapped
                // into a DatabaseException.
                ++readCount;

            } catch (Throwable e) {
            	throw new DatabaseException("Failed to start read transaction.", e);
            } finally {
                lock.unlock();
            }
    }
    
    void stopReadTransaction() throws DatabaseException {
            lock.lock();
            try {
                // Both assertions hold only with assertions enabled.
                assert !queryProvider.listening.hasScheduledUpdates();
                assert readCount == 1;
                session.writeSupport.gc();
                transactionToken.stopReadTransaction(); // no rollback as no changes were done during read transaction
                // Assigned 0, not decremented, matching the single read transaction the start
                // asserts.
                readCount = 0;
                state &= (~ReadTransaction);

                // Wakes one waiter on the shared condition.
                condition.signal();
            } finally {
                lock.unlock();
            }
    }

    private boolean transactionHeld() {
        // Either a count or a flag is enough, so a flag left set after a failed start still
        // counts.
        return readCount > 0 || writeCount > 0 || (state & (WriteTransaction | ReadTransaction)) != 0;
    }

    /** Waits until another thread's command read has ended. */
    private void awaitCommandRead() {
        // The lock must be held, as the Condition requires; the thread that owns the command read
        // passes straight through, and awaiting does not react to interrupts.
        while (commandReader != null && commandReader != Thread.currentThread()) {
        	commandReadEnded.awaitUninterruptibly();
        }
    }

    /** Runs the command, within a read transaction of its own when no
     *  transaction is held. */
    String executeCommand(int requestID, Command command) throws DatabaseException {
        boolean own = false;
        // Tested without the lock, then again under it, so that only one thread opens the
        // command's own read transaction.
        if (!transactionHeld()) {
            lock.lock();
            try {
                if (!transactionHeld()) {
                	try {
						startReadTransaction(requestID);
	                    commandReader = Thread.currentThread();
	                    own = true;
					} catch (Throwable t) {
						// When the start fails, the command still runs, only without a read
						// transaction of its own.
						LOGGER.error("Error starting read transaction, trying to muddle on", t);
		            }
                }
            } finally {
                lock.unlock();
            }
        }
        // The command runs inside whatever transaction another caller already holds.
        if (!own) return command.run();

		try {
			return command.run();
		} finally {
			// The read is stopped under the lock; commandReader is cleared and waiters woken even
			// when the stop throws.
			lock.lock();
			try {
				stopReadTransaction();
			} finally {
				commandReader = null;
				commandReadEnded.signalAll();
				lock.unlock();
			}
		}
    }

    void startWriteTransaction(int requestID) throws DatabaseException {
            lock.lock();
            try {
                awaitCommandRead();
                // Closing with no async operation counted refuses the write; while async
                // operations are counted a write may still start during a close.
                boolean closed = isClosed(), closing = isClosing();
                int ac = asyncCount, wc = writeCount;
                if (closed || (closing && ac < 1) || wc < 0) {
                    throw new DatabaseException(session + ": closed=" + closed + ", closing=" + closing + ", asyncCount=" + asyncCount + ", writeCount=" + writeCount);
                }

                // Only the first write starts the token's transaction; the assertion after
                // counting expects no nesting.
                if(writeCount == 0) {
                	assert queryProvider == null || queryProvider.overlays.writeLocalEmpty() : session + ": a write starts with the overlay another write made";
                    RequestTimes times = times();
                    long askID = times != null ? times.askStarted() : 0;
                    transactionToken.startWriteTransaction(requestID);
                    if (times != null) times.askEnded(true, askID);
                    state |= WriteTransaction;
                    // Used by inFlight, by the Deadlock answer and by endTransactionForClose to
                    // find the writer.
                    writeOwner = Thread.currentThread();
                    if (queryProvider != null) queryProvider.writeBegan();
                    session.fireStartWriteTransaction();
                }
                ++writeCount;
                assert writeCount == 1;                
            }
            catch (Throwable e) {
                // Any throwable, assertion errors included, becomes a DatabaseException.
                throw new DatabaseException(e);            
            }
            finally {
                lock.unlock();
            }
    }

    /** Tells the query processor that the write ended, resets the default
     *  cluster set and the service modes, and fires the write's finish. */
    void writeTransactionEnded() {
        // Called by the stop and cancel after their transaction ends, and by the commit before its
        // token commit.
        if (queryProvider != null) queryProvider.writeEnded();
        if (QueryCounters.ON && queryProvider != null && !queryProvider.isDrained()) {
            WriteState<?> writing = session.writeState;
            queryProvider.counters.writeEnded(writing != null ? writing.getRequest() : null);
        }
        session.defaultClusterSet = null;
        session.serviceModes.end();
        session.fireFinishWriteTransaction();
    }

    void stopWriteTransaction(ClusterStream cs) {
    	// Tested without the lock, so a stop after the close returns at once.
    	if(isClosed()) return; // close already being wrapped up, drop it
        lock.lock();
        try {
        	// A write the close already ended or gave up is left as it is.
        	if (endedByClose("stop")) return;
            if (writeCount < 1) {
                throw new IllegalStateException(session + ": writeCount=" + writeCount);
            }
            if (1 == writeCount) {
                // check that server and client are in sync about content of transactions
                boolean noUpdates = session.clusterStream.reallyFlushNothingNew();
                if(!noUpdates) {
                    String optionalErrorDiagnose = "We have modified graph (on server) without accept/cancel acknowledgment.\nThis is probably a serious error. Automatic cancel done as default recovery.";
                    LOGGER.info(optionalErrorDiagnose);

                    ClientChangesImpl clientChanges = new ClientChangesImpl(session);
		            SynchronizeContext context = new SynchronizeContext(session, clientChanges, 1);
		            transactionToken.cancelBegin(session.writeSupport, context, cs);
                }

                // The token stops first, then the flag and owner are cleared and waiters woken,
                // and only then do the finish listeners run.
                transactionToken.stopWriteTransaction();
                state &= ~(WriteTransaction);
                writeOwner = null;
                condition.signal();
                writeTransactionEnded();
            }
            --writeCount;

        } catch (Throwable e) {
        	// Any failure closes the session, unless the write was given up, and is rethrown as
        	// IllegalStateException; the close re-enters the lock this thread holds.
        	QueryStats.caughtByCatchAll(QueryStats.CatchAll.STOP, e);
        	LOGGER.error("Error during commit write transaction", e);
        	if (!writeAbandoned) close();
        	throw new IllegalStateException(e);
        } finally {
        	lock.unlock();
        }
        // Runs only after a successful stop, with the lock released.
        wakeIfDirty();
    }

    void cancelWriteTransaction(WriteGraphImpl graph) {
    	/* Set when the database refused the commit of the inverse: the session closes after the lock is released. */
    	boolean latched = false;
        lock.lock();
        try {
        	// Returns before any cancel work when the close already ended or gave up the write.
        	if (endedByClose("cancel")) return;
            if (writeCount < 1) {
                throw new IllegalStateException(session + ": writeCount=" + writeCount);
            }

            VirtualGraph vg = graph.getProvider();
            if (QueryCounters.ON && !queryProvider.isDrained()) queryProvider.counters.commitBegins("cancel");
            // The overlay is cancelled before any update is sent back.
            queryProvider.overlays.cancel();
            if (vg == null) {
                /* Cancel writes only when not using virtual graph. If
                 * there were real changes done to clusters then send cancel to server
                 * to revert the changes, but don't commit them.
                 */
                boolean noUpdates = session.clusterStream.reallyFlushNothingNew();
                if(!noUpdates) {
                    ClientChangesImpl clientChanges = new ClientChangesImpl(session);
                    try {
                        SynchronizeContext context = new SynchronizeContext(session, clientChanges, 1);
                        // cancelBegin, then the propagation, then cancelEnd: the inverse is
                        // committed whatever the propagation does.
                        transactionToken.cancelBegin(session.writeSupport, context, session.clusterStream);
                        /* The inverse is committed even when the propagation throws. */
                        Throwable propagation = null;
                        try {
                        	if (!context.isOk(false)) throw new InternalException("Cancel failed. This should never happen.");
                            if (!queryProvider.isDrained()) {
                            	queryProvider.propagateChangesInQueryCache(graph, true, true);
                                if (cancelPropagationProbe != null) cancelPropagationProbe.run();
                                queryProvider.listening.fireListeners(graph, true);
                            }
                        } catch (RuntimeException e) {
                        	// A timeout after the drain is only logged; any other runtime failure
                        	// is rethrown after cancelEnd.
                        	if (givenUpAfterDrain(e)) LOGGER.warn("The cancel's propagation gave up after the session's dispose drained the query threads: the inverse is committed without the rest of it", e);
                        	else {
                        		LOGGER.error("The cancel's propagation threw; the inverse is committed, then the session closes", e);
                        		propagation = e;
                        	}
                        } catch (DatabaseException e) {
                            LOGGER.error("Error firing listeners during cancel", e);
                        } catch (Throwable t) {
                            propagation = t;
            				LOGGER.error("The cancel's propagation threw; the inverse is committed, then the session closes", t);
                        }
                        try {
                        	transactionToken.cancelEnd(session.writeSupport, null, session.clusterStream);
                        } catch (RecordedCommitRefusedException e) {
            				LOGGER.error("The database refused the commit of a cancelled write's inverse after an earlier cluster update failed. The session closes, and its query results are not saved", e);
                            if (session.queryProvider2 != null) {
                                session.queryProvider2.vetoSave("a cluster update failed in the database (" + e.getMessage() + ")");
                            }
                            latched = true;
                        }
                        // Rethrown after the inverse is committed, so the catch-all below closes
                        // the session.
                        if (propagation != null) throw propagation;
                    } finally {
                        clientChanges.dispose();
                    }
                } else if (!queryProvider.isDrained()) {
                	try {
                		queryProvider.propagateChangesInQueryCache(graph, true, true);
                        if (cancelPropagationProbe != null) cancelPropagationProbe.run();
                		queryProvider.listening.fireListeners(graph, true);
					} catch (RuntimeException e) {
						// Only a request timeout after the drain is swallowed.
						if (!givenUpAfterDrain(e)) throw e;
						LOGGER.warn("The cancel's propagation gave up after the session's dispose drained the query threads: the cancel ends without the rest of it", e);
					}
                }
            }

            /* Cleaning the metadata is needed, as it may contain before-values manipulated during writing or in Virtual Graphs. */
            session.writeSupport.clearMetadata();

            // The transaction ends when the count reaches zero, in the same order as the stop.
            if (--writeCount == 0) {
                transactionToken.stopWriteTransaction();
                state &= ~(WriteTransaction);
                writeOwner = null;
                condition.signal();
                writeTransactionEnded();
            }
        } catch (Throwable e) {
        	QueryStats.caughtByCatchAll(QueryStats.CatchAll.CANCEL, e);
            // Printed to standard error, unlike the stop and commit, which log through the logger.
            e.printStackTrace();
        	if (!writeAbandoned) close();
        	throw new IllegalStateException(e);
        } finally {
        	lock.unlock();
        }
        // A latched refusal closes the session once the lock is released, and then wakeIfDirty is
        // skipped.
        if (latched) {
            close();
        } else {
            wakeIfDirty();
        }
    }

    /** Whether the propagation gave up on a request timeout after the
     *  query threads were drained. */
    private boolean givenUpAfterDrain(RuntimeException e) {
        // Only a RequestTimeoutException as the direct cause counts, and only after the drain.
        return queryProvider != null && queryProvider.isDrained() && e.getCause() instanceof RequestTimeoutException;
    }

    void commitWriteTransaction(WriteGraphImpl graph, ClusterStream cs, ChangeSet changeSet, WriteTraits writeTraits, Operation writeOp) {

    	assert writeTraits != null;
        // Accessor changes are committed before the lock is taken.
        graph.commitAccessorChanges(writeTraits);
        boolean writeOnly = writeTraits instanceof WriteOnly;

        lock.lock();

        // Disposes the change set and unlocks itself, since the try below has not started yet.
        if (endedByClose("commit")) {
            Disposable.safeDispose(changeSet);
            lock.unlock();
            throw new IllegalStateException(session + ": the write was cancelled by the session's close");
        }

        try {
            VirtualGraph vg = graph.getProvider();
            // Exactly one write must be open.
            if (writeCount != 1) {
                throw new IllegalStateException(session + ": writeCount=" + writeCount);
            }
            if (vg != null && cs.isDirty()) {
                // Only printed: the commit goes on.
                new Exception("Internal error: virtual transaction committed changes into core (" + writeTraits + ")").printStackTrace();
            }

            boolean noUpdates = cs.reallyFlushNothingNew();
            if (vg != null && !noUpdates) {
            	/* The persistent changes are carried over to the next commit. */
            	LOGGER.warn("Virtual-graph write " + writeTraits + " ends with persistent changes that no commit has recorded: it removed a persistent statement. The next persistent commit records them.");
                // The changes are kept for the next persistent commit instead of being recorded
                // here.
                cs.carry();
            }

            // The session gets fresh client changes for whatever comes after this commit.
            session.clientChanges = new ClientChangesImpl(session);

            queryProvider.overlays.commit(graph);
            try {
                if (!queryProvider.isDrained()) {
                	if (QueryCounters.ON) queryProvider.counters.commitBegins("commit");

                	queryProvider.propagateChangesInQueryCache(graph, true, true);
                	queryProvider.listening.fireListeners(graph, true);

                	/* update from primitive operations */
                	while (true) {
                		if (session.dirtyPrimitives) {
                			session.dirtyPrimitives = false;
                			queryProvider.propagateChangesInQueryCache(graph, true, true);
                			queryProvider.listening.fireListeners(graph, true);
                		} else {
                			if (!writeOnly) session.fireReactionsToCommit(graph, changeSet);
                			break;
                		}
                	}
                }
            } catch (RuntimeException e) {
            	if (!givenUpAfterDrain(e)) throw e;
            	LOGGER.warn("The commit's propagation gave up after the session's dispose drained the query threads: it commits without the rest of it", e);
            }
            // The write's finish is fired before the token commits.
            writeTransactionEnded();

            session.writeSupport.gc();

            // Thrown after the propagation; the catch-all below does not close the session again,
            // since the write was given up.
            if (writeAbandoned) {
                throw new RuntimeDatabaseException(session + ": the session's close gave this write up");
            }

            // Only a write without a virtual graph commits through the token.
            if (vg == null) {
                // Token path OK and auto-accept by cluster stream
                transactionToken.commitWriteTransaction(graph.writeSupport, writeTraits, cs, writeOp);
            } else {
            	// clear before-values, they may have been set during writing or manipulated by Virtual Graphs
            	session.writeSupport.clearMetadata();
            }

            transactionToken.stopWriteTransaction();
            state &= ~(WriteTransaction);
            // Assigned 0 directly, since the commit requires exactly one write.
            writeCount = 0;
            writeOwner = null;
            condition.signal();

        } catch (Throwable e) {
        	QueryStats.caughtByCatchAll(QueryStats.CatchAll.COMMIT, e);
            LOGGER.error("Fatal error during write transaction commit", e);
            if (!writeAbandoned) close();
            throw new IllegalStateException(e);
        } finally {
            // The change set is disposed on every path out of the try.
            Disposable.safeDispose(changeSet);
            lock.unlock();
        }

        wakeIfDirty();
    }

    /** Lets the query support schedule a pending push; a failure is logged. */
    private void wakeIfDirty() {
        QuerySupportImpl querySupport = session.querySupport;
        if (querySupport == null) return;
        try {
            querySupport.wakeIfDirty();
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.warn("A pending push could not schedule its write", t);
        }
    }

    /** Whether the current write request has failed, in which case its
     *  intermediate commits are skipped. */
    private boolean writeFailed(WriteTraits writeRequest) {
        WriteState<?> ws = session.writeState;
        // The commit is skipped, leaving the request to be cancelled at its end.
        if (ws != null && ws.isFailed()) {
            LOGGER.debug("A commit within a failed write request is skipped: the request is cancelled at its end ({})", writeRequest);
            return true;
        }
        return false;
    }

    /**
     * This is used to commit transaction request changes to server without
     * ending the write transaction.
     */
    void commitAndContinue(WriteGraphImpl graph, ClusterStream cs, WriteTraits writeTraits) {
        VirtualGraph vg = graph.getProvider();
        // A virtual graph write has nothing to commit to the server.
        if(vg != null) return;
        if (writeFailed(writeTraits)) return;
        // Checked before waiting for the lock, and again after it is taken.
        checkCancelAsked();
        lock.lock();
        // Unlocks before throwing, since the try that would unlock has not started yet.
        if (forcedEnd) {
        	lock.unlock();
        	throw new RuntimeDatabaseException(session + ": the session's close has ended this write");
        }
        /* The cancel may have been asked while this thread waited for the lock. */
        if (cancelAsked == Thread.currentThread() && committing != Thread.currentThread()) {
            // Unlocks first, since checkCancelAsked then throws outside the try.
            lock.unlock();
            checkCancelAsked();
        }
        try {
        	// The stream is flushed, the token commits without ending the transaction, and
        	// write-only support then flushes its cluster.
        	cs.reallyFlush();
            transactionToken.commitWriteTransaction(graph.writeSupport, writeTraits, cs, null);
            if(graph.writeSupport instanceof SessionImplSocket.WriteOnlySupport) graph.writeSupport.flushCluster();
        } catch (Throwable t) {
            LOGGER.error("Error during commit and continue", t);
            /* The close's own cancel does not close the session. */
            if (!writeAbandoned && !isCloseCancel(t)) close();
            throw new IllegalStateException(t);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This is used to flush cluster changes of a nested write-only request to server,
     * without committing transaction part or ending transaction:
     * 1) no writeTraits (commitAccessorChanges)
     * 2) no call of transactionToken.commitWriteTransaction
     */
    void flushNested(WriteGraphImpl graph, ClusterStream cs, WriteTraits writeTraits) {
        VirtualGraph vg = graph.getProvider();
        // Same guards and order as commitAndContinue, without the token commit.
        if(vg != null) return;
        if (writeFailed(writeTraits)) return;
        checkCancelAsked();
        lock.lock();
        if (forcedEnd) {
        	lock.unlock();
        	throw new RuntimeDatabaseException(session + ": the session's close has ended this write");
        }
        /* The cancel may have been asked while this thread waited for the lock. */
        if (cancelAsked == Thread.currentThread() && committing != Thread.currentThread()) {
            lock.unlock();
            checkCancelAsked();
        }
        try {
        	cs.reallyFlush();
            if(graph.writeSupport instanceof SessionImplSocket.WriteOnlySupport) graph.writeSupport.flushCluster();
        } catch (Throwable t) {
            LOGGER.error("Error during the flush of a nested write-only request", t);
            // Same closing rule as commitAndContinue.
            if (!writeAbandoned && !isCloseCancel(t)) close();
            throw new IllegalStateException(t);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This is used to commit the changes in clusterStream without ending the
     * write transaction, and sets the transaction token to combine the
     * following commits.
     */
    void commitAndContinue2(WriteGraphImpl graph, ClusterStream cs, WriteTraits writeTraits) {
        VirtualGraph vg = graph.getProvider();
        // Same guards as commitAndContinue.
        if(vg != null) return;
        if (writeFailed(writeTraits)) return;
        checkCancelAsked();
        lock.lock();
        if (forcedEnd) {
        	lock.unlock();
        	throw new RuntimeDatabaseException(session + ": the session's close has ended this write");
        }
        /* The cancel may have been asked while this thread waited for the lock. */
        if (cancelAsked == Thread.currentThread() && committing != Thread.currentThread()) {
            lock.unlock();
            checkCancelAsked();
        }
        try {
            // Commits without first flushing the stream, then sets the token to combine the
            // commits that follow.
            transactionToken.commitWriteTransaction(graph.writeSupport, writeTraits, cs, null);
            transactionToken.setCombine(true);
            if(graph.writeSupport instanceof SessionImplSocket.WriteOnlySupport) graph.writeSupport.flushCluster();
        } catch (Throwable t) {
            LOGGER.error("Error during commit and continue 2", t);
            if (!writeAbandoned && !isCloseCancel(t)) close();
            throw new IllegalStateException(t);
        } finally {
            lock.unlock();
        }
    }

    Operation getLastOperation() {
        // Needs the token that setGraphSession created.
        return transactionToken.getLastOperation();
    }
    
	long getHeadRevisionId() {
		// Delegates to the current token.
		return transactionToken.getHeadRevisionId();
	}

}
