package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.Operation;
import org.daldaren.db.exception.RecordedCommitRefusedException;
import org.daldaren.db.impl.graph.WriteSupport;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.db.service.TransactionPolicySupport;

public class TransactionToken {
    public TransactionToken(TransactionPolicySupport policy, SessionImplSocket session, GraphSession graphSession, TransactionToken previous) {
    }
    public void setCombine(boolean combine) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void close() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void closing() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean refusesUpdates() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void startReadTransaction(int requestID) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void stopReadTransaction() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void startWriteTransaction(int requestID) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void stopWriteTransaction() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void cancelBegin(WriteSupport writeSupport, SynchronizeContext context, ClusterStream cs) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void cancelEnd(WriteSupport writeSupport, Object context, ClusterStream cs) throws RecordedCommitRefusedException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void commitWriteTransaction(WriteSupport writeSupport, WriteTraits writeTraits, ClusterStream cs, Operation op) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Operation getLastOperation() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public long getHeadRevisionId() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
