/*
 * Builds the general help text for the command-line client: a fixed usage header, then one line
 * for each ListOfCommands entry flagged for short usage, in declaration order and split into
 * groups by blank lines. The text is rebuilt on every call and no state is kept. getGeneralHelp
 * returns it statically, while getUsage and executeCommand return the same text and also pass
 * "general help" to Cli.addMsg. executeCommand never touches its streams, so showing help needs no
 * server exchange.
 */
package com.dalsano.server.cli;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;

import java.util.List;
import java.util.Map;

public class GeneralHelp extends AbstractCommand {
    /**
     * Only stores the command, action and params; the argument map, separator and auth object are
     * ignored because the help text does not depend on them.
     */
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> arg, String sep, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }

    private static String fetchUsage() {
        StringBuilder usage = new StringBuilder("\nboom CLI version: 5.11.0");
        usage.append("\r\nUsage");
        usage.append("\njava -jar boom_cli.jar -h (prints usage)");
        usage.append("\njava -jar boom_cli.jar -version (prints version)");
        usage.append("\njava -jar boom_cli.jar [-s <server>] -u <user> -p <password> -c <command> [-cc <option>] [-a <argument1>] [-a <argument2>] ...");
        usage.append("\njava -jar boom_cli.jar -f <conffile> -c <command> [-cc <option>] [-a <argument1>] [-a <argument2>] ...");
        usage.append("\n\n");
        usage.append("Stores the provided connection parameters in a config file for later usage:\n");
        usage.append("java -jar boom_cli.jar -s <server> -u <user> -p <password> -t <port> -fs <pathToFile>\n");
        usage.append("\n");
        usage.append("For more detailed description type: java -jar boom_cli.jar -h <command>\n");
        usage.append("\n");
        usage.append("Supported commands are: \n");

        ListOfCommands[] commands = ListOfCommands.values();
        // lineCnt holds the current group number. An entry whose separator value is above it adds
        // one blank line and raises lineCnt by one, so values 1,1,2,3 put a blank line before the
        // third and the fourth entry. A jump from 1 to 3 adds one blank line at that entry and
        // another at the next entry still marked 3. This check runs before the short-usage flag,
        // so an entry that is not printed can still add a blank line.
        int lineCnt = 1;
        for (ListOfCommands entry : commands) {
            if (lineCnt < entry.getSeparatorHelpOutput()) {
                usage.append("\n");
                lineCnt++;
            }
            
            if (entry.isPrintShortUsage()) {
                String command = entry.getCmdCommand();
                // Pads the command name with spaces to 30 characters so descriptions line up in
                // one column; a name of 30 or more characters gets no padding and its description
                // follows directly.
                for (int i = command.length(); i < 30; i++) {
                    command += " ";
                }
                usage.append(command).append(entry.getDescription()).append("\n");
            }
        }
        
        return usage.toString();
    }

    public static String getGeneralHelp() {
        return fetchUsage();
    }

    @Override
    public String getUsage() {
        String usage = fetchUsage();
        Cli.addMsg("general help");

        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) {
        String usage = fetchUsage();
        Cli.addMsg("general help");

        return new CommandResult(usage);
    }

}
