/*
 * Stand-in for XSupport of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import java.util.Collection;
import java.util.Map;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.WriteGraph;
import org.daldaren.db.WriteOnlyGraph;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.utils.datastructures.Pair;

public interface XSupport {
    void corruptPageTableAndDie() throws DatabaseException;
    void corruptCluster(Resource r) throws DatabaseException;
    int corruptClusterTable(long clusterId) throws DatabaseException;
    void flushCluster(Resource r) throws ServiceException;
    void breakConnection() throws DatabaseException;
    void setClusterStreamOff(boolean setOff) throws DatabaseException;
    int clearMetadataCache() throws DatabaseException;
    <T> void commitAndContinue(WriteOnlyGraph wograph, WriteTraits wtraits);
    boolean getImmutable(Resource resource) throws DatabaseException;
    void setImmutable(Resource resource, boolean immutable) throws DatabaseException;
    void setServiceMode(boolean allow, boolean create);
    Pair<Boolean,Boolean> getServiceMode();
    void setInstalledResources(long[] resourceIds);
    boolean isInstalled(long resourceId);
    long repairInstalledInverses() throws DatabaseException;
    long rebuildInverseOverlay() throws DatabaseException;
    void importedInverseDropped(Resource object, Resource inverse, Resource subject);
    boolean hasImportedInverses();
    int applyImportedInverses(WriteGraph graph) throws DatabaseException;
    Map<String,Long> immutableInverseCounters();
    Resource convertDelayedResourceToResource(Resource resource);
    String execute(String command) throws DatabaseException;
    void testCluster(Session session) throws DatabaseException;
    ClusterUID[] listClusters() throws DatabaseException;
    void deleteCluster(ClusterUID clusterUID) throws DatabaseException;
    boolean rolledback();
    boolean isClusterLoaded(ClusterUID clusterUID) throws DatabaseException;
    void saveQueries() throws DatabaseException;
    WriteTraits getWriteRequest(ReadGraph graph) throws DatabaseException;
    void snapshot() throws DatabaseException;
    void invalidateRequests(WriteOnlyGraph graph, Collection<Resource> resources);
}
