/*
 * Converts between certificates, certificate requests and PEM-style text. Certificates are written
 * as BEGIN/END blocks around a single unwrapped Base64 line, and several blocks may be
 * concatenated for a chain. In the other direction, it reads concatenated certificates back with
 * the X.509 factory and extracts the Base64 body of a request. It also renders a
 * BasicCertificateInfo as labelled lines.
 */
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

public class CertificateSerializationHelper {

	public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
	public static final String END_CERT = "-----END CERTIFICATE-----";
	public static final String DASHED_LINE = "\n------------------------------\n";

	private CertificateSerializationHelper() {

	}

	public static byte[] serializeCertificate(Certificate cert) throws IOException, CertificateEncodingException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			Base64.Encoder encoder = Base64.getEncoder();
			bos.write(BEGIN_CERT.getBytes());
			bos.write('\n');
			// The basic encoder inserts no line breaks, so the whole DER body sits on one line
			// between the header and footer lines, each ending in '\n'.
			bos.write(encoder.encode(cert.getEncoded()));
			bos.write('\n');
			bos.write(END_CERT.getBytes());
			bos.write('\n');
			bos.flush();
			return bos.toByteArray();
		}
	}

	/**
	 * Each certificate gets the same three-line block as serializeCertificate, in array order; an
	 * empty array yields an empty byte array.
	 */
	public static byte[] serializeCertificates(Certificate[] certs) throws IOException, CertificateEncodingException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			Base64.Encoder encoder = Base64.getEncoder();
			// write certificate chain
			for (Certificate cert : certs) {
				bos.write(BEGIN_CERT.getBytes());
				bos.write('\n');
				bos.write(encoder.encode(cert.getEncoded()));
				bos.write('\n');
				bos.write(END_CERT.getBytes());
				bos.write('\n');
				bos.flush();
			}
			return bos.toByteArray();
		}
	}

	/**
	 * Returns the Base64 body of the first request block with line breaks removed. Lines before
	 * the BEGIN line are ignored, and input without a BEGIN line gives an empty result.
	 */
	public static byte[] stripCertificateDelimiters(byte[] req) throws IOException {
		StringBuilder builder = new StringBuilder();
		try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(req);
				BufferedReader reader = new BufferedReader(new InputStreamReader(byteArrayInputStream))) {
			boolean started = false;
			String line;
			while ((line = reader.readLine()) != null) {
				// The end test comes first and stops reading, so anything after the first END
				// line, including further blocks, is ignored.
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

		// Encoded with the platform default charset, as the input was decoded; Base64 text is
		// ASCII, so the bytes match.
		return builder.toString().getBytes();
	}

	public static Certificate[] decodeCertificates(byte[] certBytes) throws CertificateException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<Certificate> certificates = new ArrayList<>(3);
		try (BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(certBytes))) {
			// Each generateCertificate call consumes one certificate from the shared stream;
			// available() on the byte array source counts the remaining bytes, so the loop ends
			// after the last one. Empty input gives an empty array.
			while (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				certificates.add(cert);
			}
		}
		return certificates.toArray(new Certificate[0]);
	}

	/**
	 * Returns if the text passed in is a certificate request end
	 */
	private static boolean isCertificateRequestEnd(String text) {
		// Matches both "-----END CERTIFICATE REQUEST-----" and "-----END NEW CERTIFICATE
		// REQUEST-----".
		return text.startsWith("-----END") && text.contains("REQUEST-----");
	}

	/**
	 * Returns if the text passed in is the start of a certificate request
	 */
	private static boolean isCertificateRequestStart(String text) {
		return text.startsWith("-----BEGIN") && text.contains("REQUEST-----");
	}

	@SuppressWarnings("restriction")
	public static byte[] serializeCertificateRequest(PKCS10 certificateRequest)
			throws IOException, SignatureException {
		try (ByteArrayOutputStream bs = new ByteArrayOutputStream(); PrintStream ps = new PrintStream(bs)) {
			// The request prints its own PEM text into the stream, and those bytes are returned
			// as-is.
			certificateRequest.print(ps);
			return bs.toByteArray();
		}
	}

	public static String certificateInfoToString(BasicCertificateInfo info) {
		StringBuilder builder = new StringBuilder();
		builder.append("Alias: ").append(info.getAlias()).append('\n');
		builder.append("Issuer: ").append(info.getIssuerName()).append('\n');
		builder.append("Subject: ").append(info.getSubjectName()).append('\n');
		builder.append("Valid: ").append(info.getValidFrom()).append(" - ").append(info.getValidTo()).append('\n');
		// A fingerprint that could not be computed appears as "null".
		builder.append("SHA-1 Fingerprint: ").append(info.getSHA1Fingerprint()).append('\n');
		builder.append("SHA-256 Fingerprint: ").append(info.getSHA256Fingerprint()).append('\n');
		// The section is omitted when there are no names; entries are separated by newlines with
		// none after the last.
		if (info.getAlternativeNames() != null && !info.getAlternativeNames().isEmpty()) {
			builder.append("Alternative names:\n");
			builder.append(info.getAlternativeNames().stream().map(SubjectAlternativeNameEntry::toString)
					.collect(Collectors.joining("\n")));
		}
		return builder.toString();
	}

}
