/*
 * A Netty upstream handler for one channel that performs the WebSocket handshake and then passes
 * frames on to WSTaskProcessor. The first HttpRequest must pass a connection-count check and be a
 * GET with an Upgrade: WebSocket header. It then gets a handshake response built for the version
 * the client announced, and the HTTP aggregator, decoder and encoder are swapped for WebSocket
 * frame codecs before a ClientConnection is created and registered. After that, text frames are
 * handed to the task processor, and a close frame with version above 3 runs the disconnect path
 * and is echoed before the channel closes. channelDisconnected notifies the task processor and
 * removes the connection from the registry.
 */
package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.server.core.ClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.HttpTaskHeader;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.tagext.net.websocket.server.protocol.HandShakeProcessor;

import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelState;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamChannelStateEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;

public class MessageHandler extends SimpleChannelUpstreamHandler {

    /**
     * Null until a handshake succeeds; channelDisconnected does nothing while it is null, so
     * refused or failed handshakes leave no registry entry.
     */
    private ClientConnection clientConnection = null;
    private ChannelHandlerContext channelHandlerContext = null;
    private static Logger exceptionLogger = Logger.getLogger(MessageHandler.class);
    private WebSocketService webSocketService = ServiceFactory.getWebsocketService();
    /**
     * -1 means the version header was missing or not a number; it is set during the handshake and
     * used by the frame codecs and the close-frame check.
     */
    private int spec_version = -1;
    public static final HttpResponseStatus PROTOCOLERROR = new HttpResponseStatus(403, "Protocol Error");


    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        // Records the latest context before normal dispatch to the typed handlers.
        channelHandlerContext = ctx;
        super.handleUpstream(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        channelHandlerContext = ctx;
        super.exceptionCaught(ctx, e);
        CFLogs.WEBSOCKET_LOG.info("Connection closed as an exception occured.");
    }

    @Override
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // A channel that never completed a handshake has nothing to clean up.
        if (clientConnection == null) {
            return;
        }
        // The task processor is notified before the id is removed from the registry.
        WSTaskProcessor.getTaskProcessor().connectionClosed(clientConnection);
        ClientConnectionManager.removeClientConnection(clientConnection.getConnectionId());
        super.channelDisconnected(ctx, e);
        CFLogs.WEBSOCKET_LOG.info("Connection is being disconnected.");
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        channelHandlerContext = ctx;
        CFLogs.WEBSOCKET_LOG.info("message received from client");
        if (e.getMessage() instanceof HttpRequest) {
            try {
                // The boolean result is not used; only a FeatureNotAvailableException stops the
                // handshake, and the client then gets 403 and the channel closes.
                ClientConnectionManager.isConnectionAllowedUnderEFR();
            } catch (FeatureNotAvailableException ect) {
                CFLogs.WEBSOCKET_LOG.error("Connection limit reached. " + ect.getMessage());
                sendForbiddenWelcomeResponse(ctx);
                return;
            }
            CFLogs.WEBSOCKET_LOG.info("request for new connection. Starting Handshaking process");
            processWelcomeRequest(ctx, (HttpRequest)e.getMessage());
            // Applies the configured timeout, converted from seconds to milliseconds, after the
            // welcome request has been handled.
            ctx.getChannel().getConfig().setConnectTimeoutMillis(webSocketService.getSocketTimeOut() * 1000);
        }
        else if (e.getMessage() instanceof WebSocketFrame) {
            //check if received frame is close opcode
            if(((WebSocketFrame) e.getMessage()).getType() == 8 && spec_version>3){
                // Opcode 8 is a close frame. A synthetic CONNECTED state event lets the normal
                // disconnect cleanup run at once, and versions 3 and below, including -1, skip
                // this branch and send the frame on as data.
                ChannelStateEvent disconnectChannelStateEvent = new UpstreamChannelStateEvent(e.getChannel(), ChannelState.CONNECTED, null);
                channelDisconnected(ctx, disconnectChannelStateEvent);
                // The channel is closed only after the echoed frame has been written.
                e.getChannel().write(e.getMessage()).addListener(ChannelFutureListener.CLOSE); // answer the close and end
                return;
            }
            CFLogs.WEBSOCKET_LOG.info("websocket request from the client. Request processing is started");
            processWebSocketRequest(ctx, (WebSocketFrame) e.getMessage());
        }
    }


    private void processWelcomeRequest(ChannelHandlerContext ctx, HttpRequest httpData) {
        //only a GET with Upgrade: WebSocket gets a handshake
        if (httpData.getMethod() != HttpMethod.GET || !"WebSocket".equalsIgnoreCase(httpData.getHeader("Upgrade"))) {
            // Any other method, or an Upgrade value that is missing or differs ignoring case, gets
            // 403 and a closed channel, and no ClientConnection is created.
            sendForbiddenWelcomeResponse(ctx);
            return;
        }

        HttpResponse handShakeResponse = null;
        // Kept in the field so that later close frames can be checked against it.
        spec_version = parseVersion(httpData);
        try {
            handShakeResponse = HandShakeProcessor.generateHandShakeResponse(ctx, httpData, spec_version);
        } catch (NoSuchAlgorithmException ex) {
            exceptionLogger.error("Error while procesing welcome request", ex);
            ex.printStackTrace();
            ctx.getChannel().close();
            return;

        }
        // Written before the codecs are swapped below.
        ctx.getChannel().write(handShakeResponse);
        CFLogs.WEBSOCKET_LOG.info("Handshake response is sent back to client.");
        ChannelPipeline pipeLine = ctx.getChannel().getPipeline();
        // From here the channel carries frames. The aggregator is dropped, and the decoder, capped
        // at the frame-size limit in bytes (64 KB gives 65536), and the encoder are replaced by
        // versioned WebSocket codecs; these handler names must match those given by the pipeline
        // factory.
        pipeLine.remove("aggregator");
        pipeLine.replace("decoder", "cfdecoder", new WebSocketFrameDecoder(webSocketService.getMaxFrameSize() * 1024, spec_version));
        pipeLine.replace("encoder", "cfencoder", new WebSocketFrameEncoder(spec_version));
        // The connection is registered only after a handshake response has been sent.
        initClientConnection(ctx, httpData);
    }

    private void processWebSocketRequest(ChannelHandlerContext ctx, WebSocketFrame frame) {

        // Frames that are not text are logged and dropped.
        if (frame.isText()) {
            WSTaskProcessor.getTaskProcessor().processWebSocketRequest(clientConnection, frame.getTextData());
        } else {
            CFLogs.WEBSOCKET_LOG.info("Does not support other data type..");
        }
    }

    private void sendForbiddenWelcomeResponse(ChannelHandlerContext ctx) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
        // The body is the FORBIDDEN status text, and Content-Length is set from its UTF-8 byte
        // count.
        response.setContent(ChannelBuffers.copiedBuffer(HttpResponseStatus.FORBIDDEN.toString(), CharsetUtil.UTF_8));
        response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, response.getContent().readableBytes());
        ChannelFuture future = ctx.getChannel().write(response);
        // The channel closes once the 403 has been written.
        future.addListener(ChannelFutureListener.CLOSE);
    }


    private void initClientConnection(ChannelHandlerContext ctx, HttpRequest httpData) {
        HttpTaskHeader headers = new HttpTaskHeader();
        // The header object goes to the connection before it is filled; it is the same object that
        // is set again below, so the connection ends up with every entry.
        clientConnection = new ClientConnection(ctx, headers);
        ClientConnectionManager.addClientConnection(clientConnection);

        String lSubProt = httpData.getHeader("Sec-WebSocket-Protocol");

        headers.put("origin", httpData.getHeader("origin"));
        String location = "ws://" + httpData.getHeader("Host") + httpData.getUri();
        headers.put("location", location);
        headers.put("path", httpData.getUri());
        headers.put("subprot", lSubProt);
        headers.put("host", httpData.getHeader("host"));
        clientConnection.setRequestHeader(headers);

    }

    private int parseVersion(HttpRequest httpReq) {
        int version = -1;
        // Sec-WebSocket-Version takes priority; Sec-WebSocket-Draft is read only when it is
        // absent.
        String str_version = httpReq.getHeader("Sec-WebSocket-Version");
        if (str_version == null) {
            str_version = httpReq.getHeader("Sec-WebSocket-Draft");
        }

        if (str_version != null) {
            try {
                // A non-numeric value such as "13a" falls back to -1, the same as a missing
                // header.
                version = Integer.parseInt(str_version);
            } catch (NumberFormatException e) {
                version = -1;
            }
        }

        return version;
    }
}
