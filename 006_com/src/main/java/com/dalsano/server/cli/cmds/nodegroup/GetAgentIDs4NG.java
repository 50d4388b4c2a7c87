/*
 * Implements GETAGENTIDS4NG, which lists the agent IDs of the agents linked under one node group.
 * executeCommand first collects agent cards from the server, then fetches the node-group tree as
 * XML and parses it. It then finds the group named by the action and maps each agent link in that
 * group to a card's agent ID. Both fetches use the same stream pair, in this order, and any
 * failure after the action check is wrapped in a CommandProcessingException.
 */
package com.dalsano.server.cli.cmds.nodegroup;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.cmds.agt.AgentCardCmdUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GetAgentIDs4NG extends AbstractCommand {
	


	@Override
	public void initialize(String cm, String ac, List<String> args, Map<String,String> namedParams, String adt, IServerAuth auth) {
		command = cm;
		// Positional arguments are not kept; the node-group path comes only from the action (-cc).
		action = ac;
	}

	@Override
	public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, CommandProcessingException {
		if (action == null) {
			throw new UnknownActionException("No node group path was specified!",null);
		}

		StringBuilder tmpMsg = new StringBuilder();
		try {
			// The map is looked up below by each link's name. Links with no matching card are
			// dropped instead of being reported.
			Map<String, AbstractAgentCard> agentCards = AgentCardCmdUtils.splitExternalAgents(AgentCardCmdUtils.collectAgentCards(is,os),true,true);
			

			String xmlAsString = NodeGroupUtils.getXml(is, os);

			// convert XML string to InputStream

			GroupTreeObject nodeGroupTree = new XMLTree().parseXML(new ByteArrayInputStream(xmlAsString.getBytes()), true);

			String ngPath = action;

			// check path. if path ends with '/', remove it
			if (ngPath.endsWith("/")) {
				// Only one trailing slash is removed: /root/_Groups/A/ becomes /root/_Groups/A,
				// while A// becomes A/.
				ngPath = ngPath.substring(0, ngPath.length() - 1);
			}

			// search node group
			GroupTreeObject nodeGroup = nodeGroupTree.searchPath(ngPath, "");

			if (nodeGroup != null) {
				// Only elements whose type is agt, compared without regard to case, are
				// considered; each matching card adds its agent ID on its own line.
				nodeGroup.getElements().stream()
					.filter(gto -> "agt".equalsIgnoreCase(gto.getType()))
					.map(gtol -> agentCards.get(gtol.getName()))
					.filter(Objects::nonNull)
					.forEach(ac -> tmpMsg.append(ac.getAgentID()).append("\n"));
			
				// This fallback text appears when the group exists but no agt link matched a known
				// card.
				if (tmpMsg.isEmpty()) {
					tmpMsg.append("no agents found").append("\n");
				}
			} else {
				// A missing group is reported as normal output, not as an exception.
				tmpMsg.append("NodeGroup not found: ").append(ngPath);
			}
			
		} catch (Exception e) {
			throw new CommandProcessingException("An internal problem when running the command occurred.", e);
		}

		return new CommandResult(tmpMsg.toString());
	}

	@Override
	public String getUsage() {
		return "\n" + ListOfCommands.GETAGENTIDS4NG + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + ListOfCommands.GETAGENTIDS4NG + " -cc <ngpath>\n" + "\tDESCRIPTION\t" + 
			ListOfCommands.GETAGENTIDS4NG.getDescription() + "\n\tEXAMPLE:" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + ListOfCommands.GETAGENTIDS4NG +
			" -cc /root/_Groups/YourNodeGroup";
	}
}
