/*
 * Stand-in for InvalidClusterException of the database API's exceptions, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.exception;

public class InvalidClusterException extends DatabaseException {
    public InvalidClusterException(String message) {
        super(message);
    }
}
