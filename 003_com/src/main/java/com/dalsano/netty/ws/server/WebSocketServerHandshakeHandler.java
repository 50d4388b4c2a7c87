/*
 * Checks the HTTP upgrade request of one client channel and performs the web socket handshake. A
 * request passes only if it asks for a WebSocket upgrade and carries an access token header and a
 * region id header whose value is in the allowed set. The region and endpoint are then stored as
 * channel attributes for later handlers. On success the handler reports the handshake to the
 * server, removes itself and fires channelActive down the pipeline. Anything that is not an
 * upgrade request is logged and released.
 */
package com.dalsano.netty.ws.server;

import com.dalsano.netty.ws.common.WsConstants;
import com.dalsano.netty.ws.common.WsUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the HTTP upgrade request of the web socket handshake.
 */
public class WebSocketServerHandshakeHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandshakeHandler.class);

    private final Set<String> allowedRegions;
    private final WebSocketServer webSocketServer;
    private boolean handshakeRejected;

    public WebSocketServerHandshakeHandler(Set<String> allowedRegions, WebSocketServer webSocketServer) {
        this.allowedRegions = allowedRegions;
        this.webSocketServer = webSocketServer;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) { /* nothing */ }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpRequest) {
            HttpRequest httpRequest = (HttpRequest) msg;
            HttpHeaders headers = httpRequest.headers();
            // Both checks ignore case; a missing header gives null, which equalsIgnoreCase treats
            // as not equal.
            if ("Upgrade".equalsIgnoreCase(headers.get(HttpHeaderNames.CONNECTION)) &&
                "WebSocket".equalsIgnoreCase(headers.get(HttpHeaderNames.UPGRADE))) {
                logger.debug("WS Handshake started");
                String regionId = headers.get("REGION_ID");
                String accessToken = headers.get("ACCESS_TOKEN");
                String endpoint = headers.get("CHANNEL_ENDPOINT");
                // The token is only checked for presence here.
                if (accessToken == null) {
                    logger.warn("WS request headers do not contain access token.");
                    WsUtils.sendUnauthorized(ctx.channel());
                    return;
                }
                if (regionId == null) {
                    logger.warn("Region ID not recognized in access token.");
                    WsUtils.sendUnauthorized(ctx.channel());
                    return;
                }
                if (!allowedRegions.contains(regionId)) {
                    logger.warn("Region ID {} is not allowed in central region configuration.", regionId);
                    WsUtils.sendUnauthorized(ctx.channel());
                    return;
                }
                // The endpoint may be null and is stored as it is.
                ctx.channel().attr(WsConstants.WS_REGION_ID_ATTR).set(regionId);
                ctx.channel().attr(WsConstants.WS_CHANNEL_ENDPOINT_ATTR).set(endpoint);
                handleHandshake(ctx, httpRequest);
                // handshakeRejected is set only when no handshaker matches the requested protocol
                // version.
                if (handshakeRejected) {
                    return;
                }
                webSocketServer.wsHandshakeFinished(ctx.channel());
                // Removed before firing channelActive, so later reads go straight to the frame
                // handlers.
                ctx.pipeline().remove(this);
                logger.debug("WS Handshake finished");
                ctx.fireChannelActive();
            } else {
                logger.warn("Unrecognized HTTP request. Websocket handshake not started. {}", msg);
                ReferenceCountUtil.release(msg);
            }
        } else {
            logger.debug("Unexpected incoming data: {}", msg);
            ReferenceCountUtil.release(msg);
        }
    }

    protected void handleHandshake(ChannelHandlerContext ctx, HttpRequest req) {
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
                getWebSocketURL(req), "boom-v1", true, 64 * 1024);

        WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(req);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            handshakeRejected = true;
        } else {
            handshaker.handshake(ctx.channel(), req);
        }
    }

    protected String getWebSocketURL(HttpRequest req) {
        return "ws://" + req.headers().get(HttpHeaderNames.HOST) + req.uri();
    }
}
