/*
 * Turns a command name into a ready command object. The name is looked up as a ListOfCommands enum
 * constant, that constant's supplier creates the AbstractCommand, and the instance is initialized
 * with the parsed action, positional and named parameters, separator and server authentication
 * before it is returned. The string constants hold the accepted command names, grouped by area.
 * Cli.runCommand calls getCommand both to print a command's usage and to obtain the command that
 * CliServerConnection.connectAndRun executes.
 */
package com.dalsano.server.cli;

import com.britevio.ctrl.sc.IServerAuth;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.UnknownCommandException;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class CliCommandFactory
{

	public static final String CMD_GETNODEGROUPS = "GETNODEGROUPS";
	// Assignment Connectivity
	public static final String CMD_GETAGENTCARDS = "GETAGENTCARDS";
	public static final String CMD_GETAGENTCARDS_EXT = "GETAGENTCARDSEXT";
	public static final String CMD_DELETEAGENT = "DELETEAGENT";

	public static final String CMD_GETPOLICIES = "GETPOLICIES";
	public static final String CMD_IMPORT_POLICIES = "IMPORT_POLICIES";
	public static final String CMD_EXPORT_POLICIES = "EXPORT_POLICIES";
	public static final String CMD_GET_ALL_ASSIGNMENTS = "GET_ALL_ASSIGNMENTS";

	public static final String CMD_DEPLOY = "DEPLOY";
	public static final String CMD_MARK_AS_DEPLOYED = "MARK_AS_DEPLOYED";
	public static final String CMD_UNDEPLOY = "UNDEPLOY";
	public static final String CMD_CLOSEINDI = "CLOSE_INDI";
	public static final String CMD_ARCHIVEINDI = "ARCH_INDI";
	public static final String CMD_OWN = "CMD_OWN";
	public static final String CMD_DISOWN = "CMD_DISOWN";

	// Transfer Connectivity
	public static final String CMD_PUT_FILE = "PUT_FILE";
	public static final String CMD_CREATE_FILE = "CREATE_FILE";
	public static final String CMD_CREATE_PACKAGE = "CREATE_PACKAGE";
	public static final String CMD_PUSH_PACKAGE = "PUSH_PACKAGE";
	public static final String CMD_LIST_PACKAGES = "LIST_PACKAGES";
	public static final String CMD_BOOM_AGENT_GETFILE = "BOOM_AGENT_GETFILE";
	public static final String CMD_BOOM_AGENT_PUTFILE = "BOOM_AGENT_PUTFILE";

	// Agent Connectivity
	public static final String CMD_CREATE_NODEGROUP = "CREATE_NODEGROUP";
	public static final String CMD_DELETE_NODEGROUP = "DELETE_NODEGROUP";
	public static final String CMD_RENAME_NODEGROUP = "RENAME_NODEGROUP";
	public static final String CMD_LINK_AGENT2NODEGROUP = "LINK_AGENT";
	public static final String CMD_UNLINK_AGENT2NODEGROUP = "UNLINK_AGENT";
	public static final String CMD_SET_CA = "SET_CA";
	public static final String CMD_GET_ONLINE_USERS = "GET_ONLINE_USERS";
	public static final String CMD_GET_AGENT_POLICIES = "GET_AGENT_POLICIES";
	public static final String CMD_SET_AGENT_ATTRIBUTE = "SET_AGENT_ATTR";
	public static final String CMD_SEND_MESSAGE = "SEND_MESSAGE";
	public static final String CMD_APPROVE_AGENTS = "APPROVE_AGENT";
	public static final String CMD_GETAGENTID = "GETAGENTID";
	public static final String CMD_CHECK_NG4AGENT = "CHECK_NG4AGENT";
	public static final String CMD_CHECK_NGPATH4AGENT = "CHECK_NGPATH4AGENT";


	// Actions
	public static final String CMD_ACTION = "ACTION";

	public static final String CMD_DEPLOY_IF_NOTDEPLOYED = "DEPLOY_IF_NOTDEPLOYED";

	/**
	 * Gathers the command name constants into one array; getCommand does not consult it, since
	 * lookup goes through ListOfCommands.valueOf.
	 */
	public static String[] m_commands =
		{CMD_GETNODEGROUPS, CMD_GETAGENTCARDS, CMD_GETAGENTCARDS_EXT, CMD_CHECK_NG4AGENT, CMD_CHECK_NGPATH4AGENT, CMD_GETPOLICIES, CMD_IMPORT_POLICIES,
		 CMD_EXPORT_POLICIES, CMD_CREATE_PACKAGE, CMD_PUT_FILE, CMD_CREATE_FILE, CMD_DEPLOY, CMD_UNDEPLOY, CMD_GETAGENTID,  CMD_PUSH_PACKAGE, CMD_LIST_PACKAGES,
		 CMD_CLOSEINDI, CMD_ARCHIVEINDI, CMD_OWN, CMD_DISOWN, CMD_CREATE_NODEGROUP, CMD_DELETE_NODEGROUP,
		 CMD_RENAME_NODEGROUP, CMD_LINK_AGENT2NODEGROUP, CMD_UNLINK_AGENT2NODEGROUP, CMD_ACTION, CMD_BOOM_AGENT_GETFILE,
		 CMD_BOOM_AGENT_PUTFILE, CMD_SET_CA, CMD_GET_ONLINE_USERS, CMD_GET_AGENT_POLICIES, CMD_SET_AGENT_ATTRIBUTE, CMD_SEND_MESSAGE, CMD_APPROVE_AGENTS, CMD_DELETEAGENT,CMD_DEPLOY_IF_NOTDEPLOYED,CMD_MARK_AS_DEPLOYED, CMD_GET_ALL_ASSIGNMENTS};

	/**
	 * Failures are split by kind: a null name gives UnknownCommandException, a name that matches
	 * no enum constant gives IllegalArgumentException (Cli.runCommand turns it into
	 * UnknownCommandException), and a constant without a supplier gives a plain RuntimeException.
	 */
	public AbstractCommand getCommand(
		final String command,
		final String action,
		final List<String> params,
		final Map<String, String> namedParameters,
		final String separator,
		final IServerAuth auth //NOPMD
	) throws UnknownCommandException, IllegalArgumentException, InvalidInputException
	{
		// Enum.valueOf throws NullPointerException on null, so a missing command is reported as
		// UnknownCommandException instead; in help mode Cli catches it and prints the general
		// help.
		if (command == null)
		{
			throw new UnknownCommandException("Command parameter not defined");
		}

		// Enum.valueOf matches the exact, case-sensitive constant name, so a name that differs
		// from a constant only in letter case is rejected with IllegalArgumentException.
		final ListOfCommands foundCommand = ListOfCommands.valueOf(command);
		final Supplier<AbstractCommand> commandInstanceCreator = foundCommand.getCommandInstanceCreator();

		// This RuntimeException is none of the declared exceptions; it passes through
		// Cli.runCommand and reaches the catch-all in Cli.main, which prints its message with
		// result code -99.
		if (commandInstanceCreator == null)
		{
			throw new RuntimeException("Command " + command + " undefined supplier");
		}

		final AbstractCommand abstractCommand = commandInstanceCreator.get();
		// initialize has to run before the command is used, because Cli reads its usage or sends
		// it to the server right after this method returns.
		abstractCommand.initialize(command, action, params, namedParameters, separator, auth);
		return abstractCommand;
	}
}
