/*
 * Command object for disabling agents: initialize stores the command, action and positional -a
 * arguments and sets the inherited cmdParse key, while getUsage builds the help text; the named
 * parameters, separator and server configuration passed to initialize are ignored.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.dalsano.server.cli.cmds.ListOfCommands;

import java.util.List;
import java.util.Map;

/**
 * Disables an Agent or a group of Agents in the BOOM Server
 * <p>The following parameters are mandatory</p>
 * <ul>
 * <li>agent ID or agent name</li>
 * </ul>
 */
public class DisableAgent extends AbstractEnableDisable {

    /**
     * getUsage prints this constant rather than getCommand(), so the help text stays the same
     * whatever command string initialize receives.
     */
    public static final String COMMAND = "DISABLEAGENT";

    @Override
    public void initialize(String cmds, String actions, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth serverConfig) {
        this.command = cmds;
        this.action = actions;
        this.params = params;
        // The only value that differs from EnableAgent's initialize, so the disable behaviour
        // rests on this key alone.
        cmdParse = "BOOM_AGENT@DISABLE";
    }

    @Override
    public String getUsage() {
        String text = COMMAND;
        text += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc \"agtid\"|\"agtname\" -a <parameter1> -a <parameter2> ... ";
        text += "\n\tDESCRIPTION\t" + ListOfCommands.DISABLE_AGENT.getDescription();
        text += "\n\tCOMMAND -c\t" + '"' + COMMAND + '"';
        text += "\n\tOPTION -cc\t" + '"' + "agtid" + '"' + '|' + '"' + "agtname" + '"' + " (specifying one option is mandatory)";
        text += "\n\tARGUMENTS -a" + '\t' + '"' + "agent name1" + " | " + "agentID1" + '"';
        text += " -a " + '"' + "agent name2" + " | " + "agentID2" + '"';
        text += " ... (at least one parameter is required)";
        text += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc agtname -a " + '"' + "Test server Linux" + '"' + " -a " + '"' + "Test server Windows" + '"';
        return text;
    }
}
