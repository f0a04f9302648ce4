/*
 * Represents one accepted WebSocket client: it holds the Netty channel context used to write text
 * frames, the headers captured at handshake, a random connection id and a per-connection variable
 * map. The constructor applies the socket timeout, stamps the connection time, picks an id not
 * already registered in ClientConnectionManager and builds a connectionInfo struct that is also
 * stored as a variable. Writes are skipped without error once the channel is no longer connected.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocket.DefaultWebSocketFrame;

public class ClientConnection {

    /**
     * Shared by every connection to draw ids.
     */
    private static final SecureRandom connectionIdGenerator = new SecureRandom();
    private ChannelHandlerContext channelHandlerContext;
    private HttpTaskHeader requestHeader;
    private String connectionId;
    /**
     * Per-connection variables in a plain HashMap, which is not synchronized.
     */
    private Map<String, Object> appVariables = new HashMap<String, Object>();
    private Date connectionTime;
    Struct connectionInfo;
    private String webRootPath;

    public ClientConnection(ChannelHandlerContext ctx, HttpTaskHeader header) {
        this.channelHandlerContext = ctx;
        this.requestHeader = header;
        ctx.getChannel().getConfig().setConnectTimeoutMillis(ServiceFactory.getWebsocketService().getSocketTimeOut() * 1000);
        connectionTime = new OleDateTime(System.currentTimeMillis());
        // Must run before populateConnectionInfo, which copies the id into the struct.
        setConnectionId(ctx);
        populateConnectionInfo();
    }

    public HttpTaskHeader getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(HttpTaskHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getHeader(String headerName) {
        return requestHeader.get(headerName);
    }

    public void writeData(Object aDataPacket) {
        // Nothing is written and no error is reported when the channel has already disconnected.
        if (channelHandlerContext.getChannel().isConnected()) {
            // Any object is sent as its toString text in a single text frame.
            channelHandlerContext.getChannel().write(new DefaultWebSocketFrame(aDataPacket.toString()));
        }
    }

    public Object writeDataAsync(Object aDataPacket) {
        if (channelHandlerContext.getChannel().isConnected()) {
            Channel openedChannel = channelHandlerContext.getChannel();
            openedChannel.write(new DefaultWebSocketFrame(aDataPacket.toString()));
        }
        // Returns null in every case; the write itself matches writeData.
        return null;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Object getVar(String key) {
        return appVariables.get(key);
    }

    public void setVar(String key, Object value) {
        appVariables.put(key, value);
    }

    public Date getConnectionTime() {
        return connectionTime;
    }

    private void setConnectionId(ChannelHandlerContext ctx) {
        // Draws a number from 0 up to Integer.MAX_VALUE - 1 as a decimal string, e.g. 123456789
        // becomes "123456789", and draws again while that id is already in the registry.
        do {
            connectionId = connectionIdGenerator.nextInt(Integer.MAX_VALUE) + "";
        } while (ClientConnectionManager.getClientConnection(connectionId) != null);
    }

    public Struct getConnectionInfo() {
        return connectionInfo;
    }

    public String getWebRootPath() {
        return webRootPath;
    }

    public void setWebRootPath(String webRootPath) {
        this.webRootPath = webRootPath;
    }

    /**
     * Adds the struct under "_cf_connectioninfo" as well, so getVar returns the same object as
     * getConnectionInfo; "authenticated" starts as false.
     */
    private void populateConnectionInfo() {
        connectionInfo = new Struct();
        connectionInfo.put("clientid", getConnectionId());
        connectionInfo.put("connectiontime", connectionTime);
        connectionInfo.put("authenticated", false);
        setVar("_cf_connectioninfo", connectionInfo);
    }
}
