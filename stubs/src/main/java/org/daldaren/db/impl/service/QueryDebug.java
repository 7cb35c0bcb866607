/*
 * Stand-in for QueryDebug of the generic database engine that this backend plugs into: questions
 * about the query cache, for debugging.
 */
package org.daldaren.db.impl.service;

import java.util.Set;

import org.daldaren.db.impl.query.CacheEntry;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.Read;

public interface QueryDebug {

    /** The cache entries that the request's result is read by. */
    Set<CacheEntry> getParents(AsyncRead<?> request);

    Set<CacheEntry> getParents(AsyncMultiRead<?> request);

    Set<CacheEntry> getParents(Read<?> request);

    Set<CacheEntry> getParents(MultiRead<?> request);

}
