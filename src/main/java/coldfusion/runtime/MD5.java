/*
 * Hashes the constructor's text with MD5 over its UTF-8 bytes; getDigest computes and keeps the
 * bytes for getStringDigest to render as hex.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a text's UTF-8 bytes.
 */
public class MD5 {

    private final String text;
    private byte[] digest;

    public MD5(String text) {
        this.text = text;
    }

    public byte[] getDigest() throws IOException {
        try {
            // Recomputed on each call.
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return digest;
    }

    /**
     * The digest getDigest made, as upper-case hex.
     */
    public String getStringDigest() {
        StringBuilder hex = new StringBuilder();
        // getDigest must run first, as only it sets digest; each byte, masked to 0-255, gives two
        // digits, so -1 gives FF.
        for (byte b : digest)
            hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }
}
