package coldfusion.security;

import coldfusion.runtime.ApplicationException;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Security helpers and their exceptions.
 */
public class SecurityUtils {

    /**
     * The digest of salt + input under the algorithm (such as "SHA-256"), in lower-case hex; the
     * text is read in the encoding, UTF-8 when it is empty.
     */
    public static String hash(String input, String algorithm, String salt, String encoding) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm)
                    .digest((salt + input).getBytes(encoding.length() == 0 ? "UTF-8" : encoding));
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * A request asked to change a session it does not have.
     */
    public static class SessionManipulationException extends ApplicationException {
    }
}
