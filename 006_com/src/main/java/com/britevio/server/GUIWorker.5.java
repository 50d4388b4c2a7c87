package com.britevio.server;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Condition;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.StrUtils;
import com.britevio.shared.utils.ZIP;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GUIWorker extends CMDS implements Runnable {
    private final ServerEngine m_serverEngine;
    private String m_login;

    /**
     * Static, so the lock is shared across all GUIWorker instances.
     */
    private static final Object m_nodeGroupLock = new Object();

    private void processGetAgentVersions(final SDataOutputStream out) throws Exception {
        final StringBuilder sb = new StringBuilder();
        for (final String id : m_serverEngine.getAgentRepository().getAgentCards()
                .keySet()) {
            final AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(id, true);
            if (ac != null) {
                final AgentInventoryCard aci = ac.getAgentInventoryCard();
                if (aci.isDiscovered()) {
                    // Entry format is id, version and '|' with no separator between id and
                    // version; undiscovered agents with port 0 get "-" in place of the version,
                    // other undiscovered agents are left out.
                    sb.append(id)
                            .append(aci.getAttribute(AgentInventoryCard.getPath("VERSION")))
                            .append('|');
                } else {
                    if (ac.getAgentPort() == 0) // not started-not discovered
                    {
                        sb.append(id).append("-").append('|');
                    }
                }
            }
        }

        for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
            final ServerClientQ serverClient = ssc.getServerClient();
            if (serverClient.isOnline()) {
                serverClient.start("GET_AGENT_VERSIONS", null, new String[]{});
                // Blocks this worker until the slave request ends, polling every 100 ms; only
                // slaves reported online are asked.
                while (!serverClient.isFinished()) {
                    sleep(100);
                }
                if (serverClient.isSuccess()) {
                    sb.append(ssc.getAgentVersions());
                }
            }
        }

        out.writeUTF(sb.toString());
        out.writeUTF("T");

    }

    private void processUpdateIndication(final SDataOutputStream out,
            final SDataInputStream in) throws IOException {
        final List<SEventFwd> list = new LinkedList<>();
        while (in.readBoolean()) {
            final SEventFwd sef = new SEventFwd();
            sef.readSv2(in);
            list.add(sef);
        }
        // The acknowledgement is written before the events are applied, so the client's reply does
        // not depend on routing or forwarding.
        out.writeUTF("T");
        if (list.size() > 0) {
            m_serverEngine.getEventsRouter().updateEventsManual(list, m_login);
            for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                // Only scenario 2 slaves get the manual update, and the request is started without
                // waiting for it to finish.
                if (ssc.getScenario() == 2) {
                    ssc.getServerClient().start("UPDATE_INDICATION", null, list
                            .toArray(new SEventFwd[0]));
                }
            }
        }
    }

    private void processGetUIProfile(final SDataOutputStream out) throws IOException {
        final UserRole role = UserManager.getInstance().getRoleForUser(m_login);
        final String roleID = role.getID();
        File file = new File("srv/profiles/" + roleID + ".xml");
        // Administrators are pointed at a path that is not expected to exist, so the trailer below
        // reports "F" for them.
        if (role.getName().equalsIgnoreCase("Administrator")) {
            file = new File("srv/profiles/notexistingFile.f1112");
        }
        sendFile(out, file);
        // The trailer tells the client whether the file it just received was a real profile.
        if (file.exists()) {
            out.writeUTF("T");
        } else {
            out.writeUTF("F");
        }
    }

    /**
     * Checks GUI update.
     *
     * @param out the out
     * @param in  the in
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void processAnyUpdate(final SDataOutputStream out, final SDataInputStream in)
            throws IOException {
        final int uiversion = in.readInt();
        String msg = "";
        // Clients below 220 only get the outdated notice; the update check runs only for newer
        // clients. An empty message means no update.
        if (uiversion < 220) {
            msg = "You current version of the UI Client is outdated.\nPlease download the latest package from the server!\nhttp://"
                    + m_serverEngine.getServerProps().getHostname() + ":"
                    + m_serverEngine.getServerProps().getHTTPPort() + "/deploy/";
        } else {
            m_serverEngine.checkGUIUpdate();
            // checkGUIUpdate runs first so the best-fit version compared here is current.
            if (m_serverEngine.getUIVersionBestFit() > uiversion) {
                msg = "New UI Client version " + getUIVersionAsString(m_serverEngine
                        .getUIVersionBestFit())
                        + " is available.\nUse menu: \"Help\" -> \"About BOOM\" for update.";
            }
        }
        out.writeUTF(msg);
    }

    /**
     * Gets the uI version as string.
     *
     * @param version the version
     * @return the uI version as string
     */
    private String getUIVersionAsString(final int version) {
        // Versions are encoded as major*100000 + minor*1000 + rest. For example 230512 gives major
        // 2, 230512 - 200000 = 30512, 30512 / 1000 = 30, so "2.30"; the last three digits are
        // dropped.
        final int nmajor = version / 100000;
        int nminor = version - nmajor * 100000;
        nminor = nminor / 1000;
        final String res = nmajor + "." + nminor;
        return res;
    }

    /**
     * Sends the zipped MIB directory
     *
     * @param out the out
     */
    private void processGetMIBS(final SDataOutputStream out)
            throws IOException {
        final File mibsDir = new File("srv/mibs");
        // A missing MIB directory is signalled by length -1 followed by "F".
        if (!mibsDir.exists() || !mibsDir.isDirectory()) {
            out.writeInt(-1);
            out.writeUTF("F");
            return;
        }
        final File tmpZip = new File("mibs" + System.currentTimeMillis() + ".zip");
        try {
            Files.createFile(tmpZip.toPath());
            final ZIP zip = new ZIP();
            zip.zipDir(mibsDir.getCanonicalPath(), tmpZip.getCanonicalPath());
            try (FileInputStream fis = new FileInputStream(tmpZip)) {
                out.writeFile(fis);
                out.writeUTF("T");
            } catch (final Throwable th) {
                // read error
                out.writeUTF("F");
            }
        } finally {
            try {
                // The temp zip is removed on every path, including a failed zip or send.
                Files.deleteIfExists(tmpZip.toPath());
            } catch (final IOException ignored) {
                RTLogger.print(5, "can't delete temp file: " + tmpZip.getName());
            }

        }
    }

    /**
     * Gets the Master Update commit from GUI
     *
     * @param out the out
     * @param in  the in
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void processMasterUpdate(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        final String action = in.readUTF();

        // read the file
        final File tmp =
                new File("tmp" + System.currentTimeMillis() + ".zip"); // temporary zip file
        if (!tmp.createNewFile()) {
            RTLogger.print(1, "Master Update Error. Can't create an empty tmp file.");
            // The client has already started sending the zip, so its bytes must still be drained
            // or the next read on this stream would start mid-file.
            in.readFileToNULL("tmp");
            out.writeUTF("F");
            return;
        }
        final String filepath = tmp.getCanonicalPath();
        in.readFile(filepath);
        final ZIP zip = new ZIP();
        try {
            if (action.equalsIgnoreCase("BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final List<String> filesUnzipped = zip.unzip(filepath, "./srv/packages");
                    zip.deleteFilesExcept(filesUnzipped, "./srv/packages");
                    ServerEngine.getInstance().getBinariesRepository().getXmlFile(true);
                }
            } else if (action.startsWith("UPD_BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final List<String> filesUnzipped = zip.unzip(filepath, "./srv/packages");
                    final StrUtils su = new StrUtils();
                    // The first token of the quoted list is the action word itself, so package
                    // names start at index 1.
                    final String arr[] = su.processQuoted(action);
                    for (int i = 1; i < arr.length; i++) {
                        final String pkgname = su.removeQuotes(arr[i]);
                        if (!isInsideDir(bin, pkgname)) {
                            RTLogger.print(2, "Master Update: invalid package name: " + pkgname);
                            continue;
                        }
                        // Deletion is limited to each named package directory, so packages not
                        // listed keep their existing files.
                        zip.deleteFilesExcept(filesUnzipped, "./srv/packages/" + pkgname);
                    }
                    ServerEngine.getInstance().getBinariesRepository().getXmlFile(true);
                }
            } else if (action.equalsIgnoreCase("POLICIES_AND_ASSIGNMENTS")) {
                final List<String> filesUnzipped = zip.unzip(filepath, "./srv/policies");
                // The masks are added after unzipping and before the delete pass, so server-local
                // *.fgf.xml and *.fwd.xml files survive even when the upload lacks them.
                zip.addExceptionMask("*.fgf.xml"); // keep FGF groups -always on server
                zip.addExceptionMask("*.fwd.xml"); // keep destination groups -always on server
                zip.deleteFilesExcept(filesUnzipped, "./srv/policies");
                // now inform all that we have an update
                m_serverEngine.getPolicyRepository().init();
                ServerEngine.getInstance().getAssignmentRepository().init();
                m_serverEngine.getForwardManager().reinit();
            } else if (action.equalsIgnoreCase("ASSIGNMENTS")) {
                FileUtils.copyFile(tmp, new File(m_serverEngine.getAssignmentRepository().getAssignmentGroupsFile()));
                ServerEngine.getInstance().getAssignmentRepository().init();
            } else if (action.equalsIgnoreCase("NODEGROUPS")) {
                // The lock is static, so node group reloads from all GUI workers run one at a
                // time; cache clearing and notification happen after it is released.
                synchronized (m_nodeGroupLock) {
                    NodeGroupRepository.getInstance().loadFile(tmp.getAbsolutePath());
                }
                // now inform all that we have an update
                m_serverEngine.getForwardManager().cleanNodeGroupCache();
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
            } else if (action.equalsIgnoreCase("POLICIES")) {
                FileUtils.copyFile(tmp, new File(SPolicyRepository.getPolicyGroupsFile()));
                // now inform all that we have an update
                m_serverEngine.getPolicyRepository().init();
            } else {
                // An unknown action ends up in the catch below and is answered with "F"; the temp
                // file is still removed.
                throw new RuntimeException("unknown action: " + action);
            }

            // "T" is also sent when the packages directory is missing and nothing was unpacked.
            out.writeUTF("T");
        } catch (final Throwable e) {
            RTLogger.print(2, "Update from master failed", e);
            out.writeUTF("F");
        } finally {
            // remove temporary tmp.zip
            try {
                Files.deleteIfExists(tmp.toPath());
            } catch (final Throwable ignored) {
                RTLogger.print(5, "error deleting temp file: " + tmp.getName());
            }
        }
    }

    /**
     * Appending the separator makes a sibling such as "packages2" fail the prefix test. A name
     * that resolves to the base itself ("" or ".") also fails, because its canonical path lacks
     * the trailing separator. With base /x/srv/packages, "a" gives /x/srv/packages/a (true) and
     * "../etc" gives /x/srv/etc (false).
     */
    private static boolean isInsideDir(final File baseDir, final String name) throws IOException {
        final String base = baseDir.getCanonicalPath() + File.separator;
        return new File(baseDir, name).getCanonicalPath().startsWith(base);
    }

    private void processMasterUpdateTrigger(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        final String action = in.readUTF();
        final File tmp = new File("tmp" + System.currentTimeMillis() + ".zip");
        Files.createFile(tmp.toPath());
        final String slaves = in.readUTF();
        final ZIP zip = new ZIP();
        final String zipFile = tmp.getCanonicalPath();
        final List<ServerClient> runningClients = new ArrayList<>();
        try {
            // An action matching no branch leaves the empty temp file, which is still pushed to
            // the slaves.
            if (action.equalsIgnoreCase("BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final File files[] = bin.listFiles();
                    final List<String> directories = new LinkedList<>();
                    if (files != null) {
                        for (final File file : files) {
                            if (file.isDirectory()) {
                                directories.add(file.getName());
                            }
                        }
                    }
                    zip.zipDir("./srv/packages", directories, zipFile);
                }
            } else if (action.equalsIgnoreCase("POLICIES_AND_ASSIGNMENTS")) {
                zip.addExceptionMask("*.fgf.xml"); // FGF groups -always on server
                zip.addExceptionMask("*.fwd.xml"); // destination groups -always on server
                zip.zipDir("./srv/policies", zipFile);
            } else if (action.startsWith("UPD_BINARIES")) {
                final StrUtils su = new StrUtils();
                final String arr[] = su.processQuoted(action);
                final List<String> dirsToPush = new LinkedList<>();
                final File pkgDir = new File("./srv/packages");
                for (int i = 1; i < arr.length; i++) {
                    final String pkgname = su.removeQuotes(arr[i]);
                    if (isInsideDir(pkgDir, pkgname)) {
                        dirsToPush.add(pkgname);
                    }
                }
                // Names that would resolve outside the packages directory are silently left out of
                // the zip.
                zip.zipDir("./srv/packages", dirsToPush, zipFile);
            }

            if (slaves.equals("*")) {
                for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                    // Only slaves with scenario 1 or lower, or exactly 8, receive pushed updates;
                    // "*" means every such slave.
                    if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                        continue;
                    }
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            } else {
                final SlaveServerCard ssc = m_serverEngine.getSlave(slaves);
                if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                    // not pushed to this slave
                } else {
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            }

            // The reply is sent before waiting for the slaves, so the client does not wait for the
            // push to complete.
            out.writeUTF("T");
        } catch (final Throwable th) {
            out.writeUTF("F");
            return;
        } finally {
            try {
                // The zip path was handed to the slave clients, so the temp file must outlive
                // them: this waits up to 1500 rounds of 500 ms (750 s) for all to finish before
                // deleting it.
                for (int max = 0; runningClients.size() > 0 && max < 1500; max++) {
                    final Iterator<ServerClient> it = runningClients.iterator();
                    while (it.hasNext()) {
                        final ServerClient sc = it.next();
                        if (sc.isFinished()) {
                            it.remove();
                        }
                    }
                    sleep(500);
                }
                try {
                    Files.deleteIfExists(tmp.toPath());
                } catch (final Throwable ignored) {
                    RTLogger.print(5, "error deleting temp file: " + tmp.getName());
                }
            } catch (final Throwable ignored) {
            }
        }
    }

    private void processMasterUpdateTriggerSync(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        boolean isOK = true;
        final StringBuilder sb = new StringBuilder();
        final String action = in.readUTF();
        final File tmp = new File("tmp" + System.currentTimeMillis() + ".zip");
        if (!tmp.createNewFile()) {
            out.writeUTF("Master Trigger Update failed to create an empty temp file.");
            out.writeUTF("F");
            return;
        }
        final String slaves = in.readUTF();
        final ZIP zip = new ZIP();
        final String zipFile = tmp.getCanonicalPath();
        final List<ServerClient> runningClients = new ArrayList<>();
        try {
            if (action.equalsIgnoreCase("BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final List<String> directories = new LinkedList<>();
                    final File files[] = bin.listFiles();
                    if (files != null) {
                        for (final File file : files) {
                            if (file.isDirectory()) {
                                directories.add(file.getName());
                            }
                        }
                    }
                    zip.zipDir("./srv/packages", directories, zipFile);
                }
            } else if (action.equalsIgnoreCase("POLICIES_AND_ASSIGNMENTS")) {
                zip.addExceptionMask("*.fgf.xml"); // FGF groups -always on server
                zip.addExceptionMask("*.fwd.xml"); // destination groups -always on server
                zip.zipDir("./srv/policies", zipFile);
            } else if (action.startsWith("UPD_BINARIES")) {
                final StrUtils su = new StrUtils();
                final String arr[] = su.processQuoted(action);
                final List<String> dirsToPush = new LinkedList<>();
                final File pkgDir = new File("./srv/packages");
                for (int i = 1; i < arr.length; i++) {
                    final String pkgname = su.removeQuotes(arr[i]);
                    if (isInsideDir(pkgDir, pkgname)) {
                        dirsToPush.add(pkgname);
                    }
                }
                zip.zipDir("./srv/packages", dirsToPush, zipFile);
            }
            if (slaves.equals("*")) {
                for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                    if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                        continue;
                    }
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            } else {
                final SlaveServerCard ssc = m_serverEngine.getSlave(slaves);
                if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                    // not pushed to this slave
                } else {
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            }
        } catch (final Throwable th) {
            isOK = false;
        } finally {
            try {
                // Waits up to 1500 rounds of 1000 ms (25 minutes); slaves still running after that
                // are missing from the report.
                for (int max = 0; runningClients.size() > 0 && max < 1500; max++) {
                    final Iterator<ServerClient> it = runningClients.iterator();
                    while (it.hasNext()) {
                        final ServerClient sc = it.next();
                        if (sc.isFinished()) {
                            it.remove();
                            // A line is added to the report as each slave finishes, in finish
                            // order.
                            sb.append("Slave: ").append(sc.m_hostname);
                            sb.append(' ');
                            if (sc.isOKFinished) {
                                sb.append("update status: OK");
                            } else {
                                sb.append("update status: FAILED ");
                                if (sc.m_result instanceof String) {
                                    sb.append('{').append(sc.m_result).append('}');
                                }
                            }
                            sb.append('\n');
                        }
                    }
                    sleep(1000);
                }
            } catch (final Throwable th) {
                RTLogger.print(6, "", th);
            }
            try {
                Files.deleteIfExists(tmp.toPath());
            } catch (final Throwable ignored) {
                RTLogger.print(5, "error deleting temp file: " + tmp.getName());
            }
            try {
                // Report and status are written after the wait, so the client blocks until all
                // pushes end or the wait runs out.
                out.writeUTF(sb.toString());
                // "F" only means building the zip or starting a push failed; failed slaves are
                // reported in the text and still yield "T".
                if (isOK) {
                    out.writeUTF("T");
                } else {
                    out.writeUTF("F");
                }
            } catch (final Throwable th) {
                RTLogger.print(6, "", th);
            }
        }
    }

    private void processGetPolicyDetails(final SDataOutputStream out) throws IOException {
        final ArrayList<String> res = new ArrayList<>();
        final SPolicyRepository spr = m_serverEngine.getPolicyRepository();
        Set<String> monpolicies = spr.getMonitorPolicyList();
        res.ensureCapacity(monpolicies.size());
        for (final String name : monpolicies) {
            final Policy p = spr.getMonitorPolicy(name);
            // TreeSet sorts the names and drops duplicates, so shared groups appear once.
            final Set<String> map_grp = new TreeSet<>();
            final Set<String> map_app = new TreeSet<>();
            final List<Condition> condList = p.getConditions().getConditionList();
            for (final Condition c : condList) {
                if (c.getSetGroup() != null && c.getSetGroup().length() > 0) {
                    map_grp.add(c.getSetGroup());
                } else {
                    // A condition without its own group falls back to the policy's group.
                    map_grp.add(p.getSetGroup());
                }
                if (c.getSetApplication() != null && c.getSetApplication().length() > 0) {
                    map_app.add(c.getSetApplication());
                } else {
                    map_app.add(p.getSetApplication());
                }
            }
            StringBuilder group = buildString(map_grp);
            // An empty string here falls back to the policy value, for example when the policy has
            // no conditions.
            if (group.length() == 0) {
                group.append(p.getSetGroup());
            }
            StringBuilder application = buildString(map_app);
            if (application.length() == 0) {
                application.append(p.getSetApplication());
            }
            // Record format: name►version►group►application►call type.
            res.add(p.getName() + "►" + p.getVersion() + "►" + group + "►" + application
                    + "►" + p.getCallType());
        }
        monpolicies = spr.getMessagePolicyList();
        res.ensureCapacity(res.size() + monpolicies.size());
        for (final String name : monpolicies) {
            final MsgPolicy mp = spr.getMessagePolicy(name);
            final Set<String> map_grp = new TreeSet<>();
            final Set<String> map_app = new TreeSet<>();
            final List<MsgCondition> condList = mp.getConditions().getConditionList();

            for (final MsgCondition mc : condList) {
                if (mc.getSetGroup() != null && mc.getSetGroup().length() > 0) {
                    map_grp.add(mc.getSetGroup());
                } else {
                    map_grp.add(mp.getSetGroup());
                }
                if (mc.getSetApplication() != null && mc.getSetApplication().length() > 0) {
                    map_app.add(mc.getSetApplication());
                } else {
                    map_app.add(mp.getSetApplication());
                }
            }
            StringBuilder group = buildString(map_grp);
            if (group.length() == 0) {
                group.append(mp.getSetGroup());
            }
            StringBuilder application = buildString(map_app);
            if (application.length() == 0) {
                application.append(mp.getSetApplication());
            }
            res.add(mp.getName() + "►" + mp.getVersion() + "►" + group + "►"
                    + application + "►" + mp.getCallType());
        }
        // The count comes first, followed by the monitor policy records and then the message
        // policy records.
        out.writeInt(res.size());
        for (final String re : res) {
            out.writeUTF(re);
        }
    }

}
