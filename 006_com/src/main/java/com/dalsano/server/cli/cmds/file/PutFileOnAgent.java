/*
 * Asks the server to copy a file from the server host onto an agent. executeCommand needs exactly
 * a local path and a remote path and passes the action value as the agent ID to putAgentFile.
 * putAgentFile writes the request, waits half a second and reads the replies. A first reply of "F"
 * triggers an agent-card lookup that picks -14 or -7. Otherwise a second status string decides
 * between finished and failed, and a finished copy is still checked for a failure marker in its
 * output.
 */
package com.dalsano.server.cli.cmds.file;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.cmds.agt.AgentCardCmdUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PutFileOnAgent extends AbstractCommand {

	public static final String CMD_BOOM_AGENT_PUTFILE = "BOOM_AGENT_PUTFILE";
	public static final String COMMAND = CMD_BOOM_AGENT_PUTFILE;
	public static final String CMD_ACTION = "ACTION";

	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
		// Only command, action and params are kept; the other arguments are ignored.
		this.command = command;
		this.action = action;
		this.params = params;
	}

	@Override
	public String getUsage() {
		String usage = "\n" + CMD_BOOM_AGENT_PUTFILE;
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + CMD_BOOM_AGENT_PUTFILE
		        + " -cc <AgentID> -a <localFilePath> -a <remoteFilePath>";
		usage += "\n\tDESCRIPTION\t" + ListOfCommands.BOOM_AGENT_PUTFILE.getDescription();
		usage += "\n\t\t\tThe file has to be on the system the server is running on. \n";
		usage += "\n\tCOMMAND -c\t\"" + CMD_BOOM_AGENT_PUTFILE + "\"";
		usage += "\n\tOPTION -cc\t\"AgentID\" (required)";
		usage += "\n\tARGUMENTS -a\t\"localFilePath\" -a\t\"remoteFilePath\" (required)";
		usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + CMD_BOOM_AGENT_PUTFILE
		        + " -cc \"8c5a4152-6928-4846-9e20-8ded4230589b\" -a \"/tmp/agent.conf\" -a \"/opt/agent.conf\"";
		return usage;
	}

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException,
	        InvalidInputException, CommandProcessingException {
		// params hold the local path first and the remote path second; any other count returns -1
		// without writing to the server.
		if (params.size() != 2) {
			return new CommandResult("Incorrect parameters!", -1);
		}

		try {
			// The -cc value arrives as action and serves as the target agent ID.
			return putAgentFile(is, os, params.get(0), params.get(1), action);
		} catch (IllegalAccessException e) {
			// Reflection exceptions from the agent-card lookup surface as code -16.
			throw new CommandProcessingException("Could not process command", e, -16);
		} catch (InstantiationException e) {
			throw new CommandProcessingException("Could not process command", e, -16);
		}
	}

	/**
	 * Returns 0 on a successful copy, -14 for a failed copy or action, -7 or -14 after an "F"
	 * reply, and throws with -99 if the wait fails.
	 */
	@SuppressWarnings("boxing")
	protected CommandResult putAgentFile(SDataInputStream is, SDataOutputStream os, String localFile, String remoteFile, String agentsID)
	        throws IOException, CommandProcessingException, IllegalAccessException, InstantiationException {

		int res = 0;
		String output = "";

		os.writeUTF(CMD_ACTION);

		UUID uuid = UUID.randomUUID();

		os
		        .writeUTF(uuid.toString());
		// Here the local path comes before the remote one; /tmp/agent.conf and /opt/agent.conf
		// give BOOM_AGENT_PUTFILE "/tmp/agent.conf" "/opt/agent.conf".
		os.writeUTF(CMD_BOOM_AGENT_PUTFILE + " \"" + localFile + "\" \"" + remoteFile + "\"");

		os
		        .writeUTF(agentsID);

		// This int completes the request after the agent ID, matching the field order used by the
		// get command.
		os.writeInt(600);

		try {
			Thread.sleep(500);
		} catch (Throwable e) {
			// Any Throwable during the pause sets the interrupt flag and ends the command with
			// -99.
			Thread.currentThread().interrupt();
			throw new CommandProcessingException("Wait has been interrupted", e, -99);
		}

		String text = is.readUTF();

		// "F" means the action did not run. The agent cards are fetched and the ID is looked up; a
		// lookup code of 0 gives -14 with an error line, and any other code gives -7.
		if ("F".equals(text)) {
			Map<String, AbstractAgentCard> collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(AgentCardCmdUtils.collectAgentCards(is, os),
			        true, false);
			CommandResult checkResult = AgentCardCmdUtils.getAgentsByID(collectedAgentCards, new String[] { agentsID }, is, os);
			output += checkResult.getOutput() + "\n";

			if (checkResult.getCode() == 0) {
				res = -14;
				output += "Error running Action " + CMD_BOOM_AGENT_PUTFILE + "\n";
			} else {
				res = -7;
			}

			return new CommandResult(output, res);
		}

		// If the first reply was not "F", it is the copy output, and this string is the run
		// status.
		String okay = is.readUTF();

		if (okay.equals("T")) {
			output += "Action finished. " + CMD_BOOM_AGENT_PUTFILE + "\n";

			// check if copy was succeeded
			if (text.contains("Result = FAILED")) {
				// "T" only says the action ran; "Result = FAILED" anywhere in the output turns the
				// code into -14, while the output is still appended.
				res = -14;
			}
			// outputs the result of copy
			output += text + "\n";
		} else {
			output += "Error running Action " + CMD_BOOM_AGENT_PUTFILE + "\n";
			output += text + "\n";
			// A status other than "T" always gives -14, and the returned text holds both the error
			// line and the agent's output.
			res = -14;
		}

		return new CommandResult(output, res);
	}
}
