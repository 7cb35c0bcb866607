/*
 * Stand-in for ReadGraph of the database API: what a read request reads through.
 */
package org.daldaren.db;

import java.util.Collection;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;

public interface ReadGraph {

    Collection<Resource> getObjects(Resource subject, Resource relation) throws DatabaseException;

    Collection<Resource> getPredicates(Resource subject) throws DatabaseException;

    /** The value of the resource, or null when it has none. */
    byte[] getValue(Resource resource) throws DatabaseException;

    /** The inverse of the relation (its object under Layer0's InverseOf), or null. */
    Resource getPossibleInverse(Resource relation) throws DatabaseException;

    <T> T syncRequest(Read<T> request) throws DatabaseException;

}
