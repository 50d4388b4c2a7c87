package com.britevio.boom.editors;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * A word detector that detects substrings of printable non-whitespace ASCII characters
 */
public class SimpleWordDetector implements IWordDetector {

	/*
	 * @see IWordDetector#isWordPart
	 */
	public boolean isWordPart(char c) {
		// Accepts 0x21 through 0x7E: printable ASCII without space.
		if (c > ' ' && c <= '~')
			return true;
		return false;
	}

	/*
	 * @see IWordDetector#isWordStart
	 */
	public boolean isWordStart(char c) {
		// Same range as isWordPart, so a word may start with any character it contains.
		if (c > ' ' && c <= '~')
			return true;
		return false;
	}

}
