package coldfusion.rds;

/**
 * Stand-in for the RDS client's password scrambling, which cannot be derived from this code: it
 * refuses every value, so only plain passwords are accepted.
 */
public class Encryptor {

    public static String decrypt(String s) throws Exception {
        throw new UnsupportedOperationException("RDS password decryption is not available");
    }
}
