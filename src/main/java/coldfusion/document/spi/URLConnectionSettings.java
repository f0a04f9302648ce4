package coldfusion.document.spi;

/**
 * How a document fetch connects: its proxy and proxy credentials, the basic-auth credentials and
 * the user agent it sends. Any of them may be null (the port then is unused).
 */
public class URLConnectionSettings {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;
    private final String authUserName;
    private final String authPassword;
    private final String userAgent;

    public URLConnectionSettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
            String authUserName, String authPassword, String userAgent) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.authUserName = authUserName;
        this.authPassword = authPassword;
        this.userAgent = userAgent;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
