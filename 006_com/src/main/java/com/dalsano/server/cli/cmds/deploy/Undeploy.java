/*
 * Sends an undeploy request for objects on one agent by forwarding the command name, the action
 * string (the agent id) and the -a arguments to DeploymentHelper.deploy. That helper does the
 * exchange over the given streams and builds the result. initialize must be called first so these
 * fields and the credentials are in place. Instantiation, access and interruption failures become
 * result code -99 instead of propagating.
 */
package com.dalsano.server.cli.cmds.deploy;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * BOOM Command Line Interface<br>
 * 
 */
public class Undeploy extends AbstractCommand {

	public static final String CMD_UNDEPLOY = "UNDEPLOY";
	public static final String COMMAND = CMD_UNDEPLOY;

	/**
	 * Credentials passed straight through to DeploymentHelper.deploy.
	 */
	private IServerAuth auth;
	
	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters,
			String separator, IServerAuth auth) {
		this.command = command;
		this.action = action;
		this.params = params;
		this.auth = auth;
	}
	
	@Override
	public String getUsage() {
		String usage = "\n" + COMMAND;
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND
		+ " -cc <Agent_ID> -a <type> -a <name> [-a <argument3>] [-a <argument4>]...";
		usage += "\n\tDESCRIPTION\t"+ListOfCommands.UNDEPLOY.getDescription()+"\n";
		usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
		usage += "\n\tOPTION -cc\tAgent_ID (required)";
		// Arguments are read as type/name pairs, so the example's four values "asn BOOM mon
		// BOOM_Ping" name two objects.
		usage += "\n\tARGUMENTS -a\tPair of 2 arguments:";
		usage += "\n\t\t\tThe first two arguments are required!";
		usage += "\n\t\t\t1.arg - object type (available types are mon|msg|asn|pkg";
		usage += "\n\t\t\t2.arg - object name";
		usage += "\n\tEXAMPLES\tUndeploy Assignment and Policy from the given Agent:";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc 6ff38d81-9e79-4cb6-9571-a7e2622f3297 -a asn -a BOOM -a mon -a BOOM_Ping";
		return usage;
	}
	
	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
		try {
			// The command string received in initialize, not the COMMAND constant, is what the
			// helper gets, and params become a plain array with no pair-count check done here.
			return DeploymentHelper.deploy(command, action, params.toArray(new String[0]), is, os, auth);
		} catch (IllegalAccessException | InstantiationException e) {
			return new CommandResult("Could not get agent cards", -99);
		} catch (InterruptedException e) {
			// Re-setting the interrupt flag keeps the interruption visible to the caller after it
			// has been reported as -99.
			Thread.currentThread().interrupt();
			return new CommandResult("Command execution has been interrupted", -99);
		}
	}

}
