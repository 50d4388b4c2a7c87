package com.dalsano.netty.ws.common;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class WsUtils {

    private WsUtils() {
    }

    /**
     * Answers the handshake request with 401 and closes the channel once it is written.
     */
    public static void sendUnauthorized(Channel channel) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
