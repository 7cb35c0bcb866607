/*
 * Stand-in for ServiceLocatorImpl of the generic database engine that this backend plugs into, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.db.impl;

public class ServiceLocatorImpl {
    public void dispose() {
        throw new UnsupportedOperationException("later: Session lifecycle, service modes and request timing");
    }
}
