package com.britevio.server;
import com.britevio.log.RTLogger;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.Assignment;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Document;

public class GUIWorker extends com.britevio.shared.sc.CMDS implements Runnable {

    private final ServerEngine m_serverEngine;

    private String m_login;

    private com.britevio.shared.UserRole m_userRole;

    private GroupTreeObject processAssignmentTreeUpdateRecursive(
            SAssignmentRepository sar,
            GroupTreeObject assignmentGroup, String action,
            String treePathParent,
            GroupTreeObject newFolder,
            Object obj
    ) {
        GroupTreeObject gtoNew = null;

        if ((obj instanceof GroupTreeObject) && !(obj instanceof GroupTreeObjectLast)) {
            GroupTreeObject gto = (GroupTreeObject) obj;
            gtoNew = new GroupTreeObject(new TreeObject(gto.getName(), gto.getTreeObject().getType(), null));

            List<GroupTreeObject> list = gto.getElements();
            GroupTreeObject folder = null;
            for (GroupTreeObject o : list) {
                if (o instanceof GroupTreeObjectLast gtol) {
                    String link = "";
                    if (action.equals(ACTION_ADDLINK) || action.equals(ACTION_ADDLINK_noDeploy)) {
                        link = treePathParent + "/" + gtol.getName(); // parent path to the node we are adding
                    }
                    TreeObject to = new TreeObject(gtol.getName(), gtol.getTreeObject().getType(), null);
                    gtoNew.addElement(
                            new GroupTreeObjectLast(to, link, null)
                    );

                    // assign all agents of assignmentGroup to the (node|policy) we just created a link to
                    List<String> agents = sar.getAgentsAssigned(assignmentGroup.getName(), "pga");
                    for (String agentID : agents) {
                        sar.addAssignment(Assignment.getInstance(agentID, gtol.getName(), m_login, gtol.getTreeObject().getType()), true);
                    }

                } else {
                    folder = processAssignmentTreeUpdateRecursive(sar, assignmentGroup, action, treePathParent + "/" + o.getName(), gtoNew, o);
                    gtoNew.addElement(folder);
                }
            }

        } else if (obj instanceof GroupTreeObjectLast gtol) {
            String link = treePathParent + "/" + gtol.getName(); // parent path to the node we are adding
            TreeObject to = new TreeObject(gtol.getName(), gtol.getTreeObject().getType(), null);
            newFolder.addElement(new GroupTreeObjectLast(to, link, null));
            return newFolder;
        }
        return gtoNew;
    }

    private void processDeletePolicy(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        int size = in.readInt();
        ArrayList<String> params = new ArrayList<String>(size);
        // iterate over all policies to delete
        // one per record
        ArrayList<String[]> names = new ArrayList<String[]>();
        for (int i = 0; i < size; i++) {
            String objectName = in.readUTF();
            params.add(objectName);
            String objectType = in.readUTF();
            params.add(objectType);
            String filename = in.readUTF();
            params.add(filename);
            names.add(new String[]{objectName, objectType, filename});
        }
        SAssignmentRepository sar = m_serverEngine.getAssignmentRepository();
        SPolicyRepository spr = m_serverEngine.getPolicyRepository();
        String result = "";
        AsnDbUpdate adu = new AsnDbUpdate();

        for (String[] arr : names) {
            String objectName = arr[0]; // without type
            String objectType = arr[1];
            String newPolicyNameToDeploy = arr[2];
            char isOK = 'T';

            // File operations
            String fileNameFull = spr.getFilename(objectName);
            GroupTreeObjectLast gtol = spr.getPolicyTree().findElement(objectName, objectType);
            if (gtol != null) {
                if (!UserManager.getInstance().checkPolicy(m_login, PGEntityAction.MODIFY, gtol.getName(), gtol.getType())) {
                    out.writeUTF("You are not allowed to change this object!");
                    out.writeUTF("F");
                    return;
                }

                // Check and delete any Links
                List<GroupTreeObjectLast> al = sar.getAsnTree().findLinksByName(gtol.getPath());
                RTLogger.print(3, "" + al);
                Iterator<GroupTreeObjectLast> it2 = al.iterator();
                boolean isSARchanged = (it2.hasNext() == true);
                while (it2.hasNext()) {
                    GroupTreeObjectLast gtollink = it2.next();

                    // delete these links
                    gtollink.getParent().removeElement(gtollink);
                }
                if (isSARchanged == true) {
                    sar.saveTree();
                }
                result = "Policy deleted and will be undeployed from all agents";
                if (!"".equals(newPolicyNameToDeploy)) {
                    // patch Audit -- RENAME
                    ServerEngine.getInstance().getAuditLog().logRename(m_login,
                            objectName + "." + objectType,
                            newPolicyNameToDeploy + "." + objectType
                    );
                } else {
                    // patch Audit -- DELETE
                    ServerEngine.getInstance().getAuditLog().logDelete(m_login,
                            objectName + "." + objectType
                    );
                }

            } else {
                result = "Policy does not exist";
            }

            List<String> agentsImpacted = sar.deleteAssignment(adu, m_login, objectName, objectType, false);

            // In case the deleted policy needs to be removed from KnownMonitor or KnownMessagePolicy
            if (objectType.equals("mon")) {
                spr.removeFromKnownMonitors(objectName, false);
            } else if (objectType.equals("msg")) {
                spr.removeFromKnownMsgPolicies(objectName, false);
            }

            // After a policy is deleted, deploy the new policy name to the impacted agents
            if (!"".equals(newPolicyNameToDeploy)) {
                for (String agentID : agentsImpacted) {
                    sar.addAssignment(adu, agentID, newPolicyNameToDeploy, m_login, objectType, true);
                }
            }

            if (newPolicyNameToDeploy.length() > 0 && !objectName.equals(newPolicyNameToDeploy)) {
                // rename the version history files on the server too
                _renameHistory(objectName + "." + objectType + ".xml.", newPolicyNameToDeploy + "." + objectType + ".xml.");
            }

            // Move file into a backup folder, then make sure it is gone
            File f = new File(SPolicyRepository.getPolicyDir() + File.separator + fileNameFull);
            com.britevio.server.utils.BkpFile.move(f);

            if (f.exists()) {
                if (!f.delete()) {
                    result = "Can't delete file (1): " + fileNameFull;
                    RTLogger.print(5, result);
                    isOK = 'F';
                }
            }
            result += isOK;
        }

        spr.saveTree();
        adu.saveDB(m_serverEngine);

        // trigger updates
        m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
        m_serverEngine.getAssignmentRepository().triggerDelayed(adu.getAllAssignmentIDs());

        m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
        m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNED");

        out.writeUTF(result);
        out.writeUTF("T");

        for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {

            if (ssc.getScenario() <= 1) { // works only in scenario 0 || 1

                ServerClient sc = ssc.getServerClient();
                sc.start("DELETEPOLICY", null, params.toArray(new String[0]));
            }
        }
    }

    private void processUpdatePolicy(SDataOutputStream out, SDataInputStream in, boolean forceVersion) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        String filename = in.readUTF();
        String treePath = in.readUTF();
        in.readLong();

        File temp = new File(filename + System.currentTimeMillis() + ".tmp");
        SPolicyRepository policyRepository = m_serverEngine.getPolicyRepository();
        if (objectType.equals("mon")) {
            Policy p;
            String result = "Unexpected Exception";
            char isOK = 'T';
            try {
                in.readFile(temp.getCanonicalPath());
                p = null;
                try {
                    p = policyRepository.getPolicyFactory().initPolicy(temp);
                } catch (PolicyParsingException pe) {
                }

                if (p == null) {
                    result = "Error during init of uploaded policy. " + temp;
                    isOK = 'F';
                } else {

                    if (UserManager.getInstance().checkPolicy(m_login, PGEntityAction.MODIFY, p.getName(), objectType)) {

                        // ignore any incoming filename -- force save in policyDir
                        filename = p.getName() + ".mon.xml";
                        Policy old = policyRepository.getMonitorPolicy(objectName);
                        if (old == null) {
                            result = "Successfuly created a new Monitor Policy. " + p.getName();
                            policyRepository.createMonitorPolicy(p, filename, treePath);

                            //cleanup possible stale versions of policy file
                            deleteOldVersions(filename);

                            //push it out to slaves
                            pushPolicyToProxies(objectName, objectType, filename, treePath);

                            // patch Audit -- CREATE
                            ServerEngine.getInstance().getAuditLog().logCreate(m_login, treePath + "/" + p.getName());

                            m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
                        } else {
                            if (!(forceVersion == true) && PolicyFactory.getVersionAsInt(p.getVersion()) <= PolicyFactory.getVersionAsInt(old.getVersion())) {
                                result = "Version of the policy conflicts with actual: " + p.getName();
                                isOK = 'F';
                            } else {
                                result = "Monitor Policy was successfuly updated. " + p.getName();
                                policyRepository.createMonitorPolicy(p, filename, treePath);

                                //push it out to slaves
                                pushPolicyToProxies(objectName, objectType, filename, treePath);

                                // patch Audit -- MODIFY
                                ServerEngine.getInstance().getAuditLog().logModify(m_login, treePath + "/" + p.getName(), p.getVersion());
                            }
                        }
                    } else {
                        throw new RuntimeException("You are not allowed to change this object!");
                    }
                }
                RTLogger.print(3, result);
            } catch (Throwable e) {
                result = e.getMessage();
                RTLogger.print(3, "Error processing incoming file", e);
                isOK = 'F';
            } finally {
                try {
                    Files.deleteIfExists(temp.toPath());
                } catch (IOException e) {
                    RTLogger.print(5, "error delete temp file: " + temp.getName(), e);
                }

                out.writeUTF(result);
                out.writeUTF("" + isOK);
            }

        } else if (objectType.equals("msg")) {
            MsgPolicy p = null;
            String result = "Unexpected Exception";
            char isOK = 'T';
            try {
                in.readFile(temp.getCanonicalPath());
                try {
                    p = policyRepository.getPolicyFactory().initMsgPolicy(temp);
                } catch (PolicyParsingException pe) {
                }
                if (p == null) {
                    result = "Error during init of uploaded policy: " + objectName;
                    isOK = 'F';
                } else {

                    if (UserManager.getInstance().checkPolicy(m_login, PGEntityAction.MODIFY, p.getName(), objectType)) {
                        // ignore any incoming filename -- force save in policyDir
                        filename = p.getName() + ".msg.xml";
                        MsgPolicy old = policyRepository.getMessagePolicy(objectName);
                        if (old == null) {
                            result = "Successfuly created a new Message Policy. " + p.getName();
                            policyRepository.createMessagePolicy(p, filename, treePath);

                            //cleanup possible stale versions of policy file
                            deleteOldVersions(filename);

                            //push it out to slaves
                            pushPolicyToProxies(objectName, objectType, filename, treePath);

                            // patch Audit -- CREATE
                            ServerEngine.getInstance().getAuditLog().logCreate(m_login, treePath + "/" + p.getName());

                            m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
                        } else {
                            if (!(forceVersion == true) && PolicyFactory.getVersionAsInt(p.getVersion()) <= PolicyFactory.getVersionAsInt(old.getVersion())) {
                                result = "Version of the policy conflicts with actual: " + p.getName();
                                isOK = 'F';
                            } else {
                                result = "Message Policy was successfuly updated. " + p.getName();
                                policyRepository.createMessagePolicy(p, filename, treePath);

                                //push it out to slaves
                                pushPolicyToProxies(objectName, objectType, filename, treePath);

                                // patch Audit -- MODIFY
                                ServerEngine.getInstance().getAuditLog().logModify(m_login, treePath + "/" + p.getName(), p.getVersion());
                            }
                        }
                    } else {
                        throw new RuntimeException("You are not allowed to change this object!");
                    }
                }
                RTLogger.print(3, result);
            } catch (Throwable e) {
                result = e.getMessage();
                RTLogger.print(3, "Error processing incoming file", e);
                isOK = 'F';
            } finally {
                try {
                    Files.deleteIfExists(temp.toPath());
                } catch (IOException e) {
                    RTLogger.print(5, "error delete temp file: " + temp.getName(), e);
                }

                out.writeUTF(result);
                out.writeUTF("" + isOK);
            }
        }
    }

    private void pushPolicyToProxies(String objectName, String objectType, String filename, String treePath) {
        for (com.britevio.server.SlaveServerCard ssc : m_serverEngine.getSlaves()) {

            if (ssc.getScenario() <= 1) {
                ssc.getServerClient().start("UPDATEPOLICY_FORCE", null, new String[]{objectName, objectType, SPolicyRepository.getPolicyDir() + "/" + filename, treePath});
            }
        }
    }

    private void deleteOldVersions(String filename) {
        String policyFile = filename;
        File dir_policies = new File(SPolicyRepository.getPolicyDir());
        try {
            File[] oldVersions = dir_policies.listFiles((dir, name) -> name.startsWith(policyFile) && !name.equalsIgnoreCase(policyFile));
            if (oldVersions != null) {
                for (File oldVersion : oldVersions) {
                    try {
                        Files.deleteIfExists(oldVersion.toPath());
                    } catch (Throwable e) {
                        RTLogger.print(3, "Can't delete old version file: " + oldVersion.getName());
                    }
                }
            }
        } catch (Throwable e1) {
            RTLogger.print(1, "Policy directory is not accessible");
        }
    }

    private void processGetFile(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        if (objectType.equals("mon") || objectType.equals("msg")) {
            String filename = m_serverEngine.getPolicyRepository().getFilename(objectName);
            if (filename == null) {
                out.writeUTF("NoFileFound_for_" + objectName);
                out.writeLong(0L);
                out.writeUTF("F");
                return;
            }
            File dir_policies = new File(SPolicyRepository.getPolicyDir());
            File file_policy = new File(dir_policies, filename);
            sendFile(out, file_policy);
        } else if (objectType.equals("file")) {
            if (objectName.equals("boom_packages.xml")) {
                File xml = m_serverEngine.getBinariesRepository().getXmlFile(true);
                sendFile(out, xml);
            } else if (objectName.startsWith("srv/")) { // files from SERVER
                if (objectName.equalsIgnoreCase(com.britevio.server.NodeGroupRepository.getInstance().getNodeGroupXMLFile())) { // agentgroups was requested
                    // build XML and send it over as a file (without actual file existing on server)

                    // removing selections and groups not assigned to this user
                    GroupTreeObject tree4User = UserManager.getInstance().getNodeGroups(m_login);
                    XMLTree xt = new XMLTree();
                    Document d = xt.getXML(tree4User); // getting XML obj from tree
                    String res = XMLFactory.writeXml(d);    // saving XML obj to string
                    sendStringAsFile(out, res, "nodeGroups.xml");
                } else if (objectName.startsWith("srv/services/")) {
                    File srvDir = new File("srv");
                    String roleID = m_userRole.getID();
                    String filePath = objectName.replace("/services/", "/services/" + roleID + "/");
                    File nf = new File(filePath);
                    // non-administrators get the role-specific copy if one exists
                    if (!nf.exists() || !isInsideDir(srvDir, nf) || m_userRole.getName().equalsIgnoreCase("Administrator")) {
                        File file = new File(objectName);
                        sendFile(out, isInsideDir(srvDir, file) ? file : null);
                    } else {
                        sendFile(out, nf);
                    }
                } else {
                    File file = new File(objectName);
                    sendFile(out, isInsideDir(new File("srv"), file) ? file : null);
                }
                // files from AGENT
            } else {
                final String filePath = "./srv/packages" + objectName;
                File ff = new File(filePath);
                boolean inPackages = isInsideDir(new File("./srv/packages"), ff);
                if (inPackages && "/SNMP/snmp/users.asf".equalsIgnoreCase(objectName) && ff.exists() && ff.length() == 0) {
                    try (FileWriter fw = new FileWriter(ff)) {
                        fw.write("[\n]");
                    } catch (Throwable ex) {
                    }
                }
                out.writeUTF(filePath);
                if (inPackages && ff.canRead()) {
                    out.writeLong(ff.length());
                    if (ff.length() > 0) {
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            out.writeFile(fis);
                        }
                    }
                } else {
                    out.writeLong(-1);
                }
            }
        } else if (objectType.startsWith("mon") || objectType.startsWith("msg")) {
            // In case the desired version is going to be viewed
            String filename = SPolicyRepository.getPolicyDir() + File.separator + objectName + "." + objectType;
            File versionOfPolicy = new File(filename);
            sendFile(out, isInsideDir(new File(SPolicyRepository.getPolicyDir()), versionOfPolicy) ? versionOfPolicy : null);
        } else {
            out.writeUTF("NoFileFound_for_" + objectName);
            out.writeLong(0L);
            out.writeUTF("F");
            return;
        }
        out.writeUTF("T");
    }

    /**
     * processes a 'getBinaryPackage' request, which means the client wants to
     * get a ZIP file of a package. The ZIP file is created on demand and
     * deleted after it was sent.
     */
    private void processGetBinaryPackage(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {

        String binPkgName = in.readUTF();

        String strOUT = binPkgName;
        String result = "T";
        java.io.File tmpZip = null;

        try {
            try {
                tmpZip = m_serverEngine.getBinariesRepository().zipPackage(binPkgName);
            } catch (Throwable e) {
                result = "F";
                strOUT = e.getMessage();
            }

            out.writeUTF(result);
            out.writeUTF(strOUT);

            if (result.equals("T")) {
                try {

                    sendFile(out, tmpZip);

                } catch (Throwable e) {
                }
            }
        } finally {
            if (tmpZip != null) {
                try {
                    Files.deleteIfExists(tmpZip.toPath());
                } catch (IOException e) {
                    RTLogger.print(5, "error delete temp file: " + tmpZip.getName(), e);
                }
            }
        }
    }

    private void processGetFileSlave(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        String slaveServer = in.readUTF();
        com.britevio.server.SlaveServerCard ssc = m_serverEngine.getSlave(slaveServer);
        if (ssc == null) {
            for (SlaveServerCard sscN : m_serverEngine.getSlaves()) {
                if (sscN.isMasterOfSlave(slaveServer)) {
                    ServerClient sc = sscN.getServerClientStandAlone();
                    if (sc.run("GETFILE_SLAVE", null, new String[]{objectName, objectType, slaveServer, sscN.getSlaveDir()})) {
                        Object res = sc.getResultObject();
                        if (res instanceof File) {
                            sendFile(out, (File) res);
                            out.writeUTF("T");
                            return;
                        }
                    }
                    // only the first master of the slave is asked
                    break;
                }
            }
        } else {
            ServerClient sc = ssc.getServerClientStandAlone();
            if (sc.run("GETFILE", null, new String[]{objectName, objectType, ssc.getSlaveDir()})) {
                Object res = sc.getResultObject();
                if (res instanceof File) {
                    sendFile(out, (File) res);
                    out.writeUTF("T");
                    return;
                }
            }
        }
        out.writeUTF("NoFileFound_for_" + objectName);
        out.writeLong(0L);
        out.writeUTF("F");
    }

    private static boolean isInsideDir(File base, File file) throws java.io.IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private void sendFile(SDataOutputStream out, File file) throws java.io.IOException {
        if (file == null) {
            file = new File("FileNotExist");
        }
        out.writeUTF(file.getName());
        if (file.exists() && file.canRead()) {
            out.writeLong(file.length());
            try (FileInputStream fis = new FileInputStream(file)) {
                out.writeFile(fis);
            }
        } else {
            out.writeLong(-1L);
        }
    }

    /**
     * writes the String content to the output stream in the same form as a
     * file is sent
     *
     * @param out DataOutputStream to write the res as file
     * @param content String of given res
     * @param filename filename to got to DataOutputStream
     */
    private void sendStringAsFile(SDataOutputStream out, String content, String filename) throws java.io.IOException {

        if (content == null) {
            filename = "FileNotExist";
        }

        out.writeUTF(filename);

        if (content == null) {
            out.writeLong(-1L);
        } else {
            out.writeLong(content.getBytes().length);
            out.writeBytes(content.getBytes());
        }
    }

    private void processGetVersions(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        if (objectType.equals("mon") || objectType.equals("msg")) {
            String firstPart = objectName + "." + objectType + ".xml.";
            File dir_policies = new File(SPolicyRepository.getPolicyDir());
            String[] names = dir_policies.list((dir, name) -> name.startsWith(firstPart));
            if (names != null) {
                out.writeInt(names.length);
                for (String name : names) {
                    out.writeUTF(name.replace(firstPart, ""));
                }
            } else {
                out.writeInt(0);
            }
        }
        out.writeUTF("T");
    }

    private void processGetVersions2(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        final String directory = in.readUTF(); //folder path where backup versions are stored
        final String prefix = in.readUTF(); // pattern for getting versions for a paticular service
        try {
            final File dir = new File(directory);
            if (dir.exists() && dir.isDirectory()) {
                String[] names = dir.list((dir1, name) -> name.startsWith(prefix));
                if (names != null) {
                    out.writeInt(names.length);
                    for (String name : names) {
                        out.writeUTF(name.replace(prefix, ""));
                    }
                } else {
                    out.writeInt(0);
                }
                out.writeUTF("T");
            } else {
                out.writeInt(-1);
                out.writeUTF("Directory not found");
            }
        } catch (Throwable e) {
            out.writeInt(-2);
            out.writeUTF("Error: " + e.getMessage());
        }
    }

}
