/*
 * Uploads files from the machine running the CLI into a package directory on the server.
 * executeCommand turns every -a argument into an array and hands it, with the action value as the
 * package name, to processUploadFileForce. That method first checks that all the local files can
 * be read, then sends each file in turn and reads one status string after each. The result code
 * counts the files the server refused.
 */
package com.dalsano.server.cli.cmds.file;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PutFile extends AbstractCommand {

	public static final String CMD_PUT_FILE = "PUT_FILE";

	public static final String COMMAND = CMD_PUT_FILE;

	@Override
	public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
		this.command = command;
		this.action = action;
		this.params = params;
	}

	@Override
	public String getUsage() {
		String usage = "\n" + CMD_PUT_FILE;
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + CMD_PUT_FILE + " -cc <packageName> -a <argument1>";
		usage += "\n\tDESCRIPTION\t" + ListOfCommands.PUT_FILE.getDescription();
		usage += "\n\t\t\tThe file has to be on the system the cli command is started from.\n";
		usage += "\n\tCOMMAND -c\t\"" + CMD_PUT_FILE + "\"";
		usage += "\n\tOPTION -cc\t\"BinaryPackage name\" (required)";
		usage += "\n\tARGUMENTS -a\tLocal file path (at least one argument must be specified)";
		usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + CMD_PUT_FILE + " -cc package01 -a myFile1.dat";
		return usage;
	}

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException,
	        InvalidInputException, CommandProcessingException {
		String[] files = new String[params.size()];
		files = params.toArray(files);

		return processUploadFileForce(action, files, is, os);
	}

	/**
	 * Returns -1 if the package name is missing or empty or no files are given, and -8 naming the
	 * first unreadable file. Otherwise it returns the number of refused uploads, which is 0 when
	 * all succeed.
	 */
	protected CommandResult processUploadFileForce(String pkgName, String[] args, SDataInputStream is, SDataOutputStream os) throws IOException {
		String path;
		File f;
		FileInputStream fis;
		String status;

		if (pkgName == null || pkgName.length() == 0 || args == null || args.length < 1) {
			return new CommandResult("Incorrect parameters!", -1);
		}

		int res = 0;
		StringBuilder output = new StringBuilder();

		// check for files
		for (String arg : args)
			if (!(f = new File(arg)).exists() || !f.canRead()) {
				// Every file is checked before the first upload, so one bad path aborts the
				// command with nothing sent.
				return new CommandResult("Local file not found or unreadable: " + arg, -8);
			}

		// upload files
		StringBuilder pkgNameBuilder = new StringBuilder(pkgName);

		for (String arg : args) {
			f = new File(arg);

			String pkg = pkgNameBuilder.toString();
			// A name without the prefix loses one leading slash and gains a trailing one, so
			// "/package01" and myFile1.dat give "srv/packages/package01/myFile1.dat". A name that
			// already has the prefix is used as given, and the builder gets its slash appended
			// only once.
			if (!pkg.startsWith("srv/packages/")) {
				if (pkg.startsWith("/")) {
					pkg = pkg.substring(1);
				}
				if (!pkg.endsWith("/")) {
					pkg += "/";
				}
				path = "srv/packages/" + pkg + f.getName();
			} else {
				if (!pkgNameBuilder.toString().endsWith("/")) {
					pkgNameBuilder.append("/");
				}
				path = pkgNameBuilder + f.getName();
			}

			// Each file is sent as the command marker, the server path, then its bytes. The input
			// stream is closed in finally even if the write throws, and then one status is read
			// back.
			os.writeUTF(CMD_PUT_FILE);
			// path to the file on server
			os.writeUTF(path);
			// data
			fis = new FileInputStream(f);
			try {
				os.writeFile(fis);
			} finally {
				fis.close();
			}

			status = is.readUTF();
			// Response of the server
			if (status.equals("T")) {
				output.append("File uploaded: ").append(path).append("\n");
			} else {
				output.append("Cannot create server file ").append(path).append("\n");
				// With three files of which one is refused, the code is 1 and the output lists two
				// uploads and one failure.
				res++;
			}
		}
		pkgName = pkgNameBuilder.toString();
		// trim drops the newline after the last entry.
		return new CommandResult(output.toString().trim(), res);
	}

}
