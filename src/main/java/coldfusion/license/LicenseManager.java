package coldfusion.license;

/**
 * The server's licence. No licence is installed, so every licensed option is off.
 */
public class LicenseManager {

    /**
     * Whether the licence allows only one client address.
     */
    public static boolean isSingleIP() {
        return false;
    }

    /**
     * Whether the licence allows a sandbox per directory.
     */
    public static boolean checkSandboxSecurity() {
        return false;
    }
}
