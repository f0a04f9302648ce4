/*
 * Models a tree of publish/subscribe channels whose full names are dot-separated paths. Each node
 * holds its own subscriber list and a map of direct children keyed by one path segment.
 * addSubChannel and getChildChannel walk or grow the tree one segment at a time, and children
 * share their parent's ChannelListener and ChannelManager. broadcastToken gathers the subscribers
 * of a channel and of its ancestors and runs the data through the listener's beforePublish. For
 * each subscriber it then runs canSendMessage and beforeSendMessage before handing a token to
 * WSTaskProcessor. getSubscriberInfo reads per-channel request headers from the ChannelManager,
 * falling back to the nearest ancestor name that has one.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cloner;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.CaseInsensitiveHashtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class Channel
{
    /**
     * Fully qualified dot-separated name; a child's name is its parent's name plus '.' plus its
     * own segment.
     */
    private String name;
    private ServletContext mServletContext;
    /**
     * Wrapped so single add, remove and contains calls are synchronized; stop sets it to null and
     * subscribe recreates it, so readers check for null first.
     */
    private List<Subscriber> subscriberList = Collections.synchronizedList(new LinkedList<Subscriber>());
    private ChannelListener channelListener;
    /**
     * Holds direct children only, keyed by the single segment relative to this channel rather than
     * by full name.
     */
    private final Map childChannelMap = new CaseInsensitiveHashtable();
    /**
     * Stays null unless addSubChannel sets it; getSubscribers follows it upward.
     */
    private Channel parentChannel;
    private ChannelManager channelManager;
    private static Logger exceptionLogger = Logger.getLogger(Channel.class);
    /**
     * Looked up once when the class loads and shared by every channel and by
     * PublishDataTooLongException.
     */
    private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();

    /**
     * Used only for children, which take their parent's listener through setChannelListener
     * instead of building a new one.
     */
    private Channel(ChannelManager channelManager, String aName, ServletContext servletContext)
    {
        this.name = aName;
        this.channelManager = channelManager;
        this.mServletContext = servletContext;
    }

    public Channel(ChannelManager channelManager, String aName, ServletContext servletContext, String appName, TemplateProxy listenerProxy) 
    {
        this(channelManager, aName, servletContext);
        // A channel built here gets its own listener, and every subchannel created under it reuses
        // this same instance.
        channelListener = new ChannelListener(this, appName, listenerProxy);
    }

    public String getName()
    {
        return name;
    }

    public ServletContext getServletContext() 
    {
        return mServletContext;
    }

    public ChannelListener getChannelListener()
    {
        return channelListener;
    }

    public void setChannelListener(ChannelListener channelListener)
    {
        this.channelListener = channelListener;
    }

    public void setParentChannel(Channel mChannel)
    {
        parentChannel = mChannel;
    }
    /*
     *  Add a new sub-channel under this channel with its 
     *  relative path rooted under this channel.
     */
    public Channel addSubChannel(String channelName) 
    {
        // A limit of 2 splits off only the first segment, e.g. "sports.cricket" gives ["sports",
        // "cricket"] while "sports" gives ["sports"].
        String[] subChannels = channelName.split("\\.", 2);

        if (subChannels.length == 1) 
        {
            // create a sub-channel and hook it with the parent channel
            String fullyQualifiedChannelName = name + '.' + channelName;
            // A single segment always gets a fresh channel, and the put below replaces any child
            // under that key; getChildChannel reaches this branch only when the segment is absent.
            Channel lChannel = new Channel(channelManager, fullyQualifiedChannelName, mServletContext);
            lChannel.setChannelListener(channelListener);
            childChannelMap.put(channelName, lChannel);
            lChannel.setParentChannel(this);
            return lChannel;
        }
        Channel mchannel = (Channel) childChannelMap.get(subChannels[0]);

        if (mchannel == null) 
        {
            // create a sub-channel and hook it with the parent channel
            String fullyQualifiedChannelName = name + '.' + subChannels[0];
            mchannel = new Channel(channelManager, fullyQualifiedChannelName, mServletContext);
            mchannel.setChannelListener(channelListener);
            mchannel.setParentChannel(this);
            childChannelMap.put(subChannels[0], mchannel);
        }
        // Recurses with the rest of the path, so on channel "news" the path "sports.cricket"
        // yields "news.sports" (reused or created) and then "news.sports.cricket", which is
        // returned.
        mchannel = mchannel.addSubChannel(subChannels[1]);
        return mchannel;
    }
    
    /*
     * Find the sub-channel defined under this channel
     */
    public Channel getChannel(String subChannelId) 
    {
        // Looks up one direct child only; keys are single segments, so a dotted id finds nothing
        // here.
        return (Channel) childChannelMap.get(subChannelId);
    }

    /*
        * returns the fully qualified names of all sub-channels
        */
    public List<String> getAllSubChannels() 
    {
        // Depth-first in map iteration order, so each child's full name is followed by all of its
        // descendants, e.g. news.sports, news.sports.cricket, news.weather.
        ArrayList<String> subChannelList = new ArrayList<String>();

        for (Object obj : childChannelMap.keySet()) 
        {
            String subChannelName = (String) obj;
            subChannelList.add(name + '.' + subChannelName);

            Channel subChannel = (Channel) childChannelMap.get(subChannelName);
            if (subChannel != null) 
            {
                subChannelList.addAll(subChannel.getAllSubChannels());
            }
        }
        return subChannelList;
    }
    
    /*
     * gives the sub-channel with the specified name
     * will create if flag is true
    */ 
    public Channel getChildChannel(String subChannelId, boolean createsubChannel, boolean returnParentIfNoChild)
    {
        String[] subChannels = subChannelId.split("\\.", 2);

        Channel channel = (Channel )childChannelMap.get(subChannels[0]);
        // When the first segment is missing, creation builds the whole remaining path at once;
        // otherwise returnParentIfNoChild yields this channel, the deepest existing one reached by
        // recursion. With both flags false the result is null.
        if(null == channel)
        {
            if(createsubChannel)
            {
                channel = addSubChannel(subChannelId);
            } 
            else if(returnParentIfNoChild)
            {
                channel = this;
            }
        } 
        else if(null != channel && subChannels.length > 1)
        {
            // Descends one level with the remaining path; a found channel with a single-segment id
            // is returned as is.
            channel = channel.getChildChannel(subChannels[1], createsubChannel, returnParentIfNoChild);
        } 
        return channel;
    }
    /**
     * get the subscribers of this channel and of all its parent channels
     * @return sub List to be returned
     */
    public List<Subscriber> getSubscribers() 
    {
        // Adds this channel's subscribers first and then each ancestor's, so a publish to
        // news.sports also reaches subscribers of news; the fresh list lets callers iterate while
        // others change the subscriber lists.
        ArrayList<Subscriber> subList = new ArrayList<Subscriber>();
        if (subscriberList != null) 
        {
            subList.addAll(subscriberList);
        }
        if (parentChannel != null)
        {
            subList.addAll(parentChannel.getSubscribers());
        }
        return subList;
    }

    /**
     * Add a subscriber to this channel to receive all messages sent by publisher
     *
     * @param aSubscriber subscriber to be subscribed
     */
    public synchronized void subscribe(Subscriber aSubscriber) 
    {
        if (aSubscriber == null)
        {
            return;
        }
        // stop may have nulled the list; recreating it lets a stopped channel accept subscribers
        // again.
        if(subscriberList == null) 
        {
            subscriberList = Collections.synchronizedList(new LinkedList<Subscriber>());
        }
        // Relies on Subscriber equality to keep one entry per subscriber on this channel.
        if (!subscriberList.contains(aSubscriber))
            subscriberList.add(aSubscriber);
    }

    /**
     * Remove the given subscriber from this channel and from all its sub-channels.
     *
     * @param aSubscriber the subscriber which needs to be removed.
     */
    public void unsubscribe(Subscriber aSubscriber) 
    {
        // The listener hook fires only where the subscriber was actually removed, so unsubscribing
        // from a parent also notifies each descendant that held it.
        if (subscriberList!=null && subscriberList.remove(aSubscriber))
        {
            // call afterUnsubscribe from the listener CFC.
            ChannelRequestHeader subscriberReqHeader = getSubscriberInfo(aSubscriber);
            channelListener.afterUnsubscribe(aSubscriber.getConnector(), subscriberReqHeader);
        }
        for(Object entry : childChannelMap.entrySet())
        {
            Channel mChannel = (Channel )((Map.Entry)entry).getValue();
            mChannel.unsubscribe(aSubscriber);
        }
    }
    /**
     * Broadcast a message to all subscribers subscribed to this channel
     *
     * @param aConnector    the connector to connect to publish with
     * @param aToken        the message token
     * @param aPublisherRequestHeader     publisher information
     */
    public void broadcastToken(ClientConnection aConnector, TokenMap aToken,
                               ChannelRequestHeader aPublisherRequestHeader) 
    {
        // Includes subscribers of ancestor channels; with none, no size check, listener hook or
        // send happens.
        List<Subscriber> mSubscriberList = getSubscribers();

        if (mSubscriberList != null && mSubscriberList.size() > 0) 
        {
            Object lData = aToken.getString("data");

            // The limit is the configured max frame size times 1024 characters, e.g. 64 gives
            // 65536; the data entry is cast to String.
            if (((String )lData).length() > webSocketService.getMaxFrameSize() * 1024) 
            {
                // A null connector means a server-side publish with no client to tell, so the
                // caller gets an exception instead of error token 4001.
                if(aConnector == null)
                {
                    throw new PublishDataTooLongException();
                }
                WSTaskProcessor.sendErrorToken(aConnector, aToken, 4001, "'Data being published exceeds the limit defined in the Administrator.'");
                return;
            }

            try 
            {
                // Parsed JSON lets listener hooks and selectors work on structured data; on a
                // parse failure lData stays the raw string.
                lData = JSONUtils.deserializeJSON(aToken.getString("data"));
            } 
            catch (JSONUtils.JSONParseException e) 
            {
                // it might be string data instead of serialized JSON data
                // do nothing
            }

            Object lDataToPublish = channelListener.beforePublish(aConnector, aPublisherRequestHeader, lData);
            // Server-side publishes carry publisher id "0".
            String publisherId = "0";

            if (aConnector != null) 
            {
                publisherId = aConnector.getConnectionId();
            }
            aToken.setString("publisherid", publisherId);

            for (Subscriber lSubscriber : mSubscriberList)
            {
                try 
                {
                    ClientConnection lConnector = ClientConnectionManager.getClientConnection(lSubscriber.getId());
                    // Get the subscriber's request header
                    ChannelRequestHeader subscriberReqHeader = getSubscriberInfo(lSubscriber);
                    TokenMap lToken = new TokenMap();
                    lToken.setMap(aToken.getMap());                    
                    Object mData;
                    // Each subscriber gets its own clone, so changes its beforeSendMessage makes
                    // do not reach the next subscriber; other values are sent in their string
                    // form.
                    if (lDataToPublish instanceof Cloneable) 
                    {
                        try
                        {
                            mData = Cloner.clone((Cloneable )lDataToPublish);
                        }
                        catch (Throwable throwable) 
                        {
                            //fall back to an empty string
                            mData = "";
                        }
                    } 
                    else
                    {
                        mData = lDataToPublish.toString();
                    }
                    // Filtering comes before transformation, and only accepted subscribers get
                    // beforeSendMessage and a send.
                    if(channelListener.canSendMessage(lConnector, subscriberReqHeader, aConnector, aPublisherRequestHeader, mData))
                    {
                        mData = channelListener.beforeSendMessage(lConnector, subscriberReqHeader, mData);
                        // Strings go out unchanged; any other result is serialized to JSON text.
                        if (mData instanceof String) 
                        {
                            lToken.setString("data", (String) mData);
                        } 
                        else 
                        {
                            lToken.setString("data", JSONUtils.serializeJSON(mData));
                        }
                        // channelname comes from the subscriber's own header, which
                        // getSubscriberInfo may have resolved from an ancestor channel.
                        aToken.setString("channelname", (String)subscriberReqHeader.getCustomOptionMap().get("channelname"));
                        WSTaskProcessor.getTaskProcessor().sendToken(lConnector, aToken);
                    }
                } catch(ChannelException ex) 
                {
                    // Only ChannelException is logged here; rethrowing stops delivery to the
                    // remaining subscribers.
                    exceptionLogger.error("error while publishing message",ex);
                    throw ex;
                }
            }
        }
    }
    public void stop()
    {
        // getSubscribers and unsubscribe treat null as empty, and subscribe recreates the list.
        subscriberList = null;
        for(Object channelEntry : childChannelMap.entrySet())
        {
            Channel channel = (Channel)((Map.Entry)channelEntry).getValue();
            channel.stop();
        }
    }
    
    /**
     * looks up the subscriber's request info for this channel,
     * falling back to the info of the nearest parent channel
     */
    public ChannelRequestHeader getSubscriberInfo(Subscriber aSubscriber) 
    {
        // Without data for this subscriber id, an empty header is returned.
        SubscriberData sData = channelManager.getSubscriberData(aSubscriber.getId());
        if(sData == null) 
        {
            return new ChannelRequestHeader();
        }
        String mChannelId = name;
        ChannelRequestHeader mHeader = sData.getWSRequestInfo(mChannelId);
        if(mHeader != null)
        {
            return mHeader;
        } 
        
        Map msubscriberReqInfoMap = sData.getSubscriberRequestInfoMap();
        // Walks up the name, e.g. for news.sports.cricket it tries news.sports and then news,
        // stopping once no dot remains.
        while (mChannelId.indexOf(".") > 0) 
        {
            // get the name of the super channel
            String superChannel = mChannelId.substring(0, mChannelId.lastIndexOf("."));
            if (msubscriberReqInfoMap.containsKey(superChannel)) 
            {
                return (ChannelRequestHeader) msubscriberReqInfoMap.get(superChannel);
            }
            mChannelId = superChannel;
        }
        return new ChannelRequestHeader();
    }
   
    public static class PublishDataTooLongException extends ApplicationException{
        public int max_limit;
        public PublishDataTooLongException(){
            // Holds the configured max frame size as read when the exception is created, not
            // multiplied by 1024.
            this.max_limit = webSocketService.getMaxFrameSize();
        }
    }
}
