/*
 * Implements GETAGENTNODEGROUPS, which lists the node groups that hold a link to a given agent ID.
 * executeCommand fetches the node-group tree as XML from the server and parses it. It then
 * collects the links of type agt for the ID in the action and prints each link's parent path on
 * its own line.
 */
package com.dalsano.server.cli.cmds.nodegroup;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

public class GetAgentNodeGroups extends AbstractCommand {


	@Override
	public void initialize(String cm, String ac, List<String> args, Map<String,String> namedParams, String adt, IServerAuth auth) {
		command = cm;
		action = ac;
	}

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, CommandProcessingException {
		// The agent ID comes from the action (-cc). Without it, the command fails before any
		// server traffic.
		if (action == null) {
			throw new UnknownActionException("No agent ID was specified!",null);
		}

		StringBuilder tmpMsg = new StringBuilder();

		try {
			String xmlAsString = NodeGroupUtils.getXml(is, os);

			// convert XML string to InputStream

			GroupTreeObject nodeGroupTree = new XMLTree().parseXML(new ByteArrayInputStream(xmlAsString.getBytes()), true);

            // Each returned link adds one line with its parent path, in the order the list gives
            // them.
            List<GroupTreeObject> foundLinks = nodeGroupTree.findAllGTOL(action, "agt");
            
            if (!foundLinks.isEmpty()) {
            	foundLinks.forEach(gtol -> tmpMsg.append(gtol.getParentPath()).append("\n"));
            } else {
            	// Finding no links is reported as ordinary result text, not as an error.
            	tmpMsg.append("No node groups found for agent ID: ").append(action).append("\n");
            }



		} catch (Exception e) {
			// Stream, parsing and lookup failures are all wrapped in one
			// CommandProcessingException, with the cause attached.
			throw new CommandProcessingException("An internal problem when running the command occurred.", e);
		}

		return new CommandResult(tmpMsg.toString());
	}

	@Override
	public String getUsage() {
		return "\n" + ListOfCommands.GETAGENTNODEGROUPS + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + ListOfCommands.GETAGENTNODEGROUPS + " -cc <agentId>\n" + "\tDESCRIPTION\t" + 
			ListOfCommands.GETAGENTNODEGROUPS.getDescription() + "\n\tEXAMPLE:" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + ListOfCommands.GETAGENTNODEGROUPS +
			" -cc 6ff38d81-9e79-4cb6-9571-a7e2622f3297";
	}
}
