/*
 * Stand-in for ReadGraph of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

import java.util.Collection;

public interface ReadGraph {
    Resource getPossibleInverse(Resource relation);
    Collection<Resource> getObjects(Resource subject, Resource relation);
}
