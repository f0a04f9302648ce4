/*
 * Records one connection id and the names of the channels it publishes to, resolving the live
 * connection through the connection manager on each request.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class Publisher {

	private String mConnectionId;
	private List<String> mChannels = new ArrayList<String>();

	public Publisher(String aConnId) {
		mConnectionId = aConnId;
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

	/**
	 * Being a plain list, it keeps duplicates, and removeChannel drops only the first matching
	 * entry.
	 */
	public void addChannel(String aChannel) {
		if (mChannels != null)
			mChannels.add(aChannel);
	}

	public void removeChannel(String aChannel) {
		if (mChannels != null)
			mChannels.remove(aChannel);
	}
}
