/*
 * Holds one subject alternative name as a type and string value. toGeneralName builds the matching
 * JDK GeneralName for certificate extensions. toString renders it as "DNS: host.example".
 */
package com.dalsano.crt.hlp;

import com.dalsano.crt.GeneralNameParsingException;

import java.io.IOException;

import sun.security.x509.DNSName;
import sun.security.x509.GeneralName;
import sun.security.x509.IPAddressName;
import sun.security.x509.OIDName;
import sun.security.x509.RFC822Name;
import sun.security.x509.URIName;

public class SubjectAlternativeNameEntry {

	private SubjectAlternativeNameExtension type;
	private String value;

	public SubjectAlternativeNameEntry(SubjectAlternativeNameExtension type, String value) {
		this.type = type;
		this.value = value;
	}

	public SubjectAlternativeNameExtension getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public GeneralName toGeneralName() throws GeneralNameParsingException, IOException {
		GeneralName result;

		// The wrapped name constructors parse the value and may throw IOException for malformed
		// input, such as an IP string that is not a valid address.
		switch (type) {
		case EMAIL:
			result = new GeneralName(new RFC822Name(value));
			break;
		case URI:
			result = new GeneralName(new URIName(value));
			break;
		case DNS:
			result = new GeneralName(new DNSName(value));
			break;
		case IP:
			result = new GeneralName(new IPAddressName(value));
			break;
		case OID:
			result = new GeneralName(new OIDName(value));
			break;
		default:
			throw new GeneralNameParsingException(
					"Could not process name san name " + value + " Type " + type + " not supported");
		}

		return result;
	}

	@Override
	public String toString() {
		return type + ": " + value;
	}
}
