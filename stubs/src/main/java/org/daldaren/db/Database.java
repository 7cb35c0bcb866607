/*
 * Stand-in for Database of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

import java.io.File;
import java.util.Collection;
import java.util.Properties;
import java.util.function.Consumer;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.PurgeMode;
import org.daldaren.db.service.PurgeOutcome;

public interface Database {
    File getFolder();
    boolean isFolderOk();
    void deleteFiles();
    void initFolder(Properties properties);
    void tryToStop();
    void disconnect();
    boolean refusesPurge();
    PurgeOutcome purgeDatabase(Consumer<Collection<ClusterUID>> callback);
    PurgeOutcome purgeDatabase(PurgeMode mode, Consumer<Collection<ClusterUID>> callback);

    public interface Session {
        Database getDatabase();
        <T> T clone(ClusterUID clusterUID, ClusterCreator creator) throws DatabaseException;
        void execute(String command);

        public interface ClusterChanges {
            int[] getResourceIndex();
            long[] getPredicateFirst();
            long[] getPredicateSecond();
            int[] getPredicateIndex();
            int[] getValueIndex();
        }
    }
}
