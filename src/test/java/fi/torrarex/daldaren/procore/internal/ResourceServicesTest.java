/*
 * Exercises the services a session hands out for resources (SerialisationSupport,
 * ClusteringSupport, ClusterSetsSupport and virtual graphs) and the cluster set audit that a
 * system property switches on. Each test opens a real session on a temporary folder and makes
 * resources inside WriteRequest lambdas. It then checks what the services answer, and often closes
 * and reopens the same folder to see what was stored. Lambdas cannot assign locals, so results
 * leave a write through small arrays. The audit mode must be set before a session opens, and it is
 * cleared after every test so it cannot reach the next one.
 */
package fi.torrarex.daldaren.procore.internal;

import static fi.torrarex.daldaren.procore.internal.Sessions.close;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.daldaren.db.Resource;
import org.daldaren.db.VirtualGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidResourceReferenceException;
import org.daldaren.db.exception.ResourceNotFoundException;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterSetsSupport;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.ResourceUID;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.VirtualGraphSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceServicesTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Set on the first open and then kept, so every open within one test reaches the same
     * database; JUnit makes a new instance per test, so tests never share it.
     */
    private Path folder;

    /**
     * A second call after close reopens the same database, which is how the tests check what was
     * stored.
     */
    private SessionImplSocket open() throws Exception {
        if (folder == null) folder = temporary.newFolder().toPath();
        return Sessions.open(folder);
    }


    /**
     * Runs after failed tests as well, so an audit mode set by one test never changes the sessions
     * of another.
     */
    @After
    public void clearMode() {
        System.clearProperty(ClusterSetAudit.PROPERTY);
    }

    /**
     * Random access ids, transient ids and UIDs must each resolve back to the same resource.
     */
    @Test
    public void serialisationTurnsResourcesIntoIdsAndBack() throws Exception {
        SessionImplSocket session = open();
        SerialisationSupport s = session.getService(SerialisationSupport.class);
        Resource[] r = new Resource[1];
        session.syncRequest((WriteRequest) g -> {
            r[0] = g.newResource();
            g.claimValue(r[0], new byte[] { 1 });
        });
        // The transient id reached through the random access id must match the one taken from the
        // resource itself.
        long id = s.getRandomAccessId(r[0]);
        assertEquals(r[0], s.getResource(s.getTransientId(id)));
        assertEquals(r[0], s.getResource(id));
        assertEquals(s.getTransientId(r[0]), s.getTransientId(id));
        ResourceUID uid = s.getUID(r[0]);
        assertEquals(r[0], s.getResource(uid));
        try {
            // Same cluster, next index: no resource sits there, so resolving must throw
            // InvalidResourceReferenceException rather than return something.
            s.getResource(uid.asCID().toRID(uid.getIndex() + 1));
            fail();
        } catch (InvalidResourceReferenceException e) {
            // no such resource
        }
        close(session);
    }

    /**
     * The UID is taken inside the write after flushCluster(null), and it is resolved only after a
     * reopen, before any read has loaded its cluster.
     */
    @Test
    public void aUidResolvesAfterAReopenBeforeItsClusterIsLoaded() throws Exception {
        SessionImplSocket first = open();
        ResourceUID[] uid = new ResourceUID[1];
        first.syncRequest((WriteRequest) g -> {
            g.claimValue(g.newResource(), new byte[] { 1 });
            first.getService(XSupport.class).flushCluster(null);
            Resource r = g.newResource();
            g.claimValue(r, new byte[] { 2 });
            uid[0] = first.getService(SerialisationSupport.class).getUID(r);
        });
        close(first);
        SessionImplSocket session = open();
        SerialisationSupport s = session.getService(SerialisationSupport.class);
        // Resolving must work from the UID alone; reading value 2, not 1, confirms that it found
        // the second resource.
        Resource r = s.getResource(uid[0]);
        assertArrayEquals(new byte[] { 2 }, session.syncRequest((Read<byte[]>) g -> g.getValue(r)));
        // Two misses: the next index in a known cluster, and a UID built on the same first part
        // with other numbers; either may fail with any DatabaseException.
        for (ResourceUID missing : new ResourceUID[] { uid[0].asCID().toRID(uid[0].getIndex() + 1),
                new ResourceUID(uid[0].asCID().first, 999, 1) }) {
            try {
                s.getResource(missing);
                fail();
            } catch (DatabaseException e) {
                // no such resource, or no such cluster
            }
        }
        close(session);
    }

    /**
     * Indices inside a cluster run from 1 to getNumberOfResources. With n resources, index n gives
     * r[1], the last one made, while 0 and n+1 both throw ResourceNotFoundException.
     */
    @Test
    public void clusteringSupportAnswersFromTheTables() throws Exception {
        SessionImplSocket session = open();
        ClusteringSupport c = session.getService(ClusteringSupport.class);
        Resource[] r = new Resource[2];
        session.syncRequest((WriteRequest) g -> {
            r[0] = g.newResource();
            r[1] = g.newResource();
            g.claim(r[0], r[1], r[1]);
        });
        long cluster = c.getCluster(r[0]);
        int n = c.getNumberOfResources(cluster);
        assertEquals(r[1], c.getResourceByIndexAndCluster(n, cluster));
        for (int index : new int[] { 0, n + 1 }) {
            try {
                c.getResourceByIndexAndCluster(index, cluster);
                fail();
            } catch (ResourceNotFoundException e) {
                // out of range
            }
        }
        // ResourceImpl.id is the int key that getResourceByKey expects.
        assertEquals(r[0], c.getResourceByKey(((ResourceImpl) r[0]).id));
        assertTrue(c.clusterInDatabase(cluster));
        // A new cluster starts with no resources.
        long fresh = c.createCluster();
        assertEquals(0, c.getNumberOfResources(fresh));
        assertFalse(c.isPurgedClusterId(cluster));

        int key = c.clusterKeyByClusterId(cluster);
        assertFalse(c.isImmutableClusterId(cluster));
        // Making r[0] immutable queues its cluster for reclassification. drainReclassified copies
        // the queued keys into the array and returns their count, here exactly one: the key of
        // r[0]'s cluster.
        session.getService(XSupport.class).setImmutable(r[0], true);
        assertTrue(c.reclassifyPending());
        int[] drained = new int[4];
        assertEquals(1, c.drainReclassified(drained));
        assertEquals(key, drained[0]);
        // After the drain, the key and the cluster id both read as immutable, and
        // immutableTrueKeys(null) lists that key alone.
        assertTrue(c.isImmutableClusterKey(key));
        assertTrue(c.isImmutableClusterId(cluster));
        assertArrayEquals(new int[] { key }, c.immutableTrueKeys(null));
        // seedImmutable returns 0 for the key that is already immutable. seedById returns true for
        // an id 1000 past the cluster in use and false for that cluster itself.
        assertEquals(0, c.seedImmutable(key));
        assertTrue(c.seedById(cluster + 1000, true));
        assertFalse(c.seedById(cluster, true));
        close(session);
    }

    /**
     * Both newResource(set) and setClusterSet4NewResource(set) put new resources into the set's
     * cluster; setting null ends this, so r[3] lands in another cluster.
     */
    @Test
    public void clusterSetsTakeNewResourcesAndSurviveAReopen() throws Exception {
        SessionImplSocket session = open();
        ClusteringSupport c = session.getService(ClusteringSupport.class);
        Resource[] r = new Resource[4];
        session.syncRequest((WriteRequest) g -> {
            r[0] = g.newResource();
            g.newClusterSet(r[0]);
            r[1] = g.newResource(r[0]);
            g.setClusterSet4NewResource(r[0]);
            r[2] = g.newResource();
            g.setClusterSet4NewResource(null);
            r[3] = g.newResource();
            g.claim(r[3], r[3], r[1]);
        });
        long setCluster = c.getCluster(r[1]);
        assertEquals(setCluster, c.getCluster(r[2]));
        assertTrue(setCluster != c.getCluster(r[3]));
        assertTrue(c.isClusterSet(r[0]));
        assertFalse(c.isClusterSet(r[1]));
        assertEquals(r[0], c.getClusterSetOfCluster(r[2]));
        assertNull(c.getClusterSetOfCluster(r[3]));

        // A mutable cluster moved into an immutable set makes the set mutable.
        ClusterSetsSupport sets = session.getService(ClusterSetsSupport.class);
        // Right after the set is marked, checkImmutableClusterSets reports the owner's id, because
        // its member cluster is still mutable. In the next test the member was made immutable
        // first, and the answer there is empty.
        sets.setImmutability(r[0].getResourceId(), true);
        assertTrue(c.isImmutableClusterSet(r[0]));
        assertArrayEquals(new long[] { r[0].getResourceId() }, c.checkImmutableClusterSets(r[0]));
        // Marked again so the move below starts from an immutable set.
        sets.setImmutability(r[0].getResourceId(), true);
        long other = c.getCluster(r[3]);
        c.moveClusterToClusterSet(other, r[0]);
        assertFalse(c.isImmutableClusterSet(r[0]));
        assertEquals(r[0], c.getClusterSetOfCluster(r[3]));
        try {
            // r[3] owns no set, so moving a cluster into it must fail.
            c.moveClusterToClusterSet(other, r[3]);
            fail();
        } catch (DatabaseException e) {
            // r[3] owns no set
        }
        // The owner crosses the reopen as its resource id and is resolved again with the new
        // session's serializer.
        long owner = r[0].getResourceId();
        close(session);

        SessionImplSocket reopened = open();
        ClusteringSupport d = reopened.getService(ClusteringSupport.class);
        Resource set = reopened.resourceSerializer.getResource(owner);
        assertTrue(d.isClusterSet(set));
        // The order of the clusters is not fixed, so both arrays are sorted. The set must hold its
        // own cluster and the one moved into it.
        long[] clusters = d.getClustersOfClusterSet(set);
        java.util.Arrays.sort(clusters);
        long[] expected = { setCluster, other };
        java.util.Arrays.sort(expected);
        assertArrayEquals(expected, clusters);
        // removeClusterSet returns true when it removed a set.
        assertTrue(d.removeClusterSet(set));
        assertFalse(d.isClusterSet(set));
        close(reopened);
    }

    @Test
    public void anImmutableSetKeepsItsMarkAfterAReopenAndACancelledWriteKeepsNoSet() throws Exception {
        SessionImplSocket session = open();
        Resource[] r = new Resource[3];
        session.syncRequest((WriteRequest) g -> {
            r[0] = g.newResource();
            g.newClusterSet(r[0]);
            r[1] = g.newResource(r[0]);
            g.claimValue(r[1], new byte[] { 1 });
            r[2] = g.newResource();
        });
        // The member cluster is made immutable before the set is, so after the reopen
        // checkImmutableClusterSets has nothing to report.
        session.getService(XSupport.class).setImmutable(r[1], true);
        session.getService(ClusterSetsSupport.class).setImmutability(r[0].getResourceId(), true);
        try {
            // Throwing from the write cancels it, and both the new set and the resource made in it
            // must be undone.
            session.syncRequest((WriteRequest) g -> {
                g.newClusterSet(r[2]);
                g.newResource(r[2]);
                throw new DatabaseException("cancelled");
            });
            fail();
        } catch (DatabaseException e) {
            // the write is cancelled
        }
        assertFalse(session.getService(ClusteringSupport.class).isClusterSet(r[2]));
        long owner = r[0].getResourceId(), cancelled = r[2].getResourceId();
        close(session);

        SessionImplSocket reopened = open();
        ClusteringSupport c = reopened.getService(ClusteringSupport.class);
        Resource set = reopened.resourceSerializer.getResource(owner);
        assertArrayEquals(new long[0], c.checkImmutableClusterSets(set));
        assertTrue(c.isImmutableClusterSet(set));
        assertFalse(c.isClusterSet(reopened.resourceSerializer.getResource(cancelled)));
        close(reopened);
    }

    /**
     * Statements written into a memory-persistent virtual graph are read together with the stored
     * ones, but a reopen shows they were never stored.
     */
    @Test
    public void virtualStatementsAreReadWithTheStoredOnesAndNotStored() throws Exception {
        SessionImplSocket session = open();
        ClusteringSupport c = session.getService(ClusteringSupport.class);
        Resource[] r = new Resource[3];
        session.syncRequest((WriteRequest) g -> {
            r[0] = g.newResource();
            r[1] = g.newResource();
        });
        // The second syncRequest argument below sends that write into this graph instead of the
        // database.
        VirtualGraph memory = session.getService(VirtualGraphSupport.class).getMemoryPersistent("memory");
        session.syncRequest((WriteRequest) g -> {
            r[2] = g.newResource();
            g.claim(r[0], r[1], r[2]);
            g.claimValue(r[2], new byte[] { 5 });
        }, memory);
        // A resource made in the virtual graph is not persistent.
        assertFalse(r[2].isPersistent());
        int subject = ((ResourceImpl) r[0]).id, predicate = ((ResourceImpl) r[1]).id;
        // The flag holds only for the claimed subject-predicate pair. The predicate resource,
        // never used as a subject, reports none.
        assertTrue(c.hasVirtualStatements(subject, predicate));
        assertFalse(c.hasVirtualStatements(subject, subject));
        assertFalse(c.hasVirtualStatements(predicate));
        // The flag is also kept per cluster key.
        assertTrue(c.clusterHasVirtualStatements(c.clusterKeyByClusterId(c.getCluster(r[0]))));
        // Copied into an ArrayList so it can be compared with List.of.
        assertEquals(List.of(r[2]), session.syncRequest((Read<List<Resource>>) g -> new java.util.ArrayList<>(g.getObjects(r[0], r[1]))));
        assertArrayEquals(new byte[] { 5 }, session.syncRequest((Read<byte[]>) g -> g.getValue(r[2])));
        long id = r[0].getResourceId(), p = r[1].getResourceId();
        close(session);
        SessionImplSocket reopened = open();
        Resource s = reopened.resourceSerializer.getResource(id), q = reopened.resourceSerializer.getResource(p);
        // After the reopen the virtual statement is gone.
        assertTrue(reopened.syncRequest((Read<Boolean>) g -> g.getObjects(s, q).isEmpty()));
        close(reopened);
    }

    /** A resource owned by the owner of a set but made outside it. */
    private static WriteRequest misplaced(Layer0 L0) {
        // part is made with plain newResource, outside the set, yet it claims IsOwnedBy the set
        // owner; the warn test counts exactly this as misplaced.
        return g -> {
            Resource owner = g.newResource();
            g.newClusterSet(owner);
            Resource part = g.newResource();
            g.claim(part, L0.IsOwnedBy, owner);
        };
    }

    /**
     * In fail mode the audit rejects the whole write: the ConsistsOf statement made in the same
     * write is undone too, and failedWrites counts one.
     */
    @Test
    public void theAuditFailsAMisplacedResourceUnderFail() throws Exception {
        System.setProperty(ClusterSetAudit.PROPERTY, "fail");
        SessionImplSocket session = open();
        Layer0 L0 = session.getService(Layer0.class);
        // Counted beforehand so the rollback can be checked afterwards.
        int before = session.syncRequest((Read<Integer>) g -> g.getObjects(L0.RootLibrary, L0.ConsistsOf).size());
        try {
            session.syncRequest((WriteRequest) g -> {
                // An ordinary change in the same write; its undoing shows that the whole write was
                // rolled back.
                g.claim(L0.RootLibrary, L0.ConsistsOf, g.newResource());
                misplaced(L0).perform(g);
            });
            fail();
        } catch (DatabaseException e) {
            assertTrue(e.getMessage().contains("Cluster set audit"));
        }
        assertEquals(before, (int) session.syncRequest((Read<Integer>) g -> g.getObjects(L0.RootLibrary, L0.ConsistsOf).size()));
        assertEquals(1L, (long) session.getService(ClusteringSupport.class).getClusterSetAuditCounters().get("failedWrites"));
        close(session);
    }

    /**
     * In warn mode both writes commit, and the audit writes its finding to System.err.
     */
    @Test
    public void theAuditWarnsOfAMisplacedResourceAndCommitsUnderWarn() throws Exception {
        System.setProperty(ClusterSetAudit.PROPERTY, "warn");
        SessionImplSocket session = open();
        Layer0 L0 = session.getService(Layer0.class);
        // System.err is swapped out to capture the warning and restored in finally, even if a
        // request throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            session.syncRequest(misplaced(L0));
            // The nearest of two owners is the set owner that owns them both.
            session.syncRequest((WriteRequest) g -> {
                Resource top = g.newResource();
                g.newClusterSet(top);
                Resource a = g.newResource(top), b = g.newResource(top);
                g.claim(a, L0.IsOwnedBy, top);
                g.claim(b, L0.IsOwnedBy, top);
                // both lives in the set and is owned by a and b, each of which is owned by top.
                // The audit settles on top, so ambiguous stays 0.
                Resource both = g.newResource(top);
                g.claim(both, L0.IsOwnedBy, a);
                g.claim(both, L0.IsOwnedBy, b);
            });
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Cluster set audit"));
        java.util.Map<String, Long> counters = session.getService(ClusteringSupport.class).getClusterSetAuditCounters();
        assertEquals(1L, (long) counters.get("misplaced"));
        assertEquals(0L, (long) counters.get("ambiguous"));
        // At least 3 because a, b and both are all placed in the set; misplaced counts the one
        // resource from the first write, and writes counts the two requests.
        assertTrue(counters.get("placed") >= 3);
        assertEquals(2L, (long) counters.get("writes"));
        close(session);
    }

}
