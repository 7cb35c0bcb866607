/*
 * Checks that clusters change kind without losing data. A small cluster that outgrows its room is
 * turned into ClusterBig, and both the objects and the value in it survive a reopen. A write-only
 * request writes into ClusterWriteOnly clusters; afterwards those clusters, and the older cluster
 * it changed, are unloaded, and reads load them again from the database. Sessions are opened and
 * closed through the shared Sessions helpers on temporary folders.
 */
package fi.torrarex.daldaren.procore.internal;

import static fi.torrarex.daldaren.procore.internal.Sessions.close;
import static fi.torrarex.daldaren.procore.internal.Sessions.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.procore.cluster.ClusterBig;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.WriteOnly;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.XSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClustersTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();


    @Test
    public void aSmallClusterOutOfForeignRoomBecomesBigAndKeepsAll() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = open(folder);
        // 32777 objects, ten more than Short.MAX_VALUE, so the count cannot fit in a short.
        int objects = Short.MAX_VALUE + 10;
        long[] ids = new long[3];
        session.syncRequest((WriteRequest) g -> {
            Resource root = g.newResource(), p = g.newResource(), local = g.newResource();
            // local shares root's cluster, so it later shows whether the whole cluster, not only
            // root, became big.
            g.claim(root, p, local);
            g.claimValue(root, new byte[] { 1, 2, 3 });
            // Flushing root's cluster sends the resources made in the loop elsewhere, so each of
            // the 32777 statements points from root to another cluster.
            session.getService(XSupport.class).flushCluster(root);
            for (int i = 0; i < objects; i++)
                g.claim(root, p, g.newResource());
            ids[0] = root.getResourceId();
            ids[1] = p.getResourceId();
            ids[2] = local.getResourceId();
        });
        // The change happens during the write itself; the check is repeated after the reopen.
        assertTrue(clusterOf(session, ids[0]) instanceof ClusterBig);
        close(session);

        SessionImplSocket reopened = open(folder);
        Resource root = resource(reopened, ids[0]), p = resource(reopened, ids[1]);
        // The expected 32778 is the loop's 32777 objects plus local.
        assertEquals(objects + 1, (int) reopened.syncRequest((Read<Integer>) g -> g.getObjects(root, p).size()));
        assertTrue(reopened.syncRequest((Read<Boolean>) g -> g.getObjects(root, p).contains(resource(reopened, ids[2]))));
        assertArrayEquals(new byte[] { 1, 2, 3 }, reopened.syncRequest((Read<byte[]>) g -> g.getValue(root)));
        assertTrue(clusterOf(reopened, ids[0]) instanceof ClusterBig);
        // local is in root's cluster, so it shows the whole cluster is big.
        assertTrue(clusterOf(reopened, ids[2]) instanceof ClusterBig);
        close(reopened);
    }

    /**
     * A request that is both a write and write-only; a is made to point at b through b, b gets the
     * value 9, and the ids are kept for the caller.
     */
    private static class Import implements WriteRequest, WriteOnly {
        final long[] ids = new long[2];

        @Override
        public void perform(WriteGraph graph) throws DatabaseException {
            Resource a = graph.newResource(), b = graph.newResource();
            graph.claim(a, b, b);
            graph.claimValue(b, new byte[] { 9 });
            ids[0] = a.getResourceId();
            ids[1] = b.getResourceId();
        }
    }

    @Test
    public void aWriteOnlyRequestWritesIntoWriteOnlyClustersThatLoadAgainAfterIt() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        Resource[] base = new Resource[1];
        session.syncRequest((WriteRequest) g -> base[0] = g.newResource());
        Import write = new Import();
        boolean[] writeOnly = new boolean[1];
        // The outer request is an anonymous Import, so it is write-only too, and it runs a
        // separate Import's body on the same graph to get the resources and their ids.
        session.syncRequest(new Import() {
            @Override
            public void perform(WriteGraph graph) throws DatabaseException {
                // The flush puts a and b into a fresh cluster of their own.
                session.getService(XSupport.class).flushCluster(null);
                write.perform(graph);
                // This statement changes base's older cluster from inside the write-only request.
                graph.claim(base[0], base[0], resource(session, write.ids[0]));
                // The kind is checked inside the request because the test expects the cluster to
                // be unloaded once the request ends.
                writeOnly[0] = clusterOf(session, write.ids[0]) instanceof ClusterWriteOnly;
            }
        });
        assertTrue(writeOnly[0]);
        Resource a = resource(session, write.ids[0]), b = resource(session, write.ids[1]);
        ClusteringSupport clustering = session.getService(ClusteringSupport.class);
        // Both the write-only cluster and the one it changed load again from the database.
        assertFalse(session.clusterTable.getClusterByClusterId(clustering.getCluster(a)).isLoaded());
        assertFalse(session.clusterTable.getClusterByClusterId(clustering.getCluster(base[0])).isLoaded());
        // Each read has to load the unloaded clusters again from what the write stored.
        assertEquals(List.of(b), session.syncRequest((Read<List<Resource>>) g -> new ArrayList<>(g.getObjects(a, b))));
        assertEquals(List.of(a), session.syncRequest((Read<List<Resource>>) g -> new ArrayList<>(g.getObjects(base[0], base[0]))));
        assertArrayEquals(new byte[] { 9 }, session.syncRequest((Read<byte[]>) g -> g.getValue(b)));
        close(session);
    }

    private static Resource resource(SessionImplSocket session, long id) {
        return session.resourceSerializer.getResource(id);
    }

    private static Object clusterOf(SessionImplSocket session, long id) {
        // The cast reaches the resource's integer key, which the cluster table uses to find the
        // cluster that holds it.
        return session.clusterTable.getClusterByResourceKey(((ResourceImpl) resource(session, id)).id);
    }

}
