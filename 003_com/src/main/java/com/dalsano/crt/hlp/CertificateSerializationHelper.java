package com.dalsano.crt.hlp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import sun.security.pkcs10.PKCS10;

/**
 * Provides methods to work with certificates.
 */
public class CertificateSerializationHelper {
  public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
  public static final String END_CERT = "-----END CERTIFICATE-----";

  public static final String DASHED_LINE = "\n------------------------------\n";

  private CertificateSerializationHelper() {
  }

  /**
   * Serializes the specified certificate to a byte array.
   *
   * @param cert the certificate which should be serialized
   *
   * @throws IOException Thrown if any IO error has occured
   * @throws java.security.cert.CertificateEncodingException Thrown if a certificate encoding error
   * has occured
   *
   * @return the serialized certificate
   */
  public static byte[] serializeCertificate(Certificate cert)
      throws IOException, CertificateEncodingException {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      Base64.Encoder b64 = Base64.getEncoder();

      bos.write(BEGIN_CERT.getBytes());
      bos.write('\n');
      // The basic encoder emits one unbroken Base64 line.
      bos.write(b64.encode(cert.getEncoded()));
      bos.write('\n');

      bos.write(END_CERT.getBytes());
      bos.write('\n');

      bos.flush();

      return bos.toByteArray();
    }
  }

  /**
   * Serializes the specified certificates to a byte array.
   *
   * @param certs the certificates which should be serialized
   *
   * @throws IOException Thrown if any IO error has occured
   * @throws java.security.cert.CertificateEncodingException Thrown if a certificate encoding error
   * has occured
   *
   * @return the serialized certificates
   */
  public static byte[] serializeCertificates(Certificate[] certs)
      throws IOException, CertificateEncodingException {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      Base64.Encoder b64 = Base64.getEncoder();

      // Certificates are written in array order, each in its own block. An empty array yields an
      // empty byte array.
      for (Certificate cert : certs) {
        bos.write(BEGIN_CERT.getBytes());
        bos.write('\n');
        bos.write(b64.encode(cert.getEncoded()));
        bos.write('\n');

        bos.write(END_CERT.getBytes());
        bos.write('\n');

        bos.flush();
      }

      return bos.toByteArray();
    }
  }


  /**
   * Strips the delimiters of the specified base64-encoded certificate request.
   *
   * @param req the certificate request as raw bytes
   *
   * @throws java.io.IOException Thrown if an IO error has occured
   * @return the certificate request without delimiters
   */
  public static byte[] stripCertificateDelimiters(byte[] req) throws IOException {
    //read, rewrite on stringbuilder
    StringBuilder builder = new StringBuilder();


    // Bytes are decoded with the platform default charset.
    try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(req);
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(byteArrayInputStream))) {

      String line;
      boolean started = false;
      // Lines before the first start marker are ignored. Body lines are joined without line
      // breaks. Without a start marker the result is empty.
      while ((line = reader.readLine()) != null) {
        // Reading stops at the first end marker, so only the first request in the input is
        // returned.
        if (isCertificateRequestEnd(line)) {
          break;
        }

        if (isCertificateRequestStart(line)) {
          started = true;
          continue;
        }

        if (started) {
          builder.append(line);
        }
      }
    }

    // The result is still Base64 text; it is not decoded here.
    return builder.toString().getBytes();
  }

  /**
   * Decodes the specified byte[] to a set of X509Certificates.
   *
   * @param certBytes the byte[] to extract the certificates from
   *
   * @throws java.security.cert.CertificateException Thrown if the certificate format is not
   * supported
   * @throws IOException Thrown if an IO error has occured
   *
   * @return an array containing decoded certificates
   */
  public static Certificate[] decodeCertificates(byte[] certBytes)
      throws CertificateException, IOException {
    // Each generateCertificate call consumes one certificate from the stream. The loop reads until
    // no bytes remain, so empty input yields an empty array.
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The capacity is only a size hint; any number of certificates is accepted.
    List<Certificate> certificates = new ArrayList<>(3);

    try (BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes))) {
      while (bis.available() > 0) {
        Certificate cert = cf.generateCertificate(bis);
        certificates.add(cert);
      }
    }
    return certificates.toArray(new Certificate[0]);
  }

  /**
   * Checks, if the specified string is the end delimiter of a certificate request.
   *
   * @param line the string to check
   *
   * @return <tt>true</tt> if the specified string is the end of a certificate request;
   * <tt>false</tt> otherwise
   */
  private static boolean isCertificateRequestEnd(String line) {
    // This matches any end line containing "REQUEST-----", such as both "CERTIFICATE REQUEST" and
    // "NEW CERTIFICATE REQUEST". Plain certificate markers do not match.
    return line.startsWith("-----END") && line.contains("REQUEST-----");
  }

  /**
   * Checks, if the specified string is the start delimiter of a certificate request.
   *
   * @param line the string to check
   *
   * @return <tt>true</tt> if the specified string is the start of a certificate request;
   * <tt>false</tt> otherwise
   */
  private static boolean isCertificateRequestStart(String line) {
    // Same matching rule as the end marker.
    return line.startsWith("-----BEGIN") && line.contains("REQUEST-----");
  }


  /**
   * Serializes the specified certificate request.
   *
   * @param certificateRequest the certificate request to serialize
   *
   * @throws IOException Thrown if any IO error has occured
   * @throws java.security.SignatureException Thrown if an signature error has occured
   *
   * @return the serialized certificate request
   */
  public static byte[] serializeCertificateRequest(PKCS10 certificateRequest)
      throws IOException, SignatureException {
    try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bs)) {
      certificateRequest.print(ps);
      return bs.toByteArray();
    }
  }

  /**
   * Converts a <tt>BasicCertificateInfo</tt> to a human-readable string.
   *
   * @param info the <tt>BasicCertificateInfo</tt> to print
   *
   * @return the string
   */
  public static String certificateInfoToString(BasicCertificateInfo info) {
    StringBuilder builder = new StringBuilder();

    builder.append("Alias: ").append(info.getAlias()).append('\n');
    builder.append("Issuer: ").append(info.getIssuerName()).append('\n');
    builder.append("Subject: ").append(info.getSubjectName()).append('\n');
    builder
        .append("Valid: ").append(info.getValidFrom()).append(" - ").append(info.getValidTo())
        .append('\n');
    // These getters compute and cache the fingerprints. If hashing failed, "null" is printed.
    builder.append("SHA-1 Fingerprint: ").append(info.getSHA1Fingerprint()).append('\n');
    builder.append("SHA-256 Fingerprint: ").append(info.getSHA256Fingerprint()).append('\n');
    // The joined names carry no trailing newline, unlike the lines above.
    if (info.getAlternativeNames() != null && !info.getAlternativeNames().isEmpty()) {
      builder.append("Alternative names:\n");
      builder.append(
          info.getAlternativeNames().stream().map(SubjectAlternativeNameEntry::toString)
              .collect(Collectors.joining("\n")));
    }

    return builder.toString();
  }


}
