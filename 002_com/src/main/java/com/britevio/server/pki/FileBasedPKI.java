/*
 * Exchanges certificates with an outside signer through two directories. processCSR writes each
 * device's request as deviceId.csr, together with a deviceId.dat summary built from a text
 * template, into the pending directory. A scheduled scan of the signed-certificate directory turns
 * each deviceId.pem into a response for the consumer and then deletes the file. init sets the
 * directories, scan interval, template and consumer, creates missing directories and starts the
 * scan, so it must run before any requests arrive.
 */
package com.britevio.server.pki;

import com.britevio.log.RTLogger;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.pki.PKI;
import com.dalsano.pki.PKIResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import sun.security.pkcs10.PKCS10;
import sun.security.x509.GeneralNames;

public class FileBasedPKI implements PKI {

	/**
	 * A property that stored directory where agent CSRs are stored
	 */
	private static final String CSR_DIR_PROPERTY_NAME = "csr_dir";

	/**
	 * An alternative directory name to save certificate signing files
	 */
	private static final String DEFAULT_CSR_DIR = "./pki/csr";

	/**
	 * A property that stored directory where server certificates (signed CSRs)
	 * are stored
	 */
	private static final String CERT_DIR_PROPERTY_NAME = "cert_dir";

	/**
	 * An alternative directory name to save signed certificates (certificate
	 * responses to agents)
	 */
	private static final String DEFAULT_CERT_DIR = "./pki/cert";

	/**
	 * Only the file name of this property's value is used; the template is looked up next to the
	 * config file.
	 */
	private static final String DAT_FILE_TEMPLATE_PROPERTY_NAME = "dat_file_template";

	/**
	 * A property where the signed certificates directory scan interval is
	 * recorded
	 */
	private static final String SCAN_INTERVAL_PROPERTY_NAME = "scan_interval_ms";
	/**
	 * Five minutes, which is 300000 ms.
	 */
	private static final long DEFAULT_SCAN_INTERVAL = TimeUnit.MINUTES.toMillis(5);

	/**
	 * Each placeholder is replaced everywhere it appears; %SAN% becomes one name per line.
	 */
	private String datFileTemplate = "DeviceID=%DEVICE_ID%\n" + "%SUBJECT_NAME%\n" + "SubjectAlternativeNames:\n"
			+ "%SAN%";

	private Path pendingCSRDir;
	private Path signedCertificatesDir;

	private long scanInterval = DEFAULT_SCAN_INTERVAL;

	private Consumer<PKIResponse> responseConsumer;

	/**
	 * One thread, so scans never overlap.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public FileBasedPKI() {
	}

	@Override
	public void init(Path mainServerDir, Path configFile, Consumer<PKIResponse> responseConsumer,
			Map<String, String> additionalConfig) {
		this.responseConsumer = responseConsumer;
		Properties properties = new Properties();

		if (configFile != null) {
			try (InputStream inputStream = Files.newInputStream(configFile)) {
				properties.load(inputStream);
			} catch (IOException e) {
				RTLogger.print(1, "Could not load configuration from file " + configFile, e);
			}
		}

		// The relative defaults resolve against the process working directory.
		pendingCSRDir = Paths.get(properties.getProperty(CSR_DIR_PROPERTY_NAME, DEFAULT_CSR_DIR));
		signedCertificatesDir = Paths.get(properties.getProperty(CERT_DIR_PROPERTY_NAME, DEFAULT_CERT_DIR));

		String intervalStr = properties.getProperty(SCAN_INTERVAL_PROPERTY_NAME,
				String.valueOf(DEFAULT_SCAN_INTERVAL));
		// A value that does not parse keeps five minutes. A zero or negative value makes
		// scheduleAtFixedRate throw IllegalArgumentException out of init.
		try {
			scanInterval = Long.parseLong(intervalStr);
		} catch (NumberFormatException e) {
			RTLogger.print(1, "Could not parse " + SCAN_INTERVAL_PROPERTY_NAME + " value from file", e);
		}

		String datTemplateFile = properties.getProperty(DAT_FILE_TEMPLATE_PROPERTY_NAME);
		if (configFile != null && datTemplateFile != null && !datTemplateFile.isEmpty()) {
			// Example: "/a/b/tpl.txt" becomes tpl.txt in the config file's directory. If that file
			// is missing, the built-in template stays in use.
			final String fileName = Paths.get(datTemplateFile).getFileName().toString();
			final Path templateFilePath = configFile.toAbsolutePath().getParent().resolve(fileName);
			if (Files.exists(templateFilePath)) {
				try {
					final byte[] bytes = Files.readAllBytes(templateFilePath);
					// Decoded with the platform default charset.
					datFileTemplate = new String(bytes);
				} catch (IOException e) {
					RTLogger.print(1, "Could not read DAT file template " + templateFilePath.toAbsolutePath(), e);
				}
			}
		}

		createDirectoriesIfMissing();

		// The first scan runs one interval after init, not immediately.
		scheduler.scheduleAtFixedRate(this::scanCertificatesDir, scanInterval, scanInterval, TimeUnit.MILLISECONDS);

		Runtime.getRuntime().addShutdownHook(new Thread(scheduler::shutdownNow));
	}

	/**
	 * Creation failures are only logged, so later writes or listings into that directory fail and
	 * are logged in turn.
	 */
	private void createDirectoriesIfMissing() {
		if (!java.nio.file.Files.exists(pendingCSRDir) || !Files.isDirectory(pendingCSRDir)) {
			try {
				RTLogger.print(1, "Creating pending CSR directory " + pendingCSRDir.toAbsolutePath().toString());
				java.nio.file.Files.createDirectories(pendingCSRDir);
			} catch (IOException e) {
				RTLogger.print(1, "Could not create directory " + pendingCSRDir, e);
			}
		}
		if (!Files.exists(signedCertificatesDir) || !Files.isDirectory(signedCertificatesDir)) {
			try {
				RTLogger.print(1,
						"Creating signed certificates directory " + signedCertificatesDir.toAbsolutePath().toString());
				Files.createDirectories(signedCertificatesDir);
			} catch (IOException e) {
				RTLogger.print(1, "Could not create directory " + signedCertificatesDir, e);
			}
		}
	}

	@Override
	public void processCSR(final String deviceId, final byte[] csr) {
		if (RTLogger.getCurrentLevel() >= 2) {
			RTLogger.print(2, "FileBasePKI received CSR for " + deviceId);
		}
		try {
			// The path is checked before anything is written. The .dat file is written before the
			// .csr file, so a request that fails to parse leaves no .csr behind.
			final Path path = resolveInCsrDir(deviceId + ".csr");
			createDatFile(deviceId, csr);
			Files.write(path, csr);
			if (RTLogger.getCurrentLevel() >= 2) {
				RTLogger.print(2, "CSR File written " + path.toAbsolutePath().toString());
			}
		} catch (IOException e) {
			RTLogger.print(1, "Could not store certificate request from device", e);
		} catch (Exception e) {
			RTLogger.print(1, "Could not parse certificate request " + new String(csr), e);
		}

	}

	private void createDatFile(final String deviceId, final byte[] csrBytes)
			throws IOException, SignatureException, NoSuchAlgorithmException {

		// PEM delimiters are stripped and the MIME decoder ignores the line breaks inside the
		// Base64 body.
		final byte[] bareCSR = CertificateSerializationHelper.stripCertificateDelimiters(csrBytes);
		final PKCS10 csr = new PKCS10(Base64.getMimeDecoder().decode(bareCSR));
		final GeneralNames generalNamesFromCSR = KeyStoreUtils.extractSubjectAlternativeNamesFromCRS(csr);
		final String san = generalNamesFromCSR.names().stream().map(Objects::toString)
				.collect(Collectors.joining("\n"));
		String content = datFileTemplate.replace("%DEVICE_ID%", deviceId);
		content = content.replace("%SUBJECT_NAME%", csr.getSubjectName().toString());
		content = content.replace("%SAN%", san);
		Files.write(resolveInCsrDir(deviceId + ".dat"), content.getBytes());
	}

	/**
	 * Keeps file names inside the pending directory. Example: "../x.csr" normalizes to the parent
	 * directory and fails startsWith. A name that resolves to the directory itself, such as ".",
	 * is rejected by the equality check.
	 */
	private Path resolveInCsrDir(final String fileName) throws IOException {
		final Path base = pendingCSRDir.toAbsolutePath().normalize();
		final Path resolved = base.resolve(fileName).normalize();
		if (!resolved.startsWith(base) || resolved.equals(base)) {
			throw new IOException("Invalid file name for pending CSR directory: " + fileName);
		}
		return resolved;
	}

	private void scanCertificatesDir() {
		try (Stream<Path> list = Files.list(signedCertificatesDir)) {
			// The filter is case-sensitive, so "dev.PEM" is never picked up even though the inner
			// check ignores case.
			list.filter(p -> p.getFileName().toString().endsWith(".pem")).forEach(path -> {
				try {
					RTLogger.print(1, "Processing file " + path.toAbsolutePath().toString());
					final byte[] bytes = Files.readAllBytes(path);
					String fileName = path.getFileName().toString();
					// The length check rejects a file named just ".pem", which would give an empty
					// device id; "dev42.pem" gives "dev42".
					if (fileName.length() > 4
							&& fileName.substring(fileName.length() - 4).equalsIgnoreCase(".pem")) {
						final String deviceId = fileName.substring(0, fileName.length() - 4);
						responseConsumer.accept(new PKIResponse(deviceId, bytes));
						// The file is deleted only after the consumer returns. An IOException
						// leaves the file for the next scan and moves on to the next file.
						Files.delete(path);
						RTLogger.print(1, "Finished processing file " + path.toAbsolutePath().toString());
					}
				} catch (IOException e) {
					RTLogger.print(1, "Could not process certificate " + path.toAbsolutePath().toString(), e);
				}
			});
		} catch (Exception e) {
			RTLogger.print(1, "Could not list certificate directory" + signedCertificatesDir.toAbsolutePath().toString(),
					e);
		}
	}

	@Override
	public void stop() {
		scheduler.shutdownNow();
	}
}
