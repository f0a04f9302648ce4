/*
 * Converts between JSON text and TokenMap using JSONUtils. Incoming text must decode to a JSON
 * object, and outgoing maps are serialized back; on the handled failures both methods log and
 * return null.
 */
package coldfusion.tagext.net.websocket.server.core;

import coldfusion.runtime.JSONUtils;

import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class JSONTokenizer {

    private static Logger logger = Logger.getLogger(JSONTokenizer.class);

    public static TokenMap jsonStringToToken(String dataString) {
        TokenMap tokens = null;
        Object jsonObject = JSONUtils.deserializeJSON(dataString, true);
        // Arrays or scalars, e.g. [1,2], are logged and give a null TokenMap to the caller.
        if (jsonObject instanceof Map) {
            tokens = new TokenMap((Map) jsonObject);
        } else {
            logger.error("WebSocket request header should be in map format as key-value pair.");
        }
        return tokens;
    }

    public static String tokenToJSON(TokenMap tokens) {
        String jsonString = null;
        try {
            jsonString = JSONUtils.serializeJSON(tokens.getMap());
        } catch (Exception e) {
            logger.error("Error while serializing response data.", e);
        }
        return  jsonString;
    }
}
