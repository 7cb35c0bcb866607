package fi.torrarex.daldaren.procore.internal;

public class SynchronizeContext {
    public SynchronizeContext(SessionImplSocket session, ClientChangesImpl changes, int count) {
    }
    public boolean isOk(boolean b) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
