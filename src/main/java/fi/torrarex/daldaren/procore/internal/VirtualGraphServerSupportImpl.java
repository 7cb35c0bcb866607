/*
 * The session's virtual graphs: the transient graphs that provide statements, and the resource
 * keys that have virtual statements. A write made for a virtual graph writes into it here: its
 * new resources get transient (negative) keys, and the persistent resources it adds statements to
 * are marked, with their clusters, as having virtual statements.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daldaren.db.VirtualGraph;
import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.TransientGraph;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.VirtualGraphSupport;

public class VirtualGraphServerSupportImpl implements VirtualGraphSupport {

    public final TIntSet virtuals = new TIntHashSet();
    public final Collection<TransientGraph> providers = new CopyOnWriteArrayList<>();

    private final SessionImplSocket session;

    /** The next transient resource key; they count down from the lowest negative cluster key. */
    private int nextTransient = ClusterTraitsBase.createResourceKeyNoThrow(-1, 1);

    VirtualGraphServerSupportImpl(SessionImplSocket session) {
        this.session = session;
    }

    @Override
    public synchronized VirtualGraph getMemoryPersistent(String identifier) {
        for (TransientGraph graph : providers)
            if (graph.toString().equals("virtual graph " + identifier)) return graph;
        TransientGraph graph = new TransientGraph(identifier);
        providers.add(graph);
        return graph;
    }

    synchronized int newTransient() {
        return nextTransient--;
    }

    /** Records that the subject has statements in a virtual graph; they drop its cached results. */
    void statementsChanged(int subject, int predicate) {
        synchronized (virtuals) {
            virtuals.add(subject);
        }
        if (subject > 0) session.clusterTable.markVirtualByResourceKey(subject);
        session.queryProvider2.updateStatements(subject, predicate);
    }

    /** The objects that the virtual graphs hold for the subject and predicate. */
    TIntArrayList objects(int subject, int predicate) {
        TIntArrayList objects = new TIntArrayList();
        if (!hasVirtual(subject)) return objects;
        for (TransientGraph graph : providers)
            objects.add(graph.getObjects(subject, predicate));
        return objects;
    }

    TIntArrayList predicates(int subject) {
        TIntArrayList predicates = new TIntArrayList();
        if (!hasVirtual(subject)) return predicates;
        for (TransientGraph graph : providers)
            for (int p : graph.getPredicates(subject))
                if (!predicates.contains(p)) predicates.add(p);
        return predicates;
    }

    byte[] value(int resource) {
        for (TransientGraph graph : providers) {
            byte[] value = graph.getValue(resource);
            if (value != null) return value;
        }
        return null;
    }

    private boolean hasVirtual(int subject) {
        synchronized (virtuals) {
            return virtuals.contains(subject);
        }
    }

    /** Removes the virtual graphs and what they marked virtual. */
    public void disposeVirtualGraphs(boolean all) {
        providers.clear();
        synchronized (virtuals) {
            virtuals.clear();
        }
    }

    /**
     * A purge dropped these clusters: the marks on their resources go, since a key of a dropped
     * cluster names nothing any more.
     */
    public void purged(Collection<ClusterUID> dropped) {
        // The table has already forgotten the clusters and keeps only the key each had; 0 is a
        // cluster this session never gave a key, so nothing here can have marked it.
        TIntHashSet keys = new TIntHashSet();
        for (ClusterUID uid : dropped) {
            int key = session.clusterTable.purgedClusterKey(uid.second);
            if (key != 0) keys.add(key);
        }
        if (keys.isEmpty()) return;
        synchronized (virtuals) {
            for (TIntIterator it = virtuals.iterator(); it.hasNext(); )
                if (keys.contains(ClusterTraitsBase.getClusterKeyFromResourceKeyNoThrow(it.next())))
                    it.remove();
        }
    }

}
