/*
 * Turns a string into a string of digits and back: encrypt turns each byte of the platform-default
 * encoding into a three-digit number, and decrypt reverses it, so both must run under the same
 * default charset.
 */
package com.britevio.boom.snmp;

import java.util.regex.Pattern;

/**
 * Reversible obfuscation: each byte is shifted by DIFF and written as three digits.
 */
public class Cryptor {
	
	private static Pattern digitsPattern = Pattern.compile("\\d+");
	private static final int DIFF = 305;

	public static String encrypt(String in) {
		StringBuffer out = new StringBuffer();
		byte[] bytes = in.getBytes();
		int value = 0;
		for(int i=0;  i<bytes.length;  i++) {
			value = bytes[i];
			// A byte is -128..127, so adding DIFF gives 177..432, which is always three digits;
			// decrypt relies on that fixed width.
			value += DIFF;
			
			if(9<value && value<100)
				out.append("0");
			else if (value<9) 
				out.append("00");
			
			out.append(value);
		}
		return out.toString();
	}
	
	public static String decrypt(String in) {
		if (in == null || in.length() == 0)
			return in;
		if (!digitsPattern.matcher(in).matches())
			throw new RuntimeException("Unsupported encryption");
		
		byte[] bytes = null;
		try {
			int index = 0;
			// If the length is not a multiple of three, the last substring throws and the caller
			// sees "Decryption failed!"; for example "405" decodes to 405 - 305 = 100.
			bytes = new byte[in.length()/3];
			
			for(int i=0;  i<in.length();  i+=3) {
				String token = in.substring(i, i+3);
				int value = Integer.valueOf(token).intValue();
				value -= DIFF;
				bytes[index] = (byte)value;
				index ++;
			}
		} catch (Throwable t) {
			throw new RuntimeException("Decryption failed!");
		}
	   
		return new String(bytes);
	}
}
