/*
 * Reads a semicolon-separated file of virtual agents from the job's working directory and creates
 * or updates agent cards in the server's agent repository, one line at a time. onInit, which
 * setJobConfig also reruns, resolves the input file and the ImportWithAgentID flag from the
 * PARAMETERS group and configures the job log. onGetData then walks the file, sending each line to
 * one of three paths: update by agent ID, create with the given ID, or match by host and ip. It
 * keeps running created, updated and failed counts in lastResult, which getLastRunResult reports.
 * Cards with a non-zero agent port count as real agents and are not overwritten, and after every
 * run all clients are sent a GETAGENTCARDS event.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.UUID;

// Imports virtual agents from a csv file (agentID;label;host;ip;[description]).
// Parameters: ImportFile (file name in working dir), ImportWithAgentID (match/create by agent ID).

public class VirtualAgentImport extends ServerJob {
    /**
     * Relative path, so java.io.File resolves it against the process working directory; it holds
     * both the input file and the job log files set up in initLogfile.
     */
    private final String workingdir = "srv/jobs/vagentsimport";
    /**
     * Null until onInit succeeds; onGetData dereferences it without a check, so onInit must have
     * run first.
     */
    public File virtualAgents = null;    // in workingdir
    // statuses
    String lastResult = "";
    /**
     * Set from the ImportWithAgentID check attribute; when that attribute is absent or not a
     * CheckAttribute, the field keeps its current value.
     */
    boolean isImportWithAgentID = false;
    private final SALogger saLogger = new SALogger();

    public VirtualAgentImport(JobConfig config) throws Exception {
        super(config);
    }

    @Override
    public boolean onInit() throws Exception {
        JobConfig jc = super.getJobConfig();
        // PARAMETERS and ImportFile are mandatory; a missing one, or an ImportFile that is not
        // text, throws, and setJobConfig turns that into InvalidConfig.
        Group paramGroups = jc.getConfig().getGroup("PARAMETERS");
        if (paramGroups == null) throw new Exception("Invalid config file. PARAMETERS section not found.");
        AbstractAttribute aa = paramGroups.getAttribute("ImportFile");
        if (aa == null) throw new Exception("Invalid config file. ImportFile attribute not found.");
        if (aa instanceof TextAttribute ta) {
            //try to create working directory
            File dir = new File(workingdir);
            // Failure to create the directory is only logged; initialisation still succeeds and
            // the missing file shows up as exist: false in the log line below.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    RTLogger.print(5, "Error creating dir: " + workingdir);
                }
            }
            // The configured value is a name inside the working directory, e.g. ImportFile =
            // agents.csv gives srv/jobs/vagentsimport/agents.csv.
            virtualAgents = new File(dir, ta.getValue());
            AbstractAttribute ab = paramGroups.getAttribute("ImportWithAgentID");
            if (ab instanceof CheckAttribute cab) {
                isImportWithAgentID = cab.getValue();
            }
            // Logger limits and directory are applied here, before the first saLogger.print below.
            initLogfile();
            StringBuilder sb = new StringBuilder();
            sb.append("Input file: ").append(virtualAgents.getAbsolutePath()).append(" exist: ").append(virtualAgents.exists());
            saLogger.print(1, sb);
            return true;
        } else {
            throw new Exception("Invalid config file. ImportFile attribute has wrong type.");
        }
    }

    /**
     * Always returns true; failures show up only in lastResult and the log. Lines starting with #
     * are skipped without being counted.
     */
    @Override
    public boolean onGetData() {
        StringBuilder sb = new StringBuilder();
        sb.append("Input file: ").append(virtualAgents.getAbsolutePath()).append(" exist: ").append(virtualAgents.exists());
        saLogger.print(1, sb);
        try (FileReader fr = new FileReader(virtualAgents);
             BufferedReader br = new BufferedReader(fr)) {
            StrUtils su = new StrUtils();
            String line;
            String[] arr;
            int countCreated = 0;
            int countUpdated = 0;
            int countFailed = 0;
            // File Format=agentID;label;host;ip;[description]
            while ((line = br.readLine()) != null) {
                if (line.startsWith("#")) continue;
                arr = su.split(line, ';');
                // Lines with fewer than four fields, e.g. "a;b" giving two, count as failed; the
                // fifth field is optional and any further fields are ignored.
                if (arr.length < 4) {
                    saLogger.print(1, "invalid line: " + line);
                    countFailed++;
                    setStatus(countCreated, countUpdated, countFailed);
                    continue;
                }
                AgentCard ac = null;
                String agentID = su.removeQuotesStrict(arr[0]);
                String label = su.removeQuotesStrict(arr[1]);
                String host = su.removeQuotesStrict(arr[2]);
                String ip = su.removeQuotesStrict(arr[3]);
                String description = null;
                if (arr.length > 4) {
                    description = su.removeQuotesStrict(arr[4]);
                }
                // With a null or empty agent ID the ID checks are skipped entirely and the line
                // goes straight to the host and ip match below.
                if (agentID != null && agentID.length() > 0) {
                    // check for valid agentID
                    try {
                        // Used only as a format check; an ID that does not parse is logged and
                        // replaced by an empty string before the repository lookup.
                        UUID.fromString(agentID);
                    } catch (Throwable e) {
                        saLogger.print(1, "invalid agent ID: " + agentID);
                        agentID = "";
                    }
                    // check for existing agent
                    ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID);
                    // A found card with a non-zero agent port is a real agent, so the line fails;
                    // a missing card fails only when ImportWithAgentID is off, otherwise creation
                    // is tried below.
                    if (ac != null) {
                        //check for virtual agent
                        if (ac.getAgentPort() != 0) {
                            saLogger.print(1, "Can not update real existing agent ID: " + agentID);
                            countFailed++;
                            continue;
                        }
                    } else if (!isImportWithAgentID) {
                        saLogger.print(1, "Can not find existing virtual agent with ID: " + agentID);
                        countFailed++;
                        continue;
                    }
                }
                //// we have variables ready
                //// agentID, label, host, ip and description could be NULL or ""

                //set common fields of AgentCard for virtual agent

                if (ac != null) {
                    // Update path for a card found by ID: it is put back in the repository map
                    // under its own ID, saved with single notification and audited as a modify.
                    setACfields(ac, label, host, ip, description);
                    ServerEngine.getInstance().getAgentRepository().getAgentCards().put(ac.getAgentID(), ac);
                    ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(ac);
                    saLogger.print(1, "updated AgentCard: " + ac);
                    ServerEngine.getInstance().getAuditLog().logModify(VirtualAgentImport.class.getName(), ac.toString());
                    countUpdated++;
                } else {
                    //create new virtual agent card
                    if (isImportWithAgentID && agentID != null && agentID.length() > 0) {
                        //check for conflicts by ID to prevent duplicate Key
                        AgentCard existingByID = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID);
                        // The ID is looked up again; when it is free, a new card is built with the
                        // file's ID and saved, otherwise an existing virtual card with that ID is
                        // updated in place.
                        if (existingByID == null) {
                            // create
                            ac = new AgentCard(agentID, host, ip, label, description);
                            ServerEngine.getInstance().getAgentRepository().getAgentCards().put(ac.getAgentID(), ac);
                            ServerEngine.getInstance().getAgentRepository().saveAgentCard(ac);
                            countCreated++;
                            saLogger.print(1, "created AgentCard: " + ac);
                            ServerEngine.getInstance().getAuditLog().logCreate(VirtualAgentImport.class.getName(), ac.toString());
                        } else {
                            // if real found => log and skip
                            if (existingByID.getAgentPort() != 0) {
                                // A real agent with this ID is only logged; the line is counted
                                // neither as updated nor as failed.
                                saLogger.print(1, "Can not update existing agent with ID: " + agentID + ". It's not a Virtual Agent!");
                            } else {
                                // update ac and save
                                setACfields(existingByID, label, host, ip, description);
                                ServerEngine.getInstance().getAgentRepository().getAgentCards().put(existingByID.getAgentID(), existingByID);
                                ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(existingByID);
                                saLogger.print(1, "updated AgentCard: " + existingByID);
                                ServerEngine.getInstance().getAuditLog().logModify(VirtualAgentImport.class.getName(), existingByID.toString());
                                countUpdated++;
                            }
                        }
                    } else {
                        // check by host and ip
                        AgentCard existingByHostAndIP = ServerEngine.getInstance().getAgentRepository().getAgentCardVirtual(host, ip);
                        // Without a usable ID, host and ip identify the card: whatever
                        // getAgentCardVirtual returns for them is updated, and if it returns null
                        // a new card is created.
                        if (existingByHostAndIP != null) {
                            // update and save

                            setACfields(existingByHostAndIP, label, host, ip, description);
                            ServerEngine.getInstance().getAgentRepository().getAgentCards().put(existingByHostAndIP.getAgentID(), existingByHostAndIP);
                            ServerEngine.getInstance().getAgentRepository().saveAgentCard_notifySingle(existingByHostAndIP);
                            saLogger.print(1, "updated AgentCard: " + existingByHostAndIP);
                            ServerEngine.getInstance().getAuditLog().logModify(VirtualAgentImport.class.getName(), existingByHostAndIP.toString());
                            countUpdated++;
                        } else {
                            //create new
                            ac = new AgentCard(host, ip, label, description);
                            // Cards created on this path go to the external host resolver instead
                            // of being put and saved here directly.
                            ServerEngine.getInstance().getExternalHostResolver().addExternalHost(ac, VirtualAgentImport.class.getName());
                            countCreated++;
                        }
                    }
                }

                // Refreshed per processed line so lastResult shows progress while the file is
                // still being read.
                setStatus(countCreated, countUpdated, countFailed);
            }
            // Also covers an empty file, which yields Created: 0 updated: 0 failed: 0.
            setStatus(countCreated, countUpdated, countFailed);
        } catch (Throwable e) {
            // Any error, including a missing input file, ends the loop, and the counts reached so
            // far are replaced by this error text.
            lastResult = "Error: " + e.getMessage() + " File:" + virtualAgents.getAbsolutePath();
        } finally {
            //send get all agents updated
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
        }
        return true;
    }

    @Override
    public boolean onStopRun() {
        saLogger.print(1, "job finished: SyncAgentJob\n");
        saLogger.getPrintStream(false).close();
        return true;
    }

    /**
     * Formats the running counts, e.g. 3, 1, 2 gives "Created: 3 updated: 1 failed: 2".
     */
    private void setStatus(int countCreated, int countUpdated, int countFailed) {
        lastResult = "Created: " + countCreated
                + " updated: " + countUpdated
                + " failed: " + countFailed;
    }

    /**
     * Null or empty label, host and ip keep the card's current values; description is applied
     * whenever it is non-null, so a four-field line leaves it unchanged.
     */
    private void setACfields(AgentCard ac, String label, String host, String ip, String description) {
        if (label != null && label.length() > 0) ac.setLabel(label);
        if (host != null && host.length() > 0) ac.setNewAgentHost(host);
        if (ip != null && ip.length() > 0) ac.setNewAgentIP(ip);
        if (description != null) ac.setDescription(description);

    }

    @Override
    public String getLastRunResult() {
        return lastResult;
    }

    public void initLogfile() {
        saLogger.setMaxCount(super.getJobConfig().getLogcount());
        // Log size is configured in megabytes: a logsize of 5 gives a limit of 5 * 1048576 =
        // 5242880 bytes.
        saLogger.setMaxSize(1048576L * super.getJobConfig().getLogsize());
        saLogger.setDir(workingdir, "ImportVirtualAgents");
        saLogger.setLevel(1);
    }

    @Override
    public void setJobConfig(JobConfig config) throws InvalidConfig {
        // Applying a new config reruns onInit so the file and flag follow it; any failure there is
        // wrapped in InvalidConfig.
        super.setJobConfig(config);
        try {
            this.onInit();
        } catch (Throwable e) {
            throw new InvalidConfig("Init failed", e);
        }
    }
}
