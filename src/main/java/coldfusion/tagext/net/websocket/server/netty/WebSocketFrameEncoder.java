package coldfusion.tagext.net.websocket.server.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocket.WebSocketFrame;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Writes WebSocketFrames as unmasked websocket frames (RFC 6455, version 13): type 0 as a text
 * frame, 0x80 as a binary frame, any other type as the frame of the opcode in its low four bits
 * (8 close, 0x8A pong). Other messages pass as they are.
 */
public class WebSocketFrameEncoder extends OneToOneEncoder {

    /**
     * @param specVersion the protocol version of the handshake
     */
    public WebSocketFrameEncoder(int specVersion) {
    }

    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
        if (!(msg instanceof WebSocketFrame))
            return msg;
        WebSocketFrame frame = (WebSocketFrame) msg;
        ChannelBuffer data = frame.getBinaryData();
        int length = data.readableBytes();
        int type = frame.getType();
        ChannelBuffer header = ChannelBuffers.buffer(10);
        header.writeByte(0x80 | (type == 0 ? 1 : type == 0x80 ? 2 : type & 0x0F));
        if (length < 126) {
            header.writeByte(length);
        } else if (length < 65536) {
            header.writeByte(126);
            header.writeShort(length);
        } else {
            header.writeByte(127);
            header.writeLong(length);
        }
        return ChannelBuffers.wrappedBuffer(header, data);
    }
}
