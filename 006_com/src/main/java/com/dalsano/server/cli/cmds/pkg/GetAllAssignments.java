/*
 * Sends the GET_ALL_ASSIGNMENTS request over the given streams and turns the server's reply into
 * text lines. executeCommand always asks for printed output. getAllAssignments writes the command
 * name, then reads Assignment records, each preceded by a true flag, until a false flag ends the
 * list. It keeps only records whose type is "pga" ignoring case, and then reads a trailing status
 * string. The separator saved by initialize goes between the fields of each printed line.
 */
package com.dalsano.server.cli.cmds.pkg;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.Assignment;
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

/**
 * GET_ALL_ASSIGNMENTS command class
 */
public class GetAllAssignments extends AbstractCommand {

    public static final String COMMAND = "GET_ALL_ASSIGNMENTS";
    public static final String CMD_GET_ALL_ASSIGNMENTS = COMMAND;

    /**
     * Goes between agent ID, ID and name in each printed line; it is set only in initialize, so it
     * must run before getAllAssignments or the text "null" is appended instead.
     */
    private String separator;

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
        this.separator = separator;
    }

    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        usage = usage + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND;
        usage = usage + "\n" + "\tDESCRIPTION" + "\t" + ListOfCommands.GET_ALL_ASSIGNMENTS.getDescription() + "\n";
        usage = usage + "\n" + "\tCOMMAND -c" + "\t" + "\"" + COMMAND + "\"";
        usage = usage + "\n" + "\tEXAMPLES" + "\t" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + "";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        return getAllAssignments(is, os, true);
    }

    /**
     * Loads assignments from the server and optionally adds them to the
     * result output
     *
     * @param print
     *            boolean flag: true - add assignments to the result output, false
     *            - do only server communication
     * @return Result of operation
     */
    protected CommandResult getAllAssignments(SDataInputStream is, SDataOutputStream os, boolean print) throws IOException {
        // fetch and show assignments only
        os.writeUTF(CMD_GET_ALL_ASSIGNMENTS);
        int count = 0;
        StringBuilder output = new StringBuilder();
        // Every record must be read, including the ones that are skipped, so that the status
        // string that follows is read at the right position in the stream.
        while (is.readBoolean()) {
            Assignment asn = new Assignment();
            asn.read(is);
            // Records of other types are read but neither printed nor counted; for example, two
            // "pga" records and one of another type give a count of 2.
            if (asn.getType().equalsIgnoreCase("pga")) {
                if (print) {
                    output.append(asn.getAgentID()).append(separator).append(asn.getID()).append(separator).append(asn.getName()).append("\n");
                }
                count++;
            }
        }
        // "T" means success; any other status text is appended after the error message so the
        // server's reason is shown.
        String status = is.readUTF();
        if (status.equals("T")) {
            output.append("Getting Assignments successful.").append("\n");
        } else {
            output.append("[ERROR] cannot fetch Assignements ").append(status).append("\n");
        }
        // The count does not depend on print, so this message also appears when print is false; it
        // can follow a successful status when none of the records were "pga".
        if (count == 0) {
            output.append("No Assignments found!").append("\n");
        }
        return new CommandResult(output.toString());
    }
}
