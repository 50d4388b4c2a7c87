/*
 * Sends an own request for indications. executeCommand takes the login from the first positional
 * parameter, or from the stored auth when none is given, and rejects names longer than 255
 * characters. It then passes CMD_OWN, the action value as the ID list, the login and the auth to
 * IndicationCommandUtil.processOwnDisownIndication, which confirms the user exists before sending.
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

public class OwnIndication extends AbstractCommand {

    public static final String COMMAND = "CMD_OWN";
	public static final String CMD_OWN = "CMD_OWN";
	/**
	 * Set in initialize; provides the fallback login and the credentials for the user lookup.
	 */
	private IServerAuth auth;
    
    public OwnIndication() {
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
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <commaSeparatedIDs> [-a <userName>]";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.CMD_OWN.getDescription() + "\n";

        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"comma separated indications IDs\" (required)";
		usage += "\n\tARGUMENTS -a\tUserName (optional), if not specified login user will be used.";

        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND 
            + " -cc 8c5a4152-6928-4846-9e20-8ded4230589b,9c5a4152-6928-4846-9e20-8ded4230589c";
        
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
		String login;
		// A params list that is null, empty, or starts with null falls back to the authenticated
		// user, so the user name argument is optional.
		if(params != null && !params.isEmpty() && !(params.get(0) == null))
			login = params.get(0);
		else
			login = auth.getUser();
		
		// The length check throws before any stream traffic and applies to the fallback login as
		// well.
		if(login.length() > 255) {
			throw new InvalidInputException("User name is too long");
		}
		
        // The helper's user lookup rejects a name that does not match any known login, returning
        // -99 without sending the own request.
        return IndicationCommandUtil.processOwnDisownIndication(is, os, CMD_OWN, action, login, auth);
    }
}
