/*
 * Wraps an X.509 certificate and its keystore alias for display and lookup. The constructor copies
 * the validity dates and the subject and issuer names, and converts the supported subject
 * alternative names into entries. The SHA-1 and SHA-256 fingerprints are computed from the
 * certificate's DER encoding only on first request, then cached. They are rendered as
 * colon-separated lowercase hex pairs.
 */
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

public class BasicCertificateInfo {

	private X509Certificate certificate;
	private String alias;
	private Date validFrom;
	private Date validTo;
	private String subjectName;
	private String issuerName;
	/**
	 * Null until the matching getter first succeeds; each fingerprint field is then reused on
	 * later calls.
	 */
	private String fingerprintSha1 = null;
	private String fingerprintSha256 = null;
	private List<SubjectAlternativeNameEntry> alternativeNames = new ArrayList<>();

	public BasicCertificateInfo(String alias, X509Certificate certificate) throws CertificateParsingException {
		this.certificate = certificate;
		this.alias = alias;
		this.validFrom = certificate.getNotBefore();
		this.validTo = certificate.getNotAfter();
		this.subjectName = certificate.getSubjectX500Principal().getName();
		this.issuerName = certificate.getIssuerDN().getName();
		collectAlternativeNames();
	}

	// Maps the GeneralName type codes of the certificate's alternative names to entries
	private void collectAlternativeNames() throws CertificateParsingException {
		// The library returns null when the certificate has no subject alternative name extension.
		// Each element is a list of an Integer tag and a value.
		Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
		if (altNames != null) {
			for (List<?> altName : altNames) {
				if (altName.size() == 2) {
					// Tags follow the GeneralName choices: 1 rfc822Name, 2 dNSName, 6
					// uniformResourceIdentifier, 7 iPAddress, 8 registeredID. The value is taken
					// in its string form.
					switch ((Integer) altName.get(0)) {
					case 1:
						alternativeNames.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.EMAIL,
								altName.get(1).toString()));
						break;
					case 2:
						alternativeNames.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.DNS,
								altName.get(1).toString()));
						break;
					case 6:
						alternativeNames.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.URI,
								altName.get(1).toString()));
						break;
					case 7:
						alternativeNames.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.IP,
								altName.get(1).toString()));
						break;
					case 8:
						alternativeNames.add(new SubjectAlternativeNameEntry(SubjectAlternativeNameExtension.OID,
								altName.get(1).toString()));
						break;
					default:
						// other name types are skipped
						break;
					}
				}
			}
		}
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getAlias() {
		return alias;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public List<SubjectAlternativeNameEntry> getAlternativeNames() {
		return alternativeNames;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public String getSHA1Fingerprint() {
		// A failed computation leaves the field null, so this getter returns null and retries on
		// the next call.
		if (fingerprintSha1 == null && certificate != null) {
			try {
				fingerprintSha1 = getFingerprint(certificate, "SHA-1");
			} catch (Exception e) {
			}
		}
		return fingerprintSha1;
	}

	public String getSHA256Fingerprint() {
		if (fingerprintSha256 == null && certificate != null) {
			try {
				fingerprintSha256 = getFingerprint(certificate, "SHA-256");
			} catch (Exception e) {
			}
		}
		return fingerprintSha256;
	}

	private static String getFingerprint(X509Certificate cert, String hashType)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest md = MessageDigest.getInstance(hashType);
		// The digest covers the full DER encoding of the certificate, so any change to it yields a
		// different fingerprint.
		md.update(cert.getEncoded());
		byte[] digest = md.digest();
		// keep leading zeros so that every byte is represented by two hex digits
		String digestHex = String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
		// For example, "00ab" becomes "00:ab".
		return insertCharEveryNChars(digestHex, ':', 2);
	}

	private static String insertCharEveryNChars(String hash, char splitter, int n) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < hash.length(); ++i) {
			builder.append(hash.charAt(i));
			// With n = 2 a separator follows each odd index except the last one, so "00ab" gets a
			// colon only after index 1 and no trailing colon.
			if (i % n == 1) {
				if (i < hash.length() - 1) {
					builder.append(splitter);
				}
			}
		}

		return builder.toString();
	}

	@Override
	public String toString() {
		// Issuer, fingerprints and alternative names are left out of this text;
		// certificateInfoToString gives the full form.
		String str = "BasicCertificateInfo{" + "alias='" + alias + '\'' + ", validFrom=" + validFrom + ", validTo="
				+ validTo + ", subjectName='" + subjectName + '\'' + "}";
		return str;
	}
}
