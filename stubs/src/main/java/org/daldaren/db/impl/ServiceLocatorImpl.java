/*
 * Stand-in for ServiceLocatorImpl of the generic database engine that this backend plugs into:
 * the services of a session, by the class they are asked for.
 */
package org.daldaren.db.impl;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceLocatorImpl {

    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public <T> void registerService(Class<T> api, T service) {
        services.put(api, service);
    }

    /** The service, or null when none is registered. */
    public <T> T peekService(Class<T> api) {
        return api.cast(services.get(api));
    }

    /** Forgets every service. */
    public void dispose() {
        services.clear();
    }

}
