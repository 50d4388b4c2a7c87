/*
 * Records objects as deployed on one agent by running the same checking and request path as a
 * normal deploy, but always sending the DEPLOY_VIRTUAL command word to the server. The agent ID
 * comes from the action and the type/name pairs from params, both stored by initialize, which must
 * run before executeCommand. Checked reflection and interruption failures become a result with
 * code -99, while the helper's own codes are returned as they are.
 */
package com.dalsano.server.cli.cmds.deploy;

import com.britevio.ctrl.sc.IServerAuth;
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

public class MarkAsDeployed extends AbstractCommand {
    public static final String COMMAND = "MARK_AS_DEPLOYED";
    /**
     * Command word written to the server by executeCommand, whatever command name initialize
     * stored.
     */
    public static final String CMD_DEPLOY_VIRTUAL = "DEPLOY_VIRTUAL";
    public static final String CMD_MARK_AS_DEPLOYED = "MARK_AS_DEPLOYED";

    private IServerAuth auth;


    /**
     * Default constructor
     */
    public MarkAsDeployed() {
        super();
    }

    /**
     * @see com.dalsano.server.cli.cmds.ICommand#initialize(java.lang.String,
     * java.lang.String, java.util.List, java.util.Map, java.lang.String,
     * com.britevio.ctrl.sc.IServerAuth)
     */
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters,
                           String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
        // Passed to the helper, which needs it only to fetch the package list when a pkg pair is
        // present.
        this.auth = auth;
    }

    /**
     * @see com.dalsano.server.cli.cmds.ICommand#getUsage()
     */
    @Override
    public String getUsage() {
        String usage = "\nMARK_AS_DEPLOYED";
        usage = usage
                + "\n\tjava -jar boom_cli.jar -f <conffile> -c MARK_AS_DEPLOYED -cc <Agent_ID> -a <type> -a <name> [-a <argument3>] [-a <argument4>]...";
        usage = usage + "\n\tDESCRIPTION\t" + ListOfCommands.MARK_AS_DEPLOYED.getDescription() + "\n";
        usage = usage + "\n\tCOMMAND -c\t\"MARK_AS_DEPLOYED\"";
        usage = usage + "\n\tOPTION -cc\tAgent_ID (required)";
        usage = usage + "\n\tARGUMENTS\tPair of 2 arguments:";
        usage = usage + "\n\t\t\tThe first two arguments are required!";
        usage = usage + "\n\t\t\t1.arg - object type (available types are mon|msg|asn|pkg";
        usage = usage + "\n\t\t\t2.arg - object name";
        usage = usage + "\n\tEXAMPLES\tMark Assignment and Policy as deployed:";
        usage = usage
                + "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c MARK_AS_DEPLOYED -cc 6ff38d81-9e79-4cb6-9571-a7e2622f3297 -a asn -a BOOM -a mon -a BOOM_Ping";

        return usage;
    }

    /**
     * @see com.dalsano.server.cli.cmds.AbstractCommand#executeCommand(com.britevio.shared.io.SDataInputStream,
     * com.britevio.shared.io.SDataOutputStream)
     */
    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os)
            throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException,
            CommandProcessingException {

        CommandResult result;
        try {
            // Since the helper's success text checks the command word for UNDEPLOY, a confirmed
            // request here reports Deployment successful!. The pairs must be even in number and of
            // known types, or the helper rejects them with -1 before contacting the server.
            result = DeploymentHelper.deploy(CMD_DEPLOY_VIRTUAL, this.action, this.params.toArray(new String[0]), is, os, auth);
        } catch (IllegalAccessException | InstantiationException e) {
            result = new CommandResult("Could not get agent cards", -99);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt status set, since the interruption is reported as a
            // result rather than rethrown.
            Thread.currentThread().interrupt();
            result = new CommandResult("Command execution has been interrupted", -99);
        }

        return result;
    }
}
