/*
 * Times the requests of one session and warns of writes that wait for, or hold, the write state
 * too long. The session reports queueing, read starts and ends, state changes and asks to this
 * object, which records the current write, its grant time, the waiting writes and the running
 * reads. One watchdog thread, shared by all sessions, later reads these records back when a watch
 * fires. A write is watched first from writeWaits until stateChanged grants it WRITE, with a
 * warning repeated every wait period, then from the grant until it leaves WRITE_UPDATE or WRITE,
 * with a single warning. Listeners get queued, started and ended events. close cancels the watches
 * and flushes the trace.
 */
package fi.torrarex.daldaren.procore.internal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps track of the write holding the write state (with when it was granted), the writes waiting for it and the reads being executed, to warn of a write that {@link #warnWait waits too long} for the state or {@link #warnLong holds it too long}.
 * <p>
 * If {@link #TRACE_PROPERTY} is given, the requests are also traced to that file: a {@code W} line per write, an {@code R} line per read and an {@code A} line per ask, with times in microseconds since a shared base. */
public final class RequestTimes {
	private static final Logger LOGGER = LoggerFactory.getLogger(RequestTimes.class);

	/** A path for the trace file. Nothing is traced unless it is given. */
	public static final String TRACE_PROPERTY = "org.daldaren.db.procore.requestTimes";

	/** How long the write state may be held before it is logged; {@link #LONG_WRITE_DEFAULT_MS} by default. */
	public static final String LONG_WRITE_PROPERTY = "org.daldaren.db.procore.longWriteWarnMillis";

	/** How long a write may wait for the write state before it is logged; {@link #WAIT_DEFAULT_MS} by default. */
	public static final String WAIT_PROPERTY = "org.daldaren.db.waitWarnMillis";

	/** Five minutes. */
	static final long LONG_WRITE_DEFAULT_MS = 5 * 60 * 1000;

	/** Five seconds. */
	static final long WAIT_DEFAULT_MS = 5 * 1000;

	/** A shared base so that traced times can be compared between sessions. */
	private static final long BASE = System.nanoTime();

	private final String session;
	/**
	 * Used directly as the delay of the long-write watch for every write.
	 */
	private final long longWriteMs;
	/**
	 * At or below zero, waiting writes are not watched and running reads are not recorded, since
	 * only the wait warning reads them.
	 */
	private final long writeWaitMs;
	private final Trace trace;

	/** When and on which thread each request was queued; only when traced. */
	private final Map<Object, Object[]> requested;

	/** Notified of every request being queued, started and ended. */
	public static interface Listener {
		/**
		 * The defaults do nothing, so a listener overrides only the events it needs.
		 */
		default void queued(Object request) { }
		default void started(Object request) { }
		default void ended(Object request) { }
	}

	private static enum Event { QUEUED, STARTED, ENDED }

	/**
	 * Copy-on-write, so fire can iterate without a lock while listeners are added or removed on
	 * other threads.
	 */
	private final CopyOnWriteArrayList<RequestTimes.Listener> listeners = new CopyOnWriteArrayList<>();

	/** The write task currently holding the write state. */
	private volatile Object writeTask;

	/** When the write state was granted to {@link #writeTask}. */
	private volatile long writeGranted;

	/** When the current write last entered the update state (0 if it has not). */
	private long writeUpdate;

	/** The {@link #warnLong} watch of the current write. */
	private volatile ScheduledFuture<?> writeWatch;

	/** The longest write so far, its name and how long it held the state (nanoseconds). */
	private String longestWrite;
	/**
	 * Starts at 0, so the first write to end after any positive hold becomes the longest.
	 */
	private long longestWriteNanos;

	/** The writes waiting for the write state. */
	private final Map<Object, RequestTimes.Wait> waitingWrites = new ConcurrentHashMap<>();

	/** The reads running, with when and on which thread they started. */
	private final Map<Object, Object[]> runningReads = new ConcurrentHashMap<>();

	/** The last state reported, for the warnings. */
	private volatile SessionRequestManager.State state;

	/** A write waiting for the write state and its watch. */
	private static final class Wait {
		/**
		 * The nanoTime at queueing, kept so writeWaitEnded can report the whole wait.
		 */
		final long queued;
		/**
		 * Replaced each time warnWait schedules its next run, so writeWaitEnded always cancels the
		 * latest one.
		 */
		volatile ScheduledFuture<?> watch;
		/**
		 * Set by the first warning; it picks the "still waiting" wording and the info line logged
		 * once the state is granted.
		 */
		volatile boolean warned;

		Wait(long queued) {
			this.queued = queued;
		}
	}

	/** The lines traced to one file, shared by path; a flusher drains them all, and the JVM exit drains them once more. */
	private static final class Trace {
		/**
		 * Keyed by path, so sessions tracing to the same file share one queue and one flush lock,
		 * and their appends do not interleave.
		 */
		private static final Map<String, RequestTimes.Trace> TRACES = new ConcurrentHashMap<>();

		static RequestTimes.Trace of(String file) {
			// computeIfAbsent makes one Trace per path even when sessions open it concurrently.
			return TRACES.computeIfAbsent(file, Trace::new);
		}

		private final String file;

		/**
		 * Lock-free, so requests add lines without blocking; only flush drains it.
		 */
		private final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();

		static {
			// Runs once, when a Trace is first used, so the flusher and hook exist only if some
			// session traces. The flusher wakes every 200 ms and flushes every file.
			Thread flusher = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt ends the flusher; lines left over are written by the
						// shutdown hook or an explicit flush.
						return;
					}
					TRACES.values().forEach(Trace::flush);
				}
			}, "Request times trace");
			// Daemon, so the flusher never keeps the JVM running.
			flusher.setDaemon(true);
			flusher.start();
			// Writes out what was traced after the last flush.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> TRACES.values().forEach(Trace::flush), "Request times trace flush"));
		}

		private Trace(String file) {
			this.file = file;
			// The header gives the wall-clock milliseconds at BASE: with currentTimeMillis
			// 1,000,000 and 2,500 ms elapsed since BASE it writes 997,500, so a traced time of t
			// microseconds is wall time 997,500 + t/1000 ms.
			lines.add("# base " + (System.currentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - BASE)));
		}

		void read(Object[] r, Object task, long started, long ended, String session) {
			// r is the queued entry {queue time in microseconds, thread name}. If the request was
			// not recorded at queueing, -1 and "?" stand in its place. Columns: R, queued,
			// started, ended, queueing thread, label, session.
			lines.add("R\t" + (r != null ? r[0] : -1) + "\t" + micros(started) + "\t" + micros(ended) + "\t" + (r != null ? r[1] : "?") + "\t" + label(task) + "\t" + session);
		}

		void write(Object[] r, Object task, long granted, long update, long ended, String session) {
			// The update column is -1 when the write never entered WRITE_UPDATE (writeUpdate left
			// at 0).
			lines.add("W\t" + (r != null ? r[0] : -1) + "\t" + micros(granted) + "\t" + (update != 0 ? micros(update) : -1) + "\t" + micros(ended) + "\t" + (r != null ? r[1] : "?") + "\t" + label(task) + "\t" + session);
		}

		void ask(boolean write, long asked, long granted, String session) {
			lines.add("A\t" + (write ? "WRITE" : "READ") + "\t" + micros(asked) + "\t" + micros(granted) + "\t" + session);
		}

		private static String label(Object task) {
			// Keeps the trace lines on one line and tab-separable.
			return String.valueOf(task).replaceAll("[\t\r\n]+", " ");
		}

		/**
		 * Synchronized so the flusher, the shutdown hook and explicit flushes never append at
		 * once. Each call opens the file in append mode and closes it again.
		 */
		synchronized void flush() {
			if (lines.isEmpty()) {
				return;
			}
			// Drains first, so lines added while writing go to the next flush.
			List<String> batch = new ArrayList<>();
			for (String line; (line = lines.poll()) != null; ) {
				batch.add(line);
			}
			try (BufferedWriter w = new BufferedWriter(new FileWriter(file, true))) {
				for (String line : batch) {
					w.write(line);
					w.write('\n');
				}
			} catch (IOException e) {
				// The drained batch is not requeued after a failure.
				LOGGER.warn("The request times trace could not be written to {}", file, e);
			}
		}
	}

	/**
	 * A nested holder, so the executor and its thread are created only when a first watch is
	 * scheduled.
	 */
	private static final class Watchdog {
		/** One timer for all sessions. */
		static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
			// Daemon, so pending watches do not hold back JVM exit.
			Thread t = new Thread(r, "Long write watchdog");
			t.setDaemon(true);
			return t;
		});

		static {
			// Cancelled watches leave the queue at once instead of lingering until their delay ends.
			EXECUTOR.setRemoveOnCancelPolicy(true);
		}
	}

	/**
	 * @param fromSession the identity of this session in the trace
	 */
	RequestTimes(String fromSession) {
		session = fromSession;
		// Long.getLong gives the default when the property is missing or not a number.
		longWriteMs = Long.getLong(LONG_WRITE_PROPERTY, LONG_WRITE_DEFAULT_MS);
		writeWaitMs = Long.getLong(WAIT_PROPERTY, WAIT_DEFAULT_MS);
		String traceFile = System.getProperty(TRACE_PROPERTY);
		// A missing or empty path means nothing is traced.
		trace = traceFile != null && !traceFile.isEmpty() ? Trace.of(traceFile) : null;
		// Exists only while tracing, so every use of it is guarded by trace != null.
		requested = trace != null ? new ConcurrentHashMap<>() : null;
	}

	/** Whether the current write is being watched. */
	boolean watching() {
		return writeWatch != null;
	}

	/** The number of watches scheduled for all sessions. */
	static int watchesQueued() {
		// Counts the watches of every session, because the executor is shared. With
		// remove-on-cancel, only live watches are counted.
		return Watchdog.EXECUTOR.getQueue().size();
	}

	/** Whether the requests are traced to a file. */
	boolean tracing() {
		return trace != null;
	}

	/** Adds a listener that is notified of every request. */
	public void addListener(RequestTimes.Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(RequestTimes.Listener listener) {
		listeners.remove(listener);
	}

	/** Microseconds since {@link #BASE}. */
	private static long micros(long nanos) {
		// For example, a time 2,500,000 ns after BASE gives 2500.
		return (nanos - BASE) / 1000;
	}

	private void fire(RequestTimes.Event event, Object task) {
		for (RequestTimes.Listener l : listeners) {
			try {
				switch (event) {
				case QUEUED:  l.queued(task);  break;
				case STARTED: l.started(task); break;
				case ENDED:   l.ended(task);   break;
				}
			} catch (Throwable t) {
				LOGGER.error("A request times listener failed on {} of {}", event, task, t); // one failing listener may not silence the others, nor the request
			}
		}
	}

	/** Called when a request is queued. */
	void queued(Object task) {
		// Keeps the queue time and thread for the R or W line; readEnded or the end of the write
		// removes it.
		if (trace != null) {
			requested.put(task, new Object[] { micros(System.nanoTime()), Thread.currentThread().getName() });
		}
		if (!listeners.isEmpty()) {
			fire(RequestTimes.Event.QUEUED, task);
		}
	}

	/** Watches a write from its queueing until the state is granted to it or it is abandoned at {@link #close}; what the state is busy with is read from the current write and the running reads when it warns. */
	void writeWaits(Object task) {
		// The wait watch is off at or below zero.
		if (writeWaitMs <= 0) {
			return;
		}
		long queued = System.nanoTime();
		try {
			RequestTimes.Wait w = new RequestTimes.Wait(queued);
			waitingWrites.put(task, w); // registered before the watch is scheduled
			// If scheduling throws, the entry stays without a watch; writeWaitEnded still removes
			// it.
			w.watch = Watchdog.EXECUTOR.schedule(() -> warnWait(task, queued), writeWaitMs, TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			LOGGER.error("The watchdog could not watch the wait of {}", task, t);
		}
	}

	/**
	 * Runs on the watchdog thread and reschedules itself, so a long wait is logged every period.
	 * With the default 5000 ms, a write waiting 12 s logs at 5 s ("has waited") and at 10 s ("is
	 * still waiting after").
	 */
	private void warnWait(Object task, long queued) {
		RequestTimes.Wait w = waitingWrites.get(task);
		if (w == null) {
			return; // no longer waiting
		}
		// Read before it is set, so only the first warning says "has waited".
		boolean still = w.warned; // warned of before
		w.warned = true;
		try {
			w.watch = Watchdog.EXECUTOR.schedule(() -> warnWait(task, queued), writeWaitMs, TimeUnit.MILLISECONDS);
		} catch (Throwable ignored) {
			// the warning below still goes out
		}
		long now = System.nanoTime();
		// Read once, because stateChanged may clear it concurrently.
		Object running = writeTask;
		Object[] oldest = null;
		Object oldestRead = null;
		// Picks the read with the smallest start time, i.e. the longest running; with no reads,
		// the message leaves this part out.
		for (Map.Entry<Object, Object[]> e : runningReads.entrySet()) {
			if (oldest == null || (long) e.getValue()[0] < (long) oldest[0]) {
				oldest = e.getValue();
				oldestRead = e.getKey();
			}
		}
		LOGGER.warn("A write {} {} ms for the write state, past {} ms ({}): {}; state {}, running write {}{}, {} read(s) running{}", still ? "is still waiting after" : "has waited", TimeUnit.NANOSECONDS.toMillis(now - queued), writeWaitMs, WAIT_PROPERTY, name(task), state, running != null ? name(running) : "none", running != null ? " (" + TimeUnit.NANOSECONDS.toMillis(now - writeGranted) + " ms)" : "", runningReads.size(), oldest != null ? ", the oldest " + name(oldestRead) + " on " + oldest[1] + " for " + TimeUnit.NANOSECONDS.toMillis(now - (long) oldest[0]) + " ms" : "");
	}

	/** Called when a write stops waiting for the state (the state is granted to it, or the write is abandoned at {@link #close}). */
	void writeWaitEnded(Object task, boolean granted) {
		// remove makes ending idempotent: only one caller gets the entry. A null task is ignored.
		RequestTimes.Wait w = task != null ? waitingWrites.remove(task) : null;
		if (w == null) {
			return; // not watched
		}
		ScheduledFuture<?> watch = w.watch;
		if (watch != null) {
			// Not interrupting: a warnWait already running finishes, and any later run finds no
			// entry and returns.
			watch.cancel(false);
		}
		// Logged only for writes that were warned of, closing the earlier warning.
		if (granted && w.warned) {
			LOGGER.info("{} got the write state after {} ms", name(task), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - w.queued));
		}
	}

	/** Records a read as running for the wait warnings; returns when it started if traced, for {@link #readEnded}. */
	long readStarted(Object task) {
		// Nanotime plus thread name; warnWait compares the start times to find the oldest read.
		if (writeWaitMs > 0) {
			runningReads.put(task, new Object[] { System.nanoTime(), Thread.currentThread().getName() });
		}
		if (!listeners.isEmpty()) {
			fire(RequestTimes.Event.STARTED, task);
		}
		// 0 when not traced; readEnded uses the value only when traced.
		return trace != null ? System.nanoTime() : 0;
	}

	/** @see #readStarted(Object) */
	void readEnded(Object task, long started) {
		if (writeWaitMs > 0) {
			runningReads.remove(task);
		}
		if (trace != null) {
			// Removing the queued entry also clears it from requested.
			trace.read(requested.remove(task), task, started, System.nanoTime(), session);
		}
		if (!listeners.isEmpty()) {
			fire(RequestTimes.Event.ENDED, task);
		}
	}

	/** Watches the write while it holds the write state, warning when it is held past {@link #longWriteMs}, and traces it when it ends. */
	void stateChanged(SessionRequestManager.State from, SessionRequestManager.State to, Object task) {
		// Kept only for the wait warnings.
		state = to; // for the warnings
		// On a grant, the wait watch ends, the task and grant time are recorded, the update time
		// is reset and the long-write watch is scheduled.
		if (SessionRequestManager.State.WRITE == to) {
			writeWaitEnded(task, true);
			writeTask = task;
			writeGranted = System.nanoTime();
			writeUpdate = 0;
			// A local copy for the lambda, so warnLong measures this grant even after a later
			// write replaces writeGranted.
			long granted = writeGranted;
			try {
				// Fires once after longWriteMs and is not rescheduled.
				writeWatch = Watchdog.EXECUTOR.schedule(() -> warnLong(task, granted), longWriteMs, TimeUnit.MILLISECONDS);
			} catch (Throwable t) {
				writeWatch = null; // failing to watch must not fail the write
				LOGGER.error("The long-write watchdog could not watch {}", task, t);
			}
			if (!listeners.isEmpty()) {
				fire(RequestTimes.Event.STARTED, task);
			}
		} else if (SessionRequestManager.State.WRITE_UPDATE == to) {
			// Only the time is recorded, for the trace; the watch keeps running.
			writeUpdate = System.nanoTime();
		} else if (SessionRequestManager.State.WRITE_UPDATE == from) {
			// Leaving WRITE_UPDATE ends the write: its watch is cancelled, the longest write
			// updated, the W line traced and the write cleared.
			long ended = System.nanoTime();
			Object ending = writeTask; // taken before it is cleared below
			if (writeWatch != null) {
				writeWatch.cancel(false);
			}
			// For example, granted at 1,000,000,000 ns and ended at 4,000,000,000 ns gives a hold
			// of 3,000,000,000 ns, which becomes the longest if it is more than the previous one.
			long held = ended - writeGranted;
			if (ending != null && held > longestWriteNanos) {
				longestWrite = name(ending);
				longestWriteNanos = held;
			}
			if (trace != null) {
				trace.write(ending != null ? requested.remove(ending) : null, ending, writeGranted, writeUpdate, ended, session);
			}
			// Cleared after tracing; a warnLong that fires afterwards sees a different task and
			// stays silent.
			writeTask = null;
			writeWatch = null;
			if (ending != null && !listeners.isEmpty()) {
				fire(RequestTimes.Event.ENDED, ending);
			}
		} else if (SessionRequestManager.State.WRITE == from) {
			// Leaving WRITE without an update clears the write with no W line, longest-write
			// update or ended event; its queued entry is dropped from the trace's requests.
			if (trace != null && writeTask != null) requested.remove(writeTask);
			unwatch();
		}
	}

	/** Cancels all watches when the session closes. */
	void unwatchAtClose() {
		// The concurrent map's key set allows the removals made during this loop.
		for (Object task : waitingWrites.keySet()) {
			writeWaitEnded(task, false); // abandoned with the session
		}
		ScheduledFuture<?> watch = writeWatch;
		if (watch != null) {
			watch.cancel(false);
		}
		writeWatch = null;
	}

	/** A name for the messages, even if the task's {@code toString} fails. */
	private static String name(Object task) {
		try {
			return String.valueOf(task);
		} catch (Throwable t) {
			LOGGER.error("A write's toString failed", t);
			return task.getClass().getName();
		}
	}

	/** Called when the write state is left without an update. */
	private void unwatch() {
		if (writeWatch != null) {
			writeWatch.cancel(false);
		}
		writeWatch = null;
		writeTask = null;
	}

	/** Warns of a write that has held the write state past {@link #longWriteMs}. */
	private void warnLong(Object task, long granted) {
		// Compared by identity, so a watch left over from an earlier write never reports the
		// current one.
		if (writeTask != task) {
			return; // the write no longer holds the state
		}
		long held = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - granted);
		LOGGER.warn("A write has held the write state for {} ms, past {} ms ({}): {}", held, longWriteMs, LONG_WRITE_PROPERTY, task);
	}

	/** Times an ask for the state; 0 when not traced. */
	long askStarted() {
		return trace != null ? System.nanoTime() : 0;
	}

	/** @see #askStarted() */
	void askEnded(boolean write, long asked) {
		if (trace != null) {
			trace.ask(write, asked, System.nanoTime(), session);
		}
	}

	/** A snapshot of the running write, the queued requests and the longest write so far. */
	Probe probe(SessionRequestManager.State state, List<Object> queuedWrites, List<Object> queuedReads) {
		// The hold time is 0 with no running write. The longest write is null with 0 ms until a
		// write ends through WRITE_UPDATE.
		long now = System.nanoTime();
		Object running = writeTask;
		return new Probe(state.name(), running, running != null ? TimeUnit.NANOSECONDS.toMillis(now - writeGranted) : 0, queuedWrites, queuedReads, longestWrite, TimeUnit.NANOSECONDS.toMillis(longestWriteNanos));
	}

	/** Writes out what has been traced so far. */
	void flush() {
		if (trace != null) {
			trace.flush();
		}
	}

	/** @see #probe(SessionRequestManager.State, List, List) */
	public static final class Probe {
		public final String state;
		public final Object runningWrite;
		public final long runningWriteMs;
		public final List<Object> queuedWrites;
		public final List<Object> queuedReads;
		public final Object longestWrite;
		public final long longestWriteMs;

		Probe(String state, Object runningWrite, long runningWriteMs, List<Object> queuedWrites, List<Object> queuedReads, Object longestWrite, long longestWriteMs) {
			this.state = state;
			this.runningWrite = runningWrite;
			this.runningWriteMs = runningWriteMs;
			// Read-only views of the caller's lists; the probe does not copy them.
			this.queuedWrites = Collections.unmodifiableList(queuedWrites);
			this.queuedReads = Collections.unmodifiableList(queuedReads);
			this.longestWrite = longestWrite;
			this.longestWriteMs = longestWriteMs;
		}

		@Override
		public String toString() {
			return state + ", running " + runningWrite + " (" + runningWriteMs + " ms), queued writes " + queuedWrites + ", queued reads " + queuedReads + ", longest write " + longestWrite + " (" + longestWriteMs + " ms)";
		}
	}

	/** Cancels the watches and writes out the trace. */
	void close() {
		// Clears the queue records of requests that never ended, then writes the rest of the
		// trace.
		unwatchAtClose();
		if (trace == null) {
			return;
		}
		requested.clear();
		trace.flush();
	}
}
