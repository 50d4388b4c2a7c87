/*
 * Checks the availability and timing of each configured HTTP or HTTPS URL and reports the results
 * to the agent. runMonitor parses each URL and calls isAvailable, which connects, times the
 * connection and reads the body through read. It then submits an availability value and a
 * total-time value per URL and, when a performance logger is set, one IS_HTTP row. isAvailable and
 * read hand back their results through shared instance fields (times, speed, reason, body), so
 * each call overwrites the previous one's results. setMonitorSubmitter must be called before
 * runMonitor.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;
import com.sun.net.ssl.internal.ssl.Provider;
import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;
import com.trilead.ssh2.crypto.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * 
 * IS_HTTP performance logging.
 * This monitor also implements IMonitorExtPerf, therefore it can submit data in
 * the format needed by the performance monitoring.
 *  
 * HOST = $HOST
 * PORT = $PORT
 * OBJECT = $OBJECT
 * RTIME = $RTIME
 * CTIME = $CTIME
 * TTIME = $TTIME
 * SPEED   = $SPEED
 * STATUS = $STATUS
 */
public class HTTPMonitor implements IMonitorExtPerf {
    /**
     * Configured URL strings, parsed anew on every runMonitor call; the array must be non-null by
     * the time runMonitor runs.
     */
    public String[] m_urlStr = null;
    public String m_monitor = "";
    public URL m_url;
    public String m_reason = null;
    /**
     * Milliseconds from the end of connect() until the status and body have been read and the
     * connection closed. m_connectTime covers opening through connect(), and m_speed is in
     * kilobytes per second; all three are -1 when not measured.
     */
    public long m_responseTime = -1;
    public String m_output = null;
    public IMonitorSubmitter m_submitter = null;
    public int m_responseCode = -6;
    public long m_connectTime = 0;
    public IPerfLog m_perfSubmitter = null;
    public double m_speed = -1;
    public long m_interval = 5 * 60 * 1000; // Default is 5 minutes

    public static final String BROWSER_EMU = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";

    public static HTTPMonitor getInstance( final String monitor, final String[] url ) {
        HTTPMonitor mon = new HTTPMonitor();
        mon.m_urlStr = url;
        mon.m_monitor = monitor;
        return mon;
    }

    /**
     * Returns the HTTP status code on success, or a negative code. It returns -2 when a non-HTTPS
     * URL does not give an HTTP connection, -5 for an I/O or any other failure, and -6 for an
     * unresolvable host. The timing and speed fields are reset first, so values from the previous
     * URL never survive a failed check.
     */
    public int isAvailable( URL url ) {
        m_speed = -1;
        m_responseTime = -1;
        m_connectTime = -1;
        int responseCode = -6;
        // Ten seconds, applied to connecting and, because the read timeout is set before
        // getResponseCode, also to waiting for the response and body.
        int timeout = 10 * 1000;
        try {
            long start = System.currentTimeMillis();

            // Any protocol not starting with https, such as ftp or file, takes this branch and
            // gets -2 unless the connection is an HTTP one.
            if( !url.getProtocol().toLowerCase().startsWith( "https" ) ) {
                URLConnection conn = url.openConnection();
                if( conn instanceof HttpURLConnection ) {
                    HttpURLConnection connection = (HttpURLConnection) conn;

                    // User info embedded in the URL (user:password) is Base64-encoded and sent as
                    // a Basic Authorization value.
                    if( url.getUserInfo() != null ) {
                        String encodedUserPass =
                            new String( Base64.encode( url.getUserInfo().getBytes() ) );
                        connection.setAuthenticationProperty( "Authorization", " Basic " + encodedUserPass );
                    }

                    connection.setConnectTimeout( timeout );
                    connection.setRequestProperty( "User-Agent", BROWSER_EMU );
                    connection.connect();
                    connection.setReadTimeout( timeout );

                    m_connectTime = System.currentTimeMillis() - start;
                    start = System.currentTimeMillis();
                    // getResponseCode sends the request and waits for the status line, so this
                    // wait counts toward the response time, not the connect time.
                    responseCode = connection.getResponseCode();

                    // For error statuses getInputStream throws. The empty catch keeps the status
                    // already read, so a 404 is returned as 404 with timings rather than as -5.
                    try {
                        InputStream inputStream = connection.getInputStream();

                        read( inputStream );
                    } catch( Throwable e ) {
                    } finally {
                        connection.disconnect();
                    }

                    // Example: if connect() finishes after 30 ms and the status plus body take a
                    // further 120 ms, m_connectTime is 30 and m_responseTime is 120.
                    m_responseTime = System.currentTimeMillis() - start;
                    m_reason = connection.getResponseMessage();
                } else {
                    responseCode = -2;
                }
            } else { // HTTPS

                URLConnection conn = url.openConnection();
                if( conn instanceof HttpsURLConnection ) {
                    HttpsURLConnection connection = (HttpsURLConnection) conn;
                    // Runs before connect() so the socket factory and host name verifier are in
                    // place when the TLS connection is made.
                    trustAllHttpsCertificates( connection );

                    if( url.getUserInfo() != null ) {
                        String encodedUserPass =
                            new String( Base64.encode( url.getUserInfo().getBytes() ) );
                        connection.setRequestProperty( "Authorization", " Basic " + encodedUserPass );
                    }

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
                    m_reason = connection.getResponseMessage();
                } else if( conn instanceof HttpsURLConnectionOldImpl ) {

                    HttpsURLConnectionOldImpl connection = (HttpsURLConnectionOldImpl) conn;
                    trustAllHttpsCertificates( connection );

                    if( url.getUserInfo() != null ) {
                        String encodedUserPass =
                        	new String( Base64.encode( url.getUserInfo().getBytes() ) );
                        connection.setRequestProperty( "Authorization", " Basic " + encodedUserPass );
                    }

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
                    m_reason = connection.getResponseMessage();
                } else {
                    // Thrown inside the try, so the caller gets -5 with this text in m_reason
                    // rather than an exception.
                    throw new RuntimeException( "Unsupported Https implementation class: "
                                                + conn.getClass().getCanonicalName() );
                }
            }
        } catch( UnknownHostException e ) {
            m_reason = "Unresolvabe hostname: " + e.getMessage();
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
     * Drains the stream into m_output and sets m_speed; each chunk of up to 16000 bytes is decoded
     * with the platform default charset.
     */
    protected void read( final InputStream inputStream ) throws IOException {
        final byte[] arr = new byte[16000];
        final StringBuffer sb = new StringBuffer();
        int len = -1;
        int totalBytes = 0;
        // Timing starts here, so the speed covers only the body transfer. The +1 ms below avoids
        // dividing by zero; for example, 204800 bytes in 99 ms gives 204800000 / 100 / 1024 = 2000
        // KB/s, truncated by integer division.
        long start = System.currentTimeMillis();

        while( ( len = inputStream.read( arr ) ) != -1 ) {
            sb.append( new String( arr, 0, len ) );
            totalBytes += len;
        }

        try {
            inputStream.close();
        } catch( Throwable e ) {
        }

        // Kilobytes per second
        m_speed =
            ( totalBytes * 1000L ) / ( ( System.currentTimeMillis() - start ) + 1 ) / 1024;
        // Line breaks are inserted before common tag openings so the stored body reads line by
        // line. The prefixes match literally, so "<h" also splits before <html, <head and <hr.
        m_output = sb.toString();
        m_output = m_output.replace( "<br>", "<br>\n" );
        m_output = m_output.replace( "<p", "\n<p" );
        m_output = m_output.replace( "<h", "\n<h" );
        m_output = m_output.replace( "<ta", "\n<ta" );
        m_output = m_output.replace( "<tr", "\n<tr" );
        m_output = m_output.replace( "<di", "\n<di" );
    }

    /**
     * This called every time a monitor value needs to be generated.
     */
    public String runMonitor() {
        // Checks run one after another on the calling thread, so a slow URL delays every later one
        // in the list.
        for( int i = 0; i < m_urlStr.length; i++ ) {
            URL url = null;

            try {
                // A malformed URL is reported as -2 under its raw string, with no variables, and
                // gets no TIME value and no performance row.
                url = new URL( m_urlStr[i] );
            } catch( MalformedURLException e ) {
                // ERROR!
                m_submitter.submitMonitorValue( m_monitor, -2, m_urlStr[i], null );
                continue;
            }

            int res = isAvailable( url );
            HashMap opVars = new HashMap();

            if( m_reason != null ) {
                opVars.put( "error", m_reason );
            }

            // These are stored before the negative-result reset below, so the rtime and ctime
            // variables keep the measured values while time and the performance row use -1.
            opVars.put( "rtime", m_responseTime );
            opVars.put( "ctime", m_connectTime );

            // Example: 30 ms connect plus 120 ms response gives 150; any negative result replaces
            // it with -1.
            long totalTime = m_responseTime + m_connectTime;

            if( res < 0 ) {
                totalTime = -1;
                m_connectTime = -1;
                m_responseTime = -1;
            }

            opVars.put( "time", totalTime );

            String page = url.getPath();
            // The instance name uses only protocol, host and path. Port, query string and user
            // info are dropped, so URLs differing only in those share one instance name.
            String urlWOlp = url.getProtocol() + "://" + url.getHost() + page;

            opVars.put( "url", urlWOlp );
            opVars.put( "host", url.getHost() );
            opVars.put( "page", page );
            // Each URL yields two values: the status or error code under the :AVAILABILITY suffix
            // and the total time under :TIME, both with the same variables.
            m_submitter.submitMonitorValue( m_monitor, res, urlWOlp + ":AVAILABILITY", opVars );
            m_submitter.submitMonitorValue( m_monitor, totalTime, urlWOlp + ":TIME", opVars );

            if( m_perfSubmitter != null ) {
                ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
                perfMetrics.add( new PerfStringMetric( "HOST", url.getHost() ) );

                // An explicit port is used as is; otherwise the scheme default (80 for http, 443
                // for https) is recorded.
                int port = url.getPort();

                if( port == -1 ) {
                    port = url.getDefaultPort(); // default port of the URL's scheme
                }

                perfMetrics.add( new PerfDoubleMetric( "PORT", port ) );
                perfMetrics.add( new PerfStringMetric( "OBJECT", page ) );
                perfMetrics.add( new PerfDoubleMetric( "RTIME", m_responseTime ) );
                perfMetrics.add( new PerfDoubleMetric( "CTIME", m_connectTime ) );
                perfMetrics.add( new PerfDoubleMetric( "TTIME", totalTime ) );
                perfMetrics.add( new PerfDoubleMetric( "SPEED", m_speed ) );
                // The metrics follow the HOST, PORT, OBJECT, RTIME, CTIME, TTIME, SPEED, STATUS
                // order given in the class comment.
                perfMetrics.add( new PerfDoubleMetric( "STATUS", res ) );

                m_perfSubmitter.submitPerfRow( "IS_HTTP", System.currentTimeMillis(), perfMetrics );
            }
        }

        return null;
    }

    /**
     * This method will be called when global shutdown is requested. Make sure
     * you won't be blocked here - otherwise the whole agent will be.
     */
    public void stop() {
    }

    /**
     * This method can be used to generate messages to be seen on webconsole or
     * alerted upon.
     */
    public void setMessageSubmitter( IMessage submitter ) {
    }

    /**
     * Sets up the given HTTPS connection to accept any server certificate chain and any host name,
     * and returns the socket factory it installed. The next two lines also change process-wide
     * state: a system property naming protocol handler packages and a security provider, which
     * Security.addProvider does not add twice.
     */
    public static SocketFactory trustAllHttpsCertificates( HttpsURLConnection connection ) throws Exception {

        System.setProperty( "java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol" );
        Security.addProvider( new Provider() );

        // Create a trust manager that does not validate certificate chains:
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public boolean isServerTrusted( X509Certificate[] certs ) {
                return true;
            }

            public boolean isClientTrusted( X509Certificate[] certs ) {
                return true;
            }

            @Override
            public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
            }

            @Override
            public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
            }
        } };

        // Install the all-trusting trust manager on this connection only
        SSLContext sc = SSLContext.getInstance( "TLS" );
        // No key managers are given, so no client certificate is offered during the handshake.
        sc.init( new X509KeyManager[0], trustAllCerts, new SecureRandom() );
        connection.setSSLSocketFactory( sc.getSocketFactory() );

        // Create all-trusting host name verifier
        final HostnameVerifier hv = new HostnameVerifier() {

            public boolean verify( String arg0, SSLSession arg1 ) {
                return true;
            }

            public boolean verify( String urlHostname, String certHostname ) {
                return true;
            }

        };
        // Install the all-trusting host verifier on this connection only
        connection.setHostnameVerifier( hv );

        return sc.getSocketFactory();
    }

    /**
     * Stores the interval set by the thread manager at runtime.
     */
    public void setInterval( long ms ) {
        m_interval = ms;
    }

    /**
     * 
     * Used internally by the agent to set object used for passing monitor
     * values back to the agent
     */
    public void setMonitorSubmitter( IMonitorSubmitter submitter ) {
        m_submitter = submitter;
    }

    /**
     * Sets the object used for submitting IS_HTTP performance rows.
     */
    public void setPerfSubmitter( IPerfLog submitter ) {
        m_perfSubmitter = submitter;
    }
}
