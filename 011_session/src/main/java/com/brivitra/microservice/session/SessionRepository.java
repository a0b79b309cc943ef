/*
 * Generic contract for creating, saving, finding by id and deleting sessions of a Session subtype.
 */
package com.brivitra.microservice.session;

public interface SessionRepository <S extends Session> {

    S createSession();

    S createSession(String sessionId);

    void save(S session);

    S findById(String id);

    void deleteById(String id);
}
