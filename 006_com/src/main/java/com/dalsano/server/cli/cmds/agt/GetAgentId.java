/*
 * Looks up an agent's ID from the hostname given as the action. It runs the GETAGENTCARDSALL
 * command through the command factory on the same streams, scans that command's tab-separated
 * lines for one holding the hostname as a whole field, and returns that line's first field. No
 * parameters are accepted, and a hostname with no match yields an explanatory message as an
 * ordinary result rather than an error.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.CliCommandFactory;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;
import com.dalsano.server.cli.exceptions.UnknownCommandException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GetAgentId  extends AbstractCommand {

    public static final String COMMAND = "GETAGENTID";

    @Override
    public void initialize (String command, String action, List<String> params,
                            Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command =  command;
        this.action = action;
        this.params = params;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, ParameterUsageException, CommandProcessingException {
        String tmpMsg = "";
        String getAgentCardsString;

        try {
            if (this.action == null) {
                throw new UnknownActionException("No action was parsed!", null);
            } else if (!this.params.isEmpty()) {
                throw new ParameterUsageException("No parameters should be parsed but there were parameters found!", this.params);
            }

            //Retrieve AgentCards
            CliCommandFactory fact = new CliCommandFactory();
            // The listing is requested with a tab separator, which the field matching below relies
            // on, and it uses the caller's streams for its own exchange with the server.
            AbstractCommand command = fact.getCommand("GETAGENTCARDSALL", null, Collections.emptyList(), null, "\t", null);
            getAgentCardsString =     command.executeCommand(is,os).getOutput();

            //Split each agent, by line by line
            String[] result = getAgentCardsString.split("\n");
            for(String res : result) {
                // Surrounding the name with tabs makes this an exact field match, so web1 does not
                // match web10, and a value in the first or last field cannot match. When several
                // lines match, the last one wins. Example: for the line a1, tab, web1, tab and
                // further fields, with action web1, the result is a1.
                if (res.contains("\t" + this.action + "\t")) {
                    tmpMsg = res.split("\t")[0];
                }
            }

            if (tmpMsg.isEmpty()) {
                tmpMsg = "AgentID for: " + this.action + " could not be found!";
            }
            return new CommandResult(tmpMsg);
        } catch ( IOException | InvalidInputException | UnknownCommandException ex ) {
            // Failures of the inner listing command are rewrapped, so callers only see the
            // exception types this method declares.
            throw new CommandProcessingException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc \"AgentHostname\"";
        usage += "\n\tDESCRIPTION\t";
        usage += ListOfCommands.GETAGENTID.getDescription();

        return usage;
    }
}
