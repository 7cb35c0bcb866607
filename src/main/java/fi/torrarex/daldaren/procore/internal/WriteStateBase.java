/*
 * How a write request ends for its caller: the failure it ended with, if any, and the release of
 * the caller, who waits on notify, with the callback (procedure) told first.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.daldaren.db.exception.DatabaseException;

public class WriteStateBase<T> {

    public volatile Throwable exception;
    private final Semaphore notify;
    private final Object procedure;

    WriteStateBase(Semaphore notify, Object procedure) {
        this.notify = notify;
        this.procedure = procedure;
    }

    public boolean isExcepted() {
        return exception != null;
    }

    public void except(Throwable t) {
        if (exception == null) exception = t;
    }

    /** Tells the callback the failure, a DatabaseException or null, and releases the caller. */
    @SuppressWarnings("unchecked")
    public void finish() {
        try {
            if (procedure instanceof Consumer) {
                Throwable t = exception;
                ((Consumer<DatabaseException>) procedure).accept(t == null || t instanceof DatabaseException ? (DatabaseException) t : new DatabaseException(t));
            }
        } finally {
            if (notify != null) notify.release();
        }
    }

}
