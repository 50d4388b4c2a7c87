package com.dalsano.crt;

import com.britevio.shared.Cryptor;
import com.dalsano.crt.hlp.BasicCertificateInfo;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.crt.hlp.NotSupportedCertificateException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import sun.security.x509.X509CertImpl;

/**
 * Class wraps a JAVA KeyStore object
 * It opens the keystore with the supplied encrypted password
 * It performs operations on the key store  
 */
public class KeyStoreBase {
	
	/**
	 * Algorithm names accepted by KeyPairGenerator and Signature; RSA key pairs are always 2048
	 * bits in KeyStoreClient.
	 */
	public static final String RSA = "RSA";
	public static final String SHA256_WITH_RSA = "SHA256WithRSA";
	
	/**
	 * Type names passed unchanged to KeyStore.getInstance as keyStoreType.
	 */
	public static final String PKCS12 = "PKCS12";
	public static final String JKS = "JKS";
	
	protected String keyStoreType;
	protected Path keyStoreTmpPath;
	protected Path keyStorePath;
	/**
	 * The password stays encrypted in memory and is decrypted only inside getPwdArray, once per
	 * call.
	 */
	protected String pwdEncrypted;
	
	protected KeyStore keyStore;
	

	/**
	 * Only create, load and save take this lock; imports and deletes change the in-memory keyStore
	 * without it.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**************************************************************************************************************************************************/
	/* constructors */
	/**************************************************************************************************************************************************/

	/**
	 * Simple constructor
	 * @param keyStoreType JKS, PKCS12 
	 * @param keyStorePath The keystore path (converted to absolute)
	 * @param pwdEncrypted The encrypted password
	 */
	public KeyStoreBase(String keyStoreType, Path keyStorePath, String pwdEncrypted) {
		super();
		this.keyStoreType = keyStoreType;
		this.keyStorePath = keyStorePath.toAbsolutePath();
		// The temp file sits next to the keystore, for example ks.p12 gives ks.p12_tmp, so the
		// atomic move stays inside one directory and file store.
		this.keyStoreTmpPath = keyStorePath.toAbsolutePath().getParent().resolve(keyStorePath.getFileName()+ "_tmp");
		this.pwdEncrypted = pwdEncrypted;
	}
	
	/**************************************************************************************************************************************************/
	/* public methods public methods public methods public methods public methods public methods public methods public methods public methods*/
	/**************************************************************************************************************************************************/
	
	/**
	 * Create a new keys store
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 */
	public void createKeyStore() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException{
		// Built and initialised outside the lock; only the file write and swap need exclusion.
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		// load(null, ...) initialises an empty store; store() would throw KeyStoreException on an
		// uninitialised one.
		ks.load(null, getPwdArray());
		lock.writeLock().lock();
		try{
			// Lets the first creation work when the target directory does not exist yet.
			if(Files.exists(keyStoreTmpPath.getParent()) == false){
				Files.createDirectories(keyStoreTmpPath.getParent());
			}
			try(OutputStream outputStream = Files.newOutputStream(keyStoreTmpPath)){
				ks.store(outputStream, getPwdArray());
			}
			// atomic move to ensure rollback in case of sudden termination or power lost
			Files.move(keyStoreTmpPath, keyStorePath, StandardCopyOption.ATOMIC_MOVE);
			// Assigned only after the move succeeds, so a failed write leaves the previous
			// in-memory store in use.
			this.keyStore = ks;
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * load the specified keystore
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public void loadKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException{
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		// Loads may run together but wait while a create or save holds the write lock.
		lock.readLock().lock();
		try(InputStream inputStream = Files.newInputStream(keyStorePath)){
			ks.load(inputStream, getPwdArray());
			// Replaced only on a successful load; a wrong password or unreadable file keeps the
			// previous store.
			this.keyStore = ks;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	
	/**
	 * save in-memory key store to disk
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public void saveKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		// Needs createKeyStore or loadKeyStore first, otherwise keyStore is null.
		lock.writeLock().lock();
		try{
			// newOutputStream truncates any temp file left by an earlier interrupted save.
			try(OutputStream outputStream = Files.newOutputStream(keyStoreTmpPath)){
				keyStore.store(outputStream, getPwdArray());
			}
			// atomic move to ensure rollback in case of sudden termination or power lost
			Files.move(keyStoreTmpPath, keyStorePath, StandardCopyOption.ATOMIC_MOVE);
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Return a list showing the certificate details in the keystore  
	 * @return List of certificates
	 * @throws KeyStoreException
	 * @throws CertificateParsingException
	 */
	public List<BasicCertificateInfo> getCertificatesInfo() throws KeyStoreException, CertificateParsingException{
		// Entries that are not X.509 certificates are left out of the result.
		List<BasicCertificateInfo> result = new ArrayList<>();
		Enumeration<String> aliases = keyStore.aliases();
		while(aliases.hasMoreElements()){
			String alias = aliases.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			if(cert instanceof X509Certificate){
				result.add(new BasicCertificateInfo(alias, (X509Certificate)cert));
			}
		}
		
		return result;
	}
	
	/**
	 * Import a non trusted CA Certificate
	 * @param alias
	 * @param certBytes
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 */
	public void importCertificate(String alias, byte[] certBytes) throws CertificateException, IOException, KeyStoreException{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try(BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes))){
			// Empty input imports nothing and raises nothing; only the first certificate in the
			// bytes is read.
			if (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				// Replaces an existing trusted-certificate entry with the same alias; KeyStore
				// throws if the alias holds a key entry. The change is in memory until
				// saveKeyStore.
				this.keyStore.setCertificateEntry(alias, cert);
			}
		}
	}
	
	/**
	 * Import a non trusted CA Certificate
	 * @param alias
	 * @param cert
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 */
	public void importCertificate(String alias, Certificate cert) throws CertificateException, IOException, KeyStoreException{
		this.keyStore.setCertificateEntry(alias, cert);
	}
	
	/**
	 * Import trusted root CA's certificate, ignoring duplicate certificates
	 * @param certBytes
	 * @return true if a certificate was imported (false could be returned if certificate already exists)
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 */
	public boolean importTrustedCACertificate(byte[] certBytes) throws CertificateException, IOException, KeyStoreException{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<Certificate> certificates = new ArrayList<>();
		try(BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes))){
			// Parses each certificate of a concatenated chain in turn; empty input passes an empty
			// list on.
			while(bis.available() > 0){ // take care if certBytes contains all the chain of certificates
				Certificate cert = cf.generateCertificate(bis);
				certificates.add(cert);
			}
		}
		// Changes only the in-memory store; the caller saves.
		return KeyStoreUtils.importTrustedCACertificatesIgnoringDuplicates(certificates, this);
	}
	
	/**
	 * Exports certificate in the key store with the supplied alias
	 * @param alias
	 * @return 
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateEncodingException
	 * @throws NotSupportedCertificateException
	 */
	public byte[] exportCertificate(String alias) throws KeyStoreException, IOException, CertificateEncodingException, NotSupportedCertificateException{
		Certificate cert = keyStore.getCertificate(alias);
		// Only the JDK's X509CertImpl class is accepted; any other X509Certificate implementation
		// takes the exception path.
		if(cert instanceof X509CertImpl){
			return CertificateSerializationHelper.serializeCertificate((X509CertImpl) cert);
		}else{
			throw new NotSupportedCertificateException("Certificate format not supported. Expected X509Certificate found " + (cert == null ? null : cert.getClass().getName()));
		}
	}
	
	/**
	 * Delete certificate entry with the supplied alias
	 * @param alias
	 * @throws KeyStoreException
	 */
	public void deleteCertificate(String alias) throws KeyStoreException{
		// In memory only until saveKeyStore.
		this.keyStore.deleteEntry(alias);
	}
	
	/**
	 * Return true if the key store is empty
	 * @return
	 * @throws KeyStoreException 
	 */
	public boolean isEmpty() throws KeyStoreException {
		// Empty means no aliases of any kind, key entries included.
		return this.keyStore.aliases().hasMoreElements() == false;
	}
	
	
	/**************************************************************************************************************************************************/
	/* getters  getters  getters  getters  getters  getters  getters  getters  getters  getters  getters  getters  getters  getters  getters  */
	/**************************************************************************************************************************************************/
	
	/**
	 * Returns a decrypted char array version of pwdEncrypted
	 * @return
	 */
	public char[] getPwdArray(){
		// A new char array is returned on every call.
		String decryptedPassword = Cryptor.decrypt(pwdEncrypted);
		char[] pwdArray = decryptedPassword.toCharArray();
		
		return pwdArray;
	}

	/**
	 * Returns the absolute path where the key store is being stored
	 * @return
	 */
	public Path getKeyStorePath() {
		return keyStorePath;
	}
	
	/**
	 * Checks if certificate associated to certificate at a certain aliasToBeChecked is self-signed
	 * @param aliasToBeChecked
	 * @return
	 * @throws KeyStoreException
	 */
	public boolean isSelfSignedCertificate(String aliasToBeChecked) throws KeyStoreException{
		boolean result = false;
		Certificate[] chain = this.keyStore.getCertificateChain(aliasToBeChecked);
		// getCertificateChain gives null for trusted-certificate entries and unknown aliases, so
		// those always report false.
		if(chain != null && chain.length == 1 && chain[0] instanceof X509Certificate){ // a chain whose length is not one cannot be self signed
			X509Certificate cert = (X509Certificate)chain[0]; 
			// Compares names only; the certificate's signature is not checked.
			result = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
		}
		return result;
	}
	

	/**
	 * Return the KeyStore object
	 * @return the keyStore
	 */
	public KeyStore getKeyStore() {
		// Returns the live store, not a copy; changes made through it are written by saveKeyStore.
		return keyStore;
	}
	

	/**
	 * @return the pwdEncrypted
	 */
	public String getPwdEncrypted() {
		return pwdEncrypted;
	}

	/**************************************************************************************************************************************************/
	/* public methods (non static) public methods (non static) public methods (non static) public methods (non static)                                  */
	/**************************************************************************************************************************************************/

	/**
	 * Check if the keystore already exists 
	 * @return
	 */
	public boolean exists(){
		// A directory at this path counts as not existing.
		return Files.exists(keyStorePath) && Files.isRegularFile(keyStorePath);
	}
}
