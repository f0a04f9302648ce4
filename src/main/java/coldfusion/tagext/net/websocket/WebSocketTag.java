/*
 * Handles the cfwebsocket tag. doStartTag fails if the service is disabled and validates every
 * subscribeTo channel. It then creates a random masked id and registers it in the application's
 * ChannelManager with the web root path and, optionally, an auth value. Finally it builds a script
 * that declares a JavaScript variable named by the name attribute and an onload function that
 * assigns it the result of ColdFusion.WebSocket.init. doEndTag writes the assembled head and HTML,
 * then resets the attributes through release().
 */
package coldfusion.tagext.net.websocket;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.MD5;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SessionScope;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.AjaxImportTag;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.net.websocket.messaging.Channel;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.util.Utils;

import java.io.IOException;
import java.security.Permission;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

/**
 * cfwebsocket tag; the client side handlers are given as attributes like
 * onOpen="someJSFunction" etc
 *
 */
public class WebSocketTag extends GenericTag implements AjaxImport {

    /**
     * This permission is the one returned by getPermission().
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfwebsocket");
    public static final String IMPORT_TAGNAME = "CFWEBSOCKET";
    public static final String IMPORT_JWEBSOCKET_JS = "/jwebsocket/js/jWebSocket.js";
    public static final String IMPORT_WEBSOCKET_CORE_JS = "/package/cfwebsocketCore.js";
    public static final String IMPORT_CFWEBSOCKET_JS = "/package/cfwebsocketChannel.js";
    private static final String INIT_PREFIX = " ColdFusion.WebSocket.init(";
    private static final String WEBSOCKETS = "websockets";
    /**
     * Shared by all tag instances and used only to seed masked ids.
     */
    private static final SecureRandom secureRandom;

    static {
        secureRandom = new SecureRandom();
    }
    private HtmlAssembler htmlAssembler;
    private String onClose = null;
    private String onError = null;
    private String name = null;
    private String onMessage = null;
    private String onOpen = null;
    private String subscribeTo = null;
    /**
     * Defaults to true, and release() restores that value.
     */
    private boolean useCFAuth = true;
    
    public void setOnClose(String onClose) {
        this.onClose = onClose;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public java.lang.String getName() {
        return name;
    }

    public void setName(java.lang.String aName) {
        this.name = aName;
    }

    public void setOnMessage(String onMessage) {
        this.onMessage = onMessage;
    }

    public  void setOnOpen(String onOpen) {
        this.onOpen = onOpen;
    }

    public void setUseCFAuth(boolean useCFAuth) {
        this.useCFAuth = useCFAuth;
    }
    
    public void setSubscribeTo(String subscribeTo){
        this.subscribeTo = subscribeTo;
    }

    @Override
    protected Permission getPermission() {
        return tp;
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        // These are the three script imports for the tag, added in this order.
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS(IMPORT_WEBSOCKET_CORE_JS);
        htmlAssembler.importJS(IMPORT_CFWEBSOCKET_JS);
    }

    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        // This checks the configured enabled flag, not whether the engine is actually running.
        if(!ServiceFactory.getWebsocketService().isWebSocketServiceEnabled()){
            throw new WebSocketServerIsNotRunning();
        }
        // Validation runs before any registration, so an unknown channel leaves nothing recorded
        // in ChannelManager.
        validateAttribute();        
        
        // A new id is made on each tag run, so two tags on one page get different ids.
        String maskedID = constructMaskedId();        
        
        // The masked id is mapped to the web root, expanded from "/" for this page.
        ChannelManager.getInstance(fContext.getApplicationName()).setMaskedKeyVsWebRootPath(maskedID, Utils.expandPath("/", pageContext));
        if(useCFAuth){
            String CFAuth = null;            
            // The auth value comes from the session when login credentials are stored there, and
            // from the security cookie otherwise. If neither yields a value, no auth mapping is
            // recorded.
            if (storeSecurityKeyInSession()){
                Scope _sessionScope = (Scope) pageContext.findAttribute("session");  //NOPMD - expected
                CFAuth = (String) _sessionScope.get(SecurityScopeTracker.getAppSecureCookieName());                
            }else{                
                CFAuth = SecurityScopeTracker.getSecurityCookie(pageContext);
            }            
            if(CFAuth != null){
                ChannelManager.getInstance(fContext.getApplicationName()).setMaskedKeyVsCFAuth(maskedID, CFAuth);
            }
        }
        htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);
        htmlAssembler.openScriptTag();
        // The variable is declared at script level, so the assignment inside the init function
        // sets a variable the page can reach.
        htmlAssembler.appendContent("var ").appendContent(name).appendContent(';');
        htmlAssembler.newLine();
        String functionName = htmlAssembler.openFunction(WEBSOCKETS, "init", true, true, null);
        // The name, application name, masked id, subscribeTo and servlet path are appended with
        // true as the second argument. The four handler attributes are appended as written, so
        // their values go into the script directly.
        htmlAssembler.appendContent(name).appendContent(" ").appendContent("=").appendContent(INIT_PREFIX).appendContent(name,true).appendContent(',')
                .appendContent(fContext.getApplicationName(), true).appendContent(',')
                .appendContent(maskedID, true).appendContent(',')
                .appendContent(subscribeTo,true).appendContent(',')
                .appendContent(onMessage).appendContent(',')
                .appendContent(onOpen).appendContent(',')
                .appendContent(onClose).appendContent(',')
                .appendContent(onError).appendContent(',')
                .appendContent(Utils.getServletPath(FusionContext.getCurrent().request), true).appendContent(')').appendContent(';');
        htmlAssembler.closeFunction();
        // Registers the generated function to run when the page loads, rather than calling it
        // inline.
        htmlAssembler.setEventOnLoad(functionName);
        htmlAssembler.closeScriptTag();
        return EVAL_PAGE;
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new JspException(e);
        } finally {
            // release() runs even if writing fails, but onTagEnd() is skipped when the IOException
            // is rethrown.
            release();
        }
        onTagEnd();
        return EVAL_PAGE;
    }
    
    /**
     * subscribeTo is split on commas, and StringTokenizer drops empty tokens, so "a,,b" checks
     * only "a" and "b". The first name that getChannel(name, true) cannot find throws an exception
     * naming that channel.
     */
    private void validateAttribute() {
        if(subscribeTo != null){
            ChannelManager channelManager = ChannelManager.getInstance(fContext.getApplicationName());            
            StringTokenizer lTokenizer = new StringTokenizer(subscribeTo,",");
            while(lTokenizer.hasMoreTokens()){
                String channelName = lTokenizer.nextToken();
                Channel channel = channelManager.getChannel(channelName, true);
                if(channel == null){
                    throw new InvalidSubscribeToEntryException(channelName);
                }
            }
        }
    }

    /**
     * Returns true only when the session scope is a SessionScope, the application scope is an
     * ApplicationScope, and the application stores login credentials in the session.
     */
    private boolean storeSecurityKeyInSession() {
        boolean rc = false;
        Scope _sessionScope = (Scope) pageContext.findAttribute("session");  //NOPMD - expected
        Scope _applicationScope = (Scope) pageContext.findAttribute("application");
        if (_sessionScope instanceof SessionScope && _applicationScope instanceof ApplicationScope) {
            if (((ApplicationScope) _applicationScope).getStoreloginCredentialInSession()) {
                rc = true;
            }
        }
        return rc;
    }
        
    /**
     * The id is the MD5 string digest of the decimal text of a random double in [0, 1).
     */
    private static String constructMaskedId() {

        String urltoken = secureRandom.nextDouble() + "";
        String cid = null;
        if (urltoken != null) {
            MD5 md5 = new MD5(urltoken);
            try {
                md5.getDigest();
            } catch (IOException ioEx) {
            }
            cid = md5.getStringDigest();
        }
        return cid;
    }

    public static class InvalidSubscribeToEntryException extends ApplicationException{
        public String channelName;
        public InvalidSubscribeToEntryException(String channelName){
            this.channelName = channelName;
        }
    }
    
    public static class WebSocketServerIsNotRunning extends ApplicationException{
        public WebSocketServerIsNotRunning(){
            
        }
    }
    
    /**
     * Resets every attribute field to its initial value, including useCFAuth back to true, so
     * attributes from one use of the tag do not carry into the next.
     */
    @Override
    public void release() {
        this.name = null;
        this.onClose = null;
        this.onError = null;
        this.onMessage = null;
        this.onOpen = null;
        this.useCFAuth = true;
        this.subscribeTo = null;
    }
}
