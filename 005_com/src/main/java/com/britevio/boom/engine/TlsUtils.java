/*
 * Turns an open plain socket into a TLS 1.2 client socket on the same connection. It writes a "+"
 * marker on the plain stream, wraps the socket, and runs the handshake. Certificate checks are
 * passed to the platform's default X509 trust manager through the nested BoomUITrustManager. The
 * server host name is also checked against its certificate.
 */
package com.britevio.boom.engine;

import com.britevio.shared.io.SDataOutputStream;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This is a utility functionality for TLS upgrade handling by the client
 * 
 */
public class TlsUtils {
	/**
	 * custom TrustManager that validates certificates with the platform's
	 * default trust manager
	 * 
	 */
    public static class BoomUITrustManager implements X509TrustManager {
		/**
		 * Builds a default TrustManagerFactory over the default trust store on every call and
		 * returns the first X509 manager it finds. Any setup failure becomes a
		 * CertificateException, so the check methods throw instead of returning normally.
		 */
		private static X509TrustManager platformTrustManager()
				throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				// If no platform manager can be obtained, this reports no accepted issuers instead
				// of throwing.
				return new X509Certificate[0];
			}
		}

		public void checkClientTrusted(X509Certificate[] certs,
				String authType) throws CertificateException {
			platformTrustManager().checkClientTrusted(certs, authType);
		}
		public void checkServerTrusted(X509Certificate[] certs,
				String authType) throws CertificateException {
			platformTrustManager().checkServerTrusted(certs, authType);
		}
	}

	public static Socket upgradeToTLS(Socket originalPlainSocket)
			throws Exception {
		// The stream is made on the plain socket before wrapping, so the marker written below
		// travels unencrypted.
		SDataOutputStream outputStream = new SDataOutputStream(
				originalPlainSocket.getOutputStream(),
				ServerClient.getDetectedServerProtocolVersion().intValue());
		// create a TrustManager to do custom certificate handling.
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		TrustManager trustManager = new BoomUITrustManager();
		TrustManager[] tmArray = { trustManager };
		sslContext.init(null, tmArray, new SecureRandom());
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		// With autoClose true, closing the TLS socket or its streams also closes the plain socket.
		SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(
				originalPlainSocket, ((InetSocketAddress) originalPlainSocket
						.getRemoteSocketAddress()).getHostString(), originalPlainSocket.getPort(), true);
		sslSocket.setUseClientMode(true);
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		// The "HTTPS" algorithm makes the handshake match the certificate against the host string
		// taken from the remote address.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		// The marker is flushed before the handshake starts, so the peer receives it on the plain
		// stream ahead of any TLS bytes.
		outputStream.writeUTF("+");
		outputStream.flush();
		// Throws if the certificate or host check fails, so any socket that is returned has
		// finished its handshake.
		sslSocket.startHandshake();

		return sslSocket;
	}

}
