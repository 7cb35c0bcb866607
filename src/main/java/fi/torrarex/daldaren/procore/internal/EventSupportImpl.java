/*
 * The session's events: each event fired is told to the listeners added, in the order they were
 * added.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.concurrent.CopyOnWriteArrayList;

import org.daldaren.db.service.EventSupport;

public class EventSupportImpl implements EventSupport {

    private final CopyOnWriteArrayList<EventSupport.EventListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(EventSupport.EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventSupport.EventListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(String name, Object value) {
        for (EventSupport.EventListener listener : listeners)
            listener.event(name, value);
    }

}
