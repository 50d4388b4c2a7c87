package com.dalsano.server.cli;

import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.ExceptionWithExitCode;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.UnknownCommandException;
import com.dalsano.server.cli.exceptions.UnknownFlagException;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * entry point of the command line interface: parses the inputs, runs the command and prints the result or usage information.
 */
public class Cli
{
	/**
	 * When false, exitCommand neither prints nor calls System.exit, so getMsg and getResultCode
	 * stay readable after main returns.
	 */
	private static boolean exit = true;

	private static StringBuilder msg = new StringBuilder();

	private static int resultCode = 0;

	public static final String VERSION = "5.11.0";

	public static void main(final String[] args)
	{
		// The buffer is static, so it is reset here; otherwise messages from an earlier main call
		// in the same JVM would carry over.
		initMsg();
		resultCode = 0;

		CliServerConnection serverConnection = new CliServerConnection();

		CliInput command = new CliInput();

		// With no arguments only the general help is shown; the branches below are skipped.
		if (args.length == 0)
		{
			addMsg(GeneralHelp.getGeneralHelp());
		}

		// Only a lone -v or -version prints the version; alongside other arguments it is parsed as
		// an unknown flag.
		else if (args.length == 1 && (args[0].equals("-version") || args[0].equals("-v")))
		{
			addMsg("boom CLI version " + VERSION);
		}
		else
		{
			try
			{
				parseCmdInput(args, serverConnection, command);
				runCommand(command, serverConnection);
			}
			catch (final UnknownFlagException e)
			{
				// Flag and command errors are caught ahead of the general ExceptionWithExitCode
				// handler so that they also print the general help.
				addMsg("flag " + e.getCommand() + " is invalid!");
				addMsg(GeneralHelp.getGeneralHelp());
				setResultCode(e.getCode());
			}
			catch (final UnknownCommandException e)
			{
				if (command.getCommand() == null)
				{
					addMsg("No command was parsed!");
				}
				else
				{
					addMsg("Unknown command: " + command.getCommand());
				}
				addMsg(GeneralHelp.getGeneralHelp());
				setResultCode(e.getCode());
			}
			catch (final ExceptionWithExitCode e)
			{
				addMsg(e.getMessage());
				setResultCode(e.getCode());
			}
			catch (final FileNotFoundException e)
			{
				addMsg("File could not be found!");
				addMsg(e.getMessage());
				setResultCode(-8);
			}
			catch (final ArrayIndexOutOfBoundsException e)
			{
				// Raised by args[++i] in parseCmdInput when a flag that takes a value is the last
				// argument.
				addMsg("A flag was set but no input provided.");
				setResultCode(-99);
			}
			catch (final Exception e)
			{
				addMsg(e.getMessage());
				setResultCode(-99);
			}
		}
		// Every exception is caught above, so this always runs and decides both the output and the
		// exit code.
		exitCommand();
	}

	/**
	 * takes inputs from the parsed array of strings and builds the command
	 *
	 * @param args:
	 *         string array of inputs like: "-u <user> -p <user-password>"
	 *
	 * @throws UnknownFlagException
	 *         if an unknown flag is given
	 * @throws InvalidInputException
	 *         if an input is invalid because of wrong format
	 * @throws FileNotFoundException
	 *         if file is not found which was parsed
	 */
	public static void parseCmdInput(final String[] args, final CliServerConnection srvCon, final CliInput cmd)
		throws UnknownFlagException, InvalidInputException, FileNotFoundException
	{
		// The default config in the working directory is read first and does not count as a
		// connection change, so later -u, -p, -s, -t or -f arguments still override it.
		if (Files.exists(Paths.get("boom_cli.cfg")))
		{
			srvCon.readConfigFile("boom_cli.cfg");
		}
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
			// Multiple Cases that should be ignored in this function
				case "":
				// These flags take no value here, so an argument that follows one of them is
				// parsed as a flag in its own right.
				case "-ru":
				case "-rp":
				case "-rc":
				case "-rcc":
				case "-ra":
				case "-rs":
				case "-l":
					break;
				case "-h":
					cmd.setHelpFlag();

					/*
					 * if no command has been set yet, the following non-flag argument is taken as the command
					 */
					if (cmd.getCommand() == null && ((i + 1) < args.length && !args[i + 1].startsWith("-")))
					{
						// The word is consumed here as the command, so a later -c with another
						// value fails as defined twice.
						i += 1;
						cmd.setCommand(args[i]);
					}
					break;
				case "-f":
					final StrUtils utils = new StrUtils();

					// -f must come before any -u, -p, -s or -t, otherwise setByCfg throws; any
					// given after it override the file's values.
					srvCon.setByCfg(utils.removeQuotesStrict(args[++i]));
					break;
				case "-c":
					final StrUtils commandStrUtils = new StrUtils();

					cmd.setCommand(commandStrUtils.removeQuotesStrict(args[++i]));
					break;
				case "-cc":
					final StrUtils actionStrUtils = new StrUtils();

					cmd.setAction(actionStrUtils.removeQuotesStrict(args[++i]));
					break;
				case "-a":
					final StrUtils parameterStrUtils = new StrUtils();

					cmd.appendParameters(parameterStrUtils.removeQuotesStrict(args[++i]));
					break;
				case "-u":
					// Each value flag reads args[++i] and so skips its value in the loop; if the
					// value is missing, ArrayIndexOutOfBoundsException is thrown.
					srvCon.setUser(args[++i]);
					break;
				case "-p":
					srvCon.setPass(args[++i]);
					break;
				case "-s":
					srvCon.setHost(args[++i]);
					break;
				case "-t":
					try
					{
						srvCon.setPort(Integer.parseInt(args[++i]));
					}
					catch (final NumberFormatException e)
					{
						throw new InvalidInputException("The port number parsed could not be converted from String to number.");
					}
					break;
				case "-x":
					cmd.setSeparator(args[++i]);
					break;
				case "-fs":
					srvCon.setPathForConfigStore(args[++i]);
					break;
				default:
					// "--key value" pairs go into the named parameters; a repeated key keeps its
					// last value.
					if (args[i].startsWith("--"))
					{
						final Map<String, String> namedParameters = cmd.getNamedParameters();
						final String key = args[i].substring(2);
						final StrUtils valueStrUtils = new StrUtils();
						namedParameters.put(key, valueStrUtils.removeQuotesStrict(args[++i]));
					}
					else
					{
						throw new UnknownFlagException(args[i]);
					}
					break;
			}
		}
	}

	/**
	 * builds an AbstractCommand object, sets the arguments and values in the object and executes the command
	 *
	 * @throws UnknownCommandException
	 *         if an unimplemented command is parsed or if no command was parsed
	 * @throws InvalidInputException
	 *         if the combination of parameters and arguments is wrong
	 * @throws CommandProcessingException
	 *         is thrown to inform the user that an error occurs during creating the connection or any server interaction
	 */
	public static void runCommand(final CliInput cmd, final CliServerConnection srvCon)
		throws UnknownCommandException, InvalidInputException, CommandProcessingException
	{
		// Storing a config takes precedence over help and over running a command; with -fs nothing
		// else is executed.
		if (srvCon.getPathForConfigStore() != null)
		{
			srvCon.storeConfig();
		}
		else if (cmd.getHelpFlag())
		{
			AbstractCommand cmdClass = null;
			try
			{
				// For ACTION help, the action and two parameters are defaulted so the command can
				// be built without them.
				if (cmd.getCommand() != null && cmd.getCommand().equals("ACTION"))
				{
					prepareInputsForAction(cmd);
				}

				cmdClass = new CliCommandFactory().getCommand(cmd.getCommand(), cmd.getAction(), cmd.getParameters(), cmd.getNamedParameters(), cmd.getSeparator(), srvCon.getServerAuth());
				addMsg(cmdClass.getUsage());
			}
			catch (final UnknownCommandException e)
			{
				// With -h, a null command falls back to the general help instead of an error; an
				// unknown name still fails below.
				addMsg(GeneralHelp.getGeneralHelp());
			}
			catch (final IllegalArgumentException e)
			{
				// ListOfCommands.valueOf throws IllegalArgumentException for a name it does not
				// know.
				throw new UnknownCommandException(cmd.getCommand());
			}
		}
		else
		{
			try
			{
				final AbstractCommand cmdClass = new CliCommandFactory().getCommand(cmd.getCommand(), cmd.getAction(), cmd.getParameters(), cmd.getNamedParameters(), cmd.getSeparator(), srvCon.getServerAuth());
				final CommandResult commandResult = srvCon.connectAndRun(cmdClass);
				addMsg(commandResult.getOutput());
				// The command's own result code becomes the process exit code.
				setResultCode(commandResult.getCode());
			}
			catch (final IllegalArgumentException e)
			{
				throw new UnknownCommandException(cmd.getCommand());
			}
		}
	}

	/**
	 * checks if all parameters are set for execution of an Action
	 *
	 * @throws InvalidInputException
	 *         if the combination of parameters and arguments is wrong
	 */
	public static void prepareInputsForAction(final CliInput cmd) throws InvalidInputException
	{
		if (cmd.getAction() == null)
		{
			cmd.setAction("help");
		}

		// For example, no parameters becomes ["help", "1"], ["x"] becomes ["x", "1"], and three
		// parameters throw.
		if (cmd.getParameters().size() != 2)
		{
			if (cmd.getParameters().isEmpty())
			{
				cmd.appendParameters("help");
				cmd.appendParameters("1");

			}
			else if (cmd.getParameters().size() == 1)
			{
				cmd.appendParameters("1");
			}
			else
			{
				throw new InvalidInputException("Exactly 2 parameters have to be parsed!");
			}
		}
	}

	/**
	 * prints out final result message, returns the result code and exits the program
	 */
	public static void exitCommand()
	{
		if (exit)
		{
			// trim removes leading and trailing whitespace from the whole message, not from each
			// line.
			System.out.println(getMsg().trim());
			System.exit(resultCode);
		}
	}

	/**
	 * getter for the results that should be displayed to the user
	 *
	 * @return final result message after execution of a command
	 */
	public static String getMsg()
	{
		return msg.toString();
	}

	/**
	 * appending message that should be displayed to the user
	 *
	 * @param message:
	 *         string that will be written in the final result message
	 */
	public static void addMsg(final String message)
	{
		// Null messages are skipped, and a newline goes only between messages, so the output never
		// starts with one.
		if (message != null)
		{
			if (msg.length() == 0)
			{
				msg.append(message);
			}
			else
			{
				msg.append("\n").append(message);
			}
		}
	}

	/**
	 * initializes the StringBuilder with an empty String
	 */
	public static void initMsg()
	{
		msg = new StringBuilder();
	}

	/**
	 *
	 * @param exit
	 *         boolean if the program should exit.
	 */
	public static void setExit(final boolean exit)
	{
		Cli.exit = exit;
	}

	/**
	 * getter for resultCode
	 *
	 * @return result code for the command that was executed
	 */
	public static int getResultCode()
	{
		return resultCode;
	}

	/**
	 * set resultCode
	 *
	 * @param resultCode
	 *            result code for the command that was executed
	 */
	public static void setResultCode(final int resultCode)
	{
		Cli.resultCode = resultCode;
	}
}
