package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.service.EventSupport;

public class EventSupportImpl implements EventSupport {
    public void fireEvent(String name, Object value) {
        throw new UnsupportedOperationException("later: XSupport maintenance and test operations, and EventSupport");
    }
}
