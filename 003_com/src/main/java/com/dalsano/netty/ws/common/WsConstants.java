/*
 * Shared names and limits for the WebSocket layer: header and attribute names, the sub-protocol
 * offered in the handshake, channel attribute keys and timing values. The private constructor
 * throws, so this holder class is never instantiated.
 */
package com.dalsano.netty.ws.common;

import io.netty.util.AttributeKey;

public class WsConstants {

    public static final String WS_CHANNEL_CLOSE_EVENT = "WS_CHANNEL_CLOSE_EVENT";

    public static final String WS_CENTRAL_REGION_ADDRESS = "ws://central-region/";

    public static final String WS_SUB_PROTOCOL = "boom-v1";

    public static final String WS_ACCESS_TOKEN = "ACCESS_TOKEN";

    public static final String WS_REGION_ID = "REGION_ID";

    public static final String WS_REGION_PASSWORD = "REGION_PASSWORD_ENC";

    public static final String WS_CHANNEL_ENDPOINT = "CHANNEL_ENDPOINT";

    /**
     * AttributeKey.valueOf returns the same key for the same name, so any other lookup by this
     * name reaches the same channel attribute.
     */
    public static final AttributeKey<String> WS_REGION_ID_ATTR = AttributeKey.valueOf(WS_REGION_ID);

    public static final AttributeKey<String> WS_CHANNEL_ENDPOINT_ATTR = AttributeKey.valueOf(WS_CHANNEL_ENDPOINT);

    /**
     * Used as the chunk size by WebSocketChunkedInput, so 65536 bytes is the largest payload a
     * single outgoing fragment carries.
     */
    public static final int WS_MAX_FRAME_SIZE = 65536;

    public static final int WS_HANDSHAKE_TIMEOUT = 30_000;
    public static final int WS_CLOSE_TIMEOUT = 30_000;
    public static final int WS_PONG_PERIOD = 30;

    private WsConstants() {
        throw new IllegalStateException(getClass() + " class");
    }
}
