package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.CreateAgentRcpUi;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.ByteArray;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.KeyStoreRollbackException;
import com.dalsano.crt.KeysStoreSwitchException;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GUIWorker extends CMDS implements Runnable {

    private final ServerEngine m_serverEngine;

    SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String m_login;

    private UserRole m_userRole;

    public Map<String, String> m_COMMAND_OPTIONS = new LinkedHashMap<>();

    private String switchServerKeyStores() {
        String result;

        try {
            m_serverEngine.getCertificateManager().switchKeyStores();
            result = "Successfully switched the key stores.";
        } catch (KeysStoreSwitchException e) {
            result = "Error: could not switch key stores. " + e.getMessage();

        } catch (KeyStoreRollbackException e) {
            result = "Error: could not switch key stores and could not restore the old one from the backup! " + e.getMessage();
        }

        return result;

    }

    private String updateServerCertificate() throws Exception {
        ServerProperties serverProps = m_serverEngine.getServerProps();
        Path newKsFile = m_serverEngine.getCertificateManager().getRenewalKeyStore().getKeyStorePath();
        CertificateManager tmpCertManager = new CertificateManager();
        Optional<ByteArray> optionalCSR = tmpCertManager.initServerKeyStore(serverProps.getHostname(), serverProps.getClusterName(), serverProps.getClusterIP(), newKsFile.toAbsolutePath().toString(), serverProps.getKsPassEncoded(), serverProps.getAllServerIPs(), serverProps.getAllHostnames());
        if (optionalCSR.isPresent()) {
            CertificateStateIndicationHelper.sendSendingServerCSRtoPKI();
            m_serverEngine.getPki().processCSR("server", optionalCSR.get().getBytes());
        }
        return "Successfully created " + newKsFile.getFileName().toString();
    }

    private void processSyncAgentServerAction(String user, String action, int seconds, StringBuilder sb) {
        try {
            String agentIdsOrNodeGroupsOIDs = action.replace("@@SYNC_AGTS", "").trim();
            StrUtils su = new StrUtils();
            List<String> forSlaves = new LinkedList<>();
            String[] arr = su.processQuoted(agentIdsOrNodeGroupsOIDs);

            if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(arr))) {
                throw new Exception("Insufficient rights. Operation not permitted.");
            }

            Map<String, Object> processed = new HashMap<>(arr.length);

            if (arr.length > 0) {

                for (String s : arr) {
                    String agentID = su.removeQuotes(s);
                    if (!processed.containsKey(agentID)) {
                        processed.put(agentID, agentID);

                        if (agentID.length() == 32) {//NodeGroup
                            String nodeGroupPath = NodeGroupRepository.getInstance().getNodeGroupPath("NodeGroup: " + agentID);
                            if (nodeGroupPath != null) {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, nodeGroupPath);
                            } else {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, "NodeGroup oid: " + agentID);
                            }
                            List<String> ids = NodeGroupRepository.getInstance().getAssociatedAgentIDsByNGOID(agentID);
                            for (String id : ids) {
                                AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(id, false);
                                if (ac != null) {
                                    processed.put(id, id);
                                    if (ServerActionsManager.getInstance().schedule(new AutoSyncAction(ac))) {
                                        sb.append(ac.getAgentHost()).append(" ").append(ac.getAgentID()).append('\n');
                                    } else {
                                        sb.append(ac.getAgentHost()).append(" rejected. Already running.").append('\n');
                                        SMessage.sendMessage(ac, "Rejected Synchronization Action. Already running for Agent: " + ac.getLabel(), 2, "Job", "Sync", ac.getAgentHost(), 0);
                                    }
                                }
                            }
                            forSlaves.add(agentID);
                        } else if (agentID.length() == 36) {//single agent
                            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
                            if (ac != null) {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, ac.toString());
                            } else {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, "Agent id: " + agentID);
                            }
                            ac = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID, false);
                            if (ac != null) {
                                if (ServerActionsManager.getInstance().schedule(new AutoSyncAction(ac))) {
                                    sb.append(ac.getAgentHost()).append(" ").append(ac.getAgentID()).append('\n');
                                } else {
                                    sb.append(ac.getAgentHost()).append(" rejected. Already running.").append('\n');
                                    SMessage.sendMessage(ac, "Rejected Synchronization Action. Already running for Agent: " + ac.getLabel(), 2, "Job", "Sync", ac.getAgentHost(), 0);
                                }
                            } else {
                                forSlaves.add(agentID);
                            }
                        }
                    }
                }

            }
            if (forSlaves.size() > 0) {
                StringBuilder actionSB = new StringBuilder("@@SYNC_AGTS");
                for (String agid : forSlaves) {
                    actionSB.append(' ').append(agid);
                }
                for (SlaveServerCard ssc : m_serverEngine.getSlaveServerFactory().getSlaves()) {
                    ServerClient sc = ssc.getServerClientStandAlone();
                    sc.start("ACTION", null, new String[]{actionSB.toString(), "BOOM_SERVER", "" + seconds}
                    );
                }
            }
        } catch (Throwable e) {
            sb.append("Error: ").append(e.getMessage());
        }

    }

    private void printSQLResult(SDataOutputStream out, List<Map<String, Object>> result) throws IOException {
        if ((result == null) || (result.size() == 0)) {
            out.writeUTF("0 records found");
        } else {
            Map<String, Object> first = result.get(0);
            Set<String> keys = first.keySet();
            StringBuilder sbr = new StringBuilder();
            for (String fielName : keys) {
                sbr.append(fielName).append('\t');
            }
            sbr.append("\r\n");

            Iterator<Map<String, Object>> it = result.iterator();
            int maxStringLength = 83886080;
            while (it.hasNext() && (sbr.length() < maxStringLength)) {
                Map<String, Object> map = it.next();
                for (String fielName : keys) {
                    sbr.append(map.get(fielName)).append('\t');
                }
                sbr.append("\r\n");
            }
            if (sbr.length() > maxStringLength) {
                out.writeUTF(sbr.substring(0, maxStringLength));
            } else {
                out.writeUTF(sbr.toString());
            }
        }
    }

    private void processGetUsers(SDataOutputStream out) throws IOException {
        List<User> values = UserManager.getInstance().getUsers();
        Iterator<User> it = values.iterator();

        out.writeInt(values.size());
        while (it.hasNext()) {
            User ac = it.next();
            ac.send(out);
        }
        out.writeUTF("T");
    }

    private void processGetUserRoles(SDataOutputStream out) throws IOException {
        List<UserRole> values = UserManager.getInstance().getRoles(m_login);
        Iterator<UserRole> it = values.iterator();

        out.writeInt(values.size());
        while (it.hasNext()) {
            UserRole ac = it.next();
            ac.send(out);
        }
        out.writeUTF("T");
    }

    private void processGetUItems(SDataOutputStream out) throws IOException {
        List<UItem> values = UserManager.getInstance().getUItems();
        Iterator<UItem> it = values.iterator();

        out.writeInt(values.size());
        while (it.hasNext()) {
            UItem ui = it.next();
            ui.send(out);
        }
        out.writeUTF("T");
    }

    private void processGetUserRole(SDataOutputStream out, SDataInputStream in) throws IOException {
        String userName = in.readUTF();
        UserRole role = UserManager.getInstance().getRoleForUser(userName);
        if (role == null) {
            out.writeUTF("F");
        } else {
            RTLogger.print(5, "User=" + userName + " Role=" + role.getName());
            out.writeUTF("T");
            role.send(out);
        }
        out.writeUTF("T");
    }

    private void waitAnswers(StringBuilder sb, List<IRemoteProcessing> al, int seconds) throws InterruptedException {
        Iterator<IRemoteProcessing> tasks = al.iterator();
        long endTime = System.currentTimeMillis() + seconds * 1000L + 10000L;
        while ((tasks.hasNext()) && (System.currentTimeMillis() < endTime)) {
            sleep(500);
            while (tasks.hasNext()) {
                IRemoteProcessing cl = tasks.next();
                if (cl.isReady()) {
                    if (cl.getResult().resultCode == 0) {
                        sb.append("Result = Success\n");
                    } else if (cl.getResult().resultCode == Integer.MAX_VALUE) {
                        sb.append("Result = TIMEOUT reached\n");
                    } else {
                        sb.append("Result = FAILED\n");
                    }
                    String agentHost = cl.getAgentCard().getAgentHost();
                    sb.append("=== Start of Output from ").append(agentHost).append(" (").append(m_sdf.format(new Date())).append(") ===").append('\n');
                    sb.append(cl.getResult().getOutput());
                    sb.append("\n=== End of Output from ").append(agentHost).append(" ===").append('\n');
                    RTLogger.print(3, "Agent responded " + agentHost);
                    tasks.remove();
                }
            }
            tasks = al.iterator();
        }
        while (tasks.hasNext()) {
            IRemoteProcessing cl = tasks.next();
            sb.append("Result = FAILED\nTimeout is reached for ").append(cl.getAgentCard().getAgentHost());
            tasks.remove();
        }
    }

    private void processingJob(SDataOutputStream out, SDataInputStream in) throws IOException {
        String result = "T";

        String jobName = in.readUTF();
        int parameters = in.readInt();

        if (m_COMMAND_OPTIONS.containsKey("BOOM_SERVER")) {
            String server = m_COMMAND_OPTIONS.get("BOOM_SERVER");
            String[] arr = new String[parameters];
            for (int i = 0; i < parameters; i++) {
                arr[i] = in.readUTF();
            }
            SlaveServerCard ssc = m_serverEngine.getSlaveServerFactory().getSlave(server);
            if (ssc != null) {
                ServerClient sc = ssc.getServerClientStandAlone();
                sc.run("JOB", jobName, arr);
                if (sc.isSuccess()) {
                    out.writeUTF("T");
                } else {
                    out.writeUTF((sc.getResultObject() == null) ? "Unknown error processing command on slave: " + ssc : "" + sc.getResultObject());
                }
            } else {
                out.writeUTF("Slave server not found: " + server);
            }
            return;
        }

        switch (jobName) {
            case "APPROVE_AGENT":
                processApproveAgents(in, parameters);
                break;
            case "DELETE_AGENT":
                result = processDeleteAgents(in, parameters);
                break;
            case "JOB_CREATE_AGENT":
                result = processCreateAgent(in, parameters);
                break;
            case "AGENT_REDEPLOY":
                result = processUpgradeAgents(in, parameters);
                break;
            case "AGENT_RESTART":
                result = processRestartAgents(in, parameters);
                break;
        }
        out.writeUTF(result);
    }

    private String processRestartAgents(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        Map<String, AgentCard> acards = m_serverEngine.getAgentRepository().getAgentCards();
        String[] agentIDs = new String[parameters];
        for (int i = 0; i < agentIDs.length; i++) {
            agentIDs[i] = in.readUTF();
        }
        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(agentIDs))) {
            result = "Insufficient rights. Operation not permitted.";
        } else {

            for (String agentID : agentIDs) {
                AgentCard ac = acards.get(agentID);
                if (ac != null) {
                    if (ac.getAgentPort() != 0) {
                        if (ac.getRelatedServer() != null) {
                            SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                            if (ssc != null) {
                                if (ssc.getScenario() < 3) {
                                    ssc.getServerClient().start("JOB", "AGENT_RESTART", new String[]{ac.getAgentID()});
                                }
                            }
                        } else {
                            RemoteCmdClient rcc = new RemoteCmdClient('Y', ac, null, 180);
                            ac.scheduleTask(rcc);
                            ServerEngine.getInstance().getAuditLog().log(m_login, "RESTART", ac.getAgentID(), "start action");
                        }
                    }
                }
            }
        }

        return result;
    }

    private String processUpgradeAgents(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        Map<String, AgentCard> acards = m_serverEngine.getAgentRepository().getAgentCards();
        String[] agentIDs = new String[parameters];
        for (int i = 0; i < agentIDs.length; i++) {
            agentIDs[i] = in.readUTF();
        }

        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(agentIDs))) {
            result = "Insufficient rights. Operation not permitted.";
        } else {

            for (String agentID : agentIDs) {
                AgentCard ac = acards.get(agentID);
                if (ac != null) {
                    if (ac.getAgentPort() != 0) {
                        if (ac.getRelatedServer() != null) {
                            SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                            if (ssc != null) {
                                if (ssc.getScenario() < 3) {
                                    ssc.getServerClient().start("JOB", "AGENT_REDEPLOY", new String[]{ac.getAgentID()});
                                }
                            }
                        } else {
                            DeployClient dc = new DeployClient(ac);
                            DeploymentManager.getInstance().schedule(dc);
                            ServerEngine.getInstance().getAuditLog().log(m_login, "UPGRADE", ac.getAgentID(), "start action");
                            SMessage.sendMessage(ac, "Agent re-deploy task started", 1, "BOOM Server", "BOOM_SERVER", ac.getAgentHost(), 0);
                        }
                    }
                }
            }
        }

        return result;
    }

    private String processDeleteAgents(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        String agentID;
        List<String> array = new ArrayList<>(parameters);
        for (int i = 0; i < parameters; i++) {
            agentID = in.readUTF();
            array.add(agentID);
        }

        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, array)) {
            result = "Insufficient rights. Operation not permitted.";
        } else {
            String error = "";
            List<String> notFoundIDs = new ArrayList<>();
            for (String agentID1 : array) {
                if (m_serverEngine.getAgentRepository().getAgentCardByID(agentID1) == null) {
                    if (error.isEmpty()) {
                        error = "Agent(s) not found: " + agentID1;
                    } else {
                        error += ", " + agentID1;
                    }
                    notFoundIDs.add(agentID1);
                }
            }
            array.removeAll(notFoundIDs);

            m_serverEngine.getAgentRepository().deleteAgents(array);

            for (String agentID1 : array) {
                ServerEngine.getInstance().getAuditLog().logDelete(m_login, agentID1);
            }

            if (!error.isEmpty()) {
                result = error;
            }
        }
        return result;
    }

    private String processCreateAgent(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        String[] array = new String[parameters];

        StringBuilder errors = new StringBuilder();

        for (int i = 0; i < array.length; i++) {
            array[i] = in.readUTF();
            if (array[i].contains("{")) {//JSON create request
                CreateAgentRcpUi uiReq = new GsonBuilder().create().fromJson(array[i], CreateAgentRcpUi.class);
                try {
                    try {
                        if ((uiReq.ip == null) && (uiReq.host == null)) {
                            throw new UnknownHostException("No host or IP specified: " + uiReq);
                        } else if ((uiReq.ip != null) && (uiReq.host == null)) {
                            InetAddress ia = InetAddress.getByName(uiReq.ip);
                            uiReq.host = ia.getHostName();
                        } else if ((uiReq.ip == null) && (uiReq.host != null)) {
                            InetAddress ia = InetAddress.getByName(uiReq.host);
                            uiReq.ip = ia.getHostAddress();
                        }
                    } catch (Exception e) {
                        RTLogger.print(1, "Error resolving host/ip : " + uiReq.ip, e);
                    }

                    AgentCard ac = new AgentCard(uiReq.id, uiReq.host, uiReq.ip, uiReq.label, "User created");
                    ac.setAgentPort(uiReq.port);
                    ac.setOSName("Connecting...");
                    if (uiReq.approved) {
                        ac.setApproved();
                    } else {
                        ac.setUnApproved();
                    }
                    ac.setRelatedServer(uiReq.slaveServer);
                    if (uiReq.firewalled) {
                        ac.setModeSilently(7);
                    } else {
                        ac.setMode(0);
                    }
                    if (uiReq.isTLS) {
                        ac.setSingleFlagON(64);
                    } else {
                        ac.setSingleFlagOFF(64);
                    }

                    m_serverEngine.getAgentRepository().createAgentCard(ac, m_login);
                } catch (Exception e) {
                    errors.append(e.getMessage()).append('\n');
                    RTLogger.print(2, "Failed creating AgentCard: " + uiReq, e);
                }
            } else {

                AgentCard ac = new AgentCard(array[i]);
                try {
                    m_serverEngine.getAgentRepository().createAgentCard(ac, m_login);
                    ServerEngine.getInstance().getAuditLog().logCreate(m_login, "AgentID=" + ac.getAgentID());
                } catch (Exception e) {
                    errors.append(e.getMessage()).append('\n');
                    RTLogger.print(2, "Skip creation of the conflicting AgentCard.", e);
                }
            }

        }

        if (errors.length() > 0) {
            result = errors.toString();
        }
        m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");

        return result;
    }

    private void processApproveAgents(SDataInputStream in, int parameters) throws IOException {
        String[] array = new String[parameters];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readUTF();
        }

        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(array))) {
            RTLogger.print(2, "Insufficient rights. Operation not permitted. User=" + m_login);
            return;
        }

        Thread runBkgr = new Thread(() -> {
            int count = 0;
            boolean isLocalAgentFound = false;

            for (String s : array) {
                boolean isLocalAgent = m_serverEngine.getAgentRepository().approveAgent(s);
                if (isLocalAgent) {
                    isLocalAgentFound = true;
                }
                ServerEngine.getInstance().getAuditLog().log(m_login, "APPROVEAGENT", s, null);
                count++;
                if (isLocalAgentFound && (count > 50)) {
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
                    count = 0;
                }
            }
            if (isLocalAgentFound) {
                m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
            }
        });
        runBkgr.start();
    }

    private void processDeploy(SDataOutputStream out, SDataInputStream in) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';
        try {

            String targets = in.readUTF();

            int params = in.readInt();

            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            for (int i = 0; i < params; i++) {

                String deployType = in.readUTF();
                pairsToDeploy.add(deployType);

                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
            }

            if ((UserManager.getInstance().getRights(1002, m_userRole) == 1)) {
                throw new Exception("Insufficient rights. Operation not permitted.");
            }
            RTLogger.print(5, "to deploy=" + params);
            ServerThreadPool.getInstance().submit(() -> {
                try {
                    processDeploy(targets, pairsToDeploy, m_login, m_userRole);
                    m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
                } catch (Throwable e1) {
                    RTLogger.print(3, "", e1);
                }
            });
            result = "OK";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF(isOK + "");
        }
    }

}
