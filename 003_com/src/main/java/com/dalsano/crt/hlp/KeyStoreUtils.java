/*
 * Static helpers for certificate stores: they number trusted CA entries with the aliases "ca",
 * "ca_1", "ca_2" and so on, import CA certificates without duplicates, pick a keystore type from a
 * file name, build SAN entry lists and backup paths, check expiry, and create, sign or compare
 * X.509 certificates and CSRs using the JDK's internal sun.security classes. Alias numbering runs
 * through getMaxCANum, which scans the store's aliases with one shared regex; getNextCAAlias and
 * getLatestCAAlias turn that number back into an alias. Importing asks for a new alias after each
 * added entry, so every import depends on the store reflecting the previous one.
 */
package com.dalsano.crt.hlp;

import com.britevio.log.RTLogger;
import com.dalsano.crt.KeyStoreBase;
import com.dalsano.crt.TrustStoreClient;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs10.PKCS10;
import sun.security.pkcs10.PKCS10Attribute;
import sun.security.pkcs10.PKCS10Attributes;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.AuthorityKeyIdentifierExtension;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.KeyIdentifier;
import sun.security.x509.SubjectKeyIdentifierExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class KeyStoreUtils {

    /**
     * Matches the whole alias "ca" or "ca_" followed by digits; group 2 holds the digits, so
     * "ca_12" gives "12" and a bare "ca" gives null.
     */
    private static final Pattern caAliasPattern = Pattern.compile("^ca(_(\\d+))?$");

    /**
     * Only static methods are offered, so instantiation is blocked.
     */
    private KeyStoreUtils() {
    }


    /**
     * Returns -1 when no alias fits the pattern, 0 when only "ca" (or "ca_0") fits, and otherwise
     * the highest suffix; aliases "ca", "ca_3" and "server" give 3.
     */
    private static int getMaxCANum(KeyStoreBase trustStoreClient) throws KeyStoreException {
        int maxCANum = -1;
        Enumeration<String> aliases = trustStoreClient.getKeyStore().aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Matcher matcher = caAliasPattern.matcher(alias);
            if (matcher.find()) {
                // Any matching alias raises the result to at least 0, so a bare "ca" counts even
                // though it has no number.
                if (maxCANum < 0) {
                    maxCANum = 0;
                }
                String caNumStr = matcher.group(2);
                if (caNumStr != null) {
                    // A suffix too long for an int, such as "ca_99999999999", throws here and is
                    // skipped, yet the alias has already raised the result to 0.
                    try {
                        int caNum = Integer.parseInt(caNumStr);
                        if (caNum > maxCANum) {
                            maxCANum = caNum;
                        }
                    } catch (NumberFormatException nfe) {
                        // Ignore
                    }
                }
            }
        }
        return maxCANum;
    }


    /**
     * Adds one to the highest number: with no CA aliases -1 becomes 0 and yields "ca", and with
     * "ca_3" present the result is "ca_4".
     */
    public static String getNextCAAlias(KeyStoreBase trustStoreClient) throws KeyStoreException {
        int maxNum = getMaxCANum(trustStoreClient);
        return caNumToAlias(maxNum + 1);
    }

    /**
     * Empty only when no alias matches; a store whose only CA alias is "ca_0" reports "ca",
     * because number 0 always maps to the bare name.
     */
    public static Optional<String> getLatestCAAlias(TrustStoreClient trustStoreClient) throws KeyStoreException {
        Optional<String> result = Optional.empty();
        int num = getMaxCANum(trustStoreClient);
        if (num >= 0) {
            result = Optional.of(caNumToAlias(num));
        }
        return result;
    }

    /**
     * Zero maps to the bare "ca", so this method never produces "ca_0".
     */
    private static String caNumToAlias(int num) {
        String result;
        if (num == 0) {
            result = "ca";
        } else {
            result = "ca_" + num;
        }
        return result;
    }

    public static String getHumanReadableVerificationResult(CertPathValidatorException e) {

        // getIndex is -1 when the exception carries no position, so the message can read
        // "Certificate -1 in chain".
        return String.format("Certificate %d in chain affected: %s", e.getIndex(), e.getReason().toString());
    }

    public static boolean matchesCAAliasConvention(String alias) {
        // matches() requires the whole alias to fit, so "ca_1x" and "myca" are rejected.
        return caAliasPattern.matcher(alias).matches();
    }

    /**
     * Returns true if at least one certificate was added; certificates already stored under a CA
     * alias, and repeats within the input list, are skipped by equality. Entries are only set on
     * the in-memory KeyStore, so writing it to disk is left to the caller.
     */
    public static boolean importTrustedCACertificatesIgnoringDuplicates(List<Certificate> certificates, KeyStoreBase trustStoreClient) throws KeyStoreException {
        boolean atLeastOneImported = false;
        Set<Certificate> trustedCAList = new HashSet<>();
        KeyStore trustStore = trustStoreClient.getKeyStore();
        Enumeration<String> aliases = trustStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (matchesCAAliasConvention(alias)) {
                // Only entries under CA-convention aliases form the duplicate set; the same
                // certificate stored under another alias is imported again.
                trustedCAList.add(trustStore.getCertificate(alias));
            }
        }
        for (Certificate cert : certificates) {
            if (trustedCAList.contains(cert)) {
                RTLogger.print(2, "Do not import trusted certificate, since it is already present");
            } else {
                // The alias is recomputed for each certificate because the previous
                // setCertificateEntry added a new alias; with "ca" and "ca_1" present, two new
                // certificates become "ca_2" and then "ca_3".
                String nextCAAlias = KeyStoreUtils.getNextCAAlias(trustStoreClient);
                RTLogger.print(2, "Importing trusted certificate (" + nextCAAlias + ") " + cert.toString());
                trustStore.setCertificateEntry(nextCAAlias, cert);
                // Adding the certificate here also stops a second copy later in the same input
                // list from being imported.
                trustedCAList.add(cert);
                atLeastOneImported = true;
            }
        }
        return atLeastOneImported;
    }

    public static String getKeyStoreType(String ksFile) {
        // The check ignores case, so "store.P12" gives PKCS12; every other name, including ".pfx",
        // falls back to JKS.
        return ksFile.toLowerCase().endsWith(".p12") ? "PKCS12" : "JKS";
    }

    /**
     * IP entries come first, then DNS entries, each in the collections' iteration order;
     * duplicates are kept.
     */
    public static List<SubjectAlternativeNameEntry> getSubjectAlternativeNameEntries(Collection<String> allIPs, Collection<String> allHostnames) {
        List<SubjectAlternativeNameEntry> sans = new ArrayList<>();
        for (String ip : allIPs) {
            sans.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.IP, ip));
        }
        for (String host : allHostnames) {
            sans.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.DNS, host));
        }
        return sans;
    }

    public static Path getBackupPath(Path path) {
        // The path is made absolute first so getParent has a directory to resolve against;
        // "/etc/app/ks.jks" becomes "/etc/app/ks.jks_bkp".
        return path.toAbsolutePath().getParent().resolve(path.getFileName().toString() + "_bkp");
    }

    public static boolean isCertificateAboutToExpire(KeyStore keyStore, String alias, int agentCertExpirationThresholdDays) throws KeyStoreException {
        boolean result = false;
        Certificate certificate = keyStore.getCertificate(alias);
        if (certificate instanceof X509Certificate x509Certificate) {
            Date notAfter = x509Certificate.getNotAfter();
            // True when the expiry date minus the threshold lies in the past: a certificate ending
            // in 10 days with a 30-day threshold returns true, as does an already expired one. A
            // missing alias or a non-X.509 entry fails the instanceof test and returns false.
            result = notAfter.getTime() - TimeUnit.DAYS.toMillis(agentCertExpirationThresholdDays) < System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Extracts all SubjectAlternativeNames from a CSR.
     *
     * @param csr The CSR to extract the names from.
     * @return GeneralName containing the SANs.
     * @throws IOException
     */
    public static GeneralNames extractSubjectAlternativeNamesFromCRS(PKCS10 csr) throws IOException {
        // Only the PKCS#9 extension request attribute is examined; SANs from every SAN extension
        // in it are merged, and a CSR without one yields an empty GeneralNames.
        GeneralNames generalNames = new GeneralNames();
        PKCS10Attributes attributes = csr.getAttributes();
        for (PKCS10Attribute attr : attributes.getAttributes()) {
            ObjectIdentifier oid = attr.getAttributeId();
            if (oid.equals(PKCS9Attribute.EXTENSION_REQUEST_OID)) {
                CertificateExtensions certificateExtensions = (CertificateExtensions) attr.getAttributeValue();
                if (certificateExtensions != null) {
                    for (Extension extension : certificateExtensions.getAllExtensions()) {
                        if (extension instanceof sun.security.x509.SubjectAlternativeNameExtension) {
                            GeneralNames extractedGeneralNames = ((sun.security.x509.SubjectAlternativeNameExtension) extension).get("subject_name");
                            for (GeneralName generalName : extractedGeneralNames.names()) {
                                generalNames.add(generalName);
                            }
                        }
                    }
                }
            }
        }
        return generalNames;
    }

    /**
     * Sign a certificate.
     *
     * @param signerPrivateKey             The private key of the signer.
     * @param signerPublicKey              The public key of the signer.
     * @param publicKeyToSign              The public key to be signed by the signer.
     * @param signerDistinguishedName      The distinguished name of the signer.
     * @param signedDistinguishedName      The distinguished name of the certificate to be signed.
     * @param daysValid                    Days the certificate is valid.
     * @param signatureAlgorithm           The signature algorithm.
     * @param sanCritical                  Mark the SAN extension as critical if set to true.
     * @param subjectAlternativeNames      The GeneralNames containing the subject alternative names.
     * @param enableBasicConstraintsForCAs Adds a critical CA basic constraints extension if set to true.
     * @param len                          The path length of the basic constraints.
     * @return The signed certificate.
     * @throws NoSuchProviderException
     * @throws CertificateException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static X509CertImpl sign(PrivateKey signerPrivateKey, PublicKey signerPublicKey , PublicKey publicKeyToSign,
                                    String signerDistinguishedName, String signedDistinguishedName, int daysValid,
                                    String signatureAlgorithm, boolean sanCritical, GeneralNames subjectAlternativeNames,
                                    boolean enableBasicConstraintsForCAs,int len)
            throws IOException, CertificateException, NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Validity starts at the current time and lasts daysValid days; the serial number is a
        // random non-negative value below 2^64, and version value 2 denotes an X.509 v3
        // certificate.
        X509CertInfo info = new X509CertInfo();
        // Add all mandatory attributes
        Date validFrom = new Date();
        Date validTo = new Date(validFrom.getTime() + TimeUnit.DAYS.toMillis(daysValid));
        X500Name owner = new X500Name(signedDistinguishedName);
        X500Name issuer = new X500Name(signerDistinguishedName);
        info.set(X509CertInfo.SUBJECT, owner);
        info.set(X509CertInfo.ISSUER, issuer);
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(validFrom, validTo));
        info.set(X509CertInfo.SERIAL_NUMBER,
                new CertificateSerialNumber(new java.math.BigInteger(64, new SecureRandom())));
        info.set(X509CertInfo.KEY, new CertificateX509Key(publicKeyToSign));
        info.set(X509CertInfo.VERSION, new CertificateVersion(2));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256WithRSA")));
        // Add all extensions
        CertificateExtensions certificateExtensions = new CertificateExtensions();
        if(enableBasicConstraintsForCAs) {
            // The constraint is marked critical, flags the subject as a CA and carries len as the
            // maximum path length.
            certificateExtensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, enableBasicConstraintsForCAs,len));
        }

        // key identifiers are only added when the signer key differs from the key to sign
        if(!signerPublicKey.equals(publicKeyToSign)) {
            // The authority key identifier is derived from the signer's key and the subject key
            // identifier from the signed key; a self-signed call, where both keys are equal, gets
            // neither.
            AuthorityKeyIdentifierExtension authorityKeyIdentifierExtension = new AuthorityKeyIdentifierExtension(new KeyIdentifier(signerPublicKey), null, null);
            certificateExtensions.set(AuthorityKeyIdentifierExtension.NAME, authorityKeyIdentifierExtension);

            SubjectKeyIdentifierExtension subjectKeyIdentifierExtension = new SubjectKeyIdentifierExtension(new KeyIdentifier(publicKeyToSign).getIdentifier());
            certificateExtensions.set(SubjectKeyIdentifierExtension.NAME, subjectKeyIdentifierExtension);

        }


        // A null or empty name list adds no SAN extension, so sanCritical then has no effect.
        if (subjectAlternativeNames != null && !subjectAlternativeNames.isEmpty()) {
            sun.security.x509.SubjectAlternativeNameExtension sanExtension = new sun.security.x509.SubjectAlternativeNameExtension(sanCritical, subjectAlternativeNames);
            certificateExtensions.set("SubjectAlternativeName", sanExtension);
        }
        info.set(X509CertInfo.EXTENSIONS, certificateExtensions);
        // Sign the cert to identify the algorithm that's used.
        X509CertImpl dummyCert = new X509CertImpl(info);
        // Signing records the algorithm ID matching signatureAlgorithm, which is then copied into
        // the unsigned info so its algorithm field agrees with the real signature.
        dummyCert.sign(signerPrivateKey, signatureAlgorithm);
        // Update the algorithm, and resign.
        info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM,
                dummyCert.get(X509CertImpl.SIG_ALG));
        // A fresh X509CertImpl is built from the updated info because the first object is already
        // signed; signing it again with the same key and algorithm gives the certificate returned.
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(signerPrivateKey, signatureAlgorithm);
        return cert;
    }

    /**
     * Checks whether the CSR belongs to a certificate.
     *
     * @param crt    Certificate to be checked.
     * @param csrStr The CSR as a string.
     * @return Returns true if the CSR has the same public key as the certificate.
     */

    public static boolean csrMatchesCert(Certificate crt, String csrStr) {
        // Returns false for null input and for any failure while decoding or parsing, logging the
        // latter at level 4; true only when both public key encodings are byte-for-byte equal.
        try {
            if (csrStr == null || crt == null) {
                return false;
            }
            byte[] bareCSR = CertificateSerializationHelper.stripCertificateDelimiters(csrStr.getBytes());
            // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
            // so multi-line CSR text decodes after the delimiters are removed.
            PKCS10 csr = new PKCS10(Base64.getMimeDecoder().decode(bareCSR));
            return Arrays.equals(crt.getPublicKey().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
        } catch (Exception e) {
            RTLogger.print(4, "Error comparing public keys", e);
            return false;
        }
    }


}
