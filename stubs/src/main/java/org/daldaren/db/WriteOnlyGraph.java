/*
 * Stand-in for WriteOnlyGraph of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

public interface WriteOnlyGraph {
    <T> T getService(Class<T> api);
}
