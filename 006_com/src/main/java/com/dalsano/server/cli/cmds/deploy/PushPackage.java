/*
 * Asks the server to push one binary package out: it first confirms the package exists in the
 * server's binaries tree, then sends a master update sync request naming it. executeCommand passes
 * the stored action string as the package name to processPushPackage, which talks to the server
 * over the given data streams. initialize must run first so that action and auth are set. Negative
 * codes mark bad input or loading failures, 1 marks an unknown package and 2 a non-"T" server
 * status.
 */
package com.dalsano.server.cli.cmds.deploy;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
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
public class PushPackage extends AbstractCommand {
	
	/**
	 * Command word written first in the sync request; the action line and the "*" line follow it.
	 */
	public static final String CMD_TRIGGER_MASTER_UPDATE_SYNC = "TRIGGER_MASTER_UPDATE_SYNC";
	public static final String CMD_PUSH_PACKAGE = "PUSH_PACKAGE";
	public static final String ACT_UPD_BINARIES = "UPD_BINARIES";
	public static final String COMMAND = CMD_PUSH_PACKAGE;
	
	/**
	 * Credentials handed to DeploymentHelper when the binaries tree is fetched.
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
		+ " -cc <packageName>";
		usage += "\n\tDESCRIPTION\t"+ListOfCommands.PUSH_PACKAGE.getDescription()+"\n";
		usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
		usage += "\n\tOPTION -cc\t\"BinaryPackage name\" (required)";
		usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc package01";
		return usage;
	}
	
	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
		try {
			// The action field, not params, carries the package name here; params are not read by
			// this command.
			return processPushPackage(action, is, os);
		} catch (InterruptedException e) {
			// Re-setting the interrupt flag keeps the interruption visible to callers after it has
			// been turned into code -99.
			Thread.currentThread().interrupt();
			return new CommandResult("Could not get packages", -99);
		}
	}
	
	protected CommandResult processPushPackage(String pkgName, SDataInputStream is, SDataOutputStream os) throws IOException, CommandProcessingException, InterruptedException {

		if (pkgName == null || pkgName.length() == 0) {
			return new CommandResult("Incorrect parameters!", -1);
		}
		
		int res = 0;
		String output = "";
		
		// The package is checked locally against the tree before any update request goes out, so
		// an unknown name ends with code 1 and no sync is triggered.
		GroupTreeObject binaries = DeploymentHelper.getBinaries(is, os, auth);
		if (binaries == null) {
			return new CommandResult("Error loading Packages!", -17);
		}
		if (!binaries.hasElements()) {
			return new CommandResult("No Package found on the server!", -17);
		}
		
		// Only groups of type "pkg" count, and any number of matches is accepted, because only the
		// name itself is sent.
		List<GroupTreeObject> pkgList = binaries.findGroups(pkgName, "pkg");
		if (pkgList.isEmpty()) {
			return new CommandResult("Package not found: " + pkgName, 1);
		}

		// Three UTF strings go out in this order: the command, "UPD_BINARIES <pkgName>" as one
		// space-separated line, then "*". The reply is read as result text first and status
		// second, so swapping the two reads would misread the response.
		os.writeUTF(CMD_TRIGGER_MASTER_UPDATE_SYNC);
		os.writeUTF(ACT_UPD_BINARIES + " " + pkgName);
		os.writeUTF("*");
		String resultOut = is.readUTF();
		String status = is.readUTF();
		
		if ("T".equals(status)) {
			// A "T" status with empty text still gives code 0, but the output reports that no
			// slaves are connected.
			if (resultOut.equals("")) {
				output = output + "Empty server response. There are no slaves connected to the server.";
			} else {
				output = output + resultOut + "\n";
			}
		} else {
			output = output + resultOut + "\n";
			res = 2;
		}
		
		return new CommandResult(output, res);
	}

}
