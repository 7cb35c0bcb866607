/*
 * Stand-in for ResourceImpl of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl;

import org.daldaren.db.Resource;

public class ResourceImpl implements Resource {
    public int id;
    public ResourceImpl(Object support, int id) {
    }
    @Override
    public long getResourceId() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
    @Override
    public boolean isPersistent() {
        throw new UnsupportedOperationException("later: Clusters and the session: open a database, write and read resources, statements and values, commit, cancel, reopen");
    }
}
