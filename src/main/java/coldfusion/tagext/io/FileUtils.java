package coldfusion.tagext.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * File helpers of the file tags.
 */
public class FileUtils {

    /**
     * Writes the bytes to the file, replacing what it held.
     *
     * @param mode the file's Unix mode, such as "644" (see setUnixModes); null leaves the default
     */
    public static void writeFile(String path, byte[] data, String mode) throws IOException {
        Files.write(Paths.get(path), data);
        if (mode != null)
            setUnixModes(path, Integer.parseInt(mode));
    }

    public static byte[] readBinaryFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Sets the permissions of a file from a Unix mode whose decimal digits are the octal digits
     * of owner, group and others: 600 is rw-------, 755 is rwxr-xr-x. A file system without
     * POSIX permissions gives UnsupportedOperationException.
     */
    public static void setUnixModes(String path, int mode) throws IOException {
        int bits = Integer.parseInt(String.valueOf(mode), 8);
        // the values run from OWNER_READ to OTHERS_EXECUTE, the bits of a mode from high to low
        PosixFilePermission[] all = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < all.length; i++) {
            if ((bits & (1 << (all.length - 1 - i))) != 0)
                permissions.add(all[i]);
        }
        Files.setPosixFilePermissions(Paths.get(path), permissions);
    }
}
