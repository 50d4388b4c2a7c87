/*
 * Runs the GET_AGENT_POLICIES command line command. It sends an ScGetAgentPolicies request for one
 * agent over the given streams and turns the PolicyDeployed list that comes back into text, one
 * separator-joined line per policy. initialize must run first, because executeCommand reads the
 * action it stores (the agent ID given with -cc, per the usage text) and the separator. The result
 * pairs that text with 0 on success, or -99 when the request fails or the thread is interrupted.
 */
package com.dalsano.server.cli.cmds.pol;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScGetAgentPolicies;
import com.britevio.shared.PolicyDeployed;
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

public class GetAgentPolicies extends AbstractCommand {
    
    public static final String CMD_GET_AGENT_POLICIES = "GET_AGENT_POLICIES";
    
    public static final String COMMAND = CMD_GET_AGENT_POLICIES;
    /**
     * Column separator for every output line; it is a tab unless initialize replaces it with the
     * caller's value.
     */
    private String separator = "\t";

    /**
     * Keeps command, action, params and separator for executeCommand; the named parameters and
     * auth are not stored.
     */
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
        this.separator = separator;
    }

    @Override
    public String getUsage() {
        String usage = "\n" + CMD_GET_AGENT_POLICIES;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c "+COMMAND+" -cc <agentID>";
        usage += "\n\tDESCRIPTION\t" + ListOfCommands.GET_AGENT_POLICIES.getDescription()+"\n";
        usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
        usage += "\n\tOPTION -cc\t\"agent ID\" (required)";
        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc 8c5a4152-6928-4846-9e20-8ded4230589b";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
        // Stays 0 unless the request reports failure or is interrupted, and both of those set -99.
        int res = 0;
        StringBuilder output = new StringBuilder();
        // list all policies deployed to the agent
        // send request to server
        ScGetAgentPolicies sc = new ScGetAgentPolicies(null, this.action);
        try {
            sc.runDirect(is, os);
            if (sc.isSuccess()) {
                if (sc.getResultObject().isEmpty()) {
                    // empty result
                    output.append("No policies deployed on ").append(this.action);
                } else {
                    // Each policy becomes one line of five columns: name, type, agent-side
                    // version, server-side version and a marker. A policy at version 2 on the
                    // agent and 3 on the server reads name, type, 2, 3, then (enabled) or
                    // (disabled).
                    for (PolicyDeployed pd : sc.getResultObject()) {
                        // summary
                        String sb = pd.getPolicyName() + this.separator
                            + pd.getPolicyType() + this.separator
                            + pd.getPolicyVersionAgent() + this.separator
                            + pd.getPolicyVersionServer() + this.separator
                            + (pd.isPolicyDisabled() ? "(disabled)" : "(enabled)");
                        output.append(sb).append("\n");
                    }
                }
            } else {
                // failed
                output = new StringBuilder("Failed to get policies from agent: " + this.action);
                res = -99;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The unfinished request is returned as a
            // failure (-99).
            Thread.currentThread().interrupt();
            res = -99;
            return new CommandResult(e.getMessage(), res);
        }
        // Trimming drops the newline after the last policy line, and it also trims the single-line
        // messages.
        return new CommandResult(output.toString().trim(), res);
    }
    
}
