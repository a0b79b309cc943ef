/*
 * Contract for reading candidate session ids from a request, writing a chosen id into the
 * response, and expiring the session for a request and response pair.
 */
package com.brivitra.microservice.session.web.http;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpSessionIdResolver {

    List<String> resolveSessionIds(HttpServletRequest request);

    void setSessionId(HttpServletRequest request, HttpServletResponse response,
                      String sessionId);

    void expireSession(HttpServletRequest request, HttpServletResponse response);
}
