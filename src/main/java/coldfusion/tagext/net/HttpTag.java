package coldfusion.tagext.net;

import coldfusion.util.IOUtils;
import coldfusion.wddx.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The http tag, in the part the scheduler uses: a GET of a URL with the tag's settings, whose
 * body is written to a file when one is given.
 */
public class HttpTag {

    /** a link in a page: the attribute and its quote, then an address with no scheme */
    private static final Pattern LINK = Pattern.compile("(?i)((?:href|src|action)\\s*=\\s*[\"'])(?![a-z][a-z0-9+.-]*:)([^\"']*)");

    private final String url;
    private boolean resolveurl;
    private String useragent;
    private int port = -1;
    private String username;
    private String password;
    private String proxyserver;
    private int proxyport = 80;
    private int timeout;
    private boolean deflate = true;
    private String path;
    private String file;

    public HttpTag(String url) {
        this.url = url;
    }

    /**
     * Whether the links of a page written to the file are made absolute, against the URL.
     */
    public void setResolveurl(boolean resolveurl) {
        this.resolveurl = resolveurl;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    /** The port to request, in place of the URL's. */
    public void setPort(int port) {
        this.port = port;
    }

    /** The user of basic authentication. */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    /** The proxy server's port; 80 unless given. */
    public void setProxyport(int proxyport) {
        this.proxyport = proxyport;
    }

    /** In seconds; none unless given. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Asks the server for a body not compressed with deflate. */
    public void disableDeflate() {
        deflate = false;
    }

    /** The folder of the file. */
    public void setPath(String path) {
        this.path = path;
    }

    /** The file the body is written to; none unless given. */
    public void setFile(String file) {
        this.file = file;
    }

    /**
     * Makes the request. A status of 400 or more, as any failure to connect, gives IOException.
     */
    public void execute() throws IOException {
        URL address = new URL(url);
        if (port > 0)
            address = new URL(address.getProtocol(), address.getHost(), port, address.getFile());
        Proxy proxy = proxyserver == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyserver, proxyport));
        HttpURLConnection connection = (HttpURLConnection) address.openConnection(proxy);
        if (useragent != null)
            connection.setRequestProperty("User-Agent", useragent);
        if (username != null) {
            byte[] credentials = (username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode(credentials));
        }
        if (!deflate)
            connection.setRequestProperty("Accept-Encoding", "deflate;q=0");
        connection.setConnectTimeout(timeout * 1000);
        connection.setReadTimeout(timeout * 1000);
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = IOUtils.toByteArray(in);
        }
        if (file == null)
            return;
        if (resolveurl) {
            // Latin-1 keeps every byte as one character, so the page's own encoding is kept
            Matcher link = LINK.matcher(new String(body, StandardCharsets.ISO_8859_1));
            StringBuffer page = new StringBuffer();
            while (link.find())
                link.appendReplacement(page, Matcher.quoteReplacement(link.group(1) + new URL(address, link.group(2))));
            body = link.appendTail(page).toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        IOUtils.saveFile(new File(path, file), new ByteArrayInputStream(body));
    }
}
