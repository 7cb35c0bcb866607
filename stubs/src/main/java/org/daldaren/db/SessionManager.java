/*
 * Stand-in for SessionManager of the database API: keeps the sessions that are open.
 */
package org.daldaren.db;

public interface SessionManager {

    int openSessions();

}
