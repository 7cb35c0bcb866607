/*
 * Tests the purge: what the folder database drops, the purge through a session (participants,
 * the "purge" event, the virtual graphs, the lookups of what was dropped), the purge through the
 * driver's management with no session open, the refused purges and a failing participant.
 */
package fi.torrarex.daldaren.procore.internal;

import static fi.torrarex.daldaren.procore.internal.Sessions.close;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.daldaren.db.Database;
import org.daldaren.db.Driver;
import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ResourceNotFoundException;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.procore.ProCoreDriver;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.server.DatabaseManager;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.EventSupport;
import org.daldaren.db.service.PurgeMode;
import org.daldaren.db.service.PurgeOutcome;
import org.daldaren.db.service.PurgeParticipant;
import org.daldaren.db.service.PurgeSupport;
import org.daldaren.db.service.ResourceUID;
import org.daldaren.db.service.XSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PurgeTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Driver driver = new ProCoreDriver();
    /**
     * Set on the first open and reused by every later open in the same test, so a reopened
     * session, DatabaseManager.getDatabase(folder) and the driver's management all reach the same
     * database files.
     */
    private Path folder;

    private SessionImplSocket open() throws Exception {
        if (folder == null) folder = temporary.newFolder().toPath();
        return Sessions.open(folder);
    }


    /** A kept resource with a statement to a victim in a cluster of its own: their ids, kept, predicate, victim. */
    private static long[] write(SessionImplSocket session) throws DatabaseException {
        // The ids go out through an array because the write lambda cannot assign locals; it is
        // filled inside the request and read only after syncRequest returns.
        long[] ids = new long[3];
        session.syncRequest((WriteRequest) g -> {
            XSupport x = session.getService(XSupport.class);
            // Calling flushCluster before each batch of new resources is what places kept and p
            // together and the victim in the next cluster, so the victim's cluster can be dropped
            // while kept's survives.
            x.flushCluster(null);
            Resource kept = g.newResource(), p = g.newResource();
            x.flushCluster(null);
            Resource victim = g.newResource();
            // This statement crosses from the kept cluster into the victim's, so after the purge
            // kept still has an object that lives in a dropped cluster; the session test checks it
            // is still counted.
            g.claim(kept, p, victim);
            // The victim's value, byte 1, is read and cached before the purge and must read as
            // null after it.
            g.claimValue(victim, new byte[] { 1 });
            ids[0] = kept.getResourceId();
            ids[1] = p.getResourceId();
            ids[2] = victim.getResourceId();
        });
        return ids;
    }

    private static Resource resource(SessionImplSocket session, long id) {
        return session.resourceSerializer.getResource(id);
    }

    private static ClusterImpl cluster(SessionImplSocket session, long id) {
        // The cast reaches ResourceImpl.id, the int resource key that the cluster table maps to
        // the cluster holding it.
        return session.clusterTable.getClusterByResourceKey(((ResourceImpl) resource(session, id)).id);
    }

    /** Records what participants and listeners are told, in order. */
    private static PurgeParticipant recorder(List<Object> told) {
        // Both callbacks append to one list, so a test can assert that the head from beforePurge
        // comes before the outcome from purged.
        return new PurgeParticipant() {
            @Override
            public void beforePurge(long head) {
                told.add(head);
            }

            @Override
            public void purged(PurgeOutcome outcome) {
                told.add(outcome);
            }
        };
    }

    @Test
    public void theDatabaseDropsDeletedClustersAndTheHistoryBeforeTheHead() throws Exception {
        SessionImplSocket session = open();
        long[] ids = write(session);
        // The head before the second write; the purge must drop any history asked for from this
        // revision.
        long first = session.state.getHeadRevisionId();
        ClusterUID kept = cluster(session, ids[0]).clusterUID, victim = cluster(session, ids[2]).clusterUID;
        // This write both changes kept's cluster, so it has changes after first, and marks the
        // victim's whole cluster deleted.
        session.syncRequest((WriteRequest) g -> {
            g.claimValue(resource(session, ids[0]), new byte[] { 2 });
            session.clusterTranslator.setDeleted(cluster(session, ids[2]), true);
        });
        close(session);

        Database db = DatabaseManager.getDatabase(folder);
        Database.Session connection = db.connect();
        assertNotNull(connection.getClusterChanges(kept, first));
        List<ClusterUID> reported = new ArrayList<>();
        // The callback gets the dropped cluster UIDs; here only the victim's, which also equals
        // outcome.dropped in order.
        PurgeOutcome outcome = db.purgeDatabase(PurgeMode.DEFAULT, reported::addAll);
        assertTrue(outcome.isCommitted());
        assertFalse(outcome.holdersStale);
        assertNull(outcome.cause);
        // The purge started at the connection's current head, so changes from that head survive,
        // while asking for changes from first throws.
        assertEquals(connection.getHeadRevisionId(), outcome.runStartHead);
        assertEquals(List.of(victim), reported);
        assertEquals(reported, new ArrayList<>(outcome.dropped));
        assertFalse(Arrays.asList(connection.listClusters()).contains(victim));
        assertTrue(Arrays.asList(connection.listClusters()).contains(kept));
        assertNotNull(connection.getClusterChanges(kept, outcome.runStartHead));
        try {
            connection.getClusterChanges(kept, first);
            fail("the history before the head outlived the purge");
        } catch (DatabaseException expected) {
        }

        // A cluster update with empty arrays on a new id that is never committed leaves this
        // connection with uncommitted work, so the database refuses a purge, never calls the
        // callback and gives an outcome whose cause is a DatabaseException.
        connection.updateCluster(ClusterUID.make(0, connection.newClusterId()), new long[7], new int[0], new byte[0], null);
        assertTrue(db.refusesPurge());
        PurgeOutcome refused = db.purgeDatabase(PurgeMode.DEFAULT, dropped -> fail("a refused purge reported clusters"));
        assertFalse(refused.isCommitted());
        assertTrue(refused.cause instanceof DatabaseException);
        connection.close();
    }

    @Test
    public void aSessionPurgeTellsEveryoneAndForgetsTheDroppedClusters() throws Exception {
        SessionImplSocket session = open();
        long[] ids = write(session);
        Resource kept = resource(session, ids[0]), p = resource(session, ids[1]), victim = resource(session, ids[2]);
        // The virtual graph set holds int resource keys; both are added so the purge can be seen
        // to remove only the victim's.
        int keptKey = ((ResourceImpl) kept).id, victimKey = ((ResourceImpl) victim).id;
        synchronized (session.virtualGraphServerSupport.virtuals) {
            session.virtualGraphServerSupport.virtuals.add(keptKey);
            session.virtualGraphServerSupport.virtuals.add(victimKey);
        }
        // Cached before the purge, so that a result kept past it would show.
        assertArrayEquals(new byte[] { 1 }, session.syncRequest((Read<byte[]>) g -> g.getValue(victim)));
        SerialisationSupportImpl serialisation = (SerialisationSupportImpl) session.resourceSupport;
        // The UID has to be taken now, since after the purge getUID on the victim throws.
        ResourceUID victimUID = serialisation.getUID(victim);

        List<Object> told = Collections.synchronizedList(new ArrayList<>());
        PurgeSupport purge = session.getService(PurgeSupport.class);
        purge.addParticipant(recorder(told));
        // Only events named PURGE are recorded; their value is the outcome itself.
        session.getService(EventSupport.class).addListener((name, value) -> {
            if (XSupportImpl.PURGE.equals(name)) told.add(value);
        });
        // Outside a write: the mark must still reach the database before the purge.
        session.getService(XSupport.class).deleteCluster(victimUID.asCID());
        // The head before the purge, which both beforePurge and outcome.runStartHead must report.
        long head = session.state.getHeadRevisionId();
        PurgeOutcome outcome = purge.purge();

        assertTrue(outcome.isCommitted());
        assertEquals(head, outcome.runStartHead);
        assertEquals(List.of(victimUID.asCID()), new ArrayList<>(outcome.dropped));
        // The participant gets the head, then the outcome; the PURGE event carries the very same
        // outcome object.
        assertEquals(List.of(head, outcome, outcome), told);
        assertTrue(session.virtualGraphServerSupport.virtuals.contains(keptKey));
        assertFalse(session.virtualGraphServerSupport.virtuals.contains(victimKey));
        // The earlier cached byte 1 is not served; the value read is dropped along with the
        // cluster.
        assertNull(session.syncRequest((Read<byte[]>) g -> g.getValue(victim)));
        // The statement from kept to the victim is still seen as one object.
        assertEquals(1, (int) session.syncRequest((Read<Integer>) g -> g.getObjects(kept, p).size()));
        try {
            serialisation.getUID(victim);
            fail("a resource of a dropped cluster was found");
        } catch (ResourceNotFoundException expected) {
        }
        try {
            serialisation.getResource(victimUID);
            fail("a resource of a dropped cluster was found by its UID");
        } catch (ResourceNotFoundException expected) {
        }
        close(session);
    }

    @Test
    public void theManagementPurgesWithNoSessionOpen() throws Exception {
        SessionImplSocket session = open();
        long[] ids = write(session);
        // The UID is taken before close, as the next session reaches the cluster only by its UID.
        ClusterUID victim = cluster(session, ids[2]).clusterUID;
        close(session);
        // A new session has the victim only as a proxy, which deleteCluster must load to mark.
        SessionImplSocket second = open();
        second.getService(XSupport.class).deleteCluster(victim);
        close(second);

        List<ClusterUID> reported = new ArrayList<>();
        // The purge runs through the driver's management on the folder, with empty properties and
        // no session open; the callback must get the cluster the second session marked.
        driver.getManagement(folder, new Properties()).purge(reported::addAll);
        assertEquals(List.of(victim), reported);
        Database.Session connection = DatabaseManager.getDatabase(folder).connect();
        assertFalse(Arrays.asList(connection.listClusters()).contains(victim));
        connection.close();
    }

    @Test
    public void purgesInATransactionInAPurgeOrOnAnUncommittedDatabaseAreRefused() throws Exception {
        SessionImplSocket session = open();
        PurgeSupport purge = session.getService(PurgeSupport.class);
        // The purge attempted inside a read request throws IllegalStateException; the request
        // returns the caught exception so the check runs outside the request.
        assertTrue(session.syncRequest((Read<Throwable>) g -> {
            try {
                purge.purge();
                return null;
            } catch (IllegalStateException expected) {
                return expected;
            }
        }) instanceof IllegalStateException);

        List<Object> told = Collections.synchronizedList(new ArrayList<>());
        // This participant tries a nested purge from beforePurge and records the exception class;
        // purged records whether the outer purge committed.
        purge.addParticipant(new PurgeParticipant() {
            @Override
            public void beforePurge(long head) {
                try {
                    purge.purge();
                } catch (IllegalStateException | DatabaseException e) {
                    told.add(e.getClass());
                }
            }

            @Override
            public void purged(PurgeOutcome outcome) {
                told.add(outcome.isCommitted());
            }
        });
        assertTrue(purge.purge().isCommitted());
        // The nested purge was refused with IllegalStateException, and the outer purge still
        // committed.
        assertEquals(List.of(IllegalStateException.class, true), told);

        // Another connection's uncommitted updates make the database refuse.
        Database.Session other = DatabaseManager.getDatabase(folder).connect();
        other.updateCluster(ClusterUID.make(0, other.newClusterId()), new long[7], new int[0], new byte[0], null);
        assertTrue(purge.refusesPurge());
        PurgeOutcome refused = purge.purge();
        assertFalse(refused.isCommitted());
        assertTrue(refused.cause instanceof DatabaseException);
        // The list still holds two entries, so purged was not called for the refused purge.
        assertEquals(2, told.size());
        try {
            // The management purge, unlike PurgeSupport.purge, throws on refusal: its
            // DatabaseException has a cause whose message names the uncommitted updates, and it
            // never calls the callback.
            driver.getManagement(folder, new Properties()).purge(dropped -> fail("a refused purge reported clusters"));
            fail("an uncommitted purge did not throw");
        } catch (DatabaseException e) {
            assertTrue(e.getCause().getMessage().contains("uncommitted"));
        }
        other.close();
        close(session);
    }

    @Test
    public void aFailingParticipantIsLoggedAndASecondPurgeWaitsForTheFirst() throws Exception {
        SessionImplSocket session = open();
        PurgeSupport purge = session.getService(PurgeSupport.class);
        // The array carries the second thread's outcome back to the test thread; if that purge
        // throws, the thread dies with an AssertionError and the slot stays null.
        PurgeOutcome[] secondOutcome = new PurgeOutcome[1];
        Thread second = new Thread(() -> {
            try {
                secondOutcome[0] = purge.purge();
            } catch (DatabaseException e) {
                throw new AssertionError(e);
            }
        });
        purge.addParticipant(new PurgeParticipant() {
            @Override
            public void beforePurge(long head) {
                // Only the first purge's beforePurge starts the thread; when the second purge
                // reaches this participant, its state is no longer NEW, so it just throws.
                if (second.getState() == Thread.State.NEW) {
                    second.start();
                    // The second purge waits for the lock of this one.
                    while (second.getState() != Thread.State.WAITING && second.isAlive())
                        Thread.onSpinWait();
                }
                // The throw does not stop the purge: the recorder added after this participant is
                // still called, and both purges commit.
                throw new IllegalStateException("a participant failing before the purge");
            }

            @Override
            public void purged(PurgeOutcome outcome) {
                throw new IllegalStateException("a participant failing after the purge");
            }
        });
        List<Object> told = Collections.synchronizedList(new ArrayList<>());
        purge.addParticipant(recorder(told));
        PurgeOutcome first = purge.purge();
        second.join();
        assertTrue(first.isCommitted());
        assertTrue(secondOutcome[0].isCommitted());
        // The second purge's head and outcome come only after the first's, so the second ran
        // wholly after the first finished, failing participants included.
        assertEquals(List.of(first.runStartHead, first, secondOutcome[0].runStartHead, secondOutcome[0]), told);
        close(session);
    }

}
