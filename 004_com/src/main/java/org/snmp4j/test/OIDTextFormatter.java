/*
 * Text format for OIDs that puts a leading dot before the dotted form from SimpleOIDTextFormat, so
 * {1,3,6} prints as ".1.3.6".
 */
package org.snmp4j.test;

import org.snmp4j.util.SimpleOIDTextFormat;

public class OIDTextFormatter extends SimpleOIDTextFormat{

	@Override
	public String format(int[] value) {
		return "." + super.format(value);
	}

}
