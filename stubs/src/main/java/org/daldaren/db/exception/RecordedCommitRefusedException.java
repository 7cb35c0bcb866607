/*
 * Stand-in for RecordedCommitRefusedException of the database API's exceptions, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.exception;

public class RecordedCommitRefusedException extends DatabaseException {
}
