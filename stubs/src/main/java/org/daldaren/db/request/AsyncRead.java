/*
 * Stand-in for AsyncRead of the database API's requests, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.request;

public interface AsyncRead<Result> {
}
