/*
 * Static helpers for agent TCP sockets. They create a socket, routed through a SOCKS proxy when
 * one is given, with fixed options; derive that proxy from the agent properties and install
 * JVM-wide proxy credentials once; bind a socket to the agent's fixed IP; and switch a connected
 * socket to TLS after sending a one-byte signal. bindSocket must be used before the socket
 * connects and upgradeToTLS after it connects.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;
import com.dalsano.TlsUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketFactory {

    /**
     * Set after the first successful Authenticator install, so later calls keep the first
     * credentials.
     */
    static private AtomicBoolean proxyAuthInit = new AtomicBoolean(false);

    private SocketFactory() {
    }

    /**
     * A null address gives a direct socket with no proxy.
     */
    public static Socket getSocket(InetSocketAddress socksProxyInetAddr, int timeout) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        if (socksProxyInetAddr != null) {
            proxy = new Proxy(Proxy.Type.SOCKS, socksProxyInetAddr);
        }

        Socket sock = new Socket(proxy);
        // The read timeout is in milliseconds (0 waits forever), Nagle's algorithm is off, and
        // close lingers up to 1 second for unsent data.
        sock.setReuseAddress(true);
        sock.setSoTimeout(timeout);
        sock.setTcpNoDelay(true);
        sock.setSoLinger(true, 1);
        return sock;
    }

    public static Socket getSocket(AgentEngine ae, int timeout) throws IOException {
        InetSocketAddress socksInetAddr = null;
        // The configured proxy host and port are always used as a SOCKS proxy here; the proxy type
        // property is not checked.
        socksInetAddr = addProxyAuthN(ae, socksInetAddr);
        return getSocket(socksInetAddr, timeout);
    }

    private static InetSocketAddress addProxyAuthN(AgentEngine ae, InetSocketAddress socksInetAddr) {
        if (ae != null) {
            AProperties ap = ae.getAgentProperties();
            if (ap != null) {
                try {
                    // Needs a non-empty host and a positive port; otherwise the address stays null
                    // and the socket connects directly.
                    if (ap.getProxyHost() != null && ap.getProxyHost().length() > 0 && ap.getProxyPort() > 0) {
                        socksInetAddr = new InetSocketAddress(ap.getProxyHost(), ap.getProxyPort());
                        // The credentials are installed only on the first call that sees a
                        // non-empty proxy user; later changes to the user or password are not
                        // picked up.
                        if (!proxyAuthInit.get() && ap.getProxyUser() != null && ap.getProxyUser().length() > 0) {
                            // Authenticator.setDefault is JVM-wide, so every connection that asks
                            // for credentials asks it; it answers proxies only.
                            Authenticator.setDefault(new ProxyAuth(ap.getProxyUser(), Cryptor.decrypt(ap.getProxyEnPass())));
                            proxyAuthInit.set(true);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, a decrypt failure included, is only logged; an address
                    // already built above is still returned.
                    RTLogger.print(2, "Proxy init failed", e);
                }
            }
        }
        return socksInetAddr;
    }

    public static Socket upgradeToTLS(Socket originalClientSocket) throws IOException, KeyManagementException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyStoreException {
        OutputStream osTmp = originalClientSocket.getOutputStream();
        // The '+' byte goes out on the plain stream before the TLS handshake, so the peer must
        // read it before it starts TLS.
        osTmp.write('+');
        osTmp.flush();
        return TlsUtils.upgradeClientSocket(originalClientSocket, AgentEngine.getInstance().getCertManager());
    }

    public static void bindSocket(AgentEngine ae, Socket s) throws IOException {
        // With a fixed IP the socket binds to it on an ephemeral port (0); if that bind fails, it
        // falls back to binding any local address.
        if (ae.isFixedIPUsed()) {
            InetSocketAddress bindpoint = null;
            try {
                bindpoint = new InetSocketAddress(ae.getAgentIP(), 0);
                s.bind(bindpoint);
            } catch (Exception e) {
                s.bind(null);
            }
        } else {
            s.bind(null);
        }
    }

    static public class ProxyAuth extends Authenticator {

        private PasswordAuthentication auth;

        private ProxyAuth(String user, String password) {
            // A null password becomes an empty char array, because PasswordAuthentication needs a
            // non-null array.
            auth = new PasswordAuthentication(user, (password == null) ? new char[]{} : password.toCharArray());
        }

        /**
         * Returns null for any server request other than SOCKS5, so the JDK gets no credentials in
         * that case.
         */
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // The JDK asks for SOCKS credentials as a server, with protocol SOCKS5.
            return (getRequestorType() == RequestorType.PROXY || "SOCKS5".equals(getRequestingProtocol())) ? auth : null;
        }
    }
}
