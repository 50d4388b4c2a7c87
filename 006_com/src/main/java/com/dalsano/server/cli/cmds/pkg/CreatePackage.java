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

/**
 * Creates one package folder on the server for each argument, under srv/packages. A name that
 * already exists as a package is skipped and counted as an error.
 */
public class CreatePackage extends AbstractCommand {

    public static final String COMMAND = "CREATE_PACKAGE";
    public static final String CMD_CREATE_FOLDER = "CREATE_FOLDER";
    public static final String CMD_CREATE_PACKAGE = COMMAND;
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
        usage = usage + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -a <\"PackageName1\">";
        usage = usage + "\n" + "\tDESCRIPTION" + "\t" + ListOfCommands.CREATE_PACKAGE.getDescription() + "\n";
        usage = usage + "\n" + "\tCOMMAND -c" + "\t" + "\"" + COMMAND + "\"";
        usage = usage + "\n" + "\tARGUMENTS -a" + "\t" + "Package Name";
        usage = usage + "\n" + "\tEXAMPLES" + "\t" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -a package01";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException, CommandProcessingException {
        try {
            return processCreatePackages(params.toArray(new String[] {}), is, os);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption. The code -99
            // marks an interrupted run.
            Thread.currentThread().interrupt();
            return new CommandResult("Command execution has been interrupted", -99);
        }
    }

    /**
     * Creates packages on server
     *
     * @param args
     *            Package names
     * @return Result of the operation
     * @throws IOException
     *             in case of input/output error
     * @throws CommandProcessingException
     *             in case of unexpected error
     * @throws InterruptedException
     *             in case of interrupted thread
     */
    protected CommandResult processCreatePackages(String[] args, SDataInputStream is, SDataOutputStream os) throws IOException, CommandProcessingException, InterruptedException {
        // An empty argument list is rejected before any round trip to the server.
        if ((args == null) || (args.length < 1)) {
            return new CommandResult("Incorrect parameters!", -1);
        }
        int res = 0;
        StringBuilder output = new StringBuilder();
        // The package tree is loaded once and reused for every argument. Packages created earlier
        // in the same run are therefore not in it, so a name given twice is requested twice.
        GroupTreeObject binaries = FileCmdUtils.getBinaries(is, os, auth);
        if (binaries == null) {
            return new CommandResult("Error loading Packages!", -17);
        }
        // A server with no packages at all stops here with -17, so nothing can be created on it.
        if (!binaries.hasElements()) {
            return new CommandResult("No Package found on the server!", -17);
        }
        for (final String arg : args) {
            String pkgName = arg;
            // Only one leading and one trailing slash are stripped, e.g. "/pkg01/" becomes
            // "pkg01". Inner slashes are kept.
            if (pkgName.startsWith("/")) {
                pkgName = pkgName.substring(1);
            }
            if (pkgName.endsWith("/")) {
                pkgName = pkgName.substring(0, pkgName.length() - 1);
            }
            List<GroupTreeObject> pkgList = binaries.findGroups(pkgName, "pkg");
            if (pkgList.isEmpty()) {
                String path = "srv/packages/" + pkgName;
                // send command CREATE_FOLDER with the path to create
                os.writeUTF(CMD_CREATE_FOLDER);
                os.writeUTF(path);
                String status = is.readUTF();
                if (status.equals("T")) {
                    // package created
                    output.append(path).append("\n");
                } else {
                    output.append("Cannot create Package ").append(path).append("\n");
                    // The result code is the number of names that failed or already existed, so 0
                    // means every package was created.
                    res++;
                }
            } else {
                output.append("Package does already exist ").append(pkgName).append("\n");
                res++;
            }
        }
        return new CommandResult(output.toString().trim(), res);
    }
}
