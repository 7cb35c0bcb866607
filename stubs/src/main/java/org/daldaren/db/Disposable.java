/*
 * Stand-in for Disposable of the database API: something that frees what it holds when disposed.
 */
package org.daldaren.db;

import org.slf4j.LoggerFactory;

public interface Disposable {

    void dispose();

    /** Disposes the object when it is a Disposable; a failure is logged, not thrown. */
    static void safeDispose(Object disposable) {
        if (!(disposable instanceof Disposable)) return;
        try {
            ((Disposable) disposable).dispose();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(Disposable.class).error("Dispose of " + disposable + " failed", e);
        }
    }

}
