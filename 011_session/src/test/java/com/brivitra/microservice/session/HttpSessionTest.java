/*
 * Runs a Spring Boot app on a random port with an in-memory repository the tests can inspect and a
 * path-based multiplexer. The tests then drive it over HTTP with a hand-set SESSION cookie.
 */
package com.brivitra.microservice.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.microservice.session.config.web.http.annonation.EnableMicroserviceHttpSession;
import com.brivitra.microservice.session.web.http.multiplex.url.UrlPathPatternMultiplexer;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = HttpSessionTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class HttpSessionTest {

    @SpringBootApplication
    @EnableMicroserviceHttpSession
    @RestController
    static class App {
        /**
         * Declared as a bean so the filter configuration uses this instance instead of its own
         * fallback, which lets the tests read and alter stored sessions.
         */
        @Bean
        MapSessionRepository sessionRepository() {
            return new MapSessionRepository();
        }

        @Bean
        UrlPathPatternMultiplexer multiplexer() {
            // The tests below rely on /a/ and /b/ paths keeping separate attribute values, while
            // other paths see neither.
            return new UrlPathPatternMultiplexer("/a/.*", "/b/.*");
        }

        @GetMapping({"/put", "/a/put", "/b/put"})
        void put(HttpSession session, @RequestParam String user) {
            session.setAttribute("user", user);
        }

        @GetMapping({"/get", "/a/get", "/b/get"})
        String get(HttpSession session) {
            return session.getId() + "=" + session.getAttribute("user");
        }

        @GetMapping("/invalidate")
        void invalidate(HttpSession session) {
            session.invalidate();
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MapSessionRepository repository;

    private ResponseEntity<String> get(String path, String sessionId) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.COOKIE, "SESSION=" + sessionId);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    private String newSessionId(String path) {
        // "none" matches no stored session, so the filter creates one, and the response carries
        // its Set-Cookie header.
        String cookie = get(path, "none").getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        // Takes the text between "SESSION=" and the first ';', so "SESSION=abc; Path=/; HttpOnly"
        // gives "abc".
        return cookie.substring("SESSION=".length(), cookie.indexOf(';'));
    }

    @Test
    public void sessionIsKeptBetweenRequests() throws Exception {
        String id = newSessionId("/put?user=alice");
        assertEquals(id + "=alice", get("/get", id).getBody());

        // An access time of 0 is far more than 1800 seconds ago, so the next lookup removes the
        // session and creates a new one with a different id and no user.
        repository.findById(id).setLastAccessedTime(0);
        ResponseEntity<String> expired = get("/get", id);
        assertTrue(expired.getBody().endsWith("=null"));
        assertNotEquals(id + "=null", expired.getBody());
        assertNotNull(expired.getHeaders().getFirst(HttpHeaders.SET_COOKIE));
    }

    @Test
    public void invalidateRemovesSessionAndExpiresCookie() {
        String id = newSessionId("/put?user=bob");
        String cookie = get("/invalidate", id).getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        // The expiring cookie has an empty value and Max-Age=0, as written by expireSession.
        assertTrue(cookie, cookie.startsWith("SESSION=;") && cookie.contains("Max-Age=0"));
        assertNull(repository.findById(id));
    }

    @Test
    public void attributesAreKeptApartPerPathPattern() {
        // All three paths share one session id; only the attribute suffix differs.
        String id = newSessionId("/a/put?user=admin");
        get("/b/put?user=buyer", id);
        assertEquals(id + "=admin", get("/a/get", id).getBody());
        assertEquals(id + "=buyer", get("/b/get", id).getBody());
        // A path that matches neither pattern sees no value, even though both values live in the
        // same session.
        assertEquals(id + "=null", get("/get", id).getBody());
    }
}
