/*
 * Stand-in for ExternalRead of the database API's requests, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.request;

public interface ExternalRead<Result> {
}
