/*
 * Wraps a response so each byte written goes both to the client and into an in-memory copy, which
 * getResult decodes with the response's character encoding for the access log. The tee stream, and
 * the writer over it, are each created only once and then reused, so bytes written either way land
 * in the same copy.
 */
package com.brivitra.microservice.config.log.access;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 将响应原样写给客户端，同时保留一份副本作为访问日志的响应结果
 */
public class AccessLogHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    private ServletOutputStream outputStream;

    private PrintWriter writer;

    public AccessLogHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            ServletOutputStream original = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // The client is written first, so if that write throws, the byte is not
                    // recorded in the copy.
                    original.write(b);
                    copy.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    original.write(b, off, len);
                    copy.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    // Only the client stream needs flushing; the copy is an in-memory buffer.
                    original.flush();
                }

                @Override
                public boolean isReady() {
                    return original.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    original.setWriteListener(writeListener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // The writer encodes through the tee stream, so text written with it reaches the copy
            // too, but only once the writer flushes.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            // Pushes characters held in the writer down to the stream before the container flushes
            // its own buffer.
            writer.flush();
        }
        super.flushBuffer();
    }

    /**
     * 已写出的响应内容
     */
    public String getResult() {
        // Without this flush, text still held in the writer would be missing from the result.
        if (writer != null) {
            writer.flush();
        }
        return new String(copy.toByteArray(), Charset.forName(getCharacterEncoding()));
    }
}
