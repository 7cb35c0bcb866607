/*
 * Provides the QueryDebug service for a session. Every getParents overload throws
 * UnsupportedOperationException, so callers cannot look up the parent cache entries of any request
 * kind through it.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.Set;

import org.daldaren.db.impl.query.CacheEntry;
import org.daldaren.db.impl.service.QueryDebug;
import org.daldaren.db.request.AsyncMultiRead;
import org.daldaren.db.request.AsyncRead;
import org.daldaren.db.request.MultiRead;
import org.daldaren.db.request.Read;

public class QueryDebugImpl implements QueryDebug {
    
    private final SessionImplSocket session;
    
    QueryDebugImpl(SessionImplSocket session) {
        this.session = session;
    }

    /**
     * Throws for any argument, null included, before looking at it; the same holds for all four
     * request kinds.
     */
    public Set<CacheEntry> getParents(AsyncRead<?> request) {
        throw new UnsupportedOperationException();
    }

    public Set<CacheEntry> getParents(AsyncMultiRead<?> request) {
        throw new UnsupportedOperationException();
    }

    public Set<CacheEntry> getParents(Read<?> request) {
        throw new UnsupportedOperationException();
    }

    public Set<CacheEntry> getParents(MultiRead<?> request) {
        throw new UnsupportedOperationException();
    }

}
