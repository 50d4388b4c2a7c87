/*
 * Collects what Cli.parseCmdInput reads from the arguments: a command and an action, each settable
 * only once, positional parameters in order, named parameters from --key value pairs, the help
 * flag and the output separator. The getters hand out the live list and map, so parseCmdInput and
 * Cli.prepareInputsForAction add to them directly.
 */
package com.dalsano.server.cli;

import com.dalsano.server.cli.exceptions.InvalidInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CliInput
{
	private String command = null;

	private String action = null;

	private List<String> parameters = new ArrayList<>();

	private Map<String, String> namedParameters = new HashMap<>();

	private boolean helpFlag = false;

	/**
	 * Static, so a value set by -x is shared by every CliInput and outlives the instance; it
	 * defaults to a tab.
	 */
	public static String separator = "\t";

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(final String separator)
	{
		// Surrounding double quotes are stripped, so "\";\"" becomes ";". A lone quote character
		// is kept as it is.
		if (separator.length() >= 2 && separator.endsWith("\"") && separator.startsWith("\""))
		{
			CliInput.separator = separator.substring(1, separator.length() - 1);
		}
		else
		{
			CliInput.separator = separator;
		}
	}

	/**
	 * A second assignment throws and names the newly given value, so -c A -c B reports "B is
	 * defined twice!"; setAction behaves the same for -cc.
	 */
	public void setCommand(final String command) throws InvalidInputException
	{
		if (this.command == null)
		{
			this.command = command;
		}
		else
		{
			throw new InvalidInputException(command + " is defined twice!");
		}
	}

	public void setAction(final String action) throws InvalidInputException
	{
		if (this.action == null)
		{
			this.action = action;
		}
		else
		{
			throw new InvalidInputException(action + " is defined twice!");
		}
	}

	public void setHelpFlag()
	{
		helpFlag = true;
	}

	public void appendParameters(final String input)
	{
		parameters.add(input);
	}

	public String getCommand()
	{
		return command;
	}

	public String getAction()
	{
		return action;
	}

	public List<String> getParameters()
	{
		return parameters;
	}

	public boolean getHelpFlag()
	{
		return helpFlag;
	}

	public Map<String, String> getNamedParameters()
	{
		return namedParameters;
	}
}
