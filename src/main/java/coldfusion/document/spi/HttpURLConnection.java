/*
 * Fetches a URL with an Apache DefaultHttpClient GET request behind the standard
 * java.net.HttpURLConnection API. The constructor fixes the default headers, socket timeout and
 * credentials. connect() then copies those headers onto the request, adds a proxy route if one is
 * set and runs it. Per-thread URLConnectionSettings, stored with setCurrentConnectionSettings,
 * supply the proxy, credentials and user agent, so they must be set on the calling thread before
 * construction and before connect.
 */
package coldfusion.document.spi;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpURLConnection extends java.net.HttpURLConnection
{
    private static final String DEFLATE_Q_0 = "deflate;q=0";
    private static final String CLOSE = "close";
    private static final String USER_AGENT = "User-Agent";
    private static final String AUTHORIZATION = "Authorization";
    private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
    private static final String TE = "TE";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String CONNECTION = "Connection";
    
    private DefaultHttpClient dhConn = null;
    /**
     * Holds a URLConnectionSettings per thread; usingProxy, connect and setupAuthorization read
     * whatever the current thread has stored at the time of each call.
     */
    public static ThreadLocal urlConnSetting =  new ThreadLocal();
    /**
     * In seconds; setupConnectionProperties multiplies it by 1000 for the socket timeout.
     */
    private static int defaultTimeOut = 180;
    private HttpResponse resp = null;
    /**
     * connect() sends only the headers stored here, so each setRequestProperty in the setup
     * methods is paired with a put into this table; a second put with the same name replaces the
     * first.
     */
    private Hashtable header_data = null;
    private URL url = null;
    private HttpContext localContext = null;
    
    public boolean usingProxy() 
    {
        // Answers for the current thread's settings, which may differ from those seen at
        // construction.
        URLConnectionSettings setting =  (URLConnectionSettings) urlConnSetting.get();
        if(setting == null)
            return false;
        
        else if(setting.getProxyHost() != null)
            return true;
        
        return false;
    }

    public void disconnect()
    {
        // Shuts down the client's connection manager, which also closes any stream obtained from
        // getInputStream.
        dhConn.getConnectionManager().shutdown();
    }
    
    public void connect() throws IOException
    {
        HttpGet request = new HttpGet(this.url.toString());
        Enumeration e = header_data.keys();
        while(e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) header_data.get(key);
            request.addHeader(key,value);
        }
        
        URLConnectionSettings setting = (URLConnectionSettings) urlConnSetting.get();
        if(setting != null) {
            if(setting.getProxyHost() != null) {
                HttpHost proxy =  new HttpHost(setting.getProxyHost(),setting.getProxyPort());            
                // Routes every later request of this client through the proxy; with no settings or
                // no proxy host, the request goes direct.
                dhConn.getParams().setParameter("http.route.default-proxy",proxy);
            }
        }
        // getInputStream and getContentLength run this first when it has not run yet.
        resp = dhConn.execute(request,localContext);
    }
    
    public static void setCurrentConnectionSettings(URLConnectionSettings settings)
    {
        urlConnSetting.set(settings);                
    }
 
    public HttpURLConnection(URL url)
    {
        super(url);
        setURL(url);
        // The client, context and header table are created before the setup calls because those
        // calls write into them.
        this.dhConn = new DefaultHttpClient();
        this.localContext =  new BasicHttpContext();                
        this.header_data = new Hashtable();
        setupConnectionProperties();
        setupAuthorization();
    }

    private void setupConnectionProperties()
    {

        // Only the superclass flag is set here; the request itself is sent by the Apache client.
        setInstanceFollowRedirects(true);
        
        setRequestProperty("Connection", "close");
        header_data.put("Connection", "close");
                
        setRequestProperty("Accept-Encoding", "deflate;q=0");
        header_data.put("Accept-Encoding", "deflate;q=0");
        
        setRequestProperty("TE", "deflate;q=0");
        header_data.put("TE", "deflate;q=0");
        
        int timeout = defaultTimeOut;
        try
        {
            RuntimeService runtimeService = ServiceFactory.getRuntimeService();

            if(runtimeService.timeoutRequests())
            {
                // For example, a limit of 60 gives 60 seconds, while 0 or a negative limit falls
                // back to 180. If the service throws, or request timeouts are off, the default
                // also stays.
                timeout = (int)runtimeService.getRequestTimeoutLimit();
                timeout = (timeout > 0) ? timeout : defaultTimeOut;
            }
        }
        catch(Exception e)
        {
        }
        // Converts to milliseconds, e.g. 180 becomes 180000, the unit that http.socket.timeout
        // expects.
        timeout *= 1000;
        dhConn.getParams().setParameter("http.socket.timeout", timeout);
    }

    private void setupAuthorization()
    {

        URLConnectionSettings setting = (URLConnectionSettings) urlConnSetting.get();
        // Without settings on this thread, no proxy, auth or user agent headers are added.
        if(setting == null)
            return;

        String charset = RuntimeServiceImpl.getDefaultCharset();

        String proxyUser = setting.getProxyUser();
                
        if(proxyUser != null)
        {
            String proxyPassword = setting.getProxyPassword();
            // When the proxy password is null, only the user name is encoded, with no colon.
            String auth =  (proxyPassword == null) ?  proxyUser : ( proxyUser + ":" + proxyPassword);
            try
            {
                // If the default charset is unsupported, the catch below skips this header and
                // adds nothing.
                setRequestProperty(PROXY_AUTHORIZATION, ("Basic " + Base64Encoder.encode(auth.getBytes(charset))));
                header_data.put(PROXY_AUTHORIZATION, ("Basic " + Base64Encoder.encode(auth.getBytes(charset))));
            } 
            catch(UnsupportedEncodingException e)
            {
            }
        }

        String userName = setting.getAuthUserName();
        String password = setting.getAuthPassword();

        try
        {
            // Basic auth is sent only when both the name and the password are non-null.
            if(userName != null && password != null)
            {
                setRequestProperty (AUTHORIZATION, ("Basic " + Base64Encoder.encode ((userName+":"+password).getBytes(charset))));
                header_data.put (AUTHORIZATION, ("Basic " + Base64Encoder.encode ((userName+":"+password).getBytes(charset))));
            }
        }
        catch(UnsupportedEncodingException e)
        {
        }
        String userAgent = setting.getUserAgent();
        if(userAgent != null)
        {
            setRequestProperty(USER_AGENT , userAgent);
            header_data.put(USER_AGENT , userAgent);
        }
    }

    public InputStream getInputStream() throws IOException
    {    
        if(resp == null)
            connect();
        if(resp.getEntity() != null)
        {            
            return resp.getEntity().getContent();
        }
        // Returns null rather than an empty stream when the response carries no entity.
        return null;
    }
    
    public int getContentLength()
    {        
        // Returns -1 when the response has no entity or the implicit connect fails.
        if(resp == null) {
            try {
                connect();
            } catch(IOException e) {
                return -1;
            }
        }
        if(resp.getEntity() != null)
        {
            // The entity length is a long; it is negative when unknown and is narrowed to int
            // here.
            return (int)resp.getEntity().getContentLength();
        }
        return -1;
    }
    
    public void setURL(URL u)
    {
        this.url = u;
    }
}
