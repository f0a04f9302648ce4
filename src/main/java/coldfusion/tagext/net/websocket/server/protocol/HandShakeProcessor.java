/*
 * Builds the HTTP response to a client's websocket opening request, using the protocol version the
 * caller read from that request. Version 13 gets a 101 response carrying the Upgrade and
 * Connection headers and the Sec-WebSocket-Accept proof derived from the client's key.
 */
package coldfusion.tagext.net.websocket.server.protocol;

import coldfusion.tagext.net.websocket.server.netty.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * The server's answer to a client's websocket handshake: for version 13 (RFC 6455) the switch
 * to the websocket protocol; any other version is refused (MessageHandler.PROTOCOLERROR).
 */
public class HandShakeProcessor {

    /**
     * This fixed GUID comes from RFC 6455. Both sides append it to the client's key before
     * hashing.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public static HttpResponse generateHandShakeResponse(ChannelHandlerContext ctx, HttpRequest request, int version)
            throws NoSuchAlgorithmException {
        // Any version other than 13 gets the protocol-error status. Content-Length 0 marks the
        // refusal as complete, so the client does not wait for a body.
        if (version != 13) {
            HttpResponse refusal = new DefaultHttpResponse(HttpVersion.HTTP_1_1, MessageHandler.PROTOCOLERROR);
            refusal.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);
            return refusal;
        }
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, new HttpResponseStatus(101, "Switching Protocols"));
        response.setHeader(HttpHeaders.Names.UPGRADE, "websocket");
        response.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.UPGRADE);
        // The accept value is the Base64 of the SHA-1 digest of the client's key followed by the
        // GUID. The client repeats this computation and compares, so the key has to be used
        // exactly as it was sent.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                (request.getHeader("Sec-WebSocket-Key") + GUID).getBytes(StandardCharsets.US_ASCII));
        response.setHeader("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(digest));
        return response;
    }
}
