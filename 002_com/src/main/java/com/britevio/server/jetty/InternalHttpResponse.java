/*
 * Collects a handler's output for an internal request in memory and sends it as one reply of two
 * UTF strings over the GUI socket. Data written through getOutputStream or getWriter lands in the
 * byte buffer. Closing the stream sends "T" with the buffer decoded as UTF-8, while sendError or
 * sendRedirect sends "F" with a message. The m_sent flag, checked under the object's lock, lets
 * the first of these calls win and turns every later one into a no-op. Header, cookie and
 * buffer-size calls are accepted and ignored.
 */
package com.britevio.server.jetty;

import com.britevio.shared.io.SDataOutputStream;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Response of an {@link InternalHttpRequest}: the body is collected and, when the handler closes
 * the output, sent through the GUI socket as "T" and the body text. An error is sent as "F" and
 * its message. Only one reply is sent.
 */
public class InternalHttpResponse implements HttpServletResponse {

    private final SDataOutputStream m_out;
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    private final ServletOutputStream m_stream = new BodyStream();
    private PrintWriter m_writer = null;
    /**
     * Set by the first reply and never cleared; isCommitted reports it.
     */
    private boolean m_sent = false;
    /**
     * Kept only for getStatus; the reply itself carries "T" or "F", not this code.
     */
    private int m_status = SC_OK;
    private String m_contentType = null;

    public InternalHttpResponse(SDataOutputStream out) {
        m_out = out;
    }

    /**
     * Synchronized so that two threads cannot both see m_sent false and write two replies onto the
     * shared stream.
     */
    private synchronized void reply(String status, String text) throws IOException {
        if (!m_sent) {
            m_sent = true;
            m_out.writeUTF(status);
            m_out.writeUTF(text);
        }
    }

    private class BodyStream extends ServletOutputStream {
        @Override
        public void write(int b) {
            m_body.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            m_body.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Bytes written after this reply stay in m_body and are never sent, since reply
            // ignores later calls.
            reply("T", m_body.toString(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return m_stream;
    }

    @Override
    public PrintWriter getWriter() {
        if (m_writer == null) {
            // The OutputStreamWriter buffers, so text reaches m_body only on flush or close;
            // closing the writer flushes and then closes m_stream, which sends the reply.
            m_writer = new PrintWriter(new OutputStreamWriter(m_stream, StandardCharsets.UTF_8));
        }
        return m_writer;
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        m_status = sc;
        // A null message is replaced, e.g. sendError(404) sends "F" and "Error 404".
        reply("F", msg == null ? "Error " + sc : msg);
    }

    @Override
    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    @Override
    public boolean isCommitted() {
        return m_sent;
    }

    @Override
    public void setStatus(int sc) {
        m_status = sc;
    }

    @Override
    public void setStatus(int sc, String sm) {
        m_status = sc;
    }

    @Override
    public int getStatus() {
        return m_status;
    }

    @Override
    public void setContentType(String type) {
        m_contentType = type;
    }

    @Override
    public String getContentType() {
        return m_contentType;
    }

    @Override
    public String getCharacterEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    // headers, cookies, buffering and redirects have no meaning on the GUI socket

    @Override
    public void addCookie(Cookie cookie) {
    }

    @Override
    public boolean containsHeader(String name) {
        return false;
    }

    @Override
    public String encodeURL(String url) {
        return url;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return url;
    }

    @Override
    @Deprecated
    public String encodeUrl(String url) {
        return url;
    }

    @Override
    @Deprecated
    public String encodeRedirectUrl(String url) {
        return url;
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // A redirect cannot be followed over the socket, so it becomes an error reply naming the
        // target.
        sendError(SC_NOT_IMPLEMENTED, "Redirect to " + location);
    }

    @Override
    public void setDateHeader(String name, long date) {
    }

    @Override
    public void addDateHeader(String name, long date) {
    }

    @Override
    public void setHeader(String name, String value) {
    }

    @Override
    public void addHeader(String name, String value) {
    }

    @Override
    public void setIntHeader(String name, int value) {
    }

    @Override
    public void addIntHeader(String name, int value) {
    }

    @Override
    public String getHeader(String name) {
        return null;
    }

    @Override
    public Collection<String> getHeaders(String name) {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getHeaderNames() {
        return Collections.emptyList();
    }

    @Override
    public void setCharacterEncoding(String charset) {
    }

    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public void flushBuffer() {
    }

    @Override
    public void resetBuffer() {
        // Clears only the collected body; the status and the sent flag stay as they are.
        m_body.reset();
    }

    @Override
    public void reset() {
        m_body.reset();
    }

    @Override
    public void setLocale(Locale loc) {
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }
}
