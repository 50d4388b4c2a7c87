/*
 * Runs a certificate authority backed by a local key store and signs device certificate requests
 * with it. init reads a properties file for the key store location, password, CA name and three
 * validity periods, replaces a plaintext password in that file with its encoded form, then opens
 * or creates the key store and publishes the CA certificate to the response consumer. processCSR
 * queues signing on a single worker thread, and each signed certificate or failure is reported
 * back per device. init must run first, because signing uses caKsClient, which is null until the
 * key store is set up.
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

public class BoomPKI implements PKI {

	/**
	 * Alias of the CA entry in the key store; it is used to create, check for, export and sign
	 * with the CA key.
	 */
	public static final String CA_CERTIFICATE_ALIAS = "ca";

	/**
	 * A property where CA key store file path is stored
	 */
	private final static String CA_KS_FILE_PROPERTY_NAME = "ca_ks_file";
	/**
	 * A property where CA key store key (password) is stored in a plaintext
	 * format (not obfuscated)
	 */
	private final static String CA_PASS_PROPERTY_NAME = "ca_password";
	/**
	 * A property where CA key store key (password) is encoded (obfuscated)
	 */
	private final static String CA_PASS_ENCODED_PROPERTY_NAME = "ca_password_encoded";

	/**
	 * A property where the CA generated self-signed certificate distinguished
	 * name is stored
	 */
	private final static String CA_DISTINGUISHED_NAME_PROPERTY_NAME = "ca_distinguished_name";
	/**
	 * A property where certificate validity period in days for self-generated
	 * Certification Authority certificate is configured
	 */
	public final static String CA_VALIDITY_PERIOD_DAYS_PROPERTY_NAME = "ca_validity_period_days";

	/**
	 * A property where certificate validity period in days for applied server
	 * certificate is configured
	 */
	public final static String SERVER_VALIDITY_PERIOD_DAYS_PROPERTY_NAME = "server_validity_period_days";

	/**
	 * A property where certificate validity period in days for agent
	 * certificates created by the server is configured
	 */
	public final static String AGENT_VALIDITY_PERIOD_DAYS_PROPERTY_NAME = "agent_validity_period_days";

	/**
	 * One thread, so requests are signed one at a time in submission order; stop or the shutdown
	 * hook ends it.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);

	private Consumer<PKIResponse> responseConsumer = null;
	/**
	 * These initial values survive only if parsing fails or the three-argument init is used; a
	 * missing property falls back to "700" instead.
	 */
	private int caValidityPeriodDays = 3000;
	private int srvValidityPeriodDays = 1600;
	private int agtValidityPeriodDays = 700;

	/**
	 * Stays null if init was given no key store file.
	 */
	private KeyStoreClient caKsClient;

	public BoomPKI() {

	}

	@Override
	public void init(Path mainServerDir, Path configFile, Consumer<PKIResponse> responseConsumer,
			Map<String, String> additionalConfig) {
		this.responseConsumer = responseConsumer;
		Properties properties = new Properties();

		// With no config file every setting takes its default and nothing is written back.
		if (configFile != null) {
			try (InputStream inputStream = Files.newInputStream(configFile)) {
				properties.load(inputStream);
			} catch (IOException e) {
				RTLogger.print(1, "Could not load configuration from file " + configFile, e);
			}
		}

		// Creating srv/etc first gives the default key store path an existing parent; a failure
		// here is only logged.
		final Path etcDir = mainServerDir.resolve("srv").resolve("etc");

		try {
			Files.createDirectories(etcDir);
		} catch (IOException e) {
			RTLogger.print(1, "Could not create required directory: " + etcDir, e);
		}

		final String caKsFile = properties.getProperty(CA_KS_FILE_PROPERTY_NAME,
				etcDir.resolve("cakeystore.p12").toString());
		// An explicit encoded password wins over the built-in default; a plaintext one, handled
		// below, overrides both.
		String caKsPassEncoded = properties.getProperty(CA_PASS_ENCODED_PROPERTY_NAME, Cryptor.encrypt4("changeit"));
		String caKsPass = properties.getProperty(CA_PASS_PROPERTY_NAME);
		final String distinguishedName = properties.getProperty(CA_DISTINGUISHED_NAME_PROPERTY_NAME,
				"CN=boomCA, O=Example Corp, C=DE");

		// Example: a missing property yields "700" and 700 days; "abc" throws
		// NumberFormatException, which is logged, and the field keeps 3000.
		String validityPeriodDaysStr = properties.getProperty(CA_VALIDITY_PERIOD_DAYS_PROPERTY_NAME, "700");
		if (validityPeriodDaysStr != null) {
			try {
				caValidityPeriodDays = Integer.parseInt(validityPeriodDaysStr);
			} catch (Exception e) {
				RTLogger.print(1, "Invalid CA certificate validity period days: " + validityPeriodDaysStr
						+ ", using default 700 days", e);
			}
		}

		validityPeriodDaysStr = properties.getProperty(SERVER_VALIDITY_PERIOD_DAYS_PROPERTY_NAME, "700");
		if (validityPeriodDaysStr != null) {
			try {
				srvValidityPeriodDays = Integer.parseInt(validityPeriodDaysStr);
			} catch (Exception e) {
				RTLogger.print(1, "Invalid Server certificate validity period days: " + validityPeriodDaysStr
						+ ", using default 700 days", e);
			}
		}

		validityPeriodDaysStr = properties.getProperty(AGENT_VALIDITY_PERIOD_DAYS_PROPERTY_NAME, "700");
		if (validityPeriodDaysStr != null) {
			try {
				agtValidityPeriodDays = Integer.parseInt(validityPeriodDaysStr);
			} catch (Exception e) {
				RTLogger.print(1, "Invalid Agent certificate validity period days: " + validityPeriodDaysStr
						+ ", using default 700 days", e);
			}
		}

		// The regex matches empty or whitespace-only text, so a blank password is ignored.
		// Otherwise it is encoded and stored under the encoded key, and the plaintext key is
		// removed before the file is rewritten, so later starts read only the encoded form.
		if (caKsPass != null && !caKsPass.matches("\\s*")) {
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

		// This runs after the validity periods are parsed because a new CA certificate uses
		// caValidityPeriodDays.
		initCaKeyStore(distinguishedName, caKsFile, caKsPassEncoded);

		Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
	}

	/**
	 * Skips configuration, so the validity fields keep their initial values and responseConsumer
	 * keeps whatever it held, null on a fresh instance, in which case processCSR drops every
	 * request.
	 */
	public void init(final String caKsFile, final String caKsPassEncoded, final String distinguishedName) {
		initCaKeyStore(distinguishedName, caKsFile, caKsPassEncoded);

		Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
	}

	private void initCaKeyStore(String dn, String ksFile, String ksPassEncoded) {
		try {
			// With no file, caKsClient stays null and later signing cannot work.
			if (ksFile == null) {
				RTLogger.print(1, "CA Keystore is not defined");
			} else {
				final Path keyStorePath = Paths.get(ksFile);
				caKsClient = new KeyStoreClient(KeyStoreUtils.getKeyStoreType(ksFile), keyStorePath, ksPassEncoded);
				// A missing store is created with a self-signed SHA256WithRSA CA certificate under
				// the CA alias and then saved.
				if (!Files.exists(keyStorePath)) {
					RTLogger.print(1,
							"CA key store not found, creating a new one " + keyStorePath.toAbsolutePath().toString());
					caKsClient.createKeyStore();
					caKsClient.generateAndImportSelfSignedCertificate(CA_CERTIFICATE_ALIAS, dn, caValidityPeriodDays,
							"SHA256WithRSA", false, Collections.emptyList(), true);
					caKsClient.saveKeyStore();
				} else {
					caKsClient.loadKeyStore();
					RTLogger.print(1, "CA key store loaded");
					// An existing store without the CA alias is treated as fatal through the catch
					// below.
					if (!caKsClient.getKeyStore().containsAlias(CA_CERTIFICATE_ALIAS)) {
						throw new Exception("KeyStore does not contain CA certificate. Expected alias: "
								+ CA_CERTIFICATE_ALIAS + ". You can delete keystore to re-generate keystore");
					}
				}
				// The CA certificate is sent out as a response keyed by the CA alias so the caller
				// can distribute it.
				if (responseConsumer != null) {
					responseConsumer
							.accept(new PKIResponse(CA_CERTIFICATE_ALIAS, caKsClient.exportCertificate(CA_CERTIFICATE_ALIAS)));
				}
			}
		} catch (Exception e) {
			// Any setup failure ends the JVM with exit status 43, so the server never runs without
			// a working CA.
			RTLogger.print(1, "Error init certificate manager key store", e);
			e.printStackTrace();
			System.exit(43);
		}
	}

	@Override
	public void processCSR(final String deviceId, final byte[] csr) {
		// Without a consumer there is nowhere to deliver a result, so the request is silently
		// dropped.
		if (responseConsumer == null) {
			return;
		}

		// Runs on the worker thread; any failure is logged and reported per device, using the
		// exception message or the class name when the message is null.
		executor.submit(() -> {
			try {
				responseConsumer.accept(processCSRSynchronously(deviceId, csr));
			} catch (Exception e) {
				RTLogger.print(1, "Could not sign certificate request deviceId" + deviceId + ", CSR " + new String(csr),
						e);
				CertificateStateIndicationHelper.sendFailedCSR(deviceId,
						e.getMessage() == null ? e.getClass().getName() : e.getMessage());
			}
		});
	}

	/**
	 * Signs on the caller's thread and returns the result instead of sending it to the consumer.
	 * The validity period depends only on whether deviceId equals "server".
	 */
	public PKIResponse processCSRSynchronously(final String deviceId, final byte[] csr)
			throws UnrecoverableKeyException, GeneralNameParsingException, CertificateException,
			NoSuchAlgorithmException, IOException, SignatureException, KeyStoreException, NoSuchProviderException,
			InvalidKeyException, NotSupportedCertificateException {
		// The level check skips building the request text when it would not be logged.
		if (RTLogger.getCurrentLevel() >= 2) {
			RTLogger.print(2, "Processing certificate request deviceId " + deviceId + ", CSR " + new String(csr));
		}
		final List<SubjectAlternativeNameEntry> sans = new ArrayList<>();

		if (RTLogger.getCurrentLevel() >= 5)
			RTLogger.print(5, "Processing agent device: " + deviceId + " CSR: " + new String(csr) + " caKsClient: "
					+ caKsClient);

		// Example: deviceId "server" uses srvValidityPeriodDays; "dev42" uses
		// agtValidityPeriodDays.
		int validityPeriod = "server".equals(deviceId) ? srvValidityPeriodDays
				: agtValidityPeriodDays;
		// The SAN list passed here is always empty.
		final byte[] bytes = caKsClient.signCertificateRequest(CA_CERTIFICATE_ALIAS, csr, validityPeriod,
				"SHA256WithRSA", true, sans);
		if ("server".equals(deviceId)) {
			RTLogger.print(2, "CSR from server has been signed");
		} else {
			RTLogger.print(2, "CSR from deviceId " + deviceId + " has been signed");
		}
		return new PKIResponse(deviceId, bytes);
	}

	/**
	 * Returns null before a successful init.
	 */
	public KeyStoreClient getCaKsClient() {
		return caKsClient;
	}

	@Override
	public void stop() {
		// Interrupts a signing in progress and discards queued requests without reporting them.
		executor.shutdownNow();
	}

}
