/*
 * What the query processor reads the session's clusters through, with the virtual graphs' and the
 * inverse overlay's statements. A resource whose cluster the database no longer has reads as one
 * without statements or value. When the processor has run out of tasks, the request manager is
 * told, under its own lock, so that no transaction starts between the check and the telling.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.list.array.TIntArrayList;

import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.query.QuerySupport;

class QuerySupportImpl implements QuerySupport {

    private final SessionImplSocket session;

    QuerySupportImpl(SessionImplSocket session) {
        this.session = session;
    }

    @Override
    public int getId(Resource resource) {
        return ((ResourceImpl) resource).id;
    }

    @Override
    public Resource getResource(int id) {
        return new ResourceImpl(session.resourceSupport, id);
    }

    /**
     * Whether the resource's cluster is immutable. A cluster whose answer is not known yet is
     * loaded to give it; a failing load throws RuntimeDatabaseException.
     */
    boolean immutableBit(int resource) {
        ClusterTable table = session.clusterTable;
        if (table.isImmutable(resource)) return true;
        ClusterI cluster = table.getClusterByClusterKey(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(resource));
        return cluster != null && !cluster.isLoaded() && !cluster.isWriteOnly()
                && table.getClusterByResourceKey(resource) != null && table.isImmutable(resource);
    }

    /** The cluster of an existing resource, or null. */
    private ClusterI clusterOf(int resource) throws DatabaseException {
        if (resource < 0) return null;
        ClusterI cluster = session.clusterTable.checkedGetClusterByResourceKey(resource);
        return cluster != null && cluster.isLoaded() && cluster.hasResource(resource, session.clusterTranslator) ? cluster : null;
    }

    /** Also the statements and values of the virtual graphs, and the objects' inverses that the overlay holds. */
    @Override
    public int[] getObjects(int subject, int predicate) throws DatabaseException {
        TIntArrayList objects = session.virtualGraphServerSupport.objects(subject, predicate);
        ClusterI cluster = clusterOf(subject);
        if (cluster != null) cluster.forObjects(subject, predicate, (context, object) -> {
            objects.add(object);
            return false;
        }, null, session.clusterTranslator);
        session.queryProvider2.overlays.addSubjects(subject, predicate, objects);
        return objects.toArray();
    }

    @Override
    public int[] getPredicates(int subject) throws DatabaseException {
        TIntArrayList predicates = session.virtualGraphServerSupport.predicates(subject);
        ClusterI cluster = clusterOf(subject);
        if (cluster == null) return predicates.toArray();
        cluster.forPredicates(subject, (context, predicate, objects) -> {
            if (!predicates.contains(predicate)) predicates.add(predicate);
            return false;
        }, null, session.clusterTranslator);
        return predicates.toArray();
    }

    @Override
    public byte[] getValue(int resource) throws DatabaseException {
        byte[] virtual = session.virtualGraphServerSupport.value(resource);
        if (virtual != null) return virtual;
        ClusterI cluster = clusterOf(resource);
        return cluster != null ? cluster.getValue(resource, session.clusterTranslator) : null;
    }

    @Override
    public void ceased(int thread) {
        SessionRequestManager manager = session.requestManager;
        synchronized (manager) {
            if (session.queryProvider2.isIdle()) manager.ceased(thread);
        }
    }

    /** Changes made outside a write are pushed to the database by a write of their own. */
    void wakeIfDirty() {
        if (session.writeState == null && session.clusterStream.isDirty() && session.state.isAlive())
            session.scheduleRequest(graph -> {}, null, null);
    }

}
