/*
 * Stand-in for EventSupport of the database API's services: listeners of the session's events.
 */
package org.daldaren.db.service;

public interface EventSupport {

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    interface EventListener {
        void event(String name, Object value);
    }

}
