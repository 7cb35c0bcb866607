/*
 * Stand-in for RuntimeDatabaseException of the database API's exceptions, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.exception;

public class RuntimeDatabaseException extends RuntimeException {
    public RuntimeDatabaseException(String message) {
        super(message);
    }
    public RuntimeDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
