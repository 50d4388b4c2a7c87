/*
 * Implements a CLI command that asks the server to rename one node group by moving it from an old
 * path to a new one. initialize keeps the two positional arguments. executeCommand expands both
 * into full /root/_Groups paths, sends them after the NG_RNM request code and turns the one-string
 * reply into a message.
 */
package com.dalsano.server.cli.cmds.nodegroup;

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

public class RenameNodeGroup extends AbstractCommand {

    public final static String COMMAND = "RENAME_NODEGROUP";


    /**
     * Separator, named parameters and auth are ignored; only the positional arguments are used.
     */
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }

    @Override
    public String getUsage() {
        String usage = "RENAME_NODEGROUP\n";
        usage += "\tjava -jar boom_cli.jar -f <conffile> -c RENAME_NODEGROUP -a <pathold> -a <pathnew>\n";
        usage += "\tDESCRIPTION\t" + ListOfCommands.RENAME_NODEGROUP.getDescription() + "\n";
        usage += "\t\t\tPaths should always be defined without trailing slashes\n";
        usage += "\tCOMMAND\t -c \"RENAME_NODEGROUP \"\n";
        usage += "\ttARGUMENTS\t -a \"oldpath\" -a \"newpath\" ... (required)\n";
        usage += "\tEXAMPLES\t java -jar boom_cli.jar -f boom_cli.cfg -c RENAME_NODEGROUP "
                + " -a /GroupA/GroupA1 -a /GroupA/GroupA1_new";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException,
            IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {

        // Exactly two arguments are required, the old path and then the new path, and they are
        // written to the server in that order.
        if(params.size() != 2){
            throw new ParameterUsageException("An inapropriate number of arguments was parsed", params);
        }

        os.writeUTF("NG_RNM");
        // A short path such as /GroupA/GroupA1 is sent as /root/_Groups/GroupA/GroupA1, and one
        // trailing slash is dropped first.
        os.writeUTF(NodeGroupUtils.normalizePath(params.get(0)));
        os.writeUTF(NodeGroupUtils.normalizePath(params.get(1)));

        // Only T counts as success; any other reply gives a failure message rather than an
        // exception. Both messages echo the arguments as typed, not the expanded paths.
        if(is.readUTF().equals("T")) {
            return new CommandResult(params.get(0) + " was renamed into: " + params.get(1));
        }else {
            return new CommandResult(params.get(0) + " could not be renamed into: " + params.get(1));
        }

    }

}
