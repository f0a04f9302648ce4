package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The built-in functions of pages that the server's Java code calls.
 */
public class CFPage {

    private static final String BASE64 = "Base64";

    /**
     * The elements of the array as text, joined with commas.
     */
    public static String ArrayToList(List array) {
        return Array.ArrayToList(array, ",");
    }

    /**
     * A triple DES key made from a seed, in Base64: the first 24 bytes of the SHA-256 digest of
     * its UTF-8 bytes. The same seed gives the same key.
     */
    public static String generate3DesKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 24));
        } catch (GeneralSecurityException e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text with the key (in Base64) and the JCE algorithm, such
     * as "DESede" or "AES/CBC/PKCS5Padding". A mode that needs an initialization vector gets a
     * random one, written before the encrypted bytes. The result is in the encoding, which is
     * "Base64".
     */
    public static String Encrypt(String text, String key, String algorithm, String encoding) {
        checkEncoding(encoding);
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, algorithm));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            if (iv != null) {
                byte[] both = Arrays.copyOf(iv, iv.length + encrypted.length);
                System.arraycopy(encrypted, 0, both, iv.length, encrypted.length);
                encrypted = both;
            }
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * Decrypts text that Encrypt wrote in Base64.
     */
    public static String Decrypt(String text, String key, String algorithm) {
        return Decrypt(text, key, algorithm, BASE64);
    }

    /**
     * Decrypts text that Encrypt wrote with the same key, algorithm and encoding. A wrong key
     * gives ApplicationException.
     */
    public static String Decrypt(String text, String key, String algorithm, String encoding) {
        checkEncoding(encoding);
        byte[] data = Base64.getDecoder().decode(text);
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            String mode = algorithm.indexOf('/') < 0 ? "ECB" : algorithm.split("/")[1];
            int ivLength = mode.equalsIgnoreCase("ECB") ? 0 : cipher.getBlockSize();
            if (ivLength == 0)
                cipher.init(Cipher.DECRYPT_MODE, secretKey(key, algorithm));
            else
                cipher.init(Cipher.DECRYPT_MODE, secretKey(key, algorithm), new IvParameterSpec(data, 0, ivLength));
            return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new ApplicationException(e);
        }
    }

    private static SecretKeySpec secretKey(String key, String algorithm) {
        return new SecretKeySpec(Base64.getDecoder().decode(key), algorithm.split("/")[0]);
    }

    private static void checkEncoding(String encoding) {
        if (!BASE64.equalsIgnoreCase(encoding))
            throw new InvalidEncodingException(encoding);
    }

    /**
     * An encoding of encrypted text other than Base64.
     */
    public static class InvalidEncodingException extends ApplicationException {
        public String encoding;

        public InvalidEncodingException(String encoding) {
            this.encoding = encoding;
        }
    }
}
