/*
 * Manages the websocket server's settings and lifecycle, and sets up each application's websocket
 * channels. load() reads the config file into fields and writes any missing defaults into the
 * settings map. The setters update both the field and the map, and store() writes the map back to
 * the file. start() creates the engine; only when the service is enabled does it register this
 * object as an application event listener and start the engine, handing it this service. When an
 * application starts or changes, the channels listed under "wschannels" are initialized through
 * ChannelManager, and before an application stops its channel data is cleared.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.filter.FusionContext;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelConstants;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.server.WebSocketEngine;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Web Socket Service Implementation
 *
 */
public class WebSocketServiceImpl extends ServiceBase implements WebSocketService, ApplicationEventListener {

    /**
     * Static, so it is shared by every instance; start() sets it and getServletContext() returns
     * it.
     */
    private static ServletContext mServletContext;

    private File configFile;

    private final int DEFAULT_PORT = 8575;
    private final int DEFAULT_MAX_FRAME_SIZE = 1024;
    private final int DEFAULT_SOCKET_TIME_OUT = 300;
    private final String FLASH_POLICY_PORT = "flashPolicyPort";

    /**
     * Null until load() runs, so the setters, getBindAddress() and store() all depend on load()
     * having been called first.
     */
    protected ConfigMap websocket_settings;

    private WebSocketEngine webSocketEngine;

    private int port;
    private int flashPort;
    private int socketTimeOut;
    private int maxFrameSize;

    private boolean flashFallBackEnabled = true;
    private boolean loggingEnabled = false;
    private boolean isEnabled = true;

    /**
     * Hands the config file to the inherited watch settings, alongside keeping it for load() and
     * store().
     */
    public WebSocketServiceImpl(File configFile) {
        this.configFile = configFile;
        setEnableWatch(true);
        setWatchFile(configFile);
    }

    /**
     * The engine is created before the enabled check, so after start() the calls in
     * isWebSocketServerRunning() and stop() always have a non-null engine. isEnabled comes from
     * load(), so load() must run before start().
     */
    public void start(ServletContext servletContext) throws ServiceException {
        super.start();
        this.mServletContext = servletContext;
        webSocketEngine = new WebSocketEngine();
        if (this.isEnabled) {
            EventListeners.addApplicationEventListener(this);
            webSocketEngine.start(this);
        }
    }

    /**
     * Stops the websocket server, which frees its port.
     */
    public void stop() throws ServiceException {
        // Removing the listener ends channel setup and clearing for applications; List.remove
        // simply returns false if this object was never added because the service was disabled.
        EventListeners.getApplicationEventListeners().remove(this);
        webSocketEngine.stop();
    }

    public void store() throws ServiceException {
        serialize(this.websocket_settings, this.configFile);
    }

    /**
     * Reads each setting into its field. A missing key gets its default in the field and in the
     * settings map, which store() persists. Port values are kept as strings, the timeout and
     * frame size as Numbers, and the flags as Booleans. A value of another type, or a port that
     * isn't numeric, fails the cast or parse and is rethrown as ServiceException.
     */
    public void load() throws ServiceException {
        try {
            // init and the listener are set on the map before any reads, so later puts go to the
            // configured map.
            this.websocket_settings = (ConfigMap)deserialize(this.configFile);
            websocket_settings.init(this, "configuration");
            websocket_settings.setConfigMapListener(this);
            String portvalue = ((String) websocket_settings.get("port"));
            if (portvalue != null) {
                // A non-numeric value such as "abc" throws NumberFormatException, which the catch
                // below rethrows as ServiceException.
                this.port = Integer.parseInt(portvalue);
            }
            else {
                this.port = DEFAULT_PORT;
                // The default is stored as a String so that the String cast above succeeds when
                // the saved file is loaded again.
                websocket_settings.put("port", DEFAULT_PORT + "");
            }
            // The bind address has no field; getBindAddress() reads it straight from the map, so a
            // default is put only into the map.
            if (websocket_settings.get("bindAddress") == null)
                websocket_settings.put("bindAddress", "127.0.0.1");
            //get flashpolicy port
            String flashPortvalue = ((String) websocket_settings.get(FLASH_POLICY_PORT));
            if (flashPortvalue != null) {
                this.flashPort = Integer.parseInt(flashPortvalue);
            }
            else {
                // The flash policy port is stored as a String for the same reason as the port.
                this.flashPort = 1243;
                websocket_settings.put(FLASH_POLICY_PORT, "1243");
            }

            //get socket time out
            Number timeout = ((Number) websocket_settings.get("socketTimeout"));
            if (timeout != null) {
                this.socketTimeOut = timeout.intValue();
            }
            else {
                this.socketTimeOut = DEFAULT_SOCKET_TIME_OUT;
                // The value is stored as an Integer so that the Number cast succeeds on the next
                // load.
                websocket_settings.put("socketTimeout", new Integer(DEFAULT_SOCKET_TIME_OUT));
            }

            //get max frame size
            Number frameSize = ((Number) websocket_settings.get("maxFrameSize"));
            if (frameSize != null) {
                this.maxFrameSize = frameSize.intValue();
            }
            else {
                this.maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
                websocket_settings.put("maxFrameSize", new Integer(DEFAULT_MAX_FRAME_SIZE));
            }
            //get fallback flag
            Boolean flashFallback = ((Boolean) websocket_settings.get("flashFallBack"));
            if (flashFallback != null) {
                this.flashFallBackEnabled = flashFallback.booleanValue();
            }
            else {
                // No field assignment is needed here, because flashFallBackEnabled already starts
                // as true.
                websocket_settings.put("flashFallBack", new Boolean(true));
            }
            //get if service needs to be started
            Boolean websocketStart = (Boolean)websocket_settings.get("startWebSocketService");
            // This flag decides whether start() registers the listener and starts the engine.
            if(websocketStart != null)
                this.isEnabled = websocketStart.booleanValue();
            else
                websocket_settings.put("startWebSocketService", new Boolean(true));
            //get logging flag
            String logLevel = ((String) websocket_settings.get("logging"));
            // The match ignores case, so "DEBUG" enables logging. Any other value, or a missing
            // key, switches the websocket logger off instead.
            if (logLevel != null && logLevel.equalsIgnoreCase("debug")) {
                this.loggingEnabled = true;
            }
            else {
                // switch off the web-socket logger unless debug logging is configured
                Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.websocket");
                logger.setLoggingEnabled(false);
            }
        }
        catch (Exception ex) {
            // This wraps ClassCastException from a value of the wrong type as well as
            // NumberFormatException from the parses.
            throw new ServiceException(ex);
        }
    }

    public boolean isWebSocketServerRunning(){
        return webSocketEngine.isRunning();
    }

    public boolean isWebSocketServiceEnabled(){
        return isEnabled;
    }

    public void setWebSocketServiceEnabled(boolean enableWebSocket){
        // This changes only the flag and the stored setting; it neither starts nor stops the
        // engine.
        if(enableWebSocket)
            this.websocket_settings.put("startWebSocketService", new Boolean(true));
        else
            this.websocket_settings.put("startWebSocketService", new Boolean(false));
        this.isEnabled = enableWebSocket;
    }

    public String getBindAddress() {
        return (String) websocket_settings.get("bindAddress");
    }

    public int getPort() {
        return this.port;
    }

    public int getFlashPolicyPort() {
        return this.flashPort;
    }

    public int getSocketTimeOut() {
        return this.socketTimeOut;
    }

    public int getMaxFrameSize() {
        return this.maxFrameSize;
    }

    public ServletContext getServletContext() {
        return this.mServletContext;
    }

    public void setFlashPolicyPort(int flashPort)
    {
        this.flashPort = flashPort;
        // The value is stored as a String to match what load() expects for this key.
        this.websocket_settings.put(FLASH_POLICY_PORT, flashPort + "");
    }

    public void setPort(int port)
    {
        this.port = port;
        // This updates only the field and the map; the engine is not restarted here.
        this.websocket_settings.put("port", port + "");
    }

    public boolean isFlashFallBackEnabled()
    {
        return this.flashFallBackEnabled;
    }

    public void setFlashFallBackEnabled(boolean flashFallBack)
    {
        if (flashFallBack) {
            this.websocket_settings.put("flashFallBack", new Boolean(true));
        }
        else {
            this.websocket_settings.put("flashFallBack", new Boolean(false));
        }
        this.flashFallBackEnabled = flashFallBack;
    }

    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
        this.websocket_settings.put("socketTimeout", new Integer(socketTimeOut) );
    }

    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
        this.websocket_settings.put("maxFrameSize", new Integer(maxFrameSize) );
    }
//-- Implements ApplicationEventListener

    @Override
    public void beforeApplicationStart(ApplicationScope appScope) {
        initializeWebSocketChannels(appScope);
    }

    /**
     * Carries the channel name and listener component name of the entry that failed, so the error
     * can report which channel could not be set up.
     */
    public static class ChannelInitializationException extends ApplicationException {

        public String mChannelName;
        public String mlistenerCFC;

        public ChannelInitializationException(Throwable th, String aChannelName,String alistenerCFC) {
            super(th);
            this.mChannelName = aChannelName;
            this.mlistenerCFC = alistenerCFC;
        }
    }

    /**
     * Each entry is a Map with "name" and "cfclistener". A blank or missing listener falls back to
     * ChannelConstants.ListenerBaseComponent. The listener file is resolved against the
     * application path, turned into a TemplateProxy, and passed to the application's
     * ChannelManager. The first failure stops the loop, so later channels in the list are not
     * initialized.
     */
    private void initializeWebSocketChannels(ApplicationScope appScope) {
        String cfcName = null;
        List lChannelList = (List) appScope.getApplicationSettingsMap().get("wschannels");
        // With no channels, the method returns before the page path is touched.
        if (lChannelList == null || lChannelList.size() == 0) {
            return;
        }
        // The current page path is saved so the finally block can restore it after the component
        // lookups.
        String oldPagePath = FusionContext.getCurrent().getPagePath();
        try {
            FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
            Iterator lWSChannelIterator = lChannelList.iterator();
            while (lWSChannelIterator.hasNext()) {
                Map lChannelEntry = (Map) lWSChannelIterator.next();
                String channelName = (String) lChannelEntry.get("name");
                cfcName = (String) lChannelEntry.get("cfclistener");
                if (cfcName == null || cfcName.trim().length() == 0) {
                    cfcName = ChannelConstants.ListenerBaseComponent;
                }

                // The path is set again before every entry, so each lookup starts from the
                // application path.
                FusionContext.getCurrent().setPagePath(appScope.getApplicationPath());
                TemplateProxy listenerProxy = null;
                try {
                    File cfcFile = TemplateProxyFactory.getTemplateFile(cfcName, FusionContext.getCurrent().pageContext);
                    listenerProxy = TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, cfcFile.getAbsoluteFile());
                    ChannelManager.getInstance(appScope.getName()).initializeChannel(FusionContext.getCurrent().getServletContext(), appScope.getName(), channelName, listenerProxy);
                } catch (Throwable initializationError) {
                    // Any Throwable, including errors, is wrapped with the channel and component
                    // names.
                    throw new ChannelInitializationException(initializationError, channelName, cfcName);
                }
            }

        } finally {
            // The original page path is restored even when initialization throws.
            FusionContext.getCurrent().setPagePath(oldPagePath);
        }
    }

    @Override
    public void onApplicationChange(ApplicationScope appScope) {
        // Clearing must come first; reversing the order would wipe the channels just initialized.
        beforeApplicationStop(appScope);
        beforeApplicationStart(appScope);
    }

    @Override
    public void onApplicationStart(ApplicationScope appScope) {
        //do nothing
    }

    @Override
    public void beforeApplicationStop(ApplicationScope appScope) {
        // Channel data is removed by application name through a static call.
        ChannelManager.clearApplicationData(appScope.getName());
    }

    @Override
    public void onApplicationStop(ApplicationScope appScope) {
        //do nothing

    }
}
