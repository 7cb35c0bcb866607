/*
 * Stand-in for Driver of the database API: what a backend offers for a database folder, its
 * management and sessions on it.
 */
package org.daldaren.db;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;
import java.util.function.Consumer;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;

public interface Driver {

    Management getManagement(Path folder, Properties properties) throws DatabaseException;

    Session getSession(Path folder, Properties properties) throws DatabaseException;

    interface Management {
        boolean exist() throws DatabaseException;
        void delete() throws DatabaseException;
        void create() throws DatabaseException;
        void purge(Consumer<Collection<ClusterUID>> callback) throws DatabaseException;
        void shutdown() throws DatabaseException;
    }
}
