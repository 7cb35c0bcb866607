/*
 * The maintenance and test operations of XSupport, each on a real session over a database folder,
 * and the session's EventSupport.
 */
package fi.torrarex.daldaren.procore.internal;

import static fi.torrarex.daldaren.procore.internal.Sessions.close;
import static fi.torrarex.daldaren.procore.internal.Sessions.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.EventSupport;
import org.daldaren.db.service.XSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSupportTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();


    /**
     * Shortcut used by every test for the session's XSupport.
     */
    private static XSupport x(SessionImplSocket session) {
        return session.getService(XSupport.class);
    }


    /** A new resource with the value, in a cluster of its own; returns its id. */
    private static long write(SessionImplSocket session, byte... value) throws DatabaseException {
        long[] id = new long[1];
        session.syncRequest((WriteRequest) g -> {
            x(session).flushCluster(null);
            Resource r = g.newResource();
            g.claimValue(r, value);
            id[0] = r.getResourceId();
        });
        return id[0];
    }

    private static Resource resource(SessionImplSocket session, long id) {
        return session.resourceSerializer.getResource(id);
    }

    private static byte[] value(SessionImplSocket session, long id) throws DatabaseException {
        return session.syncRequest((Read<byte[]>) g -> g.getValue(resource(session, id)));
    }

    /**
     * First part 0 and the cluster id taken from the resource id. The second part is what
     * clusterTable.release takes below.
     */
    private static ClusterUID uid(long id) {
        return ClusterUID.make(0, ClusterTraitsBase.getClusterIdFromResourceId(id));
    }

    /**
     * The first comma-separated field of the status command; it is compared before and after a
     * snapshot and across a reopen.
     */
    private static String head(SessionImplSocket session) throws DatabaseException {
        return x(session).execute("status").split(",")[0];
    }

    /**
     * Data written after the snapshot is lost on rollback. The rollback happens only at the next
     * open: the same session reports rolledback false.
     */
    @Test
    public void aCorruptPageTableRollsBackToTheSnapshot() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = open(folder);
        long kept = write(session, (byte) 1);
        x(session).snapshot();
        String snapshotHead = head(session);
        write(session, (byte) 2);
        assertFalse(snapshotHead.equals(head(session)));
        // From here on, calls in this session fail, as listClusters shows.
        x(session).corruptPageTableAndDie();
        try {
            x(session).listClusters();
            fail();
        } catch (DatabaseException expected) {
        }
        assertFalse(x(session).rolledback());
        close(session);
        SessionImplSocket reopened = open(folder);
        assertTrue(x(reopened).rolledback());
        assertEquals(snapshotHead, head(reopened));
        assertArrayEquals(new byte[] { 1 }, value(reopened, kept));
        close(reopened);
    }

    /**
     * corruptCluster leaves the loaded copy alone, so reading 7 in the same session still works.
     * The damage shows only after the reopen, when the cluster is loaded again, and either a
     * runtime or a DatabaseException is accepted there.
     */
    @Test
    public void aCorruptedClusterFailsItsNextLoadOnly() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = open(folder);
        long id = write(session, (byte) 7);
        x(session).corruptCluster(resource(session, id));
        assertArrayEquals(new byte[] { 7 }, value(session, id));
        session.syncRequest((WriteRequest) g -> {});
        close(session);
        SessionImplSocket reopened = open(folder);
        try {
            x(reopened).getImmutable(resource(reopened, id));
            fail();
        } catch (RuntimeException | DatabaseException expected) {
        }
        close(reopened);
    }

    @Test
    public void aCorruptClusterTableHoldsAProxyTheDatabaseLacks() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        // Returns the key of the entry it adds for the given cluster id. The table then resolves
        // that id, but it is not loaded and load2 fails, because the database holds no such
        // cluster.
        int key = x(session).corruptClusterTable(666);
        assertEquals(key, session.clusterTable.getClusterByClusterId(666).getClusterKey());
        assertFalse(x(session).isClusterLoaded(ClusterUID.make(0, 666)));
        try {
            session.clusterTable.load2(666, key);
            fail();
        } catch (DatabaseException expected) {
        }
        close(session);
    }

    /**
     * The immutable flag survives a reopen, and clearing it inside a write survives the next one
     * too.
     */
    @Test
    public void immutabilityIsStoredWithTheCluster() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = open(folder);
        long id = write(session, (byte) 1);
        x(session).setImmutable(resource(session, id), true);
        assertTrue(x(session).getImmutable(resource(session, id)));
        close(session);
        SessionImplSocket reopened = open(folder);
        assertTrue(x(reopened).getImmutable(resource(reopened, id)));
        reopened.syncRequest((WriteRequest) g -> x(reopened).setImmutable(resource(reopened, id), false));
        close(reopened);
        SessionImplSocket third = open(folder);
        assertFalse(x(third).getImmutable(resource(third, id)));
        close(third);
    }

    /**
     * With the stream off, the change is seen in this session but never reaches the database, so
     * after the reopen the old value 1 is back.
     */
    @Test
    public void withTheStreamOffChangesStayOutOfTheDatabase() throws Exception {
        Path folder = temporary.newFolder().toPath();
        SessionImplSocket session = open(folder);
        long id = write(session, (byte) 1);
        x(session).setClusterStreamOff(true);
        session.syncRequest((WriteRequest) g -> g.claimValue(resource(session, id), new byte[] { 2 }));
        x(session).setClusterStreamOff(false);
        assertArrayEquals(new byte[] { 2 }, value(session, id));
        close(session);
        SessionImplSocket reopened = open(folder);
        assertArrayEquals(new byte[] { 1 }, value(reopened, id));
        close(reopened);
    }

    /**
     * The first call clears whatever opening left, so the next count is exactly the two write
     * commits; an immediate second call finds nothing.
     */
    @Test
    public void clearMetadataCacheForgetsTheCommits() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        x(session).clearMetadataCache();
        write(session, (byte) 1);
        write(session, (byte) 2);
        assertEquals(2, x(session).clearMetadataCache());
        assertEquals(0, x(session).clearMetadataCache());
        close(session);
    }

    /**
     * release unloads the cluster; a read loads it again on demand.
     */
    @Test
    public void aReleasedClusterIsNotLoadedUntilRead() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        long id = write(session, (byte) 1);
        assertTrue(x(session).isClusterLoaded(uid(id)));
        session.clusterTable.release(uid(id).second);
        assertFalse(x(session).isClusterLoaded(uid(id)));
        value(session, id);
        assertTrue(x(session).isClusterLoaded(uid(id)));
        close(session);
    }

    /**
     * Inside a write, getWriteRequest returns the very request object that is running; inside a
     * read it throws.
     */
    @Test
    public void getWriteRequestIsTheRunningWriteOnly() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        Object[] seen = new Object[1];
        WriteRequest request = g -> seen[0] = x(session).getWriteRequest(g);
        session.syncRequest(request);
        assertSame(request, seen[0]);
        try {
            session.syncRequest((Read<Object>) g -> x(session).getWriteRequest(g));
            fail();
        } catch (DatabaseException expected) {
        }
        close(session);
    }

    /**
     * addRelation on the cluster goes past the query cache. The cached count stays 1 until
     * invalidateRequests runs for r[0] inside a write, and after that the read sees 2.
     */
    @Test
    public void invalidateRequestsDropsCachedResults() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        Resource[] r = new Resource[3];
        session.syncRequest((WriteRequest) g -> {
            for (int i = 0; i < 3; i++) r[i] = g.newResource();
            g.claim(r[0], r[1], r[1]);
        });
        Read<Integer> objects = g -> g.getObjects(r[0], r[1]).size();
        assertEquals(1, (int) session.syncRequest(objects));
        // Behind the query cache's back: the cached result stays until invalidated.
        int a = ((ResourceImpl) r[0]).id;
        ClusterImpl cluster = session.clusterTable.getClusterByResourceKey(a);
        cluster.addRelation(a, ((ResourceImpl) r[1]).id, ((ResourceImpl) r[2]).id, session.clusterTranslator);
        assertEquals(1, (int) session.syncRequest(objects));
        session.syncRequest((WriteRequest) g -> x(session).invalidateRequests(g, List.of(r[0])));
        assertEquals(2, (int) session.syncRequest(objects));
        close(session);
    }

    /**
     * testCluster passes on the fresh cluster. A relation whose object is key + 5 makes it fail,
     * and the message must name that key.
     */
    @Test
    public void testClusterFindsADanglingReference() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        long id = write(session, (byte) 1);
        x(session).testCluster(session);
        int key = ((ResourceImpl) resource(session, id)).id;
        ClusterImpl cluster = session.clusterTable.getClusterByResourceKey(key);
        cluster.addRelation(key, key, key + 5, session.clusterTranslator);
        try {
            x(session).testCluster(session);
            fail();
        } catch (DatabaseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(String.valueOf(key + 5)));
        }
        close(session);
    }

    @Test
    public void eventListenersHearTheWritesUntilRemoved() throws Exception {
        SessionImplSocket session = open(temporary.newFolder().toPath());
        EventSupport events = session.getService(EventSupport.class);
        List<String> heard = new ArrayList<>();
        // The list is locked both where events add to it and where the test reads it, so the two
        // never interleave.
        EventSupport.EventListener listener = (name, value) -> {
            synchronized (heard) {
                heard.add(name);
            }
        };
        events.addListener(listener);
        write(session, (byte) 1);
        synchronized (heard) {
            assertTrue(heard.toString(), heard.containsAll(List.of("startWriteTransaction", "finishWriteTransaction")));
        }
        // After removal the second write must add nothing.
        events.removeListener(listener);
        int before = heard.size();
        write(session, (byte) 2);
        assertEquals(before, heard.size());
        close(session);
    }

}
