/*
 * Stand-in for the JDK's removed com.sun.net.ssl.internal.www.protocol.https
 * .HttpsURLConnectionOldImpl. HTTPS connections now come from javax.net.ssl only, so this type
 * is a javax.net.ssl.HttpsURLConnection, and the defaults set through it (the inherited
 * setDefaultSSLSocketFactory and the old-style setDefaultHostnameVerifier below) are handed on
 * to javax.net.ssl.HttpsURLConnection.
 */
package com.sun.net.ssl.internal.www.protocol.https;

import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class HttpsURLConnectionOldImpl extends HttpsURLConnection {

    protected HttpsURLConnectionOldImpl(URL url) {
        super(url);
    }

    /**
     * The old verifier gets the URL's host name and the common name of the server's
     * certificate.
     */
    public static void setDefaultHostnameVerifier(final com.sun.net.ssl.HostnameVerifier verifier) {
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> {
            String certHostname = null;
            try {
                Certificate[] chain = session.getPeerCertificates();
                if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                    String dn = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
                    for (Rdn rdn : new LdapName(dn).getRdns()) {
                        if ("CN".equalsIgnoreCase(rdn.getType())) {
                            certHostname = rdn.getValue().toString();
                        }
                    }
                }
            } catch (SSLPeerUnverifiedException | InvalidNameException e) {
                return false;
            }
            return verifier.verify(hostname, certHostname);
        });
    }
}
