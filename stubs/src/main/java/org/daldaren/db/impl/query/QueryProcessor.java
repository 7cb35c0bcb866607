/*
 * Stand-in for QueryProcessor of the generic database engine that this backend plugs into: a few
 * query threads that run the session's tasks, and a cache of read results.
 *
 * Tasks run in the order given, on whichever thread is free; a barrier task waits until no other
 * task runs. When a thread ends a task and finds nothing queued and nothing running, it tells the
 * backend (QuerySupport.ceased), which moves its transactions on. Reads go through the cache
 * (QueryCache); the backend reports every resource whose statements or value changed, and their
 * results are dropped at once and again when the change is propagated, so that a cancelled write
 * leaves nothing of itself in the cache.
 */
package org.daldaren.db.impl.query;

import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.request.ExternalRead;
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
    public void seedArrived(int clusterKey, long clusterId) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    /** The cluster is not immutable after all: the results that read it are dropped. */
    public void immutabilityRefuted(int clusterKey, boolean contradicted) {
        caches.dropCluster(clusterKey);
    }
    public boolean failedRead(Throwable failure) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void vetoSave(String reason) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void save() throws IOException {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void discardPersistedQueries(String reason) throws IOException {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public boolean relyOnImmutable(ReadGraphImpl graph, int resource) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void registerInstalledResources(long[] resources) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public void codeChanged(String ns) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void codeChanged(String ns, boolean fuzzy) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public String entryCountsLine() {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public long savesCompleted() {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void clean(Collection<ExternalRead<?>> requests) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
    }
    public void resolveStructuralInverses(ReadGraphImpl graph) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public int[] overlaidInverses() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public int getPartOf() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public boolean isStructuralInverse(int predicate) {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public int getRootLibrary() {
        throw new UnsupportedOperationException("later: Installed content and inverse overlays: ImmutableInverses in the write path, repairInstalledInverses, rebuildInverseOverlay, imported inverses");
    }
    public void independentRead(ReadGraphImpl graph) {
        throw new UnsupportedOperationException("later: Query services and cluster memory: QueryControl, QueryDebug, the query cache, the cluster collector and the low-memory valve");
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
