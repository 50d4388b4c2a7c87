/*
 * Kinds of subject alternative name that entries can hold and convert.
 */
package com.dalsano.crt.hlp;

public enum SubjectAlternativeNameExtension {
	EMAIL, URI, DNS, IP, OID
}
