/*
 * Builds a copy of a string in which each listed character gets a backslash in front of it. A
 * second variant first replaces some characters with a space.
 */
package com.britevio.shared.utils;

import java.util.List;

public class EscapeChars {
	
	/**
	 * For example, "a*b" with ['*'] gives "a\*b". List.contains does a linear scan for each input
	 * character.
	 */
	public String escape(String inputText, List<Character> characters) {
		StringBuffer res = new StringBuffer();
		char[] array = inputText.toCharArray();
		for (int i = 0; i < array.length; i++) {
			char c = array[i];
			if (characters.contains(c)) {
				res.append('\\').append(c);
			} else {
				res.append(c);
			}
		}
		return res.toString();
	}

	public String escape(String inputText, List<Character> characters,
			List<Character> ignoreWithSpace) {
		StringBuffer res = new StringBuffer();
		char[] array = inputText.toCharArray();
		for (int i = 0; i < array.length; i++) {
			char c = array[i];
			// A character found in both lists becomes a space, because this check runs before the
			// escape check.
			if (ignoreWithSpace.contains(c)) {
				res.append(' ');
			} else if (characters.contains(c)) {
				res.append('\\').append(c);
			} else {
				res.append(c);
			}
		}
		return res.toString();
	}
}
