/*
 * Stand-in for WriteOnlyGraph of the database API: a graph that is written to.
 */
package org.daldaren.db;

public interface WriteOnlyGraph {

    /** The graph itself when it is an instance of the class, or null. */
    <T> T getService(Class<T> api);

}
