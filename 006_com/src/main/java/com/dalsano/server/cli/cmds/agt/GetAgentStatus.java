/*
 * Builds a one-line status report per agent card, filtered by the action: all cards, only internal
 * or only external ones, or only the cards whose IDs or names are passed as parameters.
 * executeCommand collects the cards over the streams, narrows them with AgentCardCmdUtils, formats
 * each chosen card through agentIDtoStatus and joins the lines. Any requested ID that no card
 * matched turns the whole call into an error. initialize only stores command, action and params,
 * and ignores named parameters, separator and auth.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetAgentStatus extends AbstractCommand {
    public static final String COMMAND = "GET_AGENTS_STATUS";

    @Override
    public void initialize(String command, String action, List<String> params,
                           Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command =  command;
        this.action = action;
        this.params = params;
    }

    /**
     * Formats one card as space-separated fields. A card whose agent port is 0 gets ID, host, IP,
     * approval and enabled state followed by the word EXTERNAL. Every other card gets firewalled
     * and online state in place of that word. A missing IP prints as the text null. The trailing
     * newline is trimmed off, and the caller adds its own.
     */
    public String agentIDtoStatus(AbstractAgentCard collectedAgentCard){
        StringBuilder tmpMsg = new StringBuilder();
        if (collectedAgentCard.getAgentPort() != 0) {
            tmpMsg.append(collectedAgentCard.getAgentID()).append(' ').append(collectedAgentCard.getAgentHost()).append(' ');
            tmpMsg.append(collectedAgentCard.getAgentIP() == null ? "null" : collectedAgentCard.getAgentIP()).append(' ');
            tmpMsg.append(collectedAgentCard.isApproved() ? "approved" : "not_approved");
            tmpMsg.append(' ').append(collectedAgentCard.isDisabled() ? "disabled" : "enabled");
            tmpMsg.append(' ').append(collectedAgentCard.isFirewalled() ? "firewalled" : "not_firewalled");
            tmpMsg.append(' ').append(collectedAgentCard.isOnline() ? "online" : "offline").append("\n");
        }
        else{
            tmpMsg.append(collectedAgentCard.getAgentID()).append(' ').append(collectedAgentCard.getAgentHost()).append(' ');
            tmpMsg.append(collectedAgentCard.getAgentIP() == null ? "null" : collectedAgentCard.getAgentIP()).append(' ');
            tmpMsg.append(collectedAgentCard.isApproved() ? "approved" : "not_approved").append(' ');
            tmpMsg.append(collectedAgentCard.isDisabled() ? "disabled" : "enabled").append(" EXTERNAL").append("\n");
        }
        return tmpMsg.toString().trim();
    }

    @Override
    public String getUsage() {
        String usage = COMMAND;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " [-cc ngname [-a \"NodeGroup name1\"] [-a \"NodeGroup name2\"]...]";
        usage += "\n\tDESCRIPTION\t";
        usage += ListOfCommands.GET_AGENTS_STATUS.getDescription();
        usage += "\n\t\t\tAgent_ID\thostname\tIP\tapproved\tenabled\tfirewalled\tonline";
        usage += "\n\tCOMMAND -c\t\"" + COMMAND + "\"";
        usage +=  "\n\tOPTION -cc\t\"agtname\"|\"agtid\"|\"all\"|\"internal\"|\"external\" (Default all)";
        usage += "\n\tARGUMENTS -a\t\"agent name\"|\"agentid\" (depends on option specified)";
        usage += "\n\tEXAMPLES\tList all agent statuses. ";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc all | or no option";
        usage += "\n\t\t\tList agent status for all internal agents:";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc internal";
        usage += "\n\t\t\tList agent status for all external agents:";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc external";
        usage += "\n\t\t\tList agent status for the specified agent names:";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc agtname -a agent1 -a agent2";
        usage += "\n\t\t\tList agent status for the specified AgentIDs:";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc agtid -a 6ff38d81-9e79-4cb6-9571-a7e2622f3297 -a 8lk38d81-9e79-c5b6-9571-a7e4892f3034";

        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws
            UnknownActionException, ParameterUsageException, CommandProcessingException {
        StringBuilder tmpMsg = new StringBuilder();
        // A missing action becomes the empty string, so it reaches the empty case in the switch
        // below and the equals calls never see null.
        action = (action == null) ? "" : action;

        // Parameters only make sense with an action, so with no action any parameter is rejected
        // before the server is contacted.
        if(!params.isEmpty() && (action.equals(""))){
            throw new ParameterUsageException("No parameter should have been parsed for this command.");
        }

        try {
            Map<String, AbstractAgentCard> collectedAgentCards;
            switch (action) {
                case "external":
                    if (params.isEmpty()) {
                        // The two flags passed to splitExternalAgents differ per case: external
                        // passes false and true, internal passes true and false, and the remaining
                        // cases pass true for both.
                        collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(
                                AgentCardCmdUtils.collectAgentCards(is, os), false, true);
                    } else {
                        throw new ParameterUsageException("No parameter should have been parsed for this command.");
                    }
                    break;
                case "internal":
                    if (params.isEmpty()) {
                        collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(
                                AgentCardCmdUtils.collectAgentCards(is, os), true, false);
                    } else {
                        throw new ParameterUsageException("No parameter should have been parsed for this command.");
                    }
                    break;
                case "":
                case "all":
                // Both an empty action and all list every card; agtid also fetches every card and
                // leaves the narrowing to the ID filter after the switch.
                case "agtid":
                    collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(
                            AgentCardCmdUtils.collectAgentCards(is, os), true, true);
                    break;
                case "agtname":
                    // Names are swapped for agent IDs first, so the filtering after the switch
                    // compares IDs whichever kind of parameter was given.
                    this.params = AgentCardCmdUtils.fetchAgentIDbyName(is,os,this.params);
                    collectedAgentCards = AgentCardCmdUtils.splitExternalAgents(
                            AgentCardCmdUtils.collectAgentCards(is, os), true, true);
                    break;
                default:
                    throw new UnknownActionException("Unknown action was parsed!", this.action);
            }

            // This working copy of the requested IDs loses each ID as it is matched, so whatever
            // is left afterwards names IDs that no card had.
            List<String> tmpParams = new ArrayList<>(this.params);

            for (AbstractAgentCard key : collectedAgentCards.values()) {
                if(action.equals("agtid") || action.equals("agtname")){
                    if(this.params.size() == 0){
                        throw new ParameterUsageException("Missing Parameters");
                    }
                    if(tmpParams.contains(key.getAgentID())){
                        tmpMsg.append(this.agentIDtoStatus(key)).append('\n');
                        // Only one occurrence is removed per matching card, so an ID given twice
                        // leaves one copy behind, and that copy then counts as unmatched.
                        tmpParams.remove( key.getAgentID());
                    }
                }
                else{
                    tmpMsg.append(this.agentIDtoStatus(key)).append('\n');
                }
            }
            // Example: with parameters a and b and only card a present, the status line for a is
            // written, b stays in the copy, and the exception message holds a's line followed by
            // the text naming [b].
            if(!tmpParams.isEmpty()) {
                tmpMsg.append("There is a problem with the AgentID parsed! ").append(tmpParams);
                throw new CommandProcessingException(tmpMsg.toString().trim());
            }
            return new CommandResult(tmpMsg.toString().trim());
        } catch (InstantiationException | IllegalAccessException | IOException e) {
            throw new CommandProcessingException("An error occured during status while processing the action.", e);
        }
    }
}
