/*
 * Keeps a file-backed Java KeyStore of a chosen type, with its password held in encrypted form and
 * passed through Cryptor.decrypt each time it is needed. createKeyStore or loadKeyStore must run
 * first to set the in-memory keyStore. The import, delete and query methods then change or read
 * only that object, and saveKeyStore writes it back. Writes go to a sibling temporary file that is
 * atomically moved over the target, while a read-write lock stops a load from overlapping a file
 * replacement.
 */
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

public class KeyStoreBase {

    public static final String RSA = "RSA";
    public static final String SHA256_WITH_RSA = "SHA256WithRSA";

    public static final String PKCS12 = "PKCS12";
    public static final String JKS = "JKS";

    protected String keyStoreType;
    protected Path keyStoreTmpPath;
    protected Path keyStorePath;
    protected String pwdEncrypted;
    protected KeyStore keyStore;

    /**
     * Guards the keystore file: writers hold the write lock across the temp-file write and move,
     * and loadKeyStore holds the read lock while reading.
     */
    private ReentrantReadWriteLock lock  = new ReentrantReadWriteLock();

    public KeyStoreBase(String keyStoreType, Path keyStorePath, String pwdEncrypted){
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath.toAbsolutePath();
        // The temp file sits in the same directory as the target, named by appending "_tmp" (for
        // example /data/ks.p12 gives /data/ks.p12_tmp), so the atomic move stays within one
        // directory.
        this.keyStoreTmpPath = keyStorePath.toAbsolutePath().getParent().resolve(keyStorePath.getFileName() + "_tmp");
        this.pwdEncrypted = pwdEncrypted;
    }

    public void createKeyStore() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream initialises a new, empty keystore protected by the decrypted
        // password.
        ks.load(null, getPwdArray());
        lock.writeLock().lock();
        try {
            if (!Files.exists(keyStoreTmpPath.getParent())){
                Files.createDirectories(keyStoreTmpPath.getParent());
            }
            try (OutputStream outputStream = Files.newOutputStream(keyStoreTmpPath)) {
                ks.store(outputStream, getPwdArray());
            }
            // The target path only ever holds a complete file, because the temp file is moved over
            // it in one step; keyStore is set only after the move succeeds.
            Files.move(keyStoreTmpPath, keyStorePath, StandardCopyOption.ATOMIC_MOVE);
            keyStore = ks;
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    public void loadKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        lock.readLock().lock();
        try{
            try (InputStream inputStream = Files.newInputStream(keyStorePath)){
                ks.load(inputStream, getPwdArray());
                // The field is replaced only after load succeeds, so a wrong password or a corrupt
                // file leaves the previous keyStore in place.
                keyStore = ks;
            }
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Requires createKeyStore or loadKeyStore to have set keyStore; all imports and deletions stay
     * in memory until this runs.
     */
    public void saveKeyStore() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        lock.writeLock().lock();
        try {
            try (OutputStream outputStream = Files.newOutputStream(keyStoreTmpPath)){
                keyStore.store(outputStream, getPwdArray());
            }
            Files.move(keyStoreTmpPath /*source*/, keyStorePath/*target*/, StandardCopyOption.ATOMIC_MOVE);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    public List<BasicCertificateInfo> getCertificatesInfo() throws KeyStoreException, CertificateParsingException {
        List<BasicCertificateInfo> result = new ArrayList<>();
        Enumeration<String> aliases = keyStore.aliases();
        while(aliases.hasMoreElements()){
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);
            // Entries whose certificate is null or not X.509 are skipped, so the list can be
            // shorter than the alias count.
            if (cert instanceof X509Certificate)
                result.add(new BasicCertificateInfo(alias, (X509Certificate) cert));
        }
        return result;
    }

    public void importCertificate(String alias, byte[] certBytes) throws CertificateException, IOException, KeyStoreException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try(BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes))) {
            // An empty byte array imports nothing and raises no error; otherwise only the first
            // certificate in the bytes is read.
            if (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                keyStore.setCertificateEntry(alias, cert);
            }
        }
    }

    public void importCertificate(String alias, Certificate cert) throws CertificateException, IOException, KeyStoreException {
        keyStore.setCertificateEntry(alias, cert);
    }

    public boolean importTrustedCACertificate(byte[] certBytes) throws CertificateException, IOException, KeyStoreException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<Certificate> certificates = new ArrayList<>();
        try(BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes))) {
            // Reads certificates one after another until the stream is used up, so a bundle of
            // three concatenated certificates yields a list of three.
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                certificates.add(cert);
            }
        }
        return KeyStoreUtils.importTrustedCACertificatesIgnoringDuplicates(certificates, this);
    }

    public byte[] exportCertificate(String alias) throws KeyStoreException, IOException, CertificateEncodingException, NotSupportedCertificateException {
        Certificate cert = keyStore.getCertificate(alias);
        // Only the X509CertImpl class is accepted, and an unknown alias gives null, which takes
        // the exception path with "null" in the message.
        if (cert instanceof X509CertImpl)
            return CertificateSerializationHelper.serializeCertificate((X509CertImpl) cert);
        else
            throw  new NotSupportedCertificateException("Certificate format not supported. Expected X509Certificate found " + (cert == null ? "null" : cert.getClass().getName()));
    }

    public void deleteCertificate(String alias) throws KeyStoreException {
        // Removes the entry from the in-memory keystore only; saveKeyStore must run before the
        // file changes.
        this.keyStore.deleteEntry(alias);
    }

    public boolean isEmpty() throws KeyStoreException {
        return !keyStore.aliases().hasMoreElements();
    }

    public char[] getPwdArray(){
        // Each call returns a newly built char array from the decrypted password.
        return Cryptor.decrypt(pwdEncrypted).toCharArray();
    }

    public Path getKeyStorePath() {
        return keyStorePath;
    }

    public boolean isSelfSignedCertificate(String alias) throws KeyStoreException {
        boolean result = false;
        // trusted certificate entries and unknown aliases have no chain
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // Only a chain of exactly one certificate can count; for it, self-signed means subject and
        // issuer names match, and the signature is not checked.
        if (chain != null && chain.length == 1 && chain[0] instanceof X509Certificate){
            X509Certificate cert = (X509Certificate) chain[0];
            result = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
        }
        return result;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getPwdEncrypted() {
        return pwdEncrypted;
    }

    public boolean exists(){
        // Returns false for a directory at the path as well as for a missing path.
        return Files.exists(keyStorePath) && Files.isRegularFile(keyStorePath);
    }
}
