/*
 * Derives a session attribute key suffix by matching the request's servlet path against a set of
 * regular expressions, so paths that match different patterns get different suffixes.
 */
package com.brivitra.microservice.session.web.http.multiplex.url;

import com.brivitra.microservice.session.web.http.multiplex.MultiplexingMode;
import com.brivitra.microservice.session.web.http.multiplex.SingleTerminalMultiplexer;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class UrlPathPatternMultiplexer implements SingleTerminalMultiplexer {

    private final Set<Pattern> pathPatterns;

    public UrlPathPatternMultiplexer() {
        this.pathPatterns = new HashSet<>();
    }

    public UrlPathPatternMultiplexer(String... pathPatterns) {
        Set<Pattern> patterns = new HashSet<>();
        for (String patternStr: pathPatterns) {
            patterns.add(Pattern.compile(patternStr));
        }
        this.pathPatterns = patterns;
    }

    /**
     * Stores the given set as it is, without copying it.
     */
    public UrlPathPatternMultiplexer(Set<Pattern> pathPatterns) {
        this.pathPatterns = pathPatterns;
    }

    @Override
    public MultiplexingMode getMultiplexingMode() {
        return MultiplexingMode.URL_PATH_PATTERN;
    }

    @Override
    public String getCurrentSessionAttrKeySuffix(HttpServletRequest request) {
        String path = request.getServletPath();
        for (Pattern pattern: pathPatterns) {
            Matcher matcher = pattern.matcher(path);
            // matches() needs the whole servlet path to match, and the first match in set
            // iteration order decides the result.
            if (matcher.matches()) {
                // The suffix is "multiplex" followed by the hashCode of the pattern's source
                // string, which may be a negative int.
                return "multiplex" + pattern.toString().hashCode();
            }
        }
        // An empty suffix comes back when no pattern matches, as always with the no-argument
        // constructor's empty set.
        return "";
    }
}
