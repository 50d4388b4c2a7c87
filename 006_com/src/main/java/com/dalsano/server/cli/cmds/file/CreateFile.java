/*
 * Uploads local files into an existing binary package on the server. processCreateFile first
 * checks every local path, then fetches the server's binaries tree through FileCmdUtils and
 * confirms the package. It then builds the server folder path and sends each file with a PUT_FILE
 * exchange, skipping names already present in the package. Failures are counted per file and
 * reported together in one trimmed message. initialize must run first so that action (the package
 * name), params (the local paths) and auth are set.
 */
package com.dalsano.server.cli.cmds.file;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * BOOM Command Line Interface<br>
 * 
 */
public class CreateFile extends AbstractCommand {

	public static final String CMD_CREATE_FILE = "CREATE_FILE";
	public static final String CMD_PUT_FILE = "PUT_FILE";
	public static final String COMMAND = CMD_CREATE_FILE;

	/**
	 * Strips quotes from each path in both the existence check and the upload loop, so both loops
	 * see the same file.
	 */
	private StrUtils strUtils = new StrUtils();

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
		usage += "\n\tDESCRIPTION\t"+ListOfCommands.CREATE_FILE.getDescription()+"\n";
		usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
		usage += "\n\tOPTION -cc\t\"BinaryPackage name\" (required)";
		usage += "\n\tARGUMENTS -a\tLocal file path (at least one argument must be specified)";
		usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc package01 -a myFile1.dat";
		return usage;
	}
	
	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
		try {
			return processCreateFile(action, params.toArray(new String[0]), is, os);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new CommandResult("Command execution has been interrupted", -99);
		}
	}
	
	protected CommandResult processCreateFile(String pkgName, String[] args, SDataInputStream is, SDataOutputStream os) throws IOException, CommandProcessingException, InterruptedException {

		StringBuilder output = new StringBuilder();

		if (pkgName == null || pkgName.length() == 0 || args == null || args.length < 1) {
			return new CommandResult("Incorrect parameters!", -1);
		}

		int res = 0;
		
		// All local files are checked before any server traffic, so one missing or unreadable path
		// aborts with -8 and nothing is uploaded.
		for(String arg : args) {
			File f = new File(strUtils.removeQuotes(arg));
			if (!f.exists() || !f.canRead()) {
				return new CommandResult("Local file not found or unreadable: " + arg, -8);
			}
		}
		
		GroupTreeObject binaries = FileCmdUtils.getBinaries(is, os, auth);
		if (binaries == null) {
			return new CommandResult("Error loading Packages!", -17);
		}
		if (!binaries.hasElements()) {
			return new CommandResult("No Package found on the server!", -17);
		}
		
		List<GroupTreeObject> pkgList = binaries.findGroups(pkgName, "pkg");
		if (pkgList.isEmpty()) {
			return new CommandResult("Package not found: " + pkgName, 1);
		}

		// Turns the package name into a server folder ending in "/": "pkg01" and "/pkg01/" both
		// become "srv/packages/pkg01/", while "srv/packages/pkg01" only gains the trailing slash.
		String path = pkgName;
		if (!path.startsWith("srv/packages/")) {
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			path = "srv/packages/" + path;
		} else if (!path.endsWith("/")){
			path = path + "/";
		} 

		// Only the first matching package is searched for existing files.
		GroupTreeObject pkg = pkgList.get(0);
		
		for(String arg : args) {
			String fileName = arg;
			fileName = strUtils.removeQuotes(fileName);

			File f = new File(fileName);
			// Matching uses the bare file name, so local directories are dropped:
			// "data/myFile1.dat" is checked and stored as "myFile1.dat".
			GroupTreeObject fileGTOL = pkg.getChild(f.getName(), "file");
			if (fileGTOL != null) {
				output.append("File does already exist in package '").append(pkgName).append("': ").append(f.getName()).append("\n");
				res++;
			} else {
			
				String srvPath = path + f.getName();
				// The exchange order for each file is the command, the server path, the file
				// contents, then one status string read back, where "T" means created.
				os.writeUTF(CMD_PUT_FILE);
				os.writeUTF(srvPath);
				FileInputStream fis = new FileInputStream(f);
				try {
					// The local stream is closed in finally even if writing fails, but the
					// exception still ends the whole command.
					os.writeFile(fis);
				} finally {
					fis.close();
				}
	
				String status = is.readUTF();
				if (status.equals("T")) {
					output.append("File created: ").append(srvPath).append("\n");
				} else {
					output.append("Cannot create server file ").append(srvPath).append("\n");
					res++;
				}
			}
		}

		// One failure leaves code 1, and two or more collapse to 2; for example, three files with
		// two rejected give 2.
		if (res > 1) {
			res = 2;
		}
		
		return new CommandResult(output.toString().trim(), res);
	}

}
