/*
 * Stand-in for AsyncReadGraph of the database API, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db;

public interface AsyncReadGraph {
}
