/*
 * Carries out a write graph's changes on the session's clusters. New resources go into the
 * cluster table's new-resource cluster; the clusters made in the create service mode are
 * immutable. Each change is made in the subject's cluster (which may become a ClusterBig and is
 * then swapped into the table), recorded in the cluster's Change and its cluster stream entry,
 * reported to the query processor, whose cached results of the subject are dropped, and to the
 * write's client changes. An inverse statement toward an immutable object goes through the
 * session's ImmutableInverses: it is stored, skipped, or held in the query processor's inverse
 * overlay; a removal at installed content counts as a repair, and any other change to an immutable
 * cluster is reported.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;

import java.util.HashMap;
import java.util.Map;

import org.daldaren.db.Resource;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.ClusterDoesNotExistException;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ResourceNotFoundException;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.TransientGraph;
import org.daldaren.db.impl.graph.InverseOverlay;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.graph.WriteSupport;
import org.daldaren.db.impl.query.InverseOverlays;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.request.WriteOnly;

public class WriteSupportImpl implements WriteSupport {

    final SessionImplSocket session;
    /** The metadata of the write in progress, committed with it. */
    private final Map<String, String> metadata = new HashMap<>();

    WriteSupportImpl(SessionImplSocket session) {
        this.session = session;
    }

    /** The virtual graph that the write in progress writes into, or null. */
    private TransientGraph virtual() {
        WriteState<?> write = session.writeState;
        return write != null ? (TransientGraph) write.getGraph().getProvider() : null;
    }

    @Override
    public Resource createResource() throws DatabaseException {
        if (virtual() != null) return new ResourceImpl(session.resourceSupport, session.virtualGraphServerSupport.newTransient());
        Resource set = session.defaultClusterSet;
        if (set != null) return createResource(set);
        session.state.refuseUpdateAfterClose();
        session.state.refuseReserveAfterGiveUp();
        // In the create service mode new resources go only into clusters that the mode made
        // immutable, and outside it never into those.
        boolean create = (session.serviceMode & 2) != 0;
        return created(immutableCreated(session.clusterTable.getNewResourceCluster(session.clusterTranslator, session.graphSession, session.writeOnly,
                cluster -> create != session.immutableCreatedClusters.contains(cluster.getClusterId()))));
    }

    /** A cluster new in the create service mode becomes immutable, and the session lists it. */
    private ClusterImpl immutableCreated(ClusterImpl cluster) {
        if ((session.serviceMode & 2) != 0 && session.immutableCreatedClusters.add(cluster.getClusterId()))
            cluster.setImmutable(true, session.clusterTranslator);
        return cluster;
    }

    /** A resource in the set's active cluster, or in a new cluster that becomes the active one. */
    @Override
    public Resource createResource(Resource clusterSet) throws DatabaseException {
        session.state.refuseUpdateAfterClose();
        session.state.refuseReserveAfterGiveUp();
        long set = clusterSet.getResourceId();
        Long active = session.clusterSetsSupport.get(set);
        if (active == null) throw new DatabaseException("Not a cluster set: " + clusterSet);
        ClusterImpl cluster = null;
        if (active != -1) {
            try {
                cluster = session.clusterTable.getLoadOrThrow(active);
            } catch (ClusterDoesNotExistException e) {
                // The table has let the set start a new cluster.
            }
        }
        if (cluster == null || cluster.getNumberOfResources(session.clusterTranslator) >= ClusterTable.CLUSTER_FILL_SIZE) {
            long clusterId = session.graphSession.newClusterId();
            cluster = immutableCreated(session.clusterTable.makeCluster(clusterId, session.writeOnly));
            session.clusterSetsSupport.setActiveCluster(set, clusterId);
        }
        return created(cluster);
    }

    private Resource created(ClusterImpl cluster) throws DatabaseException {
        int key = cluster.createResource(session.clusterTranslator);
        session.clusterStream.changed(cluster);
        session.clusterSetAudit.created(key);
        return new ResourceImpl(session.resourceSupport, key);
    }

    @Override
    public void createClusterSet(Resource owner) throws DatabaseException {
        long set = owner.getResourceId();
        if (session.clusterSetsSupport.containsKey(set)) throw new DatabaseException(owner + " is a cluster set already");
        session.clusterSetsSupport.setActiveCluster(set, -1);
    }

    @Override
    public void setDefaultClusterSet(Resource clusterSet) {
        session.defaultClusterSet = clusterSet;
    }

    /**
     * A write-only claim at installed content is skipped. The inverse goes into the overlay when
     * it is an overlaid one toward an immutable object, and is not stored when the rules skip it;
     * writes into a virtual graph store both as they are.
     */
    @Override
    public void claim(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException {
        int s = key(subject), p = key(predicate), o = key(object);
        ImmutableInverses rules = session.immutableInverses;
        boolean ruled = virtual() == null, only = ruled && writeOnly();
        if (!only || !rules.skipsInstalledSubject(s, p)) claim(s, p, o, "claim");
        if (inverse == null) return;
        int i = key(inverse);
        if (ruled && rules.overlays(s, i, o)) {
            if (InverseOverlay.add(session.writeState.getGraph(), object, inverse, subject)) InverseOverlays.OVERLAID.incrementAndGet();
        } else if (ruled && rules.skipsInverse(s, i, o)) {
            if (only) ImmutableInverses.WRITE_ONLY_SKIPPED.incrementAndGet();
        } else if (!only || !rules.skipsInstalledSubject(o, i)) claim(o, i, s, "claim");
    }

    /** Stores the statement; path names the write when it changes an immutable cluster, null for the repairs' own. */
    private void claim(int subject, int predicate, int object, String path) throws DatabaseException {
        session.state.refuseUpdateAfterClose();
        TransientGraph virtual = virtual();
        if (virtual != null) {
            if (virtual.claim(subject, predicate, object)) session.virtualGraphServerSupport.statementsChanged(subject, predicate);
            return;
        }
        ClusterImpl cluster = clusterOf(subject);
        ClusterI holder = cluster.addRelation(subject, predicate, object, session.clusterTranslator);
        if (holder == null) return;
        immutableChanged(path, cluster, subject);
        statementChanged(cluster, (ClusterImpl) holder, subject, predicate);
        session.clientChanges.claim(subject, predicate, object);
    }

    /** An inverse that the overlay holds is removed from it, not from the object. */
    @Override
    public void deny(Resource subject, Resource predicate, Resource inverse, Resource object) throws DatabaseException {
        int s = key(subject), p = key(predicate), o = key(object);
        deny(s, p, o, "deny");
        if (inverse == null) return;
        int i = key(inverse);
        if (virtual() == null && session.queryProvider2.overlays.remove(o, i, s)) {
            session.queryProvider2.updateStatements(o, i);
            InverseOverlays.REMOVED.incrementAndGet();
        } else deny(o, i, s, "deny");
    }

    /** Removes the statement; a removal at installed content toward a mutable object is a repair. */
    private void deny(int subject, int predicate, int object, String path) throws DatabaseException {
        session.state.refuseUpdateAfterClose();
        TransientGraph virtual = virtual();
        if (virtual != null) {
            if (virtual.deny(subject, predicate, object)) session.virtualGraphServerSupport.statementsChanged(subject, predicate);
            return;
        }
        ClusterImpl cluster = clusterOf(subject);
        if (!cluster.removeRelation(subject, predicate, object, session.clusterTranslator)) return;
        if (path != null && session.immutableInverses.repairs(subject, object)) session.immutableInverses.repaired(subject);
        else immutableChanged(path, cluster, subject);
        statementChanged(cluster, cluster, subject, predicate);
        session.clientChanges.deny(subject, predicate, object);
    }

    /** A change to an immutable cluster is warned of in an ALLOW service mode, and counted otherwise. */
    private void immutableChanged(String path, ClusterImpl cluster, int resource) {
        if (path == null || !cluster.getImmutable()) return;
        if ((session.serviceMode & 1) != 0) session.immutableInverses.allowWrite(resource);
        else session.immutableInverses.unguardedWrite(path, resource, writeOnly());
    }

    /** A nested write-only request sends its clusters to the database when it ends, uncommitted. */
    @Override
    public void performNested(WriteGraphImpl graph, WriteRequest request) throws DatabaseException {
        request.perform(graph);
        if (request instanceof WriteOnly) session.state.flushNested(graph, session.clusterStream, request);
    }

    @Override
    public void claimValue(Resource resource, byte[] value) throws DatabaseException {
        session.state.refuseUpdateAfterClose();
        int r = key(resource);
        if (virtualValue(r, value)) return;
        ClusterImpl cluster = clusterOf(r);
        ClusterI holder = cluster.setValue(r, value, session.clusterTranslator);
        immutableChanged("claimValue", cluster, r);
        valueChanged(cluster, (ClusterImpl) holder, r);
    }

    @Override
    public void denyValue(Resource resource) throws DatabaseException {
        session.state.refuseUpdateAfterClose();
        int r = key(resource);
        if (virtualValue(r, null)) return;
        ClusterImpl cluster = clusterOf(r);
        if (!cluster.removeValue(r, session.clusterTranslator)) return;
        immutableChanged("denyValue", cluster, r);
        valueChanged(cluster, cluster, r);
    }

    /** Sets the value in the virtual graph of the write, if it has one. */
    private boolean virtualValue(int resource, byte[] value) {
        TransientGraph virtual = virtual();
        if (virtual == null) return false;
        virtual.setValue(resource, value);
        session.queryProvider2.updateValue(resource);
        return true;
    }

    private int key(Resource resource) {
        return session.querySupport.getId(resource);
    }

    /** The loaded cluster of a resource that exists. */
    private ClusterImpl clusterOf(int resource) throws DatabaseException {
        ClusterImpl cluster = session.clusterTable.getClusterByResourceKey(resource);
        if (cluster == null || !cluster.hasResource(resource, session.clusterTranslator))
            throw new ResourceNotFoundException("No resource with key " + resource);
        return cluster;
    }

    /** The cluster that now holds the change replaces the one it was made in, when it became another. */
    private ClusterImpl holding(ClusterImpl cluster, ClusterImpl holder) {
        if (holder != cluster) session.clusterTable.replaceCluster(holder);
        session.clusterStream.changed(holder);
        // A write-only request that changes a cluster it did not make leaves it to load again.
        if (writeOnly() && !holder.isWriteOnly()) session.clusterTable.writeOnlyInvalidate(holder);
        return holder;
    }

    private void statementChanged(ClusterImpl cluster, ClusterImpl holder, int subject, int predicate) throws DatabaseException {
        holding(cluster, holder).change.statement(ClusterTraitsBase.getResourceIndexFromResourceKeyNoThrow(subject),
                session.clusterTranslator.getClusterUIDByResourceKey(predicate), ClusterTraitsBase.getResourceIndexFromResourceKeyNoThrow(predicate));
        session.queryProvider2.updateStatements(subject, predicate);
    }

    private void valueChanged(ClusterImpl cluster, ClusterImpl holder, int resource) {
        holding(cluster, holder).change.value(ClusterTraitsBase.getResourceIndexFromResourceKeyNoThrow(resource));
        session.queryProvider2.updateValue(resource);
        session.clientChanges.value(resource);
    }

    /** Records metadata of the write in progress. */
    synchronized void putMetadata(String key, String value) {
        metadata.put(key, value);
    }

    /** The metadata of the write in progress, which is then forgotten here. */
    synchronized Map<String, String> takeMetadata() {
        Map<String, String> taken = new HashMap<>(metadata);
        metadata.clear();
        return taken;
    }

    @Override
    public synchronized void clearMetadata() {
        metadata.clear();
    }

    /** The next new resource goes into a new cluster. */
    @Override
    public void flushCluster() {
        session.clusterTable.flushCluster(session.graphSession);
    }

    @Override
    public void flushCluster(Resource r) throws ServiceException {
        flushCluster();
    }

    /** Lets the cluster table release clusters beyond its budget. */
    @Override
    public void gc() {
        session.clusterTable.gc();
    }

    @Override
    public boolean writeOnly() {
        return false;
    }

    @Override
    public boolean overlaysImmutableInverse(Resource subject, Resource inverse, Resource object) {
        return session.immutableInverses.overlays(key(subject), key(inverse), key(object));
    }

    /** Stores the (subject, predicate, object) triples that the restore of installed content found missing. */
    void addRestored(TIntArrayList triples) throws DatabaseException {
        for (int i = 0; i < triples.size(); i += 3)
            claim(triples.get(i), triples.get(i + 1), triples.get(i + 2), null);
    }

    /** Removes the (subject, predicate, object) triples that the repair of installed content found. */
    void removeSwept(TIntArrayList triples) throws DatabaseException {
        for (int i = 0; i < triples.size(); i += 3)
            deny(triples.get(i), triples.get(i + 1), triples.get(i + 2), null);
    }

}
