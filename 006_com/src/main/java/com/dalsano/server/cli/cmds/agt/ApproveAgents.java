/*
 * Approves agents by ID. After checking that there is no action and at least one ID, it fetches
 * all agent cards from the server and matches each given ID against them. Each found card is
 * marked approved and its agent ID collected, while each unknown ID adds a warning line. Only if
 * at least one ID was found is a single ScJobApproveAgents job sent over the same streams, using
 * the auth stored by initialize. initialize must therefore run before executeCommand.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScJobApproveAgents;
import com.britevio.shared.AbstractAgentCard;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Command class that implements command to approve agents by their IDs.
 */
public class ApproveAgents extends AbstractCommand {

    /**
     * Both constants hold the same command name.
     */
    public static final String CMD_APPROVE_AGENTS = "APPROVE_AGENT";
    public static final String COMMAND = "APPROVE_AGENT";
    private IServerAuth auth;

    /**
     * Named parameters and the separator are ignored, because this command uses only positional
     * agent IDs.
     */
    @Override
    public void initialize(final String command, final String action,
                           final List<String> params, final Map<String, String> namedParameters,
                           final String separator, final IServerAuth auth
    ) {
        this.command = command;
        this.action = action;
        this.params = params;
        this.auth = auth;
    }


    /**
     * The usage text shows one -a argument per agent ID, repeated for several agents.
     */
    @Override
    public String getUsage() {
        String output = "\n" + COMMAND;
        output += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -a <id> " +
                "-a <id> ... ";
        output += "\n\tDESCRIPTION\t" + ListOfCommands.APPROVE_AGENT.getDescription();
        output += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        output += "\n\tARGUMENTS -a\t\"AgentID\" -a\t\"AgentID\" ... (at least one line is " +
                "required)";
        output += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND +
                " -a \"125a4152-6928-4846-9e20-8ded4230589b\"";
        return output;
    }

    @Override
    public CommandResult executeCommand(final SDataInputStream is, final SDataOutputStream os)
            throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        StringBuilder output = new StringBuilder();

        // This command takes no action.
        if (this.action != null) {
            // Any action at all is rejected, not just an unknown one.
            throw new UnknownActionException("Unrequired action was parsed!", this.action);
        }

        // At least one agent ID is required.
        if (this.params == null || this.params.isEmpty()) {
            throw new ParameterUsageException("Missing Parameters");
        }
        try {

            // The map is keyed by getID, so the given IDs are matched against those keys, while
            // the job receives getAgentID values.
            Map<String, AbstractAgentCard> collectedAgentCards = AgentCardCmdUtils.collectAgentCards(is, os);
            final List<String> agents = new ArrayList<>(this.params.size());

            for (String id : this.params) {
                final AbstractAgentCard ac = collectedAgentCards.get(id);

                if (ac != null) {
                    // The card is marked on the fetched local copy, and only the collected IDs are
                    // passed to the job.
                    ac.setApproved();
                    agents.add(ac.getAgentID());
                } else {
                    output.append("[WARNING] AgentCard not found. ID: ").append(id).append("\n");
                }
            }

            if (!agents.isEmpty()) {
                // One job carries all found IDs at once rather than one request per agent.
                final ScJobApproveAgents sc = new ScJobApproveAgents(auth, agents.toArray(new String[0]));
                sc.runDirect(is, os);
                // If the job reports failure, no count line is added and the result holds only any
                // warnings.
                if (sc.isSuccess()) {
                    output.append(agents.size()).append(" Agents approved.\n");
                }
            } else {
                output.append("No Agents found with given IDs.\n");
            }
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CommandProcessingException(
                    "An internal problem when running the command occurred.",
                    e
            );
        } catch (InterruptedException e) {
            // The interrupt flag is restored before returning code -99 instead of throwing.
            Thread.currentThread().interrupt();
            return new CommandResult("Command execution has been interrupted", -99);
        }
        return new CommandResult(output.toString());
    }
}
