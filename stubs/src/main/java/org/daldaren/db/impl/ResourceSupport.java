/*
 * Stand-in for ResourceSupport of the generic database engine that this backend plugs into: what
 * a resource asks of its session to know its database id.
 */
package org.daldaren.db.impl;

public interface ResourceSupport {

    long getRandomAccessId(int resourceKey);

}
