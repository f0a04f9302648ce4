/*
 * Static helpers that let WebSocket channel handling run ColdFusion component code outside a real
 * HTTP request. parseRequestHeader turns a channel name and custom options into a
 * ChannelRequestHeader, compiling any selector. The two getFusionContext overloads reuse the
 * thread's current FusionContext or create and register one with dummy servlet request and
 * response objects. The callCFCFunction overloads and callWSAuthenticateOnAppCFC then initialize
 * the symbol table, bind the application scope and invoke a method. resolveAndSetCFAuthToWSClient
 * copies a login found by the security tracker into the connection info.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.CfmServlet;
import coldfusion.cfc.CFCProxy;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Array;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.util.RB;
import coldfusion.xml.rpc.CFCServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ChannelUtil {

	/**
	 * Shared by all helpers; only the authentication path writes to it.
	 */
	private static Logger mLog = Logger
			.getLogger(ChannelRequestProcessor.class);

	/**
	 * Reads the channel name and the customOptions map from the token; a null options value is
	 * tolerated by the overload below.
	 */
	public static ChannelRequestHeader parseRequestHeader(TokenMap aToken) {
		String mChannelId = aToken.getString("channel");
		Map customOptions = (Map) aToken.get("customOptions");
		return parseRequestHeader(mChannelId, customOptions);
	}

	public static ChannelRequestHeader parseRequestHeader(String aChannelName,
			Map customOptions) {
		ChannelRequestHeader lRequestHeader = new ChannelRequestHeader();

		Struct lSubscriberInfo = new Struct();
		lSubscriberInfo.put("channelname", aChannelName);

		// putAll runs after channelname is set, so an options entry with the same key replaces the
		// channel name.
		if (customOptions != null)
			lSubscriberInfo.putAll(customOptions);

		lRequestHeader.setCustomOptionMap(lSubscriberInfo);

		// Compile the selector expression and store it in the request header
		// only if expression is not null
		if (customOptions != null) {
			String selectorExpression = (String) customOptions.get("selector");
			if (selectorExpression != null) {
				lRequestHeader.setSelectorExpression(ExprClassLoader
						.compileStatementForWebSokcet(selectorExpression));

				// The resolver is installed only alongside a compiled selector.
				lRequestHeader
						.setPropertyResolver(new ChannelscopePropertyResolver());
			}
		}

		return lRequestHeader;
	}

	/**
	 * Looks up a security table by the given key and, when one exists, marks the connection info
	 * as authenticated with its user name and roles.
	 */
	public static void resolveAndSetCFAuthToWSClient(
			ClientConnection aConnector, String cfAuthkey) {
		SecurityScopeTracker _securityScopeTracker = SecurityScopeTracker
				.getInstance();
		SecurityTable sTable = _securityScopeTracker.getSecurity(cfAuthkey);
		// An unknown key leaves the connection info untouched.
		if (sTable != null) {
			Struct mConnectionInfo = aConnector.getConnectionInfo();
			mConnectionInfo.put("authenticated", true);
			mConnectionInfo.put("username", sTable.getUserName());
			Set roleSet = sTable.keySet();
			// Role names are the security table's keys joined with commas; keys admin and user
			// give "admin,user", in the set's iteration order.
			mConnectionInfo.put("roles", Array.ArrayToList(roleSet, ","));
		}
	}

	/**
	 * Runs the application's onWebsocketAuthenticate handler with user name, password and
	 * connection info, in that order, and returns its boolean result.
	 */
	public static boolean callWSAuthenticateOnAppCFC(
			ClientConnection aConnector, String appName, String userName,
			String password) throws Throwable {
		ApplicationScope appScope = ApplicationScopeTracker
				.getApplicationScope(appName);
		// With no registered application no handler can run, so authentication yields false rather
		// than an error.
		if (appScope == null)
			return false;
		Object[] args = new Object[] { userName, password,
				aConnector.getConnectionInfo() };
		FusionContext fc = getFusionContext(appName,
				appScope.getApplicationPath());
		// The symbol table is initialized before the application scope is bound and the page path
		// set, so the invoker sees this application's scope.
		fc.SymTab_initForRequest(true);
		if (appScope != null)
			FusionContext.SymTab_setApplicationScope(appScope);

		fc.setPagePath(appScope.getApplicationPath());
		try {
			return appScope.getEventInvoker().onWebsocketAuthenticate(args, fc);
		} catch (Throwable e) {
			// Every failure is logged and rethrown as a ChannelException with a localized message
			// and the cause attached.
			mLog.error(e.getMessage(), e);
			throw new ChannelException(RB.getString(ChannelUtil.class,
					"AuthenticateMethodInvocationError", e.getMessage()), e);
		}
	}

	/**
	 * Runs one method on an existing component proxy while holding the caller's lock, with licence
	 * checking skipped and the remoting flag off for the duration of the call.
	 */
	public static Object callCFCFunction(String appName,
			TemplateProxy templateProxy, String cfcMethod, String restPagePath,
			Object arguments[], Lock lock) throws Throwable {

		FusionContext fusionContext = getFusionContext(appName, restPagePath);
		fusionContext.SymTab_initForRequest(true);
		boolean oldRemoting;

		ApplicationScope appScope = ApplicationScopeTracker
				.getApplicationScope(appName);
		if (appScope != null)
			FusionContext.SymTab_setApplicationScope(appScope);
		String userName = fusionContext.getSecureUsername();
		String password = fusionContext.getSecurePassword();
		// Credentials already on the context are written back through setSecureCredentials only
		// when a username is present.
		if (userName != null)
			fusionContext.setSecureCredentials(userName, password);

		RemotingContext rContext = RemotingContext.getCurrent();

		// A thread without a RemotingContext gets one registered, since the licence-skip flag is
		// set on it.
		if (rContext == null) {
			rContext = new RemotingContext();
			RemotingContext.setCurrent(rContext);
		}

		rContext.setSkipLicenseCheck(true);
		oldRemoting = fusionContext.isRemoting();
		fusionContext.setIsRemoting(false);

		try {
			lock.lock();
			return templateProxy.invoke(cfcMethod, arguments,
					fusionContext.pageContext);
		} finally {
			// Runs whether invoke returns or throws: the lock is released, licence skipping is
			// reset to false rather than to any earlier value, and the remoting flag goes back to
			// what it was.
			lock.unlock();
			rContext.setSkipLicenseCheck(false);
			fusionContext.setIsRemoting(oldRemoting);

		}
	}

	/**
	 * Reuses the thread's current context when present, keeping its servlet and response and only
	 * swapping in a dummy request for restPagePath; otherwise it creates one, registers it as
	 * current and gives it a response buffered in memory.
	 */
	public static FusionContext getFusionContext(String appName,
			String restPagePath) {
		FusionContext fusionContext = FusionContext.getCurrent();
		HttpServletRequest req = new DummyHttpServletRequest(restPagePath);
		ServletContext servletContext = ServiceFactory.getWebsocketService()
				.getServletContext();

		if (fusionContext == null) {
			fusionContext = new FusionContext();
			FusionContext.setCurrent(fusionContext);
			fusionContext.setUseMappings(true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			HttpServletResponse resp = new DummyHttpServletResponse(baos);

			// The CFC servlet is preferred, and the CFM servlet is the fallback when it is null.
			Servlet servlet = CFCServlet.getCFCServlet();

			if (servlet == null) {
				servlet = CfmServlet.getCfmServlet();
			}

			fusionContext.setServletObjects(servletContext, servlet, req, resp);
		}

		else {
			fusionContext.setServletObjects(servletContext,
					fusionContext.getServlet(), req,
					fusionContext.getResponse());
		}

		fusionContext.setApplicationName(appName);
		return fusionContext;
	}

	/**
	 * Invokes a method of a component located relative to the client's referring page, turning
	 * every failure into a ChannelException.
	 */
	public static Object callCFCFunction(ServletContext aServletContext,
			String appName, ClientConnection clientConnection, String cfcPath,
			String cfcMethod, Object[] args, String referrer) {

		ServletContext lServletContext = aServletContext;

		// A null servlet context falls back to the WebSocket service's.
		if (lServletContext == null) {
			lServletContext = ServiceFactory.getWebsocketService()
					.getServletContext();
		}

		try {
			FusionContext fusionContext = getFusionContext(lServletContext,
					appName, clientConnection, cfcPath, referrer);

			fusionContext.SymTab_initForRequest(true);

			ApplicationScope appScope = ApplicationScopeTracker
					.getApplicationScope(appName);
			if (appScope != null)
				FusionContext.SymTab_setApplicationScope(appScope);

			// A null referrer is treated as the site root, so the base template path becomes the
			// web root.
			if(referrer == null){
				referrer = "/";
			}
			
			String baseTemplatePath = resolveRealPath(
					clientConnection.getWebRootPath(), referrer);

			fusionContext.setPagePath(baseTemplatePath);
			// The same base path goes into the WebSocket thread context, and the client's
			// connection id onto the current FusionContext, which is the one prepared above.
			WebSocketUtil.getWSThreadContext().setBaseTemplatePath(
					baseTemplatePath);
			FusionContext.getCurrent().setWsClientId(
					clientConnection.getConnectionId());
			CFCProxy cfcproxy = new CFCProxy(cfcPath, true);
			cfcproxy.setAutoFlush(false);

			return cfcproxy.invoke(cfcMethod, args);

		} catch (CfJspPage.NoSuchTemplateException invalidTemplateException) {
			// Missing templates and unknown methods keep their own messages; any other failure
			// gets a localized message naming the method and component path.
			throw new ChannelException(invalidTemplateException.getMessage(),
					invalidTemplateException);
		} catch (TemplateProxy.InvalidMethodNameException invalidFunctionException) {
			throw new ChannelException(invalidFunctionException.getMessage(),
					invalidFunctionException);
		} catch (Throwable e) {
			throw new ChannelException(RB.getString(ChannelUtil.class,
					"CFCInvocationError", cfcMethod, cfcPath), e);
		}
	}

	/**
	 * Prepares the context for a component call, using as request path the .cfc file under the web
	 * root, built from the dotted name relative to the referrer's directory.
	 */
	public static FusionContext getFusionContext(ServletContext servletContext,
			String appName, ClientConnection clientConnection, String cfcPath,
			String referrer) {
		FusionContext fusionContext = FusionContext.getCurrent();

		if (fusionContext == null) {
			fusionContext = new FusionContext();
			FusionContext.setCurrent(fusionContext);
			fusionContext.setUseMappings(true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			HttpServletResponse resp = new DummyHttpServletResponse(baos);

			Servlet servlet = CFCServlet.getCFCServlet();
			if(referrer==null){
				referrer = "/";
			}
			fusionContext.setPagePath(resolveRealPath(clientConnection.getWebRootPath(), referrer));
			if (servlet == null) {
				servlet = CfmServlet.getCfmServlet();
			}

			// build the cfc file path relative to the referrer's directory
			cfcPath = referrer.substring(0, referrer.lastIndexOf("/") + 1)
					+ cfcPath.replace(".", File.separator) + ".cfc";
			
			fusionContext.application = servletContext;
			
			// With File.separator "/", referrer /chat/index.cfm and cfcPath listeners.Echo, the
			// path becomes /chat/listeners/Echo.cfc, which web root /var/www/ resolves to
			// /var/www/chat/listeners/Echo.cfc.
			String cfcFilePath = resolveRealPath(
					clientConnection.getWebRootPath(), cfcPath);
			
			HttpServletRequest req = new DummyHttpServletRequest(cfcFilePath);
			fusionContext
					.setServletObjects(servletContext, servlet, req, resp);
		}

		else {
			if(referrer==null){
				referrer = "/";
			}
			// build the cfc file path relative to the referrer's directory
			cfcPath = referrer.substring(0, referrer.lastIndexOf("/") + 1)
					+ cfcPath.replace(".", File.separator) + ".cfc";
			// Same path building for a reused context, which keeps its servlet and response; only
			// a new context gets the page path and application field set.
			String cfcFilePath = resolveRealPath(
					clientConnection.getWebRootPath(), cfcPath);

			HttpServletRequest req = new DummyHttpServletRequest(cfcFilePath);
			fusionContext.setServletObjects(servletContext,
					fusionContext.getServlet(), req,
					fusionContext.getResponse());
		}

		fusionContext.setApplicationName(appName);
		return fusionContext;
	}

	/**
	 * Drops the leading slash and appends the rest to webRoot, so /var/www/ plus /a/b.cfm gives
	 * /var/www/a/b.cfm; the parts are separated only if webRoot ends with a separator. A path
	 * without a leading slash yields webRoot unchanged.
	 */
	private static String resolveRealPath(String webRoot, String uriPath) {
		String resolvedPath = webRoot;
		if (uriPath.startsWith("/")) {
			uriPath = uriPath.substring(1);
			resolvedPath = webRoot + uriPath;
		}
		return resolvedPath;
	}
}
