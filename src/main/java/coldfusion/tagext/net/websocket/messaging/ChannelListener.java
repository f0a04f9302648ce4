/*
 * Binds a channel tree to a listener component and calls its hooks allowsubscribe,
 * afterunsubscribe, allowpublish, beforepublish, cansendmessage and beforesendmessage through
 * ChannelUtil.callCFCFunction. Each call is passed the read lock, and any failure is wrapped in a
 * ChannelException that names the hook and the channel. Each hook receives the subscriber or
 * publisher custom option struct, with a connectioninfo entry taken from the connection. When the
 * server cache is not trusted, needRefreshing reloads the component if its file has changed and
 * swaps the proxy under the write lock. canSendMessage skips the component and evaluates selector
 * expressions locally when the component defines no cansendmessage of its own.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.compiler.NeoTranslator;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.util.Key;
import coldfusion.util.RB;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelListener 
{
    private static Logger log = LoggerFactory.getLogger(ChannelListener.class);
    /**
     * Used only to name the channel in error messages; children share this listener, so it is the
     * channel that created it.
     */
    private Channel channel;
    private TemplateProxy listenerProxy;
    private static RuntimeService runtimeService = ServiceFactory.getRuntimeService();
    private File listenerCFCFile;
    private String listenerCFCFilePath;
    /**
     * Hook calls pass the read lock to callCFCFunction, while setListenerProxy swaps the proxy
     * under the write lock.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    /**
     * File timestamp of the component when it was last loaded; needRefreshing reloads only when
     * the file is newer.
     */
    private long lastModifiedTime;
    /**
     * Starts at construction, so the first file check happens only after REFRESH_INTERVAL has
     * passed.
     */
    private long refreshCheckedTime = System.currentTimeMillis();
    private static int REFRESH_INTERVAL = 2000; // 2 sec
    /**
     * Fixed at construction; false lets canSendMessage evaluate selectors locally instead of
     * calling the component.
     */
    private boolean needCanSendMessageInvoking = true;
    private String applicationName;
    
    public ChannelListener(Channel channel, String appName, TemplateProxy listenerProxy) 
    {
        this.channel = channel;
        this.applicationName = appName;
        this.listenerProxy = listenerProxy;
        // Runs after listenerProxy is assigned because it reads the proxy's name and metadata.
        needCanSendMessageInvoking = checkCanSendMessageInvocationRequired();
        // The component's path from its metadata is the file that needRefreshing watches.
        listenerCFCFile = new File((String) listenerProxy.getMetadata().get(Key.PATH));
        listenerCFCFilePath = listenerCFCFile.getAbsolutePath();
        lastModifiedTime = listenerCFCFile.lastModified();
    }

    public boolean checkSubscribePermission(ClientConnection aConnector, ChannelRequestHeader subscriberReqHeader) 
    {
    	CFLogs.WEBSOCKET_LOG.info("In checkSubscribePermission method of"+listenerCFCFilePath+" channel listner.");
    	// The permission checks and afterUnsubscribe check for a reload; the publish and send
    	// hooks do not.
    	needRefreshing();
        Struct mConnectionInfo = aConnector.getConnectionInfo();
        Struct subscriberInfo = subscriberReqHeader.getCustomOptionMap();
        // Overwrites any connectioninfo already present, unlike afterUnsubscribe, which fills it
        // only when absent.
        subscriberInfo.put("connectioninfo", mConnectionInfo);
        Object[] args = new Object[]{subscriberInfo};
        Object retVal = null;
        try 
        {
            retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "allowsubscribe", listenerCFCFilePath, args, readLock);
        } catch (Throwable e) 
        {
            throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", 
            		"allowsubscribe", channel.getName()), e);
        }
        // Cast._boolean turns the component's return value into the permission result.
        return Cast._boolean(retVal);
    }
    /**
     * this gets called after a subscriber is removed from a channel
     * @param subscriberReqHeader contains info about the subscriber
     */
    public void afterUnsubscribe(ClientConnection aConnector, ChannelRequestHeader subscriberReqHeader) 
    {
		CFLogs.WEBSOCKET_LOG.info("In afterUnsubscribe method of"+listenerCFCFilePath+" channel listner.");
    	needRefreshing();
        Struct mConnectionInfo = aConnector.getConnectionInfo();
        Struct subscriberInfo = subscriberReqHeader.getCustomOptionMap();
        // add the connection info only if it is not already set
        if(subscriberInfo.get("connectioninfo") == null)
        {
            subscriberInfo.put("connectioninfo", mConnectionInfo);
        }
        Object[] args = new Object[]{subscriberInfo};
        try 
        {
            // The return value is ignored; only a failure matters, and it surfaces as a
            // ChannelException.
            ChannelUtil.callCFCFunction(applicationName, listenerProxy, "afterunsubscribe", listenerCFCFilePath, args, readLock);
        } catch (Throwable e) 
        {
            throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError",
            		"afterunsubscribe", channel.getName()), e);
        }
    }
    /**
     * permission check of publish message
     * @param aConnector client connection
     * @param aPublisherRequestHeader contains info about the publisher 
     */
    public boolean checkPublishPermission(ClientConnection aConnector, ChannelRequestHeader aPublisherRequestHeader) 
    {
		CFLogs.WEBSOCKET_LOG.info("In checkPublishPermission method of"+listenerCFCFilePath+" channel listner.");
    	needRefreshing();
        Struct mConnectionInfo = aConnector.getConnectionInfo();
        Struct publisherInfo = aPublisherRequestHeader.getCustomOptionMap();
        publisherInfo.put("connectioninfo", mConnectionInfo);
        Object[] args = new Object[]{publisherInfo};
        Object retVal = null;
        try 
        {
            retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "allowpublish", listenerCFCFilePath, args, readLock);
        } catch (Throwable e) 
        {
            throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError",
            		"allowpublish", channel.getName()), e);
        }
        return Cast._boolean(retVal);
    }

    /**
     * allows modifying the publisher message
     * @param aConnector client connection of publisher
     * @param aPublisherRequestHeader contains info about the publisher 
     * @return message to be sent to subscribers
     */
    public Object beforePublish(ClientConnection aConnector, ChannelRequestHeader aPublisherRequestHeader, Object message)
    {
		CFLogs.WEBSOCKET_LOG.info("In beforePublish method of"+listenerCFCFilePath+" channel listner.");
    	// A server-side publish has no connector, so connectioninfo is an empty struct.
    	Struct mConnectionInfo = (aConnector != null) ? aConnector.getConnectionInfo() : new Struct();
        Struct publisherInfo = aPublisherRequestHeader.getCustomOptionMap();
        publisherInfo.put("connectioninfo", mConnectionInfo);
        // The message comes first and the publisher struct second; the component's return value
        // replaces the message for all subscribers.
        Object[] args = new Object[]{message, publisherInfo};
        Object retVal = null;
        try 
        {
            retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy,
                                                "beforepublish", listenerCFCFilePath, args, readLock);
        } catch (Throwable e) 
        {
            throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError",
            		"beforepublish", channel.getName()), e);
        }
        return retVal;
    }

    /**
     * control sending of message to subscriber a based on some filtering using publisher info
     * @param subscriberConnector clientConnection info of subscriber
     * @param aSubscriberReqHeader contains info about the subscriber
     * @param publisherConnector clientConnection info of publisher
     * @param aPublisherRequestHeader contains info about the publisher which published the message
     * @return true if the message may be sent to the subscriber
     */
    public boolean canSendMessage(ClientConnection subscriberConnector, ChannelRequestHeader aSubscriberReqHeader,
                                  ClientConnection publisherConnector, ChannelRequestHeader aPublisherRequestHeader, Object message) 
    {
		CFLogs.WEBSOCKET_LOG.info("In canSendMessage method of"+listenerCFCFilePath+" channel listner.");
    	Struct subscriberConnectionInfo = (subscriberConnector != null) ? subscriberConnector.getConnectionInfo() : new Struct();
        Struct publisherConnectionInfo = (publisherConnector != null) ? publisherConnector.getConnectionInfo() : new Struct();
        Object retVal = null;
        // Local selector evaluation applies only when the component has no cansendmessage of its
        // own and at least one side set a selector; otherwise the component decides.
        if(!needCanSendMessageInvoking && (aSubscriberReqHeader.getSelectorExpression() != null 
                                        || aPublisherRequestHeader.getSelectorExpression() != null))
        {
            // Starts true, so a missing subscriber selector does not block the publisher selector
            // check.
            retVal = true;
            if(aSubscriberReqHeader.getSelectorExpression() != null)
            {
                ChannelscopePropertyResolver resolverPage = aSubscriberReqHeader.getPropertyResolver();
                // The resolver belongs to the header and is reused across evaluations, so scopes
                // from an earlier message are cleared first.
                resolverPage.reset();
                // The subscriber's selector sees the publisher's custom options and, when the
                // message is a Struct, the message itself.
                resolverPage.addScope(aPublisherRequestHeader.getCustomOptionMap());
                if(message instanceof Struct)
                {
                    resolverPage.addScope((Struct)message);
                }
                try 
                {
                    retVal = aSubscriberReqHeader.getSelectorExpression().evaluate(resolverPage, null);
                } catch (Exception e)
                {
                    //do nothing & return false
                    retVal = false;
                } 
            }
            // The publisher's selector runs only if the subscriber's passed, and it is evaluated
            // against the subscriber's custom options and connection info.
            if(Cast._boolean(retVal) && aPublisherRequestHeader.getSelectorExpression() != null)
            {
                ChannelscopePropertyResolver resolverPage = aPublisherRequestHeader.getPropertyResolver();
                resolverPage.reset();
                resolverPage.addScope(aSubscriberReqHeader.getCustomOptionMap());
                resolverPage.addScope(subscriberConnectionInfo);
                try 
                {
                    retVal = aPublisherRequestHeader.getSelectorExpression().evaluate(resolverPage, null);
                } catch (Exception e) 
                {
                    //do nothing & return false 
                    retVal = false;
                } 
            }
        } else {
            try 
            {
                // Adds connection info only where it is missing, then calls the component with the
                // message, the subscriber struct and the publisher struct.
                Struct subscriberInfo = aSubscriberReqHeader.getCustomOptionMap();
                // add the connection info only if it is not already set
                if(subscriberInfo.get("connectioninfo") == null)
                {
                    subscriberInfo.put("connectioninfo", subscriberConnectionInfo);
                }
                Struct publisherInfo = aPublisherRequestHeader.getCustomOptionMap();
                if(publisherInfo.get("connectioninfo") == null)
                {
                    publisherInfo.put("connectioninfo", publisherConnectionInfo);
                }
                Object[] args = new Object[]{message, subscriberInfo, publisherInfo};
                retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "cansendmessage", listenerCFCFilePath, args, readLock);
            } catch (Throwable e) 
            {
                throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError",
                		"cansendmessage", channel.getName()), e);
            }
        }
        // A selector error or a false result yields false; e.g. a subscriber selector that is true
        // and a publisher selector that is false give false.
        return Cast._boolean(retVal);
    }

    /**
     * this event occurs before sending every publisher message to every subscriber
     * thus allows transforming the data for each subscriber
     * @param aConnector clientConnector
     * @param subscriberReqHeader contains info about the subscriber which is going to receive the message
     * @param message the message to be sent
     * @return the message to send to the subscriber
     */
    public Object beforeSendMessage(ClientConnection aConnector, ChannelRequestHeader subscriberReqHeader, Object message) 
    {
		CFLogs.WEBSOCKET_LOG.info("In beforeSendMessage method of"+listenerCFCFilePath+" channel listner.");
    	// A missing subscriber connection gives an empty connectioninfo struct, added only if the
    	// header has none yet.
    	Struct mConnectionInfo = (aConnector != null) ? aConnector.getConnectionInfo() : new Struct();
        Struct subscriberInfo = subscriberReqHeader.getCustomOptionMap();
        if(subscriberInfo.get("connectioninfo") == null)
        {
            subscriberInfo.put("connectioninfo", mConnectionInfo);
        }
        // The component's return value replaces the message for this one subscriber; Channel sends
        // it as is when it is a string and as JSON otherwise.
        Object[] args = new Object[]{message, subscriberInfo};
        Object retVal = null;
        try 
        {
            retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "beforesendmessage", listenerCFCFilePath, args, readLock);
        } catch (Throwable e) 
        {
            throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError",
            		"beforesendmessage", channel.getName()), e);
        }
        return retVal;
    }
    
    private boolean checkCanSendMessageInvocationRequired()
    {
        String fullyQualifiedCFCName = listenerProxy.getCfcFullyQualifiedName();
        // The base listener component is treated as having no custom cansendmessage.
        if(ChannelConstants.ListenerBaseComponent.equalsIgnoreCase(fullyQualifiedCFCName))
        {
            return false;
        }
        AttributeCollection metadata = listenerProxy.getMetadata();
        {
            // Walks up the extends chain; e.g. when MyListener extends the base component,
            // MyListener's functions are scanned, then the loop returns false on reaching the
            // base, whose functions are never scanned.
            while(metadata != null)
            {
                Object[] funcMetaDatas = (Object[]) metadata.get(coldfusion.util.Key.FUNCTIONS);
                if(null != funcMetaDatas)
                {
                    for (Object funcMD : funcMetaDatas)
                    {
                        String funcName = (String ) ((AttributeCollection ) funcMD).get(coldfusion.util.Key.NAME);
                        // The name match ignores case; finding it anywhere below the base
                        // component means the component must be called.
                        if(funcName.equalsIgnoreCase("cansendmessage"))
                        {
                            return true;
                        }
                    }
                }
                // A missing or non-struct EXTENDS entry ends the walk with false.
                Object parentMetaDataObj = metadata.get("EXTENDS");
                if(null != parentMetaDataObj && parentMetaDataObj instanceof AttributeCollection)
                {
                    metadata = (AttributeCollection ) parentMetaDataObj;
                    String cfcName = (String ) metadata.get("NAME");
                    if(ChannelConstants.ListenerBaseComponent.equalsIgnoreCase(cfcName))
                        return false;
                } else
                {
                    metadata = null;
                }
            }
        }
        return false;
    }
    public void needRefreshing() 
    {
        // With trusted cache on, the component is never reloaded.
        if(!runtimeService.isTrustedCache())
        {
            long now = System.currentTimeMillis();
            // Checks the file at most once per REFRESH_INTERVAL; e.g. 1500 ms after the last check
            // nothing happens, while after 2500 ms the timestamps are compared.
            if( now - refreshCheckedTime > REFRESH_INTERVAL) 
            {
                // Updated before the file check, so a failed reload waits a full interval before
                // it is retried.
                refreshCheckedTime = now;
                if( listenerCFCFile.lastModified() > lastModifiedTime)
                {
                    try 
                    {
                        NeoTranslator.removeFileCheckThreadLocal();
                        TemplateProxy proxy = TemplateProxyFactory.resolveFile(
                        		ChannelUtil.getFusionContext(applicationName, null).pageContext, listenerCFCFile.getAbsoluteFile());
                        setListenerProxy(proxy);
                        // Recorded only after a successful reload; on failure the old proxy stays
                        // and lastModifiedTime is unchanged, so the next interval tries again.
                        lastModifiedTime = listenerCFCFile.lastModified();
                    }
                    catch (Throwable throwable) 
                    {
                        // keep using the current listener proxy
                    }                    
                }
            }
        }
    }
    private void setListenerProxy(TemplateProxy listenerProxy) 
    {
        // Taking the write lock excludes every holder of the read lock while the proxy is
        // replaced.
        writeLock.lock();
        try 
        {
            this.listenerProxy = listenerProxy;
        }
        finally 
        {
            writeLock.unlock();
        }
    }
}
