/*
 * Reads the whole request body into memory once, when the request is wrapped, so it can be read
 * repeatedly: each getInputStream call, and each getReader built on it, opens a new stream over
 * the same bytes.
 */
package coldfusion.rest.servlet;

import coldfusion.util.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is read once, when it is wrapped, and kept, so that each reader of the
 * body gets all of it.
 */
public class BufferedHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public BufferedHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // This drains the wrapped request's stream, so wrapping must come before anything else
        // reads the body.
        body = IOUtils.toByteArray(request.getInputStream());
    }

    public ServletInputStream getInputStream() {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            public boolean isFinished() {
                // An empty body counts as finished at once.
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public BufferedReader getReader() throws IOException {
        String charset = getCharacterEncoding();
        // Without a declared encoding the bytes are decoded as ISO-8859-1.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset == null ? "ISO-8859-1" : charset));
    }
}
