/*
 * Splits one text or binary message into WebSocket frames for Netty's chunked writing, so payloads
 * larger than the maximum frame size go out fragmented. The payload is copied once into a buffer
 * at construction. Each readChunk call hands out a retained slice of the next bytes, at most
 * WS_MAX_FRAME_SIZE of them, and advances offset until it equals length. The first frame carries
 * the text or binary type and later ones are continuation frames.
 */
package com.dalsano.netty.ws.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.stream.ChunkedInput;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;

public class WebSocketChunkedInput implements ChunkedInput<WebSocketFrame> {

    private static final int CHUNK_SIZE = WsConstants.WS_MAX_FRAME_SIZE;

    private final ByteBuf buffer;
    private final int length;
    private final boolean isText;
    private int offset;

    public WebSocketChunkedInput(String msg, Charset charset) {
        this.buffer = Unpooled.copiedBuffer(msg, charset);
        this.length = buffer.readableBytes();
        this.offset = 0;
        this.isText = true;
    }

    public WebSocketChunkedInput(byte[] msg) {
        this.buffer = Unpooled.copiedBuffer(msg);
        this.length = buffer.readableBytes();
        this.offset = 0;
        this.isText = false;
    }

    @Override
    public boolean isEndOfInput() throws Exception {
        return offset == length;
    }

    @Override
    public void close() throws Exception {
        // Releases the copied payload; frames already handed out hold their own retained slices,
        // so they remain valid after this call.
        ReferenceCountUtil.release(buffer);
    }

    @Override
    public WebSocketFrame readChunk(ChannelHandlerContext ctx) throws Exception {
        return readChunk(ctx.alloc());
    }

    @Override
    public WebSocketFrame readChunk(ByteBufAllocator allocator) throws Exception {
        WebSocketFrame frame = null;
        // For a 150000-byte payload with 65536-byte chunks, successive calls read 65536, 65536 and
        // 18928 bytes, from offsets 0, 65536 and 131072.
        int bytesToRead = Math.min(CHUNK_SIZE, length - offset);
        if (offset == 0) {
            if (isText) {
                frame = new TextWebSocketFrame(false, 0, buffer.retainedSlice(0, bytesToRead));
            } else { // binary
                frame = new BinaryWebSocketFrame(false, 0, buffer.retainedSlice(0, bytesToRead));
            }
        } else { // continuation
            // The final flag is set only when this chunk reaches the end; in the 150000-byte
            // example that is the third chunk, since 131072 + 18928 = 150000.
            frame = new ContinuationWebSocketFrame(offset + bytesToRead == length, 0 , buffer.retainedSlice(offset, bytesToRead));
        }
        offset += bytesToRead;

        return frame;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public long progress() {
        return offset;
    }
}
