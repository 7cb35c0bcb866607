/*
 * Stand-in for DatabaseManager of the database server, which cannot be had here: hands out the
 * one Database object that this process keeps for each database folder.
 */
package org.daldaren.db.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.daldaren.db.Database;

public class DatabaseManager {

    // Keyed on the normalized absolute path, so that every spelling of a folder shares one
    // Database and so one set of connections and one lock.
    private static final Map<Path, Database> DATABASES = new HashMap<>();

    public static synchronized Database getDatabase(Path folder) throws ProCoreException {
        if (folder == null)
            throw new ProCoreException("No database folder was given.");
        return DATABASES.computeIfAbsent(folder.toAbsolutePath().normalize(), FolderDatabase::new);
    }

}
