/*
 * Stand-in for ClusterCreator of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.ClusterUID;

public interface ClusterCreator {
    <T> T create(ClusterUID uid, byte[] bytes, int[] ints, long[] longs) throws DatabaseException;
}
