/*
 * Stand-in for DatabaseManager of the database server, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.server;

import java.nio.file.Path;
import org.daldaren.db.Database;

public class DatabaseManager {
    public static Database getDatabase(Path folder) throws ProCoreException {
        throw new UnsupportedOperationException("later: The database server stand-in, the driver and folder management: create, exist, delete, shutdown");
    }
}
