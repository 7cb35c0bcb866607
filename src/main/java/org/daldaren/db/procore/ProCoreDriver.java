/*
 * The start of the ProCore backend: the Driver that users ask for the management of a database
 * folder and for sessions on it.
 */
package org.daldaren.db.procore;

import java.nio.file.Path;
import java.util.Properties;

import fi.torrarex.daldaren.procore.internal.SessionImplSocket;
import fi.torrarex.daldaren.procore.internal.SessionManagerImpl;

import org.daldaren.db.Database;
import org.daldaren.db.Driver;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.server.DatabaseManager;
import org.daldaren.db.server.ProCoreException;

public class ProCoreDriver implements Driver {

    /** The sessions that this driver opened and that are not closed yet. */
    private final SessionManagerImpl sessions = new SessionManagerImpl();

    @Override
    public Management getManagement(Path folder, Properties properties) throws DatabaseException {
        try {
            return new ProCoreManagement(folder, properties);
        } catch (ProCoreException e) {
            // Callers of the Driver know only DatabaseException; the server's cause goes along.
            throw new DatabaseException("Could not manage the database in " + folder, e);
        }
    }

    /**
     * Connects to the folder's database, which must exist, and opens a session on the connection.
     */
    @Override
    public Session getSession(Path folder, Properties properties) throws DatabaseException {
        Database database;
        try {
            database = DatabaseManager.getDatabase(folder);
        } catch (ProCoreException e) {
            throw new DatabaseException("Could not open the database in " + folder, e);
        }
        return new SessionImplSocket(database.connect(), sessions);
    }

}
