/*
 * Sends a remote agent or server action to the server and waits for its outcome. initialize checks
 * that an action and at least two parameters are present and turns the second parameter, a timeout
 * in seconds, into timeoutMilliseconds. executeCommand writes the request fields in a fixed order,
 * pauses briefly, then reads a text reply and a status flag. The first parameter carries one or
 * more comma-separated agent IDs and is sent on as a single string.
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
import java.util.UUID;

/**
 * Processes ACTION command
 * 
 * boom server command
 *
 */
public class Action extends AbstractCommand {
    public static final String COMMAND = "ACTION";

    @Override
    public void initialize(String cmd, String subcmd, List<String> params, Map<String, String> args, String input, IServerAuth auth)
            throws InvalidInputException {
        this.command = cmd;
        this.action = subcmd;
        this.params = params;

        if (subcmd == null || subcmd.length() < 1) {
            throw new InvalidInputException("No action was parsed!");
        }

        // More than two parameters are accepted; only the first two are used.
        if (params == null || params.size() < 2) {
            throw new InvalidInputException("Exactly 2 parameters have to be parsed!");
        }

        try {
            // The argument is in seconds, so "120" gives 120000 milliseconds; a non-numeric value
            // is rejected here, before anything is sent.
            timeoutMilliseconds = Integer.parseInt(params.get(1)) * 1000;
        } catch (NumberFormatException nfe) {
            throw new InvalidInputException("The second argument could not be parsed to a number.");
        }
    }

    @Override
    public String getUsage() {
        String usage = "ACTION\n";
        usage += "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc <action> -a <agentID> -a <timeoutSec>\n";
        usage += "\tDESCRIPTION\t" + ListOfCommands.ACTION.getDescription() + "\n";
        usage += "\tOPTION -cc\t\"Remote agent or server action\"\n";
        usage += "\tARGUMENTS -a\tPair of 2 required arguments:\n";
        usage += "\t\t\tagentID - one or more agent IDs separated by comma\n";
        usage += "\t\t\ttimeout - in seconds\n";
        usage += "\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND
                + " -cc \"BOOM_AGENT STATUS\" -a 6ff38d81-9e79-4cb6-9571-a7e2622f3297 -a 120\n";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException,
            IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        StringBuilder tmpMsg = new StringBuilder();
        int timeout = 600;

        try {
            // The timeout is parsed again here and sent in seconds, not the millisecond value
            // stored by initialize.
            timeout = Integer.parseInt(params.get(1));
        } catch (Exception e) {
            throw new CommandProcessingException("Unparsable timeout: " + params.get(1));
        }

        // Writes the request as five fields in a fixed order: the command name, a new random UUID
        // for each call, the action, the agent ID string and the timeout as an int.
        os.writeUTF(command);
        os.writeUTF(UUID.randomUUID().toString());
        os.writeUTF(action);
        os.writeUTF(params.get(0));
        os.writeInt(timeout);
        // Start sleeping
        try {
            // If the half-second wait is interrupted the method returns null instead of a
            // CommandResult, so callers have to handle a null result.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            return null;
        }

        // The reply is read as two UTF strings in this order, the output text and then a status;
        // only "T" counts as success, and any other status throws CommandProcessingException with
        // the text discarded.
        String text = is.readUTF();

        String okay = is.readUTF();

        if (okay.equals("T")) {
            // For action "BOOM_AGENT STATUS" the result reads "Action finished. BOOM_AGENT
            // STATUS", a newline, then the server's text.
            tmpMsg.append("Action finished. ").append(action).append("\n");
        } else {
            throw new CommandProcessingException("Error running Action " + action);
        }
        tmpMsg.append(text);

        return new CommandResult(tmpMsg.toString());

    }

}
