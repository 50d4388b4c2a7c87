/*
 * Downloads policy files from the server into a local directory. It handles either named policies
 * given as type/name pairs or every policy directly inside one policy group. processExportPolicy
 * checks the action and argument count, then calls requestFile per policy. Each call runs one
 * GETFILE exchange on the shared streams and reads the filename, size, data and a trailing status.
 * Failures for single files are counted in the result code without stopping. Bad input throws
 * InvalidInputException, and setup failures throw CommandProcessingException, which executeCommand
 * turns into a result with the exception's message and code.
 */
package com.dalsano.server.cli.cmds.pol;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportPolicies extends AbstractCommand {

    public static final String COMMAND = "EXPORT_POLICIES";
    public static final String CMD_EXPORT_POLICIES = COMMAND;
    /**
     * Strips quotes from each argument before it is used as a path, type or name.
     */
    private StrUtils strUtils = new StrUtils();

    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }

    @Override
    public String getUsage() {
        String usage = "\n" + COMMAND;
        usage = usage + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc policy -a <\"ExportDirectory\"> -a <\"PolicyType\"> -a <\"PolicyName\"> [-a <argument4> -a <argument5>] ...";
        usage = usage + "\n" + "\tjava -jar boom_cli.jar -f <conffile> -c " + COMMAND + " -cc group -a <\"ExportDirectory\"> -a <\"PolicyGroupPath\">";
        usage = usage + "\n" + "\tDESCRIPTION" + "\t" + ListOfCommands.EXPORT_POLICIES.getDescription() + "\n";
        usage = usage + "\n" + "\tCOMMAND -c" + "\t" + "\"" + COMMAND + "\"";
        usage = usage + "\n" + "\tOPTION -cc" + "\t" + "\"policy\"" + "|" + "\"group\"";
        usage = usage + "\n" + "\t\t\tpolicy:\tExport single Policies";
        usage = usage + "\n" + "\t\t\tgroup:\tExport all policies inside the given Policy Group.";
        usage = usage + "\n" + "\tARGUMENTS -a" + "\t" + "(1) Arguments for the option \"-cc policy\":";
        usage = usage + "\n" + "\t\t\t" + "1.arg - export directory.";
        usage = usage + "\n" + "\t\t\t" + "all further arguments must be a pair of type and name:";
        usage = usage + "\n" + "\t\t\t" + "2.arg - Policy type (mon|msg)";
        usage = usage + "\n" + "\t\t\t" + "3.arg - Policy name";
        usage = usage + "\n" + "\t\t\t" + "... ";
        usage = usage + "\n" + "\t\t\t" + "(2) Arguments for the option \"group\":";
        usage = usage + "\n" + "\t\t\t" + "1.arg - export directory.";
        usage = usage + "\n" + "\t\t\t" + "2.arg - PolicyGroup with path.";
        usage = usage + "\n" + "\tEXAMPLES" + "\t" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc policy -a Policies01/export -a mon -a BOOM_Ping -a msg -a hpuxOSMPI_Syslogs";
        usage = usage + "\n" + "\t\t\t" + "java -jar boom_cli.jar -f boom_cli.cfg -c " + COMMAND + " -cc group -a Policies01/export -a BOOM/Agentless/";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
        try {
            // action holds the -cc value and params holds the -a arguments in order.
            return processExportPolicy(getAction(), getParams().toArray(new String[] {}), is, os);
        } catch (CommandProcessingException e) {
            return new CommandResult(e.getMessage(), e.getCode());
        }
    }

    /**
     * Method handling export operation of Policies and PolicyGroups.
     *
     * @param action
     *            Action, which has to be performed. Please see usage, which
     *            actions are allowed currently.
     * @param args
     *            Arguments, required for processing the operation. Please see
     *            usage, how many arguments are required for the action specified
     * @return result of operation
     * @throws InvalidInputException
     *             exception in case of execution error due to an invalid input
     * @throws CommandProcessingException
     *             exception in case of execution error
     * @throws IOException
     *             in case of unexpected error
     */
    protected CommandResult processExportPolicy(String action, String[] args, SDataInputStream is, SDataOutputStream os) throws InvalidInputException, CommandProcessingException, IOException {
        // Parity check: "policy" needs a directory plus type/name pairs, so an odd count, for
        // example 5 for dir, mon, A, msg, B; "group" needs an even count. Any other action passes
        // here and is rejected by the final else.
        if ((action == null) || (action.length() == 0) || (args == null) || (action.equals("policy") && (args.length % 2 == 0)) || (action.equals("group") && (args.length % 2 != 0))) {
            throw new InvalidInputException("Incorrect parameters!");
        }
        int res = 0;
        StringBuilder output = new StringBuilder();
        if (action.equals("policy")) {
            // An odd count of at least 3 guarantees at least one pair.
            if (args.length < 3) {
                throw new InvalidInputException("Incorrect parameters!");
            }
            // local directory
            String localDir = args[0];
            localDir = strUtils.removeQuotes(localDir);
            // policy down-load
            for (int i = 1; i < args.length; i += 2) {
                String objectType = args[i];
                String objectName = args[i + 1];
                objectType = strUtils.removeQuotes(objectType);
                objectName = strUtils.removeQuotes(objectName);
                // Types are checked pair by pair, so pairs before an invalid one have already been
                // downloaded when this exception is thrown.
                if (!objectType.equals("mon") && !objectType.equals("msg")) {
                    throw new InvalidInputException("Invalid type: " + objectType + " for Policy " + objectName + "\nIncorrect parameters!");
                }
                // The directory is not created here; requestFile creates it together with any
                // subdirectory from the server's filename.
                CommandResult fileRequestResult = this.requestFile(is, os, localDir, objectType, objectName);
                output.append(fileRequestResult.getOutput()).append("\n");
                // Each requestFile returns 0 or 1, so res ends up as the number of failed files.
                res += fileRequestResult.getCode();
            }
        } else if (action.equals("group")) {
            // Exactly the directory and one group path, so the loop below runs once.
            if (args.length != 2) {
                throw new InvalidInputException("Incorrect parameters!");
            }
            // local directory
            String localDir = args[0];
            localDir = strUtils.removeQuotes(localDir);
            File ld = new File(localDir);
            if (!ld.exists()) {
                // Unlike policy mode, the directory is created up front, and a failure aborts with
                // code -15.
                if (!ld.mkdirs()) {
                    throw new CommandProcessingException("Can not create local directory: " + localDir, -15);
                }
            }
            // file down-load
            try (ByteArrayOutputStream outputStream = PolicyCommandUtils.getPolicies(is, os)) {
                GroupTreeObject policies = PolicyCommandUtils.parsePolicies(outputStream);
                List<GroupTreeObject> allPolicies = policies.getAllElements();
                if (allPolicies.isEmpty()) {
                    // Thrown with -11 and returned as a result by executeCommand.
                    throw new CommandProcessingException("No Policies found!", -11);
                }
                for (int i = 1; i < args.length; i++) {
                    String group = args[i];
                    group = strUtils.removeQuotes(group);
                    // Path normalization example: "BOOM/Agentless/" becomes "/BOOM/Agentless/",
                    // then "/root/Policies/BOOM/Agentless/", and finally
                    // "/root/Policies/BOOM/Agentless" after the trailing slash is removed.
                    if (!group.startsWith("/root/Policies")) {
                        if (group.charAt(0) != '/') {
                            group = "/" + group;
                        }
                        group = "/root/Policies" + group;
                    }
                    if (group.endsWith("/")) {
                        group = group.substring(0, group.length() - 1);
                    }
                    // Searched first with an empty type and then, if nothing is found, with type
                    // "toplevel".
                    GroupTreeObject groupGTO = policies.searchPath(group, "");
                    if (groupGTO == null) {
                        groupGTO = policies.searchPath(group, "toplevel");
                    }
                    if (groupGTO == null) {
                        output.append("Policy Group not found: ").append(group).append("\n");
                        // A missing group counts as one failure and does not throw.
                        res++;
                    } else {
                        output.append(group).append("\n");
                        List<GroupTreeObject> elems = groupGTO.getAllElements();
                        if (elems.isEmpty()) {
                            output.append("Empty Policy Group ").append(group).append("\n");
                        } else {
                            ArrayList<GroupTreeObjectLast> policyGTOLs = new ArrayList<>();
                            for (final GroupTreeObject gto : elems) {
                                // Only GroupTreeObjectLast elements are exported as policies; all
                                // other element types are skipped.
                                if (gto instanceof GroupTreeObjectLast) {
                                    policyGTOLs.add((GroupTreeObjectLast) gto);
                                }
                            }
                            // A group whose elements are all of other types is reported as empty,
                            // the same as a group with no elements.
                            if (policyGTOLs.isEmpty()) {
                                output.append("Empty Policy Group ").append(group).append("\n");
                            } else {
                                output.append(policyGTOLs.size()).append(" Policies:").append("\n");
                                for (final GroupTreeObjectLast gtol : policyGTOLs) {
                                    // The type comes from the tree element and is not checked
                                    // against mon or msg as it is in policy mode.
                                    CommandResult fileRequestResult = this.requestFile(is, os, localDir, gtol.getType(), gtol.getName());
                                    output.append(fileRequestResult.getOutput()).append("\n");
                                    res += fileRequestResult.getCode();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            throw new InvalidInputException("Invalid option " + action);
        }
        return new CommandResult(output.toString().trim(), res);
    }

    /**
     * Request file by given parameters.
     *
     * @param localDir
     *            Local directory path to save file
     * @param policyType
     *            Policy type of file to request
     * @param policyName
     *            Policy file name to request
     * @return Result of operation
     * @throws IOException
     *             in case of input/output error
     */
    protected CommandResult requestFile(SDataInputStream is, SDataOutputStream os, String localDir, String policyType, String policyName) throws IOException {
        // One request is three UTF strings: GETFILE, the name and the type. The reply starts with
        // a filename string, and what is read after it depends on that filename and the size.
        int res = 0;
        String output = "";
        os.writeUTF("GETFILE");
        os.writeUTF(policyName);
        os.writeUTF(policyType);
        String filename = is.readUTF();
        // For the not-found marker, the server still sends a size and an info string; they are
        // read and dropped so the stream stays aligned, and no status string is read in this
        // branch.
        if (filename.startsWith("NoFileFound_for_")) {
            output = output + "File not found: " + policyName;
            @SuppressWarnings("unused")
            long size = is.readLong();
            @SuppressWarnings("unused")
            String xmlInfo = is.readUTF();
            res++;
        } else {
            long size = is.readLong();
            File wFile = null;
            // Tracks whether file data is still waiting in the stream; only a positive size
            // carries data.
            boolean unread = size > 0;
            if (size >= 0) {
                String addDir = "";
                // A server filename with directories is split; for example "/a/b/p.xml" gives
                // addDir "a/b" and filename "p.xml".
                if (filename.indexOf('/') != -1) {
                    addDir = filename.substring(0, filename.lastIndexOf('/'));
                    filename = filename.substring(filename.lastIndexOf('/') + 1);
                    if (addDir.startsWith("/")) {
                        addDir = addDir.substring(1);
                    }
                }
                // Ensures a separator so the concatenation with addDir forms a path, for example
                // "out" plus "a/b" gives "out/a/b".
                if (!localDir.endsWith("/") && !localDir.endsWith("\\")) {
                    localDir = localDir + "/";
                }
                try {
                    // Canonical forms resolve relative parts and symbolic links; Path.startsWith
                    // compares whole name elements, so a target under "out2" does not count as
                    // inside "out".
                    File baseDir = new File(localDir).getCanonicalFile();
                    File dirF = new File(localDir + addDir);
                    wFile = new File(dirF, filename);
                    // The canonical target must lie under the canonical local directory. Otherwise
                    // the file is rejected before any directory is created or any data is written.
                    if (!wFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                        throw new IOException("File path outside of local directory: " + filename);
                    }
                    if (!dirF.exists()) {
                        // createDirectories also creates missing parents, including the local
                        // directory itself.
                        Files.createDirectories(dirF.toPath());
                    }
                    if (size > 0) {
                        // Opened as readFile opens it, so a file that cannot be written fails before
                        // its data is taken from the stream.
                        Files.newOutputStream(wFile.toPath()).close();
                        // Cleared before readFile, so if readFile fails partway the catch block
                        // does not try to skip the data a second time.
                        unread = false;
                        is.readFile(wFile.getCanonicalPath());
                    } else {
                        // A size of zero carries no data; an empty file replaces any existing one.
                        Files.deleteIfExists(wFile.toPath());
                        Files.createFile(wFile.toPath());
                    }
                } catch (Throwable e) {
                    output = output + "Error writing local file: " + filename + "\n";
                    res++;
                    // File data not yet taken is read and dropped, so the status after it is read next.
                    if (unread) {
                        is.readFileToNULL(filename);
                    }
                }
            } else {
                // A negative size carries no data and no local file is touched; the status string
                // below is still read.
                output = output + "File not found: " + filename + "\n";
                res++;
            }
            // The status string follows the data. "T" with a non-negative size reports the
            // filename as downloaded.
            // A negative size was already reported as not found above.
            String status = is.readUTF();
            // Any other status adds no line and leaves res unchanged.
            if (status.equals("T") && size >= 0) {
                output = output + filename + "\n";
            }
        }
        // trim drops the trailing newline; res is 0 or 1 for this single file.
        return new CommandResult(output.trim(), res);
    }

}
