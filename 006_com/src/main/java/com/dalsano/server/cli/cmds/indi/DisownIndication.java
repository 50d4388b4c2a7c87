/*
 * Sends a disown request for indications on behalf of the logged-in user. executeCommand takes the
 * login from the stored auth and calls IndicationCommandUtil.processOwnDisownIndication with the
 * CMD_DISOWN command, the action value as the ID list, that login and the auth. The helper first
 * checks that the login is a known user, then writes the request over the same streams. initialize
 * must run first, because auth is read in executeCommand.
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

public class DisownIndication extends AbstractCommand {

    public static final String COMMAND = "CMD_DISOWN";
	public static final String CMD_DISOWN = "CMD_DISOWN";
	/**
	 * Set in initialize; supplies both the login and the credentials for the user lookup.
	 */
	private IServerAuth auth;
    
    public DisownIndication() {
        super();
    }
	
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
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <commaSeparatedIDs>";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.CMD_DISOWN.getDescription() + "\n";

        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"comma separated indications IDs\" (required)";

        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND 
            + " -cc 8c5a4152-6928-4846-9e20-8ded4230589b,9c5a4152-6928-4846-9e20-8ded4230589c";
        
        return usage;
    }

 
    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
    
		// Positional parameters are not consulted here, so the request always names the
		// authenticated user. The CMD_DISOWN constant is sent rather than the stored command
		// field.
		String login = auth.getUser();   
        return IndicationCommandUtil.processOwnDisownIndication(is, os, CMD_DISOWN, action, login, auth);
    }
}
