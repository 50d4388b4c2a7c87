/*
 * Deletes files from a binary package on the server. processDeleteFile turns each argument into
 * two forms. The first is a tree path under "/root/Packages/", used to look the file up in the
 * binaries tree loaded by FileCmdUtils. The second is a server path under "srv/packages/", sent
 * with the DELETE_FILE request. Files missing from the tree count as failures without a server
 * call, and the action string set in initialize serves as the package for relative arguments.
 */
package com.dalsano.server.cli.cmds.file;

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
public class DeleteFile extends AbstractCommand {

	public static final String CMD_DELETE_FILE = "DELETE_FILE";
	public static final String COMMAND = CMD_DELETE_FILE;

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
		+ " -cc <packageName> -a <argument1>";
		usage += "\n\tDESCRIPTION\t"+ListOfCommands.DELETE_FILE.getDescription()+"\n";
		usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
		usage += "\n\tOPTION -cc\t\"BinaryPackage name\" (required)";
		usage += "\n\tARGUMENTS -a\tFile path (at least one argument must be specified)";
		usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc package01 -a myFile1.dat";
		return usage;
	}
	
	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
		try {
			return processDeleteFile(action, params.toArray(new String[0]), is, os);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new CommandResult("Command execution has been interrupted", -99);
		}
	}

	protected CommandResult processDeleteFile(String action, String[] args, SDataInputStream is, SDataOutputStream os) throws IOException, CommandProcessingException, InterruptedException {
		int res = 0;
		StringBuilder output = new StringBuilder();
		String path;
		String[] pathes;
		GroupTreeObject binaries;
		GroupTreeObject gto;

		if (args == null || args.length < 1) {
			return new CommandResult("Incorrect parameters!", -1);
		}

		// With action "pkg01", "/a.dat" becomes tree path "/root/Packages/pkg01/a.dat" and server
		// path "srv/packages/pkg01/a.dat". "srv/packages/pkg02/b.dat" keeps its server path and
		// maps to "/root/Packages/pkg02/b.dat", so a full path can reach another package.
		pathes = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("/")) {
				// Only one leading slash is removed, and the args array is rewritten in place,
				// then sent as it stands.
				args[i] = args[i].substring(1);
			}
			pathes[i] = args[i].startsWith("srv/packages/")
					? "/root/Packages/" + args[i].substring("srv/packages/".length())
					: "/root/Packages/" + action + "/" + args[i];
			if (!args[i].startsWith("srv/packages/")) {
				args[i] = "srv/packages/" + action + "/" + args[i];
			}
		}

		// The tree is loaded once and reused for every lookup, so deletions made earlier in this
		// run are not reflected in it.
		binaries = FileCmdUtils.getBinaries(is, os, auth);
		if (binaries == null) {
			return new CommandResult("Error loading Packages!", -17);
		} else if (!binaries.hasElements()) {
			return new CommandResult("No Package found on the server!", -17);
		}
		
		for (int i = 0; i < args.length; i++) {
			path = pathes[i];
			gto = binaries.searchPath(path, "file");
			if (gto != null) {
				// Each request is one command line and one path, answered by a single status
				// string where "T" means deleted.
				os.writeUTF(CMD_DELETE_FILE);
				os.writeUTF(args[i]);
				String status = is.readUTF();
				if (!status.equals("T")) {
					res++;
					// Messages drop the "/root/Packages/" prefix and show paths such as
					// "pkg01/a.dat".
					output.append("Error deleting file: ").append(path.replace("/root/Packages/", "")).append("\n");
				} else {
					output.append("File deleted: ").append(path.replace("/root/Packages/", "")).append("\n");
				}
			} else {
				res++;
				output.append("File not found: ").append(path.replace("/root/Packages/", "")).append("\n");
			}
		}

		// One failure gives code 1, and two or more give 2.
		if (res > 1) {
			res = 2;
		}
		return new CommandResult(output.toString().trim(), res);
	}

}
