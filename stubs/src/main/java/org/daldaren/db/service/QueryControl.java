/*
 * Stand-in for QueryControl of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import java.util.Collection;
import org.daldaren.db.AsyncReadGraph;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.AsyncContextMultiProcedure;
import org.daldaren.db.procedure.AsyncMultiProcedure;
import org.daldaren.db.request.ExternalRead;
import org.daldaren.db.request.Read;

public interface QueryControl {
    boolean relyOnImmutable(ReadGraph read, Resource r);
    void registerInstalledResources(long[] resources);
    void codeChanged(String ns);
    void codeChanged(String ns, boolean fuzzy);
    String loadCounters(boolean valueCounting);
    void resetLoadCounters();
    long savesCompleted();
    int getAmountOfQueryThreads();
    int getGraphThread(AsyncReadGraph graph);
    int flush();
    int flush(ReadGraph graph);
    int count();
    void gc(ReadGraph graph, int allowedTime);
    void gc(Collection<ExternalRead<?>> requests);
    void gc(WriteGraph write, Collection<ExternalRead<?>> requests);
    void invalidateQueries(WriteGraph write);
    boolean scheduleByCluster(AsyncReadGraph graph, Resource resource, AsyncMultiProcedure<Resource> procedure);
    <C> boolean scheduleByCluster(AsyncReadGraph graph, Resource resource, C context, AsyncContextMultiProcedure<C,Resource> procedure);
    void schedule(AsyncReadGraph graph, int targetThread, QueryControl.ControlProcedure procedure);
    ReadGraph getIndependentGraph(ReadGraph graph);
    <T> T syncRequestIndependent(ReadGraph graph, Read<T> procedure) throws DatabaseException;
    boolean hasParentRequest(ReadGraph graph);

    public interface ControlProcedure {
        void execute(AsyncReadGraph graph);
    }
}
