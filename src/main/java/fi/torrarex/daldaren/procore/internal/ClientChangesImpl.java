/*
 * The changes that one write made, as the session's listeners are told of them when it commits:
 * the statements claimed and denied and the resources whose value changed, by resource key.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;

import org.daldaren.db.ChangeSet;
import org.daldaren.db.Disposable;

public class ClientChangesImpl implements ChangeSet, Disposable {

    private final SessionImplSocket session;
    /** Subject, predicate and object of each statement, in threes. */
    private final TIntArrayList claimed = new TIntArrayList();
    private final TIntArrayList denied = new TIntArrayList();
    private final TIntArrayList values = new TIntArrayList();

    public ClientChangesImpl(SessionImplSocket session) {
        this.session = session;
    }

    synchronized void claim(int subject, int predicate, int object) {
        claimed.add(new int[] { subject, predicate, object });
    }

    synchronized void deny(int subject, int predicate, int object) {
        denied.add(new int[] { subject, predicate, object });
    }

    synchronized void value(int resource) {
        values.add(resource);
    }

    @Override
    public synchronized boolean isEmpty() {
        return claimed.isEmpty() && denied.isEmpty() && values.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return "changes of " + session + ": " + claimed.size() / 3 + " claimed, " + denied.size() / 3 + " denied, " + values.size() + " values";
    }

    @Override
    public synchronized void dispose() {
        claimed.clear();
        denied.clear();
        values.clear();
    }

}
