/*
 * Stand-in for RecordedCommitRefusedException of the database API's exceptions: the database
 * refused a commit that the session had recorded.
 */
package org.daldaren.db.exception;

public class RecordedCommitRefusedException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public RecordedCommitRefusedException(String message) {
        super(message);
    }

}
