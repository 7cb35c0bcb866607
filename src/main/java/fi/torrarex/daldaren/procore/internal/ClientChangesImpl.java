package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.ChangeSet;

public class ClientChangesImpl implements ChangeSet {
    public ClientChangesImpl(SessionImplSocket session) {
    }
    public void dispose() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
