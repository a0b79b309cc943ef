/*
 * Wraps a request so its body is read once, up front, and served again from memory on each
 * getInputStream or getReader call. This lets the access log and the controller both read it,
 * while multipart requests pass through uncached.
 */
package com.brivitra.microservice.config.log.access;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * 缓存请求体，使访问日志与控制器都能读取；multipart请求不缓存，访问日志记录其参数
 */
public class AccessLogHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public AccessLogHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // 先由容器解析表单参数，再缓存剩余的请求体
        request.getParameterMap();
        // A null content type does not start with multipart/, so such a body is cached; for forms
        // whose parameters were parsed just above, the copy holds whatever the container left
        // unread.
        this.body = StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/")
                ? null : StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            return super.getInputStream();
        }
        // Each call starts a new stream at the first byte of the cached body, so every reader sees
        // the full content.
        ByteArrayInputStream input = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // The data is already in memory, so the stream is ready at once and counts as
                // finished when no bytes remain.
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return input.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (body == null) {
            return super.getReader();
        }
        // With no declared request encoding, the cached bytes are decoded as UTF-8.
        String encoding = getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    }
}
