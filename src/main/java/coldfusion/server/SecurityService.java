package coldfusion.server;

/**
 * The server's security settings and checks.
 */
public interface SecurityService extends Service {

    /**
     * The text with the patterns that could run script in a browser made harmless.
     */
    public String crossSiteProtectString(String s);
}
