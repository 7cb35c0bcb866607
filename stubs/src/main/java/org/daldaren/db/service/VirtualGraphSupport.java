/*
 * Stand-in for VirtualGraphSupport of the database API's services: the session's virtual graphs,
 * which writes may go into instead of the database.
 */
package org.daldaren.db.service;

import org.daldaren.db.VirtualGraph;

public interface VirtualGraphSupport {

    /** The session's in-memory virtual graph of that name, made when first asked for. */
    VirtualGraph getMemoryPersistent(String identifier);

}
