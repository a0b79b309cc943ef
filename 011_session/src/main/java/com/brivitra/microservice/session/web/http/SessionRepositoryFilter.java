/*
 * Wraps each request so getSession reads and creates sessions through the repository instead of
 * the container, with the id resolver finding and setting the session id. Each request caches one
 * HttpSessionWrapper, which adds a per-request suffix to attribute names, so requests with
 * different suffixes that share one session see separate attributes. After the chain returns or
 * throws, the session is saved unless it was invalidated.
 */
package com.brivitra.microservice.session.web.http;

import com.brivitra.microservice.session.Session;
import com.brivitra.microservice.session.SessionRepository;
import com.brivitra.microservice.session.web.http.multiplex.SingleTerminalMultiplexer;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 包装请求，使getSession()返回由SessionRepository保存的会话；请求结束时保存会话
 */
public class SessionRepositoryFilter<S extends Session> extends OncePerRequestFilter {

    private final SessionRepository<S> sessionRepository;

    private final HttpSessionIdResolver httpSessionIdResolver;

    /**
     * 可为null，此时属性名不加后缀
     */
    private final SingleTerminalMultiplexer multiplexer;

    public SessionRepositoryFilter(SessionRepository<S> sessionRepository, HttpSessionIdResolver httpSessionIdResolver,
                                   SingleTerminalMultiplexer multiplexer) {
        this.sessionRepository = sessionRepository;
        this.httpSessionIdResolver = httpSessionIdResolver;
        this.multiplexer = multiplexer;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        SessionRepositoryRequestWrapper wrappedRequest = new SessionRepositoryRequestWrapper(request, response);
        try {
            filterChain.doFilter(wrappedRequest, response);
        } finally {
            // This runs in finally so the session is saved even when the chain throws; without it,
            // a session created by MapSessionRepository would never be stored.
            wrappedRequest.commitSession();
        }
    }

    private final class SessionRepositoryRequestWrapper extends HttpServletRequestWrapper {

        private final HttpServletResponse response;

        /**
         * Null until getSession first succeeds, then reused for the rest of the request unless it
         * has been invalidated.
         */
        private HttpSessionWrapper currentSession;

        private SessionRepositoryRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
            super(request);
            this.response = response;
        }

        @Override
        public HttpSession getSession() {
            return getSession(true);
        }

        @Override
        public HttpSession getSession(boolean create) {
            if (currentSession != null && !currentSession.invalidated) {
                return currentSession;
            }
            S session = null;
            // Tries each id from the resolver in order and keeps the first one the repository
            // finds; an unknown or expired id yields null, and the next id is tried.
            for (String sessionId : httpSessionIdResolver.resolveSessionIds(this)) {
                session = sessionRepository.findById(sessionId);
                if (session != null) {
                    break;
                }
            }
            boolean isNew = session == null;
            if (isNew) {
                // When no stored session exists, getSession(false) returns null and creates
                // nothing, as the servlet API requires.
                if (!create) {
                    return null;
                }
                session = sessionRepository.createSession();
                // The new id is written to the response right away, because the response may
                // already be committed before the filter's finally block runs.
                httpSessionIdResolver.setSessionId(this, response, session.getId());
            }
            // The access time is stamped on every lookup, so expiry counts from the last request
            // that opened the session, and the new time is stored at commit.
            session.setLastAccessedTime(System.currentTimeMillis());
            // The suffix is fixed for the whole request; with no multiplexer it is empty, and
            // attribute names pass through unchanged.
            String suffix = multiplexer == null ? "" : multiplexer.getCurrentSessionAttrKeySuffix(this);
            currentSession = new HttpSessionWrapper(session, isNew, suffix, this);
            return currentSession;
        }

        private void commitSession() {
            // Skipping an invalidated session keeps commit from writing back a session that
            // invalidate has already deleted.
            if (currentSession != null && !currentSession.invalidated) {
                sessionRepository.save(currentSession.session);
            }
        }
    }

    private final class HttpSessionWrapper implements HttpSession {

        private final S session;

        private final boolean isNew;

        /**
         * 属性名后缀，由SingleTerminalMultiplexer按请求给出
         */
        private final String suffix;

        private final SessionRepositoryRequestWrapper request;

        /**
         * Set by invalidate; it makes getSession look the session up again and makes commitSession
         * skip saving.
         */
        private boolean invalidated;

        private HttpSessionWrapper(S session, boolean isNew, String suffix, SessionRepositoryRequestWrapper request) {
            this.session = session;
            this.isNew = isNew;
            this.suffix = suffix;
            this.request = request;
        }

        @Override
        public long getCreationTime() {
            return session.getCreationTime();
        }

        @Override
        public String getId() {
            return session.getId();
        }

        @Override
        public long getLastAccessedTime() {
            return session.getLastAccessedTime();
        }

        @Override
        public ServletContext getServletContext() {
            return request.getServletContext();
        }

        @Override
        public void setMaxInactiveInterval(int interval) {
            session.setMaxInactiveInterval(interval);
        }

        @Override
        public int getMaxInactiveInterval() {
            return session.getMaxInactiveInterval();
        }

        @Override
        @Deprecated
        public HttpSessionContext getSessionContext() {
            return null;
        }

        @Override
        public Object getAttribute(String name) {
            // Attributes are stored under the name plus the suffix, so with suffix "_a" the key
            // "user" is kept as "user_a".
            return session.getAttribute(name + suffix);
        }

        @Override
        @Deprecated
        public Object getValue(String name) {
            return getAttribute(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            // Keeps only stored names that end in the suffix and strips it, so "user_a" is listed
            // as "user"; an empty suffix matches every name and returns them all unchanged.
            return Collections.enumeration(session.getAttributeNames().stream().filter(name -> name.endsWith(suffix))
                    .map(name -> name.substring(0, name.length() - suffix.length())).collect(Collectors.toList()));
        }

        @Override
        @Deprecated
        public String[] getValueNames() {
            return Collections.list(getAttributeNames()).toArray(new String[0]);
        }

        @Override
        public void setAttribute(String name, Object value) {
            session.setAttribute(name + suffix, value);
        }

        @Override
        @Deprecated
        public void putValue(String name, Object value) {
            setAttribute(name, value);
        }

        @Override
        public void removeAttribute(String name) {
            session.removeAttribute(name + suffix);
        }

        @Override
        @Deprecated
        public void removeValue(String name) {
            removeAttribute(name);
        }

        @Override
        public void invalidate() {
            // The flag is set first so the cached wrapper is no longer returned. The repository
            // entry is then removed and the cookie expired, so a later getSession in the same
            // request finds nothing under the old id and starts a new session.
            invalidated = true;
            sessionRepository.deleteById(session.getId());
            httpSessionIdResolver.expireSession(request, request.response);
        }

        @Override
        public boolean isNew() {
            // True only for the request in which getSession created the session.
            return isNew;
        }
    }
}
