/*
 * Stand-in for ProCoreException of the database server, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.server;

public class ProCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProCoreException(String message) {
        super(message);
    }

}
