/*
 * Builds the pipeline of each accepted client channel and owns the optional server TLS context.
 * The constructor creates the TLS context once from the key manager factory, and every channel
 * shares it. initChannel reports the channel as opened, then adds TLS, HTTP, handshake, close,
 * optional traffic, chunked write and message codec handlers in that order. It also registers the
 * close report.
 */
package com.dalsano.netty.ws.server;

import com.dalsano.netty.ws.mhf.MessageCodec;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * WebSocketServerChannelInitializer for each newly established connection.
 * Services calls for connectionOpened and connectionClosed from Server and holds TLS context.
 */
public class WebSocketServerChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final WebSocketServer server;
    private final Set<String> allowedRegions;
    private final Charset charset;
    private SslContext serverSslContext;
    private KeyStore trustStore;
    private final GlobalTrafficShapingHandler globalTrafficShapingHandler;


    public WebSocketServerChannelInitializer(WebSocketServer server, Set<String> allowedRegions, Charset charset,
                                             KeyStore trustStore, KeyManagerFactory factory, boolean skipCertificateValidation,
                                             boolean requireClientCertificates, GlobalTrafficShapingHandler globalTrafficShapingHandler)
            throws SSLException, NoSuchAlgorithmException, KeyStoreException {
        this.server = server;
        this.allowedRegions = allowedRegions;
        this.charset = charset;
        this.trustStore = trustStore;
        this.globalTrafficShapingHandler = globalTrafficShapingHandler;

        // Without a key manager factory no TLS context is built and channels carry plain traffic.
        if (factory != null) {
            this.serverSslContext = SslContextBuilder.forServer(factory)
                                                     .trustManager(getTrustManagerFactory(skipCertificateValidation))
                                                     .clientAuth(requireClientCertificates ? ClientAuth.REQUIRE : ClientAuth.NONE)
                                                     .build();
        } else {
            this.serverSslContext = null;
        }
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {

        server.connectionOpened(ch);

        // TLS goes first so that every later handler sees decrypted bytes.
        if (serverSslContext != null) {
            SslHandler sslHandler = serverSslContext.newHandler(ch.alloc());
            ch.pipeline().addLast("ssl", sslHandler);
        }
        // The HTTP codec comes before the handshake handler, which removes itself after a
        // successful upgrade; the close handler after it then receives web socket frames.
        ch.pipeline().addLast(new HttpServerCodec())
          .addLast(new WebSocketServerHandshakeHandler(allowedRegions, server))
          .addLast(new WebSocketServerCloseHandler());

        // The same traffic handler instance is added to every channel's pipeline.
        if (globalTrafficShapingHandler != null) {
            ch.pipeline().addLast(globalTrafficShapingHandler);
        }

        ch.pipeline().addLast(new ChunkedWriteHandler())
                .addLast(new MessageCodec(charset));

        // Fires when the channel closes for any reason, including a rejected handshake, so
        // connectionClosed follows every connectionOpened.
        ch.closeFuture().addListener(future -> server.connectionClosed(ch));

    }

    /**
     * When skipCertificateValidation is true, any client certificate is accepted. Otherwise it
     * uses the platform's default algorithm, initialized from the trust store when one is given.
     * It reads the trustStore field, so the constructor assigns that field before building the TLS
     * context.
     */
    public TrustManagerFactory getTrustManagerFactory(boolean skipCertificateValidation) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory;
        if (skipCertificateValidation) {
            factory = InsecureTrustManagerFactory.INSTANCE;
        } else {
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            if (trustStore != null) {
                factory.init(trustStore);
            }
        }
        return factory;
    }

}
