/*
 * Tests sessions opened on a database folder through Sessions.open and closed through
 * Sessions.close, with writes sent as WriteRequest and reads as Read through syncRequest. Each
 * test uses a fresh temporary folder. Resources are found again by their numeric id through byId,
 * so a second or reopened session looks them up itself. The graph that check() asserts (a –p→ b
 * with inverse inv, and the value "bee" on b) must survive a reopen and a write that throws. The
 * tests also cover one session seeing another's commits and requests from several threads.
 */
package org.daldaren.db.procore;

import static fi.torrarex.daldaren.procore.internal.Sessions.close;
import static fi.torrarex.daldaren.procore.internal.Sessions.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.XSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private static Resource byId(Session session, long id) throws DatabaseException {
        SerialisationSupport s = session.getService(SerialisationSupport.class);
        // The id is turned into a transient id and then a Resource through the given session's own
        // services.
        return s.getResource(s.getTransientId(id));
    }

    @Test
    public void writesReadBackAndSurviveAReopen() throws Exception {
        Path folder = temporary.newFolder().toPath();
        Session session = open(folder);
        long[] ids = new long[4];
        session.syncRequest((WriteRequest) g -> {
            Resource a = g.newResource(), p = g.newResource();
            // Flushing a's cluster before b and inv are made is what the assertion below depends
            // on.
            session.getService(XSupport.class).flushCluster(a);
            Resource b = g.newResource(), inv = g.newResource();
            // Claims a –p→ b with inv as inverse, so check() can read both a's objects under p and
            // b's objects under inv.
            g.claim(a, p, inv, b);
            g.claimValue(b, "bee".getBytes(StandardCharsets.UTF_8));
            ids[0] = a.getResourceId(); ids[1] = p.getResourceId(); ids[2] = b.getResourceId(); ids[3] = inv.getResourceId();
        });
        // The ids of a and b, with their low 12 bits dropped, must differ.
        assertTrue((ids[0] >>> 12) != (ids[2] >>> 12));
        check(session, ids);
        close(session);
        Session reopened = open(folder);
        check(reopened, ids);
        close(reopened);
    }

    @Test
    public void aWriteThatThrowsIsCancelled() throws Exception {
        Path folder = temporary.newFolder().toPath();
        Session session = open(folder);
        long[] ids = new long[4];
        session.syncRequest((WriteRequest) g -> {
            Resource a = g.newResource(), p = g.newResource(), b = g.newResource(), inv = g.newResource();
            g.claim(a, p, inv, b);
            g.claimValue(b, "bee".getBytes(StandardCharsets.UTF_8));
            ids[0] = a.getResourceId(); ids[1] = p.getResourceId(); ids[2] = b.getResourceId(); ids[3] = inv.getResourceId();
        });
        DatabaseException thrown = new DatabaseException("no");
        try {
            session.syncRequest((WriteRequest) g -> {
                Resource a = byId(session, ids[0]), p = byId(session, ids[1]), b = byId(session, ids[2]);
                // The failing write first undoes the statement and changes b's value, then flushes
                // and adds a statement before throwing; all of that must be rolled back.
                g.deny(a, p, b);
                g.claimValue(b, "wasp".getBytes(StandardCharsets.UTF_8));
                session.getService(XSupport.class).flushCluster(a);
                g.claim(a, p, g.newResource());
                throw thrown;
            });
            fail();
        } catch (DatabaseException e) {
            // syncRequest hands back the very exception the write threw, not a wrapper.
            assertSame(thrown, e);
        }
        // check() passing here and after reopening shows nothing of the failed write was kept.
        check(session, ids);
        close(session);
        Session reopened = open(folder);
        check(reopened, ids);
        close(reopened);
    }

    @Test
    public void aSessionSeesWhatAnotherCommitsToItsDatabase() throws Exception {
        Path folder = temporary.newFolder().toPath();
        Session first = open(folder), second = open(folder);
        Resource[] r = new Resource[1];
        first.syncRequest((WriteRequest) g -> {
            r[0] = g.newResource();
            g.claimValue(r[0], new byte[] { 1 });
        });
        Resource seen = byId(second, r[0].getResourceId());
        // The same Read is run twice, so the second result shows the other session's later commit
        // and not an earlier answer.
        Read<byte[]> value = g -> g.getValue(seen);
        assertArrayEquals(new byte[] { 1 }, second.syncRequest(value));
        first.syncRequest((WriteRequest) g -> g.claimValue(r[0], new byte[] { 2 }));
        assertArrayEquals(new byte[] { 2 }, second.syncRequest(value));
        close(first);
        close(second);
    }

    @Test
    public void requestsFromSeveralThreadsAllComplete() throws Exception {
        Session session = open(temporary.newFolder().toPath());
        Resource[] root = new Resource[2];
        session.syncRequest((WriteRequest) g -> {
            root[0] = g.newResource();
            root[1] = g.newResource();
        });
        List<Thread> threads = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        // Eight threads of 20 writes each add one new object under (root[0], root[1]), so 160 in
        // all.
        for (int t = 0; t < 8; t++) {
            Thread thread = new Thread(() -> {
                try {
                    for (int i = 0; i < 20; i++) {
                        session.syncRequest((WriteRequest) g -> g.claim(root[0], root[1], g.newResource()));
                        session.syncRequest((Read<Integer>) g -> g.getObjects(root[0], root[1]).size());
                    }
                } catch (Throwable e) {
                    // ArrayList is not thread-safe, so adds from several threads are guarded by
                    // its lock.
                    synchronized (failures) {
                        failures.add(e);
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads)
            thread.join(60000);
        assertEquals(List.of(), failures);
        assertEquals(160, (int) session.syncRequest((Read<Integer>) g -> g.getObjects(root[0], root[1]).size()));
        close(session);
    }

    /**
     * All four lookups and assertions run in one read request, so they see a single state of the
     * database.
     */
    private static void check(Session session, long[] ids) throws DatabaseException {
        session.syncRequest((Read<Object>) g -> {
            Resource a = byId(session, ids[0]), p = byId(session, ids[1]), b = byId(session, ids[2]), inv = byId(session, ids[3]);
            assertEquals(List.of(b), new ArrayList<>(g.getObjects(a, p)));
            assertEquals(List.of(a), new ArrayList<>(g.getObjects(b, inv)));
            assertArrayEquals("bee".getBytes(StandardCharsets.UTF_8), g.getValue(b));
            // a has statements but no value, so getValue gives null.
            assertNull(g.getValue(a));
            return null;
        });
    }

}
