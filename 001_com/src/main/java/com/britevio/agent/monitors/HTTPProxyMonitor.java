/*
 * Variant of the HTTP monitor that sends every check through a fixed HTTP proxy. getInstance takes
 * the proxy from the first configured parameter and treats the remaining parameters as the URL
 * list. The inherited runMonitor then drives the overridden isAvailable, which resolves the proxy,
 * opens each connection through it and fills the same timing, speed and reason fields as the
 * parent.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.britevio.ext.IMonitorExtPerf;
import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.http.HttpURLConnection;

public class HTTPProxyMonitor extends HTTPMonitor implements IMonitorExtPerf {
    public String m_proxyStr = null;
    public Proxy m_proxy = null;

    /**
     * Proxy host and port are parsed once by getInstance; the host is resolved again on every
     * isAvailable call.
     */
    private String hostS;

    private int port;

    /**
     * Expects proxy:<host>:<port> first. The whole first parameter is lower-cased and split at its
     * last colon, so proxy:host1:8080 gives host host1 and port 8080. A missing prefix, a missing
     * colon or a non-numeric port throws a RuntimeException, and an empty array fails earlier with
     * an index error. A port above 65535 parses here but makes every later check return -5.
     */
    public static HTTPProxyMonitor getInstance( final String monitor, final String[] url ) {
        HTTPProxyMonitor mon = new HTTPProxyMonitor();
        mon.m_proxyStr = url[0].toLowerCase();

        if( mon.m_proxyStr.startsWith( "proxy:" ) ) {

            mon.hostS = null;
            mon.port = 0;

            try {
                mon.m_proxyStr = mon.m_proxyStr.substring( "proxy:".length() );
                mon.hostS = mon.m_proxyStr.substring( 0, mon.m_proxyStr.lastIndexOf( ':' ) );
                String portS = mon.m_proxyStr.substring( mon.m_proxyStr.lastIndexOf( ':' ) + 1 );
                mon.port = Integer.parseInt( portS );
            } catch( Throwable e ) {
                throw new RuntimeException( "First parameter must be proxy:<hostname>:<port>" );
            }

            // Only the first element is lower-cased; the URLs are copied unchanged, and a
            // one-element array leaves an empty URL list.
            mon.m_urlStr = new String[url.length - 1];
            System.arraycopy( url, 1, mon.m_urlStr, 0, url.length - 1 );

            mon.m_monitor = monitor;

            return mon;
        } else {
            throw new RuntimeException( "First parameter must be proxy:<hostname>:<port>" );
        }
    }

    @Override
    public int isAvailable( URL url ) {
        m_speed = -1;
        m_responseTime = -1;
        m_connectTime = -1;

        int responseCode = -6;
        int timeout = 10 * 1000;

        try {
            InetAddress address = InetAddress.getByName( hostS );
            final InetSocketAddress sa = new InetSocketAddress( address, port );
            // An HTTP-type proxy is used for both branches; for https URLs the JDK reaches the
            // server through a CONNECT tunnel over this proxy.
            m_proxy = new Proxy( Proxy.Type.HTTP, sa );
        } catch( Throwable e1 ) {
            m_reason = "Unresolved Proxy host: " + hostS + " " + e1.getClass().getName();
            return -5;
        }

        try {
            long start = System.currentTimeMillis();

            if( !url.getProtocol().toLowerCase().startsWith( "https" ) ) {
                URLConnection conn = url.openConnection( m_proxy );

                if( conn instanceof HttpURLConnection ) {
                    HttpURLConnection connection = (HttpURLConnection) conn;

                    connection.setConnectTimeout( timeout );
                    connection.setRequestProperty( "User-Agent", BROWSER_EMU );
                    connection.connect();
                    connection.setReadTimeout( timeout );

                    // For plain http, connect() opens the socket to the proxy, so this time
                    // reflects the proxy connection.
                    m_connectTime = System.currentTimeMillis() - start;
                    start = System.currentTimeMillis();
                    responseCode = connection.getResponseCode();

                    try {
                        InputStream inputStream = connection.getInputStream();

                        read( inputStream );
                    } catch( Throwable e ) {
                    } finally {
                        connection.disconnect();
                    }

                    m_responseTime = System.currentTimeMillis() - start;
                } else {
                    responseCode = -2;
                }
            } else { // HTTPS

                URLConnection conn = url.openConnection( m_proxy );

                if( conn instanceof HttpsURLConnection ) {
                    HttpsURLConnection connection = (HttpsURLConnection) conn;
                    // Installed before connect(), as in the parent, so the all-accepting trust
                    // manager and host name verifier apply to the tunnelled TLS session.
                    trustAllHttpsCertificates( connection );

                    connection.setConnectTimeout( timeout );
                    connection.setRequestProperty( "User-Agent", BROWSER_EMU );
                    connection.connect();
                    connection.setReadTimeout( timeout );

                    m_connectTime = System.currentTimeMillis() - start;
                    start = System.currentTimeMillis();
                    responseCode = connection.getResponseCode();

                    try {
                        InputStream inputStream = connection.getInputStream();

                        read( inputStream );
                    } catch( Throwable e ) {
                    } finally {
                        connection.disconnect();
                    }

                    m_responseTime = System.currentTimeMillis() - start;
                } else if( conn instanceof HttpsURLConnectionOldImpl ) {
                    HttpsURLConnectionOldImpl connection = (HttpsURLConnectionOldImpl) conn;
                    trustAllHttpsCertificates( connection );

                    connection.setConnectTimeout( timeout );
                    connection.setRequestProperty( "User-Agent", BROWSER_EMU );
                    connection.connect();
                    connection.setReadTimeout( timeout );

                    m_connectTime = System.currentTimeMillis() - start;
                    start = System.currentTimeMillis();
                    responseCode = connection.getResponseCode();

                    try {
                        InputStream inputStream = connection.getInputStream();

                        read( inputStream );
                    } catch( Throwable e ) {
                    } finally {
                        connection.disconnect();
                    }

                    m_responseTime = System.currentTimeMillis() - start;
                } else {
                    throw new RuntimeException( "Unsupported Https implementation class: "
                                                + conn.getClass().getCanonicalName() );
                }
            }
        } catch( UnknownHostException e ) {
            m_reason = e.getMessage();
            responseCode = -6;
        } catch( IOException e ) {
            m_reason = e.getMessage();
            responseCode = -5;
        } catch( Throwable e ) {
            m_reason = e.getMessage();
            responseCode = -5;
        }

        return responseCode;
    }

    /**
     * Runs one check against a sample proxy and URL with the test-package submitters attached; a
     * malformed proxy parameter would make getInstance throw before any check runs.
     */
    public static void main( String[] args ) {
        HTTPProxyMonitor m =
            HTTPProxyMonitor.getInstance( "monitorName", new String[] { "proxy:xxxxpersonhider.info:80", "http://www.apple.com" } );
        m.setMessageSubmitter( new NullMsgSubmitter() );
        m.setMonitorSubmitter( new NullMonSubmitter() );

        m.runMonitor();
    }
}
