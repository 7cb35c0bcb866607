/*
 * Stand-in for QueryProcessor of the generic database engine that this backend plugs into: a few
 * query threads that run the session's tasks, and a cache of read results.
 *
 * Tasks run in the order given, on whichever thread is free; a barrier task waits until no other
 * task runs. When a thread ends a task and finds nothing queued and nothing running, it tells the
 * backend (QuerySupport.ceased), which moves its transactions on. Reads go through the cache
 * (QueryCache); the backend reports every resource whose statements or value changed, and their
 * results are dropped at once and again when the change is propagated, so that a cancelled write
 * leaves nothing of itself in the cache. The clusters that reads relied on being immutable make
 * the index that save() writes to the database folder, which seeds the cluster table of the next
 * session to open it.
 */
package org.daldaren.db.impl.query;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.daldaren.utils.DataContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryProcessor.class);

    public final int THREAD_MASK;
    public final InverseOverlays overlays = new InverseOverlays();
    public final QueryCounters counters = new QueryCounters();
    public final QueryListening listening = new QueryListening();
    public final QueryCache caches = new QueryCache();
    public final Session session;
    final QuerySupport querySupport;

    private final ArrayDeque<SessionTask> queue = new ArrayDeque<>();
    private final ArrayDeque<Runnable> barriers = new ArrayDeque<>();
    private int running;
    private volatile boolean disposed;
    /** The resources that the write in progress changed. */
    private final TIntHashSet changed = new TIntHashSet();

    /** The file of the query index in the database folder, once openPersisted named the folder. */
    static final String INDEX = "queries.index";
    private volatile File index;
    /**
     * Guarded by relied: the cluster keys that reads relied on being immutable, the ids seeded
     * from the index that the cluster table has not met yet, and why saving was vetoed, if it was.
     */
    private final TIntHashSet relied = new TIntHashSet();
    private final TLongHashSet seeded = new TLongHashSet();
    private String veto;
    private final AtomicLong saves = new AtomicLong();

    /** Starts threads (a power of two) query threads. */
    public QueryProcessor(int threads, QuerySupport querySupport, Session session) {
        this.THREAD_MASK = threads - 1;
        this.querySupport = querySupport;
        this.session = session;
        for (int i = 0; i < threads; i++)
            new QueryThread(this, i).start();
    }

    public synchronized void scheduleNow(QueryProcessor.SessionTask task) {
        queue.add(task);
        notifyAll();
    }

    public synchronized void scheduleBarrier(Runnable task) {
        barriers.add(task);
        notifyAll();
    }

    /** Runs the task on the calling query thread when no other task runs. */
    public boolean runIfOnlyAwake(Runnable task) {
        QueryThread current = QueryThread.threadLocal.get();
        synchronized (this) {
            if (current == null || current.getSession() != session || running != 1) return false;
        }
        task.run();
        return true;
    }

    /** Whether no task runs and none is queued. */
    public synchronized boolean isIdle() {
        return running == 0 && queue.isEmpty() && barriers.isEmpty();
    }

    /** The loop of each query thread; it ends once the processor is disposed and has nothing left to do. */
    void work(QueryThread thread) {
        while (true) {
            Object task;
            synchronized (this) {
                while ((task = next()) == null) {
                    if (disposed && running == 0) {
                        notifyAll();
                        return;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // A query thread is interrupted only to cancel the task it runs.
                    }
                }
                running++;
            }
            try {
                if (task instanceof SessionTask) ((SessionTask) task).run(thread.getIndex());
                else ((Runnable) task).run();
            } catch (Throwable t) {
                LOGGER.error("Task " + task + " failed", t);
            } finally {
                // A cancel that was asked of the task must not reach the next one.
                Thread.interrupted();
                boolean idle;
                synchronized (this) {
                    running--;
                    idle = isIdle();
                    notifyAll();
                }
                if (idle) querySupport.ceased(thread.getIndex());
            }
        }
    }

    private Object next() {
        if (!queue.isEmpty()) return queue.poll();
        if (running == 0 && !barriers.isEmpty()) return barriers.poll();
        return null;
    }

    /** Lets the threads end once nothing is left to do; tasks scheduled until then still run. */
    public synchronized void dispose() {
        disposed = true;
        notifyAll();
    }

    public boolean isDrained() {
        return disposed;
    }

    public int getId(Resource resource) {
        return querySupport.getId(resource);
    }

    public Resource getResource(int id) {
        return querySupport.getResource(id);
    }

    public int[] getObjects(int subject, int predicate) throws DatabaseException {
        Object cached = caches.get(subject, predicate);
        if (cached != null) return (int[]) cached;
        int[] objects = querySupport.getObjects(subject, predicate);
        caches.put(subject, predicate, objects);
        return objects;
    }

    public int[] getPredicates(int subject) throws DatabaseException {
        Object cached = caches.get(subject, QueryCache.PREDICATES);
        if (cached != null) return (int[]) cached;
        int[] predicates = querySupport.getPredicates(subject);
        caches.put(subject, QueryCache.PREDICATES, predicates);
        return predicates;
    }

    public byte[] getValue(int resource) throws DatabaseException {
        Object cached = caches.get(resource, QueryCache.VALUE);
        if (cached != null) return cached != QueryCache.NONE ? (byte[]) cached : null;
        byte[] value = querySupport.getValue(resource);
        caches.put(resource, QueryCache.VALUE, value != null ? value : QueryCache.NONE);
        return value;
    }

    /**
     * Runs a request nested in the graph's request, on a graph of its own whose parent is that
     * graph. An external read's result is kept and answers the equal requests after it, unless
     * the read read the graph: the cache keeps no graph dependencies for request results.
     */
    @SuppressWarnings("unchecked")
    public <T> T syncRequest(ReadGraphImpl graph, Read<T> request) throws DatabaseException {
        boolean external = request instanceof ExternalRead;
        Object kept = external ? caches.get(request, QueryCache.RESULT) : null;
        if (kept != null) return kept != QueryCache.NONE ? (T) kept : null;
        ReadGraphImpl nested = graph.withParent(graph, null, false);
        T result = request.perform(nested);
        if (nested.readGraph) graph.readGraph = true;
        else if (external) caches.put(request, QueryCache.RESULT, result != null ? result : QueryCache.NONE);
        return result;
    }

    public synchronized void writeBegan() {
        changed.clear();
    }

    public synchronized void writeEnded() {
        listening.schedule(changed);
    }

    public void updateStatements(int resource, int predicate) {
        invalidateResource(resource);
    }

    public void updateValue(int resource) {
        invalidateResource(resource);
    }

    /** Drops the results that read the resource, now and again when the change is propagated. */
    public void invalidateResource(int resource) {
        synchronized (this) {
            changed.add(resource);
        }
        caches.drop(resource);
    }

    public void propagateChangesInQueryCache(WriteGraphImpl graph) {
        propagateChangesInQueryCache(graph, true, true);
    }

    public void propagateChangesInQueryCache(WriteGraphImpl graph, boolean b1, boolean b2) {
        int[] resources;
        synchronized (this) {
            resources = changed.toArray();
            listening.schedule(changed);
            changed.clear();
        }
        for (int resource : resources)
            caches.drop(resource);
    }

    public void invalidateQueries(WriteGraphImpl graph) {
        caches.trim(0);
    }

    public void gc(int youngTarget, int allowedTimeInMs) {
        caches.trim(youngTarget);
    }

    public int querySize() {
        return caches.getCurrentSize();
    }

    /**
     * A purge committed while results were held: any cached result may have read a cluster that
     * is gone, so none is trusted and all go.
     */
    public void purgeIncomplete() {
        int dropped = caches.trim(0);
        LOGGER.info("A purge committed while query results were held: {} cached results dropped", dropped);
    }

    private ClusteringSupport clustering() {
        return session.getService(ClusteringSupport.class);
    }

    /**
     * The index that the last save left in the database folder seeds the cluster table, so that
     * the immutability of the clusters it names is known before they load. It is used once and
     * deleted: it must not outlive changes made after it by a session that did not save.
     */
    public void openPersisted(File folder) {
        index = new File(folder, INDEX);
        if (!index.exists()) return;
        long[] ids;
        try {
            ids = Files.readAllLines(index.toPath()).stream().mapToLong(Long::parseLong).toArray();
            Files.delete(index.toPath());
        } catch (IOException | NumberFormatException e) {
            LOGGER.warn("The query index " + index + " is not used", e);
            index.delete();
            return;
        }
        ClusteringSupport clustering = clustering();
        for (long id : ids) {
            if (clustering.seedById(id, true)) {
                synchronized (relied) { seeded.add(id); }
                continue;
            }
            // The table already holds the cluster: the seed goes on its key, unless that is known.
            int key = clustering.clusterKeyIfPresent(id);
            if (key > 0 && clustering.seedImmutable(key) == 0)
                synchronized (relied) { relied.add(key); }
        }
    }

    /** A seed of the index reached the cluster table, at the cluster's key, or at 0 when it was dropped. */
    public void seedArrived(int clusterKey, long clusterId) {
        synchronized (relied) {
            seeded.remove(clusterId);
            if (clusterKey > 0) relied.add(clusterKey);
        }
    }
    /** The cluster is not immutable after all: the results that read it are dropped. */
    public void immutabilityRefuted(int clusterKey, boolean contradicted) {
        synchronized (relied) { relied.remove(clusterKey); }
        caches.dropCluster(clusterKey);
    }
    /**
     * A cluster failed to load in a lookup. On this processor's threads the failure reaches the
     * request that asked, and a failed request keeps no result, so the index is not at risk;
     * elsewhere it is not the processor's to judge, and the caller vetoes saving.
     */
    public boolean failedRead(Throwable failure) {
        QueryThread thread = QueryThread.threadLocal.get();
        return thread != null && thread.getSession() == session;
    }
    /** This session's index is not saved from now on, and one it saved goes: it may not hold. */
    public void vetoSave(String reason) {
        synchronized (relied) {
            if (veto != null) return;
            veto = reason;
        }
        LOGGER.warn("The query index of {} is not saved: {}", session, reason);
        File file = index;
        if (file != null && file.exists() && !file.delete()) LOGGER.error("The query index {} could not be deleted", file);
    }
    /**
     * Writes the index: the ids of the clusters that reads relied on and that are still immutable,
     * and of the seeds not met yet whose clusters were not purged.
     */
    public void save() throws IOException {
        File file = index;
        if (file == null) throw new IOException("The query processor of " + session + " has no database folder");
        String vetoed;
        int[] keys;
        long[] ids;
        synchronized (relied) {
            vetoed = veto;
            keys = relied.toArray();
            ids = seeded.toArray();
        }
        if (vetoed != null) {
            LOGGER.warn("The query index of {} is not saved: {}", session, vetoed);
            return;
        }
        ClusteringSupport clustering = clustering();
        TIntHashSet immutable = new TIntHashSet(clustering.immutableTrueKeys(null));
        StringBuilder text = new StringBuilder();
        for (int key : keys) {
            long id = immutable.contains(key) ? clustering.clusterIdByClusterKeyNoThrow(key) : 0;
            if (id > 0) text.append(id).append('\n');
        }
        for (long id : ids)
            if (!clustering.isPurgedClusterId(id)) text.append(id).append('\n');
        // Written aside and moved over, so that a failure leaves no half index.
        Path written = Files.write(new File(file.getPath() + ".tmp").toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        Files.move(written, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        saves.incrementAndGet();
    }
    /** The saved index no longer holds: it goes, and the seeds that came from it are not saved again. */
    public void discardPersistedQueries(String reason) throws IOException {
        synchronized (relied) { seeded.clear(); }
        File file = index;
        if (file != null && Files.deleteIfExists(file.toPath())) LOGGER.info("The query index {} is discarded: {}", file, reason);
    }
    /**
     * Whether a read may rely on the resource's cluster being immutable; if it may, the cluster
     * goes into the index, so that the next session knows it before loading it.
     */
    public boolean relyOnImmutable(ReadGraphImpl graph, int resource) {
        int key = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource);
        if (key <= 0 || !clustering().isImmutableClusterKey(key)) return false;
        synchronized (relied) { relied.add(key); }
        return true;
    }
    /** Tells the session's rules of immutable inverses what is installed content. */
    public void registerInstalledResources(long[] resources) {
        session.getService(XSupport.class).setInstalledResources(resources);
    }
    public void codeChanged(String ns) {
        codeChanged(ns, false);
    }
    /**
     * The code of the namespace (a package or a class) changed: the kept results of the requests
     * whose classes lie in it go. Fuzzy takes it as a bare prefix, so that "a.b" reaches "a.bc.R".
     */
    public void codeChanged(String ns, boolean fuzzy) {
        int dropped = caches.dropRequests(request -> {
            String name = request.getClass().getName();
            return name.startsWith(ns) && (fuzzy || name.length() == ns.length() || ".$".indexOf(name.charAt(ns.length())) >= 0);
        });
        LOGGER.debug("The code of {} changed: {} request results dropped", ns, dropped);
    }
    /** This session's part of QueryControl.loadCounters. */
    public String entryCountsLine() {
        int reliedOn, seeds;
        synchronized (relied) {
            reliedOn = relied.size();
            seeds = seeded.size();
        }
        return "entries=" + caches.getCurrentSize() + " requests=" + caches.requests() + " reliedClusters=" + reliedOn + " seeds=" + seeds;
    }
    public long savesCompleted() {
        return saves.get();
    }
    /** Drops the kept results of the requests. */
    public void clean(Collection<ExternalRead<?>> requests) {
        for (ExternalRead<?> request : requests)
            caches.drop(request);
    }
    /**
     * The inverses of Layer0's structural and overlaid relations, read through the graph; the
     * overlay is told the overlaid ones. Before Layer0 is found (while a new database gets it)
     * nothing is resolved, and no inverse is structural or overlaid.
     */
    public void resolveStructuralInverses(ReadGraphImpl graph) {
        Layer0 L0 = session.peekService(Layer0.class);
        if (L0 == null) return;
        int[] overlaid = inversesOf(graph, L0.overlaid());
        baseInverses = new int[][] { inversesOf(graph, L0.structural()), overlaid };
        overlays.setOverlaid(overlaid);
    }
    /** Resolved by resolveStructuralInverses: the structural inverses, then the overlaid ones. */
    private volatile int[][] baseInverses = new int[2][0];
    private int[] inversesOf(ReadGraphImpl graph, Resource[] relations) {
        TIntArrayList ids = new TIntArrayList();
        try {
            for (Resource relation : relations) {
                Resource inverse = graph.getPossibleInverse(relation);
                if (inverse != null) ids.add(getId(inverse));
            }
        } catch (DatabaseException e) {
            throw new RuntimeDatabaseException("The inverses of Layer0's relations could not be read", e);
        }
        return ids.toArray();
    }
    public int[] overlaidInverses() {
        return baseInverses[1].clone();
    }
    public int getPartOf() {
        Layer0 L0 = session.peekService(Layer0.class);
        return L0 != null ? getId(L0.PartOf) : 0;
    }
    public boolean isStructuralInverse(int predicate) {
        for (int inverse : baseInverses[0])
            if (inverse == predicate) return true;
        return false;
    }
    public int getRootLibrary() {
        Layer0 L0 = session.peekService(Layer0.class);
        return L0 != null ? getId(L0.RootLibrary) : 0;
    }
    /**
     * An independent graph is made from the graph: only inside a request of this session, on its
     * query thread, whose read transaction the independent reads then share. The graph's barrier
     * counts the independent read until its caller releases it.
     */
    public void independentRead(ReadGraphImpl graph) {
        QueryThread thread = QueryThread.threadLocal.get();
        if (graph.processor != this || thread == null || thread.getSession() != session)
            throw new IllegalStateException("An independent read of " + session + " starts only inside one of its requests");
        graph.asyncBarrier.inc();
    }

    public static abstract class SessionRead extends QueryProcessor.SessionTask {

        public final DataContainer<Throwable> throwable;
        public final Semaphore notify;

        public SessionRead(DataContainer<Throwable> throwable, Semaphore notify) {
            super(null);
            this.throwable = throwable;
            this.notify = notify;
        }

    }

    public static abstract class SessionTask {

        public SessionTask(Object graph) {
        }

        public abstract void run0(int thread);

        public void run(int thread) {
            run0(thread);
        }

    }

}
