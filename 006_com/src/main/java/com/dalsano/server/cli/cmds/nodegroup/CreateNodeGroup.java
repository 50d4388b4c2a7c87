/*
 * Implements CREATE_NODEGROUP, which asks the server to add each node-group path given as an
 * argument and collects one line of text per path. For each path, executeCommand sends an NG_ADD
 * request with the normalized path and reads a single reply before moving on. This keeps requests
 * and replies paired on the streams.
 */
package com.dalsano.server.cli.cmds.nodegroup;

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

public class CreateNodeGroup extends AbstractCommand {


	public static final String COMMAND = "CREATE_NODEGROUP";

	@Override
	public void initialize(String cm, String ac, List<String> args, Map<String,String> namedParams, String adt, IServerAuth auth) {
		command = cm;
		action = ac;
		params = args;		
	}

	@Override
	public String getUsage() {
		String usage = "" + COMMAND + "\n";
		usage += "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -a <path> \n";
		usage +="\tDESCRIPTION\t"+ListOfCommands.CREATE_NODEGROUP.getDescription()+"\n";
		usage +="\t\t\tIf node group exists, nothing will be done \n"; 
		usage +="\t\t\tPaths should always be parsed without trailing slashes!\n";
		usage +="\tCOMMAND\t -c \"" + COMMAND + "\"\n";
		usage +="\tARGUMENTS\t -a \"path1\" -a \"path2\" ... (required)\n";
		usage +="\tEXAMPLES\t java -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -a /GroupA/GroupA1";
		return usage;
	}

	

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, 
			ParameterUsageException, InvalidInputException, CommandProcessingException {
		StringBuilder tmpMsg = new StringBuilder();
		// With no paths, the command fails before anything is written to the server.
		if (params.isEmpty()) {
			throw new ParameterUsageException("Missing Parameters");
		}
		for (String path : params) {
			os.writeUTF("NG_ADD");
			// Only the normalized form goes to the server; the message lines below show the path
			// as typed.
			os.writeUTF(NodeGroupUtils.normalizePath(path));
			// A reply of T counts as created. Any other reply adds a could-not-be-added line, and
			// the loop carries on with the remaining paths instead of stopping.
			if (is.readUTF().equals("T")) {
				tmpMsg.append("Created node group: ").append(path).append("\n");
			} else {
				tmpMsg.append(path).append(" could not be added.\n");
			}
		}
		// The text holds one line per input path, in argument order.
		return new CommandResult(tmpMsg.toString());
	}

}
