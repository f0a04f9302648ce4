package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.TemplateProxy;
import coldfusion.util.CaseInsensitiveHashtable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * The websocket channels of one application (names compare without regard to case), the
 * subscriber data of its clients by connection id, and, by the masked key the websocket tag gave
 * a page, that page's web root and login key until its client says welcome. One per application,
 * made on demand.
 */
public class ChannelManager {

    private static final Map<String, ChannelManager> managers = new ConcurrentHashMap<String, ChannelManager>();

    private final Map channelMap = new CaseInsensitiveHashtable();
    private final Map<String, SubscriberData> subscriberDataMap = new ConcurrentHashMap<String, SubscriberData>();
    private final Map<String, String> webRootPaths = new ConcurrentHashMap<String, String>();
    private final Map<String, String> cfAuthKeys = new ConcurrentHashMap<String, String>();

    public static ChannelManager getInstance(String appName) {
        return managers.computeIfAbsent(appName, name -> new ChannelManager());
    }

    public static Map getAppNameVsChannelManagerMap() {
        return managers;
    }

    /**
     * Stops the application's channels and drops its manager.
     */
    public static void clearApplicationData(String appName) {
        ChannelManager manager = managers.remove(appName);
        if (manager != null) {
            for (Object channel : manager.channelMap.values())
                ((Channel) channel).stop();
        }
    }

    /**
     * Makes the top-level channel of the name, with the listener component, in place of any
     * channel of that name.
     */
    public void initializeChannel(ServletContext servletContext, String appName, String name, TemplateProxy listenerProxy) {
        channelMap.put(name, new Channel(this, name, servletContext, appName, listenerProxy));
    }

    /** the top-level channels by name */
    public Map getChannelMap() {
        return channelMap;
    }

    public Channel getChannel(String name) {
        return getChannel(name, false);
    }

    public Channel getChannel(String name, boolean create) {
        return getChannel(name, create, false);
    }

    /**
     * The channel of a dotted name such as "news.sports": a top-level channel and its
     * sub-channels. Only sub-channels are made on demand (create); without, a missing one gives
     * null, or with parentIfNoChild its nearest parent.
     */
    public Channel getChannel(String name, boolean create, boolean parentIfNoChild) {
        String[] names = name.split("\\.", 2);
        Channel channel = (Channel) channelMap.get(names[0]);
        return channel == null || names.length == 1 ? channel : channel.getChildChannel(names[1], create, parentIfNoChild);
    }

    public void setMaskedKeyVsWebRootPath(String maskedKey, String webRootPath) {
        webRootPaths.put(maskedKey, webRootPath);
    }

    public String getWebRootPath(String maskedKey) {
        return webRootPaths.get(maskedKey);
    }

    public void clearWebRootPathEntry(String maskedKey) {
        webRootPaths.remove(maskedKey);
    }

    public void setMaskedKeyVsCFAuth(String maskedKey, String cfAuthKey) {
        cfAuthKeys.put(maskedKey, cfAuthKey);
    }

    public String getCFAuthKey(String maskedKey) {
        return cfAuthKeys.get(maskedKey);
    }

    public void clearCFAuthKeyEntry(String maskedKey) {
        cfAuthKeys.remove(maskedKey);
    }

    public void addSubscriberData(SubscriberData data) {
        subscriberDataMap.put(data.getSubscriber().getId(), data);
    }

    public SubscriberData getSubscriberData(String connectionId) {
        return subscriberDataMap.get(connectionId);
    }

    public Subscriber getSubscriber(String connectionId) {
        SubscriberData data = subscriberDataMap.get(connectionId);
        return data == null ? null : data.getSubscriber();
    }

    public void removeSubscriber(Subscriber subscriber) {
        subscriberDataMap.remove(subscriber.getId());
    }
}
