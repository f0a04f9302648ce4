package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The writer of a page (NeoPageContext.getOut): what the page and its tags write goes straight
 * to the response's writer, which is taken at the first write. It keeps no buffer of its own.
 */
public class CFOutput extends JspWriter {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final ServletResponse response;
    private Writer writer;

    public CFOutput(ServletResponse response) {
        super(NO_BUFFER, true);
        this.response = response;
    }

    private Writer writer() throws IOException {
        if (writer == null)
            writer = response.getWriter();
        return writer;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        writer().write(cbuf, off, len);
    }

    public void write(String s, int off, int len) throws IOException {
        writer().write(s, off, len);
    }

    public void newLine() throws IOException {
        write(LINE_SEPARATOR);
    }

    public void print(boolean b) throws IOException {
        write(String.valueOf(b));
    }

    public void print(char c) throws IOException {
        write(String.valueOf(c));
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException {
        write(s);
    }

    public void print(String s) throws IOException {
        write(String.valueOf(s));
    }

    public void print(Object obj) throws IOException {
        write(String.valueOf(obj));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char x) throws IOException {
        print(x);
        newLine();
    }

    public void println(int x) throws IOException {
        print(x);
        newLine();
    }

    public void println(long x) throws IOException {
        print(x);
        newLine();
    }

    public void println(float x) throws IOException {
        print(x);
        newLine();
    }

    public void println(double x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char[] x) throws IOException {
        print(x);
        newLine();
    }

    public void println(String x) throws IOException {
        print(x);
        newLine();
    }

    public void println(Object x) throws IOException {
        print(x);
        newLine();
    }

    /**
     * Without a buffer what is written is already sent, so there is nothing to clear.
     */
    public void clear() throws IOException {
        throw new IOException("the page's output is not buffered");
    }

    public void clearBuffer() {
    }

    public void flush() throws IOException {
        if (writer != null)
            writer.flush();
    }

    public void close() throws IOException {
        if (writer != null)
            writer.close();
    }

    public int getRemaining() {
        return 0;
    }

    /**
     * Marks the start (true) or end (false) of a part of the page whose text is output as it is
     * evaluated. Pages are not evaluated here, so there is nothing to switch.
     */
    public void cfoutput(boolean on) {
    }
}
