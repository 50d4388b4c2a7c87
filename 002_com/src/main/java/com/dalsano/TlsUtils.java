/*
 * Layers TLS over already connected sockets and inspects the certificates a peer presented. Both
 * upgrade methods and both factory getters go through getSslContext, which takes key material from
 * the CertificateManager and either its trust managers or a manager that accepts everything. After
 * a handshake, the remaining checks read the session's peer chain. They decide whether the agent's
 * CA certificate is signed by the manager's latest CA certificate, and whether the agent
 * certificate expires within a given number of days.
 */
package com.dalsano;

import com.dalsano.crt.CertificateManager;

import java.io.IOException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsUtils {


    private TlsUtils(){}

    public static Socket upgradeClientSocket(Socket originalClientSocket, CertificateManager cm, boolean trustAllCertificates) throws IOException, NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {


        SSLSocketFactory sslSocketFactory = getSslSocketFactory(cm, trustAllCertificates);

        // autoClose is true, so closing the returned SSL socket also closes the original socket;
        // host and port come from the socket's remote end.
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(
                originalClientSocket,
                originalClientSocket.getInetAddress().getHostAddress(),
                originalClientSocket.getPort(),
                true);
        sslSocket.setUseClientMode(true);
        // Blocks until the handshake ends; a failed handshake surfaces as an IOException before
        // any socket is returned.
        sslSocket.startHandshake();

        return sslSocket;
    }

    public static Socket upgradeClientSocket(Socket originalClientSocket, CertificateManager cm) throws IOException, NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {



        // Same as the three-argument form, with verification left to the manager's own trust
        // managers.
        return upgradeClientSocket(originalClientSocket, cm, false);
    }

    public static Socket upgradeServerSocket(Socket originalServerSocket, CertificateManager cm, boolean needClientAuth, boolean trustAllCertificates) throws IOException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {

        SSLSocketFactory sslSocketFactory = getSslSocketFactory(cm, trustAllCertificates);

        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(
                originalServerSocket,
                originalServerSocket.getInetAddress().getHostAddress(),
                originalServerSocket.getPort(),
                true);


        // In server mode, needClientAuth set to true makes the handshake fail when the client
        // presents no certificate.
        sslSocket.setUseClientMode(false);
        sslSocket.setNeedClientAuth(needClientAuth);
        sslSocket.startHandshake();

        return sslSocket;
    }


    public static SSLSocketFactory getSslSocketFactory(CertificateManager cm, boolean trustAllCertificates) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
        SSLContext sscContext = getSslContext(cm, trustAllCertificates);
        return sscContext.getSocketFactory();
    }

    public static SSLServerSocketFactory getSslServerSocketFactory(CertificateManager cm, boolean trustAllCertificates) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
        SSLContext sscContext = getSslContext(cm, trustAllCertificates);
        return sscContext.getServerSocketFactory();
    }

    private static SSLContext getSslContext(CertificateManager cm, boolean trustAllCertificates) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, KeyStoreException {
        // Each call builds a fresh context pinned to TLSv1.2; the null random source passed to
        // init leaves the choice of SecureRandom to the default.
        SSLContext sscContext = SSLContext.getInstance("TLSv1.2");

        TrustManager[] trustManagers = Arrays.copyOf(cm.getTrustManagers(), cm.getKeyManagers().length + 1);
        trustManagers[cm.getTrustManagers().length] = getTrustAllManager();


        // With trustAllCertificates set, the trust manager from getTrustAllManager replaces the
        // manager's own trust managers.
        sscContext.init(cm.getKeyManagers(), trustAllCertificates ? new TrustManager[] {getTrustAllManager()} : cm.getTrustManagers(), null);
        return sscContext;
    }
    private static TrustManager getTrustAllManager(){

        // Its check methods return without throwing, so any chain passes, and it advertises no
        // accepted issuers.
        return new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // NOOP - trusts all clients
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // NOOP - trusts all servers
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /**
     * Checks whether the CA certificate presented by the agent is not signed
     * by the latest CA certificate.
     *
     * @param cm manager holding the latest CA certificate
     * @param socket TLS secured socket with presented agent certificates
     * @return true when the agent's CA certificate is not signed by the latest CA certificate
     * @throws SSLPeerUnverifiedException
     * @throws KeyStoreException
     */
    public static boolean agentNeedsCACertUpdate(CertificateManager cm, Socket socket) throws SSLPeerUnverifiedException, KeyStoreException {
        boolean result = false;

        // A non-TLS socket, or a chain holding only the agent's own certificate, yields false. For
        // a three-element chain, the element at index 2 is the one checked.
        if(socket instanceof SSLSocket) {
            Certificate[] peerCertificates = ((SSLSocket) socket).getSession().getPeerCertificates();

            // First certificate is a peer (agent) certificate, in case that peer also presented
            // It's CA Certificate - it will be located in the last index of an array
            if (peerCertificates.length > 1) {
                //Get latest CA certificate
                Certificate latestCACertificate = cm.getTsClient().getLatestCACertificate();
                Certificate agentCACert = peerCertificates[peerCertificates.length - 1];

                    if(!TlsUtils.isCertificateSignedBy(agentCACert, latestCACertificate)){
                        result = true;
                    }
            }
        }

        return result;
    }

    /**
     * Reads the first element of the peer chain, the agent's own certificate, and returns true
     * when notAfter minus thresholdDays lies before now. For example, a certificate expiring in 10
     * days with a threshold of 30 gives a point 20 days ago, so the result is true. A threshold of
     * 0 is true only once the certificate has expired. Non-TLS sockets and non-X.509 certificates
     * give false.
     */
    public static boolean isAgentCertAboutToExpire(Socket socket, int thresholdDays) throws SSLPeerUnverifiedException {
        boolean result = false;

        if(socket instanceof SSLSocket) {
            Certificate[] peerCertificates = ((SSLSocket) socket).getSession().getPeerCertificates();

            if (peerCertificates.length >= 1) {
                Certificate agentCACert = peerCertificates[0];

                if(agentCACert instanceof X509Certificate){
                    X509Certificate x509Certificate = (X509Certificate) agentCACert;
                    Date notAfter = x509Certificate.getNotAfter();
                    result = (notAfter.getTime() - TimeUnit.DAYS.toMillis(thresholdDays)) < System.currentTimeMillis();
                }
            }
        }

        return result;
    }

    /**
     * verify throws when the child's signature does not check out against the parent's public key.
     * Each listed failure becomes false, but unchecked exceptions, such as one from a null parent,
     * are not caught.
     */
    public static boolean isCertificateSignedBy(Certificate certChild, Certificate certParent){
        boolean result = true;

        try {
            certChild.verify(certParent.getPublicKey());
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
            result = false;
        }

        return result;
    }
}
