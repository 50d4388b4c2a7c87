/*
 * Deploys named assignment groups to a set of agents, skipping agents that the server already
 * lists as holding that assignment. The arguments pick the targets either by a regular expression
 * on the agent host or by an explicit list of agent IDs, plus one or more assignment names. For
 * each name, deployIfNotDeployed2 fetches the server's assignments, drops agents that already have
 * it and calls DeploymentHelper.deploy once per remaining agent. The text of every step is joined
 * into one result, and all server exchanges run one after another over the shared streams.
 */
package com.dalsano.server.cli.cmds.deploy;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.Assignment;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.cmds.agt.AgentCardCmdUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployIfNotDeployed extends AbstractCommand {
    public static final String COMMAND = "DEPLOY_IF_NOTDEPLOYED";
    public static final String CMD_DEPLOY = "DEPLOY";
    public static final String CMD_DEPLOY_IF_NOTDEPLOYED = "DEPLOY_IF_NOTDEPLOYED";

    /**
     * Argument prefixes; pga= and asn= have the same length, which lets both be stripped with
     * PGA.length().
     */
    private static final String HOST_PATTERN = "host_pattern=";

    private static final String ID_LIST = "id_list=";

    private static final String PGA = "pga=";
    private static final String ASN = "asn=";

    private IServerAuth auth;

    /**
     * Default constructor
     */
    public DeployIfNotDeployed() {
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
        this.auth = auth;
    }

    /**
     * @see com.dalsano.server.cli.cmds.ICommand#getUsage()
     */
    @Override
    public String getUsage() {
        String usage = "\nDEPLOY_IF_NOTDEPLOYED";
        usage = usage
                + "\n\tjava -jar boom_cli.jar -f <conffile> -c DEPLOY_IF_NOTDEPLOYED -a host_pattern=<pattern>|id_list=<AgentID's separated by comma> -a pga=<Assignment names separated by comma>";
        usage = usage + "\n\tDESCRIPTION\t" + ListOfCommands.DEPLOY_IF_NOTDEPLOYED.getDescription() + "\n";
        usage = usage
                + "\n\t\t\tThe deployment process will only be started if the objects are not deployed to any agents!";

        usage = usage + "\n\tCOMMAND -c\t\"DEPLOY_IF_NOTDEPLOYED\"";
        usage = usage + "\n\tARGUMENTS\tPair of 2 arguments:";
        usage = usage + "\n\t\t\thost_pattern=<pattern> or id_list=<AgentID's separated by comma>";
        usage = usage + "\n\t\t\t-a pga=<Assignment names separated by comma>";
        usage = usage + "\n\tEXAMPLES\tDeploy Assignment and Policy if they are not yet deployed:";
        usage = usage
                + "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c DEPLOY_IF_NOTDEPLOYED -a id_list=ed08da94-7aaf-4d3b-afe1-477538b0fd4f -a pga=BOOM-Basic";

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
            result = deployIfNotDeployed(this.params.toArray(new String[0]), is, os);
        } catch (IllegalAccessException | InstantiationException e) {
            result = new CommandResult("Could not get agent cards", -99);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = new CommandResult("Command execution has been interrupted", -99);
        }

        return result;
    }

    /**
     * @param args command line arguments: a host pattern or an agent ID list and the assignment names
     * @param is   data input stream
     * @param os   data output stream
     */
    protected CommandResult deployIfNotDeployed(String[] args, SDataInputStream is, SDataOutputStream os)
            throws IOException, IllegalAccessException, InstantiationException, CommandProcessingException,
            InterruptedException {
        // Since args is built from params, an even count of at least one and at most two params
        // together mean exactly two arguments. A non-null action is rejected because the targets
        // come only from the arguments.
        if (args == null || args.length < 1 || args.length % 2 != 0 || this.params.size() > 2 || this.action != null) {
            return new CommandResult("Incorrect parameters!", -1);
        }

        int res = 0;
        StringBuilder output = new StringBuilder();

        // Agent cards are fetched up front; the map is keyed by agent ID, which is how id_list
        // entries are checked later.
        Map<String, AbstractAgentCard> agents = AgentCardCmdUtils
                .splitExternalAgents(AgentCardCmdUtils.collectAgentCards(is, os), true, false);

        if (agents.isEmpty()) {
            return new CommandResult("No AgentCards found on the server!", -16);
        }

        // ----------------------------------------------------------------------
        // local variables
        String hostP = null;
        Pattern hostPattern = null;
        String ids = null;
        List<String> asnGroupNames = new LinkedList<>();
        List<String> agentIDs = new ArrayList<>();

        // ----------------------------------------------------------------------
        // read args
        for (String arg : args) {
            // A later host_pattern or id_list argument replaces an earlier one, names from pga= or
            // asn= accumulate, and arguments with other prefixes are ignored.
            if (arg.startsWith(HOST_PATTERN)) {
                hostP = arg.substring(HOST_PATTERN.length());
                try {
                    hostPattern = Pattern.compile(hostP);
                } catch (Throwable e) {
                    // Any failure compiling the expression, such as an unclosed bracket, ends the
                    // command with -1 before any deployment.
                    return new CommandResult("Invalid pattern " + arg + "\n" + e.getMessage(), -1);
                }
            } else if (arg.startsWith(ID_LIST)) {
                ids = arg;
            } else if (arg.startsWith(PGA) || arg.startsWith(ASN)) {
                String names = arg.substring(PGA.length());
                // Commas with surrounding spaces separate names, so pga=A , B gives A and B; pga=
                // alone gives one empty string, which is caught below.
                String[] pgaNames = names.split("\\s*,\\s*");
                asnGroupNames.addAll(Arrays.asList(pgaNames));
            }
        }

        if (hostPattern == null && ids == null) {
            return new CommandResult(
                    "Expected:\n" + "-a host_pattern=<Javapattern> \n" + "or\n"
                            + "-a id_list=<AgentID's separated by comma>",
                    -1);
        }

        if (asnGroupNames.isEmpty() || (asnGroupNames.size() == 1 && asnGroupNames.get(0).equals(""))) {
            return new CommandResult("Expected:\n" + "-a pga=<Assignment names separated by comma>", -1);
        }

        // ----------------------------------------------------------------------
        // Find target agents
        if (hostPattern != null) {
            // When both forms are given, the host pattern wins and id_list is ignored. The
            // expression must match the whole host name, and only approved agents whose OS name is
            // known and does not contain Connecting are chosen.
            for (AbstractAgentCard acl : agents.values()) {
                Matcher m = hostPattern.matcher(acl.getAgentHost());
                if (m.matches() && acl.isApproved() && acl.getOSName() != null
                        && acl.getOSName().contains("Connecting") == false) {
                    agentIDs.add(acl.getAgentID());
                }
            }

            // A pattern that selects no usable agent is an error rather than an empty deployment.
            if (agentIDs.isEmpty()) {
                return new CommandResult("There is a problem with the hosts supplied", -1);
            }
        } else {
            // Every listed ID must be non-empty and present in the agent map. One bad entry fails
            // the whole command before anything is deployed; for example, id_list=a,,b stops at
            // the empty second entry.
            String[] arr = ids.substring(ID_LIST.length()).split("\\s*,\\s*");
            for (int k = 0; k < arr.length; k++) {
                arr[k] = arr[k].trim();
                if (arr[k].length() <= 0 || !agents.containsKey(arr[k])) {
                    return new CommandResult("There is a problem with the agentIDs supplied", -1);
                }
                agentIDs.add(arr[k]);
            }
        }

        // ----------------------------------------------------------------------
        // Process  assignments
        for (String asnName : asnGroupNames) {
            // Empty names can still get here, for example from pga=,A, and are skipped.
            if (asnName == null || asnName.length() == 0) {
                continue;
            }

            // Each name gets its own copy of the target list because deployIfNotDeployed2 removes
            // agents from it; with one shared list, agents skipped for one assignment would also
            // be skipped for the next. The running code is passed in and replaced by the code
            // returned.
            CommandResult deploymentResult = deployIfNotDeployed2(is, os, res, new ArrayList<>(agentIDs),
                    asnName, agents);
            res = deploymentResult.getCode();
            output.append(deploymentResult.getOutput());
        }

        return new CommandResult(output.toString().trim(), res);
    }

    /**
     * Fetches all assignments from the server on every call and removes from agentIDs each agent
     * that already has an assignment of type pga with this name, compared without case.
     * List.remove drops only one occurrence per matching assignment, so an ID listed twice is
     * still deployed once. The returned code is the larger of the incoming code and each
     * deployment's code; for example, incoming 0 with deployments returning 0 and 3 gives 3. When
     * nothing is left to deploy, the incoming code is returned unchanged.
     */
    private CommandResult deployIfNotDeployed2(SDataInputStream is, SDataOutputStream os, int res,
            List<String> agentIDs, String asnName, Map<String, AbstractAgentCard> agents) throws IOException,
            CommandProcessingException, InterruptedException, IllegalAccessException, InstantiationException {
        StringBuilder output = new StringBuilder();

        List<Assignment> assignments = DeploymentHelper.getAllAssignments(is, os);
        for (Assignment asn : assignments) {
            if (asnName.equalsIgnoreCase(asn.getName()) && "pga".equalsIgnoreCase(asn.getType())) {
                // remove returns true only if the agent was one of the targets, so assignments
                // held by other agents add no message.
                boolean isSelected = agentIDs.remove(asn.getAgentID());
                if (isSelected) {
                    // Add message
                    try {
                        output.append("Assignment already found for Agent: ")
                                .append(agents.get(asn.getAgentID()).getAgentHost()) // may throw if the agent is not in the map
                                .append("\n");
                    } catch (Throwable e) {
                        // do nothing
                    }
                }
            }
        }

        if (agentIDs.isEmpty()) {
            output.append("Nothing to deploy. Assignment: ").append(asnName).append("\n");
        } else {
            // Do deployment
            output.append("Deploy Assignment Group: ").append(asnName).append("\n");

            for (String agtId : agentIDs) {
                output.append(" Processing agent: ").append(agtId).append("\n");
                // Each agent is deployed separately through the full helper path, which fetches
                // agent cards and assignment names again and checks that the agent is online
                // before sending.
                CommandResult deploymentResult = DeploymentHelper.deploy(CMD_DEPLOY, agtId,
                        new String[]{"pga", asnName}, is, os, auth);
                output.append(" > ").append(deploymentResult.getOutput()).append("\n");
                res = Math.max(deploymentResult.getCode(), res);
            }
        }
        return new CommandResult(output.toString().trim(), res);
    }
}
