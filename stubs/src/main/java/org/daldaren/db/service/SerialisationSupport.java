/*
 * Stand-in for SerialisationSupport of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

import org.daldaren.db.Resource;
import org.daldaren.db.ResourceSerializer;
import org.daldaren.db.exception.DatabaseException;

public interface SerialisationSupport {
    ResourceSerializer getResourceSerializer();
    int getTransientId(Resource resource) throws DatabaseException;
    int getTransientId(long randomAccessId) throws DatabaseException;
    Resource getResource(int transientId) throws DatabaseException;
}
