package com.dalsano.crt;

import com.britevio.log.RTLogger;
import com.dalsano.crt.hlp.FileModificationChecker;
import com.dalsano.crt.hlp.KeyStoreUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Optional;

public class TrustStoreClient extends KeyStoreBase {
	
	/**
	 * Cached result of getLatestCACertificate; create, load and save clear it so the next call
	 * looks it up again.
	 */
	private Certificate latestCACertificate = null;
	
	
	/**
	 * Passed unchanged to each new FileModificationChecker.
	 */
	private int ignoreCheckIntervalMs;
	/**
	 * Null until createKeyStore or loadKeyStore runs; until then getKeyStore never reloads.
	 */
	private FileModificationChecker keyStoreModificationChecker;
	
	
	private static final int DEFAULT_CHECK_INTERVAL_MS = 10000; // 00:00:10 hh:mm:ss
	
	/**
	 * 
	 * @param keyStoreType
	 * @param keyStorePath
	 * @param pwdEncrypted
	 * @param ignoreCheckIntervalMs
	 */
	public TrustStoreClient(String keyStoreType, Path keyStorePath, String pwdEncrypted, int ignoreCheckIntervalMs) {
		super(keyStoreType, keyStorePath, pwdEncrypted);
		this.ignoreCheckIntervalMs = ignoreCheckIntervalMs;
	}
	
	/**
	 * 
	 * @param keyStoreType
	 * @param keyStorePath
	 * @param pwdEncrypted
	 */
	public TrustStoreClient(String keyStoreType, Path keyStorePath, String pwdEncrypted) {
		this(keyStoreType, keyStorePath, pwdEncrypted, DEFAULT_CHECK_INTERVAL_MS);
	}
	
	/**
	 * Creates the keystore and then resets the latestCACertificate to null
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 */
	@Override
	public void createKeyStore() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException{
		super.createKeyStore();
		this.latestCACertificate = null;
		this.keyStoreModificationChecker = new FileModificationChecker(keyStorePath, ignoreCheckIntervalMs);
	}
	
	/**
	 * Loads the keystore and then resets the latestCACertificate to null
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	@Override
	public void loadKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		super.loadKeyStore();
		this.latestCACertificate = null;
		// Also runs when getKeyStore reloads, so each reload rebuilds the checker.
		this.keyStoreModificationChecker = new FileModificationChecker(keyStorePath, ignoreCheckIntervalMs);
	}
	
	
	/**
	 * save in-memory key store to disk and then resets the latestCACertificate to null
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	@Override
	public void saveKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		super.saveKeyStore();
		// The checker is kept as is after a save.
		this.latestCACertificate = null;
	}
	
	
	/**
	 * Return the KeyStore object, reloading it first if the file has changed
	 * @return the keyStore
	 */
	@Override
	public KeyStore getKeyStore() {
		
		// A reload replaces the in-memory store with the file, dropping unsaved changes. A failed
		// reload is ignored and the previous store is returned.
		if(keyStoreModificationChecker != null && keyStoreModificationChecker.isChanged()) {
			try {
				loadKeyStore();
			}catch (Exception ignore) {
			}
		}
		
		return keyStore;
	}
	
	/**
	 * 
	 * @return
	 * @throws KeyStoreException 
	 */
	public Certificate getLatestCACertificate() throws KeyStoreException{
		// Also null when no CA alias exists, so the lookup repeats on every call until one does.
		// getKeyStore reloads a changed file first, which clears the cached certificate.
		getKeyStore();
		if(this.latestCACertificate == null){
			Optional<String> latestCAAlias = KeyStoreUtils.getLatestCAAlias(this);
			if(latestCAAlias.isPresent()){
				this.latestCACertificate = getKeyStore().getCertificate(latestCAAlias.get());
			}
		}
		return this.latestCACertificate;
	}
	
	
	/**
	 * save a copy of the truststore using the legacy PKCS12 encoding
	 * @param legacyTS
	 */
	public void saveLegacyKeyStore(Path legacyTS) {
		// A JVM-wide property, so other PKCS12 stores written meanwhile see it too. Its earlier
		// value is restored afterwards.
		String previousLegacy = System.getProperty("keystore.pkcs12.legacy");
		System.setProperty("keystore.pkcs12.legacy", "true");

		try {
			KeyStore caTSLegacy = KeyStore.getInstance(this.keyStoreType); 
			// load(null, null) initialises an empty store before entries are added.
			caTSLegacy.load(null, null);

			// Reads keyStore directly, so no reload happens here. Key entries are copied as
			// certificate-only entries and private keys are left out.
			Enumeration<String> aliases = keyStore.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				caTSLegacy.setCertificateEntry(alias,this.keyStore.getCertificate(alias));
			}
			// Written straight to the target path, without the temp file and atomic move.
			try(OutputStream outputStream = Files.newOutputStream(legacyTS)){
				caTSLegacy.store(outputStream, this.getPwdArray());
			}

		}catch (Exception e) {
			// Errors are only logged; the caller gets no signal and a partly written file may
			// remain.
			RTLogger.print(1, "error writing legacy trusstore " + legacyTS.toAbsolutePath().toString(),e);
		}
		finally {	    		
			if(previousLegacy == null) {
				System.clearProperty("keystore.pkcs12.legacy");
			} else {
				System.setProperty("keystore.pkcs12.legacy", previousLegacy);
			}
		}

	}
}
