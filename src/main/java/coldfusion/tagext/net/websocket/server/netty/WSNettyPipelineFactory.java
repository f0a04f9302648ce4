package coldfusion.tagext.net.websocket.server.netty;

import coldfusion.tagext.net.websocket.server.WebSocketEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

/**
 * The handlers of each connection to the websocket server: HTTP until the handshake ("decoder",
 * "aggregator", "encoder", which MessageHandler then replaces with the websocket frame codecs),
 * and a MessageHandler of its own.
 */
public class WSNettyPipelineFactory implements ChannelPipelineFactory {

    /**
     * @param engine the server the connections are made to
     * @param flag no meaning the connections depend on
     */
    public WSNettyPipelineFactory(WebSocketEngine engine, boolean flag) {
    }

    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", new HttpRequestDecoder());
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("handler", new MessageHandler());
        return pipeline;
    }
}
