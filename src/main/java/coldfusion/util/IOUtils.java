package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Stream helpers.
 */
public class IOUtils {

    /**
     * Reads the stream to its end. The stream is left open.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Writes the stream to the file, making its folder; the stream is closed.
     */
    public static void saveFile(File file, InputStream in) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream from = in; OutputStream out = new FileOutputStream(file)) {
            out.write(toByteArray(from));
        }
    }

    public static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Reads the reader to its end and closes it; a failure gives RuntimeWrapper.
     */
    public static String toString(Reader reader) {
        StringWriter text = new StringWriter();
        char[] buffer = new char[8192];
        try (Reader from = reader) {
            for (int n; (n = from.read(buffer)) != -1;)
                text.write(buffer, 0, n);
        } catch (IOException e) {
            throw new RuntimeWrapper(e);
        }
        return text.toString();
    }
}
