/*
 * Follows the steps that bring the session's clusters in line with the database after its changes
 * were cancelled: each step reports whether it succeeded, and the context is ok once every step
 * has, none failing.
 */
package fi.torrarex.daldaren.procore.internal;

public class SynchronizeContext {

    private final SessionImplSocket session;
    private final ClientChangesImpl changes;
    private int left;
    private boolean failed;

    public SynchronizeContext(SessionImplSocket session, ClientChangesImpl changes, int count) {
        this.session = session;
        this.changes = changes;
        this.left = count;
    }

    synchronized void stepDone(boolean ok) {
        failed |= !ok;
        left--;
        notifyAll();
    }

    /** Whether every step succeeded; with wait, waits for the steps still running. */
    public synchronized boolean isOk(boolean wait) {
        while (wait && left > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return left <= 0 && !failed;
    }

    @Override
    public String toString() {
        return "synchronizing " + session + " after " + changes;
    }

}
