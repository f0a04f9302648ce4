package coldfusion.tagext.net.websocket.server.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.http.websocket.DefaultWebSocketFrame;

/**
 * Reads the frames of a websocket connection (RFC 6455, version 13): a text message gives a
 * text WebSocketFrame (type 0), a binary one a frame of type 0x80, a close frame a frame of type
 * 8. Fragments are joined, a ping is answered with a pong, a pong is dropped. A frame longer
 * than the limit closes the connection.
 */
public class WebSocketFrameDecoder extends FrameDecoder {

    private final int maxBytes;
    private ChannelBuffer message;
    private int messageType;

    /**
     * @param maxBytes the longest frame
     * @param specVersion the protocol version of the handshake
     */
    public WebSocketFrameDecoder(int maxBytes, int specVersion) {
        this.maxBytes = maxBytes;
    }

    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
        int start = buffer.readerIndex();
        if (buffer.readableBytes() < 2)
            return null;
        int b0 = buffer.getUnsignedByte(start);
        int b1 = buffer.getUnsignedByte(start + 1);
        int lengthBytes = (b1 & 0x7F) == 126 ? 2 : (b1 & 0x7F) == 127 ? 8 : 0;
        int headerLength = 2 + lengthBytes + ((b1 & 0x80) != 0 ? 4 : 0);
        if (buffer.readableBytes() < headerLength)
            return null;
        long length = lengthBytes == 2 ? buffer.getUnsignedShort(start + 2) : lengthBytes == 8 ? buffer.getLong(start + 2) : b1 & 0x7F;
        if (length > maxBytes) {
            buffer.skipBytes(buffer.readableBytes());
            channel.close();
            return null;
        }
        if (buffer.readableBytes() < headerLength + length)
            return null;
        byte[] mask = new byte[4];
        if ((b1 & 0x80) != 0)
            buffer.getBytes(start + headerLength - 4, mask);
        buffer.skipBytes(headerLength);
        byte[] data = new byte[(int) length];
        buffer.readBytes(data);
        for (int i = 0; i < data.length; i++)
            data[i] ^= mask[i % 4];

        int opcode = b0 & 0x0F;
        if (opcode == 8)
            return new DefaultWebSocketFrame(8, ChannelBuffers.EMPTY_BUFFER);
        if (opcode == 9)
            channel.write(new DefaultWebSocketFrame(0x8A, ChannelBuffers.wrappedBuffer(data)));
        if (opcode > 2)
            return null;
        if (opcode != 0) {
            message = ChannelBuffers.dynamicBuffer();
            messageType = opcode == 1 ? 0 : 0x80;
        }
        message.writeBytes(data);
        return (b0 & 0x80) == 0 ? null : new DefaultWebSocketFrame(messageType, message);
    }
}
