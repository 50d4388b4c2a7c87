/*
 * Sends agent payloads to the current server as HTTP POST requests and returns the response body
 * wrapped in an SDataInputStream. The public sendData path uses Apache HttpClient: a pooled
 * connection manager is built lazily on the first call according to the configured communication
 * type, then each request gets a fresh client configured with proxy credentials, timeouts and
 * agent identity headers. After each exchange the status code and the server's session header are
 * stored in m_lastResponse and m_sessionID, so getLastResponse and getLastSessionID describe only
 * the most recent exchange. A separate URLConnection path answers a 407 proxy challenge with a
 * Digest header on a second connection.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;
import com.britevio.shared.io.SDataInputStream;
import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class HTTPOut {
	/**
	 * HTTP status Proxy Authentication Required; sendRequest compares the response code against it
	 * to decide whether to throw ReconnectMeException.
	 */
	public static final int SC_PROXY_AUTHENTICATION_REQUIRED = 407;
	Proxy m_proxy = null;
	AgentEngine m_ha = null;
	/**
	 * Both timeouts are in milliseconds, are replaced by the constructor arguments, and are
	 * applied to the Apache client and to URLConnection requests alike.
	 */
	int m_connectionTimeout = 10000;
	int m_soTimeout = 120000;
	/**
	 * Stays 0 until a response code is read; the URLConnection path resets it to 0 at the start of
	 * each attempt.
	 */
	int m_lastResponse = 0;
	/**
	 * Value of the BOOMAGENTSESSIONID response header from the last exchange, or null when the
	 * server did not send one.
	 */
	String m_sessionID = null;
	/**
	 * Created at most once and installed as the JVM-wide default Authenticator, so it affects
	 * every URLConnection in the process.
	 */
	private Authenticator m_authenticator;
	/**
	 * Built on the first _sendDataApache call and never rebuilt here, so its scheme ports are
	 * those of the current server and proxy at that moment.
	 */
	private ClientConnectionManager m_clientConnectionManager;

	public HTTPOut(Proxy proxy, AgentEngine ae, int connectionTimeout, int soTimeout) {
		m_proxy = proxy;
		m_connectionTimeout = connectionTimeout;
		m_soTimeout = soTimeout;
		m_ha = ae;
	}

	/**
	 * Delegates only to the Apache path; the URLConnection methods are not reached from here.
	 */
	public SDataInputStream sendData(String urlSuffix, String session, byte[] encodedData) throws Exception {
		return _sendDataApache(urlSuffix, session, encodedData);
	}

	/**
	 * urlSuffix becomes the request path, while host, port and scheme come from the HttpHost
	 * passed to execute, so a relative path such as "/x" is enough.
	 */
	private SDataInputStream _sendDataApache(String urlSuffix, String session, byte[] encodedData) throws Exception, IOException {
		DefaultHttpClient httpclient = null;
		try {
			if (m_clientConnectionManager == null) {
				initClientConnectionManagerApache();
			}
			httpclient = getHttpClient();
			HttpPost httpPOST = new HttpPost(urlSuffix);

			setDefaultApache(httpPOST);
			// A null or empty payload sends a POST with no entity at all.
			if (encodedData != null && encodedData.length > 0) {
				httpPOST.setEntity(new ByteArrayEntity(encodedData));
			}
			if (session != null)
				httpPOST.setHeader("BOOMAGENTSESSIONID", session);

			// The scheme name is the configured communication type, which must match a scheme
			// registered by initClientConnectionManagerApache.
			HttpHost targetHost = new HttpHost(m_ha.getServers().getCurrentServer().getHost(), m_ha.getServers().getCurrentServer().getPort(), m_ha.getAgentProperties().getCommType());
			System.currentTimeMillis();

			HttpResponse response = httpclient.execute(targetHost, httpPOST);

			// Error statuses such as 500 do not throw; the code is only recorded, so callers must
			// check getLastResponse.
			m_lastResponse = response.getStatusLine().getStatusCode();
			// The session is replaced or cleared on every response, and getHttpClient uses it on
			// the next call to set or remove the client parameter.
			Header sessionheader = response.getFirstHeader("BOOMAGENTSESSIONID");
			if (sessionheader != null)
				m_sessionID = sessionheader.getValue();
			else
				m_sessionID = null;

			HttpEntity entity = response.getEntity();
			// A response without an entity yields an empty stream instead of null.
			if (entity == null)
				return new SDataInputStream(new ByteArrayInputStream(new byte[0]));
			// getContentLength returns -1 when the length is unknown, which makes read consume the
			// stream until it ends.
			byte[] result = read(entity.getContent(), entity.getContentLength());
			ByteArrayInputStream bis = new ByteArrayInputStream(result);
			// Closing the response content lets HttpClient hand the connection back to the pool.
			entity.getContent().close();
			return new SDataInputStream(bis);
		} catch (RuntimeException e) {
			// Both handlers log at level 3 and rethrow the same exception unchanged.
			RTLogger.print(3, "", e);
			throw e;
		} catch (Exception e) {
			RTLogger.print(3, "", e);
			throw e;
		} finally {
			// Runs on success and failure alike, pruning connections idle over 20 seconds and
			// expired ones from the shared pool.
			if (httpclient != null) {
				httpclient.getConnectionManager().closeIdleConnections(20, TimeUnit.SECONDS);
				httpclient.getConnectionManager().closeExpiredConnections();
			}
		}
	}

	/**
	 * A new client wraps the shared connection manager on every call, so credentials and
	 * parameters are rebuilt from current properties each time.
	 */
	private DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpclient = new DefaultHttpClient(m_clientConnectionManager);

		if (m_ha.getAgentProperties().getProxyType() != null) {
			NTCredentials credentials = new NTCredentials(m_ha.getAgentProperties().getProxyUser() + ":" + Cryptor.decrypt(m_ha.getAgentProperties().getProxyEnPass()));
			String domain = credentials.getDomain();
			// With no domain prefix the domain is null, and it is replaced by an empty string.
			if (domain == null)
				domain = "";
			// Rebuilds the credentials with the agent host name as the workstation.
			credentials = new NTCredentials(credentials.getUserName(), credentials.getPassword(), m_ha.getAgentHostname(), domain);

			// Credentials apply only to the proxy host and port, for any realm.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(m_ha.getAgentProperties().getProxyHost(), m_ha.getAgentProperties().getProxyPort(), AuthScope.ANY_REALM),
					credentials);
			HttpHost proxy = new HttpHost(m_ha.getAgentProperties().getProxyHost(), m_ha.getAgentProperties().getProxyPort());
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		// The session is passed as a client parameter, not as a request header; a null session
		// removes any earlier value.
		if (m_sessionID != null)
			httpclient.getParams().setParameter("BOOMAGENTSESSIONID", m_sessionID);
		else
			httpclient.getParams().removeParameter("BOOMAGENTSESSIONID");
		
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(m_soTimeout));
		// SO_LINGER 0 makes close return at once instead of waiting for unsent data.
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_LINGER, new Integer(0));
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(m_connectionTimeout));
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "BOOMAgent/5.0");
		return httpclient;
	}

	/**
	 * Chooses socket factories by communication type, compared case-insensitively against "HTTP"
	 * and "HTTPS"; any other value throws and leaves the manager null, so the next send tries
	 * again.
	 */
	private void initClientConnectionManagerApache() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, KeyManagementException,
			UnrecoverableKeyException, Exception {
		SchemeRegistry registry = new SchemeRegistry();
		if ("HTTP".equalsIgnoreCase(m_ha.getAgentProperties().getCommType())) {
			// Connecting to normal HTTP servers
			registry.register(new Scheme("http", m_ha.getServers().getCurrentServer().getPort(), PlainSocketFactory.getSocketFactory()));
			// Connecting to normal HTTP proxies
			if (m_ha.getAgentProperties().getProxyType() != null) {
				try {
					// Registering the same scheme name again replaces the earlier entry, so with a
					// proxy the http scheme's default port becomes the proxy port; a failure here
					// is logged at level 1 and ignored.
					registry.register(new Scheme("http", m_ha.getAgentProperties().getProxyPort(), PlainSocketFactory.getSocketFactory()));
				} catch (Throwable e) {
					RTLogger.print(1, "HTTP initialization", e);
				}
			}
		} else if ("HTTPS".equalsIgnoreCase(m_ha.getAgentProperties().getCommType())) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, getTrustManagers(), new SecureRandom());
			SSLSocketFactory sf = new SSLSocketFactory(sc);
			 sf.setHostnameVerifier(new X509HostnameVerifier() {
			
			 @Override
			 public boolean verify(String hostname, SSLSession session) {
			 return true;
			 }
			
			 @Override
			 public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			 }
			
			 @Override
			 public void verify(String host, X509Certificate cert) throws SSLException {
			 }
			
			 @Override
			 public void verify(String host, SSLSocket ssl) throws IOException {
			 }
			 });
			// Registers https with the current server's port and the SSL factory built above.
			registry.register(new Scheme("https", m_ha.getServers().getCurrentServer().getPort(), sf));
			// Connecting to Proxy Tunnel
			if (m_ha.getAgentProperties().getProxyType() != null) {
				// With a proxy, both names are re-registered with the proxy port, replacing the
				// server-port https entry; plain http serves the hop to the proxy.
				registry.register(new Scheme("https", m_ha.getAgentProperties().getProxyPort(), sf));
				registry.register(new Scheme("http", m_ha.getAgentProperties().getProxyPort(), PlainSocketFactory.getSocketFactory()));
			}
		} else
			throw new Exception("Unsupported communication protocol: " + m_ha.getAgentProperties().getCommType());
		// Pooled connections live at most 10 seconds, and each route may hold up to 4 of them.
		PoolingClientConnectionManager clientConnectionManager = new PoolingClientConnectionManager(registry, 10, TimeUnit.SECONDS);

		// Up to 4 connections per route
		clientConnectionManager.setDefaultMaxPerRoute(4);
		m_clientConnectionManager = clientConnectionManager;
	}

	@Deprecated
	private SDataInputStream _sendData(String urlSuffix, String session, byte[] encodedData) throws Exception, IOException {
		m_lastResponse = 0;
		m_sessionID = null;
		URLConnection conn = getUrlConnection(urlSuffix);
		setDefault(conn);
		if (session != null)
			conn.setRequestProperty("BOOMAGENTSESSIONID", session);
		int len;
		try {
			len = sendRequest(conn, encodedData);
		} catch (ReconnectMeException e) {
			len = _authenticateAndSendData(conn, session, encodedData);
		}

		// len is the response Content-Length, or -1 when unknown, which makes read continue to end
		// of stream.
		byte[] result = read(conn.getInputStream(), len);

		m_sessionID = conn.getHeaderField("BOOMAGENTSESSIONID");

		disconnect(conn);
		ByteArrayInputStream bis = new ByteArrayInputStream(result);
		return new SDataInputStream(bis);
	}

	/**
	 * Reads the Proxy-Authenticate challenge before closing the failed connection, builds a Digest
	 * answer with the proxy user and decrypted password, then sends again on a new connection; a
	 * second 407 throws ReconnectMeException out of this method, since nothing here catches it.
	 */
	protected int _authenticateAndSendData(URLConnection conn, String session, byte[] encodedData) throws Exception {
		m_lastResponse = 0;
		m_sessionID = null;
		// Get password and create a response header using DigestScheme
		// 1. Get the url
		String urlPrev = conn.getURL().toString();

		// 2. Get the value of the "Proxy-Authenticate" header
		String proxyAuthRequest = conn.getHeaderField("Proxy-Authenticate");

		// 3. We no longer need the old connection, so close it
		disconnect(conn);

		// 4. Use <code>DigestScheme</code> to get the credentials
		HttpRequest request;
		// The request URI used in the Digest computation is the full previous URL, matching the
		// one the new connection targets.
		request = new BasicHttpRequest("POST", urlPrev);
		DigestScheme ds = new DigestScheme(ChallengeState.PROXY);
		Header incomingHeader = new BasicHeader("Proxy-Authenticate", proxyAuthRequest);
		ds.processChallenge(incomingHeader);
		Header authHeaderResponse = ds.authenticate(new UsernamePasswordCredentials(m_ha.getAgentProperties().getProxyUser(), Cryptor.decrypt(m_ha.getAgentProperties().getProxyEnPass())),
				request, null);

		// 5. Open a new connection to the same URL
		URL url = new URL(urlPrev);
		conn = url.openConnection(m_proxy);
		conn.setAllowUserInteraction(true);
		setDefault(conn);
		if (session != null)
			conn.setRequestProperty("BOOMAGENTSESSIONID", session);
		conn.setRequestProperty(authHeaderResponse.getName(), authHeaderResponse.getValue());
		return sendRequest(conn, encodedData);
	}

	/**
	 * Returns the response Content-Length and records the status code, both only for HTTPS
	 * connection types; for other types len stays 0 and m_lastResponse is left unchanged.
	 */
	protected int sendRequest(URLConnection conn, byte[] data) throws Exception {
		int len = 0;
		try {
			if (conn instanceof HttpsURLConnection)
				((HttpsURLConnection) conn).setRequestMethod("POST");
			else if (conn instanceof HttpsURLConnectionOldImpl)
				((HttpsURLConnectionOldImpl) conn).setRequestMethod("POST");

			// A null payload is advertised as length 0 and nothing is written.
			if (data == null)
				conn.setRequestProperty("Content-length", "0");
			else
				conn.setRequestProperty("Content-length", String.valueOf(data.length));

			conn.setRequestProperty("Content-Type", "application/octet-stream");

			try {
				// An IOException while connecting is turned into ReconnectMeException only for
				// status 407; any other status lets the method continue and attempt the write.
				conn.connect();
			} catch (IOException e) {
				if (conn instanceof HttpsURLConnection)
					m_lastResponse = ((HttpsURLConnection) conn).getResponseCode();
				else if (conn instanceof HttpsURLConnectionOldImpl)
					m_lastResponse = ((HttpsURLConnectionOldImpl) conn).getResponseCode();

				if (m_lastResponse == SC_PROXY_AUTHENTICATION_REQUIRED) {
					throw new ReconnectMeException();
				}
			}

			// Empty payloads skip the output stream, so no body bytes are sent.
			if (data != null && data.length != 0) {
				conn.getOutputStream().write(data);
				conn.getOutputStream().flush();
			}

			if (conn instanceof HttpsURLConnection) {
				m_lastResponse = ((HttpsURLConnection) conn).getResponseCode();
				len = ((HttpsURLConnection) conn).getContentLength();
			} else if (conn instanceof HttpsURLConnectionOldImpl) {
				m_lastResponse = ((HttpsURLConnectionOldImpl) conn).getResponseCode();
				len = ((HttpsURLConnectionOldImpl) conn).getContentLength();
			}
			return len;
		} catch (Exception e) {
			// Logs at level 3 and rethrows, including ReconnectMeException, so _sendData still
			// sees it.
			RTLogger.print(3, "", e);
			throw e;
		}
	}

	protected URLConnection getUrlConnection(String urlPath) throws Exception {
		java.net.URLConnection conn = null;
		StringBuffer sb = new StringBuffer(30);
		sb.append("https://").append(m_ha.getServers().getCurrentServer().getHost()).append(':').append(m_ha.getServers().getCurrentServer().getPort()).append(urlPath);
		URL url = new URL(sb.toString());
		try {
			// The Authenticator is installed once, only when both proxy user and encrypted
			// password are set; the connection is opened regardless.
			if (m_authenticator == null)
				if (m_ha.getAgentProperties().getProxyUser() != null)
					if (m_ha.getAgentProperties().getProxyEnPass() != null) {
						m_authenticator = new Authenticator() {
							@Override
							public PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(m_ha.getAgentProperties().getProxyUser(), Cryptor.decrypt(m_ha.getAgentProperties().getProxyEnPass()).toCharArray());
							}
						};
						Authenticator.setDefault(m_authenticator);
					}
				// Any Throwable while opening falls back to the server's public IP with the same
				// port and path.
				conn = url.openConnection(m_proxy);
		} catch (Throwable e) {
			// Retry using the server's public IP instead of its host name
			sb = new StringBuffer();
			sb.append("https://").append(m_ha.getServers().getCurrentServer().getPublicIP()).append(':').append(m_ha.getServers().getCurrentServer().getPort()).append(urlPath);
			url = new URL(sb.toString());
			try {
					conn = url.openConnection(m_proxy);
			} catch (Throwable e1) {
				RTLogger.print(1, sb);
				RTLogger.print(1, "IP based connection failed", e1);
				RTLogger.print(2, "Host based connection failed", e);
				// When both attempts fail, both are logged and an IOException carrying the
				// IP-based failure is thrown.
				throw new IOException("Connection failed", e1);
			}
		}
		setDefault(conn);
		return conn;
	}

	/**
	 * Only HTTPS connection types are disconnected; any other URLConnection is left as is.
	 */
	protected void disconnect(URLConnection conn) {
		if (conn instanceof HttpsURLConnection)
			((HttpsURLConnection) conn).disconnect();
		else if (conn instanceof HttpsURLConnectionOldImpl)
			((HttpsURLConnectionOldImpl) conn).disconnect();
	}

	/**
	 * addRequestProperty appends rather than replaces, and the "random" header carries the current
	 * time so each request differs.
	 */
	protected void setDefault(URLConnection conn) {
		conn.setConnectTimeout(m_connectionTimeout);
		conn.setReadTimeout(m_soTimeout);
		conn.setRequestProperty("User-Agent", "BOOMAgent/5.0");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.addRequestProperty("BOOMAGENTID", m_ha.getAgentID());
		conn.addRequestProperty("BOOMAGENTHOST", m_ha.getAgentHostname());
		conn.addRequestProperty("BOOMAGENTIPLOCAL", m_ha.getAgentIP());
		conn.addRequestProperty("BOOMAGENTOSNAME", m_ha.getAgentOS());
		conn.addRequestProperty("BOOMAGENTPORT", m_ha.getAgentPort()+"");
		conn.addRequestProperty("BOOMAGENTVERSION", m_ha.getAgentVersion());
		conn.addRequestProperty("BOOMAGENTPROXY", m_ha.getAgentProperties().getProxyHost());
		conn.addRequestProperty("random", ""+System.currentTimeMillis());
	}

	/**
	 * Same identity headers as setDefault, but setHeader replaces existing values, and the read
	 * timeout is set on the request parameters.
	 */
	protected void setDefaultApache(AbstractHttpMessage getOrPost) {
		getOrPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(m_soTimeout));
		getOrPost.setHeader("BOOMAGENTID", m_ha.getAgentID());
		getOrPost.setHeader("BOOMAGENTHOST", m_ha.getAgentHostname());
		getOrPost.setHeader("BOOMAGENTIPLOCAL", m_ha.getAgentIP());
		getOrPost.setHeader("BOOMAGENTOSNAME", m_ha.getAgentOS());
		getOrPost.setHeader("BOOMAGENTPORT", m_ha.getAgentPort()+"");
		getOrPost.setHeader("BOOMAGENTVERSION", m_ha.getAgentVersion());
		getOrPost.setHeader("BOOMAGENTPROXY", m_ha.getAgentProperties().getProxyHost());
		getOrPost.setHeader("random", ""+System.currentTimeMillis());
	}

	/**
	 * Reads in chunks of up to 64000 bytes until length bytes are collected or the stream ends; a
	 * negative length reads to the end.
	 */
	protected byte[] read(InputStream inputStream, long length) throws IOException {
		byte[] arr = new byte[64000];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len;
		len = -1;
		// length is checked only before each read, so a final chunk can push the result past it;
		// length 0 returns an empty array without reading.
		while ((length < 0 || bos.size() < length) && (len = inputStream.read(arr)) != -1) {
			if (bos.size() == 0 && len > 3) {
			}
			bos.write(arr, 0, len);
		}
		return bos.toByteArray();
	}

	public int getLastResponse() {
		return m_lastResponse;
	}

	public String getLastSessionID() {
		return m_sessionID;
	}

	/**
	 * Thrown by sendRequest on a 407 response and caught by _sendData to trigger the single Digest
	 * retry.
	 */
	public static class ReconnectMeException extends Exception {
		public ReconnectMeException() {
			super();
		}

		public ReconnectMeException(String message, Throwable cause) {
			super(message, cause);
		}

		public ReconnectMeException(String message) {
			super(message);
		}

		public ReconnectMeException(Throwable cause) {
			super(cause);
		}
	}

	public static TrustManager[] getTrustManagers() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[1];

		trustAllCerts[0] = new X509TrustManager() {

			protected X509Certificate[] accepted = null;

			public X509Certificate[] getAcceptedIssuers() {
				return accepted;
			}

			public boolean isServerTrusted(X509Certificate[] certs) {
				return true;
			}

			public boolean isClientTrusted(X509Certificate[] certs) {
				TrustAnchor t = null;
				return true;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				accepted = chain;
			}
		};

		return trustAllCerts;
	}

}
