package com.dalsano.crt;

import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.dalsano.crt.hlp.KeyStoreUtils;
import com.dalsano.crt.hlp.NotSupportedCertificateException;
import com.dalsano.crt.hlp.SubjectAlternativeNameEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs10.PKCS10;
import sun.security.pkcs10.PKCS10Attribute;
import sun.security.pkcs10.PKCS10Attributes;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;

/**
 * Key-entry operations: self-signed key pairs, CSR creation and signing, and import of signed
 * chains. All of them change only the in-memory store.
 */
public class KeyStoreClient extends KeyStoreBase {
	
	private static final long MILLIS_IN_DAY = TimeUnit.DAYS.toMillis(1);
	
	public KeyStoreClient(String keyStoreType, Path keyStorePath, String pwdEncrypted) {
		super(keyStoreType, keyStorePath, pwdEncrypted);
	}
	
	
	/**
	 * Starting from the CSR provided sign the corresponding certificate with private key of the supplied signer and then return the full chain (approved customer certificate + signerCertificate).
	 * @param aliasOfSigner
	 * @param csrBytes
	 * @param daysValid
	 * @param algorithm
	 * @param sanCritical
	 * @param sanList
	 * @return the full chain in PEM format
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 * @throws GeneralNameParsingException
	 * @throws NotSupportedCertificateException
	 */
	public byte[] signCertificateRequest(String aliasOfSigner, byte[] csrBytes, int daysValid, String algorithm, boolean sanCritical, List<SubjectAlternativeNameEntry> sanList) 
			throws CertificateException, 	NoSuchAlgorithmException, IOException, SignatureException, NoSuchProviderException, 
					InvalidKeyException, UnrecoverableKeyException, KeyStoreException, GeneralNameParsingException, NotSupportedCertificateException{
		
		// Key entries are read with the store password, so a key protected by a different password
		// cannot be recovered here.
		Key signerKey = keyStore.getKey(aliasOfSigner, getPwdArray());
		Certificate signerCertificate = keyStore.getCertificate(aliasOfSigner);
		
		if(signerCertificate instanceof X509Certificate) {
			X500Principal subjectX500Principal = ((X509Certificate) signerCertificate).getSubjectX500Principal();
			
			// The MIME decoder skips the line breaks inside the PEM body.
			byte[] bareCSR = CertificateSerializationHelper.stripCertificateDelimiters(csrBytes);
			// Parsing also verifies the CSR's own signature and throws SignatureException if it
			// does not match.
			PKCS10 csr = new PKCS10(Base64.getMimeDecoder().decode(bareCSR));
			
			// san from configuration 
			GeneralNames generalNames = new GeneralNames();
			// Configured names come first, then the CSR's own names; nothing here removes a name
			// that appears in both.
			for (SubjectAlternativeNameEntry sanEntry : sanList) {
				generalNames.add(sanEntry.toGeneralName());
			}
			// san from CSR
			GeneralNames generalNamesFromCSR = KeyStoreUtils.extractSubjectAlternativeNamesFromCRS(csr);
			for (GeneralName name : generalNamesFromCSR.names()) {
				generalNames.add(name);
			}
			
			// Issuer is the signer's subject and subject is the CSR's subject. false and 0 sit
			// where the self-signed path passes isCA and len, so issued certificates are not
			// marked as CA.
			X509CertImpl cert = KeyStoreUtils.sign((PrivateKey)signerKey,
					signerCertificate.getPublicKey(),
					csr.getSubjectPublicKeyInfo(), 
					subjectX500Principal.toString(),
					csr.getSubjectName().getName(), 
					daysValid, 
					algorithm, 
					sanCritical, 
					generalNames, 
					false,
					0);
			
			// Result is the issued certificate followed only by the signer's certificate; issuers
			// above the signer are not appended.
			StringBuilder builder = new StringBuilder();
			builder.append(new String (CertificateSerializationHelper.serializeCertificate(cert))); 
			builder.append(new String (CertificateSerializationHelper.serializeCertificate((X509Certificate) signerCertificate))); 
			return builder.toString().getBytes();
		}else{
			throw new NotSupportedCertificateException("Certificate format not supported. Expected X509Certificate found " + (signerCertificate == null ? "null" : signerCertificate.getClass().getName()));
		}

	}
	
	
	
	
	
	/**
	 * Generate a couple of public private key of type RSA and keysize 2048
	 * Build a self-signed certificate and store it with its private key under alias
	 * @param alias
	 * @param distinguishedName
	 * @param daysValid
	 * @param algorithm SHA256WithRSA or MD5WithRSA  or SHA1WithRSA
	 * @param sanCritical
	 * @param sanList
	 * @param isCA -> true if we are creating the keyStore for certificated signing
	 * @param len
	 */
	public void generateAndImportSelfSignedCertificate(String alias, String distinguishedName, int daysValid, 
			String algorithm, boolean sanCritical, List<SubjectAlternativeNameEntry> sanList, boolean isCA, int len) 
					throws GeneralSecurityException, IOException, GeneralNameParsingException{
		
		// generate a new key pair for the new certificate
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		// Key size is always 2048; len is passed to sign and does not change it. algorithm must
		// therefore be an RSA signature algorithm.
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		
		// san
		GeneralNames generalNames = new GeneralNames();
		
		// sanList must not be null here, unlike createCertificateRequest, which accepts null.
		for (SubjectAlternativeNameEntry sanEntry : sanList) {
			generalNames.add(sanEntry.toGeneralName());
		}
		
		// build certificate
		Certificate certificate = KeyStoreUtils.sign(keyPair.getPrivate(), keyPair.getPublic(), keyPair.getPublic(), distinguishedName, distinguishedName,
						daysValid, algorithm, sanCritical, generalNames, isCA, len);
		Certificate[] certChain = new Certificate[1];
		certChain[0] = certificate;
		
		// add the certificate
		keyStore.setKeyEntry(alias, keyPair.getPrivate(), getPwdArray(), certChain);
	}
	
	/**
	 * Generate a couple of public private key of type RSA and keysize 2048
	 * Build a self-signed certificate and store it with its private key under alias
	 * @param alias
	 * @param distinguishedName
	 * @param daysValid
	 * @param algorithm SHA256WithRSA or MD5WithRSA  or SHA1WithRSA
	 * @param sanCritical
	 * @param sanList
	 * @param isCA -> true if we are creating the keyStore for certificated signing
	 */
	public void generateAndImportSelfSignedCertificate(String alias, String distinguishedName, int daysValid, 
														String algorithm, boolean sanCritical, List<SubjectAlternativeNameEntry> sanList, boolean isCA) 
			throws GeneralSecurityException, IOException, GeneralNameParsingException{
		// Defaults len to 1.
		generateAndImportSelfSignedCertificate( alias,  distinguishedName,  daysValid, algorithm,  sanCritical,  sanList,  isCA, 1);
	}	
	
	
	/**
	 * If PrivateKey corresponding to alias is found -> Generate a certificate request from the supplied ip adresses and hostnames and sign with the key found at alias
	 * @param alias
	 * @param allIPs
	 * @param allHostnames
	 * @return
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws GeneralNameParsingException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public byte[] createAgentCertificateRequest(String alias, Collection<String> allIPs, Collection<String> allHostnames) 
			throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, GeneralNameParsingException, SignatureException, InvalidKeyException, IOException {
		// Agent requests always carry a non-critical SAN extension.
		List<SubjectAlternativeNameEntry> sans = KeyStoreUtils.getSubjectAlternativeNameEntries(allIPs, allHostnames);
		return createCertificateRequest(alias, false, sans);
	}

	/**
	 * 
	 * @param alias
	 * @param sanCritical: if have at least one issuer alternative name, if any or all the fields identified as containing a subject identity are empty the subject alternative name extension has to be set as critical
	 * @param sanList
	 * @return
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws SignatureException
	 * @throws InvalidKeyException
	 * @throws IOException
	 * @throws GeneralNameParsingException
	 */
	public byte[] createCertificateRequest(String alias, boolean sanCritical, List<SubjectAlternativeNameEntry> sanList) 
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SignatureException, InvalidKeyException, IOException, GeneralNameParsingException{
		
		//get the private key pair corresponding to the alias
		Key key = keyStore.getKey(alias,getPwdArray());
		// getKey returns null for unknown aliases and trusted-certificate entries, which end in
		// UnrecoverableKeyException.
		if (key instanceof PrivateKey) {
			Certificate cert = keyStore.getCertificate(alias);

			// prepare for csr creation 
			X500Principal subjectX500Principal =  ((X509Certificate) cert).getSubjectX500Principal();
			// The request uses the public key from the stored certificate, so it matches the
			// private key of the same entry.
			PublicKey publicKey = cert.getPublicKey();
			PKCS10 certificateRequest = new PKCS10(publicKey);

			// inject SubjectKeyIdentifier
			CertificateExtensions certificateExtensions = new CertificateExtensions();
			SubjectKeyIdentifierExtension subjectKeyIdentifierExtension = new SubjectKeyIdentifierExtension(
					new KeyIdentifier(publicKey).getIdentifier() 
					);
			certificateExtensions.setExtension("SubjectKeyIdentifier", subjectKeyIdentifierExtension);

			// add certificateExtensions to the request
			PKCS10Attributes attributes = certificateRequest.getAttributes();
			PKCS10Attribute attribute = new PKCS10Attribute( PKCS9Attribute.EXTENSION_REQUEST_OID, certificateExtensions );	
			// A SAN added below still reaches the request because the attribute holds this same
			// extensions object, which is encoded only at encodeAndSign.
			attributes.setAttribute("extensions", attribute);
			
			// create san extension only if the san list is not empty
			if(sanList != null && sanList.isEmpty() == false){
				GeneralNames generalNames = new GeneralNames();
				for (SubjectAlternativeNameEntry sanEntry : sanList) {
					generalNames.add(sanEntry.toGeneralName());
				}
				SubjectAlternativeNameExtension sanExtension = new SubjectAlternativeNameExtension(sanCritical, generalNames);
				certificateExtensions.setExtension("SubjectAlternativeName", sanExtension);
			}

			Signature signature = Signature.getInstance(SHA256_WITH_RSA);
			signature.initSign((PrivateKey)key);

			// Built from the subject's encoded bytes, so the stored DER form of the name is kept.
			X500Name x500name = new X500Name(subjectX500Principal.getEncoded());

			//encodes the requested certificate, and signs it using the private key specified
			certificateRequest.encodeAndSign(x500name, (PrivateKey)key, SHA256_WITH_RSA);

			return CertificateSerializationHelper.serializeCertificateRequest(certificateRequest);

		}else {
			throw new UnrecoverableKeyException("Key for alias " + alias + " found in key store is not PrivateKey");
		}
	}	
	
	
	/**
	 * Insert in key store the signed certificate corresponding to the specified alias.
	 * @param alias
	 * @param signedCertInputStream
	 * @param certChainFromCA
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws UnrecoverableEntryException
	 * @throws NoSuchAlgorithmException
	 */
	public void importPrivateKeyCertificate(String alias, InputStream signedCertInputStream, Certificate[] certChainFromCA) 
			throws CertificateException, IOException, KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException{
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The caller keeps ownership of signedCertInputStream; it is wrapped here but not closed.
		BufferedInputStream bis = new BufferedInputStream(signedCertInputStream);
		// Empty input does nothing; only the first certificate in the stream is read.
		bis.mark(1);
		boolean hasData = bis.read() != -1;
		bis.reset();
		if (hasData) {
			// generate the corresponding certificate from input stream
			Certificate signedCert = cf.generateCertificate(bis);
			Key privateKey = keyStore.getKey(alias,getPwdArray());

			// Without a private key at alias the call returns quietly and stores nothing.
			if (privateKey instanceof PrivateKey) {
				// full chain
				Certificate[] certChain = new Certificate[certChainFromCA.length + 1];
				certChain[0] = signedCert;
				for (int i=1;i< certChain.length;i++) {
					certChain[i]=certChainFromCA[i-1];
				}
				
				// set the full chain in key store
				keyStore.setKeyEntry(alias, privateKey, getPwdArray(), certChain);
			}
		}
	}	
	
	/**
	 * Insert in key store the signed certificate corresponding to the specified alias.
	 * @param alias
	 * @param signedCert
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws UnrecoverableEntryException
	 * @throws NoSuchAlgorithmException
	 */
	public void importPrivateKeyCertificate(String alias, byte[] signedCert) 
			throws CertificateException, IOException, KeyStoreException, UnrecoverableEntryException, NoSuchAlgorithmException{
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(signedCert));
		// Looked up before parsing, so without a private key nothing is parsed or stored.
		Key privateKey = keyStore.getKey(alias,getPwdArray());

		if (privateKey instanceof PrivateKey) {
			List<Certificate> certificates = new ArrayList<>();
			
			// The first certificate read is taken as the entry's own certificate, and the rest as
			// its issuers.
			while(bis.available() > 0) {
				// generate the corresponding certificate from input stream
				Certificate cert = cf.generateCertificate(bis);
				certificates.add(cert);
			}
			
			// CAs
			for(int i=1; i<certificates.size(); i++) {
				// Issuers are also stored as separate trusted entries under aliases from
				// getNextCAAlias. They are added before setKeyEntry, so they remain if setKeyEntry
				// fails.
				this.keyStore.setCertificateEntry(KeyStoreUtils.getNextCAAlias(this), certificates.get(i)); 
			}
			
			// set chain for private Certificate
			keyStore.setKeyEntry(alias, privateKey, getPwdArray(), certificates.toArray(new Certificate[certificates.size()]) );
		}
	}

}
