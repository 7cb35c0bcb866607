/*
 * Stand-in for RequestTimeoutException of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl.query;

public class RequestTimeoutException extends RuntimeException {
}
