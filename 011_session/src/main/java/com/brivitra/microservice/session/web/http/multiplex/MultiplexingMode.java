/*
 * Lists multiplexing modes; URL path pattern matching is the only one.
 */
package com.brivitra.microservice.session.web.http.multiplex;

public enum MultiplexingMode {
    URL_PATH_PATTERN;
}
