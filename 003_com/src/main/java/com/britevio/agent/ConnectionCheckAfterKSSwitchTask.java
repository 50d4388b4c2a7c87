package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.dalsano.crt.hlp.KeyStoreUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Checks result of changed keystore. Rolls back to the old
 * key store if there was no successful connection after changing
 * key store. A new connection is identified, if the last online time of the
 * agent has moved past the one seen when this task was created.
 */
public class ConnectionCheckAfterKSSwitchTask implements Runnable {

    /** Time of last successful connection at creation of this task */
    private long initialTimestampOnline = AgentEngine.getInstance().getLastTimeOnline();

    /** check schedule minimal offset to initialTimestampOnline in ms */
    private long minTimestampOffsetMs;


    /**
     * Constructor
     *
     * @param minTimestampOffsetMs check schedule minimal offset to
     *                             initialTimestampOnline in ms
     */
    public ConnectionCheckAfterKSSwitchTask(long minTimestampOffsetMs) {
        // The field initializer has already run by this point, so the baseline online time is
        // taken when the task is built, not when it runs.
        this.minTimestampOffsetMs = minTimestampOffsetMs;
    }

    /**
     * Method automatically called when scheduled task is executed. If a new
     * connection has been established, backup key store file is removed;
     * otherwise, rollback to the old key store is done.
     */
    @Override
    public void run() {
        // With TLS off the task returns before looking at the backup, so neither deletion nor
        // rollback happens and any backup keystore stays on disk.
        if (!AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
            RTLogger.print(1, "Do not execute ConnectionCheckAfterKSSwitchTask since TLS is deactivated");
            return;
        }
        long lastTimeRealOnline = AgentEngine.getInstance().getLastTimeOnline();
        Path defaultKSPath = Paths.get(AgentEngine.getInstance().getAgentProperties().getKsFile());
        Path backupKSPath = KeyStoreUtils.getBackupPath(defaultKSPath);
        // Success needs a connection clearly later than the baseline. Example: initial 1000 ms and
        // offset 5000 ms need a last-online time above 6000 ms; exactly 6000 counts as failure and
        // rolls back.
        if (lastTimeRealOnline > initialTimestampOnline + minTimestampOffsetMs) {
            RTLogger.print(1, "Successful connection after keystore switch detected. "
                + "initialTimestampOnline=" + initialTimestampOnline + " lastTimeRealOnline=" + lastTimeRealOnline);
            try {
                Files.deleteIfExists(backupKSPath);
                RTLogger.print(1, "Backup keystore successfully removed " + backupKSPath.toAbsolutePath().toString());
            } catch (IOException e) {
                RTLogger.print(1, "Could not remove backup keystore " + backupKSPath.toAbsolutePath().toString(), e);
            }
        } else {
            RTLogger.print(1, "Connection after keystore switch could not be established, performing key store rollback. "
                + "initialTimestampOnline=" + initialTimestampOnline + " lastTimeRealOnline=" + lastTimeRealOnline);
            if (Files.exists(backupKSPath) && Files.isRegularFile(backupKSPath)) {
                try {
                    // The move comes before the reload so the key store client reads the restored
                    // file. If the move throws, the reload is skipped and the current key store
                    // stays loaded.
                    Files.move(backupKSPath, defaultKSPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    // After this reload the old key store is in use, and the backup file is gone
                    // because it was moved rather than copied.
                    AgentEngine.getInstance().getCertManager().getKsClient().loadKeyStore();
                } catch (IOException e) {
                    RTLogger.print(1, "Could not replace default key store with the one from backup", e);
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
                    RTLogger.print(1, "Could not load the default key store after rollback", e);
                }
            } else {
                RTLogger.print(1, "Key store backup doesn't exist, cannot rollback the key store switch!");
            }
        }
    }
}
