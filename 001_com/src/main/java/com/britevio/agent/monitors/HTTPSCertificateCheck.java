/*
 * Connects to each configured HTTPS address in turn and reports how many days remain until the
 * server's first certificate expires, or an error code for that address. runMonitor filters and
 * parses each address and opens the connection through whichever of two HTTPS connection classes
 * the platform returns. It then hands the certificate chain to _processX509, which builds the
 * attribute map and submits it through the inherited m_submitter. A failure for one address is
 * held back so the remaining addresses are still checked, and the first such failure is rethrown
 * once the loop ends.
 */
package com.britevio.agent.monitors;

import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;
import com.trilead.ssh2.crypto.Base64;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import sun.security.x509.X500Name;

public class HTTPSCertificateCheck extends HTTPMonitor {

    /**
     * Returns a new instance bound to the monitor name and the address list. The submitter must be
     * set before runMonitor is called, because every report goes through it.
     */
    public static HTTPSCertificateCheck getInstance(String monitor, String[] url) {
        HTTPSCertificateCheck mon = new HTTPSCertificateCheck();
        mon.m_urlStr = url;
        mon.m_monitor = monitor;
        return mon;
    }

    @Override
    public String runMonitor() {
        // Milliseconds, used for both the connect timeout and the read timeout.
        int timeout = 10000;
        int responseCode = 0;
        // Holds only the first failure seen and drops later ones, so every address is tried before
        // anything is thrown.
        RuntimeException failure = null;
        for (int i = 0; i < m_urlStr.length; i++) {
            if (!m_urlStr[i].toLowerCase().startsWith("https:")) {
                // wrong protocol
                HashMap<String, Object> opVars = new HashMap<>();
                opVars.put("ERROR", "HTTPS protocol required");
                opVars.put("URL", m_urlStr[i]);
                m_submitter.submitMonitorValue(m_monitor, -2.0D, "ERROR:" + m_urlStr[i], opVars);
                continue;
            }
            final URL url;
            try {
                url = new URL(m_urlStr[i]);
            } catch (MalformedURLException e) {
                HashMap<String, Object> opVars = new HashMap<>();
                opVars.put("ERROR", "MalformedURLException");
                opVars.put("URL", m_urlStr[i]);
                // Value -7 marks an address that passed the prefix check but could not be parsed
                // as a URL.
                m_submitter.submitMonitorValue(m_monitor, -7.0D, "ERROR:" + m_urlStr[i], opVars);
                continue;
            }

            try {
                InputStream inputStream = null;
                URLConnection conn = url.openConnection();
                if (conn instanceof HttpsURLConnection) {
                    HttpsURLConnection connection = (HttpsURLConnection) conn;
                    // the certificate is only read, not validated, so expired or self-signed ones are reported too
                    trustAllHttpsCertificates(connection);
                    if (url.getUserInfo() != null) {
                        // Credentials embedded in the address as user:password are sent as a Basic
                        // authorization header built from their Base64 form.
                        String encodedUserPass = new String(Base64.encode(url.getUserInfo().getBytes()));
                        connection.setRequestProperty("Authorization", " Basic " + encodedUserPass);
                    }
                    connection.setConnectTimeout(timeout);
                    connection.connect();
                    // The read timeout is set after connect, so it only governs the response reads
                    // that follow.
                    connection.setReadTimeout(timeout);
                    responseCode = connection.getResponseCode();
                    m_reason = connection.getResponseMessage();
                    // getResponseCode returns -1 when no valid HTTP status line arrives. That
                    // case, and any status below 200, is submitted with the code itself as the
                    // value instead of a certificate result.
                    if (responseCode >= 200) {
                        processCertificates(connection.getURL(), connection);
                    } else {
                        HashMap<String, Object> opVars = new HashMap<>();
                        opVars.put("ERROR", m_reason);
                        opVars.put("URL", m_urlStr[i]);
                        m_submitter.submitMonitorValue(m_monitor, responseCode, "ERROR:" + m_urlStr[i], opVars);
                    }
                    // The body is read and the connection closed whatever the status. Errors while
                    // reading are swallowed so they cannot replace the result already submitted.
                    try {
                        inputStream = connection.getInputStream();
                        read(inputStream);
                    } catch (Throwable t) {
                    } finally {
                        connection.disconnect();
                    }
                } else if ((Object) conn instanceof HttpsURLConnectionOldImpl) {
                    HttpsURLConnectionOldImpl connection = (HttpsURLConnectionOldImpl) (Object) conn;
                    trustAllHttpsCertificates(connection);
                    if (url.getUserInfo() != null) {
                        String encodedUserPass = new String(Base64.encode(url.getUserInfo().getBytes()));
                        connection.setRequestProperty("Authorization", " Basic " + encodedUserPass);
                    }
                    connection.setConnectTimeout(timeout);
                    connection.connect();
                    connection.setReadTimeout(timeout);
                    responseCode = connection.getResponseCode();
                    m_reason = connection.getResponseMessage();
                    if (responseCode >= 200) {
                        processCertificates(connection.getURL(), connection);
                    } else {
                        HashMap<String, Object> opVars = new HashMap<>();
                        opVars.put("ERROR", m_reason);
                        opVars.put("URL", m_urlStr[i]);
                        m_submitter.submitMonitorValue(m_monitor, responseCode, "ERROR:" + m_urlStr[i], opVars);
                    }
                    try {
                        inputStream = connection.getInputStream();
                        read(inputStream);
                    } catch (Throwable t) {
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    // Thrown inside the outer try, so it is captured like any other failure rather
                    // than ending the loop.
                    throw new RuntimeException("Unsupported Https implementation class: " + conn.getClass().getCanonicalName());
                }
            } catch (Throwable t) {
                // Wraps any Throwable, checked exceptions included, in an unchecked exception that
                // keeps the original message and stack trace. This lets runMonitor rethrow it
                // later without declaring it.
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                if (failure == null) failure = re;
            }
        }
        if (failure != null) throw failure;
        return null;
    }

    /*
	 * read the server certificates and report the expiry of the host certificate
	 */
    private void processCertificates(URL url, HttpsURLConnectionOldImpl connection) throws SSLPeerUnverifiedException {
        Certificate[] array = connection.getServerCertificates();
        _processX509(url, array);
    }

    private void processCertificates(URL url, HttpsURLConnection connection) throws SSLPeerUnverifiedException {
        Certificate[] array = connection.getServerCertificates();
        _processX509(url, array);
    }

    /**
     * Submits the host certificate's remaining lifetime in whole days, keyed by its common name.
     * An empty array, a non-X.509 certificate, or a subject name that is not an X500Name throws
     * into the catch and leaves isFoundHostCert false. The address is then reported with value 2
     * instead.
     */
    private void _processX509(URL url, Certificate[] array) {
        boolean isFoundHostCert = false;
        // the host certificate comes first
        Certificate cert = array[0];
        try {
            // x509
            X509Certificate x509cert = (X509Certificate) cert;
            Date date = x509cert.getNotAfter();
            // subtract dates
            Calendar calNow = Calendar.getInstance();
            Calendar expireDate = Calendar.getInstance();
            expireDate.setTime(date);
            // Integer division truncates toward zero. With 36 hours left the result is 1 day; a
            // certificate that expired 12 hours ago gives 0, and one that expired 36 hours ago
            // gives -1.
            long daysToExpire = (expireDate.getTimeInMillis() - calNow.getTimeInMillis()) / (24 * 60 * 60 * 1000);

            HashMap<String, Object> opVars = new HashMap<>();
            opVars.put("URL", url.toString());
            opVars.put("Type", x509cert.getType());
            opVars.put("Version", x509cert.getVersion());
            opVars.put("host", url.getHost());
            X500Name subjectDN = (X500Name) x509cert.getSubjectDN();
            String cn = subjectDN.getCommonName();
            opVars.put("CN", cn);
            // Only the subject parts that are present get added, so any of these keys may be
            // absent from the map.
            if (subjectDN.getOrganizationalUnit() != null) opVars.put("OU", subjectDN.getOrganizationalUnit());
            if (subjectDN.getOrganization() != null) opVars.put("O", subjectDN.getOrganization());
            if (subjectDN.getDomain() != null) opVars.put("D", subjectDN.getDomain());
            if (subjectDN.getCountry() != null) opVars.put("C", subjectDN.getCountry());
            isFoundHostCert = true;
            m_submitter.submitMonitorValue(
                    m_monitor,
                    daysToExpire,
                    cn,
                    opVars
            );
        } catch (Throwable t1) {
			/* not X509 */
        }
        if (!isFoundHostCert) {
            // no x509 for this host
            HashMap<String, Object> opVars = new HashMap<>();
            opVars.put("ERROR", "Valid certificate for this host not found.");
            opVars.put("URL", url.toString());
            opVars.put("host", url.getHost());
            m_submitter.submitMonitorValue(m_monitor, 2.0D, "ERROR:" + url.toString(), opVars);
        }
    }

}
