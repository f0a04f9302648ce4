/*
 * Writes go straight to the wrapped stream, through a lazily made ServletOutputStream or a
 * PrintWriter. Status, headers, content type, locale and buffer size are only kept in memory for
 * later reads; nothing is sent or committed. Both getOutputStream and getWriter may be used on one
 * response, and both end in the same stream. Headers keep a list of values per name, filled by
 * addHeader and replaced by setHeader.
 */
package coldfusion.cfc;

import coldfusion.util.CaseInsensitiveMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a call the server makes itself, with no HTTP request behind it (see
 * DummyHttpServletRequest): what is written goes to the given stream, and status, headers and
 * content type are kept for whoever reads them.
 */
public class DummyHttpServletResponse implements HttpServletResponse {

    /**
     * Supplied by the caller and never closed here.
     */
    private final OutputStream out;
    /**
     * Each header name maps to its values in the order they were added.
     */
    private final CaseInsensitiveMap<List<String>> headers = new CaseInsensitiveMap<List<String>>();
    /**
     * 200 unless changed by setStatus, sendError or sendRedirect.
     */
    private int status = SC_OK;
    /**
     * Read only when the writer is first made.
     */
    private String characterEncoding = "UTF-8";
    private String contentType;
    private Locale locale = Locale.getDefault();
    /**
     * Only stored and returned; no buffering is done.
     */
    private int bufferSize;
    private PrintWriter writer;
    private ServletOutputStream outputStream;

    public DummyHttpServletResponse(OutputStream out) {
        this.out = out;
    }

    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            // Made on first use and reused; each write passes straight to the wrapped stream,
            // isReady is always true and a write listener is ignored.
            outputStream = new ServletOutputStream() {
                public void write(int b) throws IOException {
                    out.write(b);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener writeListener) {
                }
            };
        }
        return outputStream;
    }

    /**
     * A writer over the stream in the response's character encoding.
     */
    public PrintWriter getWriter() throws IOException {
        // The encoding is fixed at the first call, so a later setCharacterEncoding does not affect
        // this writer; an unknown encoding name throws UnsupportedEncodingException.
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(out, characterEncoding));
        return writer;
    }

    public void flushBuffer() throws IOException {
        // The writer is flushed first so its buffered characters reach the stream before the
        // stream itself is flushed.
        if (writer != null)
            writer.flush();
        out.flush();
    }

    public void setStatus(int sc) {
        status = sc;
    }

    public void setStatus(int sc, String sm) {
        // The message is dropped; only the code is kept.
        status = sc;
    }

    public int getStatus() {
        return status;
    }

    public void sendError(int sc, String msg) {
        // Only the status changes; no error page is written.
        status = sc;
    }

    public void sendError(int sc) {
        status = sc;
    }

    public void sendRedirect(String location) {
        // Status 302 with the location stored as given, not made absolute.
        status = SC_FOUND;
        setHeader("Location", location);
    }

    public void setHeader(String name, String value) {
        // Removing first leaves exactly one value for the name.
        headers.remove(name);
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null)
            headers.put(name, values = new ArrayList<String>());
        values.add(value);
    }

    public void setDateHeader(String name, long date) {
        // Stored as epoch milliseconds in text, for example 0 becomes "0", not an HTTP date.
        setHeader(name, String.valueOf(date));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, String.valueOf(date));
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    public String getHeader(String name) {
        List<String> values = headers.get(name);
        // The first value added, for example "a" after adding "a" and then "b".
        return values == null ? null : values.get(0);
    }

    public Collection<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        // Gives the live list, so changing it changes the stored header.
        return values == null ? Collections.<String>emptyList() : values;
    }

    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    public void addCookie(Cookie cookie) {
        // Only name=value is stored; path, domain and age are dropped.
        addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());
    }

    public void setContentType(String type) {
        // Kept both as a field and as a header; a charset inside the type is not parsed.
        contentType = type;
        setHeader("Content-Type", type);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentLength(int len) {
        // Stored as text, for example 42 becomes "42".
        setIntHeader("Content-Length", len);
    }

    public void setContentLengthLong(long len) {
        setHeader("Content-Length", String.valueOf(len));
    }

    public void setCharacterEncoding(String charset) {
        // Has no effect on a writer already made.
        characterEncoding = charset;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setLocale(Locale loc) {
        locale = loc;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Nothing is sent anywhere, so the response is never committed.
     */
    public boolean isCommitted() {
        return false;
    }

    /**
     * Clears status and headers; what was written stays in the stream.
     */
    public void reset() {
        // Encoding, locale and buffer size are left as they were.
        status = SC_OK;
        headers.clear();
        contentType = null;
    }

    /**
     * Nothing to discard, since writes are not buffered here.
     */
    public void resetBuffer() {
    }

    public String encodeURL(String url) {
        // URLs come back unchanged, as there is no session id to add.
        return url;
    }

    public String encodeRedirectURL(String url) {
        return url;
    }

    public String encodeUrl(String url) {
        return url;
    }

    public String encodeRedirectUrl(String url) {
        return url;
    }
}
