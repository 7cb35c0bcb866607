/*
 * Stand-in for Driver of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

import java.util.Collection;
import java.util.function.Consumer;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;

public interface Driver {

    public interface Management {
        boolean exist() throws DatabaseException;
        void delete() throws DatabaseException;
        void create() throws DatabaseException;
        void purge(Consumer<Collection<ClusterUID>> callback) throws DatabaseException;
        void shutdown() throws DatabaseException;
    }
}
