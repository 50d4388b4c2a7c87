/*
 * Checks a proposed file name and returns null when it passes, or an error message otherwise. The
 * checks run in order: empty, leading dot, length, non-ASCII, then forbidden characters. The first
 * failing check decides the message.
 */
package com.britevio.boom.gui.dialogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IInputValidator;

public class NameValidatorFile implements IInputValidator
{
	public static String MSG_TEXT2 = "Characters are not allowed: \\/:*?\"<>|@',;! = and all chars with ascii code>127!";

	protected static String m_infoMsg = null;

	/**
	 * matches() must cover the whole string, so the leading and trailing ".*" let one forbidden
	 * character anywhere fail the name. For example, "a b" fails on its space.
	 */
	protected Pattern m_pattern = Pattern
			.compile(".*[\"/*?<>:\\\\|@',;! =].*");

	public String isValid(String name)
	{
		if (name == null || name.length() == 0)
			return "Empty name is not allowed";

		if (name.startsWith("."))
			return "Name must not start with a '.' (dot) character!";

		if (name.length() > 255)
			return "Name is too long (max. 255 chars)!";

		char c;
		for (int i = 0; i < name.length(); i++)
		{
			c = name.charAt(i);
			// Any character above code 127 fails, for example an accented letter.
			if (c > 127)
				return MSG_TEXT2;
		}

		Matcher m = m_pattern.matcher(name);
		boolean match = m.matches();
		if (match)
		{
			return MSG_TEXT2;
		}
		else
			return null;
	}
}
