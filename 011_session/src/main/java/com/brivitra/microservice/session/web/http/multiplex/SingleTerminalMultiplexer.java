/*
 * Contract that reports its multiplexing mode and derives a per-request suffix for session
 * attribute keys.
 */
package com.brivitra.microservice.session.web.http.multiplex;

import javax.servlet.http.HttpServletRequest;

public interface SingleTerminalMultiplexer {

    MultiplexingMode getMultiplexingMode();

    String getCurrentSessionAttrKeySuffix(HttpServletRequest request);
}
