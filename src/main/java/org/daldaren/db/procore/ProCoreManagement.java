/*
 * Carries out Driver.Management for a ProCore database folder by delegating to the Database found
 * for that folder. create() and delete() check isFolderOk() afterwards and turn a silent failure
 * into a DatabaseException.
 */
package org.daldaren.db.procore;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;
import java.util.function.Consumer;

import org.daldaren.db.Database;
import org.daldaren.db.Driver;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.server.DatabaseManager;
import org.daldaren.db.server.ProCoreException;
import org.daldaren.db.service.ClusterUID;
import org.daldaren.db.service.PurgeOutcome;

class ProCoreManagement implements Driver.Management {
    
    private final Database db;
    private final Properties properties;
    
    ProCoreManagement(Path dbFolder, Properties properties) throws ProCoreException {
        // The Database is looked up once, when this object is made. The properties are kept until
        // create() uses them.
        db = DatabaseManager.getDatabase(dbFolder);
        this.properties = properties;
    }

    @Override
    public boolean exist() throws DatabaseException {
        return db.isFolderOk();
    }

    @Override
    public void delete() throws DatabaseException {
        db.deleteFiles();
        if (exist())
            throw new DatabaseException("Failed to delete database. folder=" + db.getFolder());
    }

    @Override
    public void create() throws DatabaseException {
        db.initFolder(properties);
        if (!exist())
            throw new DatabaseException("Failed to create ProCore database. folder=" + db.getFolder());
    }

    @Override
    public void purge(Consumer<Collection<ClusterUID>> callback) throws DatabaseException {
        PurgeOutcome outcome = db.purgeDatabase(callback);
        // A purge that did not commit is reported with the outcome's text and its cause.
        if (!outcome.isCommitted())
            throw new DatabaseException(outcome.toString(), outcome.cause);
    }

    @Override
    public void shutdown() throws DatabaseException {
        // The database is asked to stop before the connection is closed.
        db.tryToStop();
        db.disconnect();
    }

}
