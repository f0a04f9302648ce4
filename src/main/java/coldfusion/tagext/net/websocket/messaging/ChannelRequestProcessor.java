/*
 * Routes each WebSocket channel request token, chosen by its "type" field, to a handler for
 * connection setup, authentication, subscription, publishing, CFC invocation or subscription
 * queries. Every handler looks up the per-application ChannelManager named by the token's
 * "appName" and changes subscription state only through that manager, its Channel objects and the
 * connection's Subscriber. Subscribed channel IDs are stored lowercase and form a dot-separated
 * hierarchy: a client holding "a" is refused "a.b", and subscribing to "a" drops any "a.*"
 * subscriptions it already had. Replies and errors go back to the requesting connection through
 * WSTaskProcessor's static helpers, and connectorStopped clears a closed connection's
 * subscriptions in every application.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.log.CFLogs;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * One instance serves the tokens handed over by the task processor; its only instance field is the
 * processor itself, so all subscription state lives in the ChannelManager instances.
 */
public class ChannelRequestProcessor {

    /**
     * Failures go to the ColdFusion application log, while the log4j logger below carries only
     * debug tracing of each request type.
     */
    private static coldfusion.log.Logger  errorLogger                =   CFLogs.APPLICATION_LOG;
    private static Logger                 mLog                       =   Logger.getLogger(ChannelRequestProcessor.class);
    private WSTaskProcessor               taskProcessor;

    /**
     * Code sent for ChannelException, serialization and unexpected failures; plain validation
     * failures such as a missing channel or a denied publish use -1 instead.
     */
    private static final int              APP_ERROR_CODE             =   4001;
    /**
     * Compared against the incoming channel ID so that an empty ID is rejected like a null one.
     */
    private static final String           EMPTY_STRING               =   "";
    
    public ChannelRequestProcessor(WSTaskProcessor taskProcessor)
    {
        if(mLog.isDebugEnabled())
        {
            mLog.debug("Instantiating channel plug-in...");
        }
        this.taskProcessor  =   taskProcessor;
    }

    /**
     * Nothing is set up on connect; subscriber data is created later, when the client sends
     * "welcome" with channels to join or sends "subscribe".
     */
    public void connectorStarted(ClientConnection clientConnection)
    {
    }

    /**
     * Every application's manager is scanned, because the connection may have subscribed under any
     * application name and the stopped event carries no "appName".
     */
    public void connectorStopped(ClientConnection clientConnection)
    {
        Map lAppNameVsChannelManager    =   ChannelManager.getAppNameVsChannelManagerMap();
        for(Object lEntryObject : lAppNameVsChannelManager.entrySet())
        {
            ChannelManager lChannelManager   =   (ChannelManager) ((Map.Entry)lEntryObject).getValue();
            Subscriber lSubscriber  =   lChannelManager.getSubscriber(clientConnection.getConnectionId());
            if(lSubscriber != null)
            {
                // Channel IDs come from the subscriber's own list, so they are the lowercase forms
                // stored at subscribe time.
                for(String lChannelId : lSubscriber.getChannels())
                {
                    Channel lChannel    =   lChannelManager.getChannel(lChannelId);
                    // A channel that can no longer be found is skipped, and the subscriber is
                    // still removed from the manager below.
                    if(lChannel != null)
                    {
                        lChannel.unsubscribe(lSubscriber);
                    }
                }
                // Removal happens after the channel loop because the loop reads the channel list
                // from this subscriber.
                lChannelManager.removeSubscriber(lSubscriber);
            }
        }
    }

    /**
     * A null or unrecognised type falls through every branch, so the client gets no reply at all.
     */
    public void processToken(ClientConnection aConnector, TokenMap aToken)
    {
        String lType    =   aToken.getType();

        if(lType != null)
        {
            if("welcome".equals(lType))
            {
                clientInitialization(aConnector, aToken);
            }
            else if("invokeAndPublish".equals(lType))
            {
                invokeAndPublish(aConnector, aToken);
            }
            else if("invoke".equals(lType))
            {
                invokeAction(aConnector, aToken);
            }
            else if("subscribe".equals(lType))
            {
                subscribe(aConnector, aToken);
            }
            else if("unsubscribe".equals(lType))
            {
                unsubscribe(aConnector, aToken);
            }
            else if("authenticate".equals(lType))
            {
                authenticate(aConnector, aToken);
            }
            else if("publish".equals(lType))
            {
                publish(aConnector, aToken);
            }
            else if("getSubscriberCount".equals(lType))
            {
                getSubscriberCount(aConnector, aToken);
            }
            else if("getSubscriptions".equals(lType))
            {
                getSubscriptions(aConnector, aToken);
            }
        }
    }

    /**
     * Handles "welcome": it applies the web root and CF auth key registered under the masked
     * "authKey", replies, and then subscribes to the channels listed in "subscribeTo".
     */
    private void clientInitialization(ClientConnection aConnector, TokenMap aToken)
    {
        Subscriber            lSubscriber;
        
        // ChannelManager.getInstance is called before the key check, so the manager is looked up
        // even when no auth key is sent.
        String appName = aToken.getString("appName");
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        String maskedKey = aToken.getString("authKey");
        
        try
        {            
            // A null, empty or whitespace-only key skips both lookups, and the welcome is answered
            // without auto-authentication.
            if(maskedKey != null && maskedKey.trim().length() > 0){
                String appWebRoot = mChannelManager.getWebRootPath(maskedKey);
                
                if(appWebRoot != null)
                {
                    aConnector.setWebRootPath(appWebRoot);
                    // The entry is cleared right after it is applied to the connection, so it is
                    // consumed by this welcome.
                    mChannelManager.clearWebRootPathEntry(maskedKey);
                    // The web root is also set on the thread context from WebSocketUtil, in
                    // addition to the connection.
                    WebSocketUtil.createWSThreadContext().setWebRootPath(appWebRoot);
                }   
                
                String cfAuthKey = mChannelManager.getCFAuthKey(maskedKey);
                if(cfAuthKey != null)
                {
                    ChannelUtil.resolveAndSetCFAuthToWSClient(aConnector, cfAuthKey);
                    // The auth key entry is cleared only after ChannelUtil applied it; if that
                    // call throws, the catch below runs and the entry stays.
                    mChannelManager.clearCFAuthKeyEntry(maskedKey);
                }
            }

            // Prepare result token        
            sendToken(aConnector, aConnector, createResponse(aConnector.getConnectionId(), aToken));
        }
        catch(ChannelException e)
        {
            // Both catch blocks send the same message and return, so a failed auto-authentication
            // also skips the "subscribeTo" processing below.
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Auto authenticate based on useCFAuth attribute failed for the connection. AuthKey is not valid.");
            errorLogger.error(e.getMessage(), e);
            return;
        }
        catch(Throwable e)
        {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Auto authenticate based on useCFAuth attribute failed for the connection. AuthKey is not valid.");
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.clientInitializationError", e.getMessage()));
            return;
        }

        // The channels are comma-separated and processed in order, which matters for the
        // hierarchy. For example, "news,news.sports" subscribes "news" and then fails
        // "news.sports" because its superchannel is held. "news.sports,news" subscribes both, but
        // adding "news" removes "news.sports" again, although both are reported as subscribed.
        String subscribeTo = aToken.getString("subscribeTo");
        if( subscribeTo != null && subscribeTo.length() > 0)
        {
            // StringTokenizer drops empty tokens, so "a,,b" gives two IDs, but it does not trim,
            // so " b" is looked up with its leading space.
            StringTokenizer lTokenizer          =   new StringTokenizer(subscribeTo, ",");
            Channel         lChannel;
            String          lChannelId;
            // A fresh SubscriberData is created for the first channel that exists, not fetched
            // from the manager as subscribe does, and it is reused for the later channels in the
            // list.
            SubscriberData  lSubscriberData     =   null;
            List            subscribedChannelsList  =   new ArrayList();
            List            failedChannelsList      =   new ArrayList();

            while(lTokenizer.hasMoreTokens())
            {
                lChannelId  =   lTokenizer.nextToken();
                // A channel that is not found is recorded as failed in the else branch below,
                // without a permission check.
                lChannel    =   mChannelManager.getChannel(lChannelId, true);

                if(lChannel != null)
                {
                    // The token's "channel" field is overwritten on each pass so the
                    // SubscriberData parses request info for the channel being handled.
                    aToken.setString("channel", lChannelId);
                    try
                    {
                        if(lSubscriberData == null)
                        {
                            lSubscriberData =   new SubscriberData(aConnector, aToken);
                            mChannelManager.addSubscriberData(lSubscriberData);
                        }
                        else    //update wsrequest
                        {
                            lSubscriberData.parseSubscriberRequestInfo(aToken);
                        }
                        
                        if(lChannel.getChannelListener().checkSubscribePermission(aConnector, lSubscriberData.getWSRequestInfo(lChannelId)))
                        {
                            lSubscriber =   lSubscriberData.getSubscriber();
                            // The lowercase form is compared because IDs are stored lowercase, so
                            // "News" counts as a duplicate of "news".
                            if(lSubscriber.getChannels().contains(lChannelId.toLowerCase()))
                            {
                                failedChannelsList.add(lChannelId);
                                continue;
                            }
                            else if(resolveSubscribedSuperChannel(lSubscriber, lChannelId) != null)
                            {    
                                failedChannelsList.add(lChannelId);
                                continue;
                            }
                            lChannel.subscribe(lSubscriber);
                            lSubscriber.addChannel(lChannelId.toLowerCase());
                            subscribedChannelsList.add(lChannelId);
                            // Runs after the new channel is added, so it finds the descendants the
                            // new channel now covers; the "name." prefix excludes the channel
                            // itself.
                            List<String> subChannelList = resolveSubscribedSubChannel(lSubscriber, lChannelId);
                            if(subChannelList.size() > 0)
                                lSubscriber.getChannels().removeAll(subChannelList);
                            // Each descendant is also dropped from its Channel and from the stored
                            // request info, so only the new parent subscription remains.
                            for(String lSubChannelId : subChannelList)
                            {
                                mChannelManager.getChannel(lSubChannelId).unsubscribe(lSubscriber);
                                lSubscriberData.removeWSRequestInfo(lSubChannelId);
                            }
                        }                    
                        else    //permission denied
                        {    
                            failedChannelsList.add(lChannelId);
                        }
                    }
                    catch(ChannelException e)
                    {
                        // A ChannelException fails only this channel; the loop continues with the
                        // rest of the list.
                        failedChannelsList.add(lChannelId);
                    }
                }
                else
                {
                    failedChannelsList.add(lChannelId);
                }
            }
            
            // The type is changed to "subscribeTo" before the response is built, so this second
            // reply can be told apart from the welcome reply already sent.
            aToken.setType("subscribeTo");
            TokenMap resTokenMap = createResponse(aConnector.getConnectionId(), aToken);
            
            if( subscribedChannelsList.size() > 0)
            {   
                // ArrayToList joins the IDs with commas, in the case the client sent them.
                resTokenMap.setString("channelssubscribedto",CFPage.ArrayToList(subscribedChannelsList));
            }
            
            if( failedChannelsList.size() > 0)
            {    
                // Both keys can appear in one reply when only some channels succeed, and the
                // message names just the failed ones.
                resTokenMap.setString("channelsnotsubscribedto",CFPage.ArrayToList(failedChannelsList));
                resTokenMap.setMessage("Subscription failed for channel(s) '"+CFPage.ArrayToList(failedChannelsList)+"'.");
            }
            sendToken(aConnector, aConnector, resTokenMap);
        }
    }

    /**
     * Calls the application's WebSocket authenticate handler with the sent username and password.
     * A false result or an empty username gets code -1, a ChannelException gets APP_ERROR_CODE,
     * and success echoes a normal response.
     */
    private void authenticate(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            String appName                  =   aToken.getString("appName");
            String lUsername                =   aToken.getString("username");
            String lPassword                =   aToken.getString("password");
            // This starting value never reaches the success reply alone: without a username the
            // method returns early, and with one it is overwritten by the call's result.
            boolean lIsAuthenticated        =   true;
    
            // Null and "" are both rejected, but a whitespace-only username is passed on to the
            // handler.
            if (lUsername != null && !lUsername.isEmpty()) 
            {
                try
                {
                    lIsAuthenticated    =   ChannelUtil.callWSAuthenticateOnAppCFC(aConnector, appName, lUsername, lPassword);
                    
                    if(!lIsAuthenticated)
                    {
                        sendErrorToken(aConnector, aToken, -1, "Authentication failed.");
                        return;
                    }
                }
                catch(ChannelException e)
                {
                    // The ChannelException is not logged here; only the error token reports it.
                    sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Authentication failed. Check the exception.log for more details");
                    return;
                }
            }
            else
            {
                sendErrorToken(aConnector, aToken, -1, "Authentication failed. username can't be an empty string");
                return;
            }
            
            TokenMap    lResponseToken  =   createResponse(aConnector.getConnectionId(), aToken);
            sendToken(aConnector, aConnector, lResponseToken);
        }
        catch(Throwable e)
        {
            // Unexpected errors are only logged, so the client receives no reply in that case.
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.authenticateError", e.getMessage()));
        }
    }
    
    /**
     * Subscribe request.
     *
     * @param aConnector
     * @param aToken
     */
    private void subscribe(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            if(mLog.isDebugEnabled())
            {
                mLog.debug("Processing 'subscribe'...");
            }
            String appName = aToken.getString("appName");
            String          lChannelId      =   aToken.getString("channel");
            // Null and "" are rejected with code -1 before any manager lookup.
            if(lChannelId == null || ChannelRequestProcessor.EMPTY_STRING.equals(lChannelId))
            {
                sendErrorToken(aConnector, aToken, -1, "Specify a valid channel ID.");
                return;
            }
    
            ChannelManager  mChannelManager =   ChannelManager.getInstance(appName);
            // This three-argument lookup only checks that the channel exists; the channel actually
            // subscribed to is fetched again with getChannel(id, true) further down.
            Channel lChannel        =   mChannelManager.getChannel(lChannelId, false, true);
            if(lChannel == null)
            {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                return;
            }
           
            // Subscriber data is kept per connection ID in the manager, so repeated subscribes
            // reuse it and only add request info for the new channel.
            SubscriberData  lSubscriberData         =   mChannelManager.getSubscriberData(aConnector.getConnectionId());
            if(lSubscriberData == null)
            {
                lSubscriberData =   new SubscriberData(aConnector, aToken);
                mChannelManager.addSubscriberData(lSubscriberData);
            }
            else    //update wsrequest
            {
                lSubscriberData.parseSubscriberRequestInfo(aToken);
            }
            
            try
            {
                // Permission is checked before the duplicate and superchannel checks, so a denied
                // client receives access-denied even if it already holds the channel.
                if(!lChannel.getChannelListener().checkSubscribePermission(aConnector, lSubscriberData.getWSRequestInfo(lChannelId)))
                {
                    // The access-denied reply is the incoming token itself, changed in place by
                    // createAccessDenied.
                    sendToken(aConnector, aConnector, createAccessDenied(aToken));
                    return;
                }
            }
            catch(ChannelException e)
            {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
                errorLogger.error(e.getMessage(), e);
                return;
            }
            
            // The response is built before any state changes but is sent only after the
            // subscription succeeds; every early return drops it.
            TokenMap        lResponseToken          =   createResponse(aConnector.getConnectionId(), aToken);
            Subscriber      lSubscriber             =   lSubscriberData.getSubscriber();
    
            {
                // The braces only open a block; lowercasing here matches the stored form, so
                // subscribing "News" after "news" is a duplicate.
                if(lSubscriber.getChannels().contains(lChannelId.toLowerCase()))
                {
                    sendErrorToken(aConnector, aToken, -1, "Client is already subscribed to channel '" + lChannelId + "'");
                    return;
                }
                else
                {
                    String tempChannelName;
                    // The helper walks up the dots: for "a.b.c" it checks "a.b" and then "a", and
                    // returns the first one held, in the case written in the request.
                    if((tempChannelName = resolveSubscribedSuperChannel(lSubscriber, lChannelId)) != null)
                    {
                        sendErrorToken(aConnector, aToken, -1, "Client is already subscribed to superchannel '"+tempChannelName+"'");
                        return;
                    }
                }
                lChannel    =   mChannelManager.getChannel(lChannelId, true);
                lChannel.subscribe(lSubscriber);
                lSubscriber.addChannel(lChannelId.toLowerCase());
                // For example, with "a.b" and "a.b.c" held, subscribing to "a" removes both from
                // the subscriber, unsubscribes them from their channels and drops their request
                // info.
                List<String> subChannelList = resolveSubscribedSubChannel(lSubscriber, lChannelId);
                for (String channelName : subChannelList) {
                    lSubscriber.removeChannel(channelName);
                    Channel channel = mChannelManager.getChannel(channelName, false);
                    channel.unsubscribe(lSubscriber);
                    lSubscriberData.removeWSRequestInfo(channelName);
                }
            }

            sendToken(aConnector, aConnector, lResponseToken);
        }
        catch(Throwable e)
        {
            // As in authenticate, an unexpected error is only logged and the client gets no reply.
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.subscribeError", e.getMessage()));
        }
    }
    
    /**
     * Publish request is passed on to respective channel after performing security checks
     *
     * @param aConnector - client Connection, aToken - incoming request token
     */
    private void publish(ClientConnection aConnector, TokenMap aToken)
    {
        // The ID is declared outside the try so the outer catch can include it in the error
        // message.
        String lChannelId = null;
        try
        {
            String appName = aToken.getString("appName");
            ChannelManager mChannelManager = ChannelManager.getInstance(appName);
            lChannelId = aToken.getString("channel");
    
            // The channel ID is not checked for null or empty here as it is in subscribe; the
            // lookup result alone decides.
            Channel lChannel    =   mChannelManager.getChannel(lChannelId, true);
            if(lChannel == null)
            {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                return;
            }
            // The header is parsed once and used for both the permission check and the broadcast,
            // so listeners see the same request info in both.
            ChannelRequestHeader  lPublisherReqHeader = ChannelUtil.parseRequestHeader(aToken);
            try
            {
                if(!lChannel.getChannelListener().checkPublishPermission(aConnector, lPublisherReqHeader))
                {
                    sendErrorToken(aConnector, aToken, -1, "Client doesn't have permission to publish on the given channel '" + lChannelId + "'.");
                    return;
                }
            }
            catch(ChannelException e)
            {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
                errorLogger.error(e.getMessage(), e);
                return;
            }
            
            // The acknowledgement goes out before the data is serialized and broadcast, so a later
            // failure gives the publisher both this response and an error token.
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            sendToken(aConnector, aConnector, lResponseToken);
    
            TokenMap  lToken    = new TokenMap("data");
            Object  lData   = aToken.get("data");
            // String data is forwarded unchanged; anything else, such as a struct or an array, is
            // serialized to JSON first so subscribers always receive text.
            if(lData instanceof String) {               
                lToken.setString("data", (String)lData);
            }else 
            {
                //serialize data before broadcasting it
                try {
                    String sData = JSONUtils.serializeJSON(lData);
                    lToken.setString("data", sData);
                }catch (Exception e)
                {
                    sendErrorToken(aConnector, aToken, APP_ERROR_CODE, RB.getString(ChannelRequestProcessor.class, "MessageSerializationError"));
                    errorLogger.error(e.getMessage(), e);
                    return;
                }               
            }
            

            // Every broadcast token carries this fixed namespace together with its "data" field.
            lToken.setString("ns", "coldfusion.websocket.channels");
            try
            {
                // The publishing connection is passed along with the token and header; which
                // subscribers receive it is decided inside Channel.
                lChannel.broadcastToken(aConnector, lToken, lPublisherReqHeader);
            }
            catch(ChannelException e)
            {
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.getMessage());
                errorLogger.error(e.getMessage(), e);
                return;
            }
        }
        catch(Throwable e)
        {
            // Unlike most other handlers, the outer catch here also sends an error token to the
            // client as well as logging.
            String errorMessage = RB.getString(this, "ChannelRequestProcessor.publishError", e.getMessage(), lChannelId);
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, errorMessage);
            errorLogger.error(errorMessage);
        }
    }
  
    /**
     * Runs the CFC, puts its JSON result into the token's "data" field and then takes the normal
     * publish path, so publish permission is checked only after the CFC has run. Failures inside
     * publish are handled there; only invokeCFC failures reach these catch blocks.
     */
    private void invokeAndPublish(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            String lData = invokeCFC(aConnector, aToken);
            aToken.setString("data",lData);
            publish(aConnector, aToken);
        }
        catch(ChannelException e)
        {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        }
        catch(Throwable e)
        {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.invokeAndPublishError", e.getMessage()));
        }
    }
    
    private void unsubscribe(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            if(mLog.isDebugEnabled())
            {
                mLog.debug("Processing 'unsubscribe'...");
            }
            String appName = aToken.getString("appName");
            String  lChannelId      =   aToken.getString("channel");
            if(lChannelId == null || ChannelRequestProcessor.EMPTY_STRING.equals(lChannelId))
            {
                sendErrorToken(aConnector, aToken, -1, "specify a valid channel ID.");
                return;
            }
            
            ChannelManager  mChannelManager =   ChannelManager.getInstance(appName);
            // The response is created before validation but sent only when the unsubscribe
            // succeeds.
            TokenMap        lResponseToken  =   createResponse(aConnector.getConnectionId(), aToken);
            Subscriber      lSubscriber     =   mChannelManager.getSubscriber(aConnector.getConnectionId());
            Channel         lChannel        =   mChannelManager.getChannel(lChannelId);
    
            // A missing subscriber means this connection never subscribed under this application,
            // and the check comes before the channel-existence check.
            if(lSubscriber == null)
            {
                sendErrorToken(aConnector, aToken, -1, "Client is not subscribed to the channel '" + lChannelId + "'.");
                return;
            }
            else if(lChannel == null)
            {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
                return;
            }
            else
            {
                // The channel is told first; if it throws, the subscriber's own channel list is
                // left unchanged.
                try
                {
                    lChannel.unsubscribe(lSubscriber); // runs the listener's afterUnsubscribe
                    removeChannelAndSubChannelFromSubscriber(lSubscriber, lChannelId); // drop the channel and its subchannels
                }
                catch(ChannelException e)
                {
                    sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
                    errorLogger.error(e.getMessage(), e);
                    return;
                }
            }
    
            sendToken(aConnector, aConnector, lResponseToken);
        }
        catch(Throwable e)
        {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.unsubscribeError", e.getMessage()));
        }
    }

    /**
     * Returns the CFC result only to the caller, as the response's "data" field holding JSON text,
     * and does not broadcast it.
     */
    private void invokeAction(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            String responseBody = invokeCFC(aConnector, aToken);
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            lResponseToken.setString("data", responseBody);

            // The message field is cleared from the response so the reply carries only the data.
            lResponseToken.removeMessage();
            sendToken(aConnector, aConnector, lResponseToken);
        }
        catch(ChannelException e)
        {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        }
        catch(Throwable e)
        {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.invokeError", e.getMessage()));
        }
    }

    /**
     * Replies with the channel's subscriber count, but only to a client subscribed to the channel
     * or to one of its superchannels; any other client gets 0 and a message.
     */
    private void getSubscriberCount(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            if(mLog.isDebugEnabled())
            {
                mLog.debug("Processing 'getSubscriberCount'...");
            }
            String appName = aToken.getString("appName");
            ChannelManager mChannelManager  =   ChannelManager.getInstance(appName);
            
            String  lChannelId  =   aToken.getString("channel");
            if(lChannelId == null || lChannelId.length() == 0)
            {
                sendErrorToken(aConnector, aToken, -1,"Channel can't be an empty string");
                return;
            }
            // A channel that does not exist is an error, but one the caller has not joined gets
            // the 0 reply below.
            Channel lChannel    =   mChannelManager.getChannel(lChannelId, false, true);
            if(lChannel == null)
            {
                sendErrorToken(aConnector, aToken, -1, "Channel '"+lChannelId+"' doesn't exist or is not running.");
                return;
            }
            Subscriber subscriber = mChannelManager.getSubscriber(aConnector.getConnectionId());
            // The && binds tighter than ||, so the 0 reply is sent when there is no subscriber, or
            // when neither the channel nor any superchannel is held. For example, a client holding
            // "a" and asking about "a.b" gets the real count.
            if(subscriber == null || (!subscriber.getChannels().contains(lChannelId.toLowerCase()))&& (resolveSubscribedSuperChannel(subscriber, lChannelId) == null))
            {
                TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
                lResponseToken.setString("channel", lChannelId);
                lResponseToken.put("subscriberCount", 0);
                lResponseToken.setMessage("Client is not subscribed to either the channel or its superchannel.");
                sendToken(aConnector, aConnector, lResponseToken);
                return;
            }
            // Only the size of the map list reaches the response, so the count equals the
            // channel's subscriber list size, or 0 when that list is null.
            List<Subscriber> lChannelSubscribers    =   lChannel.getSubscribers();
            List<Map>         lSubscribers   =   new ArrayList<Map>();
            if( null   !=   lChannelSubscribers){
                for(Subscriber lSubscriber    : lChannelSubscribers){
                    Map<String, Object> lItem = new HashMap<String, Object>();
                    lItem.put("id", lSubscriber.getId());
                    lSubscribers.add(lItem);
                }
            }
            
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            lResponseToken.setString("channel", lChannelId);
            lResponseToken.put("subscriberCount", lSubscribers.size());
            sendToken(aConnector, aConnector, lResponseToken);
        }
        catch(Throwable e)
        {
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.getSubscriberError", e.getMessage()));
        }
    }

    /**
     * Lists the connection's channels under their Channel names rather than the stored lowercase
     * IDs; a connection with no subscriber gets an empty list.
     */
    private void getSubscriptions(ClientConnection aConnector, TokenMap aToken)
    {
        try
        {
            if(mLog.isDebugEnabled())
            {
                mLog.debug("Processing 'getSubscriptions'...");
            }
            String appName = aToken.getString("appName");
            ChannelManager mChannelManager  =   ChannelManager.getInstance(appName);
            
            Subscriber lSubscriber    =   mChannelManager.getSubscriber(aConnector.getConnectionId());
            List<String> lSubscriptions                   =   new ArrayList<String>();

            if(  null   !=   lSubscriber){
                for(String lChannelId    : lSubscriber.getChannels()){
                    // A stored ID whose channel can no longer be found is left out of the reply.
                    Channel lChannel    =   mChannelManager.getChannel(lChannelId);
                    if(lChannel != null)
                    {
                        lSubscriptions.add(lChannel.getName());
                    }
                }
            }
            
            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            lResponseToken.put("channels",    lSubscriptions);
            sendToken(aConnector, aConnector, lResponseToken);
        }
        catch(Exception e)
        {
            // Only Exception is caught here, not Throwable as in the other handlers, and the
            // failure is only logged.
            errorLogger.error(RB.getString(this, "ChannelRequestProcessor.getSubscriptionsError", e.getMessage()));
        }
    }
    
    /**
     * Calls the named CFC method with "methodArguments" as positional arguments and returns the
     * result as JSON text, or null when the method returns null. Exceptions are not caught here
     * and reach the calling handler.
     */
    private String invokeCFC(ClientConnection aConnector, TokenMap aToken) {
        String cfcName    =   aToken.getString("cfcName");
        String cfcMethod    =   aToken.getString("cfcMethod");
        String referrer     =   aToken.getString("referrer");
        Object[] args       =   new Object[0];

        Object        mMethodArgs     =   aToken.get("methodArguments");
        // Any value that is not a List, including a single struct, is ignored and the method is
        // called with no arguments.
        if( mMethodArgs  !=   null &&   mMethodArgs instanceof List  ){
            List mList    =   (List)mMethodArgs;
            args      =   mList.toArray();
        }
        
        String appName  =   aToken.getString("appName");
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        String lChannelId = aToken.getString("channel");
        ServletContext context = null;
        // The channel's servlet context is passed only when a channel is named and found;
        // otherwise ChannelUtil receives a null context.
        if(lChannelId != null) {
            Channel lChannel = mChannelManager.getChannel(lChannelId,true);
            if(lChannel != null)
                context = lChannel.getServletContext();
        }   
        Object returnObj = ChannelUtil.callCFCFunction(context, appName, aConnector, cfcName, cfcMethod, args, referrer);
        String responseBody = null;
        if(returnObj != null ) {                
            responseBody = JSONUtils.serializeJSON(returnObj);
        }
        return responseBody;
    }   
    
    /**
     * Removes the channel and every descendant from the subscriber's list only, not from the
     * Channel objects. For example, "News" removes "news", "news.sports" and "news.sports.local"
     * but keeps "newsletter", because the prefix ends with a dot.
     */
    private void removeChannelAndSubChannelFromSubscriber(Subscriber subscriber, String channelName)
    {
        if(channelName != null)
        {
            channelName = channelName.toLowerCase();
            subscriber.removeChannel(channelName);
            channelName += ".";
            // The list is copied so entries can be removed from the subscriber while iterating.
            List<String> tempChannelList = new ArrayList(subscriber.getChannels());
            for (Iterator<String> itr = tempChannelList.iterator(); itr.hasNext();)
            {
                String mChannel = itr.next();
                if (mChannel.startsWith(channelName))
                    subscriber.removeChannel(mChannel.toLowerCase());
            }
        }
    }
    
    /**
     * Returns the nearest ancestor of channelName held by the subscriber, or null. The match is
     * made in lowercase but the ancestor is returned in the caller's case, for example "A" for
     * "A.B.C" when "a" is held.
     */
    private String resolveSubscribedSuperChannel(Subscriber subscriber, String channelName)
    {
        // The test is "> 0", so a name starting with a dot such as ".x" is never split and yields
        // null.
        if (channelName.indexOf(".") > 0)
        {
            String superChannel = channelName.substring(0, channelName.lastIndexOf("."));
            return subscriber.getChannels().contains(superChannel.toLowerCase()) ? superChannel : resolveSubscribedSuperChannel(subscriber, superChannel);
        }
        return null;
    }
    
    /**
     * Returns the stored lowercase IDs that start with "channelName.", so the channel itself and
     * look-alikes such as "ab" for "a" are excluded. Callers change the subscriber only after this
     * new list is built.
     */
    private List resolveSubscribedSubChannel(Subscriber subscriber, String channelName)
    {
        channelName += ".";
        channelName = channelName.toLowerCase();
        List<String> subChannelList = new ArrayList<String>();
        for (Iterator<String> itr = subscriber.getChannels().iterator(); itr.hasNext();)
        {
            String mChannel = itr.next();
            if (mChannel.startsWith(channelName))
                subChannelList.add(mChannel);
        }
        return subChannelList;
    }
  
    
    //Following methods act as envelope methods for WSTaskProcessor methods
    public TokenMap createResponse(String clientId, TokenMap aInToken)
    {
        return WSTaskProcessor.createResponse(clientId, aInToken);
    }

    public void sendErrorToken(ClientConnection aConnector, TokenMap aInToken, int aErrCode, String aMessage)
    {
        WSTaskProcessor.sendErrorToken(aConnector, aInToken, aErrCode, aMessage);
    }

    /**
     * Sets code -1 and "Access denied." on the incoming token itself and returns that same object,
     * so the caller's request token is changed.
     */
    public TokenMap createAccessDenied(TokenMap aInToken)
    {
        aInToken.setInteger("code", -1);
        aInToken.put("msg", "Access denied.");
        return aInToken;
    }

    /**
     * The token is sent to aTarget alone; every call in this class passes the requesting
     * connection as both arguments.
     */
    public void sendToken(ClientConnection aSource, ClientConnection aTarget, TokenMap aToken)
    {
        WSTaskProcessor.sendToken(aTarget, aToken);
    }
}
