/*
 * Stand-in for Resource of the database API: a node of the graph.
 */
package org.daldaren.db;

public interface Resource {

    /** The resource's id in the database: its cluster id and its index in the cluster. */
    long getResourceId();

    /** Whether the resource is stored in the database rather than in a virtual graph. */
    boolean isPersistent();

}
