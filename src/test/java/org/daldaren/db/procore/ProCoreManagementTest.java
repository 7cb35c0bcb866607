/*
 * Tests the folder management that the driver hands out (create, exist, delete, shutdown, purge)
 * and the rules of the folder database that the session rests on: what a commit keeps, what a
 * cancel drops, and the rollback to the snapshot when the page table is corrupt.
 */
package org.daldaren.db.procore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.daldaren.db.ClusterCreator;
import org.daldaren.db.Database;
import org.daldaren.db.Driver;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.server.DatabaseManager;
import org.daldaren.db.service.ClusterUID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProCoreManagementTest {

    /**
     * JUnit makes a new temporary folder before each test and removes it afterwards, so no test
     * sees another's database.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /** Answers a cluster's arrays as one text, so that stored and read arrays compare. */
    private static final ClusterCreator TEXT = new ClusterCreator() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> T create(ClusterUID uid, byte[] bytes, int[] ints, long[] longs) {
            // The order longs, ints, bytes is the one the expected strings follow, e.g. header(id,
            // 0) then "[9]" then "[8]".
            return (T) (Arrays.toString(longs) + Arrays.toString(ints) + Arrays.toString(bytes));
        }
    };

    /**
     * Set by created(); the tests that connect through DatabaseManager read it, so it is only
     * valid after created() ran.
     */
    private Path folder;

    private Driver.Management created() throws Exception {
        // newFolder makes the folder already, so create() must accept an existing empty folder.
        folder = temporary.newFolder("db").toPath();
        Driver.Management management = new ProCoreDriver().getManagement(folder, new Properties());
        management.create();
        return management;
    }

    /**
     * Seven longs: the cluster id goes in index 3 and the flags in index 5; the purge test gives 2
     * to the cluster it expects purged.
     */
    private static long[] header(long id, long flags) {
        return new long[] { 1, 1, 0, id, 0, flags, 0 };
    }

    /**
     * One changed statement at the given resource index, with predicate cluster (0, 1) and index 2
     * and no changed values; the index lets a test tell which update's changes were stored.
     */
    private static Database.Session.ClusterChanges changes(int resource) {
        return new Database.Session.ClusterChanges() {
            public int[] getResourceIndex() { return new int[] { resource }; }
            public long[] getPredicateFirst() { return new long[] { 0 }; }
            public long[] getPredicateSecond() { return new long[] { 1 }; }
            public int[] getPredicateIndex() { return new int[] { 2 }; }
            public int[] getValueIndex() { return new int[0]; }
        };
    }

    @Test
    public void createDeleteAndShutdown() throws Exception {
        Driver.Management management = created();
        assertTrue(management.exist());
        // Opened before the shutdown, so the test can check that shutdown ends existing
        // connections.
        Database.Session before = DatabaseManager.getDatabase(folder).connect();
        management.shutdown();
        try {
            before.listClusters();
            fail("a connection outlived the shutdown");
        } catch (DatabaseException expected) {
        }
        // A fresh connection after shutdown must work again; the empty command answers the empty
        // string.
        assertEquals("", DatabaseManager.getDatabase(folder).connect().execute(""));
        management.delete();
        assertFalse(management.exist());
        // delete removes the folder itself, not only the files in it.
        assertFalse(Files.exists(folder));
    }

    @Test(expected = DatabaseException.class)
    public void createWhereTheFolderCannotBeMade() throws Exception {
        // The parent of this path is a plain file, so no folder can be made there and create()
        // must throw.
        Path blocked = temporary.newFile("plain").toPath().resolve("db");
        new ProCoreDriver().getManagement(blocked, new Properties()).create();
    }

    @Test
    public void commitIsKeptAndCancelIsNot() throws Exception {
        Driver.Management management = created();
        Database.Session session = DatabaseManager.getDatabase(folder).connect();
        // Read first, so the assertions count revisions from here rather than from zero.
        long head = session.getHeadRevisionId();
        ClusterUID kept = ClusterUID.make(0, session.newClusterId());
        ClusterUID cancelled = ClusterUID.make(0, session.newClusterId());
        session.updateCluster(kept, header(kept.second, 0), new int[] { 7 }, new byte[] { 8 }, changes(3));
        // A second update of the same cluster before the commit: its arrays replace the first's,
        // while both change sets are kept.
        session.updateCluster(kept, header(kept.second, 0), new int[] { 9 }, new byte[] { 8 }, changes(4));
        // Both pending updates go into a single commit, so the head rises by one.
        assertEquals(head + 1, session.commit());
        session.updateCluster(cancelled, header(cancelled.second, 0), new int[0], new byte[0], changes(5));
        session.cancel();
        // Nothing is pending after cancel(), and the test expects such a commit to leave the head
        // at head + 1.
        assertEquals(head + 1, session.commit());
        // Shutdown drops what the database holds in memory: the new connection reads the files.
        management.shutdown();
        Database.Session reopened = DatabaseManager.getDatabase(folder).connect();
        assertEquals(head + 1, reopened.getHeadRevisionId());
        // The second update's ints [9] won over the first's [7].
        assertEquals(Arrays.toString(header(kept.second, 0)) + "[9][8]", reopened.clone(kept, TEXT));
        // The changes of revision head + 1 hold both updates in order, resource index 3 then 4.
        assertArrayEquals(new int[] { 3, 4 }, reopened.getClusterChanges(kept, head + 1).getResourceIndex());
        try {
            reopened.clone(cancelled, TEXT);
            fail("a cancelled cluster was stored");
        } catch (ClusterDoesNotExistException expected) {
        }
    }

    @Test
    public void corruptPageTableRollsBackToTheSnapshot() throws Exception {
        created();
        Database.Session session = DatabaseManager.getDatabase(folder).connect();
        ClusterUID early = ClusterUID.make(0, session.newClusterId()), late = ClusterUID.make(0, session.newClusterId());
        session.updateCluster(early, header(early.second, 0), new int[0], new byte[0], changes(1));
        // The revision that the snapshot taken next will hold, and the one the database must roll
        // back to.
        long snapshot = session.commit();
        session.execute("snapshot");
        session.updateCluster(late, header(late.second, 0), new int[0], new byte[0], changes(1));
        session.commit();
        // Corrupts the page table and ends the database, so the old session must fail and the next
        // connect must recover from the snapshot.
        session.execute("corruptPageTableAndDie");
        try {
            session.listClusters();
            fail("a connection outlived the database");
        } catch (DatabaseException expected) {
        }
        Database.Session restored = DatabaseManager.getDatabase(folder).connect();
        assertTrue(restored.rolledback());
        assertEquals(snapshot, restored.getHeadRevisionId());
        // The cluster committed after the snapshot is lost; only the earlier one remains.
        assertArrayEquals(new ClusterUID[] { early }, restored.listClusters());
    }

    @Test
    public void purgeDropsClustersMarkedDeleted() throws Exception {
        Driver.Management management = created();
        Database.Session session = DatabaseManager.getDatabase(folder).connect();
        ClusterUID kept = ClusterUID.make(0, session.newClusterId()), deleted = ClusterUID.make(0, session.newClusterId());
        session.updateCluster(kept, header(kept.second, 0), new int[0], new byte[0], changes(1));
        // Flags 2 in the header is what marks this cluster for purging.
        session.updateCluster(deleted, header(deleted.second, 2), new int[0], new byte[0], changes(1));
        try {
            // With uncommitted updates, purge must throw a DatabaseException without calling the
            // callback; a call would fail the test through the AssertionError.
            management.purge(dropped -> fail("purged with uncommitted updates"));
            fail("purged with uncommitted updates");
        } catch (DatabaseException expected) {
        }
        session.commit();
        List<ClusterUID> reported = new ArrayList<>();
        // Collects every cluster reported, over all callback calls.
        management.purge(reported::addAll);
        assertEquals(List.of(deleted), reported);
        // The same session stays usable after purge and sees only the kept cluster.
        assertArrayEquals(new ClusterUID[] { kept }, session.listClusters());
    }
}
