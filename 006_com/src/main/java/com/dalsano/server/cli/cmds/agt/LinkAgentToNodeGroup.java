/*
 * Links one or more existing agents, given by ID as parameters, to the node group whose path is
 * given as the action. It first collects all agent cards to check each ID. It then sends a
 * separate link request over the output stream for every ID and reads the server's one-word answer
 * before moving on.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.cmds.nodegroup.NodeGroupUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LinkAgentToNodeGroup extends AbstractCommand {

    public static final String COMMAND = "LINK_AGENT";

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }

    @Override
    public String getUsage() {
        String usage = COMMAND + "\n";
        usage += "\tjava -jar boom_cli.jar -f <conffile> -c LINK_AGENT -cc <path> -a <agentId1> -a <agentId2> ...\n";
        usage += "\tDESCRIPTION\t" + ListOfCommands.LINK_AGENT.getDescription() + "\n";
        usage += "\tCOMMAND -c \"" + COMMAND + "\"\n";
        usage += "\tEXAMPLES java -jar boom_cli.jar -f boom_cli.cfg -c LINK_AGENT -cc \"/root/_Groups/GroupA/GroupA1\" -a 8c5a4152-6928-4846-9e20-8ded4230589b";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {

        if (action == null) {
            throw new UnknownActionException("No action was parsed!", null);
        }

        if (params.isEmpty()) {
            throw new ParameterUsageException("Missing Parameters", params);
        }

        StringBuilder tmpMsg = new StringBuilder();
        try {
            // Get the AgentId list and ensure that all parsed agentIDs exist
            Map<String, AbstractAgentCard> collectedAgents = AgentCardCmdUtils.collectAgentCards(is, os);

            // Checking and linking happen per ID in turn, so an unknown ID later in the list
            // throws after the earlier IDs have already been linked.
            for (String agentID : params) {
                if (!collectedAgents.containsKey(agentID)) {
                    throw new CommandProcessingException("AgentID " + agentID + " does not exist.");
                }

                os.writeUTF("NG_LINKAGENT");
                // The action path goes through NodeGroupUtils.normalizePath, the same helper the
                // unlink command uses on the paths it sends.
                os.writeUTF(NodeGroupUtils.normalizePath(this.action));

                // Each request announces a count of one and carries a single ID, which keeps one
                // request for each answer read below.
                os.writeInt(1);
                os.writeUTF(agentID);

                // The success line is appended before the answer is read; if the answer is not T,
                // the exception discards the whole message.
                tmpMsg.append("Successfully linked Agent: ").append(agentID).append("\n");

                // read -- indication that it was a successful call; the server answers each request
                if (!is.readUTF().equals("T")) {
                    throw new CommandProcessingException("The server could not link all the agents!");
                }
            }

            return new CommandResult(tmpMsg.toString());

        } catch (CommandProcessingException e) {
            // This exception is caught on its own so its message survives, instead of being
            // replaced by the general text in the handler below.
            throw new CommandProcessingException(e.getMessage(), e);
        } catch (Exception e) {
            throw new CommandProcessingException("There was a problem when executing the collection of agent cards.", e);
        }
    }
}
