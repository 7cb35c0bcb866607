/*
 * Exposes a session's low-level maintenance and test operations, and its database purge, by
 * delegating to the fields of one shared SessionImplSocket. The operations cover cluster
 * corruption and deletion, immutability flags, service modes, installed-resource and
 * inverse-overlay repair, and raw commands. In a purge, purge(...) first refuses callers that are
 * query threads of this session or already inside a purge, then takes a per-session lock.
 * purgeSerialized then tells the participants the head, asks the Database to purge, and after a
 * commit prunes the virtual graphs, notifies the participants and fires a "purge" event, in that
 * order. Counters kept by ImmutableInverses, InverseOverlays and InverseOverlayRebuild are
 * gathered into one ordered map for reporting.
 */
package fi.torrarex.daldaren.procore.internal;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.daldaren.db.Database;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.WriteOnlyGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.graph.DelayedWriteGraph;
import org.daldaren.db.impl.graph.InverseOverlay;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.query.InverseOverlays;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.impl.query.QueryThread;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.procore.cluster.TestCluster;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.EventSupport;
import org.daldaren.db.service.PurgeMode;
import org.daldaren.db.service.PurgeOutcome;
import org.daldaren.db.service.PurgeParticipant;
import org.daldaren.db.service.PurgeSupport;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.utils.datastructures.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSupportImpl implements XSupport, PurgeSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(XSupportImpl.class);

    private final boolean DEBUG = false;

    /**
     * Every operation reaches the database through this session; the purge methods treat a null
     * session or a null graphSession as having no database.
     */
    private final SessionImplSocket session;

    /**
     * The purge participants, told the head before a purge and the outcome
     * after a committed purge.
     * <p>
     * CopyOnWriteArrayList, because the participants are iterated while they
     * can be added or removed.
     */
    private final CopyOnWriteArrayList<PurgeParticipant> participants =
            new CopyOnWriteArrayList<>();

    /**
     * Only one purge runs at a time in a session.
     */
    private final ReentrantLock purgeLock = new ReentrantLock();

    /**
     * Event name under which purgeSerialized fires the committed PurgeOutcome through
     * EventSupportImpl.
     */
    public static final String PURGE = "purge";

    XSupportImpl( SessionImplSocket session ) {
        this.session = session;
    }

    @Override
    public void corruptPageTableAndDie() throws DatabaseException {
        execute("corruptPageTableAndDie");
    }

    @Override
    public void corruptCluster(Resource r) throws DatabaseException {
        ClusterImpl cluster = getCluster(r);
        long clusterId = -1;
        // A ClusterChange is created on demand so the cluster stream has a change object for this
        // cluster; the id passed with it stays -1.
        if(cluster.cc == null) {
            cluster.cc = new ClusterChange(session.clusterStream, cluster);
        }
        session.clusterStream.corruptCluster(cluster.cc, clusterId);
    }

    @Override
    public int corruptClusterTable(long clusterId) throws DatabaseException {
        // Registers a proxy under a fixed ClusterUID for the given cluster id in the cluster table
        // and returns the key the table gives it.
        return session.clusterTable.makeProxy(ClusterUID.make(0, 666), clusterId).getClusterKey();
    }

    @Override
    public void flushCluster(Resource r) throws ServiceException {
        session.writeSupport.flushCluster(r);
    }

    @Override
    public void breakConnection() throws DatabaseException {
        throw new DatabaseException("XSupport.breakConnection not implemented.");
    }

    @Override
    public void setClusterStreamOff(boolean setOff) throws DatabaseException {
        session.clusterTranslator.setStreamOff(setOff);
    }

    @Override
    public int clearMetadataCache() throws DatabaseException {
        return session.graphSession.metadataCache.clear();
    }

    @Override
    public <T> void commitAndContinue(WriteOnlyGraph wograph, WriteTraits wtraits) {
        // A DelayedWriteGraph only records a commit point to be applied when it is later written
        // out; any other graph has its changes committed at once through the cluster stream, and
        // the same write then goes on.
        if(wograph instanceof DelayedWriteGraph) {
            DelayedWriteGraph dw = (DelayedWriteGraph)wograph;
            dw.addCommitAndContinue();
        } else {
            session.state.commitAndContinue2(wograph.getService(WriteGraphImpl.class), session.clusterStream, wtraits);
        }
    }

    @Override
    public boolean getImmutable(Resource resource) throws DatabaseException {
        // A non-persistent resource has no cluster, so it is reported mutable without a lookup.
        if(!resource.isPersistent()) return false;
        ClusterImpl clusterImpl = getCluster(resource);
        return clusterImpl.getImmutable();
    }

    @Override
    public void setImmutable(Resource resource, boolean immutable) throws DatabaseException {
        ClusterImpl clusterImpl = getCluster(resource);
        clusterImpl.setImmutable(immutable, session.clusterTranslator);
    }

    /**
     * Maps the resource to its transient id through SerialisationSupport, then asks the cluster
     * translator for the cluster holding that key; a null resource gives a null cluster.
     */
    private ClusterImpl getCluster(Resource resource) throws DatabaseException {
        if(resource == null) return null;
        int key = session.getService(SerialisationSupport.class).getTransientId(resource);
        return (ClusterImpl)session.clusterTranslator.getClusterByResourceKey(key);
    }

    @Override
    public void setServiceMode(boolean allow, boolean create) {
        // Bit 0x01 holds allow and bit 0x02 holds create, so allow=true, create=false stores 1,
        // and getServiceMode decodes 1 back to (true, false).
        this.session.serviceModes.set((allow ? 0x01 : 0) | (create ? 0x02 : 0));
    }

    @Override
    public Pair<Boolean, Boolean> getServiceMode() {
        int modes = this.session.serviceModes.get();
        return Pair.make((modes & 0x01) != 0, (modes & 0x02) != 0);
    }

    @Override
    public void setInstalledResources(long[] resourceIds) {
        session.immutableInverses.setInstalledResources(resourceIds);
    }

    @Override
    public boolean isInstalled(long resourceId) {
        int resource;
        try {
            resource = session.getService(SerialisationSupport.class).getTransientId(resourceId);
        } catch (DatabaseException e) {
            return false;
        }
        // A failed lookup or a non-positive transient id both count as not installed.
        if(resource <= 0) return false;
        return session.immutableInverses.installedObject(resource);
    }

    @Override
    public long repairInstalledInverses() throws DatabaseException {
        // Resolve the structural inverses first
        session.syncRequest((Read<Object>) (g) -> {
            session.queryProvider2.resolveStructuralInverses((ReadGraphImpl) g);
            return null;
        });
        // Then the sweep of the database itself
        long swept = new InstalledInverseSweep(session).run();
        // And after that the restore of the installed content
        new InstalledContentRestore(session).run();
        // Only the sweep's count is returned; the restore step runs after the sweep and reports
        // nothing here.
        return swept;
    }

    @Override
    public long rebuildInverseOverlay() throws DatabaseException {
        return new InverseOverlayRebuild(session).run();
    }

    @Override
    public void importedInverseDropped(Resource object, Resource inverse, Resource subject) {
        QuerySupportImpl qs = session.querySupport;
        // Records the dropped statement as three ids in the overlays; applyImportedInverses later
        // takes these triples and writes them.
        session.queryProvider2.overlays.importDropped(
                qs.getId(object), qs.getId(inverse), qs.getId(subject));
    }

    @Override
    public boolean hasImportedInverses() {
        return session.queryProvider2.overlays.hasImported();
    }

    @Override
    public int applyImportedInverses(WriteGraph graph) throws DatabaseException {
        // With a provider, nothing is applied and takeImported is never called.
        if (graph.getProvider() != null) return 0;
        int[] dropped = session.queryProvider2.overlays.takeImported();
        if (dropped.length == 0) return 0;
        WriteGraphImpl impl = (WriteGraphImpl) graph;
        // The structural inverses are resolved on this write graph before any triple is checked.
        session.queryProvider2.resolveStructuralInverses(impl);
        QuerySupportImpl qs = session.querySupport;
        int added = 0;
        // The dropped statements come as (object, inverse, subject) triples
        for (int i = 0; i < dropped.length; i += 3) {
            Resource object = qs.getResource(dropped[i]);
            Resource inverse = qs.getResource(dropped[i + 1]);
            Resource subject = qs.getResource(dropped[i + 2]);
            // A triple counts only when the write support reports that subject–inverse–object
            // overlays an immutable inverse and InverseOverlay.add returns true; for example, nine
            // ids make three triples and give at most 3.
            if (impl.writeSupport.overlaysImmutableInverse(subject, inverse, object)
                    && InverseOverlay.add(impl, object, inverse, subject)) {
                InverseOverlays.IMPORT_OVERLAID.incrementAndGet();
                added++;
            }
        }
        return added;
    }

    @Override
    public Map<String, Long> immutableInverseCounters() {
        // LinkedHashMap keeps insertion order, so the fixed counters come first and the per-key
        // sweep counters follow.
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("immutable_inverse_skipped", ImmutableInverses.SKIPPED.get());
        result.put("immutable_inverse_repaired", ImmutableInverses.REPAIRED.get());
        result.put("immutable_inverse_app", ImmutableInverses.APP.get());
        result.put("immutable_inverse_write_only_skipped", ImmutableInverses.WRITE_ONLY_SKIPPED.get());
        result.put("immutable_unguarded_write", ImmutableInverses.UNGUARDED.get());
        result.put("write_only_installed_subject_skipped", ImmutableInverses.WRITE_ONLY_INSTALLED_SUBJECT_SKIPPED.get());
        result.put("repair_swept_statements", ImmutableInverses.SWEPT.get());
        result.put("repair_query_discard", ImmutableInverses.QUERY_DISCARD.get());
        result.put("immutable_inverse_overlaid", InverseOverlays.OVERLAID.get());
        result.put("import_overlaid", InverseOverlays.IMPORT_OVERLAID.get());
        result.put("overlay_removed", InverseOverlays.REMOVED.get());
        result.put("overlay_relation_void", InverseOverlays.RELATION_VOID.get());
        result.put("rebuild_overlaid", InverseOverlayRebuild.REBUILD_OVERLAID.get());
        result.put("overlay_parents_noted", InverseOverlays.PARENTS_NOTED.get());
        result.put("overlay_parents_noted_preinstall", InverseOverlays.PARENTS_NOTED_PREINSTALL.get());
        result.put("overlay_parents_skipped_base", InverseOverlays.PARENTS_SKIPPED_BASE.get());
        result.put("overlay_parents_skipped_no_key", InverseOverlays.PARENTS_SKIPPED_NO_KEY.get());
        result.put("overlay_open_reliance_ms", InverseOverlays.OPEN_RELIANCE_MS.get());
        result.put("overlay_open_reliance_max_ms", InverseOverlays.OPEN_RELIANCE_MAX_MS.get());
        // One entry per key of SWEEP_KEPT, named "sweep_structural_kept/" plus that integer key.
        for (Map.Entry<Integer, Long> e : ImmutableInverses.SWEEP_KEPT.entrySet()) {
            result.put("sweep_structural_kept/" + e.getKey(), e.getValue());
        }
        return result;
    }

    @Override
    public Resource convertDelayedResourceToResource(Resource resource) {
        return DelayedWriteGraph.convertDelayedResource(resource);
    }

    @Override
    public String execute(String command) throws DatabaseException {
        // Read commands don't need a command slot
        if ("status".equals(command) || "snapshot".equals(command))
            return session.graphSession.execute(command);
        // Other commands are run through the command list
        return session.state.executeCommand(Integer.MIN_VALUE, () -> session.graphSession.execute(command));
    }

    @Override
    public void testCluster(Session session) throws DatabaseException {
        TestCluster.test(session);
    }

    @Override
    public ClusterUID[] listClusters() throws DatabaseException {
        return session.graphSession.listClusters();
    }

    @Override
    public void deleteCluster(ClusterUID clusterUID) throws DatabaseException {
        // The cluster is looked up by the second half of its UID; null (for instance a purged
        // cluster) means there is nothing to mark, and the call returns quietly.
        ClusterImpl clusterImpl = session.clusterTable.getClusterOrMakeProxyUnlessPurged(clusterUID.second);
        if(clusterImpl == null) return;
        session.clusterTranslator.setDeleted(clusterImpl, true);
    }

    @Override
    public PurgeOutcome purge() throws DatabaseException {
        // Without a session the head is -1, and the three-argument purge then refuses it.
        if (session == null || session.graphSession == null)
            return purge(-1L);
        return purge(session.state.getHeadRevisionId());
    }

    @Override
    public PurgeOutcome purge(long runStartHead) throws DatabaseException {
        return purge(runStartHead, PurgeMode.DEFAULT);
    }

    @Override
    public PurgeOutcome purge(long runStartHead, PurgeMode mode) throws DatabaseException {
        // The mode is checked before the session, so a null mode throws even when there is no
        // database.
        if (mode == null) throw new NullPointerException("A purge needs a mode");
        if (session == null || session.graphSession == null) {
            return PurgeOutcome.refused(
                    new DatabaseException("No database session to purge"))
                    .withRunStartHead(runStartHead);
        }
        if (callerInTransaction()) {
            throw new IllegalStateException("A purge was asked inside a transaction: it takes the database's WRITE, and its participants run outside any transaction");
        }
        // Without this check, the ReentrantLock would let the same thread into a second purge
        // instead of blocking it.
        if (purgeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("A purge was asked inside a purge of this session, by a purge participant or a listener of its event: a participant never purges");
        }
        try {
            // A second thread waits here until the running purge ends; an interrupt while waiting
            // gives a refused outcome instead of an exception, with the interrupt flag set again.
            purgeLock.lockInterruptibly();
        } catch (InterruptedException e) {
            // Interrupted while waiting for the running purge: this one is refused
            Thread.currentThread().interrupt();
            return PurgeOutcome.refused(
                    new DatabaseException("Interrupted while waiting for the purge of this session in progress", e))
                    .withRunStartHead(runStartHead);
        }
        try {
            return purgeSerialized(runStartHead, mode);
        } finally {
            purgeLock.unlock();
        }
    }

    private PurgeOutcome purgeSerialized(long runStartHead, PurgeMode mode) throws DatabaseException {
        Database db = session.graphSession.dbSession.getDatabase();
        // Participants are told only when the database accepts purges; the head is read once, and
        // every participant gets the same value.
        if (!db.refusesPurge() && !participants.isEmpty()) {
            // Tell the participants the head the purge starts from
            long head = session.state.getHeadRevisionId();
            for (PurgeParticipant participant : participants) {
                try {
                    participant.beforePurge(head);
                } catch (RuntimeException | Error e) {
                    // A failing participant does not stop the purge
                    LOGGER.error("Purge participant {} failed before the purge at head {}; the purge goes on",
                            participant.getClass().getName(), head, e);
                }
            }
        }
        // The callback hands the purged clusters to the session while the database purges; the
        // outcome is stamped with the caller's runStartHead, not the head read above.
        PurgeOutcome outcome = db.purgeDatabase(mode,
                purged -> session.purged(purged)).withRunStartHead(runStartHead);
        if (outcome.isCommitted() && outcome.holdersStale) {
            // Some result sets were held while purging: mark the purge incomplete
            // for the query processor, if there is one
            QueryProcessor qp = session.getQueryProvider2();
            if (qp != null)
                qp.purgeIncomplete();
        }
        if (outcome.isCommitted()) {
            // An interrupt is remembered and restored once the virtual graphs,
            // the participants and the listeners have been told of the outcome
            boolean interrupted = Thread.interrupted();
            try {
                interrupted |= pruneVirtualGraphs(outcome);
                // Participants run after the virtual graphs are pruned and before the event; a
                // participant's failure is only logged.
                for (PurgeParticipant participant : participants) {
                    try {
                        participant.purged(outcome);
                    } catch (RuntimeException | Error e) {
                        // The purge is committed: a failing participant does
                        // not change the outcome
                        LOGGER.error("Purge participant {} failed after the committed purge; the outcome stands",
                                participant.getClass().getName(), e);
                    }
                    // The flag is cleared after each participant, so an interrupt raised by one
                    // does not reach the next, but it is still restored at the end.
                    interrupted |= Thread.interrupted();
                }
                EventSupport events = session.peekService(EventSupport.class);
                // instanceof is false for null, so a session without EventSupport fires no event.
                if (events instanceof EventSupportImpl) {
                    ((EventSupportImpl) events).fireEvent(PURGE, outcome);
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return outcome;
    }

    /**
     * Have the purged clusters forgotten by the virtual graphs.
     *
     * @return was the calling thread interrupted while waiting
     */
    private boolean pruneVirtualGraphs(PurgeOutcome outcome) {
        VirtualGraphServerSupportImpl vgss = session.virtualGraphServerSupport;
        // Without virtual graph support there is nothing to prune and no interrupt to report.
        if (vgss == null) return false;
        // Pruning runs as a write request, so vgss.purged sees the dropped clusters inside a write
        // transaction.
        WriteRequest prune = new WriteRequest() {
            @Override
            public void perform(WriteGraph graph) throws DatabaseException {
                vgss.purged(outcome.dropped);
            }

            @Override
            public String toString() {
                return "The virtual graphs forget the clusters a purge dropped";
            }
        };
        // Wait for the request, checking every second that the session is
        // still alive; an interrupt is remembered instead of swallowed
        boolean interrupted = false;
        try {
            session.assertAlive();
            Semaphore notify = new Semaphore(0);
            DatabaseException[] failure = new DatabaseException[1];
            // The consumer stores any failure of the request in failure[0], and the loop below
            // waits on the semaphore passed with it for a permit.
            session.scheduleRequest(prune, e -> failure[0] = e, notify);
            while (true) {
                try {
                    // Each one-second timeout rechecks that the session is alive, and an exception
                    // from assertAlive reaches the catch below; an interrupt is noted and the wait
                    // goes on, so the loop ends only with a permit or an exception.
                    if (notify.tryAcquire(1, TimeUnit.SECONDS))
                        break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    continue;
                }
                session.assertAlive();
            }
            // The failure is thrown only to reach the same log line; the committed outcome is not
            // changed.
            if (failure[0] != null)
                throw failure[0];
        } catch (DatabaseException | RuntimeException | Error e) {
            // The purge itself has been committed
            LOGGER.error("The virtual graphs failed to forget the clusters the purge dropped; the outcome stands", e);
        }
        return interrupted;
    }

    /**
     * Is the calling thread a query thread of this session?
     *
     * @return is the calling thread running a transaction of this session
     */
    private boolean callerInTransaction() {
        Thread current = Thread.currentThread();
        // Only a query thread of this same session counts, so query threads of other sessions may
        // still purge this one.
        return current instanceof QueryThread
                && ((QueryThread) current).getSession() == session;
    }

    @Override
    public void addParticipant(PurgeParticipant participant) {
        // Rejecting null keeps null out of the loops over participants during a purge.
        if (participant == null) throw new IllegalArgumentException("A null purge participant");
        participants.add(participant);
    }

    @Override
    public void removeParticipant(PurgeParticipant participant) {
        participants.remove(participant);
    }

    @Override
    public boolean refusesPurge() {
        // With no session, purges are reported as refused, matching the refused outcome purge
        // returns.
        if (session == null || session.graphSession == null) return true;
        return session.graphSession.dbSession.getDatabase().refusesPurge();
    }

    @Override
    public boolean rolledback() {
        return session.graphSession.rolledback();
    }

    @Override
    public boolean isClusterLoaded(ClusterUID clusterUID) throws DatabaseException {
        ClusterImpl clusterImpl = session.clusterTable.getClusterByClusterUID(clusterUID);
        // A cluster present only as an unloaded proxy counts as not loaded.
        if(clusterImpl==null || !clusterImpl.isLoaded())
            return false;
        else {
            return true;
        }
    }

    @Override
    public void saveQueries() throws DatabaseException {
        try {
            // The veto check runs before anything is saved; an IOException from saving the queries
            // is wrapped in a DatabaseException.
            this.session.graphSession.vetoSaveIfUpdateFailed();
            this.session.queryProvider2.save();
        } catch (IOException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public WriteTraits getWriteRequest(ReadGraph graph) throws DatabaseException {
        if (graph instanceof WriteGraphImpl) {
            // The session is taken from the graph's processor, and its writeState supplies the
            // request; a graph that is not a WriteGraphImpl, or a null writeState, ends in the
            // exception below.
            SessionImplSocket session = (SessionImplSocket)((WriteGraphImpl)graph).processor.session;
            WriteState<?> writeState = session.writeState;
            if (writeState != null)
                return writeState.request;
        }
        throw new DatabaseException("No active write request was detected.");
    }

    @Override
    public void snapshot() throws DatabaseException {
        // Sent straight to dbSession, unlike execute("snapshot"), which goes through graphSession.
        session.graphSession.dbSession.execute("snapshot");
    }

    @Override
    public void invalidateRequests(WriteOnlyGraph graph_, Collection<Resource> resources) {
        // Each resource's cached queries are invalidated by its id; the changes are then
        // propagated through the query cache only when the graph is not write-only.
        for(Resource r : resources)
            session.queryProvider2.invalidateResource(((ResourceImpl)r).id);
        WriteGraphImpl graph = (WriteGraphImpl)graph_;
        if(!graph.writeSupport.writeOnly())
            session.queryProvider2.propagateChangesInQueryCache(graph);
    }

}
