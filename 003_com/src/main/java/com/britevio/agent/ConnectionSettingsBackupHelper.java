package com.britevio.agent;

import com.britevio.log.RTLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Helper class for managing backups of the agent connection settings
 * (among the other properties backup contains file names of the
 * keystore and truststore files).
 */
public class ConnectionSettingsBackupHelper {


    /** Trust store key name in properties backup */
    private static final String TS_FILE = "TS_FILE";

    /** Trust store password key name in properties backup */
    private static final String TS_PASS_ENCODED = "TS_PASS_ENCODED";

    /** Default key store name in properties backup */
    private static final String KS_FILE = "KS_FILE";

    /** Default key store password key name in properties backup */
    private static final String KS_PASS_ENCODED = "KS_PASS_ENCODED";

    /** Communication type key name in properties backup */
    private static final String COMM_TYPE = "COMM_TYPE";

    /** Port key name in properties backup */
    private static final String AGENT_TLS_PORT = "AGENT_TLS_PORT";

    /**
     * Private constructor to avoid instantiation of the utility class
     */
    private ConnectionSettingsBackupHelper() {
    }

    /**
     * Stores current agent settings responsible for connectivity to the
     * specified path.
     * @param backupFile path to the file connectivity properties backup
     *                   to be stored
     * @throws IOException when IO error occurs
     */
    public static void backup(Path backupFile) throws IOException {
        // Only these six connectivity settings are saved. Restore sets exactly these fields again.
        AProperties properties = AgentEngine.getInstance().getAgentProperties();

        Properties propertiesBackup = new Properties();
        String tsFile = properties.getTsFile();
        String tsPassEncoded = properties.getTsPassEncoded();
        String ksFile = properties.getKsFile();
        String ksPassEncoded = properties.getKsPassEncoded();
        String commType = properties.getCommType();
        Integer agentTlsPort = properties.getAgentTlsPort();
        // Properties rejects null values, so unset settings are left out of the backup rather than
        // stored. Restore then reads them back as null.
        if (tsFile != null) {
            propertiesBackup.setProperty(TS_FILE, tsFile);
        }
        if (tsPassEncoded != null) {
            propertiesBackup.setProperty(TS_PASS_ENCODED, tsPassEncoded);
        }
        if (ksFile != null) {
            propertiesBackup.setProperty(KS_FILE, ksFile);
        }
        if (ksPassEncoded != null) {
            propertiesBackup.setProperty(KS_PASS_ENCODED, ksPassEncoded);
        }
        if (commType != null) {
            propertiesBackup.setProperty(COMM_TYPE, commType);
        }
        if (agentTlsPort != null) {
            propertiesBackup.setProperty(AGENT_TLS_PORT, agentTlsPort.toString());
        }
        // This overwrites any earlier backup at the same path.
        try (OutputStream outputStream = Files.newOutputStream(backupFile)) {
            propertiesBackup.store(outputStream, "Backup of connectivity properties");
        }
    }

    /**
     * Returns names of the keystore and truststore files from settings properties backup
     * (other files names are not returned).
     *
     * @param backupFile path to the connectivity properties backup
     * @return names of the keystore and truststore files found in the backup
     * @throws IOException when IO error occurs
     */
    public static List<String> getFilesToRemove(Path backupFile) throws IOException {
        Properties propertiesBackup = new Properties();
        try (InputStream inputStream = Files.newInputStream(backupFile)) {
            propertiesBackup.load(inputStream);
        }
        // The key store comes first, then the trust store. If the backup holds neither, the list
        // is empty.
        List<String> filesToRemove = new ArrayList<>();
        String ksFile = propertiesBackup.getProperty(KS_FILE);
        if (ksFile != null) {
            filesToRemove.add(ksFile);
        }
        String tsFile = propertiesBackup.getProperty(TS_FILE);
        if (tsFile != null) {
            filesToRemove.add(tsFile);
        }
        return filesToRemove;
    }

    /**
     * Restore settings responsible for connectivity from the backup.
     * @param backupFile path to the connectivity properties backup
     * @throws IOException when IO error occurs
     */
    public static void restore(Path backupFile) throws IOException {
        AProperties agentProperties = AgentEngine.getInstance().getAgentProperties();
        Properties propertiesBackup = new Properties();
        try (InputStream inputStream = Files.newInputStream(backupFile)) {
            propertiesBackup.load(inputStream);
        }
        // A key missing from the backup sets the field to null, so settings unset at backup time
        // become unset again.
        agentProperties.setKsFile(propertiesBackup.getProperty(KS_FILE));
        agentProperties.setTsFile(propertiesBackup.getProperty(TS_FILE));
        agentProperties.setKsPassEncoded(propertiesBackup.getProperty(KS_PASS_ENCODED));
        agentProperties.setTsPassEncoded(propertiesBackup.getProperty(TS_PASS_ENCODED));
        agentProperties.setCommType(propertiesBackup.getProperty(COMM_TYPE));
        try {
            // A missing port gives null here, and Integer.valueOf(null) throws
            // NumberFormatException. The current port is then kept, and the other fields are still
            // saved below.
            agentProperties.setAgentTlsPort(Integer.valueOf(propertiesBackup.getProperty(AGENT_TLS_PORT)));
        } catch (NumberFormatException e) {
            RTLogger.print(1, "Could not parse AGENT_TLS_PORT property from " + backupFile.getFileName());
        }
        // Restored values reach the properties file only through this save. The restart in the
        // caller depends on it.
        agentProperties.save();
    }
}
