/*
 * Implements the client side of the deployment exchange with the server. deploy checks the
 * type/name pairs, loads agent cards and whichever object lists the pair types need, and confirms
 * that every named object exists; only then does it write the request and read the server's reply.
 * getBinaries, getAllAssignments and getAssignments each send one request on the shared output
 * stream and read its full answer from the input stream, so calls must not be interleaved on the
 * same streams. All members are static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.dalsano.server.cli.cmds.deploy;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScGetBinaryXmlAsString;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.Assignment;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.XMLTree;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.cmds.agt.AgentCardCmdUtils;
import com.dalsano.server.cli.cmds.pol.PolicyCommandUtils;
import com.dalsano.server.cli.exceptions.CommandProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeploymentHelper {
    public static final String CMD_GET_ALL_ASSIGNMENTS = "GET_ALL_ASSIGNMENTS";
    public static final String CMD_GETASSIGNMENTS = "GETASSIGNMENTS";

    private DeploymentHelper() {
    }

    /**
     * Performs a few validity checks of the given parameters, then deploys or
     * undeploys assignement and/or policies to an agent.
     *
     * @param command deploy or undeploy command
     * @param action  AgentID
     * @param args    a list of 2 * n strings describing the pairs type and object
     *                name
     * @param is      data input stream
     * @param os      data output stream
     */
    protected static CommandResult deploy(String command, String action, String[] args, SDataInputStream is,
                                          SDataOutputStream os, IServerAuth auth) throws IOException, IllegalAccessException,
            InstantiationException, CommandProcessingException, InterruptedException {
        // params given?
        if (action == null || action.length() < 1 || args == null || args.length < 1 || args.length % 2 != 0) {
            return new CommandResult("Incorrect parameters!", -1);
        }

        // Distinct valid types in first-seen order; they decide which object lists are fetched
        // from the server below.
        List<String> types = new ArrayList<>();
        int res = 0;

        StringBuilder output = new StringBuilder();

        // check if pairs of (type,object name) are ok:
        int unknown = 0;
        // Type names are compared exactly, except asn, which is matched without case and rewritten
        // to pga in the caller's array so that the pga form is what gets checked and sent. For
        // example, {ASN, X, mon, Y} becomes {pga, X, mon, Y}.
        for (int i = 0; i < args.length; i = i + 2) {
            String objectType = args[i];
            if (objectType.equalsIgnoreCase("asn")) {
                // replace type with pga in parts. deployment supports asn and pga types
                args[i] = "pga";
                objectType = "pga";
            }

            if (!objectType.equals("pkg") && !objectType.equals("pga") && !objectType.equals("mon")
                    && !objectType.equals("msg")) {
                unknown++;
                output.append("Unknown type: ").append(objectType).append("\n");
            } else if (!types.contains(objectType)) {
                types.add(objectType);
            }
        }

        if (unknown > 0) {
            return new CommandResult("Incorrect parameters!", -1);
        }

        // Agent checks run in order and return distinct codes: -16 when there are no cards, 4 when
        // the ID is unknown, 5 when the agent's port is 0, and 2 when it is offline.
        Map<String, AbstractAgentCard> agents = AgentCardCmdUtils
                .splitExternalAgents(AgentCardCmdUtils.collectAgentCards(is, os), true, false);

        if (agents.isEmpty()) {
            return new CommandResult("No AgentCards found on the server!", -16);
        }
        AbstractAgentCard acl = agents.get(action);
        if (acl == null) {
            return new CommandResult("Agent not found: " + action, 4);
        }
        if (acl.getAgentPort() == 0) {
            return new CommandResult("Agent does not support deployments: " + action, 5);
        }

        if (!acl.isOnline()) {
            return new CommandResult("Agent is offline: " + action, 2);
        }

        GroupTreeObject packages = null;
        // Packages are requested only when a pkg pair is present, so packages is non-null whenever
        // the pkg case below runs; a failed request throws from getBinaries with code -8.
        if (types.contains("pkg")) {
            // get packages
            packages = getBinaries(is, os, auth);
            if (packages == null) {
                return new CommandResult("Error loading Packages!", -17);
            }

            if (!packages.hasElements()) {
                return new CommandResult("No Package found on the server!", -17);
            }
        }

        List<String> assignmentNames = new ArrayList<>();
        if (types.contains("pga")) {
            // get assignments
            assignmentNames = getAssignments(is, os);
        }

        GroupTreeObject policiesTreeObject = null;
        // Policies are parsed into a tree once and reused for each mon or msg pair; an empty
        // policy tree ends the command before any pair is checked.
        if (types.contains("mon") || types.contains("msg")) {
            // get policies
            policiesTreeObject = PolicyCommandUtils.parsePolicies(PolicyCommandUtils.getPolicies(is, os));

            List<GroupTreeObject> allPolicies = policiesTreeObject.getAllElements();
            if (allPolicies.isEmpty()) {
                return new CommandResult("No Policies found!", res);
            }
        }

        // Every pair is checked before anything is sent, so one missing object stops the whole
        // request. The messages for all failing pairs are collected and returned together with
        // code 3.
        int notExist = 0;
        int invalidNameType = 0;
        // retrieve pairs of (objectType, object name):
        for (int i = 0; i < args.length; i = i + 2) {
            String objectType = args[i];
            String element = args[i + 1];
            switch (objectType) {
                case "pkg":
                    List<GroupTreeObject> pkgList = packages.findGroups(element, "pkg");
                    if (pkgList.isEmpty()) {
                        output.append("Package not found: ").append(element);
                        notExist++;
                    }
                    break;

                case "pga":
                    boolean exist = false;
                    // Assignment names must match exactly, including case.
                    for (String asn : assignmentNames) {
                        if (asn.equals(element)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        output.append("Assignment not found: ").append(element);
                        notExist++;
                    }
                    break;

                case "mon":
                case "msg":
                    exist = false;
                    boolean valid = false;
                    List<GroupTreeObject> policies = policiesTreeObject.getAllElements(); // todo maybe need to retriece
                    // once again
                    for (GroupTreeObject polGTO : policies) {
                        // A policy counts as found by name alone, but it is valid only if one with
                        // that name also has the requested type. So a msg pair naming a mon policy
                        // is reported as an invalid combination rather than as missing.
                        if (polGTO.getName().equals(element)) {
                            exist = true;

                            if (polGTO.getType().equals(objectType)) {
                                valid = true;
                                break;
                            }
                        }
                    }
                    if (!exist) {
                        output.append("Policy not found: ").append(element);
                        notExist++;
                    } else if (!valid) {
                        output.append("Invalid combination of Policy Name/Type: ").append(objectType).append(" ")
                                .append(element);
                        invalidNameType++;
                    }
                    break;

                default:
                    return new CommandResult("Invalid Type: " + objectType, -1);
            }
        }

        if (notExist > 0 || invalidNameType > 0) {
            res = 3;
            return new CommandResult(output.toString().trim(), res);
        }

        // command to server
        os.writeUTF(command);

        // agent ID
        os.writeUTF(action);

        // number of pairs:
        int size = args.length / 2;
        // The request is the command word, the agent ID, this pair count and then each type and
        // name; for example, four args give a count of 2 followed by two type/name string pairs.
        os.writeInt(size);

        // deploy!
        for (int i = 0; i < args.length; i = i + 2) {
            String objectType = args[i];
            String objectName = args[i + 1];

            os.writeUTF(objectType);
            os.writeUTF(objectName);
        }

        // The first reply word is F when the server does not know the agent, giving code 1. Any
        // other value is followed by a second word, where T means success and anything else gives
        // code 1.
        String result = is.readUTF();

        if (result.equals("F")) {
            res = 1;
            return new CommandResult("AgentID does not exist on the server: " + action, res);
        }

        // deployment report
        String status = is.readUTF();
        if (status.equals("T")) {
            // The success text depends only on whether the command word contains UNDEPLOY, so
            // DEPLOY_VIRTUAL and DEPLOY both report a deployment.
            if (command.contains("UNDEPLOY")) {
                output.append("UnDeployment successful!");
            } else {
                output.append("Deployment successful!");
            }
        } else {
            output.append("[ERROR] Deployment failed.");
            res = 1;
        }
        return new CommandResult(output.toString().trim(), res);
    }

    /**
     * Requests the XML formatted package descriptions from the server and parses
     * them into a package group tree with an XMLTree instance.
     *
     * @param is   data input stream
     * @param os   data output stream
     * @return a GroupTreeObject containing the package descriptions of the Repo
     */
    public static GroupTreeObject getBinaries(final SDataInputStream is, final SDataOutputStream os,
                                              final IServerAuth auth) throws IOException, InterruptedException, CommandProcessingException {
        GroupTreeObject root;

        // The server command object runs over the given streams. Its string result is parsed as
        // XML into a package tree, and a failure becomes a CommandProcessingException with code
        // -8.
        ScGetBinaryXmlAsString sc = new ScGetBinaryXmlAsString(auth);
        sc.runDirect(is, os);

        if (sc.isSuccess()) {
            ByteArrayInputStream bis = new ByteArrayInputStream(sc.getResultObject().getBytes());
            XMLTree xt = new XMLTree();
            root = xt.parseXML(bis, true);
        } else {
            throw new CommandProcessingException("Binary Packages group file not found.", -8);
        }

        return root;
    }

    /**
     * Get all available Assignments from the server.
     *
     * @param is data input stream
     * @param os data output stream
     * @return List of Assignments
     */
    public static List<Assignment> getAllAssignments(final SDataInputStream is, final SDataOutputStream os)
            throws IOException, CommandProcessingException {
        List<Assignment> assignments = new ArrayList<>();

        // The server sends a true flag before each serialized assignment and a false flag after
        // the last, then a status word where only T is success. An empty list is returned when the
        // first flag is false and the status is T.
        os.writeUTF(CMD_GET_ALL_ASSIGNMENTS);

        while (is.readBoolean()) {
            Assignment asn = new Assignment();
            asn.read(is);
            assignments.add(asn);
        }

        String status = is.readUTF();
        if (!status.equals("T")) {
            throw new CommandProcessingException("[ERROR] cannot fetch Assignments " + status);
        }

        return assignments;
    }

    /**
     * Retrieves a list of all available Assignment names from the server.
     *
     * @param is data input stream
     * @param os data output stream
     * @return A List of Assignment names
     */
    protected static List<String> getAssignments(final SDataInputStream is, final SDataOutputStream os)
            throws IOException, CommandProcessingException {
        List<String> assignmentNames = new ArrayList<>();

        os.writeUTF(CMD_GETASSIGNMENTS);

        // A non-negative size announces the XML payload and is used as the buffer's starting
        // capacity. A negative size means failure; one status string is still read then, so the
        // stream stays in step before the exception.
        long size = is.readLong();

        if (size >= 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) size);
            int blockSize = -1;
            byte[] inArr = new byte[1024];
            // The payload arrives as length-prefixed blocks ended by a length of -1. For example,
            // blocks of 1024, 1024 and 300 reuse the first array twice, then allocate a 300-byte
            // one for the last.
            while ((blockSize = is.readInt()) != -1) {
                // readFully fills the whole array, so any block not of the array's length gets an
                // array of exactly its length.
                if (blockSize != inArr.length) {
                    inArr = new byte[blockSize];
                }
                is.readFully(inArr);
                baos.write(inArr);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            XMLTree xt = new XMLTree();
            GroupTreeObject root = xt.parseXML(bais, true);

            // Only a root without a parent is searched, and only the direct elements of its
            // Assignments child are taken as names. If that child is absent, an empty list
            // results, still subject to the status check.
            if (root.getParent() == null) {
                GroupTreeObject asnGTO = root.getFirstChild("Assignments");
                if (asnGTO != null) {
                    List<GroupTreeObject> asn = asnGTO.getElements();
                    for (GroupTreeObject gto : asn) {
                        assignmentNames.add(gto.getName());
                    }
                }
            }

            // report?
            String status = is.readUTF();
            if (!status.equals("T")) {
                throw new CommandProcessingException("[ERROR] cannot fetch Assignments " + status);
            }
        } else {
            is.readUTF();
            throw new CommandProcessingException("Error loading Assignments!", -8);
        }
        return assignmentNames;
    }
}
