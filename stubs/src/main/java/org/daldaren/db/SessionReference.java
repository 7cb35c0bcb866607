/*
 * Stand-in for SessionReference of the database API: names a session of the database server.
 */
package org.daldaren.db;

public interface SessionReference {

    long getSessionId();

}
