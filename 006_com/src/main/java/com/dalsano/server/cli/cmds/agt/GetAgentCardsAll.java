/*
 * Listing command that sets both inherited flags, fetchReal and fetchExternal, combining the
 * settings of GetAgentCards and GetAgentCardsExt; all fetching and formatting is inherited from
 * AbstractGetAgentCards, and initialize only stores its inputs, the flags and the separator.
 */
package com.dalsano.server.cli.cmds.agt;

import com.britevio.ctrl.sc.IServerAuth;
import com.dalsano.server.cli.cmds.ListOfCommands;

import java.util.List;
import java.util.Map;

public class GetAgentCardsAll extends AbstractGetAgentCards {
    /**
     * Name printed by getUsage, which does not call getCommand().
     */
    public static final String COMMAND = "GETAGENTCARDSALL";

    @Override
    public void initialize(String cmds, String actions,
                           List<String> params, Map<String, String> namedParameters,
                           String separator, IServerAuth serverConfig) {
        this.command = cmds;
        this.action = actions;
        this.params = params;
        // Both flags true is the only initialize setting that sets this class apart from the other
        // two listing commands.
        fetchReal = true;
        fetchExternal = true;
        // The separator passed in is kept, as in the other listing commands; namedParameters and
        // serverConfig are ignored.
        this.separator = separator;
    }

    @Override
    public String getUsage() {
        String text = COMMAND;
        text += "\n\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " [-cc ngname [-a \"NodeGroup name1\"] [-a \"NodeGroup name2\"]...]";
        text += "\n\tDESCRIPTION\t" + ListOfCommands.GETAGENTCARDSALL.getDescription();
        // Column header of the help, the same as in GetAgentCards, including SlaveServer.
        text += "\n\t\t\tAgentID\thostname\tIP\tOS\tSlaveServer";
        text += "\n\tCOMMAND -c\t" + '"' + COMMAND + '"';
        // Four -cc options are offered here; the ngname-all and ngpath-all forms shown in the
        // GetAgentCards help are absent.
        text += "\n\tOPTION -cc\t" + '"' + "ngname" + '"' + '|' + '"' + "ngpath" + '"' + '|' + '"' + "agtid" + '"' + "|" + '"' + "ungrouped" + '"' + " (option requires at least one argument specified.)";
        text += "\n\tARGUMENTS -a\t" + '"' + "NodeGroup name" + '"' + '|' + '"' + "NodeGroup path" + '"' + " (depends on option specified)";
        text += "\n\tEXAMPLES";
        text += "\n\t\tList all agents that belong to the given NodeGroup:";
        text += "\n\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND;
        text += "\n\t\tList agents for the specified NodeGroups:";
        text += "\n\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc ngname -a group01 -a group02";
        text += "\n\t\tList agents for the specified NodeGroup paths:";
        text += "\n\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc ngpath -a " + '"' + "/root/_Groups/TEstMY" + '"' + " -a " + '"' + "/root/_Groups/WWW" + '"';
        text += "\n\t\tList agents for the specified AgentIDs:";
        text += "\n\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc agtid -a 6ff38d81-9e79-4cb6-9571-a7e2622f3297 -a 8lk38d81-9e79-c5b6-9571-a7e4892f3034";
        text += "\n\t\tList agents not assigned to any NodeGroup:";
        text += "\n\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc ungrouped";
        return text;
    }
}
