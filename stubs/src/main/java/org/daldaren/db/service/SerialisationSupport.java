/*
 * Stand-in for SerialisationSupport of the database API's services: resources to the ids that
 * outlive a session, and back.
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
    long getRandomAccessId(Resource resource) throws DatabaseException;
    Resource getResource(long randomAccessId) throws DatabaseException;
    ResourceUID getUID(Resource resource) throws DatabaseException;
    Resource getResource(ResourceUID uid) throws DatabaseException;
}
