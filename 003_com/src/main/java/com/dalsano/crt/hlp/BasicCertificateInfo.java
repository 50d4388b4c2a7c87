package com.dalsano.crt.hlp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Holds basic information about a certificate.
 */
public class BasicCertificateInfo {
  private String alias;
  private Date validFrom;
  private Date validTo;
  private String subjectName;
  private List<SubjectAlternativeNameEntry> alternativeNames;
  private X509Certificate certificate;
  private String issuerName;
  private String fingerprintSha1 = null;
  private String fingerprintSha256 = null;

  /**
   * Constructs a new <tt>BasicCertificateInfo</tt> and collects basic information about the certificate.
   *
   * @param alias       Alias of the certificate
   * @param certificate Certificate to collect information from.
   * @throws CertificateParsingException Thrown if the alternative names cannot be parsed
   */
  public BasicCertificateInfo(String alias,
      X509Certificate certificate) throws CertificateParsingException {
    // The list is created before any names are collected, so it is never null, even when the
    // certificate has no alternative names. The getter hands out this same list.
    alternativeNames = new ArrayList<SubjectAlternativeNameEntry>();
    this.certificate = certificate;
    this.alias = alias;
    // The certificate must not be null. It is dereferenced here, so a null certificate throws
    // NullPointerException.
    this.validFrom = certificate.getNotBefore();
    this.validTo = certificate.getNotAfter();
    this.subjectName = certificate.getSubjectX500Principal().getName();
    this.issuerName = certificate.getIssuerDN().getName();
    // This must stay last because it reads the certificate field and fills the list created above.
    collectAlternativeNames();
  }

  /*
   1 rfc822Name or Email Address
   2 dNSName or domain name
   6 uniformResourceIdentifier or URI
   7 iPAddress
   8 registeredID or OID(Object Identifier)
   0 otherName
   3 x400Address
   4 directoryName
   5 ediPartyName
   */
  private void collectAlternativeNames() throws CertificateParsingException {
    // The JDK returns null when the extension is absent. Each entry is a two-element list holding
    // an Integer tag and the value.
    Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
    if (altNames != null) {

      for (List<?> altName : altNames) {
        // Entries of any other size are skipped.
        if (altName.size() == 2) {
          // Only tags 1, 2, 6, 7 and 8 are kept. Tags 0, 3, 4 and 5, and any tag without a case,
          // add nothing.
          switch ((Integer) altName.get(0)) {
            case 1:
              //email
              alternativeNames
                  .add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.EMAIL,
                      altName.get(1).toString()));
              break;
            case 2:
              //domainname
              alternativeNames
                  .add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.DNS,
                      altName.get(1).toString()));
              break;
            case 6:
              //URI
              alternativeNames
                  .add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.URI,
                      altName.get(1).toString()));
              break;
            case 7:
              //IP-Address
              alternativeNames
                  .add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.IP,
                      altName.get(1).toString()));
              break;
            case 8:
              //OID
              alternativeNames
                  .add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.OID,
                      altName.get(1).toString()));
              break;
            case 0:
              //otherName, not collected
              break;
            case 3:
              //x400 address
              break;
            case 4:
              //directoryName -> x.500 name
              break;
            case 5:
              //EDIPartyName
              break;
          }
        }
      }
    }
  }

  /**
   * Gets the X509Certificate.
   *
   * @return the X509Certificate
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Gets the alias of this certificate.
   *
   * @return the alias
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Gets the date from where this certificate is valid.
   *
   * @return the date
   */
  public Date getValidFrom() {
    return validFrom;
  }

  /**
   * Gets the date to where this certificate is valid.
   *
   * @return the date
   */
  public Date getValidTo() {
    return validTo;
  }

  /**
   * Gets the name of the X509-principal who owns this certificate.
   *
   * @return the principal's name
   */
  public String getSubjectName() {
    return subjectName;
  }


  /**
   * Gets the alternative names.
   *
   * @return the alternative names
   */
  public List<SubjectAlternativeNameEntry> getAlternativeNames() {
    return alternativeNames;
  }


  /**
   * Gets the name of the CA who issued this certificate.
   *
   * @return the name of issuer
   */
  public String getIssuerName() {
    return issuerName;
  }


  /**
   * Gets the SHA-1 Fingerprint of this certificate.
   *
   * @return the SHA-1 Fingerprint of this certificate
   */
  public String getSHA1Fingerprint() {
    //calculate fingerprint(SHA-1)
    if (fingerprintSha1 == null && certificate != null) {
      // The fingerprint is computed on the first call and cached. On failure the field stays null,
      // so null is returned and the next call tries again.
      try {
        fingerprintSha1 = getFingerprint(certificate, "SHA-1");
      } catch (Exception ex) {
        //skip
      }
    }
    return fingerprintSha1;
  }

  /**
   * Gets the SHA-256 Fingerprint of this certificate.
   *
   * @return the SHA-256 Fingerprint of this certificate
   */
  public String getSHA256Fingerprint() {

    //calculate fingerprint(SHA-256)
    if (fingerprintSha256 == null && certificate != null) {
      // Same caching and failure handling as the SHA-1 getter.
      try {
        fingerprintSha256 = getFingerprint(certificate, "SHA-256");
      } catch (Exception ex) {
        //skip
      }
    }
    return fingerprintSha256;
  }

  /**
   * Gets the fingerprint of the specified hash type of the X509Certificate.
   *
   * @param cert                      the X509Certificate
   * @param hashType                  the hash type
   * @return the finger print
   * @throws NoSuchAlgorithmException     Thrown if the specified hash type is not supported by the
   *                                      current running java machine
   * @throws CertificateEncodingException Thrown if a certificate encoding exception has occured
   */
  private static String getFingerprint(X509Certificate cert, String hashType)
      throws NoSuchAlgorithmException, CertificateEncodingException {
    MessageDigest md = MessageDigest.getInstance(hashType);
    md.update(cert.getEncoded());
    // BigInteger(1, digest) reads the bytes as unsigned, so no minus sign appears. The width of
    // two hex digits per byte restores leading zero bytes. For example, a leading byte of 0x0a
    // gives "0a", not "a".
    byte[] digest = md.digest();

    // convert the byte to hex format, keeping leading zeros
    String digestHex = String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
    // A SHA-1 result is 40 hex digits plus 19 colons, 59 chars. A SHA-256 result is 64 digits plus
    // 31 colons, 95 chars.
    return insertCharEveryNChars(digestHex, ':', 2);
  }

  /**
   * Inserts the specified char into the specified string after every position i with
   * i % n == 1, except after the last char.
   *
   * @param hash     the string
   * @param splitter the char to insert
   * @param n        the group size
   * @return the altered string
   */
  private static String insertCharEveryNChars(String hash, char splitter, int n) {
    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < hash.length(); i++) {
      builder.append(hash.charAt(i));
      // With n = 2 the splitter follows indices 1, 3, 5 and so on, so "a1b2c3" becomes "a1:b2:c3".
      // The length check keeps a splitter off the end.
      if (i % n == 1 && i < hash.length() - 1) {
        builder.append(splitter);
      }
    }

    return builder.toString();
  }

  @Override
  public String toString() {
    // Issuer, alternative names and fingerprints are left out, so printing never triggers hashing.
    StringBuilder builder = new StringBuilder();
    builder.append("BasicCertificateInfo{");
    builder.append("alias='").append(alias).append('\'');
    builder.append(", validFrom=").append(validFrom);
    builder.append(", validTo=").append(validTo);
    builder.append(", subjectName='").append(subjectName).append('\'');
    builder.append('}');

    return builder.toString();
  }
}
