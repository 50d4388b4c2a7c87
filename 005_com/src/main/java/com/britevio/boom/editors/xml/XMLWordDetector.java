package com.britevio.boom.editors.xml;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Word characters are 0x21 through 0x7E ('!' to '~'). Spaces, control characters and anything
 * beyond ASCII end or refuse a word.
 */
public class XMLWordDetector implements IWordDetector {

	/**
	 * Returns whether the specified character is valid as part of a word.
	 */

	public boolean isWordPart(char c) {
		// Approximation: any printable non-space ASCII character
		if (c > ' ' && c <= 126)
			return true;
		return false;
	}

	/**
	 * Returns whether the specified character may start a word.
	 */
	public boolean isWordStart(char c) {
		// Approximation: any printable non-space ASCII character
		if (c > ' ' && c <= 126)
			return true;
		return false;
	}

}
