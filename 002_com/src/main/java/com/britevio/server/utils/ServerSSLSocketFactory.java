/*
 * Wraps one SSLSocketFactory and hands every cipher-suite query and socket creation straight to
 * it, so the class only decides which TLS factory JNDI ends up with. The static getDefault is
 * where that choice is made: it first asks TlsUtils for a factory built from the server engine's
 * certificate manager. If that throws, it falls back to the JVM default. Each call to getDefault
 * builds a new wrapper, and the wrapped factory is never replaced afterwards.
 */
package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.dalsano.TlsUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets for LDAPS that trust the certificates of the server's truststore. JNDI creates it
 * through the static getDefault (java.naming.ldap.factory.socket).
 */
public class ServerSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once by the constructor; every override below forwards to it unchanged.
     */
    private final SSLSocketFactory m_factory;

    /**
     * Private, so instances come only from getDefault.
     */
    private ServerSSLSocketFactory(SSLSocketFactory factory) {
        m_factory = factory;
    }

    /**
     * Uses the server's certificate manager; if it cannot be used, the JVM default TLS settings.
     */
    public static SocketFactory getDefault() {
        try {
            // Any Exception from getInstance, getCertificateManager or TlsUtils leads to the
            // fallback below instead of reaching JNDI.
            return new ServerSSLSocketFactory(TlsUtils.getSslSocketFactory(ServerEngine.getInstance().getCertificateManager(), false));
        } catch (Exception e) {
            RTLogger.print(1, "Server truststore can't be used for LDAPS, JVM default is used.", e);
            // The cast is needed because the static SSLSocketFactory.getDefault is declared to
            // return SocketFactory.
            return new ServerSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return m_factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected; autoClose decides whether closing
        // the TLS socket also closes s.
        return m_factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return m_factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return m_factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return m_factory.createSocket(address, port, localAddress, localPort);
    }
}
