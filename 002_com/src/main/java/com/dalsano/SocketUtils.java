/*
 * Creates plain TCP sockets with fixed options and tears sockets down while swallowing every
 * error, then closes any extra resources passed along. closeSocket logs, skips a null socket and
 * first sends one zero byte on plain sockets; the server-side variant does none of these.
 */
package com.dalsano;

import com.britevio.log.RTLogger;

import java.io.IOException;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class SocketUtils {

    /**
     * Returns an unconnected socket bound to an ephemeral local port, so the caller must still
     * connect it. readTimeout is in milliseconds, and 0 blocks indefinitely. A linger of 1 makes
     * close wait up to one second for unsent data.
     */
    public static Socket getNewSocket(int readTimeout) throws IOException {
        Socket s = new Socket(Proxy.NO_PROXY);
        s.setSoTimeout(readTimeout);
        s.setTcpNoDelay(true);
        s.setSoLinger(true, 1);
        s.setReuseAddress(true);
        s.setKeepAlive(false);
        s.bind(null);

        return s;
    }

    /**
     * Extra closeables are closed in order even when s is null. A failing or null element is
     * skipped by the inner catch, and a null array is skipped by the outer one.
     */
    public static void closeSocket(Socket s, AutoCloseable... args) {
        if (s != null) {
            RTLogger.print(6, "closing socket Lport:" + s.getLocalPort());

            if (!(s instanceof SSLSocket)) {
                // plain sockets only: send a final byte and close the streams before the socket
                try {
                    if (s.getOutputStream() != null)
                        s.getOutputStream().write(0);
                } catch (Exception eio) { }

                try {
                    if (s.getOutputStream() != null)
                        s.getOutputStream().close();
                } catch (Exception eio) { }

                try {
                    if (s.getInputStream() != null)
                        s.getInputStream().close();
                } catch (Exception eio) { }
            }

            try {
                s.close();
            } catch (Exception eio) { }
        }

        try {
            for (AutoCloseable c : args) {
                try {
                    c.close();
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
    }

    /**
     * There is no null check here, but a null s only raises exceptions that the catches below
     * absorb.
     */
    public static void closeSocketServerSide(Socket s, AutoCloseable... args) {

        if (!(s instanceof SSLSocket)) {
            // plain sockets only: close the streams before the socket
            try {
                if (s.getOutputStream() != null)
                    s.getOutputStream().close();
            } catch (Exception eio) { }

            try {
                if (s.getInputStream() != null)
                    s.getInputStream().close();
            } catch (Exception eio) { }
        }

        try {
            s.close();
        } catch (Exception eio) { }

        try {
            for (AutoCloseable c : args) {
                try {
                    c.close();
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
    }
}
