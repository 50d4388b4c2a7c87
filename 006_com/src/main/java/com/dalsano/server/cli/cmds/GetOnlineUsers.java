/*
 * Asks the server for the users currently connected and returns its reply as the command result.
 * initialize only stores the parsed values without any checks, and executeCommand ignores the
 * parameters, sending one fixed request and reading two UTF strings back.
 */
package com.dalsano.server.cli.cmds;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Processes GET_ONLINE_USERS command
 * 
 * boom server command
 * 
 * Gets all online server users
 *
 */
public class GetOnlineUsers extends AbstractCommand {
    public static final String COMMAND = "GET_ONLINE_USERS";

    @Override
    public void initialize(String cmd, String subcmd, List<String> params, Map<String, String> args, String input, IServerAuth auth) {
        this.command = cmd;
        this.action = subcmd;
        this.params = params;
    }

    @Override
    public String getUsage() {
        // The usage text opens with a newline, unlike Action's, which opens with the command name.
        String usage = "\n" + COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND;
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.GET_ONLINE_USERS.getDescription();
        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND;
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException,
            IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {

        // The request written to the stream is "GETUSERS_CONNECTED", not the COMMAND name used on
        // the command line.
        os.writeUTF("GETUSERS_CONNECTED");

        // The reply is the user list text followed by a status string, and both are read in that
        // order. Only a status of "T" returns the list; anything else throws
        // CommandProcessingException and the list is dropped.
        String users = is.readUTF();

        String okay = is.readUTF();
        if (okay.equals("T")) {
            return new CommandResult(users);
        } else {
            throw new CommandProcessingException("There was a problem with the server connection!");

        }
    }

}
