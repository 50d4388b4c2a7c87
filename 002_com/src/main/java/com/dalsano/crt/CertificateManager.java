package com.dalsano.crt;

import com.britevio.log.RTLogger;
import com.britevio.server.jetty.JettyMain;
import com.britevio.shared.io.ByteArray;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.crt.hlp.SubjectAlternativeNameEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.KeyStoreScanner;

/**
 * Keystore manager.
 * 
 */
public class CertificateManager {

	/**
	 * Alias of the server key entry in both the primary and the renewal keystore; the signing,
	 * renewal and switch steps all look it up under this name.
	 */
	public static final String SERVER_CERT_ALIAS = "server";

	public static final String AGENT_CRT_ALIAS = "agent";

	/**
	 * Both clients stay null until a constructor or an init method sets them; only
	 * getTrustManagers and getKeyManagers allow for null, the other methods dereference them
	 * directly.
	 */
	private KeyStoreClient ksClient = null;
	private TrustStoreClient tsClient = null;

	/**
	 * Leaves both clients null, so initTrustStore and one of the keystore init methods must run
	 * before any check or import.
	 */
	public CertificateManager() {
	}

	/**
	 * Creates keystore manager with existing keystore and truststore clients.
	 * 
	 * @param ksClient
	 *            keystore client.
	 * @param tsClient
	 *            truststore client.
	 */
	public CertificateManager(KeyStoreClient ksClient, TrustStoreClient tsClient) {
		this.ksClient = ksClient;
		this.tsClient = tsClient;
	}

	/**
	 * Creates a new truststore if the truststore doesn't exist or loads existing truststore.
	 * 
	 * @param tsFile
	 *            truststore file name.
	 * @param tsPassEncoded
	 *            truststore encoded password.
	 * @throws Exception
	 *             exception.
	 */
	public void initTrustStore(String tsFile, String tsPassEncoded) throws Exception {
		// A null file name leaves the current truststore client unchanged and only logs.
		if (tsFile != null) {
			Path trustStorePath = Paths.get(tsFile);
			tsClient = new TrustStoreClient(KeyStoreUtils.getKeyStoreType(tsFile), trustStorePath, tsPassEncoded);

			if (!Files.exists(trustStorePath)) {
				tsClient.createKeyStore();
				RTLogger.print(3, "Truststore created");
			} else {
				tsClient.loadKeyStore();
				// an empty truststore may still be being written, retry once
				if (tsClient.getKeyStore().size() == 0) {
					// Wait 100 ms and reload once; if the store is still empty it is kept and used
					// as empty.
					Thread.sleep(100);
					tsClient.loadKeyStore();
				}
				RTLogger.print(3, "Truststore loaded");
			}
		} else {
			RTLogger.print(1, "Truststore is not defined");
		}
	}

	/**
	 * Initializes existing keystore or creates new one and generates certificate request. It is assumed that truststore
	 * is already initialized.
	 * 
	 * @param hostname
	 *            server hostname.
	 * 
	 * @param mainServerName
	 *            server name used in the CN of the certificate
	 *            - if it is empty the hostname variable is used instead
	 * @param mainServerIP
	 *            server main NIC IP address added to the subject alternative names
	 *            - if it is empty only the given IP addresses are used
	 * @param ksFile
	 *            keystore file name.
	 * @param ksPassEncoded
	 *            keystore encoded password.
	 * @param allIPs
	 *            IP addresses.
	 * @param allHostnames
	 *            hostnames.
	 * @return optional created byte array with certificate request.
	 * @throws Exception
	 *             exception.
	 */
	public Optional<ByteArray> initServerKeyStore(String hostname, String mainServerName, String mainServerIP, String ksFile, String ksPassEncoded, Collection<String> allIPs,
			Collection<String> allHostnames) throws Exception {
		// A CSR is returned only when the keystore is newly created here; loading an existing
		// keystore or a null file name yields an empty result.
		Optional<ByteArray> result = Optional.empty();
		if (ksFile != null) {
			Path keyStorePath = Paths.get(ksFile);
			ksClient = new KeyStoreClient(KeyStoreUtils.getKeyStoreType(ksFile), keyStorePath, ksPassEncoded);
			if (!Files.exists(Paths.get(ksFile))) {
				RTLogger.print(3, "Creating server keystore " + keyStorePath.toAbsolutePath());
				ksClient.createKeyStore();
				Collection<String> sanIPs;
				// A null or blank main IP adds nothing, so the caller's collection is used as
				// given.
				if (isEmpty(mainServerIP)) {
					sanIPs = allIPs;
				} else {
					// Copied into a set so the caller's collection is not modified and an IP
					// already listed is not added twice.
					sanIPs = new HashSet<>(allIPs);
					sanIPs.add(mainServerIP);
				}
				List<SubjectAlternativeNameEntry> sans = KeyStoreUtils.getSubjectAlternativeNameEntries(sanIPs, allHostnames);
				// A null or whitespace-only server name falls back to the plain hostname for the
				// CN.
				String hostnameToUseInCN = isEmpty(mainServerName) ? hostname : mainServerName;
				byte[] csr = generateServerCerts(hostnameToUseInCN, sans);
				result = Optional.of(new ByteArray(csr));
			} else {
				ksClient.loadKeyStore();
				RTLogger.print(3, "Server keystore loaded");
				// One retry after 100 ms; if the alias is still missing the call fails, and an
				// existing keystore is never regenerated here.
				if (!ksClient.getKeyStore().containsAlias(SERVER_CERT_ALIAS)) {
					Thread.sleep(100);
					ksClient.loadKeyStore();
					if (!ksClient.getKeyStore().containsAlias(SERVER_CERT_ALIAS)) {
						throw new Exception("KeyStore does not contain server certificate. Expected alias: " + CertificateManager.SERVER_CERT_ALIAS + ". You can delete keystore to re-generate keystore");
					}
				}
			}
		} else {
			RTLogger.print(1, "Keystore is not defined");
		}
		return result;
	}

	/**
	 * Creates an agent keystore and a self signed certificate.
	 * 
	 * @param alias
	 *            certificate alias.
	 * @param hostname
	 *            server hostname.
	 * @param ksFile
	 *            keystore file name.
	 * @param ksPassEncoded
	 *            keystore encoded password.
	 * @param allIPs
	 *            IP addresses.
	 * @param allHostnames
	 *            hostnames.
	 * @throws Exception
	 *             exception.
	 */
	public synchronized void initAgentKeyStore(String alias, String hostname, String ksFile, String ksPassEncoded, Collection<String> allIPs, Collection<String> allHostnames) throws Exception {
		if (ksFile != null) {
			Path keyStorePath = Paths.get(ksFile);
			List<SubjectAlternativeNameEntry> sans = KeyStoreUtils.getSubjectAlternativeNameEntries(allIPs, allHostnames);
			// Replaces the manager's keystore client, so afterwards getKsClient and getKeyManagers
			// refer to this agent keystore.
			ksClient = new KeyStoreClient(KeyStoreUtils.getKeyStoreType(ksFile), keyStorePath, ksPassEncoded);
			if (!Files.exists(keyStorePath)) {
				try {
					RTLogger.print(3, "Creating agent keystore " + keyStorePath.toAbsolutePath() + " " + this);
					ksClient.createKeyStore();
					// Same generation parameters as the server self-signed certificate in
					// generateServerCerts.
					ksClient.generateAndImportSelfSignedCertificate(alias, "CN=" + hostname, 700, "SHA256WithRSA", false, sans, false);
					ksClient.saveKeyStore();
					RTLogger.print(3, "Self signed agent certificate has been created " + this);
				} catch (Exception e) {
					// Every creation failure, including a save error, is reported as
					// KeyStoreCreationException with the cause kept.
					throw new KeyStoreCreationException("Could not create keystore " + keyStorePath.toAbsolutePath(), e);
				}
			} else {
				try {
					ksClient.loadKeyStore();
					RTLogger.print(4, "Start loading Agent keystore " + ksFile);
					if (!ksClient.getKeyStore().containsAlias(alias)) {
						Thread.sleep(100);
						ksClient.loadKeyStore();
						if (!ksClient.getKeyStore().containsAlias(alias)) {
							throw new Exception("KeyStore does not contain agent certificate. Expected alias: " + alias + ". You can delete keystore to re-generate keystore " + keyStorePath
									+ " " + this);
						}
					}
					RTLogger.print(3, "Agent keystore " + ksFile + " has been loaded");
				} catch (Exception e) {
					// The missing-alias exception thrown above is also wrapped here, so callers
					// see only KeyStoreLoadingException.
					throw new KeyStoreLoadingException("Could not load keystore " + keyStorePath.toAbsolutePath(), e);
				}
			}
		} else {
			RTLogger.print(1, "Keystore is not defined");
		}
	}

	/**
	 * Verifies the certificate against truststore.
	 * 
	 * @param alias
	 *            certificate alias.
	 * @param revocationEnabled
	 *            if the certification revocation list is checked.
	 * @return CertPathValidatorResult.
	 * @throws CertificateException
	 *             exception.
	 * @throws CertPathValidatorException
	 *             exception.
	 * @throws InvalidAlgorithmParameterException
	 *             exception.
	 * @throws KeyStoreException
	 *             exception.
	 * @throws NoSuchAlgorithmException
	 *             exception.
	 */
	public CertPathValidatorResult checkTrustStoreCertificate(String alias, boolean revocationEnabled)
			throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException {
		// Trust anchors come from the truststore; the PKIX parameters cannot be built when it
		// holds no trusted certificate entry.
		PKIXBuilderParameters params = new PKIXBuilderParameters(tsClient.getKeyStore(), new X509CertSelector());
		params.setRevocationEnabled(revocationEnabled);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// the single certificate is validated as a path of its own
		Certificate certificate = tsClient.getKeyStore().getCertificate(alias);
		// A missing alias surfaces as a validation failure, which isKnownAgent treats as an
		// unknown agent.
		if (certificate == null) {
			throw new CertPathValidatorException("Certificate with alias " + alias + " not found.");
		}
		CertPath cp = cf.generateCertPath(Collections.singletonList(certificate));
		CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
		return cpv.validate(cp, params);
	}

	/**
	 * Verifies the certificate against keystore.
	 * 
	 * @param alias
	 *            certificate alias in the keystore.
	 * @param revocationEnabled
	 *            if the certification revocation list is checked.
	 * @return CertPathValidatorResult.
	 * @throws CertificateException
	 *             exception.
	 * @throws CertPathValidatorException
	 *             exception.
	 * @throws InvalidAlgorithmParameterException
	 *             exception.
	 * @throws KeyStoreException
	 *             exception.
	 * @throws NoSuchAlgorithmException
	 *             exception.
	 */
	public CertPathValidatorResult checkKeyStoreCertificate(String alias, boolean revocationEnabled)
			throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException {
		// Anchors come from the truststore while the chain under test comes from the keystore.
		PKIXBuilderParameters params = new PKIXBuilderParameters(tsClient.getKeyStore(), new X509CertSelector());
		params.setRevocationEnabled(revocationEnabled);
		return checkCertificate(ksClient.getKeyStore(), alias, params);
	}

	/**
	 * True only when the alias has a chain of at least two certificates whose last element equals
	 * the truststore's latest CA; a lone self-signed certificate or a missing alias gives false.
	 */
	public boolean isCertificateSignedByTheLatestCA(String alias) throws KeyStoreException {
		boolean result = false;
		Certificate[] chain = ksClient.getKeyStore().getCertificateChain(alias);
		Optional<String> latestCAAlias = KeyStoreUtils.getLatestCAAlias(tsClient);
		if (chain != null && chain.length > 1 && latestCAAlias.isPresent()) {
			result = Objects.equals(chain[chain.length - 1], tsClient.getKeyStore().getCertificate(latestCAAlias.get()));
		}
		return result;
	}

	/**
	 * Checks the certificate against the keystore.
	 * 
	 * @param keyStore
	 *            keystore in which the certificate is checked.
	 * @param alias
	 *            certificate alias.
	 * @param params
	 *            PKIX parameters.
	 * @return result of certificate verification.
	 * @throws CertificateException
	 *             exception.
	 * @throws CertPathValidatorException
	 *             exception.
	 * @throws InvalidAlgorithmParameterException
	 *             exception.
	 * @throws KeyStoreException
	 *             exception.
	 * @throws NoSuchAlgorithmException
	 *             exception.
	 */
	public CertPathValidatorResult checkCertificate(KeyStore keyStore, String alias, PKIXBuilderParameters params)
			throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The alias must name a key entry with a chain, since getCertificateChain returns null
		// otherwise.
		Certificate[] certArray = keyStore.getCertificateChain(alias);
		CertPath cp = cf.generateCertPath(Arrays.asList(certArray));
		CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
		return cpv.validate(cp, params);
	}

	/**
	 * Creates a self signed server certificate, then a certificate request and returns it in byte array. It is assumed
	 * that the keystore is initialized.
	 * 
	 * @param hostname
	 *            server hostname.
	 * @param sans
	 *            SANs list.
	 * @return byte array with certificate request.
	 * @throws GeneralSecurityException
	 *             exception.
	 * @throws IOException
	 *             exception.
	 * @throws GeneralNameParsingException
	 *             exception.
	 */
	private byte[] generateServerCerts(String hostname, List<SubjectAlternativeNameEntry> sans) throws GeneralSecurityException, IOException, GeneralNameParsingException {
		// The key pair is created under a self-signed certificate first so that the CSR below can
		// be made from it.
		ksClient.generateAndImportSelfSignedCertificate(SERVER_CERT_ALIAS, "CN=" + hostname, 700, "SHA256WithRSA", false, sans, false);
		// Saved before the CSR is built so the file on disk already holds the private key.
		ksClient.saveKeyStore();
		RTLogger.print(3, "Server self signed certificate has been created");
		byte[] request = ksClient.createCertificateRequest(SERVER_CERT_ALIAS, false, sans);
		RTLogger.print(3, "Sending CSR for server certificate");
		return request;
	}

	/**
	 * Text after the last dot, or "" when there is none: "server.p12" gives "p12", "a.b.jks" gives
	 * "jks".
	 */
	private String getFileNameExtension(String name) {
		int index = name.lastIndexOf('.');
		String result;
		if (index >= 0) {
			result = name.substring(index + 1);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Imports signed server certificate into the keystore. If the current server certificate is already signed, the new
	 * one goes into the renewal keystore, which is switched in when signed by the same CA. It is assumed that the
	 * keystore already exist.
	 * 
	 * @param signedServerCert
	 *            signed server certificate data.
	 * @throws KeyStoreException
	 *             exception.
	 * @throws CertificateException
	 *             exception.
	 * @throws IOException
	 *             exception.
	 * @throws NoSuchAlgorithmException
	 *             exception.
	 * @throws UnrecoverableEntryException
	 *             exception.
	 */
	public void storeServerCertificate(byte[] signedServerCert)
			throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableEntryException {
		KeyStoreClient keyStoreClientToUse;

		// The primary keystore is written only while its certificate is still self-signed, that is
		// on first signing; later certificates go to the renewal keystore and leave the live one
		// untouched.
		boolean usePrimaryKeyStore = ksClient.isSelfSignedCertificate(SERVER_CERT_ALIAS);
		if (usePrimaryKeyStore) {
			keyStoreClientToUse = ksClient;
		} else {
			keyStoreClientToUse = getRenewalKeyStore();
			keyStoreClientToUse.loadKeyStore();
			if (keyStoreClientToUse.keyStore.size() == 0) {
				// Yield and reload once if the renewal file was read as empty.
				Thread.yield();
				keyStoreClientToUse.loadKeyStore();
			}
		}

		keyStoreClientToUse.importPrivateKeyCertificate(SERVER_CERT_ALIAS, signedServerCert);
		RTLogger.print(3, "Server certificate imported");
		// Saved before the CA comparison so the renewal file holds the new certificate even when
		// no switch follows.
		keyStoreClientToUse.saveKeyStore();

		if (!usePrimaryKeyStore) {
			Certificate[] primaryCertChain = ksClient.getKeyStore().getCertificateChain(SERVER_CERT_ALIAS);
			Certificate[] renewalCertChain = keyStoreClientToUse.getKeyStore().getCertificateChain(SERVER_CERT_ALIAS);

			// Only when both chains exist; the last element of each chain is taken as its CA.
			if ((primaryCertChain != null) && (renewalCertChain != null)) {
				Certificate primaryCaCert = primaryCertChain[primaryCertChain.length - 1];
				Certificate renewalCaCert = renewalCertChain[renewalCertChain.length - 1];

				// A different CA leaves the renewal keystore on disk and the primary one in use.
				if (Objects.equals(primaryCaCert, renewalCaCert)) {
					RTLogger.print(1, "New server certificate was signed by the same CA as the current one. Performing key store switch.");
					try {
						switchKeyStores();
						RTLogger.print(1, "Key store switch successfully completed.");
					} catch (KeysStoreSwitchException | KeyStoreRollbackException e) {
						// Switch failures are only logged, so this method still returns normally.
						RTLogger.print(1, "Could not perform key store switch", e);
					}
				}
			}
		}
	}

	private void importTrustedCertificatesForServerCert(byte[] signedServerCert) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try (BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(signedServerCert))) {
			List<Certificate> certificates = new ArrayList<>();
			// Reads concatenated certificates until the buffer is exhausted; a single certificate
			// imports nothing, yet the truststore is still saved.
			while (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				certificates.add(cert);
			}
			int certificatesCount = certificates.size();
			if (certificatesCount > 1) {
				// the first certificate is the server certificate itself, the rest are CA certificates
				certificates.remove(0);
				RTLogger.print(3, "Importing " + certificatesCount + " CA certificate(s) into trust store");
				KeyStoreUtils.importTrustedCACertificatesIgnoringDuplicates(certificates, tsClient);
			}
		}
		tsClient.saveKeyStore();
	}

	/**
	 * Swaps the renewal key store with the default one. Does not guarantee that the swap will be successful. In case of the primary store swap has
	 * not been successful, rollback exception will be thrown.
	 * 
	 * @throws KeyStoreRollbackException
	 *             if there were errors during the rollback of the failed swap.
	 * @throws KeysStoreSwitchException
	 *             if key store swap has not been successful.
	 */
	public void switchKeyStores() throws KeysStoreSwitchException, KeyStoreRollbackException {
		// Paths are taken before any move, since the files change place below.
		Path keyStorePath = getKsClient().getKeyStorePath();
		Path bkpKeyStorePath = getBackedUpKeyStore().getKeyStorePath();
		KeyStoreClient renewalKeyStore = getRenewalKeyStore();
		Path renewalKeyStorePath = renewalKeyStore.getKeyStorePath();

		try {
			renewalKeyStore.loadKeyStore();
			boolean selfSignedCertificate = renewalKeyStore.isSelfSignedCertificate(CertificateManager.SERVER_CERT_ALIAS);
			if (selfSignedCertificate) {
				throw new KeysStoreSwitchException("Server certificate in renewal keystore is not signed");
			}
		} catch (Exception e) {
			throw new KeysStoreSwitchException("Could not load renewal keystore");
		}

		try {
			RTLogger.print(1, "Starting backup original keystore mv " + keyStorePath + " " + bkpKeyStorePath);
			// The primary is moved to the backup path first, replacing an older backup, so a copy
			// exists before the renewal file takes its place.
			Files.move(keyStorePath, bkpKeyStorePath, StandardCopyOption.REPLACE_EXISTING);
			try {
				RTLogger.print(1, "Replacing original keystore mv " + renewalKeyStorePath + " " + keyStorePath);
				// After this move the renewal file no longer exists; the next renewal needs a new
				// one.
				Files.move(renewalKeyStorePath, keyStorePath, StandardCopyOption.REPLACE_EXISTING);
				// Reload so the in-memory key store matches the file now in place.
				getKsClient().loadKeyStore();
				RTLogger.print(1, "Successfully switched key stores");
				try {
					new KeyStoreScanner(JettyMain.sslContextFactory).reload();
				} catch (Exception e) {
					RTLogger.print(1, "FileScanner failed to reload certificate for Jetty", e);
				}
			} catch (Exception e) {
				try {
					// Rollback puts the backup back at the primary path; if that fails the primary
					// path may hold the renewal store or nothing.
					Files.move(bkpKeyStorePath, keyStorePath, StandardCopyOption.REPLACE_EXISTING);
					getKsClient().loadKeyStore();
				} catch (Exception e1) {
					throw new KeyStoreRollbackException("Failed to restore the keystore from backup.", e1);
				}
				throw new KeysStoreSwitchException("Could not switch key stores continue using the existing one.", e);
			}
		} catch (IOException e) {
			throw new KeysStoreSwitchException("Switch of key stores has failed continue using the existing one.", e);
		}
	}

	public KeyStoreClient getRenewalKeyStore() {
		Path defaultKeyStorePath = ksClient.getKeyStorePath();
		String defaultKeyStoreFileName = defaultKeyStorePath.getFileName().toString();
		// Same directory as the primary, fixed base name: "/x/server.jks" becomes
		// "/x/keystore_renewal.jks".
		Path path = defaultKeyStorePath.toAbsolutePath().getParent().resolve("keystore_renewal." + getFileNameExtension(defaultKeyStoreFileName));

		// A fresh, unloaded client on every call, with the primary's type and password.
		return new KeyStoreClient(KeyStoreUtils.getKeyStoreType(defaultKeyStoreFileName), path, ksClient.getPwdEncrypted());
	}

	public KeyStoreClient getBackedUpKeyStore() {
		Path defaultKeyStorePath = ksClient.getKeyStorePath();
		String defaultKeyStoreFileName = defaultKeyStorePath.getFileName().toString();
		Path path = KeyStoreUtils.getBackupPath(defaultKeyStorePath);

		// Type and password follow the primary keystore; the path comes from KeyStoreUtils.
		return new KeyStoreClient(KeyStoreUtils.getKeyStoreType(defaultKeyStoreFileName), path, ksClient.getPwdEncrypted());
	}

	public KeyStoreClient getKsClient() {
		return ksClient;
	}

	public TrustStoreClient getTsClient() {
		return tsClient;
	}

	/**
	 * @return trust managers for the truststore, or for a null keystore when the truststore is not initialized
	 * @see CertificateManager#initTrustStore
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
	public TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null keystore makes the factory fall back to the platform's default trust source.
		tmf.init(tsClient == null ? null : tsClient.getKeyStore());
		return tmf.getTrustManagers();
	}

	/**
	 * @return key managers for the keystore, or for a null keystore when the keystore is not initialized
	 * @see CertificateManager#initServerKeyStore
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public KeyManager[] getKeyManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Keystore and password are both null together when no keystore client exists.
		kmf.init(ksClient == null ? null : ksClient.getKeyStore(), ksClient == null ? null : ksClient.getPwdArray());
		return kmf.getKeyManagers();
	}

	/**
	 * Returns a value indicating whether the agent with the given ID is a known equipment. Determined by whether it has
	 * a valid certificate in the truststore.
	 *
	 * @param agentId
	 *            the ID of the agent to check.
	 * @return {@code true} if the agent is known; {@code false} otherwise.
	 * @throws NullPointerException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */
	public boolean isKnownAgent(String agentId) throws NullPointerException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		boolean agentKnown = false;
		if (tsClient == null) {
			RTLogger.print(1, "Agent certificate check failed. Trust store client is null");
		} else {
			KeyStore keyStore = tsClient.getKeyStore();
			if (keyStore == null) {
				RTLogger.print(1, "Agent certificate check failed. Trust store is null");
			} else {
				// Unknown aliases give false without validation; revocation is not checked, and
				// keystore or algorithm errors still propagate.
				if (keyStore.containsAlias(agentId)) {
					try {
						checkTrustStoreCertificate(agentId, false);
						agentKnown = true;
					} catch (CertPathValidatorException e) {
						RTLogger.print(1, "Agent certificate check failed " + KeyStoreUtils.getHumanReadableVerificationResult(e) + " " + agentId, e);
					}
				}
			}
		}

		return agentKnown;
	}

	/**
	 * Determines if the input byte array represents an X509 certificate chain that validates against the truststore.
	 * 
	 * @param certBytes
	 *            the array of bytes to check.
	 * @param revocationEnabled
	 *            if the certification revocation list is checked.
	 * @return {@code true} if the certificate is valid; {@code false} otherwise.
	 */
	public boolean isValidCertificate(byte[] certBytes, boolean revocationEnabled) {
		// Any parse or validation failure, including a null truststore client, gives false.
		PKIXBuilderParameters params = null;
		try {
			params = new PKIXBuilderParameters(tsClient.getKeyStore(), new X509CertSelector());
			params.setRevocationEnabled(revocationEnabled);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes));
			List<Certificate> certificates = new ArrayList<>();
			// Certificates keep the input order, so the chain must be given with the end-entity
			// certificate first.
			while (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				certificates.add(cert);
			}
			CertPath cp = cf.generateCertPath(certificates);
			CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
			cpv.validate(cp, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isEmpty(String text) {
		// Null or whitespace-only text counts as empty.
		return text == null || text.trim().isEmpty();
	}
}
