/*
 * Carries the session id in a cookie named SESSION, scoped to the application's context path and
 * hidden from scripts.
 */
package com.brivitra.microservice.session.web.http;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 通过Cookie读写会话id，应用未提供HttpSessionIdResolver时使用
 */
public class CookieHttpSessionIdResolver implements HttpSessionIdResolver {

    private static final String COOKIE_NAME = "SESSION";

    @Override
    public List<String> resolveSessionIds(HttpServletRequest request) {
        List<String> sessionIds = new ArrayList<>();
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE_NAME.equals(cookie.getName())) {
                    // Every SESSION cookie is collected because a browser may send more than one;
                    // the filter uses the first one that finds a session.
                    sessionIds.add(cookie.getValue());
                }
            }
        }
        return sessionIds;
    }

    @Override
    public void setSessionId(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        // Max age -1 makes a browser-session cookie that is not kept after the browser closes.
        response.addCookie(createCookie(request, sessionId, -1));
    }

    @Override
    public void expireSession(HttpServletRequest request, HttpServletResponse response) {
        // Max age 0 with an empty value deletes the cookie in the browser; createCookie gives it
        // the same path, so it replaces the earlier cookie.
        response.addCookie(createCookie(request, "", 0));
    }

    private Cookie createCookie(HttpServletRequest request, String value, int maxAge) {
        Cookie cookie = new Cookie(COOKIE_NAME, value);
        cookie.setPath(request.getContextPath() + "/");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(maxAge);
        return cookie;
    }
}
