package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;

import java.util.ArrayList;
import java.util.List;

public class Subscriber {

	private String mConnectionId;
	private List<String> mChannels;

	public Subscriber(String aConnectionId) {
		mChannels = new ArrayList<String>();
		mConnectionId = aConnectionId;
	}

	public String getId() {
		return mConnectionId;
	}

	public ClientConnection getConnector() {
		return ClientConnectionManager.getClientConnection(mConnectionId);
	}

	public List<String> getChannels() {
		return mChannels;
	}

	public void addChannel(String aChannel) {
		if (mChannels != null)
			mChannels.add(aChannel);
	}

	public void removeChannel(String aChannel) {
		if (mChannels != null)
			mChannels.remove(aChannel);
	}

	/**
	 * Send the token to client.
	 * 
	 * @param tokens
	 *            the <code>TokenMap</code>
	 */
	public void sendToken(TokenMap tokens) {
		ClientConnection connection = getConnector();
		if (connection != null && tokens != null) {
			WSTaskProcessor.getTaskProcessor().sendToken(connection, tokens);
		}
	}

	/**
	 * Walks up the dotted channel name to the nearest parent channel this
	 * subscriber is subscribed to.
	 * 
	 * @param channelName
	 *            the channel name
	 * @return the channel name for exact subscription
	 */
	public String resolveExactChannel(String channelName) {
		// dotted name: check the parent channel
		if (channelName.indexOf(".") > 0) {
			String superChannel = channelName.substring(0,
					channelName.lastIndexOf("."));
			if (mChannels.contains(superChannel.toLowerCase())){
				return superChannel;
			}else {
				return resolveExactChannel(superChannel);
			}
		}
		return channelName;
	}

}
