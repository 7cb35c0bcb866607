/*
 * The sessions that a driver has opened and not yet closed; a closing session shuts itself down
 * here.
 */
package fi.torrarex.daldaren.procore.internal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.daldaren.db.SessionManager;

public class SessionManagerImpl implements SessionManager {

    private final Set<SessionImplSocket> sessions = ConcurrentHashMap.newKeySet();

    void opened(SessionImplSocket session) {
        sessions.add(session);
    }

    public void shutdown(SessionImplSocket session, Object reason) {
        sessions.remove(session);
    }

    @Override
    public int openSessions() {
        return sessions.size();
    }

}
