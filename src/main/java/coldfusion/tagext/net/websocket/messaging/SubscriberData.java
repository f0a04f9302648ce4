package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.util.CaseInsensitiveHashtable;

import java.util.Map;

public class SubscriberData {

	private Subscriber subscriber;
	private final Map subscriberRequestInfoMap = new CaseInsensitiveHashtable();

	/**
	 * Constructor
	 * 
	 * @param aConnector
	 *            the <code>ClientConnection</code>
	 * @param aToken
	 *            the <code>TokenMap</code>
	 */
	public SubscriberData(ClientConnection aConnector, TokenMap aToken) {
		subscriber = new Subscriber(aConnector.getConnectionId());

		parseSubscriberRequestInfo(aToken);
	}

	public void parseSubscriberRequestInfo(TokenMap aToken) {
		ChannelRequestHeader subscriberRequestHeader = ChannelUtil
				.parseRequestHeader(aToken);

		subscriberRequestInfoMap.put(aToken.getString("channel"),
				subscriberRequestHeader);
	}

	/**
	 * Returns Subscriber
	 * 
	 * @return the <code>Subscriber</code>
	 */
	public Subscriber getSubscriber() {
		return subscriber;
	}

	/**
	 * Returns the request header of the specified channel id.
	 * 
	 * @param aChannelId
	 *            the channel id
	 * @return the <code>ChannelRequestHeader</code>
	 */
	public ChannelRequestHeader getWSRequestInfo(String aChannelId) {
		return (ChannelRequestHeader) subscriberRequestInfoMap.get(aChannelId);
	}

	/**
	 * Removes the request header of the specified channel id.
	 * 
	 * @param aChannelId
	 *            the channel id
	 * @return the <code>ChannelRequestHeader</code>
	 */
	public ChannelRequestHeader removeWSRequestInfo(String aChannelId) {
		return (ChannelRequestHeader) subscriberRequestInfoMap
				.remove(aChannelId);
	}

	public Map getSubscriberRequestInfoMap() {
		return subscriberRequestInfoMap;
	}
}
