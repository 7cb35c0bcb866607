/*
 * Stand-in for TimeoutException of the database API's exceptions, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.exception;

public class TimeoutException extends DatabaseException {
    public TimeoutException(String message) {
        super(message);
    }
}
