/*
 * The memory that a session's clusters and cached results take: the cluster table's budget, a
 * collector policy and the loaded state set through ClusterControl, and the low-memory valve
 * that requests pass; a released cluster loads again with the same contents.
 */
package fi.torrarex.daldaren.procore.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.daldaren.db.Driver;
import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procore.ProCoreDriver;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterCollectorPolicy;
import org.daldaren.db.service.ClusterControl;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.db.service.QueryControl;
import org.daldaren.db.service.XSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets fresh folders from the TemporaryFolder rule, and JUnit deletes them afterwards,
 * so no database carries over between tests.
 */
public class ClusterMemoryTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * The same driver serves every open in a test, and open creates the database first when the
     * folder holds none.
     */
    private final Driver driver = new ProCoreDriver();

    /** Eight clusters of about 10 kB each, one resource with a value in each; their resource ids. */
    private long[] eightClusters(Path folder) throws Exception {
        // A null budget leaves the budget property unset while the clusters are written, so
        // nothing limits this session.
        SessionImplSocket session = open(folder, null);
        long[] ids = new long[8];
        session.syncRequest((WriteRequest) g -> {
            for (int i = 0; i < ids.length; i++) {
                // Flushing before each new resource gives it a cluster of its own, so resource i
                // and its 10000-byte value fill cluster i.
                session.getService(XSupport.class).flushCluster(null);
                Resource r = g.newResource();
                g.claimValue(r, value(i));
                // The ids are stored into an array because the lambda can only capture effectively
                // final locals.
                ids[i] = r.getResourceId();
            }
        });
        // Closing lets the next open read the clusters back from disk instead of finding them
        // still in memory.
        close(session);
        return ids;
    }

    @Test
    public void theTableKeepsWithinItsBudgetAndAReleasedClusterLoadsAgainTheSame() throws Exception {
        Path folder = temporary.newFolder().toPath();
        long[] ids = eightClusters(folder);
        // With a 40000-byte budget and clusters of about 10 kB, about four of the eight fit at
        // once, so reading all eight must release some.
        SessionImplSocket session = open(folder, "40000");
        QueryControl control = session.getService(QueryControl.class);
        // Resetting the counters here makes the loads=8 match below count only the loads of the
        // loop that follows.
        control.resetLoadCounters();
        for (int i = 0; i < ids.length; i++)
            assertArrayEquals(value(i), value(session, ids[i]));
        // The collector runs before a cluster loads, so the last load may pass the budget.
        assertTrue(session.clusterTable.getSizeInBytes() < 40000 + 10500);
        // Cluster 0 is loaded first and cluster 7 last, so the test expects the oldest to be
        // released and the newest to remain.
        assertFalse(loaded(session, ids[0]));
        assertTrue(loaded(session, ids[7]));
        // The pattern asks for exactly eight loads and a release count starting with a nonzero
        // digit, so at least one release; the message shows the counters on failure.
        assertTrue(control.loadCounters(false), control.loadCounters(false).matches("loads=8 .* releases=[1-9].*"));
        // Flushing the cached query results sends the second pass back to the clusters, so
        // released ones must load again and give the same bytes.
        control.flush();
        for (int i = 0; i < ids.length; i++)
            assertArrayEquals(value(i), value(session, ids[i]));
        close(session);
    }

    @Test
    public void aPolicyReplacesTheBudgetAndARestoredStateReleasesTheClustersLoadedSince() throws Exception {
        Path folder = temporary.newFolder().toPath();
        long[] ids = eightClusters(folder);
        // A one-byte budget is exceeded by any loaded cluster, so only the policy set below keeps
        // the clusters in memory.
        SessionImplSocket session = open(folder, "1");
        ClusterControl control = session.getService(ClusterControl.class);
        List<Long> added = new ArrayList<>();
        // The policy only records which cluster ids it is told of and never selects any, so the
        // collector finds nothing to release.
        ClusterCollectorPolicy keepAll = new ClusterCollectorPolicy() {
            public void added(CollectorCluster cluster) { added.add(cluster.getClusterId()); }
            // The id is a long, as the add into a List<Long> shows, so it boxes and
            // List.remove(Object) drops that value, not an index.
            public void removed(CollectorCluster cluster) { added.remove(cluster.getClusterId()); }
            public Collection<CollectorCluster> select() { return List.of(); }
            public Collection<CollectorCluster> select(int target) { return List.of(); }
        };
        // setPolicy hands back the policy it replaces; none was set before.
        assertNull(control.setPolicy(keepAll));
        for (int i = 0; i < 4; i++)
            value(session, ids[i]);
        // The state is taken after the first four loads, so it marks clusters 0 to 3 as the ones
        // loaded before it.
        ClusterControl.ClusterState state = control.getState();
        for (int i = 4; i < 8; i++)
            value(session, ids[i]);
        for (long id : ids)
            assertTrue(loaded(session, id));
        // The policy has heard of the last cluster loaded, and it is still in its list because
        // none was removed.
        assertTrue(added.contains(clusterOf(session, ids[7])));
        control.restoreState(state);
        for (int i = 0; i < 8; i++)
            assertEquals(i < 4, loaded(session, ids[i]));
        assertSame(keepAll, control.setPolicy(null));
        // After the flush the read of resource 5 must reload its released cluster and get value(5)
        // back.
        session.getService(QueryControl.class).flush();
        assertArrayEquals(value(5), value(session, ids[5]));
        close(session);
    }

    @Test
    public void anEmptyClusterThatTheCollectorPassesKeepsItsImportance() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath(), "1");
        ClusteringSupport clustering = session.getService(ClusteringSupport.class);
        // createCluster makes a cluster with no resources and returns its id.
        long empty = clustering.createCluster();
        // A cluster with content passes the budget, so making the next cluster runs the collector,
        // which leaves the empty one loaded.
        session.syncRequest((WriteRequest) g -> g.claimValue(g.newResource(), value(0)));
        clustering.createCluster();
        ClusterImpl cluster = session.clusterTable.getClusterByClusterId(empty);
        assertTrue(cluster.isLoaded());
        // Nothing is asserted after this: the call must only return without throwing for the empty
        // cluster the collector left loaded.
        session.clusterTable.refreshImportance(cluster);
        close(session);
    }

    @Test
    public void theValveLetsALowMemoryCollectionThroughOnlyAfterItsCooldown() throws Exception {
        // A threshold of 0 makes the supplier report true and 1 makes it report false.
        assertTrue(SessionImplSocket.heapAbove(0).getAsBoolean());
        assertFalse(SessionImplSocket.heapAbove(1).getAsBoolean());
        Path folder = temporary.newFolder().toPath();
        long id = eightClusters(folder)[0];
        SessionImplSocket session = open(folder, null);
        QueryControl control = session.getService(QueryControl.class);
        // A one-element array serves as a clock the lambda below reads and the test moves by hand.
        long[] now = { 0 };
        // A no-op replaces the system collection, so relieving memory never starts a real garbage
        // collection.
        session.requestManager.systemGc = () -> {};
        // The valve always sees low memory, and its time comes from now[0].
        session.lowMemory = new LowMemoryValve(() -> true, () -> now[0], 1000, 9);
        session.relieveMemory();
        // The relief runs on another thread, so the test waits for the query provider to go idle
        // before reading.
        QueryServicesTest.await(() -> session.queryProvider2.isIdle());
        // The read passes the valve within the second that its collection has to wait.
        value(session, id);
        // The read's cached result remains, so the collection it passed was held: one trip and one
        // held collection.
        assertEquals(1, control.count());
        assertEquals(1, session.lowMemory.trips());
        assertEquals(1, session.lowMemory.held());
        // Moving the clock far ahead ends the cooldown, so the next relief goes through.
        now[0] = 1_000_000_000L;
        session.relieveMemory();
        // The cached results count falls to zero once the collection has run.
        QueryServicesTest.await(() -> control.count() == 0);
        assertEquals(2, session.lowMemory.trips());
        close(session);
    }

    private SessionImplSocket open(Path folder, String budget) throws Exception {
        Driver.Management management = driver.getManagement(folder, new Properties());
        if (!management.exist()) management.create();
        // The budget is a system property that applies only while getSession runs; clearing it in
        // finally keeps it from reaching later opens or tests.
        if (budget != null) System.setProperty(ClusterTable.BUDGET_PROPERTY, budget);
        try {
            return (SessionImplSocket) driver.getSession(folder, new Properties());
        } finally {
            System.clearProperty(ClusterTable.BUDGET_PROPERTY);
        }
    }

    private static void close(SessionImplSocket session) throws DatabaseException {
        session.getService(LifecycleSupport.class).close();
    }

    private static byte[] value(int i) {
        // Each value is 10000 bytes, zero except byte i, which holds i + 1, so the eight values
        // differ and none is all zeros; for example, value(7) has 8 at index 7.
        byte[] value = new byte[10000];
        value[i] = (byte) (i + 1);
        return value;
    }

    private static byte[] value(SessionImplSocket session, long id) throws DatabaseException {
        Resource r = session.resourceSerializer.getResource(id);
        return session.syncRequest((Read<byte[]>) g -> g.getValue(r));
    }

    private static long clusterOf(SessionImplSocket session, long id) {
        return session.getService(ClusteringSupport.class).getCluster(session.resourceSerializer.getResource(id));
    }

    private static boolean loaded(SessionImplSocket session, long id) throws DatabaseException {
        // The resource's cluster id is wrapped in a ClusterUID for the loaded check.
        return session.getService(XSupport.class).isClusterLoaded(ClusterUID.make(0, clusterOf(session, id)));
    }

}
