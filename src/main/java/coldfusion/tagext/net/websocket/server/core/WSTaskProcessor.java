/*
 * Routes text received on a WebSocket connection to ChannelRequestProcessor and formats the
 * replies. Incoming text is parsed into a TokenMap, checked against the administrator frame-size
 * limit in kilobytes and passed to processToken, and a closed connection is forwarded as
 * connectorStopped. Outgoing tokens go through sendToken, which serializes them, checks the same
 * limit and writes them. createResponse and sendErrorToken build the standard response shape with
 * code, msg, clientid, ns and reqType, and one shared instance is reached through
 * getTaskProcessor.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.ChannelRequestProcessor;

import org.apache.log4j.Logger;

public class WSTaskProcessor {

    private static WSTaskProcessor taskProcessor = new WSTaskProcessor();
    private static ChannelRequestProcessor channelProcessor = new ChannelRequestProcessor(taskProcessor);
    private static Logger exceptionLogger = Logger.getLogger(WSTaskProcessor.class);
    private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();

    public WSTaskProcessor() {
        channelProcessor = new ChannelRequestProcessor(this);
    }

    public static WSTaskProcessor getTaskProcessor() {
        return taskProcessor;
    } 

    public void processWebSocketRequest(ClientConnection clientConnection,  String data) {
        CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  request Data=" + data);
        // Empty text is ignored with no reply.
        if(data.length() <1) {
            return ;
        }
        TokenMap tokens = JSONTokenizer.jsonStringToToken(data);

        // The limit is in KB and compared with the character count: a setting of 64 allows 65536
        // characters. Longer input gets error 4001 and never reaches the channel processor.
        if (data.length() > webSocketService.getMaxFrameSize() *1024) {
            sendErrorToken(clientConnection, tokens, 4001, "'Data being received exceeds the limit defined in the Administrator.");
            return;
        }
        channelProcessor.processToken(clientConnection, tokens);
    }

    public void connectionClosed(ClientConnection connection) {
        CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  Connection is being closed");
        channelProcessor.connectorStopped(connection);
    }

    static public void sendToken(ClientConnection target, TokenMap tokens) {
        try {
            String data = JSONTokenizer.tokenToJSON(tokens);
            // The same 4001 check is applied to outgoing text; the error reply is built from these
            // tokens and also goes through sendToken.
            if (data.length() > webSocketService.getMaxFrameSize() *1024) {
                WSTaskProcessor.sendErrorToken(target, tokens, 4001, "'Data being sent exceeds the limit defined in the Administrator.'");
                return;
            }

            CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor: Response being sent to clinet=" + data);
            target.writeData(data);
        } catch(Exception e) {
            // Any failure, including a null string from tokenToJSON, is logged here rather than
            // thrown to the caller.
            exceptionLogger.error("Error while writting response back to client, Data="+   tokens.getMap().toString(), e);
        }
    }

    public static void sendErrorToken(ClientConnection clientConnection, TokenMap inToken, int aErrCode, String aMessage) {
        // The incoming token's clientid, type and ns are copied first; the error code and message
        // then overwrite the defaults.
        TokenMap lResToken = createResponse(clientConnection.getConnectionId(), inToken);
        lResToken.setInteger("code", aErrCode);
        lResToken.put("msg", aMessage);
        CFLogs.WEBSOCKET_LOG.info("WSTaskProcessor:  Error message is being sent to client status code=" + aErrCode+ " and message="+ aMessage);
        WSTaskProcessor.sendToken(clientConnection, lResToken);
    }

    static public TokenMap createResponse(String clientId, TokenMap inToken) {
        TokenMap responseToken = new TokenMap();
        String tokenId = null;
        String type = null;
        String lNS = null;
        if (inToken != null) {
            tokenId = inToken.getString("clientid");
            type = inToken.getString("type");
            lNS = inToken.getString("ns");
        }
        responseToken.setType("response");
        // responseToken is new, so these lookups yield their defaults: code 0 and msg "ok".
        responseToken.setInteger("code", responseToken.getInteger("code", 0));
        responseToken.setString("msg", responseToken.getString("msg", "ok"));
        // A clientid carried in the request takes priority over the connection's id; e.g. a
        // request with clientid "7" on connection "42" is answered with "7".
        if (tokenId != null) {
            responseToken.setString("clientid", tokenId);
        } else {
            responseToken.setString("clientid", clientId);
        }
        if (lNS != null) {
            responseToken.setString("ns", lNS);
        }
        if (type != null) {
            // The request's type is echoed as reqType because the response's own type is always
            // "response".
            responseToken.setString("reqType", type);
        }
        return responseToken;
    }
}
