/*
 * A session over one database: it builds and holds the parts (state, request manager, cluster
 * table and stream, query processor, write support, services) and runs the requests. A read is
 * queued with the request manager as a ReadTask and its caller waits for it; a write as a
 * WriteTask, whose body runs with a fresh WriteState and graph, and whose caller waits until the
 * write state finishes, that is until the write committed or was cancelled. A request that
 * implements WriteOnly writes into write-only clusters, which become proxies again once the write
 * has ended. A DelayedWrite first runs against a DelayedWriteGraph, under the delayed write state,
 * and its recorded writes are then made under a write state of their own, committing at the
 * commit points it asked for. The session's transaction events go to its EventSupport listeners.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.daldaren.db.ChangeSet;
import org.daldaren.db.Database;
import org.daldaren.db.Resource;
import org.daldaren.db.ResourceSerializer;
import org.daldaren.db.Session;
import org.daldaren.db.VirtualGraph;
import org.daldaren.db.common.TransactionPolicyRelease;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.common.utils.Transaction;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.ResourceSupport;
import org.daldaren.db.impl.ServiceLocatorImpl;
import org.daldaren.db.impl.graph.DelayedWriteGraph;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.graph.WriteSupport;
import org.daldaren.db.impl.query.QueryLoadCounters;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QueryThread;
import org.daldaren.db.impl.service.QueryDebug;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.request.DelayedWrite;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.WriteOnly;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.db.service.ClusterSetsSupport;
import org.daldaren.db.service.ClusterControl;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.EventSupport;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.db.service.PurgeSupport;
import org.daldaren.db.service.QueryControl;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.TransactionPolicySupport;
import org.daldaren.db.service.VirtualGraphSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.layer0.Layer0;
import org.daldaren.utils.DataContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionImplSocket implements Session {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionImplSocket.class);

    /** The number of query threads, a power of two. */
    private static final int QUERY_THREADS = 2;

    public State state;
    public SessionRequestManager requestManager;
    public ServiceModes serviceModes;
    public int serviceMode;
    public ImmutableInverses immutableInverses;
    public ClusterSetAudit clusterSetAudit;
    public LifecycleSupportImpl lifecycleSupport;
    public ClusterTable clusterTable;
    public ClusterSupport clusterTranslator;
    public ClusterStream clusterStream;
    public ClusterSetsSupport clusterSetsSupport;
    public GraphSession graphSession;
    public QueryProcessor queryProvider2;
    public QuerySupportImpl querySupport;
    public SessionImplSocket.ResourceSerializerImpl resourceSerializer;
    public ResourceSupport resourceSupport;
    public WriteSupport writeSupport;
    public VirtualGraphServerSupportImpl virtualGraphServerSupport;
    public SessionManagerImpl sessionManagerImpl;
    public ServiceLocatorImpl serviceLocator;
    public ClientChangesImpl clientChanges;
    public WriteState<?> writeState;
    public WriteStateBase<?> delayedWriteState;
    public boolean dirtyPrimitives;
    public int flushCounter;
    public boolean writeOnly;
    public final TLongSet immutableCreatedClusters = new TLongHashSet();
    public Resource defaultClusterSet;
    public Object user;

    private final EventSupportImpl events = new EventSupportImpl();

    /** The share of the maximum heap in use above which memory counts as low. */
    private static final double LOW_MEMORY_SHARE = 0.9;
    /** Asked before each request; while memory is low it lets a collection of the cached results through. */
    LowMemoryValve lowMemory = new LowMemoryValve(heapAbove(LOW_MEMORY_SHARE));

    public SessionImplSocket(Database.Session dbSession, SessionManagerImpl sessionManager) throws DatabaseException {
        serviceLocator = new ServiceLocatorImpl();
        sessionManagerImpl = sessionManager;
        graphSession = new GraphSession(this, dbSession);
        state = new State();
        serviceModes = new ServiceModes(this);
        clusterTranslator = new ClusterTranslatorImpl(this);
        resourceSerializer = new ResourceSerializerImpl();
        clusterTable = new ClusterTable(this, dbSession.getDatabase().getFolder());
        clusterStream = new ClusterStream(this);
        clusterSetsSupport = new ClusterSetsSupportImpl2(dbSession.getDatabase().getFolder(), "session " + dbSession.getSessionId());
        querySupport = new QuerySupportImpl(this);
        SerialisationSupportImpl serialisation = new SerialisationSupportImpl(this);
        resourceSupport = serialisation;
        queryProvider2 = new QueryProcessor(QUERY_THREADS, querySupport, this);
        writeSupport = new WriteSupportImpl(this);
        clientChanges = new ClientChangesImpl(this);
        immutableInverses = new ImmutableInverses(this);
        clusterSetAudit = new ClusterSetAudit(ClusterSetAudit.configuredMode());
        virtualGraphServerSupport = new VirtualGraphServerSupportImpl(this);
        lifecycleSupport = new LifecycleSupportImpl(this);
        XSupportImpl xSupport = new XSupportImpl(this);
        registerService(TransactionPolicySupport.class, new TransactionPolicyRelease());
        registerService(LifecycleSupport.class, lifecycleSupport);
        registerService(XSupport.class, xSupport);
        registerService(PurgeSupport.class, xSupport);
        registerService(SerialisationSupport.class, serialisation);
        registerService(ClusteringSupport.class, new ClusteringSupportImpl(this));
        registerService(QueryControl.class, new QueryControlImpl(this));
        registerService(QueryDebug.class, new QueryDebugImpl(this));
        registerService(ClusterControl.class, new ClusterControlImpl(this));
        registerService(ClusterSetsSupport.class, clusterSetsSupport);
        registerService(EventSupport.class, events);
        queryProvider2.openPersisted(dbSession.getDatabase().getFolder());
        registerService(VirtualGraphSupport.class, virtualGraphServerSupport);
        requestManager = new SessionRequestManager(this, state);
        state.setGraphSession(this, graphSession, queryProvider2, clusterTable);
        sessionManager.opened(this);
        requestManager.ceased(Integer.MIN_VALUE);
        try {
            registerService(Layer0.class, Layer0.of(this));
            // The write path asks from the first write on which inverses are structural or overlaid.
            syncRequest((Read<Object>) g -> {
                queryProvider2.resolveStructuralInverses((ReadGraphImpl) g);
                return null;
            });
            // A rollback took back what the repairs wrote after the snapshot, and the overlay
            // lives only in the memory of the session that built it.
            String back = dbSession.rolledback() ? "a database rolled back to its snapshot" : null;
            if (back != null) InstalledInverseSweep.forgetMarker(this, back);
            if (back != null) InstalledContentRestore.forgetMarker(this, back);
            InverseOverlayRebuild.forgetMarker(this, back != null ? back : "a database whose inverse overlay it does not hold yet");
        } catch (DatabaseException | RuntimeException e) {
            lifecycleSupport.close();
            throw e;
        }
    }

    public QueryProcessor getQueryProvider2() {
        return queryProvider2;
    }

    public ClusterTable getClusterTable() {
        return clusterTable;
    }

    public int getAmountOfQueryThreads() {
        return queryProvider2.THREAD_MASK + 1;
    }

    @Override
    public <T> T getService(Class<T> api) {
        T service = peekService(api);
        if (service == null) throw new RuntimeDatabaseException("The session has no service " + api.getName());
        return service;
    }

    @Override
    public <T> T peekService(Class<T> api) {
        return serviceLocator.peekService(api);
    }

    public <T> void registerService(Class<T> api, T service) {
        serviceLocator.registerService(api, service);
    }

    public Resource getResource(int transientId) {
        return new ResourceImpl(resourceSupport, transientId);
    }

    public Resource getResource(int resourceIndex, long clusterId) {
        int clusterKey = clusterTable.getClusterKeyByClusterUIDOrMakeProxy(0, clusterId);
        return getResourceByKey(ClusterTraitsBase.createResourceKey(clusterKey, resourceIndex));
    }

    public Resource getResourceByKey(int resourceKey) {
        return new ResourceImpl(resourceSupport, resourceKey);
    }

    public boolean containsClusterSet(Resource r) {
        return r.isPersistent() && clusterSetsSupport.containsKey(r.getResourceId());
    }

    /**
     * Of the given set owners, those marked immutable whose clusters are not all immutable lose
     * the mark; returns them. A cluster is judged as stored: one not loaded yet is loaded, and one
     * that the database does not have counts as mutable.
     */
    public long[] checkImmutableClusterSets(long[] owners) throws DatabaseException {
        TLongArrayList cleared = new TLongArrayList();
        for (long owner : owners) {
            if (!clusterSetsSupport.isImmutable(owner)) continue;
            for (long clusterId : clusterSetsSupport.clustersOf(owner)) {
                if (!storedImmutable(clusterId)) {
                    clusterSetsSupport.setImmutability(owner, false);
                    cleared.add(owner);
                    break;
                }
            }
        }
        return cleared.toArray();
    }

    private boolean storedImmutable(long clusterId) throws DatabaseException {
        try {
            return clusterTable.isImmutableClusterKey(clusterTable.getLoadOrThrow(clusterId).clusterKey);
        } catch (ClusterDoesNotExistException e) {
            return false;
        }
    }

    /** The loaded cluster of a resource, to be written. */
    public ClusterI writeClusterOf(int resourceKey) throws SessionImplSocket.WriteClusterFailure {
        try {
            ClusterI cluster = clusterTable.getClusterByResourceKey(resourceKey);
            if (cluster != null) return cluster;
        } catch (RuntimeException e) {
            throw new WriteClusterFailure("The cluster of resource " + resourceKey + " could not be loaded", e);
        }
        throw new WriteClusterFailure("Resource " + resourceKey + " has no cluster", null);
    }

    public void onClusterLoaded(ClusterImpl cluster, boolean refreshed) {
        clusterTable.markImmutable(cluster, cluster.getImmutable());
        if (!refreshed) QueryLoadCounters.clusterLoaded(cluster.getCachedSize());
    }

    /**
     * A purge dropped these clusters from the database. The table forgets them, so that their
     * resources read as absent, and every cached result goes: the cache cannot be asked by
     * cluster, and no result that read a dropped cluster may answer again.
     */
    public void purged(Collection<ClusterUID> purged) {
        if (purged.isEmpty()) return;
        clusterTable.purged(purged);
        queryProvider2.invalidateQueries(null);
    }

    /**
     * Takes the changes that wait in the cluster stream outside a write to the database, so that
     * a purge sees a cluster marked deleted: before this returns for a caller outside the
     * session's transactions, by a write queued after it for a query thread, since a read cannot
     * wait for a write and a write commits them itself.
     */
    void pushOutsideWrite() {
        Thread current = Thread.currentThread();
        if (current instanceof QueryThread && ((QueryThread) current).getSession() == this) {
            querySupport.wakeIfDirty();
        } else if (clusterStream.isDirty()) {
            try {
                syncRequest((WriteRequest) graph -> {});
            } catch (DatabaseException e) {
                throw new RuntimeDatabaseException("The changes made outside a write could not be committed", e);
            }
        }
    }

    /**
     * The heap in use, garbage included, passes the share of its maximum: a false alarm costs one
     * collection, and the valve spaces collections out.
     */
    static BooleanSupplier heapAbove(double share) {
        Runtime runtime = Runtime.getRuntime();
        return () -> runtime.totalMemory() - runtime.freeMemory() > share * runtime.maxMemory();
    }

    /** While memory is low, the cached query results go, no more often than the valve lets them. */
    void relieveMemory() {
        lowMemory.run(() -> requestManager.collectQueries(SessionRequestManager.QueryCollection.LOW_MEMORY));
    }

    public void incAsync() {
        state.incAsync();
    }

    public void decAsync() {
        state.decAsync();
    }

    /** A commit that another connection to the database made. */
    private record Commit(long revision, ClusterUID[] changed) {}

    /** The commits of other connections whose clusters this session has yet to refresh. */
    private final ConcurrentLinkedQueue<Commit> othersCommitted = new ConcurrentLinkedQueue<>();

    /**
     * Another connection committed. The refresh waits for this session's next request: it is told
     * on the committing thread, which may hold locks of its own session.
     */
    void otherCommitted(long revision, ClusterUID[] changed) {
        othersCommitted.add(new Commit(revision, changed));
    }

    /** The clusters that other connections changed load again, in a write queued before the caller's request. */
    private void refreshOthers() {
        for (Commit commit; (commit = othersCommitted.poll()) != null; ) {
            Commit c = commit;
            scheduleRequest(g -> clusterTable.refresh(c.revision, this, c.changed), null, null);
        }
    }

    /** Throws when the session is closed or closing. */
    public void assertAlive() {
        if (!state.isAlive()) throw new RuntimeDatabaseException(this + " is closed");
    }

    @Override
    public <T> T syncRequest(Read<T> request) throws DatabaseException {
        DataContainer<Throwable> failure = new DataContainer<>();
        DataContainer<T> result = new DataContainer<>();
        Semaphore notify = new Semaphore(0);
        refreshOthers();
        relieveMemory();
        requestManager.scheduleRead(new SessionRequestManager.ReadTask(failure, notify) {
            @Override
            public void run0(int thread) {
                try {
                    result.set(request.perform(new ReadGraphImpl(queryProvider2, null)));
                } catch (DatabaseException e) {
                    // The caller gets it as it is; runRead would log it as an unexpected failure.
                    failure.set(e);
                }
            }

            @Override
            void startFailed(Throwable t) {
                LOGGER.debug("The read {} did not start", request, t);
            }

            @Override
            public String toString() {
                return "read " + request;
            }
        });
        notify.acquireUninterruptibly();
        Throwable t = failure.get();
        if (t == null) return result.get();
        if (t instanceof DatabaseException) throw (DatabaseException) t;
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new DatabaseException(t);
    }

    @Override
    public void syncRequest(WriteRequest request) throws DatabaseException {
        syncRequest(request, null);
    }

    @Override
    public void syncRequest(WriteRequest request, VirtualGraph provider) throws DatabaseException {
        DataContainer<DatabaseException> failure = new DataContainer<>();
        Semaphore notify = new Semaphore(0);
        refreshOthers();
        scheduleRequest(request, provider, failure::set, notify);
        notify.acquireUninterruptibly();
        if (failure.get() != null) throw failure.get();
    }

    public void scheduleRequest(WriteRequest request, Consumer<DatabaseException> callback, Semaphore notify) {
        scheduleRequest(request, null, callback, notify);
    }

    /**
     * Queues the write, into the virtual graph when there is one; when it has ended, the callback
     * is told its failure or null and notify is released.
     */
    private void scheduleRequest(WriteRequest request, VirtualGraph provider, Consumer<DatabaseException> callback, Semaphore notify) {
        relieveMemory();
        requestManager.scheduleWrite(new SessionRequestManager.WriteTask(notify, request) {
            @Override
            public void run0(int thread) {
                DelayedWriteGraph recorded = null;
                if (request instanceof DelayedWrite) {
                    // The first phase: a failure leaves the delayed state excepted, and the write
                    // transaction then ends without a commit.
                    WriteStateBase<Object> delayed = new WriteStateBase<>(notify, callback);
                    delayedWriteState = delayed;
                    recorded = new DelayedWriteGraph(new ReadGraphImpl(queryProvider2, null));
                    try {
                        request.perform(recorded);
                    } catch (Throwable t) {
                        delayed.except(t);
                        return;
                    }
                    delayedWriteState = null;
                }
                boolean only = request instanceof WriteOnly;
                WriteGraphImpl graph = WriteGraphImpl.create(queryProvider2, only ? new WriteOnlySupport(SessionImplSocket.this) : writeSupport, provider);
                WriteState<Object> write = new WriteState<>(graph, request, notify, callback);
                writeState = write;
                writeOnly = only;
                Transaction.setWriteGraph(graph);
                try {
                    if (recorded != null) recorded.write(graph, () -> state.commitAndContinue(graph, clusterStream, request));
                    else request.perform(graph);
                } catch (Throwable t) {
                    write.except(t);
                } finally {
                    Transaction.setWriteGraph(null);
                }
            }

            @Override
            void startFailed(DatabaseException e) {
                if (callback != null) callback.accept(e);
            }
        });
    }

    /** Records the write's metadata, which its commit keeps. */
    public void handleUpdatesAndMetadata(WriteGraphImpl graph, boolean b) {
        WriteState<?> write = writeState;
        if (write != null && graph.writeSupport instanceof WriteSupportImpl)
            ((WriteSupportImpl) graph.writeSupport).putMetadata("request", String.valueOf(write.getRequest()));
    }

    /** Keeps the registry of cluster sets in the database folder, when it changed; a failure is logged. */
    void saveClusterSets() {
        try {
            ((ClusterSetsSupportImpl2) clusterSetsSupport).save();
        } catch (RuntimeException e) {
            LOGGER.error("The cluster sets of " + this + " could not be saved", e);
        }
    }

    /** The write-only clusters of a write that has ended load again from the database. */
    void writeEnded() {
        if (!writeOnly) return;
        writeOnly = false;
        clusterTable.removeWriteOnlyClusters();
    }

    /** Drops what the session kept only for itself: cached results and recorded changes. */
    public void removeTemporaryData() {
        queryProvider2.invalidateQueries(null);
        clientChanges.dispose();
        immutableCreatedClusters.clear();
        immutableInverses.forgetInstalled();
    }

    public void printDiagnostics() {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("{}: {} clusters, {} bytes resident, {} cached query results, {} new resources awaiting the cluster set audit", this, clusterTable.size(), clusterTable.getSizeInBytes(), queryProvider2.querySize(), clusterSetAudit.pending());
    }

    public void fireStartReadTransaction() {
        events.fireEvent("startReadTransaction", this);
    }

    public void fireFinishReadTransaction() {
        events.fireEvent("finishReadTransaction", this);
    }

    public void fireStartWriteTransaction() {
        events.fireEvent("startWriteTransaction", this);
    }

    public void fireFinishWriteTransaction() {
        events.fireEvent("finishWriteTransaction", this);
    }

    public void fireMetadataListeners(WriteGraphImpl graph, ClientChangesImpl changes) {
        events.fireEvent("metadata", changes);
    }

    public void fireReactionsToCommit(WriteGraphImpl graph, ChangeSet changeSet) {
        if (!changeSet.isEmpty()) events.fireEvent("commit", changeSet);
    }

    public void fireReactionsToSynchronize(ClientChangesImpl changes) {
        events.fireEvent("synchronize", changes);
    }

    public void fireSessionVariableChange(String variable) {
        events.fireEvent("variable", variable);
    }

    /** Runs the action that ends the request; this backend has no listeners of single requests. */
    public static void fireListeners(WriteTraits request, Runnable action) {
        action.run();
    }

    @Override
    public String toString() {
        return "session " + (graphSession != null ? graphSession.getSessionId() : "(closed)");
    }

    /** Turns resources into database-wide ids and back. */
    public class ResourceSerializerImpl implements ResourceSerializer {

        public long createRandomAccessId(int id) throws DatabaseException {
            if (id < 0) throw new DatabaseException("The virtual resource " + id + " has no random access id");
            long clusterId = clusterTable.getClusterIdByResourceKey(id);
            return ClusterTraitsBase.createResourceIdNoThrow(clusterId, ClusterTraitsBase.getResourceIndexFromResourceKey(id));
        }

        public Resource getResource(long randomAccessId) {
            return getResourceByKey(getTransientId(randomAccessId));
        }

        public int getTransientId(Resource resource) {
            return querySupport.getId(resource);
        }

        public int getTransientId(long randomAccessId) {
            int clusterKey = clusterTable.getClusterKeyByClusterUIDOrMakeProxy(0, ClusterTraitsBase.getClusterIdFromResourceId(randomAccessId));
            return ClusterTraitsBase.createResourceKey(clusterKey, ClusterTraitsBase.getResourceIndexFromResourceId(randomAccessId));
        }

    }

    /** A write request of the session's own, named for the logs. */
    public static class TaskHelper {

        public final WriteTraits writeTraits;
        public final Semaphore sema = new Semaphore(0);
        public final Object proc = null;

        public TaskHelper(String name) {
            writeTraits = new WriteTraits() {
                @Override
                public String toString() {
                    return name;
                }
            };
        }

    }

    public static class WriteClusterFailure extends DatabaseException {

        private static final long serialVersionUID = 1L;

        WriteClusterFailure(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /** The write support of a WriteOnly request, whose new clusters are write-only. */
    public static class WriteOnlySupport extends WriteSupportImpl {

        WriteOnlySupport(SessionImplSocket session) {
            super(session);
        }

        @Override
        public boolean writeOnly() {
            return true;
        }

    }

}
