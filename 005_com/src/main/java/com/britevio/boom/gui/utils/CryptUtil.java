/*
 * Replaces each placeholder in the string, made of the literal prefix inside \Q...\E, a run of
 * digits and ")>", with Cryptor's decryption of those digits; any failure returns the string as
 * replaced so far.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.Cryptor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CryptUtil {
	
	Pattern matchPass = null;
	
	public CryptUtil() {
		matchPass = Pattern.compile("(\\Q<$BOOMMON_ONINIT($$\\E(\\d+)\\)>)");
	}

	public String decrypt(String str) {
		try {
			Matcher m = matchPass.matcher(str);
			while (m.find()) {
				String fullPart = m.group(1);
				String toDecrypt = m.group(2);
				String decrypted = Cryptor.decrypt(toDecrypt);
				str = str.replace(fullPart, decrypted);
			}
			
			return str;
			
		} catch (Throwable e) {
			//DO NOTHING
		}
		
		return str;
	}
}
