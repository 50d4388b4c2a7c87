/*
 * Removes a folder on the server by handing the action string, used as the folder path, and the
 * credentials to ScDeleteFolder, then running its exchange directly over the given streams.
 * Success and failure are read back from that object once runDirect returns. A failure carries the
 * object's result text with code -99. initialize must be called first so that action and auth are
 * set.
 */
package com.dalsano.server.cli.cmds.file;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScDeleteFolder;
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
public class DeleteFolder extends AbstractCommand {
	
	public static final String CMD_DELETE_FOLDER = "DELETE_FOLDER";
	public static final String COMMAND = CMD_DELETE_FOLDER;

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
		String usage = COMMAND;
		usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c "+COMMAND+" [-cc <folderpath> ]";
		usage += "\n\tDESCRIPTION\t"+ListOfCommands.DELETE_FOLDER.getDescription()+"\n";
		usage += "\n\t\t\tPath must relative be to server root";
		usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
		usage += "\n\tOPTION -cc\t\"folder\"";
		usage += "\n\tEXAMPLE\t ";
		usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc srv/packages/testfolder";
		return usage;
	}
	
	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
		int res = 0;
		String output = "";
		// The path is passed on unchanged, with no "srv/packages/" prefix added as the file
		// commands do.
		ScDeleteFolder sc = new ScDeleteFolder(auth, action);
		try {
			sc.runDirect(is, os);
			// The outcome is read from sc only after runDirect has returned.
			if (sc.isSuccess()) {
				output += "Successfully deleted folder: "+action+"\n";
			} else {
				// On failure the message shows the server-side result object rather than the
				// requested path.
				output += "Failed to delete folder: "+sc.getResultObject()+"\n";
				res = -99;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Replaces any partial output so only the interruption is reported, with code -99.
			output = "Command execution has been interrupted";
			res = -99;
		}
		return new CommandResult(output.trim(), res);
	}

}
