/*
 * Unlinks agents from node groups, each named by a full path ending in the agent ID and given as
 * parameters, with no action. It runs the GETNODEGROUPS command with listagentpaths on the same
 * streams to get every known agent path, then checks all given paths against that list. It then
 * sends them together in one NG_UNLINKAGENT request and reads one answer for the whole batch.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.CliCommandFactory;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.cmds.nodegroup.NodeGroupUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UnLinkAgentToNodeGroup extends AbstractCommand {

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters,
                           String separator, IServerAuth auth) {
        this.command =  command;
        this.action = action;
        this.params = params;
    }

    @Override
    public String getUsage() {
        // The header comes from the command field, so it reads null until initialize has run.
        String usage = command + "\n";
        usage += "\tjava -jar boom_cli.jar -f <conffile> -c UNLINK_AGENT -a <PathagentId1> -a <PathagentId2> ...\n";
        usage += "\tDESCRIPTION\t" + ListOfCommands.UNLINK_AGENT.getDescription() + "\n";
        usage += "\tCOMMAND -c \"UNLINK_AGENT\"\n";
        usage += "\tEXAMPLES java -jar boom_cli.jar -f boom_cli.cfg -c UNLINK_AGENT -a /root/_Groups/TestGroup/8c5a4152-6928-4846-9e20-8ded4230589b";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException,
            IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        // Unlike the link command, the group is part of each path, so an action is refused rather
        // than ignored.
        if (action != null) {
            throw new UnknownActionException("Unrequired action was parsed!", action);
        } else if (params.isEmpty()) {
            throw new ParameterUsageException("Missing Parameters", params);
        }

        try {

            // Get the agent path list and ensure that all parsed paths exist
            CliCommandFactory fact = new CliCommandFactory();
            AbstractCommand allAgentPaths = fact.getCommand("GETNODEGROUPS", "listagentpaths", Collections.emptyList(), null, "\t", null);
            // The listing holds one path per line, and splitting on newlines gives the list that
            // the membership test below runs against.
            List<String> allAgentPathsArray = Arrays.asList(allAgentPaths.executeCommand(is,os).getOutput().split("\n"));
            StringBuilder tmpMsg = new StringBuilder();

            for (String path : params) {
                // Lookup uses the normalized path, so the listing entries must be in that same
                // normalized form to match.
                if (!allAgentPathsArray.contains(NodeGroupUtils.normalizePath(path))) {
                    throw new CommandProcessingException("Agent with path " + path + " does not exist.");
                }
            }

            // Every path is validated before the header and the path count are written, so an
            // unknown path throws before anything of this request is on the stream.
            os.writeUTF("NG_UNLINKAGENT");
            // The count tells the server how many paths follow, so it has to equal the number of
            // writeUTF calls in the loop below.
            os.writeInt(params.size());

            for (String path : params) {
                // The normalized form is sent, the same that was looked up above.
                String ngPath = NodeGroupUtils.normalizePath(path);
                os.writeUTF(ngPath);

                // These lines are built before the answer arrives and are only returned when the
                // server answers T.
                tmpMsg.append("Successfully unlinked Agents: ").append(ngPath).append("\n");
            }

            // read -- indication that it was a successful call
            if (!is.readUTF().equals("T")) {
                throw new CommandProcessingException("The server could not unlink all the agents!");
            }
            return new CommandResult(tmpMsg.toString());
        } catch (Exception e) {
            // Every failure, including those thrown just above, is rewrapped with the original
            // message as its text and the original exception as its cause.
            throw new CommandProcessingException(e.getMessage(), e);
        }
    }
}
