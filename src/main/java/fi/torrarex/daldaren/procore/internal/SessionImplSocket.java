package fi.torrarex.daldaren.procore.internal;

import gnu.trove.set.TLongSet;
import java.util.Collection;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import org.daldaren.db.ChangeSet;
import org.daldaren.db.Resource;
import org.daldaren.db.ResourceSerializer;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.ServiceException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ClusterSupport;
import org.daldaren.db.impl.ServiceLocatorImpl;
import org.daldaren.db.impl.graph.WriteGraphImpl;
import org.daldaren.db.impl.graph.WriteSupport;
import org.daldaren.db.impl.query.QueryProcessor;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.request.Read;
import org.daldaren.db.request.WriteTraits;
import org.daldaren.db.service.ClusterSetsSupport;
import org.daldaren.db.service.ClusterUID;

public class SessionImplSocket {
    public State state;
    public SessionRequestManager requestManager;
    public ServiceModes serviceModes;
    public int serviceMode;
    public ImmutableInverses immutableInverses;
    public ClusterSetAudit clusterSetAudit;
    public LifecycleSupportImpl lifecycleSupport;
    public ClusterTable clusterTable;
    public ClusterSupport clusterTranslator;
    public ClusterStream clusterStream;
    public ClusterSetsSupport clusterSetsSupport;
    public GraphSession graphSession;
    public QueryProcessor queryProvider2;
    public QuerySupportImpl querySupport;
    public SessionImplSocket.ResourceSerializerImpl resourceSerializer;
    public Object resourceSupport;
    public WriteSupport writeSupport;
    public VirtualGraphServerSupportImpl virtualGraphServerSupport;
    public SessionManagerImpl sessionManagerImpl;
    public ServiceLocatorImpl serviceLocator;
    public ClientChangesImpl clientChanges;
    public WriteState<?> writeState;
    public WriteStateBase delayedWriteState;
    public boolean dirtyPrimitives;
    public int flushCounter;
    public boolean writeOnly;
    public TLongSet immutableCreatedClusters;
    public Object defaultClusterSet;
    public Object user;
    public QueryProcessor getQueryProvider2() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public ClusterTable getClusterTable() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public int getAmountOfQueryThreads() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public <T> T getService(Class<T> api) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public <T> T peekService(Class<T> api) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public <T> void registerService(Class<T> api, T service) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Resource getResource(int transientId) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Resource getResource(int resourceIndex, long clusterId) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public Resource getResourceByKey(int resourceKey) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public boolean containsClusterSet(Resource r) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public long[] checkImmutableClusterSets(long[] owners) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public ClusterI writeClusterOf(int resourceKey) throws SessionImplSocket.WriteClusterFailure {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void onClusterLoaded(ClusterImpl cluster, boolean refreshed) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void purged(Collection<ClusterUID> purged) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void incAsync() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void decAsync() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void assertAlive() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public <T> T syncRequest(Read<T> request) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void syncRequest(WriteRequest request) throws DatabaseException {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void scheduleRequest(WriteRequest request, Consumer<DatabaseException> callback, Semaphore notify) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void handleUpdatesAndMetadata(WriteGraphImpl graph, boolean b) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void removeTemporaryData() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void printDiagnostics() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireStartReadTransaction() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireFinishReadTransaction() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireStartWriteTransaction() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireFinishWriteTransaction() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireMetadataListeners(WriteGraphImpl graph, ClientChangesImpl changes) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireReactionsToCommit(WriteGraphImpl graph, ChangeSet changeSet) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireReactionsToSynchronize(ClientChangesImpl changes) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public void fireSessionVariableChange(String variable) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    public static void fireListeners(WriteTraits request, Runnable action) {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }

    public class ResourceSerializerImpl implements ResourceSerializer {
        public long createRandomAccessId(int id) throws DatabaseException {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        public Resource getResource(long randomAccessId) {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        public int getTransientId(Resource resource) {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        public int getTransientId(long randomAccessId) {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
    }

    public static class TaskHelper {
        public WriteTraits writeTraits;
        public Semaphore sema;
        public Object proc;
        public TaskHelper(String name) {
        }
    }

    public static class WriteClusterFailure extends DatabaseException {
    }

    public static class WriteOnlySupport implements WriteSupport {
        @Override
        public void flushCluster() {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        @Override
        public void flushCluster(Resource r) throws ServiceException {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        @Override
        public void gc() {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        @Override
        public void clearMetadata() {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        @Override
        public boolean writeOnly() {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
        @Override
        public boolean overlaysImmutableInverse(Resource subject, Resource inverse, Resource object) {
            throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
        }
    }
}
