/*
 * The query services of a session: QueryControl over the cache of read results (primitive results
 * and external reads), its graph services, QueryDebug, and the query index that saveQueries
 * leaves for the next open; and the rule that a write drops the cached results it made stale.
 */
package fi.torrarex.daldaren.procore.internal;

import static fi.torrarex.daldaren.procore.internal.Sessions.close;
import static fi.torrarex.daldaren.procore.internal.Sessions.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.Driver;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.service.QueryDebug;
import org.daldaren.db.procore.ProCoreDriver;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.QueryControl;
import org.daldaren.db.service.XSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryServicesTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Driver driver = new ProCoreDriver();

    /** An external read of a name; with a resource it also reads the resource's first value byte. */
    record Named(String name, Resource read) implements Read<String>, ExternalRead<String> {
        /**
         * The counter is shared by every Named and counts real runs, not cache hits; tests reset
         * it before counting.
         */
        static final AtomicInteger RUNS = new AtomicInteger();

        @Override
        public String perform(ReadGraph graph) throws DatabaseException {
            RUNS.incrementAndGet();
            // With a resource, the first value byte is appended, so Named("v", r) with byte 1
            // gives "v1".
            return read == null ? name : name + graph.getValue(read)[0];
        }
    }

    @Test
    public void queryControlCountsCollectsAndCleansTheCachedResults() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        QueryControl control = session.getService(QueryControl.class);
        Resource[] r = new Resource[30];
        session.syncRequest((WriteRequest) g -> {
            for (int i = 0; i < r.length; i++)
                g.claimValue(r[i] = g.newResource(), new byte[] { (byte) i });
        });
        // The flush empties the cache, so the thirty getValue calls that follow account for all
        // thirty entries.
        control.flush();
        session.syncRequest((Read<Object>) g -> {
            for (Resource x : r) g.getValue(x);
            return null;
        });
        assertEquals(30, control.count());
        session.syncRequest((Read<Object>) g -> {
            control.gc(g, 100);
            return null;
        });
        // The collection does not finish within the gc call; the test waits until ten of the
        // thirty entries are gone.
        await(() -> control.count() == 20);

        Named a = new Named("a", null), b = new Named("b", null);
        Named.RUNS.set(0);
        // The third read is a new Named equal to a as a record, so it is served from the cache:
        // three results but only two runs.
        assertEquals("aba", read(session, g -> g.syncRequest(a) + g.syncRequest(b) + g.syncRequest(new Named("a", null))));
        assertEquals(2, Named.RUNS.get());
        // 22 entries are the twenty primitive results left after the collection plus the two
        // external reads; the counters string doubles as the failure message.
        assertTrue(control.loadCounters(false), control.loadCounters(false).endsWith("| entries=22 requests=2 reliedClusters=0 seeds=0"));
        control.gc(List.of(a));
        // The prefix matches this test's Named class by its binary name; with false only a, which
        // gc just dropped, runs again (runs 3), and with true a and b both rerun (runs 5).
        control.codeChanged(getClass().getName() + "$Nam", false);
        assertEquals("ab", read(session, g -> g.syncRequest(a) + g.syncRequest(b)));
        assertEquals(3, Named.RUNS.get());
        control.codeChanged(getClass().getName() + "$Nam", true);
        assertEquals("ab", read(session, g -> g.syncRequest(a) + g.syncRequest(b)));
        assertEquals(5, Named.RUNS.get());

        // Inside a request the flush is only awaited, but the plain flush below leaves a count of
        // zero at once.
        session.syncRequest((Read<Object>) g -> control.flush(g));
        await(() -> control.count() == 0);
        read(session, g -> g.syncRequest(a) + g.getValue(r[0])[0]);
        control.flush();
        assertEquals(0, control.count());
        close(session);
    }

    @Test
    public void graphServicesServeOnlyInsideARequest() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        QueryControl control = session.getService(QueryControl.class);
        Resource r = write(session, 7);
        assertEquals(2, control.getAmountOfQueryThreads());
        boolean[] seen = new boolean[7];
        ReadGraph escaped = session.syncRequest((Read<ReadGraph>) g -> {
            AsyncReadGraph async = (AsyncReadGraph) g;
            // Graph thread indices run from zero below getAmountOfQueryThreads, here two.
            seen[0] = control.getGraphThread(async) < 2;
            seen[1] = !control.hasParentRequest(g);
            seen[2] = g.syncRequest((Read<Boolean>) nested -> control.hasParentRequest(nested));
            // An independent graph has no parent request, while a nested request does.
            seen[3] = !control.hasParentRequest(control.getIndependentGraph(g));
            seen[4] = control.syncRequestIndependent(g, (Read<byte[]>) i -> i.getValue(r))[0] == 7;
            // The scheduled procedure has run with this same graph by the time the request
            // returns, since seen is checked right after.
            control.schedule(async, 1, graph -> seen[5] = graph == g);
            // The resource's cluster key is below 16, which leaves it to the caller's thread 0.
            seen[6] = control.scheduleByCluster(async, r, (graph, resource) -> fail());
            // The graph is returned so that it can be used after its request ended, where
            // getIndependentGraph throws IllegalStateException.
            return g;
        });
        assertArrayEquals(new boolean[] { true, true, true, true, true, true, true }, seen);
        try {
            control.getIndependentGraph(escaped);
            fail();
        } catch (IllegalStateException expected) {
        }
        close(session);
    }

    @Test
    public void queryDebugIsAServiceThatTellsNoParents() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        try {
            session.getService(QueryDebug.class).getParents((Read<?>) g -> null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        close(session);
    }

    @Test
    public void savedQueriesSeedTheImmutabilityOfTheNextOpenOnce() throws Exception {
        Path folder = temporary.newFolder().toPath();
        File index = folder.resolve("queries.index").toFile();
        SessionImplSocket session = open(folder);
        Resource immutable = write(session, 1), mutable = write(session, 2);
        session.syncRequest((WriteRequest) g -> x(session).setImmutable(immutable, true));
        QueryControl control = session.getService(QueryControl.class);
        // "11" means relyOnImmutable is true for the immutable resource and false for the mutable
        // one, whose check maps false to "1".
        assertEquals("11", read(session, g -> {
            g.getValue(immutable);
            g.getValue(mutable);
            return (control.relyOnImmutable(g, immutable) ? "1" : "0") + (control.relyOnImmutable(g, mutable) ? "0" : "1");
        }));
        // The save writes the index as one line per cluster id; only the immutable resource's
        // cluster is listed.
        x(session).saveQueries();
        assertEquals(1, control.savesCompleted());
        long clusterId = session.getService(ClusteringSupport.class).getCluster(immutable);
        assertEquals(List.of(String.valueOf(clusterId)), Files.readAllLines(index.toPath()));
        close(session);

        // Opening consumes the index: the file is gone, the cluster key is seeded true, and the
        // cluster itself is not loaded.
        SessionImplSocket reopened = open(folder);
        assertFalse(index.exists());
        int key = reopened.clusterTable.getClusterKeyByClusterUIDOrMakeProxy(0, clusterId);
        assertTrue(reopened.clusterTable.seededTrue(key));
        assertFalse(x(reopened).isClusterLoaded(ClusterUID.make(0, clusterId)));
        // Saving again writes the same id although the cluster was never loaded, so the seed alone
        // carries it forward.
        x(reopened).saveQueries();
        assertEquals(List.of(String.valueOf(clusterId)), Files.readAllLines(index.toPath()));
        reopened.queryProvider2.discardPersistedQueries("a test");
        assertFalse(index.exists());
        // After the discard and the veto, saveQueries writes no file, and savesCompleted stays at
        // 1 for the reopened session.
        reopened.queryProvider2.vetoSave("a test");
        x(reopened).saveQueries();
        assertFalse(index.exists());
        assertEquals(1, reopened.getService(QueryControl.class).savesCompleted());
        close(reopened);
    }

    @Test
    public void aWriteDropsTheCachedResultsThatReadWhatItChanged() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        Resource r = write(session, 1);
        Named external = new Named("v", r);
        // "1v1" is the byte 1 read directly, then "v1" from the external read.
        assertEquals("1v1", read(session, g -> g.getValue(r)[0] + g.syncRequest(external)));
        session.syncRequest((WriteRequest) g -> g.claimValue(r, new byte[] { 2 }));
        // Both parts read 2, so the write dropped the cached primitive value and the external read
        // that relied on it.
        assertEquals("2v2", read(session, g -> g.getValue(r)[0] + g.syncRequest(external)));
        close(session);
    }



    private static XSupport x(SessionImplSocket session) {
        return session.getService(XSupport.class);
    }

    /** A new resource in a cluster of its own, with a value of one byte. */
    private static Resource write(SessionImplSocket session, int value) throws DatabaseException {
        // The array carries the resource assigned inside the write lambda out to the caller.
        Resource[] r = new Resource[1];
        session.syncRequest((WriteRequest) g -> {
            x(session).flushCluster(null);
            g.claimValue(r[0] = g.newResource(), new byte[] { (byte) value });
        });
        return r[0];
    }

    private static String read(SessionImplSocket session, Read<String> read) throws DatabaseException {
        return session.syncRequest(read);
    }

    /** Collections run once the query threads are idle. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 10 ms; the assertion fails once five seconds pass without
        // it holding.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
    }

}
