package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
}
