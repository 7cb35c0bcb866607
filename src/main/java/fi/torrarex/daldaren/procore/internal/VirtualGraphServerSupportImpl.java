/*
 * The session's virtual graphs: the transient graphs that provide statements, and the resource
 * keys that have virtual statements.
 */
package fi.torrarex.daldaren.procore.internal;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daldaren.db.impl.TransientGraph;
import org.daldaren.db.service.ClusterUID;

public class VirtualGraphServerSupportImpl {

    public final TIntSet virtuals = new TIntHashSet();
    public final Collection<TransientGraph> providers = new CopyOnWriteArrayList<>();

    /** Removes the virtual graphs and what they marked virtual. */
    public void disposeVirtualGraphs(boolean all) {
        providers.clear();
        synchronized (virtuals) {
            virtuals.clear();
        }
    }

    public void purged(Collection<ClusterUID> dropped) {
        throw new UnsupportedOperationException("later: Purge: PurgeSupport and ProCoreManagement.purge");
    }

}
