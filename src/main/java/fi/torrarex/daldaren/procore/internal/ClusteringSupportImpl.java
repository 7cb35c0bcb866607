/*
 * Answers clustering questions for one session: cluster ids and keys, resource lookup, cluster-set
 * membership and immutability, and whether virtual statements exist. Each answer is delegated to
 * the session's cluster table, cluster-sets support, resource serializer or virtual graph support.
 * Most Resource-taking methods first check that the resource is persistent and return a neutral
 * value (null, false or an empty array) without touching the stores when it is not. Cluster-set
 * owners are stored as resource ids and turned back into resources or resource keys on the way
 * out, with null or 0 meaning no set. The class keeps no state beyond the session reference, so
 * every answer reflects the session's current tables.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;

import java.util.Map;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ResourceNotFoundException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ClusterBase;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.TransientGraph;
import org.daldaren.db.procore.cluster.ClusterImpl;

public class ClusteringSupportImpl extends org.daldaren.db.impl.ClusteringSupportImpl {
    private final SessionImplSocket session;

    ClusteringSupportImpl(SessionImplSocket session) {
        this.session = session;
    }

    @Override
    public int maximumClusterSize() {
        return ClusterTable.CLUSTER_FILL_SIZE;
    }

    @Override
    public long createCluster() {
        long id;
        try {
            // The id comes from the graph session, and a failure is rethrown unchecked because
            // createCluster declares no checked exceptions.
            id = session.graphSession.newClusterId();
        } catch (DatabaseException e) {
            throw new RuntimeDatabaseException("Failed to get new cluster id.", e);
        }
        // The new id is registered in the local cluster table at once, using the session's
        // writeOnly mode, so later lookups by this id find a cluster.
        session.clusterTable.makeCluster(id, session.writeOnly);
        return id;
    }

    @Override
    public long getCluster(Resource r) {
        int id = session.querySupport.getId(r);
        // A negative id marks a transient resource, so its key comes from TransientGraph and not
        // from the cluster table.
        if(id < 0) return TransientGraph.getVirtualClusterKey(id);
        return session.clusterTable.getClusterIdByResourceKeyNoThrow(id);
    }

    @Override
    public int getNumberOfResources(long clusterId) throws DatabaseException {
        return session.clusterTable.getClusterByClusterId(clusterId).getNumberOfResources(session.clusterTranslator);
    }

    @Override
    public Resource getResourceByKey(int resourceKey) throws ResourceNotFoundException {
        return session.getResourceByKey(resourceKey);
    }

    @Override
    public Resource getResourceByIndexAndCluster(int resourceIndex, long clusterId) throws DatabaseException, ResourceNotFoundException {
        // Resource indices start at 1, so zero or negative values are rejected before any cluster
        // is loaded.
        if(resourceIndex < 1) throw new ResourceNotFoundException("Illegal resource index=" + resourceIndex + " cluster=" + clusterId);
        // The cluster is loaded only to learn its resource count: with n = 10, indices 1 to 10
        // resolve and index 11 throws.
        ClusterI cluster = session.getClusterTable().getLoadOrThrow(clusterId);
        int n = cluster.getNumberOfResources(null);
        if(resourceIndex > n) throw new ResourceNotFoundException("Illegal resource index=" + resourceIndex + " cluster=" + clusterId + " max index=" + n);
        return session.getResource(resourceIndex, clusterId);
    }

    @Override
    public Resource getClusterSetOfCluster(Resource r) throws DatabaseException {
        // A non-persistent resource belongs to no cluster set.
        if(!r.isPersistent())
            return null;
        // The cast to ResourceImpl gives access to the resource's key, which the cluster table
        // uses to find its cluster.
        ClusterImpl cluster = session.clusterTable.getClusterOfResource(((ResourceImpl)r).id);
        Long rid = session.clusterSetsSupport.getSet(cluster.getClusterId());
        // Both a missing entry (null) and a stored 0 mean the cluster has no set.
        if(rid == null || rid == 0)
            return null;
        else
            return session.resourceSerializer.getResource(rid);
    }

    @Override
    public Resource getClusterSetOfCluster(long cluster) throws DatabaseException {
        // This is the same lookup as above, but it starts from a cluster id and needs no resource
        // resolution.
        Long rid = session.clusterSetsSupport.getSet(cluster);
        if(rid == null || rid == 0)
            return null;
        else
            return session.resourceSerializer.getResource(rid);
    }

    @Override
    public boolean isClusterSet(Resource r) throws DatabaseException {
        return session.containsClusterSet(r);
    }

    @Override
    public boolean isImmutableClusterSet(Resource r) throws DatabaseException {
        if(!r.isPersistent())
            return false;
        else
            return session.clusterSetsSupport.isImmutable(r.getResourceId());
    }

    @Override
    public long[] checkImmutableClusterSets(Resource r) throws DatabaseException {
        // A null argument checks every registered owner, while a non-persistent resource yields an
        // empty result without any check.
        if(r != null && !r.isPersistent())
            return new long[0];
        else
            return session.checkImmutableClusterSets(r != null ? new long[] { r.getResourceId() } : session.clusterSetsSupport.owners());
    }

    @Override
    public long[] getClustersOfClusterSet(Resource r) throws DatabaseException {
        if(!r.isPersistent())
            return new long[0];
        else
            return session.clusterSetsSupport.clustersOf(r.getResourceId());
    }
    
    @Override
    public long[] getClusterSetOwners() {
    	return session.clusterSetsSupport.owners();
    }
    
    @Override
    public void setClusterSetDead(Resource r, boolean dead) throws DatabaseException {
        if(!r.isPersistent())
            return;
        else
            session.clusterSetsSupport.setDead(r.getResourceId(), dead);
    }

    @Override
    public boolean removeClusterSet(Resource r) throws DatabaseException {
        if(!r.isPersistent())
            return false;
        else
            return session.clusterSetsSupport.remove(r.getResourceId());
    }

    @Override
    public void moveClusterToClusterSet(long cluster, Resource owner) throws DatabaseException {
        long set = owner.getResourceId();
        // The owner must be persistent and already registered as a set, otherwise the move is
        // refused with an exception.
        if(!owner.isPersistent() || !session.clusterSetsSupport.containsKey(set))
            throw new DatabaseException("Not a cluster set: " + owner);
        else {
            session.clusterSetsSupport.move(cluster, set);
            // The check runs after the move. Adding a mutable cluster to an immutable set clears
            // the set's immutability, while adding an immutable cluster leaves the flag unchanged.
            if(session.clusterSetsSupport.isImmutable(set) && !isImmutableClusterId(cluster))
                session.clusterSetsSupport.setImmutability(set, false);
        }
    }

    @Override
    public Map<String, Long> getClusterSetAuditCounters() {
    	return session.clusterSetAudit.counters();
    }
    
    @Override
    public long clusterIdByResourceKey(int resourceKey) {
        return session.clusterTable.getClusterIdByResourceKeyNoThrow(resourceKey);
    }
    
    @Override
    public long clusterIdByClusterKey(int clusterKey) {
    	ClusterBase base = session.clusterTable.getClusterByClusterKey(clusterKey);
    	return base.clusterId;
    }
    
    @Override
    public int clusterKeyByClusterId(long clusterId) {
    	// When no entry exists for the id, this may create a proxy entry in the cluster table
    	// instead of failing.
    	return session.clusterTable.getClusterKeyByClusterUIDOrMakeProxy(0, clusterId);
    }
    
    @Override
    public boolean isImmutableClusterKey(int clusterKey) {
        return session.clusterTable.isImmutableClusterKey(clusterKey);
    }
    @Override
    public int immutableFromCluster(int clusterKey) {
        return session.clusterTable.immutableFromCluster(clusterKey);
    }
    @Override
    public boolean isImmutableClusterId(long clusterId) {
    	ClusterImpl cluster = session.clusterTable.getClusterByClusterId(clusterId);
    	// An unknown cluster id counts as mutable.
    	if( cluster != null && isImmutableClusterKey( cluster.getClusterKey() ) )
    		return true;
    	return false;
    }
    @Override
    public int clusterSetOwnerKey(int clusterKey) {
        ClusterBase cluster = session.clusterTable.getClusterByClusterKey(clusterKey);
        // Returns -1 when the cluster key is unknown.
        if (cluster == null)
            return -1;
        Long set = session.clusterSetsSupport.getSet(cluster.clusterId);
        // Returns 0 when the cluster has no set, which keeps it apart from the -1 error cases.
        if (set == null || set == 0)
            return 0;
        // The owner's id is split into its cluster id and resource index. The cluster id is mapped
        // to a local cluster key, with a proxy created if needed, and the two parts are joined
        // into a resource key.
        ClusterImpl owner = session.clusterTable.getClusterOrMakeProxyUnlessPurged(
                ClusterTraitsBase.getClusterIdFromResourceId(set));
        // A purged owner cluster gives -1.
        if (owner == null)
            return -1;
        return ClusterTraitsBase.createResourceKeyNoThrow(owner.getClusterKey(),
                ClusterTraitsBase.getResourceIndexFromResourceId(set));
    }
    @Override
    public int singleSetOwnerKeyIn(int clusterKey) {
        ClusterBase cluster = session.clusterTable.getClusterByClusterKey(clusterKey);
        // Only ClusterSetsSupportImpl2 can answer this question, so any other implementation, like
        // an unknown key, yields 0.
        if (cluster == null || !(session.clusterSetsSupport instanceof ClusterSetsSupportImpl2))
            return 0;
        long owner = ((ClusterSetsSupportImpl2) session.clusterSetsSupport).singleSetOwnerIn(cluster.clusterId);
        // The key is built from the given clusterKey, so the owner is taken to lie in the same
        // cluster, and only its resource index comes from the returned id.
        return owner == 0 ? 0 :
                ClusterTraitsBase.createResourceKeyNoThrow(clusterKey,
                        ClusterTraitsBase.getResourceIndexFromResourceId(owner));
    }
    @Override
    public long clusterIdByClusterKeyNoThrow(int clusterKey) {
        ClusterBase cluster = session.clusterTable.getClusterByClusterKey(clusterKey);
        // Unlike clusterIdByClusterKey, an unknown key gives 0L instead of dereferencing null.
        return cluster != null ? cluster.clusterId : 0L;
    }
    @Override
    public boolean isLoadedClusterKey(int clusterKey) {
        ClusterBase cluster = session.clusterTable.getClusterByClusterKey(clusterKey);
        return cluster != null && cluster.isLoaded();
    }
    @Override
    public boolean holdsClusterTableLock() {
        // Both lock queries check whether the current thread holds the monitor of the cluster
        // table object.
        return Thread.holdsLock(session.clusterTable);
    }

    @Override
    public boolean isClusterTableLockHeld() {
        return Thread.holdsLock(session.clusterTable);
    }

    @Override
    public int seedImmutable(int clusterKey) {
        return session.clusterTable.seedImmutable(clusterKey);
    }

    @Override
    public boolean hasVirtualStatements(int resourceKey) {
        int clusterKey = ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resourceKey);
        // The cheap per-cluster flag is checked first, and non-positive cluster keys never have
        // virtual statements.
        if (clusterKey <= 0 || !session.clusterTable.hasVirtual(clusterKey))
            return false;
        try {
            // Any runtime failure answers true, so callers never skip statements that might exist.
            return session.virtualGraphServerSupport.virtuals.contains(resourceKey);
        } catch (RuntimeException e) {
            // be conservative: assume virtual statements may exist
            return true;
        }
    }

    @Override
    public boolean hasVirtualStatements(int resourceKey, int predicateKey) {
        // The per-provider scan runs only after the resource-level check says virtual statements
        // are possible.
        if (!hasVirtualStatements(resourceKey))
            return false;
        // fast pre-check passed; do the precise per-provider check
        try {
            // The first provider with at least one object for the resource and predicate pair ends
            // the scan with true.
            for (TransientGraph g : session.virtualGraphServerSupport.providers)
                if (g.getObjects(resourceKey, predicateKey).length > 0)
                    return true;
            return false;
        } catch (RuntimeException e) {
            // be conservative: assume virtual statements may exist
            return true;
        }
    }

    @Override
    public boolean clusterHasVirtualStatements(int clusterKey) {
        // This uses only the cluster-level gate of hasVirtualStatements, with no per-resource
        // lookup.
        if (clusterKey <= 0 || !session.clusterTable.hasVirtual(clusterKey))
            return false;
        return true;
    }

    /**
     * This and every method after it passes straight to the cluster table, so their results, side
     * effects and locking follow the table's rules.
     */
    @Override
    public int[] immutableTrueKeys(TIntArrayList contradicted) {
        return session.clusterTable.immutableTrueKeys(contradicted);
    }

    @Override
    public boolean reclassifyPending() {
        return session.clusterTable.reclassifyPending();
    }

    @Override
    public int drainReclassified(int[] buf) {
        return session.clusterTable.drainReclassified(buf);
    }

    @Override
    public int clusterKeyIfPresent(long clusterId) {
        return session.clusterTable.clusterKeyIfPresent(clusterId);
    }

    @Override
    public boolean seedById(long clusterId, boolean immutableTrue) {
        return session.clusterTable.seedById(clusterId, immutableTrue);
    }

    @Override
    public boolean isPurgedClusterId(long clusterId) {
        return session.clusterTable.isPurged(clusterId);
    }

    @Override
    public boolean clusterInDatabase(long clusterId) {
        return session.clusterTable.inDatabase(clusterId);
    }
}
