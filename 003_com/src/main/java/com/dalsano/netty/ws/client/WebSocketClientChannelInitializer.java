package com.dalsano.netty.ws.client;

import com.dalsano.netty.ws.common.WsConstants;
import com.dalsano.netty.ws.mhf.MessageCodec;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClientChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketClientChannelInitializer.class);
    private final ChannelActiveHandler channelActiveHandler;
    private final String endpoint;
    private final String regionId;
    private final Charset charset;
    private boolean skipCertificateValidation;
    private boolean useWss;
    private KeyStore trustStore;
    private KeyManagerFactory keyManagerFactory;

    /**
     * Constructs an instance of netty channel initializer specific for WebSocketClient.
     *
     * @param channelActiveHandler the handler that detects channel connection status
     * @param endpoint the endpoint path  the client should call , https://server.example/{endpoint} (client ---> server)
     * @param regionId the regionId this client is connected to or owned by
     * @param charset the character set for the client and server messages
     * @param skipCertificateValidation indicates if the client should skip the certificate check during SSL Handshake
     * @param useWss indicates if the client should use a secure WSS connection
     * @param trustStore instance of the trust chain needed to validate authentication and authorization
     * @param keyManagerFactory instance of the service certificate
     */
    public WebSocketClientChannelInitializer(ChannelActiveHandler channelActiveHandler, String endpoint, String regionId, Charset charset,
                                             boolean skipCertificateValidation, boolean useWss, KeyStore trustStore, KeyManagerFactory keyManagerFactory ) {

        this.channelActiveHandler = channelActiveHandler;
        this.endpoint = endpoint;
        this.regionId = regionId;
        this.charset = charset;
        this.skipCertificateValidation = skipCertificateValidation;
        this.trustStore = trustStore;
        this.keyManagerFactory = keyManagerFactory;
        this.useWss = useWss;

    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // netty-based TLS, with the client certificate from the key manager factory
        if (useWss) {
            try {
                SslContextBuilder sslContextBuilder = SslContextBuilder.forClient()
                        .trustManager(getTrustManagerFactory(skipCertificateValidation))
                        .keyManager(keyManagerFactory);

                SslContext sslContext = sslContextBuilder.build();
                SslHandler sslHandler = sslContext.newHandler(ch.alloc());
                ch.pipeline().addLast("ssl", sslHandler);
            } catch (Exception e) {
                logger.warn("An error occurred while trying to initialize sslHandler: ", e);
                ch.close();
                return;
            }
        }

        ch.attr(WsConstants.WS_CHANNEL_ENDPOINT_ATTR).set(endpoint);

        Map<String, String> additionalHeaders = new HashMap<>();
        // replace this value when using authorization token
        // value could be static or from a token
        additionalHeaders.put("ACCESS_TOKEN", "123456");
        additionalHeaders.put("CHANNEL_ENDPOINT", endpoint);
        additionalHeaders.put("REGION_ID", regionId);
        ch.pipeline()
                .addLast(new HttpClientCodec())
                .addLast(new HttpObjectAggregator(8192))
                // convert to the corresponding region-service-specific WS path
                .addLast(new WebSocketHandshakeHandler(URI.create( "ws://central-region/" +endpoint), additionalHeaders, 30000L))
                .addLast(new WebSocketCloseHandler(30000L))
                .addLast(new WebSocketPongHandler("clientSide",
                        30L, TimeUnit.SECONDS))
                .addLast(new ChunkedWriteHandler())
                .addLast(new MessageCodec(charset))
                .addLast(channelActiveHandler);

    }

    public TrustManagerFactory getTrustManagerFactory(boolean skipCertificateValidation)
            throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory;
        if (skipCertificateValidation) {
            factory = InsecureTrustManagerFactory.INSTANCE;
        } else {
            // resolve the default algorithm
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // use the given trust store if present, otherwise the default one
            factory.init(trustStore);
        }
        return factory;
    }
}
