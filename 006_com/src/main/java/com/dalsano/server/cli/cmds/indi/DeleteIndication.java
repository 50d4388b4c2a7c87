/*
 * Deletes one or more indications. executeCommand hands the command name and the action value,
 * treated as the ID list, to IndicationCommandUtil.processIndication. That method maps DELETE_INDI
 * to the delete-message command before writing it to the stream.
 */
package com.dalsano.server.cli.cmds.indi;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DeleteIndication extends AbstractCommand {

    public static final String COMMAND = "DELETE_INDI";
	
    public DeleteIndication() {
        super();
    }
	
    /**
     * Only command, action and params are kept; auth, named parameters and separator are discarded
     * because the delete exchange sends no credentials.
     */
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth adminSCAuth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }


    /**
     * Although the usage asks for comma-separated IDs, the helper also accepts other separators by
     * collapsing each run of them into one comma.
     */
    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <commaSeparatedIDs>";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.DELETE_INDI.getDescription() + "\n";

        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"comma separated indications IDs\" (required)";

        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND 
            + " -cc 8c5a4152-6928-4846-9e20-8ded4230589b,9c5a4152-6928-4846-9e20-8ded4230589c";
        
        return usage;
    }

 
    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
    
        // A missing ID list yields -99 with a usage hint and no stream traffic.
        return IndicationCommandUtil.processIndication(is, os, getCommand(), getAction());
    }
}
