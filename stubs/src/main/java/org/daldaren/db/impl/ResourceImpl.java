/*
 * Stand-in for ResourceImpl of the generic database engine that this backend plugs into: a
 * resource of a session, named by its resource key (ClusterTraitsBase); transient resources of
 * virtual graphs have negative keys.
 */
package org.daldaren.db.impl;

import org.daldaren.db.Resource;

public class ResourceImpl implements Resource {

    public final int id;
    private final ResourceSupport support;

    public ResourceImpl(ResourceSupport support, int id) {
        this.support = support;
        this.id = id;
    }

    @Override
    public long getResourceId() {
        return support.getRandomAccessId(id);
    }

    @Override
    public boolean isPersistent() {
        return id > 0;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ResourceImpl && ((ResourceImpl) object).id == id && ((ResourceImpl) object).support == support;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "#" + id;
    }

}
