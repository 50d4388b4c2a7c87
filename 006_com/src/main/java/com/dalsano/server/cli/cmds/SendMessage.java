/*
 * Implements the SEND_MESSAGE command, which joins one or more text lines given with -a into a
 * single message and sends it to the server over the session's data streams. initialize must run
 * before executeCommand, because executeCommand writes the params and action that initialize
 * stores. The server's one-string reply then decides between a success result and an exception.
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
 * Command Send Message
 */
public class SendMessage extends AbstractCommand {
    public static final String COMMAND = "SEND_MESSAGE";

    /**
     * Constructor
     */
    public SendMessage() {
    }

    /**
     * Keeps only command, action and params; namedParameters, separator and auth are not read by
     * this command.
     */
    @Override
    public void initialize(final String command, final String action, final List<String> params,
            final Map<String, String> namedParameters, final String separator, final IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }

    @Override
    public String getUsage() {
        String usage = COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -a <line1> -a <line2> ... ";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.SEND_MESSAGE.getDescription() + "\n";
        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage += "\n\tOPTION -cc\t\"userName\" (optional) Can be specified in addition to send message to particular user.";
        usage += "\n\tARGUMENTS -a\t\"Line of text 1\" -a\t\"Line of text 2\" ... (at least one line is required)";
        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c SEND_MESSAGE -a \"Warning!\" -a \"The server will be rebooted in 10 minutes!\"";
        return usage;
    }

    @Override
    public CommandResult executeCommand(final SDataInputStream is, final SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        // Joins the lines with newlines, and trim then drops the trailing newline, so ["Warning!",
        // "Reboot soon"] becomes "Warning!\nReboot soon" and an empty list sends an empty string.
        // Trim also strips leading spaces from the first line and trailing spaces from the last.
        final StringBuilder tmpString = new StringBuilder();
        for (String param : params) {
            tmpString.append(param).append("\n");
        }

        // Writes three strings in a fixed order: the command name, the message body, then the
        // action. A null action is sent as an empty string, so writeUTF always gets a value.
        os.writeUTF(COMMAND);
        os.writeUTF(tmpString.toString().trim());
        os.writeUTF(action == null ? "" : action);

        // The server answers "T" on success. Any other reply becomes the message of the thrown
        // CommandProcessingException.
        String res = is.readUTF();
        if (res.equals("T")) {
            return new CommandResult("Message sent");
        } else {
            throw new CommandProcessingException(res);
        }
    }
}
