package com.britevio.boom.editors.xml;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Blanks, tabs and line ends are whitespace.
 */
public class XMLWhitespaceDetector implements IWhitespaceDetector {

	public boolean isWhitespace(char c) {
		return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
	}
}
