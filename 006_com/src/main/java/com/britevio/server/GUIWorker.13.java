package com.britevio.server;
import com.britevio.log.RTLogger;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class manages the GUI-client session on a server side. Each instance of
 * this class represents a separated GUI-client's. Class instance is running in
 * a separated thread and receives commands from the GUI-client, retrievs or
 * saves data to DB, executes actions, sends resutls and data to the
 * GUI-client.
 */
public class GUIWorker extends CMDS implements Runnable {

    private final ServerEngine m_serverEngine;

    private String m_login;

    private UserRole m_userRole;

    private void processDeploy(String targets, List<String> pairsToDeploy, 
        String login, UserRole role) {
        String[] agIDs = new String[1];
        if (targets.indexOf(',') != -1) {
            agIDs = targets.split("\\s*,\\s*");
        } else {
            agIDs[0] = targets;
        }
        List<String> agentIDs = new ArrayList<>(agIDs.length);
        for (String id : agIDs) {
            if (UserManager.getInstance().checkAction4Agents(role.getID(),
                PGEntityAction.MODIFY,
                Collections.singletonList(id))) {
                agentIDs.add(id);
            } else {
                RTLogger.print(2, "Skip deploy cmd. "
                    + "Operation is not permitted for "
                    + "user " + login + " on agent ID: " + id);
            }
        }
        Map<SlaveServerCard, String> toSlaves = new HashMap<>();
        AsnDbUpdate adu = new AsnDbUpdate();
        for (int i = 0; i < pairsToDeploy.size(); i += 2) {
            String deployType = pairsToDeploy.get(i);
            String objectName = pairsToDeploy.get(i + 1);
            if ("REDEPLOY".equals(targets)) {
                ServerEngine.getInstance().getAuditLog().logReDeploy(login,
                        objectName + "." + deployType, "ALL");
                processRedeployAll(adu, pairsToDeploy, login, role);

            } else {
                ServerEngine.getInstance().getAuditLog().logDeploy(login,
                        objectName + "." + deployType, targets);
                for (String agentID : agentIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository()
                            .getAgentCardByID(agentID);
                    if (target == null || target.getRelatedServer() == null) {
                        m_serverEngine.getAssignmentRepository().addAssignment(
                                adu, agentID, objectName, login, deployType, false);
                    } else {
                        SlaveServerCard ssc = m_serverEngine.getSlave(
                                target.getRelatedServer());
                        if (ssc != null) {
                            toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                        }
                    }
                }
                RTLogger.print(5, "to deploy : %s %s -> agents count: %s", deployType,
                        objectName, agentIDs.size());
            }
        }
        adu.saveDB(m_serverEngine);
        
        if (toSlaves.size() > 0) {
            for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                SlaveServerCard ssc = en.getKey();
                if (ssc != null && ssc.getScenario() < 3) {
                    ssc.getServerClient().start("DEPLOY", en.getValue(),
                        pairsToDeploy.toArray(new String[0]));
                }
            }
        }
        m_serverEngine.getAssignmentRepository()
            .triggerDelayed(adu.getAllAssignmentIDs());
    }

    /**
     * Special case processing of REDEPLOY to all agents.
     *
     * @param adu
     * @param pairsToDeploy - list of couples: obj type, obj name.
     */
    private void processRedeployAll(AsnDbUpdate adu,
            List<String> pairsToDeploy, String login, UserRole role) {

        for (int i = 0; i < pairsToDeploy.size(); i += 2) {
            String deployType = pairsToDeploy.get(i);
            String objectName = pairsToDeploy.get(i + 1);

            ArrayList<Assignment> assignments = m_serverEngine
                    .getAssignmentRepository().getAssignments(objectName,
                            deployType);

            if (assignments != null) {
                for (Assignment asn : assignments) {
                    AgentCard target = m_serverEngine.getAgentRepository()
                            .getAgentCardByID(asn.getAgentID());
                    if (target != null) {
                        if (UserManager.getInstance().checkAction4Agents(role.getID(),
                            PGEntityAction.MODIFY,
                            Collections.singletonList(target.getAgentID()))) {
                            m_serverEngine.getAssignmentRepository().addAssignment(adu,
                                    target.getAgentID(), objectName, login, deployType, false);
                            } else {
                            RTLogger.print(2, "Skip redeploy cmd. "
                                + "Operation is not permitted for "
                                + "user " + login + " on agent ID: " + target.getAgentID());
                            }
                        }
                }
            }
        }
        
        for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
            if (ssc != null && ssc.getScenario() < 3) {
                ssc.getServerClient().start("DEPLOY", "REDEPLOY",
                    pairsToDeploy.toArray(new String[0]));
                }
        }
    }
    
    private void processDeployVirtual(SDataOutputStream out, SDataInputStream in)
        throws IOException {
        String result = "done";
        char isOK = 'F';
        try {
            Map<SlaveServerCard, String> toSlaves = new HashMap<>();
            List<String> pairsToDeploy = new ArrayList<>();
            String[] aIDs = new String[1];
            aIDs[0] = in.readUTF();
            if (aIDs[0].indexOf(',') != -1) aIDs = aIDs[0].split("\\s*,\\s*");
            int params = in.readInt();
            
            if (UserManager.getInstance().checkAction4Agents(
                m_userRole.getID(),
                PGEntityAction.MODIFY, Arrays.asList(aIDs)) == false) {
                for (int i = 0; i < params; i++) {
                    in.readUTF(); // type
                    in.readUTF(); // name
                }
                throw new Exception("Insufficient rights. " + "Operation not permitted.");                
            }
            
            AsnDbUpdate adu = new AsnDbUpdate();
            RTLogger.print(5, "Virtual deploy=" + params);
            for (int i = 0; i < params; i++) {
                String deployType = in.readUTF();                
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
                
                for (String agentID : aIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
                    if (target == null || target.getRelatedServer() == null) {
                        List<SlaveServerCard> listSL = m_serverEngine.getSlaves();
                        for (SlaveServerCard ssc : listSL) {
                            if (ssc.getScenario() <= 1)
                            {
                                toSlaves.merge(ssc, agentID, (a,b) -> a+","+b);
                            }
                        }
                        RTLogger.print(5, "to Virtual deploy : " + deployType + " "
                                + objectName);

                        m_serverEngine.getAssignmentRepository().setAssignmentDeployedVirtual(
                                adu, agentID, objectName, m_login, deployType);
                    } else {
                        SlaveServerCard ssc = m_serverEngine.getSlave(
                                target.getRelatedServer());
                        if (ssc != null) {
                            toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                        }
                    }
                }
            }
            adu.saveDB(m_serverEngine);
            if (toSlaves.size() > 0) {
                for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();
                    if (ssc != null && ssc.getScenario() < 3) {
                        ssc.getServerClient().start("DEPLOY_VIRTUAL", en.getValue(),
                            pairsToDeploy.toArray(new String[0]));
                    }
                }
            }
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
            m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }
    }

    private void processDeployDelayed(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        String result = "Unknown error";
        char isOK = 'F';
        try {
            Map<SlaveServerCard, String> toSlaves = new HashMap<>();
            String[] aIDs = new String[1];
            String targets = in.readUTF();
            if (targets.indexOf(',') != -1) {
                aIDs = targets.split("\\s*,\\s*");
            } else {
                aIDs[0] = targets;
            }
            int params = in.readInt();
            
            if (UserManager.getInstance().checkAction4Agents(
                m_userRole.getID(),
                PGEntityAction.MODIFY, Arrays.asList(aIDs)) == false) {
                for (int i = 0; i < params; i++) {
                    in.readUTF(); // type
                    in.readUTF(); // name
                }
                throw new Exception("Insufficient rights. " + "Operation not permitted.");                
            }
            
            
            
            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            AsnDbUpdate adu = new AsnDbUpdate();
            
            RTLogger.print(5, "to deployDelayed=" + params);
            for (int i = 0; i < params; i++) {
                String deployType = in.readUTF();
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
                ServerEngine.getInstance().getAuditLog().logDeployQueue(m_login,
                        objectName + "." + deployType, targets);

                for (String aID : aIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository()
                        .getAgentCardByID(aID);
                    if (target == null || target.getRelatedServer() == null) {
                        List<SlaveServerCard> listSL = m_serverEngine.getSlaves();
                        for (SlaveServerCard ssc : listSL) {
                            if (ssc.getScenario() <= 1)
                            {
                                toSlaves.merge(ssc, aID, (a,b) -> a+","+b);
                            }
                        }
                        RTLogger.print(5, "to deployDelayed : " + deployType + " " + objectName);
                        m_serverEngine.getAssignmentRepository().addAssignment(adu,
                                aID, objectName, m_login, deployType, true);
                    } else {
                        SlaveServerCard ssc = m_serverEngine.getSlave(target.getRelatedServer());
                        if (ssc != null && ssc.getScenario() < 3) {
                            toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                        }
                    }
                }
            }
            RTLogger.print(5, "Start ASN db update");
            adu.saveDB(m_serverEngine);
            RTLogger.print(5, "Stop ASN db update");
            isOK = 'T';
            if (toSlaves.size() > 0) {
                for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();
                    if (ssc != null && ssc.getScenario() < 3) {
                        ssc.getServerClient().start("DEPLOY_DELAYED", 
                            en.getValue(), pairsToDeploy.toArray(new String[0]));
                    }
                }
            }
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
            m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }
    }

    private void processGetAnnotation(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        char isOK = 'F';
        try {
            String messageID = in.readUTF();
            List<String> annot;
            IEventProcessor eventOperations = m_serverEngine.getEventsRouter();
            SEventFwd e = eventOperations.getEvent(messageID);
            annot = eventOperations.getAnnotations(messageID);
            RTLogger.print(5, new StringBuilder("Annotation count=").append(annot.size())
                    .append(" for indi ID=").append(messageID));
            if (e == null) {
                for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                    addAnnotationsFromSlave(messageID, eventOperations, annot, ssc);
                }
            } else {
                AgentCard ac = null;
                if (e.getT1() != null && e.getT1().length() > 30) {
                    ac = m_serverEngine.getAgentRepository().getAgentCardByID(e.getT1());
                    if (ac == null) {
                        ac = m_serverEngine.getAgentRepository().getAgentCard(e.getAgentNode(), 0);
                    }
                }
                
                if (ac != null && ac.getRelatedServer() != null) {
                    SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                    addAnnotationsFromSlave(messageID, eventOperations, annot, ssc);
                }
            }

            out.writeInt(annot.size());
            for (String s : annot) {
                out.writeUTF(s);
            }
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "GetAnnotation failed. ", e);
        } finally {
            out.writeUTF("" + isOK);
        }
    }
    
    private void addAnnotationsFromSlave(String messageID, 
        IEventProcessor eventOperations, List<String> annot, SlaveServerCard ssc) {
        if (ssc != null) {
            ServerClient sc = ssc.getServerClientStandAlone();
            boolean isOK2 = false;
            try {
                isOK2 = sc.run("GET_ANNOT", messageID, (String[]) null);
            } catch (Throwable t) {
                //skip;
            }
            if (isOK2) {
                List<String> alist2 = (List<String>) sc.getResultObject();
                if (alist2 != null) {
                    for (String str : alist2) {
                        if (!annot.contains(str)) {
                            annot.add(str);
                        }
                        if (ssc.getScenario() <= 2) {
                            // store at master side only for scenario 1 & 2.
                            try {
                                Annotation an = Annotation.parseString(str);
                                if (an != null) {
                                    eventOperations.markToSaveAnnotations(messageID, an);
                                }
                            } catch (Throwable e1) {
                                RTLogger.print(5, "Slave annotation failed to store: " + str, e1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void processPutAnnotation(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        char isOK = 'F';
        try {
            String messageID = in.readUTF();
            String annotation = in.readUTF();
            String text = m_login + "\n" + annotation;
            String status = "OMN";
            long time = System.currentTimeMillis();
            Annotation ann = new Annotation(text, time, status);
            m_serverEngine.getEventsRouter().markToSaveAnnotations(messageID, ann);
            m_serverEngine.getEventsRouter().setAnnotationFlag(messageID);
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "PutAnnotation action failed. ", e);
        } finally {
            out.writeUTF("" + isOK);
        }
    }

    private void processUnDeploy(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        String result = "done";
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
            
            if (UserManager.getInstance().getRights(1002, m_userRole) == 1) {
                throw new Exception("Insufficient rights. " + "Operation not permitted.");                
            }
            ServerThreadPool.getInstance().submit(() -> {
                try {
                    processUnDeploy(targets, pairsToDeploy, m_login, m_userRole);
                    m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
                } catch (Throwable e) {
                    RTLogger.print(3, "", e);
                }
            });
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }
    }
    
    private void processUnDeploy(String targets, List<String> pairsToDeploy, 
        String login, UserRole role) {
        String[] agIDs = new String[1];
        if (targets.indexOf(',') != -1) {
            agIDs = targets.split("\\s*,\\s*");
        } else {
            agIDs[0] = targets;
        }
        List<String> agentIDs = new ArrayList<>(agIDs.length);
        for (String id : agIDs) {
            if (UserManager.getInstance().checkAction4Agents(role.getID(),
                PGEntityAction.MODIFY,
                Collections.singletonList(id))) {
                agentIDs.add(id);
            } else {
                RTLogger.print(2, "Skip undeploy cmd. "
                    + "Operation is not permitted for "
                    + "user " + login + " on agent ID: " + id);
            }
        }
        Map<SlaveServerCard, String> toSlaves = new HashMap<>();
        AsnDbUpdate adu = new AsnDbUpdate();
        for (int i = 0; i < pairsToDeploy.size(); i += 2) {
            String deployType = pairsToDeploy.get(i);
            String objectName = pairsToDeploy.get(i + 1);
            if ("REDEPLOY".equals(targets)) {
                ServerEngine.getInstance().getAuditLog().logUnDeploy(m_login,
                        objectName + "." + deployType, "ALL");
            } else {
                ServerEngine.getInstance().getAuditLog().logUnDeploy(m_login,
                        objectName + "." + deployType, targets);
            }
            
            for (String agentID : agentIDs) {
                AgentCard target = m_serverEngine.getAgentRepository()
                        .getAgentCardByID(agentID);
                RTLogger.print(4, "to Undeploy=" + objectName + "." + deployType 
                    + " from Agent ID: " + agentID);
                if (target == null || target.getRelatedServer() == null) {
                    RTLogger.print(5, "to Undeploy : " + deployType + " " + objectName);

                    if (agentID.equalsIgnoreCase("REDEPLOY")) {
                        List<SlaveServerCard> listSL = m_serverEngine.getSlaves();
                        for (SlaveServerCard ssc : listSL) {
                            if (ssc.getScenario() < 3) {
                                toSlaves.merge(ssc, agentID, (a,b) -> a+","+b);
                            }
                        }
                        
                        List<String> impactedACs = new ArrayList<>();
                        ArrayList<Assignment> assignments = m_serverEngine
                                .getAssignmentRepository().getAssignments(objectName, deployType);
                        if (assignments != null) {
                            for (Assignment asn : new ArrayList<>(assignments)) {
                                String asnAgentID = asn.getAgentID();
                                if (asnAgentID == null || impactedACs.contains(asnAgentID)) {
                                    continue;
                                }
                                if (UserManager.getInstance().checkAction4Agents(role.getID(),
                                    PGEntityAction.MODIFY,
                                    Collections.singletonList(asnAgentID))) {
                                    m_serverEngine.getAssignmentRepository().deleteAssignment(
                                        adu, m_login, objectName, deployType, asnAgentID, false);
                                    impactedACs.add(asnAgentID);
                                } else {
                                    RTLogger.print(2, "Skip undeploy cmd. "
                                        + "Operation is not permitted for "
                                        + "user " + login + " on agent ID: " + asnAgentID);
                                }
                            }
                        }

                        if (deployType.equals("pga")) {
                            GroupTreeObject asnGrp = m_serverEngine.getAssignmentRepository()
                                    .getAsnTree().findFirstGroup(objectName, deployType);
                            List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
                            for (GroupTreeObjectLast policyOrbinary : list) {
                                for (String impactedAC : impactedACs) {
                                    m_serverEngine.getAssignmentRepository().deleteAssignment(
                                            adu, m_login, policyOrbinary.getName(),
                                            policyOrbinary.getTreeObject().getType(),
                                            impactedAC, false);
                                }
                            }
                        }

                    } else {
                        m_serverEngine.getAssignmentRepository().deleteAssignment(
                                adu, m_login, objectName, deployType, agentID, false);

                        if (deployType.equals("pga")) {
                            GroupTreeObject asnGrp = m_serverEngine.getAssignmentRepository()
                                    .getAsnTree().findFirstGroup(objectName, deployType);
                            List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
                            for (GroupTreeObjectLast policyOrbinary : list) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(
                                        adu, m_login, policyOrbinary.getName(),
                                        policyOrbinary.getTreeObject().getType(),
                                        agentID, false);
                            }
                        }
                    }

                } else {
                    SlaveServerCard ssc = m_serverEngine.getSlave(target.getRelatedServer());
                    if (ssc != null) {
                        toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                    }
                }
            }
        }
        adu.saveDB(m_serverEngine);
        
        if (toSlaves.size() > 0) {
            for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                SlaveServerCard ssc = en.getKey();
                if (ssc != null && ssc.getScenario() < 3) {
                    ssc.getServerClient().start("UNDEPLOY", en.getValue(),
                        pairsToDeploy.toArray(new String[0]));
                }
            }
        }
        
        m_serverEngine.getAssignmentRepository()
            .triggerDelayed(adu.getAllAssignmentIDs());
    }

}
