package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.SessionManager;

public class SessionManagerImpl implements SessionManager {
    public void shutdown(SessionImplSocket session, Object reason) {
        throw new UnsupportedOperationException("later: Session lifecycle, service modes and request timing");
    }
}
