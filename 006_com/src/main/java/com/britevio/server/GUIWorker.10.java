package com.britevio.server;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.AsfUtils;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.StrUtils;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GUIWorker  extends CMDS implements Runnable {

    private final ServerEngine m_serverEngine;
    Socket m_socket;

    private String m_login;

    /**
     * Group 1 is the whole "(BS:name)" marker and group 2 the name. For "restart (BS:east) now",
     * group 1 is "(BS:east)" and group 2 is "east".
     */
    public static Pattern m_slaveServerActionPattern  = Pattern.compile(".*(\\Q(BS:\\E(.*)\\)).*");//$NON-NLS-1$

    /**
     * Reply layout: "mon", a count and name/status pairs; "msg" in the same form; then "pga", a
     * count and, for each assignment, name, type, digest state or agent ID, and lock. It ends with
     * "T". An unknown agent gets only "F".
     */
    private void processGetAssigned(SDataOutputStream out, SDataInputStream in) throws IOException {
        boolean refreshPoliciesCMD = false;
        String agentID = in.readUTF();
        AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
        if(ac != null && ac.getRelatedServer() != null) {
            SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
            ServerClient sc = ssc.getServerClientStandAlone();
            // For an agent behind a slave server, the slave's answer is forwarded element by
            // element.
            sc.run("GETASSIGNED", agentID, (String[])null); //$NON-NLS-1$
            if (sc.isSuccess()) {
                Object object = sc.getResultObject();
                if (object instanceof List<?>) {
                    List<?> list = (List<?>) object;
                    for (Object o : list) {
                        if (o instanceof String) {
                            out.writeUTF((String)o);
                        } else if (o instanceof Integer) {
                            out.writeInt((Integer) o);
                        }
                    }
                } else {
                    out.writeUTF("F"); //$NON-NLS-1$
                }
            }
        } else {
            if (ac == null) {
                out.writeUTF("F"); //$NON-NLS-1$
                return;
            }

            Map<String, String> mons = null;
            Map<String,String> msgs;
            Map<String,String> disabled;
            try {
                // new TreeMap(null) throws NullPointerException, so a card without deployed
                // monitor data leaves mons null. The reply then falls back to the server's
                // expected assignments, with "NA" as the agent version.
                mons = new TreeMap<>(ac.getDeployedMonitorPolicies());
            } catch (Throwable ignore) {}
            if (mons == null) {
                Map<Assignment, Object> assignmentsExpected =
                        m_serverEngine.getAssignmentRepository().getAssignments(ac.getAgentID());
                mons = new TreeMap<>();
                msgs = new TreeMap<>();
                disabled = new TreeMap<>();
                // fall back to the assignments expected by the server
                for (Object oa : assignmentsExpected.keySet()) {
                    Assignment asn = (Assignment) oa;
                    if ("mon".equals(asn.getType())) { //$NON-NLS-1$
                        mons.put(asn.getName(), "NA"); //$NON-NLS-1$
                    } else if ("msg".equals(asn.getType())) { //$NON-NLS-1$
                        msgs.put(asn.getName(), "NA"); //$NON-NLS-1$
                    }
                }
            } else {
                msgs = new TreeMap<>(ac.getDeployedMessagePolicies());
                disabled = new TreeMap<>(ac.getDisabledPolicies());
            }
            out.writeUTF("mon"); //$NON-NLS-1$
            out.writeInt(mons.size());
            boolean isSavePolicyRepository = false;

            // TreeMap keys give the policies in name order, and the count written above must match
            // the number of pairs that follow.
            ArrayList<String> al = new ArrayList<>(mons.keySet());
            for (String value : al) {
                out.writeUTF(value);
                Policy monitorPolicy = m_serverEngine.getPolicyRepository().getMonitorPolicy(value);
                String srv_ver = "DELETED"; //$NON-NLS-1$
                if (monitorPolicy != null) {
                    srv_ver = monitorPolicy.getVersion();
                } else {
                    // remove from list
                    m_serverEngine.getPolicyRepository().removeFromKnownMonitors(value, false);
                    isSavePolicyRepository = true;
                    refreshPoliciesCMD = true;
                }
                String agentVersion = mons.get(value);
                if (agentVersion == null) {
                    agentVersion = "X"; //$NON-NLS-1$
                }
                StringBuilder sb = new StringBuilder();
                sb.append(agentVersion).append(' ').append('(').append(srv_ver).append(')');
                // Only a real agent version is checked against the expected assignments; the "NA"
                // and "X" placeholders are two characters or fewer, so they never get the
                // "Unexpected by server" mark.
                if (agentVersion.length() > 2) {
                    Assignment expected = m_serverEngine.getAssignmentRepository().getAssignment(ac.getAgentID(), value, "mon"); //$NON-NLS-1$
                    if (expected == null) {
                        sb.append(' ').append("(! Unexpected by server !)"); //$NON-NLS-1$
                    }
                }
                String status = disabled.get(value);
                if (status != null) {
                    if (status.length() >= 4 && status.charAt(3) == 'E') {
                        sb.append(' ').append("(!DISABLED!)byVar"); //$NON-NLS-1$
                    } else {
                        sb.append(' ').append("(!DISABLED!)"); //$NON-NLS-1$
                    }
                }
                out.writeUTF(sb.toString());
            }
            al = new ArrayList<>(msgs.keySet());
            out.writeUTF("msg"); //$NON-NLS-1$
            out.writeInt(msgs.size());
            for (String s : al) {
                out.writeUTF(s);
                MsgPolicy messagePolicy = m_serverEngine.getPolicyRepository().getMessagePolicy(s);
                String srv_ver = "DELETED"; //$NON-NLS-1$
                if (messagePolicy != null) {
                    srv_ver = messagePolicy.getVersion();
                } else {
                    // remove from list
                    m_serverEngine.getPolicyRepository().removeFromKnownMsgPolicies(s, false);
                    isSavePolicyRepository = true;
                    refreshPoliciesCMD = true;
                }
                String agentVersion = msgs.get(s);
                if (agentVersion == null) {
                    agentVersion = "X"; //$NON-NLS-1$
                }
                StringBuilder sb = new StringBuilder();
                sb.append(agentVersion).append(' ').append('(').append(srv_ver).append(')');
                if (agentVersion.length() > 2) {
                    Assignment expected = m_serverEngine.getAssignmentRepository().getAssignment(ac.getAgentID(), s, "msg"); //$NON-NLS-1$
                    if (expected == null) {
                        sb.append(' ').append("(! Unexpected by server !)"); //$NON-NLS-1$
                    }
                }
                if (disabled.containsKey(s)) {
                    sb.append(' ').append("(!DISABLED!)"); //$NON-NLS-1$
                }
                out.writeUTF(sb.toString());
            }
            Map<Assignment, Object> assignments = m_serverEngine.getAssignmentRepository().getAssignments(agentID);
            // Assignments made through node groups are merged into the direct ones; entries with
            // an equal key are overwritten.
            assignments.putAll(m_serverEngine.getAssignmentRepository().getAssignmentsByNodeGroups(agentID));
            out.writeUTF("pga"); //$NON-NLS-1$
            out.writeInt(assignments.size());
            Map<String, String> binaryFilesOnAgent = new HashMap<>();
            // The hash request is scheduled before the assignment loop so it runs while the reply
            // is being written. It is only waited for when the first "pkg" assignment is reached.
            RemoteCmdClient rca = new RemoteCmdClient('C',
                    ac, "GETHASH=spi", 30); //$NON-NLS-1$
            boolean isBinaryGetHashResultProcessed = false;
            boolean isBinaryGetHashResultOK = false;
            if (ac.isOnline()) {
                ac.scheduleTask(rca);
            } else {
                // agent offline: skip waiting for the hash request
                rca = null;
            }
            for (Object oa : assignments.keySet()) {
                Assignment asn = (Assignment) oa;
                out.writeUTF(asn.getName());
                out.writeUTF(asn.getType());
                if ("pkg".equals(asn.getType())) { //$NON-NLS-1$
                    String difference = "(expected by server)"; //$NON-NLS-1$
                    if (!isBinaryGetHashResultProcessed) { // prepare
                        try {
                            while ((rca != null) && (!rca.isReady())) {
                                sleep(100);
                            }
                            if (rca != null && rca.getResult() != null && rca.getResult().resultCode == 0) {
                                isBinaryGetHashResultOK = true;
                                String result = rca.getResult().getOutput();
                                // The output is read as alternating lines: a file name, then that
                                // file's digest.
                                String[] split = result.split("\r?\n"); //$NON-NLS-1$
                                for (int i = 0; i < split.length; i += 2) {
                                    binaryFilesOnAgent.put(split[i], split[i + 1]);
                                }
                            }
                            isBinaryGetHashResultProcessed = true;
                        } catch (Throwable ignore) {}
                    }
                    if (isBinaryGetHashResultOK) { // actual compare
                        difference = "(OK)"; //$NON-NLS-1$
                        boolean foundMissed = false;
                        boolean foundUnsync = false;
                        boolean foundSync = false;
                        List<String> files = m_serverEngine.getBinariesRepository().getAllFiles(asn.getName());
                        for (String file : files) {
                            try {
                                File bFile = new File(m_serverEngine.getBinariesRepository().getPackageDirectory(),
                                        asn.getName() + "/" + file); //$NON-NLS-1$
                                String serverDigest;
                                if (file.endsWith(".asf")) { //$NON-NLS-1$
                                    serverDigest = AsfUtils.getDigest(bFile, agentID);
                                    if (serverDigest == null) {
                                        // fall back to the regular file digest
                                        serverDigest = FileSyncUtils.getDigest(bFile);
                                    }
                                } else {
                                    serverDigest = FileSyncUtils.getDigest(bFile);
                                }
                                // Both digest helpers return text whose second line is compared
                                // with the agent's value.
                                serverDigest = serverDigest.split("\r?\n")[1]; //$NON-NLS-1$

                                if (binaryFilesOnAgent.get(file) == null) {
                                    foundMissed = true;
                                } else if (serverDigest.equals(binaryFilesOnAgent.get(file))) {
                                    foundSync = true;
                                } else {
                                    foundUnsync = true;
                                }
                            } catch(Exception e) {
                                RTLogger.print(5, "Error getting digest for file: " + file); //$NON-NLS-1$
                            }
                        }
                        // "(OK)" means every file that could be digested matched, and an empty
                        // file list also gives "(OK)". "(X)" means only files missing on the agent
                        // were found, with no match. Any other mix gives "(!)". Files whose digest
                        // fails are logged and left out.
                        if (foundMissed || foundUnsync) {
                            if (foundSync || foundUnsync) {
                                difference = "(!)"; //$NON-NLS-1$
                            } else {
                                difference = "(X)"; //$NON-NLS-1$
                            }
                        }
                    }
                    out.writeUTF(difference);
                } else {
                    // Only a 32-character agent ID is sent; any other ID goes out as an empty
                    // string.
                    if (asn.getAgentID().length() == 32) {
                        out.writeUTF(asn.getAgentID());
                    } else {
                        out.writeUTF(""); //$NON-NLS-1$
                    }
                }
                out.writeInt(asn.getLock());
            }
            if (refreshPoliciesCMD) {
                m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES"); //$NON-NLS-1$
            }
            if (isSavePolicyRepository) {
                m_serverEngine.getPolicyRepository().saveTree();
            }
            out.writeUTF("T"); //$NON-NLS-1$
        }
    }

    /**
     * Each assignment is preceded by true, and the list ends with false followed by "T".
     */
    private void processGetAllAssignments(SDataOutputStream out) throws IOException {
        Map<String, Assignment> assignments = m_serverEngine.getAssignmentRepository().getAllAssignments_AlsoSlaves(m_login, null);
        for (Map.Entry<String, Assignment> en : assignments.entrySet()) {
            Assignment asn = en.getValue();
            out.writeBoolean(true);
            asn.send(out);
        }

        out.writeBoolean(false);
        out.writeUTF("T"); //$NON-NLS-1$
    }

    private void processRemoteAction(SDataOutputStream out, SDataInputStream in) throws IOException, InterruptedException {
        String action = in.readUTF();
        try {
            // The first string is an optional action UUID. If it does not parse, that string is
            // itself the action and nothing more is read for it.
            UUID actionID = UUID.fromString(action);
            if (RTLogger.getCurrentLevel() > 6) {
                RTLogger.print(7, "action id is OK : " + actionID); //$NON-NLS-1$
            }
            action = in.readUTF();
        } catch (IllegalArgumentException iae) {
            //ignore
        }
        action = action.trim();
        String nodes = in.readUTF();
        int seconds = in.readInt();
        try {
            // The socket read timeout is 1.5 times the action time, in milliseconds. For example,
            // 20 seconds gives 30000 ms.
            m_socket.setSoTimeout(seconds * 1500);
        } catch (Throwable ignore) {
        }
        StringBuilder sb = new StringBuilder();
        if (nodes.equalsIgnoreCase("BOOM_SERVER")) { //$NON-NLS-1$
            Matcher m = m_slaveServerActionPattern.matcher(action);
            if (m.matches()) {
                try {
                    String gr1 = m.group(1);
                    String gr2 = m.group(2);
                    String server = gr2.trim();

                    // replace removes every copy of the marker, not just the first one.
                    action = action.replace(gr1, ""); //$NON-NLS-1$
                    action = action.trim();
                    SlaveServerCard ssc = m_serverEngine.getSlave(server);
                    if (ssc == null) {
                        out.writeUTF("Slave Server not found: " + server); //$NON-NLS-1$
                        RTLogger.print(4, "SlaveServerAction server not found: " + server); //$NON-NLS-1$
                    } else {
                        ServerClient sc = ssc.getServerClientStandAlone();
                        sc.run("ACTION", null, new String[]{action, nodes, "" + seconds}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // The slave's reply is prefixed with the marker line so the caller can
                        // tell which server answered.
                        sb.append("(BS:").append(server).append(")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        sb.append(sc.getResultObject());
                        out.writeUTF(sb.toString());
                    }
                } catch (Throwable e) {
                    RTLogger.print(4, "SlaveServerAction failed. action: " + action, e); //$NON-NLS-1$
                    out.writeUTF("Error processing slave server action."); //$NON-NLS-1$
                }
                out.writeUTF("T"); //$NON-NLS-1$
            } else {
                // Without a "(BS:...)" marker, the action runs on this server.
                processRemoteActionServer(out, action, seconds);
            }
        } else if (nodes.equalsIgnoreCase("*")) { //$NON-NLS-1$

            Map<String, AgentCard> acards = m_serverEngine.getAgentRepository().getAgentCards();
            Iterator<Map.Entry<String, AgentCard>> it = acards.entrySet().iterator();
            List<IRemoteProcessing> al = new ArrayList<>(acards.size());
            while (it.hasNext()) {
                Map.Entry<String, AgentCard> entry = it.next();
                AgentCard ac = entry.getValue();
                // Virtual agents (port 0) and mode 3 agents are skipped. Every other agent gets
                // its task scheduled before any answer is awaited, so the agents run in parallel.
                if(ac.getAgentPort() == 0) {
                    continue;
                }
                if(ac.getMode() == 3) {
                    continue;
                }
                RemoteCmdClient acl = new RemoteCmdClient('A', ac, action, seconds);
                ac.scheduleTask(acl);
                al.add(acl);
                ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
            }

            waitAnswers(sb, al, seconds);
            out.writeUTF(sb.toString());
            RTLogger.print(3, "action finished"); //$NON-NLS-1$
        } else if (nodes.indexOf(' ') != -1) {
            String[] nodesa = nodes.split("\\s+"); //$NON-NLS-1$
            if (SPECIAL_ACTION_DISABLE_AGENTS.equals(action) || SPECIAL_ACTION_ENABLE_AGENTS.equals(action)) {
                if (processActionSpecial(action, seconds, nodesa, sb)) {
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS"); //$NON-NLS-1$
                }
                out.writeUTF(sb.toString());
                // Any unknown ID in the list turns the final status into "F", even if other agents
                // were updated.
                if (sb.indexOf("Unknown AgentID:") != -1) { //$NON-NLS-1$
                    out.writeUTF("F"); //$NON-NLS-1$
                } else {
                    out.writeUTF("T"); //$NON-NLS-1$
                }
                return;
            }

            List<IRemoteProcessing> al = new ArrayList<>(nodes.length());
            HashMap<SlaveServerCard, String> proxy = new HashMap<>();
            for (String s : nodesa) {
                AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(s);
                if (ac != null) {
                    if (ac.getAgentPort() == 0) {
                        sb.append("Virtual Agent (").append(ac.getLabel()).append(") does not support remote actions.").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
                    } else if (ac.getRelatedServer() != null) {
                        SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                        if (ssc != null) {
                            // Agents owned by the same slave are joined into one space-separated
                            // ID string, so each slave gets a single ACTION call.
                            String st = proxy.get(ssc);
                            if (st == null) {
                                st = s;
                            } else {
                                st = st + ' ' + s;
                            }
                            proxy.put(ssc, st);
                        }
                    } else {
                        // The mode 3 check is made only for agents this server contacts directly;
                        // IDs relayed to a slave are passed on as they are.
                        if(ac.getMode() == 3) {
                            continue;
                        }
                        RemoteCmdClient acl = new RemoteCmdClient('A', ac, action, seconds);
                        ac.scheduleTask(acl);
                        al.add(acl);
                        ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
                    }
                } else {
                    sb.append("Specified Agent not found. ID=").append(s).append('\n'); //$NON-NLS-1$
                }
            }
            for (Map.Entry<SlaveServerCard, String> en : proxy.entrySet()) {
                SlaveServerCard ssc = en.getKey();
                String agents = en.getValue();
                ServerClient sc = ssc.getServerClientStandAlone();
                ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, agents, action);
                if (sc.run("ACTION", null, new String[]{action, agents, "" + seconds})) { //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append(sc.getResultObject());
                }
            }

            waitAnswers(sb, al, seconds);
            out.writeUTF(sb.toString());
            RTLogger.print(3, "action finished"); //$NON-NLS-1$
        } else {
            if (SPECIAL_ACTION_DISABLE_AGENTS.equals(action) || SPECIAL_ACTION_ENABLE_AGENTS.equals(action)) {
                if (processActionSpecial(action, seconds, new String[]{nodes}, sb)) {
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS"); //$NON-NLS-1$
                }
                out.writeUTF(sb.toString());
                if (sb.indexOf("Unknown AgentID:") != -1) { //$NON-NLS-1$
                    out.writeUTF("F"); //$NON-NLS-1$
                } else {
                    out.writeUTF("T"); //$NON-NLS-1$
                }
                return;
            }

            ArrayList<IRemoteProcessing> al = new ArrayList<>();

            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(nodes);
            if (ac != null && ac.getRelatedServer() != null) {
                // single node
                SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                if (ssc != null) {
                    ServerClient sc = ssc.getServerClientStandAlone();
                    if (sc.run("ACTION", null, new String[]{action, nodes, "" + seconds})) { //$NON-NLS-1$ //$NON-NLS-2$
                        sb.append(sc.getResultObject());
                    }
                }
            } else if (ac == null) {
                // return an error
                String error = "Remote action failed. Specified Agent not found. ID=" + nodes; //$NON-NLS-1$
                // The error is written twice to fill both the result field and the status field,
                // and the method returns before the closing "T".
                out.writeUTF(error);
                out.writeUTF(error);
                RTLogger.print(3, error);
                return;
            } else {
                if (ac.getAgentPort() == 0) {
                    String error = "Virtual Agent does not support remote actions."; //$NON-NLS-1$
                    out.writeUTF(error);
                    out.writeUTF(error);
                } else {
                    if (action.startsWith("BOOM_AGENT_")) { //$NON-NLS-1$
                        StrUtils strUtils = new StrUtils();
                        String[] params = strUtils.processQuoted(action);
                        // The first quoted token minus the "BOOM_AGENT_" prefix becomes the
                        // transfer command, and the next two unquoted tokens become its arguments.
                        // With fewer than three tokens nothing is scheduled.
                        if(params.length >= 3) {
                            String command = params[0].replace("BOOM_AGENT_", ""); //$NON-NLS-1$ //$NON-NLS-2$
                            FileTransfer ft = new FileTransfer(ac, command,
                                    strUtils.removeQuotes(params[1]),
                                    strUtils.removeQuotes(params[2]),
                                    seconds);
                            ac.scheduleTask(ft);
                            al.add(ft);
                            ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
                        }
                    } else {
                        RemoteCmdClient acl = new RemoteCmdClient('A', ac, action, seconds);
                        ac.scheduleTask(acl);
                        al.add(acl);
                        ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
                    }
                }

                waitAnswers(sb, al, seconds);
            }
            out.writeUTF(sb.toString());
            RTLogger.print(3, "action finished"); //$NON-NLS-1$
        }
        out.writeUTF("T"); //$NON-NLS-1$

    }

    /**
     * Enables or disables the listed agents. Agents relayed by a slave are grouped per slave and
     * forwarded to it, and the rest are updated here. Returns true when at least one local card
     * was saved.
     */
    private boolean processActionSpecial(String action, int seconds, String[] nodesa, StringBuilder output) {
        boolean atLeastOneCardUpdated = false;
        HashMapArray<SlaveServerCard, String> mapToSlaves = new HashMapArray<>();
        for (String id : nodesa) {
            // Empty IDs from repeated spaces in the node list are skipped.
            if (id == null || id.length() == 0) {
                continue;
            }
            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(id);
            if (ac == null) {
                output.append("Unknown AgentID: ").append(id).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (ac.getOSName().startsWith("(BS:")) { //$NON-NLS-1$
                // The server name runs from offset 6 to the first ')' at or after that offset; an
                // OS name with no such ')' throws.
                int closingBracketFirst = ac.getOSName().indexOf(")", 6); //$NON-NLS-1$
                String server = ac.getOSName().substring(6, closingBracketFirst);
                SlaveServerCard ssc = m_serverEngine.getSlave(server);
                // Only slaves with a scenario below 3 receive the relayed IDs; others are dropped
                // silently.
                if (ssc != null && ssc.getScenario() < 3) {
                    mapToSlaves.putV(ssc, id);
                }
            } else {
                // Each state change is sent only when the agent is not already in the target
                // state, but the card is saved and counted as updated either way.
                if (ac.isDisabled() && SPECIAL_ACTION_ENABLE_AGENTS.equals(action)) {
                    ac.sendEnableAgent();
                    if (m_serverEngine.ensureLicense(ac)) {
                        // The change is audited only when ensureLicense returns true, and the log
                        // records the state the card has after that call.
                        ServerEngine.getInstance().getAuditLog().logModify(m_login, "Agent/" + ac, ac.isDisabled() ? "Disabled" : "Enabled"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                } else if (!ac.isDisabled() && SPECIAL_ACTION_DISABLE_AGENTS.equals(action)) {
                    ac.sendDisableAgent();
                    m_serverEngine.unregisterAgentFromLicensed(ac.getAgentID());
                }
                atLeastOneCardUpdated = true;
                m_serverEngine.getAgentRepository().saveAgentCard_notifySingle(ac);
            }
        }

        for (SlaveServerCard slaveServerCard : mapToSlaves.keySet()) {
            StringBuilder sbids = new StringBuilder();
            Iterator<String> its = mapToSlaves.iterator(slaveServerCard);
            while (its.hasNext()) {
                String string = its.next();
                sbids.append(string).append(' ');
            }
            // The ID list ends with a trailing space, and start is used here rather than run, so
            // slave results are not added to the output.
            slaveServerCard.getServerClient().start("ACTION", null, new String[]{action, sbids.toString(), "" + seconds}); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // This text is always appended, even when every ID was unknown.
        output.append("operation scheduled."); //$NON-NLS-1$
        return atLeastOneCardUpdated;
    }

}
