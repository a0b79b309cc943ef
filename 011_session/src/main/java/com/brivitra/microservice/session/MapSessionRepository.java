/*
 * Keeps sessions in a concurrent in-memory map keyed by id; a created session is only stored once
 * save is called, and lookups drop expired sessions as they find them.
 */
package com.brivitra.microservice.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的会话仓库，应用未提供SessionRepository时使用
 */
public class MapSessionRepository implements SessionRepository<Session> {

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    @Override
    public Session createSession() {
        return createSession(UUID.randomUUID().toString());
    }

    @Override
    public Session createSession(String sessionId) {
        return new Session(sessionId);
    }

    @Override
    public void save(Session session) {
        sessions.put(session.getId(), session);
    }

    @Override
    public Session findById(String id) {
        Session session = sessions.get(id);
        // Expiry is checked lazily here, so an expired session stays in the map until someone asks
        // for its id.
        if (session != null && session.isExpired()) {
            deleteById(id);
            return null;
        }
        return session;
    }

    @Override
    public void deleteById(String id) {
        sessions.remove(id);
    }
}
