package coldfusion.license;

import coldfusion.featurerouter.edition.ServerEdition;
import coldfusion.featurerouter.edition.StandardServerEdition;

/**
 * The server's licence. No licence is installed, so the edition is the standard one and every
 * licensed option is off.
 */
public class LicenseManager {

    public static ServerEdition getServerEdition() {
        return new StandardServerEdition("Standard");
    }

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
