/*
 * Stand-in for PurgeMode of the database API's services, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.service;

public enum PurgeMode {
    DEFAULT
}
