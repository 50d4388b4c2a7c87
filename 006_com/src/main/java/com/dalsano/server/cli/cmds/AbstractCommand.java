/*
 * Defines the base for CLI commands: the caller first hands the parsed command name, action and
 * parameters to initialize, then calls executeCommand, which talks to the server over the given
 * data streams and returns a CommandResult; getUsage returns the command's help text. Subclasses
 * store the parsed values in the shared protected fields during initialize and read them back in
 * executeCommand, so initialize has to run first.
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

public abstract class AbstractCommand {
    protected String command;
    protected String action;
    /**
     * setParams only assigns the reference, so later changes to the caller's list are seen by the
     * command.
     */
    protected List<String> params;
    /**
     * Starts at 30 seconds; Action replaces it during initialize with its own timeout argument
     * converted to milliseconds.
     */
    protected int timeoutMilliseconds = 30000;

    public String getAction() {
        return action;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getParams() {
        return params;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public abstract void initialize(String cmd, String action, List<String> params, Map<String, String> arg, String input, IServerAuth auth) throws InvalidInputException;

    public abstract String getUsage();

    public abstract CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException;

    public int getTimeoutMilliseconds() {
        return timeoutMilliseconds;
    }

    public void setTimeoutMilliseconds(int timeoutMilliseconds) {
        this.timeoutMilliseconds = timeoutMilliseconds;
    }

}
