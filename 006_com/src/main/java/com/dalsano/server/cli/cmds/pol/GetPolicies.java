/*
 * Implements the GETPOLICIES command line command, which reports on the server's policies in a
 * mode chosen by the action (-cc) string. executeCommand hands the action and the -a arguments to
 * processGetPolicies. The print action fetches the policy document through PolicyCommandUtils;
 * every other action sends GET_POLICY_VERSIONS and reads back one text reply with one policy per
 * line. That reply is then listed in full, cut down to names or paths with splitPolicyDetails, or
 * searched for each argument. The returned CommandResult carries the trimmed text and a code: 0, a
 * negative error code, or the count of arguments not found.
 */
package com.dalsano.server.cli.cmds.pol;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.ListOfCommands;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.InvalidInputException;
import com.dalsano.server.cli.exceptions.ParameterUsageException;
import com.dalsano.server.cli.exceptions.UnknownActionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class GetPolicies extends AbstractCommand {
    
    /**
     * Request string written to the server for every action other than print; the server answers
     * with a single UTF string.
     */
    private static final String CMD_GET_POLICY_VERSIONS = "GET_POLICY_VERSIONS";

    public static final String CMD_GETPOLICIES = "GETPOLICIES";
    
    public static final String COMMAND = CMD_GETPOLICIES;
    
    /**
     * Prefix that checkpath puts in front of any given path that does not already start with it.
     */
    public static final String ROOT_POLICIES = "/root/Policies";
    
    private StrUtils strUtils = new StrUtils();

    /**
     * Only command, action and params are kept; the separator, named parameters and auth are not
     * stored, so the output layout never depends on them.
     */
    @Override
    public void initialize(String command, String action, List<String> params, Map<String, String> namedParameters, String separator, IServerAuth auth) {
        this.command = command;
        this.action = action;
        this.params = params;
    }

    @Override
    public String getUsage() {
        String usage = "\n"+CMD_GETPOLICIES;
        usage += "\n\tjava -jar boom_cli.jar -f <conffile> -c "+COMMAND+" -cc <option> [-a <argument1>] [-a <argument2>] ...";
        usage += "\n\tDESCRIPTION\t"+ListOfCommands.GETPOLICIES.getDescription()+"\n";
        usage += "\n\tCOMMAND -c\t\""+COMMAND+"\"";
        usage += "\n\tOPTION -cc\t\"print\"|\"list\"|\"listnames\"|\"listpaths\"|\"checkname\"|\"checkpath\" (required)";
        usage += "\n\t\t\tprint:\t\tprint file policyGroups.xml";
        usage += "\n\t\t\tlist:\t\tlist Policy names with path, type and version";
        usage += "\n\t\t\tlistnames:\tlist Policy names only";
        usage += "\n\t\t\tlistpaths:\tist Policy paths only";
        usage += "\n\t\t\tcheckname:\tcheck if Policy does exist";
        usage += "\n\t\t\tcheckpath:\tcheck if Policy path does exist";
        usage += "\n\tARGUMENTS -a\t\"name\"|\"path\"";
        usage += "\n\tEXAMPLES\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc list";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc listnames";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc listpaths";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc checkname -a BOOM_Ping -a JMX_Memory";
        usage += "\n\t\t\tjava -jar boom_cli.jar -f boom_cli.cfg -c "+COMMAND+" -cc checkpath -a BOOM/BOOM_Ping -a BOOM/Linux/linuxOSMPI_Disk_usage";
        return usage;
    }

    @Override
    public CommandResult executeCommand(SDataInputStream is, SDataOutputStream os) throws UnknownActionException, IOException, ParameterUsageException, InvalidInputException {
        return processGetPolicies(this.getAction(), this.getParams().toArray(new String[0]), is, os);
    }

    /**
     * Result codes are 0 when everything succeeds, the CommandProcessingException code for print,
     * -11 when the server has no policies, and -1 for an unknown list option. For checkpath and
     * checkname the code is the number of arguments that were not found. A missing or unknown
     * action, and a check action without arguments, throws InvalidInputException instead of
     * returning a code.
     */
    protected CommandResult processGetPolicies(String action, String[] args, SDataInputStream is, SDataOutputStream os) throws IOException, InvalidInputException {
        StringBuilder output = new StringBuilder();
        int res = 0;
        if (action == null || action.length() == 0) {
            throw new InvalidInputException("Incorrect parameters!");
        }
        if (action.equalsIgnoreCase("print")) {
            // print Policies as XML
            try (ByteArrayOutputStream baos = PolicyCommandUtils.getPolicies(is, os)) {
                // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                // charset.
                output = new StringBuilder(baos.toString());
            } catch (CommandProcessingException e) {
                output = new StringBuilder(e.getMessage());
                res = e.getCode();
            }
        } else {
            // get Policies in tabular format
            os.writeUTF(CMD_GET_POLICY_VERSIONS);
            String pList = is.readUTF();
            if (pList.length() == 0) {
                output = new StringBuilder("No Policies found!");
                res = -11;
            } else {
                // process Policy list
                if (action.regionMatches(true, 0, "list", 0, 4)) {
                    // list policies and exit
                    String[] policies = pList.split("\n");

                    // Reached for any action whose first four characters are list in any case. Of
                    // those, only the three exact options run, so listall gets -1 here instead of
                    // the exception that other unknown actions throw.
                    if (!action.equalsIgnoreCase("list") && !action.equalsIgnoreCase("listnames") && !action.equalsIgnoreCase("listpaths")) {
                        output = new StringBuilder("Invalid option: " + action);
                        res = -1;
                    } else {
                        // list Policies
                        for (String polDetails : policies) {
                            if (action.equalsIgnoreCase("list")) {
                                // list copies each server line unchanged, including lines that
                                // splitPolicyDetails would reject.
                                output.append(polDetails).append("\n");
                            } else if (action.equalsIgnoreCase("listnames")) {
                                // A line with fewer than three space-separated tokens gives null,
                                // and both listnames and listpaths skip it.
                                String[] elem = splitPolicyDetails(polDetails);
                                if (elem != null) {
                                    // The name is the part after the last '/';
                                    // /root/Policies/BOOM/BOOM_Ping gives BOOM_Ping. A path
                                    // without '/' is kept whole, since lastIndexOf returns -1 and
                                    // the substring starts at 0.
                                    String name = elem[0].substring(elem[0].lastIndexOf('/') + 1, elem[0].length());
                                    output.append(name).append("\n");
                                }
                            } else if (action.equalsIgnoreCase("listpaths")) {
                                String[] elem = splitPolicyDetails(polDetails);
                                if (elem != null) {
                                    output.append(elem[0]).append("\n");
                                }
                            }
                        }
                    }
                } else if (action.equalsIgnoreCase("checkpath")) {
                    // given Policy path exist
                    if (args == null || args.length == 0) {
                        throw new InvalidInputException("Incorrect parameters!");
                    }
                    String[] policies = pList.split("\n");
                    for (final String arg : args) {
                        String path = arg;
                        path = strUtils.removeQuotes(path);
                        // Arguments may omit the root. BOOM/BOOM_Ping becomes
                        // /root/Policies/BOOM/BOOM_Ping, and /BOOM/BOOM_Ping only gets the root
                        // added.
                        if (!path.startsWith(ROOT_POLICIES)) {
                            if (!path.startsWith("/")) {
                                path = "/" + path;
                            }
                            path = ROOT_POLICIES + path;
                        }
                        boolean found = false;
                        for (String polDetails : policies) {
                            // The path field of each line, which may contain spaces, is compared
                            // with the path.
                            String[] elem = splitPolicyDetails(polDetails);
                            // A line that splitPolicyDetails rejects falls back to its first
                            // space-separated token.
                            String foundPath = elem != null ? elem[0] : polDetails.split(" ")[0];
                            if (path.equals(foundPath)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            output.append(path).append("\n");
                        } else {
                            output.append("Invalid path: ").append(path).append("\n");
                            // res counts the paths not found, so two missing out of three
                            // arguments give 2; a found path is echoed in its expanded form.
                            ++res;
                        }
                    }
                } else if (action.equalsIgnoreCase("checkname")) {
                    // given Policy name exist
                    if (args == null || args.length == 0) {
                        throw new InvalidInputException("Incorrect parameters!");
                    }
                    String[] policies = pList.split("\n");
                    for (final String arg : args) {
                        // find Policy by name
                        String policyName = arg;
                        policyName = strUtils.removeQuotes(policyName);
                        boolean found = false;
                        for (String polDetails : policies) {
                            String[] elem = splitPolicyDetails(polDetails);
                            String foundPath = elem != null ? elem[0] : polDetails.split(" ")[0];
                            // Same last-segment rule as listnames, applied to the path field.
                            String foundName = foundPath.substring(foundPath.lastIndexOf('/') + 1, foundPath.length());
                            // equals is case-sensitive, so ping does not match Ping; the first
                            // matching line ends the search for that argument.
                            if (policyName.equals(foundName)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            output.append(policyName).append("\n");
                        } else {
                            output.append("Invalid name ").append(policyName).append("\n");
                            // As in checkpath, res ends up as the number of names not found.
                            ++res;
                        }
                    }
                } else {
                    // An action other than print, the list family, checkpath or checkname throws
                    // here, after the server reply has already been read.
                    throw new InvalidInputException("Incorrect parameters!");
                }
            }
        }
        // Trimming removes the newline that follows the last appended line.
        return new CommandResult(output.toString().trim(), res);
    }
    
    /**
     * Splits one server line into the path and the second-to-last and last tokens, which the usage
     * text lists as type and version. A line of exactly three space-separated tokens is returned
     * as the split array itself. More tokens mean the path holds spaces, so all tokens but the
     * last two are rejoined into the path; fewer give null. For example, "/root/Policies/A B T 1"
     * gives "/root/Policies/A B", "T" and "1".
     */
    protected static String[] splitPolicyDetails(String polDetails) {
        String[] elem = new String[3];
        String[] split = polDetails.split(" ");
        if (split.length == 3) {
            elem = split;
        } else if (split.length > 3) {
            // Policy name contains spaces
            int size = split.length;
            elem[2] = split[size - 1];
            elem[1] = split[size - 2];
            StringBuilder tmp = new StringBuilder();
            // Walks the leading tokens backwards, inserting each at the front with a space before
            // every token except the one placed first. This restores the original order and single
            // spaces, and an empty token from a double space is rejoined as a double space.
            for (int ii = size - 3; ii > -1; ii--) {
                if (ii < size - 3) {
                    tmp.insert(0, " ");
                }
                tmp.insert(0, split[ii]);
            }
            elem[0] = tmp.toString();
        } else {
            elem = null;
        }
        return elem;
    }
    
}
