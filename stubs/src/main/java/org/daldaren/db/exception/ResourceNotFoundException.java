/*
 * Stand-in for ResourceNotFoundException of the database API's exceptions: a resource that does
 * not exist, or no longer does.
 */
package org.daldaren.db.exception;

public class ResourceNotFoundException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }

    public ResourceNotFoundException(long id) {
        super("Resource " + id + " was not found.");
    }

}
