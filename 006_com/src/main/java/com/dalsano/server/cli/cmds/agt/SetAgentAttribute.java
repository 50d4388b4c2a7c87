/*
 * Sets one named attribute on one agent: the action is the agent ID, and the two parameters are
 * the attribute name and its value. The request runs directly on the caller's streams through
 * ScSetAgentAttribute. The outcome is a message with code 0 on success, -99 when the server
 * reports failure and -1 when the parameter count is wrong.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScSetAgentAttribute;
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

public class SetAgentAttribute extends AbstractCommand {
    public static final String CMD_SET_AGENT_ATTRIBUTE = "SET_AGENT_ATTR";
    public static final String COMMAND = CMD_SET_AGENT_ATTRIBUTE;

    /**
     * Stored by initialize and passed into ScSetAgentAttribute, so initialize has to run before
     * executeCommand.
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
        String usage = "\n" + COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <agentID> -a <attributeName> -a <attributeValue>";
        usage += "\n\tDESCRIPTION\t";
        usage += ListOfCommands.SET_AGENT_ATTR.getDescription() + "\n";
        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"agentID\" (required)";
        usage += "\n\tARGUMENTS -a\t\"attributeName\" -a\t\"attributeValue\" (required)";
        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND  + " -cc 125a4152-6928-4846-9e20-8ded4230589b -a VARCHAR1 -a \"Location: Stuttgart\"";

        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws
            UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        int res = 0;
        String output = "";
        // Exactly two parameters are required. For example, -a VARCHAR1 -a "Location: Stuttgart"
        // gives the name VARCHAR1 and the value Location: Stuttgart. Any other count returns -1
        // without touching the streams.
        if (params.size() == 2) {
            ScSetAgentAttribute sc = new ScSetAgentAttribute(auth, action, params.get(0), params.get(1));
            try {
                sc.runDirect(is, os);
                if (sc.isSuccess()) {
                    output += "Successfully set attribute for agent: " + action + "\n";
                } else {
                    output += "Failed to set attribute: " + sc.getResultObject() + "\n";
                    res = -99;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before rethrowing, so code further up the thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw new CommandProcessingException("Command execution has been interrupted", e, -99);
            }
        } else {
            return new CommandResult("Incorrect parameters!", -1);
        }

        // res stays 0 unless the server reported failure.
        return new CommandResult(output, res);
    }
}
