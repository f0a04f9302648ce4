/*
 * Starts and stops a Netty NIO server that accepts WebSocket connections on the port and bind
 * address supplied by the service passed to start. start builds a bootstrap whose pipeline comes
 * from WSNettyPipelineFactory, binds it, and records the bound channel and the running flag. stop
 * closes that channel, releases its thread pools and stops any policy server that start created. A
 * port already in use is logged and leaves the engine not running, while other bind failures are
 * rethrown to the caller.
 */
package coldfusion.tagext.net.websocket.server;

import coldfusion.log.CFLogs;
import coldfusion.tagext.net.websocket.WebSocketServiceImpl;
import coldfusion.tagext.net.websocket.server.netty.WSNettyPipelineFactory;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class WebSocketEngine {

    /**
     * Set only after a successful bind and cleared by stop; this is what isRunning reports.
     */
    private boolean isRunning;
    /**
     * Stays null until a bind succeeds, so stop skips channel cleanup when start failed or was
     * never called.
     */
    private Channel serverSocketChannel;
    private static Logger mLog = Logger.getLogger(WebSocketEngine.class);
    private int listenerPort;
    private FlashPolicyUpgradeServer policyUpgradeServer;

    public void start(WebSocketServiceImpl websocketService) {
        // Boss threads accept connections and worker threads do socket I/O; both pools are
        // released either in the failure path below or in stop through the channel's factory.
        ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        ServerBootstrap sbootstrap = new ServerBootstrap(factory);
        sbootstrap.setPipelineFactory(new WSNettyPipelineFactory(this, false));
        listenerPort = websocketService.getPort();
        try {
            serverSocketChannel = sbootstrap.bind(new InetSocketAddress(websocketService.getBindAddress(), listenerPort));
        } catch (ChannelException ex) {
            // The pools already exist at this point, so they are released before either returning
            // or rethrowing.
            factory.releaseExternalResources();
            if (ex.getCause() instanceof BindException) {
                CFLogs.SERVER_LOG.info("WebSocket Server could not be started. The assigned port " + listenerPort
                        + " is already in use.");
                // Returns without setting isRunning, so callers see the engine as stopped.
                return;
            }
            throw ex;
        }
        // The configured timeout is in seconds and is converted to milliseconds, e.g. 30 becomes
        // 30000.
        serverSocketChannel.getConfig().setConnectTimeoutMillis(websocketService.getSocketTimeOut() * 1000);
        CFLogs.SERVER_LOG.info("WebSocket server listens on port: " + listenerPort);
        isRunning = true;
        if (websocketService.isFlashFallBackEnabled()) {
            // Created only when the fallback flag is enabled; stop shuts it down if it exists.
            policyUpgradeServer = new FlashPolicyUpgradeServer(listenerPort);
        }
    }

    public void stop() {
        isRunning = false;
        if (serverSocketChannel != null) {
            serverSocketChannel.close();
            serverSocketChannel.getFactory().releaseExternalResources();
        }
        if (policyUpgradeServer != null) {
            policyUpgradeServer.stopServer();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }
}
