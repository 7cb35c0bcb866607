/*
 * Keeps the session's serviceMode for the thread running a request in a mode and, during a write,
 * its requester. Other threads only store their wish in a thread-local. begin and end bracket a
 * run: they set the runner and the requester and reset the mode to 0 afterwards. All access is
 * synchronized on this object.
 */
package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.common.utils.Transaction;

/** Keeps a session's {@code serviceMode}: set directly by the thread running a request in a mode, or by its requester inside a write; other threads only record the mode they request. */
final class ServiceModes {
	private final SessionImplSocket session;

	/**
	 * Per thread, so one thread's request never shows for another.
	 */
	private final ThreadLocal<Integer> requested = new ThreadLocal<>();

	/** The thread running in the current mode. */
	private Thread runner;

	/** The thread that requested the current mode. */
	private Thread requester;

	ServiceModes(SessionImplSocket session) {
		this.session = session;
	}

	/** The mode requested by the calling thread, 0 if none. */
	int requested() {
		Integer mode = requested.get();
		return mode != null ? mode : 0;
	}

	/**
	 * The calling thread becomes the runner.
	 */
	synchronized void begin(int mode, Thread requester) {
		runner = Thread.currentThread();
		this.requester = requester;
		session.serviceMode = mode;
	}

	synchronized void end() {
		runner = null;
		requester = null;
		session.serviceMode = 0;
	}

	synchronized void set(int mode) {
		// Only an inside thread changes the shared mode. Others store their mode, and setting 0
		// removes the entry so requested() falls back to 0.
		if (inside(Thread.currentThread())) {
			session.serviceMode = mode;
		} else if (mode != 0) {
			requested.set(mode);
		} else {
			requested.remove();
		}
	}

	synchronized int get() {
		return inside(Thread.currentThread()) ? session.serviceMode : requested();
	}

	/**
	 * Whether the thread runs in the current mode: it is the runner, or the requester inside a write.
	 */
	private boolean inside(Thread thread) {
		if (thread == runner) {
			return true;
		}
		// The requester counts only while Transaction reports a write graph on the calling thread.
		return thread == requester && Transaction.writeGraph() != null;
	}
}
