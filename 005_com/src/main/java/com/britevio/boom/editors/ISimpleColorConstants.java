package com.britevio.boom.editors;

import org.eclipse.swt.graphics.RGB;

/**
 * Colours used with the SimpleConfiguration.java
 */
public interface ISimpleColorConstants
{
	public static RGB DEFAULT        = new RGB(  0,   0,  0); // black
	/**
	 * Colour for text from "#" to end of line, used by SingleCommentScanner.
	 */
	public static RGB BASH_COMMENT   = new RGB(128,   0,  0); // dark red
	public static RGB KEYWORD        = new RGB(  0, 128,  0); // dark green
}
