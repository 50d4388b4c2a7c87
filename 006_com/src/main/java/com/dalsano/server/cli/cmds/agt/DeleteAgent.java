package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Deletes an Agent or a group of Agents in the BOOM Server
 * <p>The following parameters are mandatory</p>
 * <ul>
 * <li>agent UUID</li>
 * </ul>
 */
public class DeleteAgent extends AbstractCommand {
    /**
     * Reply the server sends on success; any other reply is returned as the result text.
     */
    public static final String T = "T";
    public static final String JOB = "JOB";
    public static final String JOB_DELETE_AGENT = "DELETE_AGENT";

    /**
     * Initialize this command object
     *
     * @param cmds         command to be executed
     * @param actions      action (sub command of command)
     * @param params       list of parameters
     * @param separator    character that will be used as a fields separator
     * @param serverConfig boom server authentication and connection configuration
     */
    @Override
    public void initialize(String cmds, String actions,
                           List<String> params, Map<String, String> namedParameters,
                           String separator, IServerAuth serverConfig) {
        // Named parameters and separator are ignored, so agent IDs can only be passed as -a
        // parameters.
        this.command = cmds;
        this.action = actions;
        this.params = params;
    }

    /**
     * Returns usage of this command and its parameters
     *
     * @return usage of this command and its parameters
     */
    @Override
    public String getUsage() {
        String text = getCommand();
        text += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + getCommand() + " -a <agentID1> -a <agentID2> ... ";
        text += "\n" + getCommand();
        text += "\n\tDESCRIPTION\t" + ListOfCommands.DELETE_AGENT.getDescription();
        text += "\n\tPaths should always be parsed without trailing slash.";
        text += "\n\tCOMMAND -c\t" + '"' + getCommand() + '"';
        text += "\n\tARGUMENTS -a\t" + '"' + "agentID1" + '"';
        text += " -a\t" + '"' + "agentID2" + '"';
        text += " ... (at least one parameter is required)";
        text += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + getCommand() + " -a " + '"' + "d8ff8a2c-d77e-40e2-9fba-a8efb6807f2a" + '"';
        return text;
    }


    /**
     * Deletes an Agent or a group of Agents from the BOOM Server
     *
     * @param dis - input stream
     * @param dos - output stream
     * @return Error message (or 'done' when deleted successfully)
     */
    @Override
    public CommandResult executeCommand(SDataInputStream dis, SDataOutputStream dos) throws UnknownActionException, IOException, ParameterUsageException {
        String doneResult;
        try {
            // PUT THE COMMAND TO CALL ON SERVER INTO THE PIPE
            dos.writeUTF(JOB);
            // PUT THE PARAMETER FOR SERVER COMMAND INTO THE PIPE
            dos.writeUTF(JOB_DELETE_AGENT);
            // The count is written before the IDs, followed by each ID in the order given. An
            // empty list sends a count of 0 and no IDs, and nothing here enforces the "at least
            // one" rule from the usage text.
            dos.writeInt(params.size());
            for (String s : params) {
                dos.writeUTF(s);
            }

            // CHECK THE RESULT OF THE COMMAND ON SERVER
            String input = dis.readUTF();
            if (T.equals(input)) {
                doneResult = "done";
            } else {
                doneResult = input;
            }
        } catch (IOException ex) {
            // Stream failures are caught here and become the result text, although the method also
            // declares IOException.
            doneResult = ex.getMessage();
        }

        return new CommandResult(doneResult);
    }

}
