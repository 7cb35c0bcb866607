/*
 * Exercises a session's lifecycle and write path on a database in a temporary folder: closing
 * (plain, waiting for a running write, forced, and timing out), commit points inside a write,
 * delayed writes, per-request service modes, and request timing warnings, traces and listeners. A
 * write that must be running while the test thread acts goes through write, which runs it on a
 * thread of its own and keeps its failure for later asserts, and latches order the two threads.
 * Most tests close and reopen the same folder to see what reached disk.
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
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.daldaren.db.Resource;
import org.daldaren.db.SessionManager;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.TimeoutException;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.request.DelayedWrite;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.WriteOnly;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.utils.datastructures.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LifecycleTest {

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test lazily gets one folder of its own,
     * and its reopens find the same database.
     */
    private Path folder;

    private SessionImplSocket open() throws Exception {
        if (folder == null) folder = temporary.newFolder().toPath();
        return Sessions.open(folder);
    }

    private static byte[] value(SessionImplSocket session, long id) throws DatabaseException {
        return session.syncRequest((Read<byte[]>) g -> g.getValue(session.resourceSerializer.getResource(id)));
    }

    /** Runs the write on a thread of its own; its failure, if any, is kept. */
    private static Thread write(SessionImplSocket session, WriteRequest write, AtomicReference<Throwable> failure) {
        Thread thread = new Thread(() -> {
            try {
                session.syncRequest(write);
            } catch (Throwable t) {
                // Catching Throwable keeps errors and runtime exceptions as well, so a failing
                // writer is not lost with its thread.
                failure.set(t);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void theLifecycleServesAndClosesTheSession() throws Exception {
        SessionImplSocket session = open();
        LifecycleSupport life = session.getService(LifecycleSupport.class);
        assertEquals(life.getId(), life.getSessionReference().getSessionId());
        SessionManager manager = life.getSessionManager();
        // The manager counts this session as the only open one, and as none once it closes.
        assertEquals(1, manager.openSessions());
        life.ping();
        List<LifecycleSupport.LifecycleState> told = new ArrayList<>();
        life.addListener(told::add);
        long[] id = new long[1];
        session.syncRequest((WriteRequest) g -> {
            Resource r = g.newResource();
            g.claimValue(r, new byte[] { 7 });
            id[0] = r.getResourceId();
        });
        life.close();
        assertTrue(life.isClosed());
        // The listener hears exactly one event, CLOSED, from the close.
        assertEquals(List.of(LifecycleSupport.LifecycleState.CLOSED), told);
        assertEquals(0, manager.openSessions());
        // A closed session refuses requests; either a runtime or a database exception counts as
        // the refusal.
        try {
            session.syncRequest((Read<Object>) g -> null);
            fail();
        } catch (RuntimeException | DatabaseException e) {
            // refused
        }
        // A second close on a closed session must return without an exception.
        life.close();
        SessionImplSocket reopened = open();
        assertArrayEquals(new byte[] { 7 }, value(reopened, id[0]));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void aCloseWaitsForTheRunningWrite() throws Exception {
        SessionImplSocket session = open();
        // The latch makes sure the close is asked for only once the write is running; the 300 ms
        // sleep keeps it running when the close arrives.
        CountDownLatch started = new CountDownLatch(1);
        long[] id = new long[1];
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread writer = write(session, g -> {
            Resource r = g.newResource();
            id[0] = r.getResourceId();
            started.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new DatabaseException(e);
            }
            g.claimValue(r, new byte[] { 1 });
        }, failure);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The unforced close waits for the write, and the write still completes: no failure is
        // recorded, and the reopen reads its value.
        session.getService(LifecycleSupport.class).close(10000, false);
        writer.join(10000);
        assertNull(failure.get());
        SessionImplSocket reopened = open();
        assertArrayEquals(new byte[] { 1 }, value(reopened, id[0]));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void aForcedCloseCancelsAStuckWrite() throws Exception {
        SessionImplSocket session = open();
        long[] id = new long[1];
        // The resource is made and committed first, with no value, so the reopen shows whether any
        // value from the stuck write was kept.
        session.syncRequest((WriteRequest) g -> id[0] = g.newResource().getResourceId());
        CountDownLatch started = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread writer = write(session, g -> {
            Resource r = session.resourceSerializer.getResource(id[0]);
            started.countDown();
            // The loop never ends on its own and swallows interrupts; only a claim that throws can
            // end it.
            for (byte i = 0; ; i++) {
                g.claimValue(r, new byte[] { i });
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // the close asks the write to cancel; the next claim throws
                }
            }
        }, failure);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        LifecycleSupport life = session.getService(LifecycleSupport.class);
        // The forced close cancels the write; the writer thread ends with a DatabaseException, and
        // none of its claims are committed, so the value reads as null.
        life.close(1000, true);
        writer.join(10000);
        assertFalse(writer.isAlive());
        assertTrue(failure.get() instanceof DatabaseException);
        assertTrue(life.isClosed());
        SessionImplSocket reopened = open();
        assertNull(value(reopened, id[0]));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void aCloseWithoutForceTimesOut() throws Exception {
        SessionImplSocket session = open();
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread writer = write(session, g -> {
            g.newResource();
            started.countDown();
            try {
                // The write holds the write state until the test releases it, waiting up to 10
                // seconds.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new DatabaseException(e);
            }
        }, failure);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        LifecycleSupport life = session.getService(LifecycleSupport.class);
        try {
            // The unforced close gives up with a TimeoutException while the write runs, and the
            // session stays open.
            life.close(200, false);
            fail();
        } catch (TimeoutException e) {
            // the write still runs
        }
        assertFalse(life.isClosed());
        release.countDown();
        writer.join(10000);
        assertNull(failure.get());
        // Once the write has finished, a plain close succeeds.
        life.close();
        assertTrue(life.isClosed());
    }

    /**
     * Wraps a lambda so it runs as a request that is both a write and write-only.
     */
    private static class WriteOnlyRequest implements WriteRequest, WriteOnly {
        private final WriteRequest body;

        WriteOnlyRequest(WriteRequest body) {
            this.body = body;
        }

        @Override
        public void perform(WriteGraph graph) throws DatabaseException {
            body.perform(graph);
        }
    }

    @Test
    public void aWriteCommitsSoFarAndFlushesNestedWriteOnlyRequests() throws Exception {
        SessionImplSocket session = open();
        long[] id = new long[2];
        boolean[] flushed = new boolean[1];
        try {
            session.syncRequest((WriteRequest) g -> {
                Resource kept = g.newResource();
                g.claimValue(kept, new byte[] { 1 });
                id[0] = kept.getResourceId();
                // Committing the running request makes the first value durable while the write
                // goes on.
                session.getService(XSupport.class).commitAndContinue(g, session.writeState.getRequest());
                g.syncRequest(new WriteOnlyRequest(nested -> {
                    Resource lost = nested.newResource();
                    nested.claimValue(lost, new byte[] { 2 });
                    id[1] = lost.getResourceId();
                }));
                // The nested write-only changes have been sent but not accepted, and the stream
                // holds nothing unsent.
                flushed[0] = session.clusterStream.sentUnaccepted() && !session.clusterStream.isDirty();
                // Cancelling now drops the nested write-only value and keeps what the commit made
                // durable.
                throw new DatabaseException("cancel the rest");
            });
            fail();
        } catch (DatabaseException e) {
            // cancelled after its first commit
        }
        assertTrue(flushed[0]);
        session.getService(LifecycleSupport.class).close();
        SessionImplSocket reopened = open();
        assertArrayEquals(new byte[] { 1 }, value(reopened, id[0]));
        assertNull(value(reopened, id[1]));
        reopened.getService(LifecycleSupport.class).close();
    }

    @Test
    public void aDelayedWriteReadsFirstAndMakesItsWritesAfterwards() throws Exception {
        SessionImplSocket session = open();
        XSupport x = session.getService(XSupport.class);
        Resource[] a = new Resource[1];
        session.syncRequest((WriteRequest) g -> {
            a[0] = g.newResource();
            g.claimValue(a[0], new byte[] { 3 });
        });
        // A key 100 past a's is taken to name a resource that does not exist, so the claim after
        // the commit point fails.
        Resource missing = session.getResourceByKey(((ResourceImpl) a[0]).id + 100);
        Resource[] made = new Resource[1];
        try {
            session.syncRequest(new DelayedWrite() {
                @Override
                public void perform(WriteGraph g) throws DatabaseException {
                    Resource b = g.newResource();
                    // The first phase reads a's value and copies it to b, the new resource.
                    g.claimValue(b, g.getValue(a[0]));
                    g.claim(a[0], a[0], b);
                    made[0] = b;
                    x.commitAndContinue(g, this);
                    // Made only after the commit point, where the resource does not exist.
                    g.claim(missing, a[0], a[0]);
                }
            });
            fail();
        } catch (DatabaseException e) {
            // the write after the commit point failed and was cancelled
        }
        // made[0] is a delayed resource that has to be converted to reach the real one, which
        // persists with a's value and as a's only object.
        Resource b = x.convertDelayedResourceToResource(made[0]);
        assertTrue(b.isPersistent());
        assertEquals(List.of(b), session.syncRequest((Read<List<Resource>>) g -> new ArrayList<>(g.getObjects(a[0], a[0]))));
        assertArrayEquals(new byte[] { 3 }, value(session, b.getResourceId()));
        try {
            session.syncRequest(new DelayedWrite() {
                @Override
                public void perform(WriteGraph g) throws DatabaseException {
                    g.claim(a[0], a[0], g.newResource());
                    // The failure comes in the first phase, so its claim is never applied, a keeps
                    // one object, and the message comes through unchanged.
                    throw new DatabaseException("the first phase fails");
                }
            });
            fail();
        } catch (DatabaseException e) {
            assertEquals("the first phase fails", e.getMessage());
        }
        assertEquals(1, (int) session.syncRequest((Read<Integer>) g -> g.getObjects(a[0], a[0]).size()));
        close(session);
    }

    @Test
    public void aServiceModeGoesIntoTheRequestersWriteOnly() throws Exception {
        SessionImplSocket session = open();
        XSupport x = session.getService(XSupport.class);
        List<Pair<Boolean, Boolean>> seen = new ArrayList<>();
        // The mode set on the test thread goes into this thread's next write, which sees (true,
        // false); the write by the other thread sees (false, false).
        x.setServiceMode(true, false);
        session.syncRequest((WriteRequest) g -> seen.add(x.getServiceMode()));
        Thread other = new Thread(() -> {
            try {
                session.syncRequest((WriteRequest) g -> seen.add(x.getServiceMode()));
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        other.join(10000);
        assertEquals(List.of(Pair.make(true, false), Pair.make(false, false)), seen);
        // The session's mode is back to 0 after the write that took it.
        assertEquals(0, session.serviceMode);
        session.getService(LifecycleSupport.class).close();
    }

    @Test
    public void requestTimesWarnTraceAndTellTheirListeners() throws Exception {
        File trace = temporary.newFile("trace");
        // The three properties are set only while the session opens and are cleared in finally, so
        // later sessions and tests do not see them.
        System.setProperty(RequestTimes.WAIT_PROPERTY, "50");
        System.setProperty(RequestTimes.LONG_WRITE_PROPERTY, "100");
        System.setProperty(RequestTimes.TRACE_PROPERTY, trace.getPath());
        SessionImplSocket session;
        try {
            session = open();
        } finally {
            System.clearProperty(RequestTimes.WAIT_PROPERTY);
            System.clearProperty(RequestTimes.LONG_WRITE_PROPERTY);
            System.clearProperty(RequestTimes.TRACE_PROPERTY);
        }
        List<String> events = new ArrayList<>();
        // Each event is recorded as its kind followed by the request's text; a read's text begins
        // with read and then the request's toString.
        session.requestManager.times.addListener(new RequestTimes.Listener() {
            @Override
            public void queued(Object request) {
                events.add("queued " + request);
            }

            @Override
            public void started(Object request) {
                events.add("started " + request);
            }

            @Override
            public void ended(Object request) {
                events.add("ended " + request);
            }
        });
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is captured around the requests and the close, and restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            CountDownLatch started = new CountDownLatch(1);
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread writer = write(session, g -> {
                started.countDown();
                try {
                    // The writer holds the write state for 400 ms, so the next write has to wait
                    // behind it.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    throw new DatabaseException(e);
                }
            }, failure);
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // probe reports WRITE while the first write holds the write state.
            assertEquals("WRITE", session.requestManager.probe().state);
            session.syncRequest((WriteRequest) g -> g.newResource());
            writer.join(10000);
            Read<String> read = new Read<String>() {
                @Override
                public String perform(org.daldaren.db.ReadGraph graph) {
                    return "read";
                }

                @Override
                public String toString() {
                    return "the read";
                }
            };
            session.syncRequest(read);
            session.getService(LifecycleSupport.class).close();
        } finally {
            System.setErr(err);
        }
        // The log shows a request that waited and a write that held the write state too long.
        assertTrue(log.toString().contains("has waited"));
        assertTrue(log.toString().contains("has held the write state"));
        assertTrue(events.containsAll(List.of("queued read the read", "started read the read", "ended read the read")));
        List<String> lines = Files.readAllLines(trace.toPath());
        // Each of W, R and A must begin at least one line of the trace file.
        for (String kind : new String[] { "W", "R", "A" })
            assertTrue(kind, lines.stream().anyMatch(line -> line.startsWith(kind)));
    }

}
