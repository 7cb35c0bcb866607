/*
 * Serves the QueryControl service of one session by handing calls to the session's query processor
 * (queryProvider2), its request manager and the read graph implementation. Most methods cast the
 * graphs and resources they receive to this session's implementation types, so callers must pass
 * objects produced by this session. Flushing and collecting by request list run inside a
 * synchronous write request; a DatabaseException from it is logged, not rethrown. The scheduling
 * methods run the procedure on the calling thread, or return true to hand the work back to the
 * caller.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.Collection;

import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.RuntimeDatabaseException;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.query.QueryLoadCounters;
import org.daldaren.db.impl.query.QueryThread;
import org.daldaren.db.procedure.AsyncContextMultiProcedure;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.QueryControl;
import org.daldaren.utils.DataContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryControlImpl implements QueryControl {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryControlImpl.class);

    private final SessionImplSocket session;

    QueryControlImpl(SessionImplSocket session) {
        this.session = session;
    }

    @Override
    public boolean relyOnImmutable(ReadGraph read, Resource r) {
        // Graphs or resources of other implementations get false instead of a cast failure.
        if( read instanceof ReadGraphImpl && r instanceof ResourceImpl ) {
            return session.queryProvider2.relyOnImmutable((ReadGraphImpl) read, ((ResourceImpl)r).id);
        } else {
            return false;
        }
    }

    @Override
    public void registerInstalledResources(long[] resources) {
        session.queryProvider2.registerInstalledResources(resources);
    }

    @Override
    public void codeChanged(String ns) {
        session.queryProvider2.codeChanged(ns);
    }

    @Override
    public void codeChanged(String ns, boolean fuzzy) {
        session.queryProvider2.codeChanged(ns, fuzzy);
    }

    @Override
    public String loadCounters(boolean valueCounting) {
        // Joins the process-wide load counters with this session's entry counts, using " | " as
        // the separator.
        return QueryLoadCounters.line(valueCounting) + " | "
                + session.queryProvider2.entryCountsLine();
    }

    @Override
    public void resetLoadCounters() {
        QueryLoadCounters.reset();
    }

    @Override
    public long savesCompleted() {
        return session.queryProvider2.savesCompleted();
    }

    @Override
    public int getAmountOfQueryThreads() {
        return session.getAmountOfQueryThreads();
    }

    @Override
    public int getGraphThread(AsyncReadGraph graph) {
        // The graph argument is ignored: the index comes from the current thread's QueryThread, so
        // the caller must be running on a query thread.
        QueryThread thread = QueryThread.threadLocal.get();
        return thread.getIndex();
    }

    @Override
    public int flush() {
        final DataContainer<Integer> result = new DataContainer<>();
        try {
            // The write request gives invalidateQueries the WriteGraphImpl it needs, and result is
            // set only after the invalidation finishes inside it.
            session.syncRequest(new WriteRequest() {
                @Override
                public void perform(WriteGraph graph) throws DatabaseException {
                    session.queryProvider2.invalidateQueries((WriteGraphImpl) graph);
                    result.set(0);
                }
            });
        } catch (DatabaseException e) {
            LOGGER.error("query flush failed", e);
            throw new RuntimeDatabaseException("query flush failed", e);
        }
        return result.get();
    }

    @Override
    public int flush(ReadGraph graph) {

        // The graph is not used; a FLUSH collection runs first, and the cache size left over is
        // returned.
        session.requestManager.collectQueries(SessionRequestManager.QueryCollection.FLUSH);
        return session.queryProvider2.caches.getCurrentSize();

    }

    @Override
    public int count() {
        return session.queryProvider2.querySize();
    }

    @Override
    public void gc(ReadGraph graph, int allowedTime) {

        // The graph is not used; allowedTime only selects the gc mode of the request manager's
        // collection.
        session.requestManager.collectQueries(SessionRequestManager.QueryCollection.gc(allowedTime));

    }

    @Override
    public void gc(final Collection<ExternalRead<?>> requests) {
        try {
            // Wraps the call in a synchronous write so that cleaning runs with a write graph;
            // failures are only logged.
            session.syncRequest(new WriteRequest() {
                @Override
                public void perform(WriteGraph graph) throws DatabaseException {
                    gc(graph, requests);
                }
            });
        } catch (DatabaseException e) {
            LOGGER.error("query gc failed", e);
        }
    }

    @Override
    public void gc(WriteGraph write, Collection<ExternalRead<?>> requests) {

        if( write == null ) throw new IllegalArgumentException("null WriteGraph");
        if( requests == null ) throw new IllegalArgumentException("null requests");

        // The argument checks above reject nulls before any cache entry is cleaned.
        session.queryProvider2.clean(requests);

    }

    @Override
    public void invalidateQueries(WriteGraph write) {
        session.queryProvider2.invalidateQueries((WriteGraphImpl)write);
    }

    @Override
    public boolean scheduleByCluster(AsyncReadGraph graph, Resource resource, AsyncMultiProcedure<Resource> procedure) {

        ReadGraphImpl impl = (ReadGraphImpl)graph;
        ResourceImpl res = (ResourceImpl)resource;

        // Bits 16 and up of the resource id, masked by THREAD_MASK, pick the thread; for id
        // 0x00030005 the shift gives 3 before masking.
        int targetThread = (res.id >>> 16) & session.queryProvider2.THREAD_MASK;

        // Thread 0: leave the execution to the caller.
        if( targetThread == 0 )
            return true;

        // Any thread other than 0 runs the procedure here, synchronously and with the original
        // resource, and false tells the caller it is done.
        procedure.execute(impl, resource);
        return false;

    }

    @Override
    public <C> boolean scheduleByCluster(AsyncReadGraph graph, Resource resource, C context, AsyncContextMultiProcedure<C,Resource> procedure) {

        ReadGraphImpl impl = (ReadGraphImpl)graph;
        ResourceImpl res = (ResourceImpl)resource;

        // Uses the same id-to-thread rule as the overload without a context; the context is passed
        // through to the procedure unchanged.
        int targetThread = (res.id >>> 16) & session.queryProvider2.THREAD_MASK;

        // Thread 0: leave the execution to the caller.
        if( targetThread == 0 )
            return true;

        procedure.execute(impl, context, resource);
        return false;

    }

    @Override
    public void schedule(AsyncReadGraph graph, int targetThread, ControlProcedure procedure) {

        // targetThread is ignored; the procedure runs at once on the calling thread.
        ReadGraphImpl impl = (ReadGraphImpl)graph;
        procedure.execute(impl);

    }

    @Override
    public ReadGraph getIndependentGraph(ReadGraph graph) {
        ReadGraphImpl impl = (ReadGraphImpl)graph;
        // The graph returned has a null parent, so hasParentRequest answers false for it; the
        // barrier of the caller's graph is decremented before the result is returned.
        impl.processor.independentRead(impl);
        ReadGraphImpl result = impl.withParent(null, null, false);
        impl.asyncBarrier.dec();
        return result;
    }

    @Override
    public <T> T syncRequestIndependent(ReadGraph graph, Read<T> procedure)
            throws DatabaseException {
        
        ReadGraphImpl impl = (ReadGraphImpl)graph;
        impl.processor.independentRead(impl);
        ReadGraphImpl independent = impl.withParent(null, null, false);
        try {
            return independent.syncRequest(procedure);
        } finally {
            // The caller's graph, counted by independentRead, is decremented in finally, so the
            // barrier is released even when the request throws.
            impl.asyncBarrier.dec();
        }
    }

    @Override
    public boolean hasParentRequest(ReadGraph graph) {
        ReadGraphImpl impl = (ReadGraphImpl)graph;
        // True exactly when the graph has a parent request.
        if(impl.parent != null) {
            return true;
        } else {
            return false;
        }
    }

}
