package com.britevio.agent;

import com.britevio.log.RTLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks result of changed connectivity setting (Open / TLS and maybe truststore,
 * keystore and TLS port).
 * Rolls back to the old connectivity settings if there was no successful connection after changing
 * connectivity settings.
 */
public class ConnectionCheckAfterTLSSwitchTask implements Runnable {

    /** maximal age in ms of the last successful connection to count as connected */
    private long minTimestampOffsetMs;

    /** path to the properties file backup to be used for rollback */
    private Path backupSettingsFile;

    /**
     * Constructor
     *
     * @param minTimestampOffsetMs maximal age in ms of the last successful
     *                             connection to count as connected
     * @param backupSettingsFile path to the properties file backup to be used for rollback
     */
    public ConnectionCheckAfterTLSSwitchTask(long minTimestampOffsetMs, Path backupSettingsFile) {
        this.minTimestampOffsetMs = minTimestampOffsetMs;
        this.backupSettingsFile = backupSettingsFile;
    }

    /**
     * Method automatically called when scheduled task is executed. If a new
     * connection has been established, properties file backup and the old
     * key store and trust store files are removed; otherwise, rollback of agent properties is done.
     * BOOM_AGENT messages are sent in both cases.
     */
    @Override
    public void run() {
        long lastTimeRealOnline = AgentEngine.getInstance().getLastTimeOnline();
        // Unlike the key store check, this compares against the current time. Success means the
        // agent was online within the last minTimestampOffsetMs. Example: offset 60000, now
        // 100000; a last-online time of 45000 gives 105000 >= 100000, so it counts as success.
        if (lastTimeRealOnline + minTimestampOffsetMs >= System.currentTimeMillis()) {
            handleSuccessfulConnect(lastTimeRealOnline);
        } else {
            handleRollback(lastTimeRealOnline);
        }
    }

    /**
     * Performs properties rollback and agent restart.
     * @param lastTimeRealOnline time in ms when last successful connect of the agent took place
     */
    private void handleRollback(long lastTimeRealOnline) {
        RTLogger.print(1, "Connection after connectivity change could not be established, "
                + "performing settings rollback. "
                + "lastTimeRealOnline=" + lastTimeRealOnline);
        // Without a regular backup file nothing is restored and the agent is not restarted; only a
        // critical message is sent.
        if (Files.exists(backupSettingsFile) && Files.isRegularFile(backupSettingsFile)) {
            try {
                // Restore writes and saves the old settings before the restart, so startAgent
                // picks them up. If restore throws, the backup file is kept and the running
                // settings are not restarted.
                ConnectionSettingsBackupHelper.restore(backupSettingsFile);
                RTLogger.print(1, "Restarting Agent due to TLS settings rollback.");
                // Shutdown current server socket
                AgentEngine.getInstance().shutdownServerSocket();
                // Start the agent with previous properties and connection settings
                AgentEngine.getInstance().startAgent();
                // The backup is deleted only after the restart call, so a failure in restore
                // leaves it for another attempt.
                deleteBackupPropertiesFile();
                AgentEngine.getInstance().sendMessage(
                    AgentEngine.getInstance().getAgentHostname(),
                    "BOOM_AGENT",
                    "BOOM_AGENT",
                    "Agent_Conn_Settings",
                    "Boom agent connectivity change has been rolled back",
                    "warning",
                    new HashMap<>());
            } catch (IOException e) {
                RTLogger.print(1, "Could not replace connectivity settings with the ones from backup", e);
                AgentEngine.getInstance().sendMessage(
                    AgentEngine.getInstance().getAgentHostname(),
                    "BOOM_AGENT",
                    "BOOM_AGENT",
                    "Agent_Conn_Settings",
                    "Boom agent connectivity change could not be rolled back",
                    "critical",
                    new HashMap<>());
            }
        } else {
            RTLogger.print(1, "Settings backup doesn't exist, cannot rollback the connectivity settings change!");
            AgentEngine.getInstance().sendMessage(
                AgentEngine.getInstance().getAgentHostname(),
                "BOOM_AGENT",
                "BOOM_AGENT",
                "Agent_Conn_Settings",
                "Boom agent connectivity change could not be rolled back. Settings backup doesn't exist.",
                "critical",
                new HashMap<>());
        }
    }

    /**
     * Clean up actions in case of successful connection: properties file backup and the old
     * key store and trust store files are removed.
     * @param lastTimeRealOnline time in ms when last successful connect of the agent took place
     */
    private void handleSuccessfulConnect(long lastTimeRealOnline) {
        RTLogger.print(1, "Successful connection after connectivity change detected. "
                + "lastTimeRealOnline=" + lastTimeRealOnline);
        // Extract names of the files designated for removal from the backup properties,
        // use them to delete these files (previous trust store and key store files).
        try {
            // The backup holds the key store and trust store names that were active before the
            // switch; those the switch kept are still in use and stay, the others are obsolete.
            List<String> filesToRemove = ConnectionSettingsBackupHelper.getFilesToRemove(backupSettingsFile);
            AProperties properties = AgentEngine.getInstance().getAgentProperties();
            List<Path> pathsToRemove = filesToRemove.stream()
                    .filter(fileName -> !fileName.equals(properties.getKsFile()) && !fileName.equals(properties.getTsFile()))
                    .map(fileName -> Paths.get(fileName))
                    .collect(Collectors.toList());
            // Each file is deleted on its own, so one failure does not stop removal of the rest.
            for (Path file : pathsToRemove) {
                try {
                    Files.deleteIfExists(file);
                    RTLogger.print(1, "Obsolete file successfully removed " + file.toAbsolutePath());
                } catch (IOException e) {
                    RTLogger.print(1, "Could not remove obsolete file " + file.toAbsolutePath(), e);
                }
            }
        } catch (IOException e) {
            // If the backup cannot be read, the obsolete files stay on disk, but the backup is
            // still deleted below and success is still reported.
            RTLogger.print(1, "Could not read backup file " + backupSettingsFile.toAbsolutePath(), e);
        }
        // Remove backup properties file
        deleteBackupPropertiesFile();
        // The normal message is sent whether or not the file cleanup succeeded.
        AgentEngine.getInstance().sendMessage(
            AgentEngine.getInstance().getAgentHostname(),
            "BOOM_AGENT",
            "BOOM_AGENT",
            "Agent_Conn_Settings",
            "Boom agent connectivity change has been successfully finished",
            "normal",
            new HashMap<>());
    }

    /**
     * Removes backup properties file; log error message if some IOException
     * occurs.
     */
    private void deleteBackupPropertiesFile() {
        try {
            Files.deleteIfExists(backupSettingsFile);
            RTLogger.print(1, "Backup keystore successfully removed " + backupSettingsFile.toAbsolutePath());
        } catch (IOException e) {
            RTLogger.print(1, "Could not remove backup settings file " + backupSettingsFile.toAbsolutePath(), e);
        }
    }
}
