/*
 * Runs a deploy request for one agent by handing the agent ID, taken from the action, and the
 * type/name argument pairs to DeploymentHelper.deploy. The helper checks them against the server
 * and then sends the request over the same streams. initialize must be called first because it
 * fills the fields executeCommand reads; the named parameters and separator it receives are
 * ignored. Checked reflection and interruption failures from the helper are turned into a result
 * with code -99 instead of being thrown.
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

public class Deploy extends AbstractCommand {
    public static final String COMMAND = "DEPLOY";
    public static final String CMD_DEPLOY = "DEPLOY";

    /**
     * Credentials passed through to the helper, which uses them only when package objects have to
     * be looked up for a pkg pair.
     */
    private IServerAuth auth;

    /**
     * Default constructor
     */
    public Deploy() {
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
        // The stored command name is sent to the server unchanged as the first word of the
        // request, so it decides what the server does with the pairs.
        this.command = command;
        this.action = action;
        this.params = params;
        this.auth = auth;
    }

    /**
     * @see com.dalsano.server.cli.cmds.ICommand#getUsage()
     */
    @Override
    public String getUsage() {
        String usage = "\nDEPLOY";
        usage = usage
                + "\n\tjava -jar boom_cli.jar -f <conffile> -c DEPLOY [-cc <Agent_ID>] [-a <argument1>] [-a <argument2>] ...";
        usage = usage + "\n\tDESCRIPTION\t" + ListOfCommands.DEPLOY.getDescription() + "\n";

        usage = usage + "\n\tCOMMAND -c\t\"DEPLOY\"";
        usage = usage + "\n\tOPTION -cc\tAgent_ID (required)";
        usage = usage + "\n\tARGUMENTS -a\tPair of 2 arguments:";
        usage = usage + "\n\t\t\t1.arg - object type (available types are mon|msg|asn|pkg";
        usage = usage + "\n\t\t\t2.arg - object name";
        usage = usage + "\n\tEXAMPLES\tDeploy Assignment and Policy to the given Agent:";
        usage = usage
                + "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c DEPLOY -cc 6ff38d81-9e79-4cb6-9571-a7e2622f3297 -a asn -a BOOM -a mon -a BOOM_Ping";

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
            // toArray builds a new array from params, so the helper's rewriting of asn to pga
            // changes only this copy and never the stored list.
            result = DeploymentHelper.deploy(this.command, action, this.params.toArray(new String[0]), is, os, auth);
        } catch (IllegalAccessException | InstantiationException e) {
            result = new CommandResult("Could not get agent cards", -99);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since the exception is swallowed here and callers would
            // otherwise not see that the thread was interrupted.
            Thread.currentThread().interrupt();
            result = new CommandResult("Command execution has been interrupted", -99);
        }

        return result;
    }
}
