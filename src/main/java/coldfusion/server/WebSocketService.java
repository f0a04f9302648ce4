package coldfusion.server;

import javax.servlet.ServletContext;

/**
 * The websocket service: the settings of the server the browsers' websockets connect to, and the
 * servlet context it started in.
 */
public interface WebSocketService extends Service {

    public boolean isWebSocketServiceEnabled();

    /** the address the servers listen on */
    public String getBindAddress();

    public int getFlashPolicyPort();

    /** seconds */
    public int getSocketTimeOut();

    /** the largest message, in KB */
    public int getMaxFrameSize();

    public ServletContext getServletContext();
}
