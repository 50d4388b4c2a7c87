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

/**
 * Helpers for trust-store CA aliases named "ca", "ca_1", "ca_2" and so on.
 */
public class KeyStoreUtils {

  /**
   * Group 2 holds the digits; for a plain "ca" it is null.
   */
  private static final Pattern caAliasPattern = Pattern.compile("^ca(_(\\d+))?$");

  private KeyStoreUtils() {

  }

  /**
   * Returns -1 when no alias fits the convention, and 0 when only "ca" (or suffixes too large for
   * an int) exist. With "ca" and "ca_3" present it returns 3.
   */
  private static int getMaxCANum(KeyStoreBase trustStoreClient) throws KeyStoreException {
    int maxCANum = -1;
    Enumeration<String> aliases = trustStoreClient.getKeyStore().aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      Matcher matcher = caAliasPattern.matcher(alias);
      if (matcher.find()) {
        if (maxCANum < 0) {
          maxCANum = 0;
        }
        String caNumStr = matcher.group(2);
        if (caNumStr != null) {
          try {
            int caNum = Integer.parseInt(caNumStr);
            if (caNum > maxCANum) {
              maxCANum = caNum;
            }
          } catch (NumberFormatException e) {
            // skip numbers that do not fit into an int
          }
        }
      }
    }
    return maxCANum;
  }

  /**
   * Gives "ca" for an empty store, otherwise the maximum plus one, e.g. "ca_3" leads to "ca_4".
   * Gaps in the numbering are not reused.
   */
  public static String getNextCAAlias(KeyStoreBase trustStoreClient) throws KeyStoreException {
    int maxNum = getMaxCANum(trustStoreClient);
    return caNumToAlias(maxNum + 1);
  }

  public static Optional<String> getLatestCAAlias(TrustStoreClient trustStoreClient)
      throws KeyStoreException {
    Optional<String> result = Optional.empty();
    int num = getMaxCANum(trustStoreClient);
    if (num >= 0) {
      result = Optional.of(caNumToAlias(num));
    }

    return result;
  }

  /**
   * Number 0 maps to "ca", not "ca_0".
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
    // getIndex is -1 when the exception carries no certificate position.
    return String.format("Certificate %d in chain affected: %s", //
        e.getIndex(), e.getReason().toString());
  }


  /**
   * Requires a match of the whole alias, so "ca_" or "myca" do not qualify.
   */
  public static boolean matchesCAAliasConvention(final String alias) {
    return caAliasPattern.matcher(alias).matches();
  }

  /**
   * Certificates are compared with equals against entries under CA-convention aliases only. A
   * certificate stored under another alias is imported again. Only the in-memory KeyStore changes;
   * persisting it is up to the caller.
   */
  public static boolean importTrustedCACertificatesIgnoringDuplicates(//
                                                                      List<Certificate> certificates,
                                                                      KeyStoreBase trustStoreClient)
      throws KeyStoreException {
    boolean atLeastOneImported = false;
    Set<Certificate> trustedCAList = new HashSet<>();
    KeyStore trustStore = trustStoreClient.getKeyStore();
    Enumeration<String> aliases = trustStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      if (KeyStoreUtils.matchesCAAliasConvention(alias)) {
        trustedCAList.add(trustStore.getCertificate(alias));
      }
    }

    // loop whole chain and check if we have the certificate in our trust store, if not, import it
    for (Certificate cert : certificates) {
      if (trustedCAList.contains(cert)) {
        RTLogger.print(2, "Do not import trusted certificate, since it is already present");
      } else {
        // Recomputed for every import because each new entry raises the current maximum.
        String nextCAAlias = KeyStoreUtils.getNextCAAlias(trustStoreClient);
        RTLogger.print(2, "Importing trusted certificate (" + nextCAAlias + ") " + cert
            .toString());
        trustStore.setCertificateEntry(nextCAAlias, cert);
        trustedCAList.add(cert);
        atLeastOneImported = true;
      }
    }
    return atLeastOneImported;
  }

  public static String getKeyStoreType(String ksFile) {
    // Only a ".p12" suffix, in any letter case, selects PKCS12; every other name falls back to
    // JKS.
    return ksFile.toLowerCase().endsWith(".p12") ? "PKCS12" : "JKS";
  }

  public static List<SubjectAlternativeNameEntry> //
  getSubjectAlternativeNameEntries(Collection<String> allIPs, Collection<String> allHostnames) {
    // All IPs come first, then all hostnames, in input order and without removing duplicates.
    List<SubjectAlternativeNameEntry> sans = new ArrayList<>();
    // append all IPs
    for (String ip : allIPs) {
      sans.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.IP, ip));
    }

    // append all hostnames
    for (String host : allHostnames) {
      sans.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.DNS, host));
    }

    return sans;
  }

  public static Path getBackupPath(Path path) {
    // Produces a sibling with "_bkp" appended, e.g. /etc/ks.jks becomes /etc/ks.jks_bkp. Making
    // the path absolute keeps getParent non-null for a bare file name.
    return path.toAbsolutePath().getParent().resolve(path.getFileName().toString() + "_bkp");
  }

  public static boolean isCertificateAboutToExpire(KeyStore keyStore, String alias, int
      agentCertExpirationThresholdDays) throws KeyStoreException {
    boolean result = false;
    Certificate certificate = keyStore.getCertificate(alias);

    if (certificate instanceof X509Certificate) {
      X509Certificate x509Certificate = (X509Certificate) certificate;
      Date notAfter = x509Certificate.getNotAfter();

      // True when expiry is already past or falls within the threshold, e.g. notAfter 20 days away
      // with a threshold of 30. A missing alias or a non-X.509 entry gives false.
      result = (notAfter.getTime() - TimeUnit.DAYS.toMillis(agentCertExpirationThresholdDays)) < System
          .currentTimeMillis();
    }
    return result;
  }

  /**
   * Gathers names from every SAN extension in every extension-request attribute, keeping
   * duplicates. A CSR without any returns an empty GeneralNames.
   */
  public static GeneralNames extractSubjectAlternativeNamesFromCRS(PKCS10 csr)
      throws IOException {
    GeneralNames generalNames = new GeneralNames();

    PKCS10Attributes attributes = csr.getAttributes();

    // collect the names of all SAN extensions in the extension request
    for (PKCS10Attribute attr : attributes.getAttributes()) {
      ObjectIdentifier oid = attr.getAttributeId();
      if (oid.equals(PKCS9Attribute.EXTENSION_REQUEST_OID)) {
        CertificateExtensions certificateExtensions = (CertificateExtensions) attr
            .getAttributeValue();
        if (certificateExtensions != null) {
          for (Extension extension : certificateExtensions.getAllExtensions()) {
            if (extension instanceof sun.security.x509.SubjectAlternativeNameExtension) {
              GeneralNames extractedGeneralNames = ((sun.security.x509.SubjectAlternativeNameExtension) extension)
                  .getNames();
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
   * Allows for signing a certificate with another cert in a keystore
   *
   * @param signerPrivateKey        the private key of the signing cert
   * @param signerPublicKey         the public key of the signing cert
   * @param publicKeyToSign         the public key of the cert to sign
   * @param signerDistinguishedName the subject of the signing cert
   * @param signedDistinguishedName the subject of the cert to sign
   * @param daysValid               the days the sign certificate is valid
   * @param algorithm               the signing algorithm
   * @param isCA                    is the signed certificate a CA one
   * @param len                     the length of the chain
   * @return X509CertImpl            the signed certificate
   * @throws IOException                IOException
   * @throws CertificateException       Certificate Error
   * @throws NoSuchProviderException    No such provider error
   * @throws NoSuchAlgorithmException   No such algorithm error
   * @throws InvalidKeyException        Invalid key error
   * @throws SignatureException         Signature error
   */

  public static X509CertImpl sign(PrivateKey signerPrivateKey, PublicKey signerPublicKey, PublicKey
      publicKeyToSign, String signerDistinguishedName, String signedDistinguishedName, int daysValid, String algorithm,
                                  boolean sanCritical, GeneralNames generalNames, boolean isCA, int len) throws IOException,
      CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException,
      SignatureException {
    // Create a Certificate
    X509CertInfo info = new X509CertInfo();

    // MANDATORY: from (validity)
    Date validFrom = new Date();

    // MANDATORY: to (validity)
    Date validTo = new Date(validFrom.getTime() + TimeUnit.DAYS.toMillis(daysValid));
    // MANDATORY: subject (subject)
    X500Name owner = new X500Name(signedDistinguishedName);

    // MANDATORY: issuer (issuer)
    X500Name issuer = new X500Name(signerDistinguishedName);

    // Validity starts at signing time and ends daysValid times 24 hours later. The SHA256WithRSA
    // algorithm ID set below is replaced after the first signing.
    info.setSubject(owner);
    info.setIssuer(issuer);
    // MANDATORY: validity (validity)
    info.setValidity(new CertificateValidity(validFrom, validTo));

    // MANDATORY, random 64 bit serialNumber
    info.setSerialNumber(new CertificateSerialNumber(new BigInteger(64, new SecureRandom())));

    // MANDATORY, key used (key)
    info.setKey(new CertificateX509Key(publicKeyToSign));

    // MANDATORY, version value 2 (X.509 v3)
    info.setVersion(new CertificateVersion(2));

    // MANDATORY: Algorithm identifier OID (algorithmId)
    // 1.2.840.113549.1.1.11 sha256WithRSAEncryption (PKCS #1)
    info.setAlgorithmId(new CertificateAlgorithmId(AlgorithmId.get("SHA256WithRSA")));

    // Only CA certificates get BasicConstraints, with len as the path length; other certificates
    // carry no BasicConstraints extension at all.
    CertificateExtensions certificateExtensions = new CertificateExtensions();

    // add ca support
    if (isCA) {
      // mark the certificate as CA with the basicConstraints extension
      certificateExtensions.setExtension("BasicConstraints", //
          new BasicConstraintsExtension(true, isCA, len));
    }

    // add key identifiers if the certificate is not self-signed
    if (!signerPublicKey.equals(publicKeyToSign)) {
      // Key identifiers are added only when the two public keys differ, so a self-signed
      // certificate gets neither. The authority ID comes from the signer key, the subject ID from
      // the signed key.
      certificateExtensions.setExtension("AuthorityKeyIdentifier", //
          new AuthorityKeyIdentifierExtension( //
              new KeyIdentifier(signerPublicKey), null, null));

      SubjectKeyIdentifierExtension subjectKeyIdentifierExtension = //
          new SubjectKeyIdentifierExtension( //
              new KeyIdentifier(publicKeyToSign).getIdentifier());
      certificateExtensions.setExtension("SubjectKeyIdentifier", //
          subjectKeyIdentifierExtension);

    }

    // The SAN extension is added only when names are supplied, and its criticality follows
    // sanCritical.
    if (generalNames != null && !generalNames.isEmpty()) {
      // ADD SAN (Subject Alternative Name), telling which sites this cert should be valid for.
      sun.security.x509.SubjectAlternativeNameExtension sanExtension = new sun.security.x509.SubjectAlternativeNameExtension(sanCritical,
          generalNames);
      certificateExtensions.setExtension("SubjectAlternativeName", //
          sanExtension);
    }

    // set extensions
    info.setExtensions(certificateExtensions);

    // Sign the cert to identify the algorithm that's used.
    X509CertImpl dummyCert = X509CertImpl.newSigned(info, signerPrivateKey, algorithm);

    // Update the algorithmId, the signature algorithm id must be the same as the algorithm id of the certificate
    info.setAlgorithmId(new CertificateAlgorithmId(dummyCert.getSigAlg()));

    // Sign again with the updated algorithm id
    X509CertImpl cert = X509CertImpl.newSigned(info, signerPrivateKey, algorithm);

    return cert;
  }

  /**
   * Compares the certificate's public key with the CSR's subject key by their encoded bytes. The
   * CSR is PEM text with REQUEST markers. A null argument or any parse error gives false, and
   * errors are logged.
   */
  public static boolean csrMatchesCert(Certificate crt, String csrStr) {
    try {
      if (csrStr != null && crt != null) {
        byte[] bareCSR = CertificateSerializationHelper.stripCertificateDelimiters(csrStr.getBytes());
        PKCS10 csr = new PKCS10(Base64.getMimeDecoder().decode(bareCSR));
        return Arrays.equals(crt.getPublicKey().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
      }
    } catch (Exception e) {
      RTLogger.print(4, "Error comparing public keys", e);
    }
    return false;
  }

}
