/*
 * The session's virtual graphs: the transient graphs that provide statements, and the resource
 * keys that have virtual statements.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daldaren.db.impl.ClusterTraitsBase;
import org.daldaren.db.impl.TransientGraph;
import org.daldaren.db.service.ClusterUID;

public class VirtualGraphServerSupportImpl {

    public final TIntSet virtuals = new TIntHashSet();
    public final Collection<TransientGraph> providers = new CopyOnWriteArrayList<>();

    private final SessionImplSocket session;

    VirtualGraphServerSupportImpl(SessionImplSocket session) {
        this.session = session;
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
