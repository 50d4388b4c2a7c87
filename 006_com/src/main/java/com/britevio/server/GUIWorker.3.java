package com.britevio.server;
import com.britevio.ctrl.sc.in.ScSaveExtendedPolicies;
import com.britevio.ctrl.sc.in.ScSaveServerPolicies;
import com.britevio.ctrl.sc.in.ScSetExtendedServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScSetServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScValidateCmd;
import com.britevio.log.RTLogger;
import com.britevio.sa.BMClassLoader;
import com.britevio.server.correlation.IServerPolicyManager;
import com.britevio.server.correlation.ModifyIndicationManager;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Assignment;
import com.britevio.shared.IODataStream;
import com.britevio.shared.PolicyDeployed;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.IPluginIO;
import com.britevio.shared.ext.IPluginSt;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.EventStorageUtils;
import com.britevio.shared.utils.GroupTreeObject;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GUIWorker extends CMDS implements Runnable {

    private final ServerEngine m_serverEngine;
    private String m_login;
    private UserRole m_userRole;


    private void processUpdateIndiAttributes(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String indiID = in.readUTF();
        String attributeName = in.readUTF();
        String attributeValue = in.readUTF();
        SEventFwd sef = m_serverEngine.getEventsRouter().getEvent(indiID);
        if (sef == null) {
            out.writeUTF("Indication not found. ID=" + indiID);
        } else {
            if (EventStorageUtils.setCustomAttribute(sef, attributeName, attributeValue)) {
                m_serverEngine.getEventsRouter().updateEventsManual(Collections.singletonList(sef), m_login);
                m_serverEngine.getEventsRouter().getClientProxyMgr().addUpdatedToClients(sef);
                out.writeUTF("T");
            } else {
                out.writeUTF("Not supported attribute: " + attributeName);
            }
        }
    }

    private void processUnlinkAgents(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        int pathCount = in.readInt();
        boolean allowed = true;
        List<String> paths = new ArrayList<String>(pathCount);
        for (int i = 0; i < pathCount; i++) {
            String path = in.readUTF();
            if (allowed && !UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, path)) {
                allowed = false;
            }
            paths.add(path);
        }
        try {
            if (allowed) {
                StringBuilder sb = new StringBuilder();
                NodeGroupRepository.getInstance().unlinkAgent(paths, sb);
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                if (sb.length() == 0) {
                    out.writeUTF("T");
                } else {
                    RTLogger.print(3, "Unlink operation impossible. Paths not found: " + sb);
                    out.writeUTF(sb.toString());
                }
                for (String pathUnlinked : paths) {
                    ServerEngine.getInstance().getAuditLog().log(m_login, "UNLINK", pathUnlinked, "NodeGroups");
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processLinkAgents(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String path = in.readUTF();
        int size = in.readInt();
        List<String> agentIDs = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            String agentID = in.readUTF();
            agentIDs.add(agentID);
        }
        try {
            if (UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, path)) {
                NodeGroupRepository.getInstance().linkAgent(path, agentIDs);
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                out.writeUTF("T");
                for (String agentID : agentIDs) {
                    ServerEngine.getInstance().getAuditLog().log(m_login, "LINK", agentID, path);
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processRenameNodeGroup(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String pathOld = in.readUTF();
        String pathNew = in.readUTF();
        try {
            if (UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, pathOld)) {
                NodeGroupRepository nodeGroupRepository = NodeGroupRepository.getInstance();
                if (nodeGroupRepository.getNodeGroupTree().searchPath(nodeGroupRepository.normalizeNgPath(pathOld), "") != null) {
                    nodeGroupRepository.renameNodeGroup(pathOld, pathNew);
                    m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                    out.writeUTF("T");
                    ServerEngine.getInstance().getAuditLog().logRename(m_login, pathOld, pathNew);
                } else {
                    RTLogger.print(1, "NG rename not possible. Path not found: " + pathOld);
                    out.writeUTF("Path not found: " + pathOld);
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processDeleteNodeGroups(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        int count = in.readInt();
        boolean allowed = true;
        List<String> ngroups = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            String path = in.readUTF();
            if (allowed && !UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, path)) {
                allowed = false;
            }
            ngroups.add(path);
        }
        try {
            if (allowed) {
                List<String> notFoundPaths = NodeGroupRepository.getInstance().deleteNodeGroup(ngroups);
                if (notFoundPaths.isEmpty()) {
                    m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                    out.writeUTF("T");
                } else {
                    RTLogger.print(3, "Delete impossible. Paths not found: " + notFoundPaths);
                    out.writeUTF("not found: " + notFoundPaths);
                }
                List<String> deleted = new ArrayList<String>(ngroups);
                deleted.removeAll(notFoundPaths);
                for (String pgPath : deleted) {
                    ServerEngine.getInstance().getAuditLog().logDelete(m_login, pgPath);
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processAddNodeGroups(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String path = in.readUTF();
        try {
            GroupTreeObject toCheck = NodeGroupRepository.getInstance().getNodeGroupTree().searchLongestExistingPath(path);
            if (toCheck != null && UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, toCheck.getPath())) {
                NodeGroupRepository.getInstance().addNodeGroup(path);
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                out.writeUTF("T");
                ServerEngine.getInstance().getAuditLog().logCreate(m_login, path);
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private List<PolicyDeployed> getPolicyDeployedByType(AgentCard ac, Map<String, String> policies, String type, Collection<String> disabled) {
        List<PolicyDeployed> policyList = new LinkedList<>();
        Map<Assignment, Object> asnExpected = m_serverEngine.getAssignmentRepository().getAssignments(ac.getAgentID());
        for (Map.Entry<String, String> en : policies.entrySet()) {
            PolicyDeployed pd = new PolicyDeployed();
            pd.setPolicyName(en.getKey());
            pd.setPolicyType(type);
            pd.setPolicyVersionAgent(en.getValue());
            pd.setPolicyDisabled(disabled.contains(en.getKey()));

            AbstractPolicy p = null;
            if ("mon".equals(type)) {
                p = m_serverEngine.getPolicyRepository().getMonitorPolicy(en.getKey());
            } else if ("msg".equals(type)) {
                p = m_serverEngine.getPolicyRepository().getMessagePolicy(en.getKey());
            }

            if (p == null) {
                pd.setPolicyVersionServer("-");
            } else {
                pd.setPolicyVersionServer(p.getVersion());
            }
            policyList.add(pd);
        }
        for (Assignment asn : asnExpected.keySet()) {
            if (type.equals(asn.getType()) && !policies.containsKey(asn.getName())) {
                PolicyDeployed pd = new PolicyDeployed();
                pd.setPolicyName(asn.getName());
                pd.setPolicyType(type);
                pd.setPolicyVersionAgent("");
                pd.setPolicyDisabled(false);

                AbstractPolicy p = null;
                if ("mon".equals(type)) {
                    p = m_serverEngine.getPolicyRepository().getMonitorPolicy(asn.getName());
                } else if ("msg".equals(type)) {
                    p = m_serverEngine.getPolicyRepository().getMessagePolicy(asn.getName());
                }

                if (p == null) {
                    pd.setPolicyVersionServer("-");
                } else {
                    pd.setPolicyVersionServer(p.getVersion());
                }
                policyList.add(pd);
            }
        }
        return policyList;
    }

    private void processGetStrings(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String className = in.readUTF();
        int paramSize = in.readInt();
        String[] params = null;
        if (paramSize > 0) {
            params = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                params[i] = in.readUTF();
            }
        }

        try {
            Class plugin = BMClassLoader.findClass2(className);
            if (IPluginSt.class.isAssignableFrom(plugin)) {
                try {
                    Constructor constr = plugin.getConstructor(null);
                    IPluginSt obj = (IPluginSt) constr.newInstance(null);
                    List<String> res;
                    try {
                        res = obj.execute(params);
                    } catch (Throwable e) {
                        out.writeBoolean(true);
                        out.writeUTF("" + e.getMessage());
                        return;
                    }

                    for (String string : res) {
                        out.writeBoolean(true);
                        out.writeUTF(string);
                    }

                    out.writeBoolean(false); //end stream
                    out.writeUTF("T");
                } catch (Throwable e) {
                    out.writeBoolean(false);
                    out.writeUTF("Error initialization: " + className);
                }
            } else {
                out.writeBoolean(false);
                out.writeUTF("Failed plugin: " + className);
            }
        } catch (ClassNotFoundException e) {
            out.writeBoolean(false);
            out.writeUTF("Server does not support: " + className);
        }
    }

    private void processGetIODataStreamObject(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String className = in.readUTF();
        int paramSize = in.readInt();
        String[] params = null;
        if (paramSize > 0) {
            params = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                params[i] = in.readUTF();
            }
        }

        try {
            Class plugin = BMClassLoader.findClass2(className);
            if (IPluginIO.class.isAssignableFrom(plugin)) {
                try {
                    Constructor constr = plugin.getConstructor(null);
                    IPluginIO obj = (IPluginIO) constr.newInstance(null);
                    List<IODataStream> res;
                    try {
                        res = obj.execute(params);
                    } catch (Throwable e) {
                        out.writeBoolean(true);
                        out.writeUTF("" + e.getMessage());
                        return;
                    }

                    for (IODataStream io : res) {
                        out.writeBoolean(true);
                        io.send(out);
                    }

                    out.writeBoolean(false); //end stream
                    out.writeUTF("T");
                } catch (Throwable e) {
                    out.writeBoolean(false);
                    out.writeUTF("Error initialization: " + className);
                }
            } else {
                out.writeBoolean(false);
                out.writeUTF("Failed plugin: " + className);
            }
        } catch (ClassNotFoundException e) {
            out.writeBoolean(false);
            out.writeUTF("Server does not support: " + className);
        }
    }

    private void userAuth(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String login = in.readUTF();
        String encryptedPass = in.readUTF();
        UserRole role = null;
        try {
            role = UserManager.getInstance().checkUser(login, encryptedPass);
        } catch (Throwable e) {
            RTLogger.print(3, "UserAuthCheck failed", e);
        }
        out.writeBoolean(role != null);
    }

    private void processGetUserAttributes(final SDataOutputStream out) throws IOException {
        Map<String, String> attr = new LinkedHashMap<String, String>();
        attr.put("USER_AGENTS_FILTERED", "" + UserManager.getInstance().isUserNodeGroupFiltered(m_login));
        Iterator<Map.Entry<String, String>> attrIterator = attr.entrySet().iterator();
        out.writeBoolean(attrIterator.hasNext());        //if no attributes is supported by server, then return "no more attributes" (hasNext=false)
        while (attrIterator.hasNext()) {          //loop of all available attributes
            Map.Entry<String, String> en = attrIterator.next();
            out.writeUTF(en.getKey()); //name of attribute
            out.writeUTF(en.getValue()); //value of attribute

            out.writeBoolean(attrIterator.hasNext());            //if there is a not written attribute - write has next=true
        }
    }

    @Deprecated
    private void processGetMemAnnotations(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String filter = in.readUTF();
        Pattern filterP = null;
        try {
            if (filter != null && filter.length() > 0) {
                filterP = Pattern.compile(filter);
            }
        } catch (Throwable e) {
            RTLogger.print(5, "GET_MEM_ANNOTATIONS Pattern invalid: " + filter);
        }

        String ids = in.readUTF();
        String[] arr = ids.split("\\s*,\\s*");
        for (String eventId : arr) {
            SEventFwd sef = m_serverEngine.getEventsRouter().getEvent(eventId);
            if (sef != null) {
                ArrayList<String> annotations = new ArrayList<String>(sef.getAnnotations());
                if (filterP != null) {
                    Iterator<String> iit = annotations.iterator();
                    while (iit.hasNext()) {
                        String stringAnnot = iit.next();
                        Matcher m = filterP.matcher(stringAnnot);
                        if (!m.matches()) {
                            iit.remove();
                        }
                    }
                }
                if (annotations.size() > 0) {
                    out.writeBoolean(true);
                    out.writeUTF(eventId);
                    int size = annotations.size();
                    out.writeInt(size);
                    for (String annotation : annotations) {
                        out.writeUTF(annotation);
                    }
                }
            }
        }
        out.writeBoolean(false);
    }

    private void processGetSlaves(final SDataOutputStream out) throws IOException {
        Iterator<SlaveServerCard> it = new ArrayList<SlaveServerCard>(m_serverEngine.getSlaves()).iterator();
        out.writeBoolean(it.hasNext());
        while (it.hasNext()) {
            SlaveServerCard ssc = it.next();
            out.writeUTF(ssc.getHostName());
            out.writeUTF(ssc.getUser());
            out.writeInt(ssc.getScenario());
            out.writeBoolean(it.hasNext());
        }
    }

    /**
     * Saves list of policies on the slave server.
     */
    private void processSaveOutagePoliciesSlave(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String owner = getUsernameForSlave(m_login);

            String slaveName = in.readUTF();
            int size = in.readInt();

            List<ServerPolicyTemplate> list = new LinkedList<ServerPolicyTemplate>();
            for (int i = 0; i < size; i++) {
                OutagePolicy sp = new OutagePolicy("temp", "temp");
                sp.read(in);
                sp.setOwner(owner);
                list.add(sp);
            }
            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                ScSaveServerPolicies sc = new ScSaveServerPolicies(ssc, list);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Reads the modify policies sent for a slave server and rejects the request as incompatible.
     */
    private void processSaveModifyPoliciesSlave(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            //user that issued the request
            getUsernameForSlave(m_login);

            in.readUTF();
            int size = in.readInt();

            for (int i = 0; i < size; i++) {
                ModifyServerPolicy sp = new ModifyServerPolicy("temp", "temp");
                sp.read(in);
            }
            out.writeUTF("Operation rejected! Your version of the UI is incompatible with current version of the server.");
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves list of policies on the slave server.
     */
    private void processSaveExtendedPoliciesSlave(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String owner = getUsernameForSlave(m_login);

            String slaveName = in.readUTF();
            int size = in.readInt();

            List<ServerPolicyTemplate> list = new LinkedList<ServerPolicyTemplate>();
            for (int i = 0; i < size; i++) {
                ExtendedServerPolicy sp = new ExtendedServerPolicy("temp", "temp");
                sp.read(in);
                sp.setOwner(owner);
                list.add(sp);
            }

            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                {
                    ScValidateCmd validate = new ScValidateCmd(ssc, "SAVE_SERVER_POLICIES_EXT");
                    validate.run();
                    if (!validate.isSuccess()) {
                        throw new RuntimeException("Request can not be processed. Slave server version is too old.");
                    }
                }
                ScSaveExtendedPolicies sc = new ScSaveExtendedPolicies(ssc, list);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves policies ordering on the slave server.
     */
    private void processSetSlavePoliciesOrder(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String slaveName = in.readUTF();
            int size = in.readInt();

            List<String> ids = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                ids.add(in.readUTF());
            }
            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                ScSetServerPoliciesOrder sc = new ScSetServerPoliciesOrder(ssc, ids);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves policies ordering on the slave server.
     */
    private void processSetSlavePoliciesOrderMod(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String slaveName = in.readUTF();
            int size = in.readInt();

            List<String> ids = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                ids.add(in.readUTF());
            }
            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                {
                    ScValidateCmd validate = new ScValidateCmd(ssc, "SAVE_SERVER_POLICIES_EXT");
                    validate.run();
                    if (!validate.isSuccess()) {
                        throw new RuntimeException("Request can not be processed. Slave server version is too old.");
                    }
                }
                ScSetExtendedServerPoliciesOrder sc = new ScSetExtendedServerPoliciesOrder(ssc, ids);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves policies ordering.
     */
    private void processSetServerPoliciesOrder(final SDataOutputStream out, final SDataInputStream in, final IServerPolicyManager<? extends ServerPolicyTemplate> policyManager) throws IOException {
        try {
            int size = in.readInt();
            List<String> ids = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                ids.add(in.readUTF());
            }
            policyManager.setOrder(ids);
            out.writeUTF("T");
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }


    /**
     * Writes the server policies of the given manager together with their status.
     */
    private void processGetServerPoliciesStatus(final IServerPolicyManager<? extends ServerPolicyTemplate> manager, final SDataOutputStream out) throws IOException {
        if (manager != null) {
            List<? extends ServerPolicyTemplate> list = manager.getServerPoliciesOrdered(m_login);
            out.writeInt(list.size());

            for (ServerPolicyTemplate sp : list) {
                ServerPolicyStatus sps = manager.getPolicyStatus(sp, m_login);
                sp.send(out);
                sps.send(out);
            }
        } else {
            out.writeInt(-1);
        }
    }

    private void processGetModifyServerPoliciesStatusReadOnly(final ModifyIndicationManager indicationManager, final SDataOutputStream out) throws IOException {
        if (indicationManager != null) {
            List<ExtendedServerPolicy> list = indicationManager.getServerPoliciesOrdered(m_login);
            out.writeInt(list.size());

            for (ExtendedServerPolicy ep : list) {
                ModifyServerPolicy sp = new ModifyServerPolicy(ep);
                ServerPolicyStatus sps = indicationManager.getPolicyStatus(ep, m_login);
                sps.m_access = ServerPolicyStatus.ACCESS_READONLY;
                sp.send(out);
                sps.send(out);
            }
        } else {
            out.writeInt(-1);
        }
    }
}
