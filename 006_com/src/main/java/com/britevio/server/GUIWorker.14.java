package com.britevio.server;
import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.shared.Action;
import com.britevio.shared.Assignment;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.FPolicyFactory;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.FileFilterPrefix;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapArray;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GUIWorker extends CMDS implements Runnable {
    public static ConcurrentHashMap<String, Set<GUIWorker>> m_users = new ConcurrentHashMap<>();
    private final ServerEngine m_serverEngine;
    private String m_login;
    private boolean isTLS = false;
    private UserRole m_userRole;

    private void processUnDeployDelayed(SDataOutputStream out, SDataInputStream in) throws IOException {
        String result = "done";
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
            if (!UserManager.getInstance().checkAction4Agents(this.m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(aIDs))) {
                // consume the remaining request data before failing
                for(int i = 0; i < params; i++) {
                    in.readUTF();
                    in.readUTF();
                }

                throw new Exception("Insufficient rights. Operation not permitted.");
            }

            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            AsnDbUpdate adu = new AsnDbUpdate();

            for(int i = 0; i < params; ++i) {
                String deployType = in.readUTF();
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
                if (!deployType.equals("")) {
                    ServerEngine.getInstance().getAuditLog().logUnDeployQueue(this.m_login, objectName + "." + deployType, targets);

                    for(String aID : aIDs) {
                        AgentCard target = this.m_serverEngine.getAgentRepository().getAgentCardByID(aID);
                        RTLogger.print(5, "to UndeployDelayed=" + params + " from Agent ID: " + aID);
                        if (target != null && target.getRelatedServer() != null) {
                            SlaveServerCard ssc = this.m_serverEngine.getSlave(target.getRelatedServer());
                            if (ssc != null) {
                                toSlaves.merge(ssc, target.getAgentID(), (first, second) -> {
                                    return first + "," + second;
                                });
                            }
                        } else {
                            RTLogger.print(5, "to UndeployDelayed : " + deployType + " " + objectName);
                            if (aID.equalsIgnoreCase("REDEPLOY")) {
                                List<String> impactedACs = this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, objectName, deployType, true);
                                if (deployType.equals("pga")) {
                                    GroupTreeObject asnGrp = this.m_serverEngine.getAssignmentRepository().getAsnTree().findFirstGroup(objectName, deployType);
                                    List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();

                                    for(GroupTreeObjectLast policyOrbinary : list) {
                                        for(String impactedAC : impactedACs) {
                                            this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, policyOrbinary.getName(), policyOrbinary.getTreeObject().getType(), impactedAC, true);
                                        }
                                    }
                                }
                            } else {
                                this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, objectName, deployType, aID, true);
                                if (deployType.equals("pga")) {
                                    GroupTreeObject asnGrp = this.m_serverEngine.getAssignmentRepository().getAsnTree().findFirstGroup(objectName, deployType);
                                    List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();

                                    for(GroupTreeObjectLast policyOrbinary : list) {
                                        this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, policyOrbinary.getName(), policyOrbinary.getTreeObject().getType(), aID, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            adu.saveDB(this.m_serverEngine);
            isOK = 'T';
            if (toSlaves.size() > 0) {
                for(Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();
                    if (ssc != null && ssc.getScenario() < 3) {
                        ssc.getServerClient().start("UNDEPLOY_DELAYED", en.getValue(), pairsToDeploy.toArray(new String[0]));
                    }
                }
            }
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }

    }

    private void processAcknMsg(SDataOutputStream out, SDataInputStream in, IEventProcessor eo, String command) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';

        try {
            String allIDs = in.readUTF();
            String[] arrIDs = allIDs.split("\\s*,\\s*");
            ArrayList<String> al = new ArrayList<>(Arrays.asList(arrIDs));
            HashMapArray<SlaveServerCard, String> slaves = new HashMapArray<>();

            for(String id : al) {
                SEventFwd sef = eo.getEvent(id);
                if (sef == null) {
                    RTLogger.print(5, "EventNotFound (close) ID=" + id);
                    continue;
                }

                AgentCard ac = null;
                if (sef.getT1() != null && sef.getT1().length() > 30) {
                    ac = this.m_serverEngine.getAgentRepository().getAgentCardByID(sef.getT1());
                }

                if (ac == null) {
                    ac = this.m_serverEngine.getAgentRepository().getAgentCard(sef.getAgentNode(), 0);
                }

                if (ac != null && ac.getRelatedServer() != null) {
                    SlaveServerCard ssc = this.m_serverEngine.getSlave(ac.getRelatedServer());
                    if (ssc.getScenario() == 2 || ssc.getScenario() == 1) {
                        slaves.putV(ssc, "" + id);
                    }
                }
            }

            for(SlaveServerCard ssc : slaves.keySet()) {
                List<String> msgsIDs = slaves.getArray(ssc);
                ssc.getServerClient().start(command, null, msgsIDs.toArray(new String[0]));
            }

            EventBatchJob batch = new EventBatchJob(eo, al, this.m_login, false);
            batch.start();
            result = "operation scheduled";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }
    }

    private void processArchMsg(SDataOutputStream out, SDataInputStream in, IEventProcessor eo) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';

        try {
            String allIDs = in.readUTF();
            String[] arrIDs = allIDs.split("\\s*,\\s*");
            List<String> al = new ArrayList<>(Arrays.asList(arrIDs));

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 2) {
                    if (ssc.getScenario() == 0) {
                        if (eo instanceof EventOperationsOutage) {
                            ssc.getServerClient().start("DELETE_MSG_O", null, arrIDs);
                        } else {
                            ssc.getServerClient().start("DELETE_MSG", null, arrIDs);
                        }
                    } else if (eo instanceof EventOperationsOutage) {
                        ssc.getServerClient().start("ARCH_MSG_O", null, arrIDs);
                    } else {
                        ssc.getServerClient().start("ARCH_MSG", null, arrIDs);
                    }
                }
            }

            EventBatchJob batch = new EventBatchJob(eo, al, false);
            batch.start();
            result = "operation scheduled";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(4, "CMD failed. ", e);
            result = "" + e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }

    }

    private void processDeleteMsg(SDataOutputStream out, SDataInputStream in, IEventProcessor eo) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';

        try {
            String allIDs = in.readUTF();
            String[] arrIDs = allIDs.split("\\s*,\\s*");
            List<String> al = Arrays.asList(arrIDs);

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 2) {
                    if (ssc.getScenario() == 0) {
                        if (eo instanceof EventOperationsOutage) {
                            ssc.getServerClient().start("DELETE_MSG_O", null, arrIDs);
                        } else {
                            ssc.getServerClient().start("DELETE_MSG", null, arrIDs);
                        }
                    } else if (eo instanceof EventOperationsOutage) {
                        ssc.getServerClient().start("ARCH_MSG_O", null, arrIDs);
                    } else {
                        ssc.getServerClient().start("ARCH_MSG", null, arrIDs);
                    }
                }
            }

            EventBatchJob batch = new EventBatchJob(eo, al, true);
            batch.start();
            result = "operation scheduled";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }

    }

    private void processGetActions(SDataOutputStream out) throws IOException {
        ActionsRepository aRep = this.m_serverEngine.getActionRepository();
        List<File> tosend = new LinkedList<>();
        Iterator<String> it = aRep.getFilesIterator();

        while(it.hasNext()) {
            String filename = it.next();
            int id = UserManager.getInstance().getActionID(filename);
            if (UserManager.getInstance().getRights(id, this.m_login) > 1) {
                File file = aRep.getActionsDirectory().resolve(filename).toFile();
                tosend.add(file);
            }
        }

        out.writeInt(tosend.size());

        for(File f : tosend) {
            this.sendFile(out, f);
        }

        out.writeUTF("T");
    }

    private void processUpdateActions(SDataOutputStream out, SDataInputStream in) throws IOException {
        String meta = in.readUTF();
        Action action = Action.getNew();
        action.read(in);
        ActionsRepository ar = this.m_serverEngine.getActionRepository();

        try {
            ar.updateAction(action, meta);
            ServerEngine.getInstance().getAuditLog().logModify(this.m_login, "ActionID=" + action.m_ID, action.getProperties().toString());
            out.writeUTF("OK");
            out.writeUTF("T");

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 1) {
                    ServerClient sc = ssc.getServerClient();
                    sc.start("UPDATEACTION", meta, new IODataStream[]{action});
                }
            }
        } catch (Exception e) {
            out.writeUTF("Error: " + e.getMessage());
            out.writeUTF("F");
        }

        this.m_serverEngine.getEventsRouter().addPendingToALL("GETACTIONS");
    }

    private synchronized boolean checkUser(String login, String password, String host) {
        this.m_userRole = UserManager.getInstance().checkUser(login, password);
        if (this.m_userRole != null) {
            if (m_users.get(login) == null) {
                RTLogger.print(2, "User '" + login + "' has logged in from " + host + " TLS=" + this.isTLS);
            }

            return true;
        } else {
            RTLogger.print(1, "User '" + login + "' failed to login from " + host + " TLS=" + this.isTLS);
            return false;
        }
    }

    private void processDeploymentTrigger(SDataOutputStream out, SDataInputStream in) throws IOException {
        int size = in.readInt();
        List<String> agentIDs = new ArrayList<>();
        boolean isAllFound = false;

        for(int i = 0; i < size; ++i) {
            String agentID = in.readUTF();
            agentIDs.add(agentID);
        }

        if (!UserManager.getInstance().checkAction4Agents(this.m_userRole.getID(), PGEntityAction.MODIFY, agentIDs)) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
        } else {
            for(String id : agentIDs) {
                if (id.equals("*")) {
                    this.m_serverEngine.getAssignmentRepository().triggerAllDeployments();
                    isAllFound = true;
                    ServerEngine.getInstance().getAuditLog().log(this.m_login, "TRIGGERALLDEPLOYMENTS", "ALL", null);
                } else if (!isAllFound) {
                    List<Assignment> foundAndTriggered = this.m_serverEngine.getAssignmentRepository().triggerDelayed4Agent(id);

                    for(Assignment asn : foundAndTriggered) {
                        ServerEngine.getInstance().getAuditLog().logDeploy(this.m_login, asn.getName() + "." + asn.getType(), asn.getAgentID());
                    }
                }
            }

            out.writeUTF("T");

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() < 3) {
                    ServerClient serverClient = ssc.getServerClient();
                    serverClient.start("DEPLOYMENT_TRIGGER", null, agentIDs.toArray(new String[0]));
                }
            }

            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }
    }

    private void processDeploymentTriggerFiltered(SDataOutputStream out, SDataInputStream in) throws IOException {
        int size = in.readInt();
        List<String> list = new ArrayList<>(size);

        for(int i = 0; i < size; ++i) {
            String asnID = in.readUTF();
            list.add(asnID);
        }

        List<Assignment> foundAndTriggered = this.m_serverEngine.getAssignmentRepository().triggerDelayed(list);
        out.writeUTF("T");

        for(Assignment asn : foundAndTriggered) {
            ServerEngine.getInstance().getAuditLog().logDeploy(this.m_login, asn.getName() + "." + asn.getType(), asn.getAgentID());
        }

        for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
            if (ssc.getScenario() < 3) {
                ServerClient serverClient = ssc.getServerClient();
                serverClient.start("DEPLOYMENT_TRIGGER_FILTERED", null, list.toArray(new String[0]));
            }
        }

        this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
    }

    private void processDeploymentCancel(SDataOutputStream out, SDataInputStream in) throws IOException {
        int size = in.readInt();
        List<String> list = new ArrayList<>(size);

        for(int i = 0; i < size; ++i) {
            String assignmentID = in.readUTF();
            list.add(assignmentID);
        }

        out.writeUTF("T");
        RTLogger.print(4, "ASN. Cancel deployments for " + size + " elements");
        List<Assignment> foundAndTriggered = this.m_serverEngine.getAssignmentRepository().cancelDelayed(list, this.m_login);

        for(Assignment asn : foundAndTriggered) {
            ServerEngine.getInstance().getAuditLog().log(this.m_login, "CANCELDEPLOYMENT", asn.getName() + "." + asn.getType(), asn.getAgentID());
        }

        RTLogger.print(4, "ASN. Cancel deployments finished");

        for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
            if (ssc.getScenario() < 3) {
                ServerClient serverClient = ssc.getServerClient();
                serverClient.start("DEPLOYMENT_CANCEL", null, list.toArray(new String[0]));
            }
        }

        this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
    }

    private void processGetForwardPolicies(SDataOutputStream out) throws IOException {
        List<ForwardPolicy> arr = this.m_serverEngine.getForwardManager().getPolicies();
        out.writeInt(arr.size());

        for(ForwardPolicy fp : arr) {
            File file = this.m_serverEngine.getForwardManager().getFile4Policy(fp);
            this.sendFile(out, file);
        }

        out.writeUTF("T");
    }

    private void processGetForwardFilters(SDataOutputStream out) throws IOException {
        this.sendFile(out, this.m_serverEngine.getForwardManager().getFiltersCache().getFgfFile());
        out.writeUTF("T");
    }

    private void processPutForwardFilters(SDataOutputStream out, SDataInputStream in) throws IOException {
        Path defaultFgFPath = this.m_serverEngine.getForwardManager().getFiltersCache().getFgfPath();
        Path tmpFgFPath = defaultFgFPath.getParent().resolve("fgf.tmp");

        try {
            in.readFile(tmpFgFPath.toAbsolutePath().toString());
            this.m_serverEngine.getForwardManager().getFiltersCache().processNewFile(tmpFgFPath);
            out.writeUTF("T");
            ServerEngine.getInstance().getAuditLog().log(this.m_login, "MODIFY", "AttributeFilters", this.m_serverEngine.getForwardManager().getFiltersCache().getForwardFiltersInMemory().toString());
            this.m_serverEngine.getForwardManager().validateFilters();
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processUpdateForwardPolicies(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();
        String tmpFile = SPolicyRepository.getPolicyDir() + File.separator + name + ".fwd.xml.tmp";
        if (!isInsideDir(SPolicyRepository.getPolicyDir(), Paths.get(tmpFile))) {
            // consume the transmitted file before failing
            Path discard = Files.createTempFile("fwd", ".tmp");
            try {
                in.readFile(discard.toAbsolutePath().toString());
            } finally {
                Files.deleteIfExists(discard);
            }
            RTLogger.print(2, "Invalid forward filter policy name: " + name);
            out.writeUTF("Invalid policy name: " + name);
            return;
        }
        in.readFile(tmpFile);

        try {
            File fwp = new File(tmpFile);
            FPolicyFactory pf = new FPolicyFactory();
            ForwardPolicy fp = pf.loadForwardPolicy(fwp);

            // retry deleting the temporary file a few times
            int count = 3;
            while (!fwp.delete() && count-- > 0) {
                sleep(200);
            }

            ServerEngine.getInstance().getAuditLog().log(this.m_login, "MODIFY", "NotificationFilter", fp.getPolicyName());
            this.m_serverEngine.getForwardManager().updateFwdPolicy(name, fp);
            out.writeUTF("T");
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processDeleteForwardPolicies(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();

        try {
            ForwardPolicy fp = this.m_serverEngine.getForwardManager().forgetFwdPolicy(name);
            if (fp != null) {
                ServerEngine.getInstance().getAuditLog().log(this.m_login, "DELETE", "NotificationFilter", name);
                File policyFile = this.m_serverEngine.getForwardManager().getFile4Policy(fp);
                BkpFile.move(policyFile);
                if (policyFile.exists() && !policyFile.delete()) {
                    RTLogger.print(5, "Can't delete file (1): " + policyFile.getAbsolutePath());
                }

                out.writeUTF("T");
                this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
            } else {
                out.writeUTF("Not found: " + name);
                RTLogger.print(2, "Forward filter policy not found: " + name);
            }
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processActivateForwardPolicy(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();
        boolean activate = in.readBoolean();

        try {
            this.m_serverEngine.getForwardManager().setActive(name, activate);
            out.writeUTF("T");
            ServerEngine.getInstance().getAuditLog().log(this.m_login, activate ? "ENABLE" : "DISABLE", "NotificationFilter", name);
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processRenamePolicyHistory(SDataOutputStream out, SDataInputStream in) throws IOException {
        String oldname = in.readUTF();
        String newname = in.readUTF();

        try {
            this._renameHistory(oldname, newname);

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 1 || 8 == ssc.getScenario()) {
                    ServerClient sc = ssc.getServerClient();
                    sc.start("RENAME_POLICYHISTORY", null, new String[]{oldname, newname});
                }
            }
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("F");
        }

        out.writeUTF("T");
    }

    private void _renameHistory(String oldname, String newname) {
        String d = SPolicyRepository.getPolicyDir();
        File dir = new File(d);
        File[] flist = dir.listFiles(new FileFilterPrefix(oldname));
        if (flist != null) {
            for(File file : flist) {
                String nname = file.getName();
                nname = nname.replace(oldname, newname);
                Path target = Paths.get(d, nname);
                if (!isInsideDir(d, target)) {
                    RTLogger.print(3, "can't rename history file: " + file.getName() + " to: " + target);
                    continue;
                }

                try {
                    Files.move(file.toPath(), target);
                } catch (IOException e) {
                    RTLogger.print(3, "can't rename history file: " + file.getName() + " to: " + target, e);
                }
            }
        }

    }

    private static boolean isInsideDir(String dir, Path path) {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path resolved = path.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    private void getAvailableSmsTransports(SDataOutputStream out) throws IOException {
        out.writeInt(0);
        out.writeUTF("T");
    }
}
