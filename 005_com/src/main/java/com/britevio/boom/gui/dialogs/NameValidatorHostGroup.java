/*
 * Checks a host group name: returns null when it is valid, or a message for an empty name, a name
 * over 255 characters, or one containing any of / * " \ |.
 */
package com.britevio.boom.gui.dialogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IInputValidator;

public class NameValidatorHostGroup implements IInputValidator
{
	public static String INVALID_MSG = "The following characters are not allowed:  /*\"\\|";

	protected Pattern m_pattern = Pattern
			.compile(".*[/\\*\"\\\\\\|].*");

	public String isValid(String hostGroupName)
	{
		// The name must not be null, since its length is read directly.
		if (hostGroupName.length() == 0)
			return "Empty Group Name is not allowed!";
		if (hostGroupName.length() > 255)
			return "Group Name is too long (max. 255 chars)!";
		
		Matcher m = m_pattern.matcher(hostGroupName);
		boolean match = m.matches();
		if (match)
		{
			return INVALID_MSG;
		}
		else
			return null;
	}

}
