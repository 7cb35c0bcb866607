/*
 * Stand-in for ClusterDoesNotExistException of the database API's exceptions, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.exception;

public class ClusterDoesNotExistException extends DatabaseException {
    public ClusterDoesNotExistException(String message) {
        super(message);
    }
}
