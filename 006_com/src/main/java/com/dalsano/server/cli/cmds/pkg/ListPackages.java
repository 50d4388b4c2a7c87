/*
 * Lists the binary packages stored on the server, or the files in one package. executeCommand
 * passes the parsed action, the -cc value, as the package name to processListPackages. That method
 * loads the package tree through FileCmdUtils.getBinaries using the auth object saved by
 * initialize. With no name it prints every element of type "pkg"; with a name it prints the child
 * paths of the first matching package. The "/root/Packages/" prefix is stripped from each path,
 * and the result code tells a load failure (-17), not found (1) and interruption (-99) apart.
 */
package com.dalsano.server.cli.cmds.pkg;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.cmds.file.FileCmdUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ListPackages extends AbstractCommand {

    public static final String COMMAND = "LIST_PACKAGES";
    public static final String CMD_LIST_PACKAGES = COMMAND;
    /**
     * Saved by initialize and passed to getBinaries, so initialize must run before executeCommand.
     */
    private IServerAuth auth;

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
        this.auth = auth;
    }

    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        // The optional package name given with -cc arrives in this class as action.
        usage = usage + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " [-cc <packageName>]";
        usage = usage + "\n" + "\tDESCRIPTION" + "\t" + ListOfCommands.LIST_PACKAGES.getDescription() + "\n";
        usage = usage + "\n" + "\tCOMMAND -c" + "\t" + "\"" + COMMAND + "\"";
        usage = usage + "\n" + "\tOPTION -cc" + "\t" + "\"BinaryPackage name\" (optional)";
        usage = usage + "\n" + "\t\t\tforce:\tIn case of a optional package name specified - prints file pathed.";
        usage = usage + "\n" + "\tEXAMPLES" + "\t" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND;
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        try {
            return processListPackages(action, is, os);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see it, and reports the
            // interruption as a result with code -99 instead of an exception.
            Thread.currentThread().interrupt();
            return new CommandResult("Command execution has been interrupted", -99);
        }

    }

    /**
     * Lists all packages, or the files of the given package
     *
     * @param pkgName
     *            Package name
     * @return Result of operation
     * @throws IOException
     *             in case of input/output error
     * @throws CommandProcessingException
     *             in case of unexpected error
     * @throws InterruptedException
     *             in case of interrupted thread
     */
    protected CommandResult processListPackages(String pkgName, SDataInputStream is, SDataOutputStream os) throws IOException, CommandProcessingException, InterruptedException {
        int res = 0;
        StringBuilder output = new StringBuilder();
        // A null tree and a tree without elements both return -17 but with different messages.
        GroupTreeObject binaries = FileCmdUtils.getBinaries(is, os, auth);
        if (binaries == null) {
            return new CommandResult("Error loading Packages!", -17);
        }
        if (!binaries.hasElements()) {
            return new CommandResult("No Package found on the server!", -17);
        }
        // A null or empty name selects the listing of all packages.
        if ((pkgName == null) || (pkgName.length() <= 0)) {
            List<GroupTreeObject> pkgList = binaries.getAllElements();
            int countFound = 0;
            for (final GroupTreeObject gto : pkgList) {
                // Elements of any other type are skipped, so a tree that has no "pkg" elements
                // ends with "Packages not found" and code 1.
                if (!"pkg".equals(gto.getType())) {
                    continue;
                }
                String path = gto.getName();
                // remove unnecessary path elements
                path = path.replace("/root/Packages/", "");
                output.append(path).append("\n");
                countFound++;
            }
            if (countFound == 0) {
                output.append("Packages not found");
                res = 1;
            }
        } else {
            // When several groups match, only the first one's files are listed.
            List<GroupTreeObject> pkgList = binaries.findGroups(pkgName, "pkg");
            if (pkgList.isEmpty()) {
                return new CommandResult("Package not found: " + pkgName, 1);
            } else {
                List<GroupTreeObject> children = pkgList.get(0).getAllElements();
                if (children.isEmpty()) {
                    return new CommandResult("Package " + pkgName + " does not contain any files.", 1);
                }
                for (final GroupTreeObject child : children) {
                    // Child entries are printed by path, while top-level packages above are
                    // printed by name.
                    String path = child.getPath();
                    // remove unnecessary path elements
                    path = path.replace("/root/Packages/", "");
                    output.append(path).append("\n");
                }
            }
        }
        // trim drops the final newline; res stays 0 unless the full listing found no packages.
        return new CommandResult(output.toString().trim(), res);
    }

}
