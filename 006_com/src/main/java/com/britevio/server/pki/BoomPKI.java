/*
 * Acts as a local certificate authority behind the PKI interface, using a key store file. init
 * reads the properties file, resolves the key store path, password, CA name and device certificate
 * lifetime, then opens the key store or creates it with a self-signed CA entry. The CA certificate
 * is then handed to the response consumer. processCSR queues each request onto a single worker
 * thread; processCSRSynchronously signs it with the CA key, and the result goes to the same
 * consumer. The fields caKsClient, validityPeriodDays and responseConsumer are set by init, so
 * init must run before any request is processed.
 */
package com.britevio.server.pki;

import com.britevio.log.RTLogger;
import com.britevio.server.CertificateStateIndicationHelper;
import com.britevio.shared.Cryptor;
import com.dalsano.crt.GeneralNameParsingException;
import com.dalsano.crt.KeyStoreClient;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.crt.hlp.NotSupportedCertificateException;
import com.dalsano.crt.hlp.SubjectAlternativeNameEntry;
import com.dalsano.pki.PKI;
import com.dalsano.pki.PKIResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class BoomPKI implements PKI
{
	/**
	 * Alias of the CA key entry in the key store; also the ID used when the CA certificate is
	 * published to the consumer.
	 */
	public static final String CA_CERTIFICATE_ALIAS = "ca";

	private static final String CA_KS_FILE_PROPERTY_NAME = "ca_ks_file";
	private static final String CA_PASS_PROPERTY_NAME = "ca_password";
	private static final String CA_PASS_ENCODED_PROPERTY_NAME = "ca_password_encoded";
	private static final String CA_DISTINGUISHED_NAME_PROPERTY_NAME = "ca_distinguished_name";
	public static final String CA_VALIDITY_PERIOD_DAYS_PROPERTY_NAME = "ca_validity_period_days";

	@SuppressWarnings("squid:S1068")
	private final ExecutorService executor = Executors.newFixedThreadPool(1);
	private KeyStoreClient caKsClient;


	private Path mainServerDir;
	private Consumer<PKIResponse> responseConsumer = null;

	/**
	 * Lifetime of signed device certificates; the CA's own self-signed certificate is created with
	 * 3000 days instead.
	 */
	private int validityPeriodDays = 700;

	public BoomPKI()
	{
	}

	@Override
	public void init(Path mainServerDir, Path configFile, Consumer<PKIResponse> responseConsumer, Map<String, String> additionalConfig) {
		this.mainServerDir = mainServerDir;
		this.responseConsumer = responseConsumer;

		Properties properties = new Properties();
		if (configFile != null) {
			try (InputStream inputStream = Files.newInputStream(configFile)) {
				properties.load(inputStream);
			} catch (IOException e) {
				RTLogger.print(1, "Could not load configuration from file " + configFile, e);
			}

		}

		// srv/etc under the main server dir is created up front because the default key store path
		// lies inside it.
		Path etcDir = mainServerDir.resolve("srv").resolve("etc");
		try {
			Files.createDirectories(etcDir);
		} catch (IOException e) {
			RTLogger.print(1, "Could not create required directory: " + etcDir, e);
		}

		String caKsFile = properties.getProperty(CA_KS_FILE_PROPERTY_NAME, etcDir.resolve("cakeystore.p12").toString());
		String caKsPassEncoded = properties.getProperty(CA_PASS_ENCODED_PROPERTY_NAME, Cryptor.encrypt4("changeit"));
		String caKsPass = properties.getProperty(CA_PASS_PROPERTY_NAME);
		String distinguishedName = properties.getProperty(CA_DISTINGUISHED_NAME_PROPERTY_NAME, "CN=boomCA, O=ExampleOrg, C=DE");
		String validityPeriodDaysStr = properties.getProperty(CA_VALIDITY_PERIOD_DAYS_PROPERTY_NAME, "700");

		// A default is always supplied, so this is never null; a value that does not parse leaves
		// the field at its current value (700 on a fresh instance).
		if (validityPeriodDaysStr != null) {
			try {
				validityPeriodDays = Integer.parseInt(validityPeriodDaysStr);
			} catch (Exception e) {
				RTLogger.print(1, "Invalid CA validity period days: " + validityPeriodDaysStr + ", using default 700 days", e);
			}
		}

		// A non-blank plaintext password is encoded, stored under ca_password_encoded and removed.
		// The file is then rewritten, so later starts read only the encoded form. Properties.store
		// writes all entries afresh, and comments in the original file are not kept.
		if (caKsPass != null && !caKsPass.matches("\\s*")) { // Not empty
			caKsPassEncoded = Cryptor.encrypt4(caKsPass);
			properties.setProperty(CA_PASS_ENCODED_PROPERTY_NAME, caKsPassEncoded);
			properties.remove(CA_PASS_PROPERTY_NAME);
			if (configFile != null) {
				try (OutputStream outputStream = Files.newOutputStream(configFile)) {
					properties.store(outputStream, null);
				} catch (IOException e) {
					RTLogger.print(1, "Could not save configuration file " + configFile, e);
				}
			}
		}

		initCaKeyStore(distinguishedName, caKsFile, caKsPassEncoded);
		// Each init call registers its own shutdown hook that interrupts the signing thread.
		Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
	}

	/**
	 * Takes the key store settings directly, without a config file. responseConsumer is left as it
	 * is (null on a new instance), so no CA certificate is published and processCSR ignores
	 * requests; only processCSRSynchronously is then usable.
	 */
	public void init(String caKsFile, String caKsPassEncoded, String distinguishedName) {
		initCaKeyStore(distinguishedName, caKsFile, caKsPassEncoded);
		Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
	}

	/**
	 * The key store type comes from the file name. A missing file gets a new store with a
	 * self-signed SHA256WithRSA CA entry valid 3000 days, which is saved at once. An existing
	 * store must already hold the "ca" alias.
	 */
	private void initCaKeyStore(String dn, String ksFile, String ksPassEncoded) {
		try {
			if (ksFile != null) {
				Path keyStorePath = Paths.get(ksFile);
				caKsClient = new KeyStoreClient(KeyStoreUtils.getKeyStoreType(ksFile), keyStorePath, ksPassEncoded);
				if (!Files.exists(keyStorePath)) {
					RTLogger.print(1, "CA key store not found, creating a new one " + keyStorePath.toAbsolutePath().toString());
					caKsClient.createKeyStore();
					caKsClient.generateAndImportSelfSignedCertificate(CA_CERTIFICATE_ALIAS, dn, 3000,
							"SHA256WithRSA", false, Collections.emptyList(), true);
					caKsClient.saveKeyStore();
				} else {
					caKsClient.loadKeyStore();
					RTLogger.print(1, "CA key store loaded");
					if (!caKsClient.getKeyStore().containsAlias(CA_CERTIFICATE_ALIAS)) {
						throw new Exception("KeyStore does not contain CA certificate. Expected alias: " + CA_CERTIFICATE_ALIAS +
								". You can delete keystore to re-generate keystore");
					}


				}

				if (this.responseConsumer != null) {
					this.responseConsumer.accept(new PKIResponse(CA_CERTIFICATE_ALIAS, caKsClient.exportCertificate(CA_CERTIFICATE_ALIAS)));
				}
			} else {
				// With no key store file, caKsClient stays null and no CA certificate is
				// published.
				RTLogger.print(1, "CA Keystore is not defined");
			}
		} catch (Exception e) {
			RTLogger.print(1, "Error init certificate manager key store", e);
			e.printStackTrace();
			// Any failure while opening or creating the CA key store ends the whole process with
			// exit status 43.
			System.exit(43);
		}
	}

	@Override
	public void processCSR(String deviceId, byte[] csr) {
		// With no consumer the request is dropped without logging, since there would be nowhere to
		// deliver the result.
		if (responseConsumer != null) {
			executor.submit(() -> {
				try {
					responseConsumer.accept(processCSRSynchronously(deviceId, csr));
				} catch (Exception e) {
					RTLogger.print(1, "Could not sign certificate request deviceId" + deviceId +", CSR " + new String(csr), e);
					// The failure reason falls back to the exception class name when the exception
					// carries no message.
					CertificateStateIndicationHelper.sendFailedCSR(deviceId, e.getMessage() == null ? e.getClass().getName() : e.getMessage());
				}
			});
		}
	}

	/**
	 * Signs with the CA key for validityPeriodDays days using SHA256WithRSA and an empty
	 * subject-alternative-name list. The result is keyed by deviceId so the consumer can match it
	 * to the requester.
	 */
	public PKIResponse processCSRSynchronously(String deviceId, byte[] csr) throws UnrecoverableKeyException, GeneralNameParsingException, CertificateException, NoSuchAlgorithmException, IOException, SignatureException, KeyStoreException, NoSuchProviderException, InvalidKeyException, NotSupportedCertificateException {
		// The level checks avoid converting the CSR bytes to a string when that log level is off.
		if (RTLogger.getCurrentLevel() >= 2) RTLogger.print(2, "Processing certificate request deviceId " + deviceId +", CSR " + new String(csr));
		List<SubjectAlternativeNameEntry> sans = new ArrayList<>();
		if (RTLogger.getCurrentLevel() >= 5) RTLogger.print(5, "Processing agent device: " + deviceId + " CSR: " + new String(csr) + " caKsClient: " + caKsClient);
		byte[] bytes = caKsClient.signCertificateRequest(CA_CERTIFICATE_ALIAS, csr, validityPeriodDays,
				"SHA256WithRSA", true, sans);
		RTLogger.print(2, "CSR from deviceId " + deviceId + " has been signed");
		return new PKIResponse(deviceId, bytes);
	}

	public KeyStoreClient getCaKsClient() {
		return caKsClient;
	}

	@Override
	public void stop() {
		// shutdownNow interrupts a signing in progress and drops queued requests without reporting
		// them.
		executor.shutdownNow();
	}
}
