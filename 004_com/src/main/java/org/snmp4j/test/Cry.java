/*
 * Encrypts a fixed string with Cryptor, decrypts the result and prints all three values, so the
 * round trip can be checked by eye.
 */
package org.snmp4j.test;

import com.britevio.boom.snmp.Cryptor;

public class Cry {

	public static void main(String[] args) {
		String str = "boomboom";
		System.out.println(str);
		
		String enc = Cryptor.encrypt(str);
		System.out.println(enc);
		
		String dec = Cryptor.decrypt(enc);
		System.out.println(dec);
	}

}
