/*
 * Stand-in for ChangeSet of the database API: the changes that one write made.
 */
package org.daldaren.db;

public interface ChangeSet {

    boolean isEmpty();

}
