/*
 * Stand-in for the JDK's removed com.sun.net.ssl.HostnameVerifier (the pre-javax.net.ssl JSSE
 * API). Only what this program calls; HttpsURLConnectionOldImpl hands it on to javax.net.ssl.
 */
package com.sun.net.ssl;

public interface HostnameVerifier {
    boolean verify(String urlHostname, String certHostname);
}
