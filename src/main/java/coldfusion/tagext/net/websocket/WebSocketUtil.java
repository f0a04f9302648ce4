package coldfusion.tagext.net.websocket;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.websocket.messaging.Channel;
import coldfusion.tagext.net.websocket.messaging.ChannelException;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.messaging.ChannelRequestHeader;
import coldfusion.tagext.net.websocket.messaging.ChannelUtil;
import coldfusion.tagext.net.websocket.messaging.Subscriber;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * WebSocketUtil is a Utility class for reading details on web socket server.
 *
 */
public class WebSocketUtil {

    /**
     * Holds one WebSocketContext per thread. createWSThreadContext() replaces any existing one.
     * Callers must clear it, or a pooled thread carries it into its next task.
     */
    private static ThreadLocal contextThreadLocal = new ThreadLocal();

    /**
     * get all channel registered for an application.
     * @param appName - Application name to return list of channel
     * @return - Return List of channels in the application
     */
    public static List getAllChannels(String appName) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        // Copies the key set, so the returned list does not change when channels are added or
        // removed later.
        return (new ArrayList(mChannelManager.getChannelMap().keySet()));
    }

    /**
     * get all channel registered in a given parent channel
     * @param appName - application name
     * @param channelName - master channel name for which
     * you would like to see its child channels.
     * @return - return list of child channel.
     */
    public static List getAllChannels(String appName, String channelName){
        Channel mChannel = getChannel(appName, channelName);
        if(mChannel == null){
            throw new ChannelNotFoundException(channelName);
        }
        return mChannel.getAllSubChannels();
    }

    public static WebSocketContext getWSThreadContext(){
        // Returns null on a thread where createWSThreadContext() has not been called, or after
        // clearWSThreadContext().
        return (WebSocketContext)contextThreadLocal.get();
    }

    public static WebSocketContext createWSThreadContext(){
        WebSocketContext context = new WebSocketContext();
        contextThreadLocal.set(context);
        return context;
    }

    public static void clearWSThreadContext(){
        // remove() leaves no entry for the thread, unlike set(null).
        contextThreadLocal.remove();
    }

    /**
     * Get all the clients connected with a channel.
     * @param appName - application name
     * @param achannel - channel name for which clients need to
     * be looked up.
     * @return - list of clients connected to a given channel.
     */
    public static List getAllClients(String appName, String achannel){

        Channel mChannel = getChannel(appName, achannel);
        if (mChannel == null) {
            throw new ChannelNotFoundException(achannel);
        }

        List<Subscriber> lChannelSubscribers = mChannel.getSubscribers();
        List<Map> lSubscribers = new ArrayList<Map>();

        // A null subscriber list yields an empty result, not an exception.
        if (null !=  lChannelSubscribers){
            for(Subscriber lSubscriber : lChannelSubscribers){
                Map<String, Object> lItem = new HashMap<String, Object>();
                // Each entry holds only the subscriber id, under the key "id".
                lItem.put("id", lSubscriber.getId());
                lSubscribers.add(lItem);
            }
        }
        return lSubscribers;
    }

    /**
     * Get Channel Instance for the name passed
     * @param appName - application name
     * @param channel - channel name for the application
     * @return - channel object
     */
    private static Channel getChannel(String appName, String channel) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        return (mChannelManager.getChannel(channel));
    }

    /**
     * Get list of clients connected in all the channels under an
     * application.
     * @param appName - application name
     * @return - list of clients connected on all channels.
     */
    public static List getAllClients(String appName) {
        // Results from every channel are concatenated, so a client subscribed to two channels
        // appears twice. A channel removed between listing and lookup throws
        // ChannelNotFoundException.
        List mChannelList = getAllChannels(appName);
        List lSubscriber = new ArrayList();
        Iterator lChannelIterator = mChannelList.iterator();
        while(lChannelIterator.hasNext()){
            String mAChannel = (String)lChannelIterator.next();
            lSubscriber.addAll(getAllClients(appName, mAChannel));
        }
        return lSubscriber;
    }

    /**
     * Get all clients connected to a channel with their subscriber info
     * @param appName - application name
     * @param channelName - channel name
     * @return - list of clients
     */
    public static List getClients(String appName, String channelName) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        List<Struct> lSubscribers = new ArrayList<Struct>();
        // Unlike getAllClients(), an unknown channel yields an empty list rather than an
        // exception. Null subscribers are skipped.
        Channel channel = mChannelManager.getChannel(channelName, false, true);
        if (channel != null) {
            List<Subscriber> lChannelSubscribers = channel.getSubscribers();
            if (null != lChannelSubscribers) {
                for (Subscriber lSubscriber : lChannelSubscribers) {
                    if (lSubscriber != null) {
                        Struct lItem = new Struct();
                        String clientId = lSubscriber.getId();
                        // Each entry holds the id under "clientid" and that subscriber's custom
                        // options under "subscriberinfo".
                        lItem.put("clientid", clientId);
                        Struct subscriberInfo = (channel.getSubscriberInfo(lSubscriber)).getCustomOptionMap();
                        lItem.put("subscriberinfo", subscriberInfo);
                        lSubscribers.add(lItem);
                    }
                }
            }
        }
        return lSubscribers;
    }

    /**
     * Server to client message publish api
     * @param clientId - client id that we want to send the message
     * @param message - message that we want to be send to the client.
     */
    public static void sendMessage(String clientId, Object message) {
        // A null id and an id with no open connection both raise ClientNotConnectedException.
        if (clientId == null) {
            throw new ClientNotConnectedException();
        }

        Map<String, ClientConnection> clientMap = ClientConnectionManager.getConnections();
        ClientConnection lConnector = clientMap.get(clientId);
        if (lConnector != null) {
            TokenMap lResToken = new TokenMap("data");
            setMessageToToken(lResToken, message);
            lResToken.setType("data");
            // Direct sends carry the channels namespace here. Broadcast tokens built below do not
            // set it.
            lResToken.setString("ns", "coldfusion.websocket.channels");
            WSTaskProcessor.getTaskProcessor().sendToken(lConnector, lResToken);
        } else {
            throw new ClientNotConnectedException();
        }
    }

    /**
     * Publish a message on a channel
     * All client subscribed will get this message
     * @param channel - channel name on which you need to make a broadcast
     * @param message - message that needs to be send to all the subscribers of the channel
     */
    public static void publishMessage(String appName, String channel, Object message) {
        // A null filter means every subscriber of the channel receives the message.
        publishMessage(appName, channel, message, null);
    }

    /**
     * Publish a message on a channel
     * All client subscribed will get this message
     * @param channel - channel name on which you need to make a broadcast
     * @param message - message that needs to be send to all the subscribers of the channel.
     * @param filterCriteria - only those Subscribers matching this criteria get the message
     */
    public static void publishMessage(String appName, String channel, Object message, Map filterCriteria) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        Channel mChannel = mChannelManager.getChannel(channel, true);
        ChannelRequestHeader mPublisherReqHeader = ChannelUtil.parseRequestHeader(channel,filterCriteria);
        if (mChannel == null) {
            throw new ChannelNotFoundForPublishException(channel);
        }
        TokenMap lResToken = new TokenMap("data");
        setMessageToToken(lResToken, message);
        lResToken.setType("data");
        try {
            mChannel.broadcastToken(null, lResToken, mPublisherReqHeader);
        } catch (Throwable e) {
            // Any failure during broadcast is rethrown as ChannelException with the cause's
            // message.
            throw new ChannelException(RB.getString(WebSocketUtil.class, "MessageBroadcastError", e.getMessage()), e);
        }
    }

    /**
     * Sets message in the token, serializing non-string messages to JSON
     */
    private static void setMessageToToken(TokenMap aToken, Object aMessage) {
        // Strings are sent as-is and are not JSON-quoted. Any other value is serialized to JSON,
        // so "hi" goes out as hi, and a struct with key a = 1 goes out as JSON object text.
        String sMessage = "";
        if (aMessage instanceof String) {
            sMessage = (String) (aMessage);
        } else {
            try {
                sMessage = JSONUtils.serializeJSON(aMessage);
            } catch (Throwable e) {
                throw new ChannelException(RB.getString(WebSocketUtil.class, "MessageSerializationError"), e);
            }
        }
        aToken.setString("data", sMessage);
    }

    /**
     * Per-thread holder for the web root and base template paths, reached through the thread local
     * above.
     */
    public static class WebSocketContext{

        private String webRootPath;
        private String baseTemplatePath;

        public WebSocketContext(){            
        }

        /**
         * @return the webRootPath
         */
        public String getWebRootPath() {
            return webRootPath;
        }

        /**
         * @param webRootPath the webRootPath to set
         */
        public void setWebRootPath(String webRootPath) {
            this.webRootPath = webRootPath;
        }

        /**
         * @return the baseTemplatePath
         */
        public String getBaseTemplatePath() {
            return baseTemplatePath;
        }

        /**
         * @param baseTemplatePath the baseTemplatePath to set
         */
        public void setBaseTemplatePath(String baseTemplatePath) {
            this.baseTemplatePath = baseTemplatePath;
        }        
    }

    /**
     * Raised for a null client id as well as for an id with no open connection.
     */
    public static class ClientNotConnectedException extends ApplicationException {

        public ClientNotConnectedException() {
        }
    }

    public static class ChannelNotFoundException extends ApplicationException {

        public String channelName;

        public ChannelNotFoundException(String aChannelName) {
            channelName = aChannelName;
        }
    }

    /**
     * Kept separate from ChannelNotFoundException so a failed publish can be told apart from a
     * failed lookup.
     */
    public static class ChannelNotFoundForPublishException extends ApplicationException {

        public String channelName;

        public ChannelNotFoundForPublishException(String aChannelName) {
            channelName = aChannelName;
        }
    }
}
