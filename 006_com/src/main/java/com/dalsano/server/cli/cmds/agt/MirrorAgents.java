/*
 * Collects every agent card over the streams, keeps the internal ones as selected by
 * splitExternalAgents, and hands them to ScPutAgent to run with the IServerAuth stored by
 * initialize. The outcome comes back as a CommandResult. On success it holds a message, and on
 * failure it holds the message with code -99 instead of an exception.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScPutAgent;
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
import java.util.List;
import java.util.Map;

public class MirrorAgents extends AbstractCommand {
    public static final String CMD_MIRROR_AGENTS = "MIRROR_AGENTS";
    public static final String COMMAND = CMD_MIRROR_AGENTS;

    /**
     * This field is set by initialize and used only when ScPutAgent is built, so initialize has to
     * run before mirrorAgents.
     */
    private IServerAuth auth;

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
        this.auth = auth;
    }

    @Override
    public String getUsage() {
        String usage = COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND;
        usage += "\n\tDESCRIPTION\t";
        usage += ListOfCommands.MIRROR_AGENT.getDescription() + "\n";
        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND;

        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws
            UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        try {
            // Only the reflection failures are translated here; IOException and
            // CommandProcessingException from collecting cards propagate as declared.
            return mirrorAgents(is, os);
        } catch (IllegalAccessException | InstantiationException e) {
            throw new CommandProcessingException("An error occurred during status while processing the action.", e);
        }
    }

    protected CommandResult mirrorAgents(SDataInputStream is, SDataOutputStream os) throws
            IOException, IllegalAccessException, InstantiationException, CommandProcessingException {
        String output = "";
        Map<String, AbstractAgentCard> collectedAgentCards;
        // Card collection sits outside the try below, so its failures are thrown rather than
        // turned into a -99 result.
        collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(AgentCardCmdUtils.collectAgentCards(is, os),
                true, false);
        try {
            // The selected map values are copied into an array, the form the ScPutAgent
            // constructor takes; an empty selection is still passed on.
            ScPutAgent sc = new ScPutAgent(auth, collectedAgentCards.values().toArray(new AbstractAgentCard[0]));
            sc.run();
            // A run that reports failure yields -99, the same as a thrown error.
            if (sc.isSuccess()) {
                output += "Mirror Agents successfully finish.\n";
            } else {
                output += "[ERROR] Cannot mirror Agents.\n";
                output += sc.getResultObject() + "\n";
                return new CommandResult(output, -99);
            }
        } catch (Throwable e) {
            output += "[ERROR] Cannot mirror Agents!\n";
            output += e.getMessage() + "\n";
            return new CommandResult(output, -99);
        }
        return new CommandResult(output);
    }
}
