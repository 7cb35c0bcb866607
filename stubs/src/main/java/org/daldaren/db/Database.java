/*
 * Stand-in for Database of the database API: one database folder, as the database server keeps
 * it, and the connections (sessions) that read and write its clusters.
 */
package org.daldaren.db;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.PurgeMode;
import org.daldaren.db.service.PurgeOutcome;

public interface Database {

    File getFolder();

    /** Whether the folder holds a valid database. */
    boolean isFolderOk();

    /** Removes the database's files; a failure is logged and leaves isFolderOk() true. */
    void deleteFiles();

    /** Makes a new, empty database in the folder; a failure is logged and leaves isFolderOk() false. */
    void initFolder(Properties properties);

    void tryToStop();

    void disconnect();

    boolean refusesPurge();

    PurgeOutcome purgeDatabase(Consumer<Collection<ClusterUID>> callback);

    PurgeOutcome purgeDatabase(PurgeMode mode, Consumer<Collection<ClusterUID>> callback);

    /** A new connection to the database; it fails when the folder holds no valid database. */
    Session connect() throws DatabaseException;

    /**
     * One connection. Its writes are pending until commit(), and only its own clone() sees them
     * before that; cancel() drops them.
     */
    interface Session {

        Database getDatabase();

        long getSessionId();

        /** The newest committed revision; each commit raises it by one. */
        long getHeadRevisionId();

        /**
         * Hands the cluster's stored arrays to the creator, the pending ones of this session first.
         * A cluster that is not in the database gives ClusterDoesNotExistException.
         */
        <T> T clone(ClusterUID clusterUID, ClusterCreator creator) throws DatabaseException;

        /** A cluster id that the database has not given out before. */
        long newClusterId() throws DatabaseException;

        /** Stores a changed cluster's arrays and what changed in it, pending until commit(). */
        void updateCluster(ClusterUID clusterUID, long[] longs, int[] ints, byte[] bytes, ClusterChanges changes) throws DatabaseException;

        /** Makes the pending updates the new head revision and returns its id. */
        long commit() throws DatabaseException;

        /** Drops the pending updates. */
        void cancel();

        /**
         * Told, on the committing thread and outside the database's lock, of each commit that another
         * connection makes: the revision it made and the clusters it changed.
         */
        void setCommitListener(BiConsumer<Long, ClusterUID[]> listener);

        /** Every cluster that the database holds. */
        ClusterUID[] listClusters() throws DatabaseException;

        /** What the commit that made the given revision changed in the cluster. */
        ClusterChanges getClusterChanges(ClusterUID clusterUID, long changeSetId) throws DatabaseException;

        /** Runs a server command: "" answers that the server is alive, "status" and "snapshot" ... */
        String execute(String command) throws DatabaseException;

        /** Whether opening the database rolled back what an unclean end left uncommitted. */
        boolean rolledback();

        void close();

        /**
         * Parallel arrays: statement i changed at resource index getResourceIndex()[i], under the
         * predicate of cluster (getPredicateFirst()[i], getPredicateSecond()[i]) and index
         * getPredicateIndex()[i]; the value of each resource index in getValueIndex() changed.
         */
        interface ClusterChanges {
            int[] getResourceIndex();
            long[] getPredicateFirst();
            long[] getPredicateSecond();
            int[] getPredicateIndex();
            int[] getValueIndex();
        }
    }
}
