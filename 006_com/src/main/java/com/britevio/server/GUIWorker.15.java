package com.britevio.server;

import com.britevio.ctrl.sc.in.ScPutAgentsCM;
import com.britevio.ctrl.sc.in.ScUndeployAll;
import com.britevio.log.RTLogger;
import com.britevio.server.notify.NotifierManager;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GUIWorker extends CMDS implements Runnable {
    private final ServerEngine m_serverEngine;

    private String m_login;

    private UserRole m_userRole;

    private static final Object m_nodeGroupLock = new Object();

    private void getINotifyList(SDataOutputStream out) throws IOException {
        List<NovelConfig> list  = NotifierManager.getInstance().getConfigs();
        List<NovelConfig> guiList = list.stream()
            .map(GUIWorker::convertNotificationNovelConfigForGui)
            .collect(Collectors.toList());
        out.writeInt(guiList.size());
        for (NovelConfig novelConfig : guiList) {
            novelConfig.send(out);
        }
        out.writeUTF("T");
    }

    private void startNotifier(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();

        try {
            Notifier noti = NotifierManager.getInstance().start(name);
            if (noti == null) {
                throw new RuntimeException("Notification interface not found: " + name);
            }

            ServerEngine.getInstance().getAuditLog().logEnable(m_login,
                    "NotificationConfig",
                    name);

            out.writeUTF("T");
            m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
        } catch (Throwable ex) {
            out.writeUTF("" + ex.getMessage());
        }
    }

    private void stopNotifier(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();

        try {
            Notifier noti = NotifierManager.getInstance().stop(name);
            if (noti == null) {
                throw new RuntimeException("Notification interface not found: " + name);
            }

            ServerEngine.getInstance().getAuditLog().logDisable(m_login,
                    "NotificationConfig",
                    name);

            out.writeUTF("T");
            m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
        } catch (Throwable ex) {
            out.writeUTF("" + ex.getMessage());
        }
    }

    private void saveNotifierConfig(SDataOutputStream out, SDataInputStream in) throws IOException {
        NovelConfig conf = new NovelConfig();
        conf.read(in);
        try {
            if (!NotifierManager.getInstance().saveConfig(conf)) {
                out.writeUTF("Error saving configuration");
                return;
            } else {
                ServerEngine.getInstance().getAuditLog().logModify(m_login,
                        "NotificationConfig",
                        conf.getId());

                m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
                out.writeUTF("T");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage() == null ? "Error saving configuration" : e.getMessage());
        }
    }

    private void testNotifierConfig(SDataOutputStream out, SDataInputStream in) throws IOException {
        NovelConfig conf = new NovelConfig();
        conf.read(in);
        String rcp = in.readUTF();
        String result = NotifierManager.getInstance().testConfig(conf, rcp);
        out.writeUTF(result);
        out.writeUTF("T");
    }

    private void deleteNotifierConfig(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();
        String type = in.readUTF();

        if (!NotifierManager.getInstance().deleteConfig(name, type)) {
            out.writeUTF("F");
        } else {
            ServerEngine.getInstance().getAuditLog().logDelete(m_login,
                    "NotificationConfig " + name);

            m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
            out.writeUTF("T");
        }
    }

    private void processUndeployAll(SDataInputStream in, SDataOutputStream out) throws IOException {
        int size = in.readInt();
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String agentID = in.readUTF();
            tmp.add(agentID);
        }
        out.writeUTF("T");

        List<String> agentIDs = tmp;
        String login = m_login;
        UserRole role = m_userRole;

        ServerThreadPool.getInstance().submit( () -> {
            Map<SlaveServerCard, List<String>> toSlaves = new HashMap<>();
            AsnDbUpdate adu = new AsnDbUpdate();
            try {
                for (String id : agentIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository().getAgentCardByID(id);
                    if (UserManager.getInstance().checkAction4Agents(role.getID(), PGEntityAction.MODIFY, Collections.singletonList(id))) {
                        if (target.getRelatedServer() != null) {
                            SlaveServerCard ssc = m_serverEngine.getSlave(target.getRelatedServer());
                            List<String> li;
                            if (!toSlaves.containsKey(ssc)) {
                                li = new ArrayList<>();
                                toSlaves.put(ssc, li);
                            } else {
                                li = toSlaves.get(ssc);
                            }
                            li.add(id);
                        } else {

                            Map<Assignment, Object> assignments = m_serverEngine.getAssignmentRepository().getAssignments(id);

                            List<Assignment> pga = new LinkedList<>();
                            List<Assignment> pkg = new LinkedList<>();
                            List<Assignment> pol = new LinkedList<>();
                            for (Assignment asn : assignments.keySet()) {
                                if ("pga".equals(asn.getType())) {
                                    pga.add(asn);
                                } else if ("pkg".equals(asn.getType())){
                                    pkg.add(asn);
                                } else {
                                    pol.add(asn);
                                }
                            }

                            List<String> ids = new ArrayList<>(pol.size());
                            for (Assignment asn : pga) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(adu, login, asn.getName(), asn.getType(), asn.getAgentID(), false);
                                ids.add(asn.getID());
                            }

                            for (Assignment asn : pol) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(adu, login, asn.getName(), asn.getType(), asn.getAgentID(), false);
                                ids.add(asn.getID());
                            }

                            m_serverEngine.getAssignmentRepository().triggerDelayed(ids);

                            // packages are removed after a pause, once the other assignments are gone
                            sleep(1000);

                            ids = new ArrayList<>(pol.size());
                            for (Assignment asn : pkg) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(adu, login, asn.getName(), asn.getType(), asn.getAgentID(), false);
                                ids.add(asn.getID());
                            }

                            m_serverEngine.getAssignmentRepository().triggerDelayed(ids);
                        }
                    } else {
                        RTLogger.print(2, "Skip undeploy cmd. Operation is not permitted for user "+ login + " on agent ID: " + id);
                    }
                }
            } catch (Throwable e) {
                RTLogger.print(3, "", e);
            }

            adu.saveDB(m_serverEngine);
            //notify slaves if they have any related agents
            if (toSlaves.size() > 0) {
                for (Map.Entry<SlaveServerCard, List<String>> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();

                    if (ssc != null && ssc.getScenario() < 3) {
                        ScUndeployAll sc = new ScUndeployAll(ssc, toSlaves.get(ssc));
                        ssc.getServerClient().start(sc);
                    }
                }
            }
            m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        });

        ServerEngine.getInstance().getAuditLog().logUnDeploy(m_login,
                String.join(",", agentIDs),
                "ALL");
    }

    /**
     * Processes commands to set agent's custom attributes
     * @param out DataOutput
     * @param in DataInput
     * @param user UserName
     * @throws IOException
     */
    public void processSetAgentAttributes(SDataOutputStream out, SDataInputStream in, String user) throws IOException {
        out.writeUTF("T");
        if (UserManager.getInstance().getRights(2015, user) >= 3) {
            try {
                ScPutAgentsCM putCommand = new ScPutAgentsCM(null, null);
                List<AgentCardCM> attributes = putCommand.runCommandOnServer(in);
                List<AgentCardCM> localAgents = new ArrayList<>();
                Map<String, List<AgentCardCM>> slaveAgents = new HashMap<>();

                for (AgentCardCM attribute : attributes) {
                    AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(attribute.getID());
                    if (ac != null) {
                        if (ac.isLocalAgent()) {
                            localAgents.add(attribute);
                        } else {
                            if (ac.getRelatedServer() != null && !ac.getRelatedServer().isEmpty()) {
                                slaveAgents.computeIfAbsent(ac.getRelatedServer(), key -> new ArrayList<>()).add(attribute);
                            }
                        }
                    } else {
                        RTLogger.print(5, "Set Agent attribute. Agent not found: " + attribute.getID());
                    }
                }

                if (!localAgents.isEmpty()) {
                    m_serverEngine.getAgentRepository().saveAgentCardCM(localAgents);

                    String agentIds = localAgents.stream().map(AgentCardCM::getID).collect(Collectors.joining(","));
                    ServerEngine.getInstance().getAuditLog().logModify(m_login,
                            agentIds,
                            "Custom attributes");
                }

                if (!slaveAgents.isEmpty()) {
                    for (String slave : slaveAgents.keySet()) {
                        SlaveServerCard ssc = m_serverEngine.getSlave(slave);
                        if (ssc != null) {
                            ScPutAgentsCM sscmd = new ScPutAgentsCM(ssc, slaveAgents.get(slave));
                            sscmd.addCmdPostProcess(sc -> RTLogger.print(5, "Agent attributes forwarded to slave. isOK?: " + sc.isSuccess()));
                            sscmd.start();
                        } else {
                            RTLogger.print(5, "Set Agent attribute. Slave not found: " + slave);
                        }
                    }
                }
            } catch (Exception e) {
                RTLogger.print(3, "Error processing agent attributes", e);
            }

            m_serverEngine.getEventsRouter().addPendingToALL("GET_AGENTS_CM");
        } else {
            out.writeUTF("Insufficient rights");
        }
    }


    private static void sleep(int millis) throws InterruptedException {
        synchronized (m_nodeGroupLock) {
            m_nodeGroupLock.wait(millis);
        }
    }

}
