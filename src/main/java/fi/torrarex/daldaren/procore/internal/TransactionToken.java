/*
 * The session's hold on the database for its transactions. A read needs nothing of the database
 * server beyond its connection. A write commits through the token: the cluster stream is flushed
 * and the graph session commits, which makes a new head revision; with combine set, commits are
 * gathered into one that is made when the write stops. A cancel drops what the write sent or was
 * going to send, and the clusters that it changed are released, so that they load again as the
 * database has them; the cluster sets go back to what was saved when the write started. Once
 * closing, the token refuses updates.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.HashMap;
import java.util.Map;

import org.daldaren.db.Operation;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RecordedCommitRefusedException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.graph.WriteSupport;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.db.service.TransactionPolicySupport;

class TransactionToken {

    private final TransactionPolicySupport policy;
    private final SessionImplSocket session;
    private final GraphSession graphSession;
    private boolean combine;
    /** A commit was gathered while combine was set and is still to be made. */
    private boolean combined;
    private volatile boolean closing;
    /** The request whose write transaction is open, 0 for none. */
    private int writeRequest;
    private Operation lastOperation;
    /** The metadata of the commits gathered so far. */
    private final Map<String, String> metadata = new HashMap<>();

    TransactionToken(TransactionPolicySupport policy, SessionImplSocket session, GraphSession graphSession, TransactionToken previous) {
        this.policy = policy;
        this.session = session;
        this.graphSession = graphSession;
        if (previous != null) lastOperation = previous.lastOperation;
    }

    void setCombine(boolean combine) {
        this.combine = combine;
    }

    /** Ends what the token holds: a write that did not commit is dropped. */
    void close() {
        closing = true;
        if (writeRequest != 0) {
            session.clusterStream.cancel();
            graphSession.cancel();
            writeRequest = 0;
        }
    }

    void closing() {
        close();
    }

    boolean refusesUpdates() {
        return closing;
    }

    /** A read needs nothing of the server beyond the connection; a closing token starts none. */
    void startReadTransaction(int requestID) throws DatabaseException {
        if (closing) throw new DatabaseException("The session is closing: no read starts");
    }

    /** A read changed nothing, so there is nothing to roll back. */
    void stopReadTransaction() {
    }

    void startWriteTransaction(int requestID) throws DatabaseException {
        if (closing) throw new DatabaseException("The session is closing: no write starts");
        writeRequest = requestID;
        // A cancel reads the cluster sets back as they are now.
        session.saveClusterSets();
    }

    void stopWriteTransaction() throws DatabaseException {
        if (combined) {
            combined = false;
            graphSession.commit(takeMetadata());
            session.clusterStream.accept();
            session.saveClusterSets();
        }
        // Commits are gathered only within the write that asked for it.
        combine = false;
        writeRequest = 0;
        session.writeEnded();
    }

    void cancelBegin(WriteSupport writeSupport, SynchronizeContext context, ClusterStream cs) {
        boolean ok = false;
        try {
            // A cancel undoes the write, which a write given up by the close may not do.
            session.state.refuseUndoAfterGiveUp();
            long[] changed = cs.cancel();
            graphSession.cancel();
            ((ClusterSetsSupportImpl2) session.clusterSetsSupport).revert();
            metadata.clear();
            combined = false;
            // The clusters go back to what the database has; one made in this write is gone,
            // and so new resources start a new cluster.
            session.clusterTable.flushCluster(graphSession);
            for (long clusterId : changed)
                session.clusterTable.release(clusterId);
            ok = true;
        } finally {
            context.stepDone(ok);
        }
    }

    void cancelEnd(WriteSupport writeSupport, Object context, ClusterStream cs) throws RecordedCommitRefusedException {
        if (cs.sentUnaccepted())
            throw new RecordedCommitRefusedException("The cancel left changes sent to the database");
        lastOperation = null;
    }

    void commitWriteTransaction(WriteSupport writeSupport, WriteTraits writeTraits, ClusterStream cs, Operation op) {
        if (closing) throw new RuntimeDatabaseException(session + ": the session is closing: the commit is refused");
        cs.reallyFlush();
        if (writeSupport instanceof WriteSupportImpl) metadata.putAll(((WriteSupportImpl) writeSupport).takeMetadata());
        if (combine) {
            combined = true;
        } else {
            try {
                graphSession.commit(takeMetadata());
            } catch (DatabaseException e) {
                throw new RuntimeDatabaseException(session + ": the commit failed", e);
            }
            cs.accept();
            session.saveClusterSets();
        }
        lastOperation = op;
    }

    private Map<String, String> takeMetadata() {
        Map<String, String> taken = new HashMap<>(metadata);
        metadata.clear();
        return taken;
    }

    Operation getLastOperation() {
        return lastOperation;
    }

    long getHeadRevisionId() {
        return graphSession.getHeadRevisionId();
    }

    @Override
    public String toString() {
        return "token of " + session + " (" + policy.getClass().getSimpleName() + ")";
    }

}
