/*
 * Asks the server to have an agent send a file back, so that it lands on the machine the server
 * runs on. executeCommand checks that there are exactly two path arguments and passes the action
 * value as the agent ID to getAgentFile. getAgentFile writes one request on the output stream,
 * waits briefly, then reads the replies and turns them into a text and result code. A first reply
 * of "F" makes it look up agent cards over the same streams to pick the error code; any other
 * reply is the action's output, followed by a status string.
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

public class GetFileFromAgent extends AbstractCommand {

	public static final String CMD_BOOM_AGENT_GETFILE = "BOOM_AGENT_GETFILE";
	public static final String CMD_ACTION = "ACTION";
	public static final String COMMAND = CMD_BOOM_AGENT_GETFILE;

	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
		this.command = command;
		this.action = action;
		this.params = params;
	}

	@Override
	public String getUsage() {
		String usage = "\n" + CMD_BOOM_AGENT_GETFILE;
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + CMD_BOOM_AGENT_GETFILE
		        + " -cc <AgentID> -a <localFilePath> -a <remoteFilePath>";
		usage += "\n\tDESCRIPTION\t" + ListOfCommands.BOOM_AGENT_GETFILE.getDescription();
		usage += "\n\t\t\tThe file will be downloaded to the system the server is running on\n";
		usage += "\n\tCOMMAND -c\t\"" + CMD_BOOM_AGENT_GETFILE + "\"";
		usage += "\n\tOPTION -cc\t\"AgentID\" (required)";
		usage += "\n\tARGUMENTS -a\t\"localFilePath\" -a\t\"remoteFilePath\" (required)";
		return usage;
	}

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException,
	        InvalidInputException, CommandProcessingException {
		// The first argument is the local path and the second the remote path; any other count
		// returns code -1 before anything is written to the server.
		if (params.size() != 2) {
			return new CommandResult("Incorrect parameters!", -1);
		}

		try {
			// The -cc value arrives as action and is used as the agent ID.
			return getAgentFile(is, os, params.get(0), params.get(1), action);
		} catch (IllegalAccessException e) {
			// Both reflection exceptions raised during agent card handling are reported as code
			// -16.
			throw new CommandProcessingException("Could not process command", e, -16);
		} catch (InstantiationException e) {
			throw new CommandProcessingException("Could not process command", e, -16);
		}
	}

	/**
	 * Returns 0 on success, 1 if the agent reports a missing remote file, -15 for an existing
	 * local file, -14 for a failed action, -7 or -14 after an "F" reply, and throws with -99 if
	 * the wait is interrupted.
	 */
	@SuppressWarnings("boxing")
	protected static CommandResult getAgentFile(SDataInputStream is, SDataOutputStream os, String localFile, String remoteFile, String agentsID)
	        throws IOException, IllegalAccessException, InstantiationException, CommandProcessingException {

		int res = 0;
		String output = "";

		os.writeUTF(CMD_ACTION);

		UUID uuid = UUID.randomUUID();

		os.writeUTF(uuid.toString());
		// The remote path is quoted before the local one, the reverse of the parameter order;
		// remote /opt/a.log and local /tmp/a.log give BOOM_AGENT_GETFILE "/opt/a.log"
		// "/tmp/a.log".
		os.writeUTF(CMD_BOOM_AGENT_GETFILE + " \"" + remoteFile + "\" \"" + localFile + "\"");

		os.writeUTF(agentsID);

		// The request is written in a fixed order: marker, request UUID, command line, agent ID,
		// then this int.
		os.writeInt(600);

		try {
			// A fixed half-second pause comes before the first read; on interrupt the flag is
			// restored before failing.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CommandProcessingException("Wait has been interrupted", e, -99);
		}

		String text = is.readUTF();

		// "F" means the action was not run; the agent cards are collected and filtered, and the ID
		// is looked up. A lookup code of 0 gives -14 with an error line, and any other code gives
		// -7.
		if ("F".equals(text)) {
			Map<String, AbstractAgentCard> collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(AgentCardCmdUtils.collectAgentCards(is, os),
			        true, false);
			CommandResult checkResult = AgentCardCmdUtils.getAgentsByID(collectedAgentCards, new String[] { agentsID }, is, os);
			output += checkResult.getOutput() + "\n";

			if (checkResult.getCode() == 0) {
				res = -14;
				output += "Error running Action " + CMD_BOOM_AGENT_GETFILE + "\n";
			} else {
				res = -7;
			}

			return new CommandResult(output, res);
		}

		// When the first reply is not "F", it is the action's output text and this second string
		// carries the status.
		String okay = is.readUTF();

		if (okay.equals("T")) {
			output += "Action finished. " + CMD_BOOM_AGENT_GETFILE + "\n";

			// These are substring checks, so the first match wins; output matching neither keeps
			// code 0.
			if (text.contains("Remote file not found")) {
				res = 1;
			} else if (text.contains("Local file already exist")) {
				res = -15;
			}
			// outputs the result
			output += text + "\n";
		} else {
			// Any status other than "T" gives -14, and the agent's text is still shown.
			output += "Error running Action " + CMD_BOOM_AGENT_GETFILE + "\n";
			output += text + "\n";
			res = -14;
		}

		return new CommandResult(output, res);
	}
}
