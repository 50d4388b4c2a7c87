/*
 * Queued notifier that delivers each message by running its text as an operating-system command.
 * The constructor points the base queue at its own retry, unsent and expired file names. init
 * checks the configured call, then starts one ExecWorker thread that takes messages and runs them.
 * A zero exit code drops the message from the failed set, while any other outcome is reported back
 * to the worker as a problem.
 */
package com.britevio.server.notify;

import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.notify.NotificationMsg;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.notify.Worker;

import java.nio.file.Path;

public class ExecSender extends QueuedNotifier {
    private final static String FILE_EXEC_FAILED = "exec.retry";
    private final static String FILE_EXEC_UNSENT = "exec.new";
    public final static String FILE_EXEC_EXPIRED = "exec.failed";


    public final static String EXEC_CALL = "exec.call";

    public ExecSender(NovelConfig config, Path mainNotifiDirectory) {
        super(config, mainNotifiDirectory);
        failedFileName = FILE_EXEC_FAILED;
        unsentFileName = FILE_EXEC_UNSENT;
        expiredFileName = FILE_EXEC_EXPIRED;
    }

    /**
     * Rejects a null or empty message template before any worker exists, so a notifier without a
     * call never gets a worker or reaches isStarted = true.
     */
    @Override
    public synchronized void init() {
        super.init();
        String call = getConfig().getMessage();
        if (call == null || "".equals(call))
            throw new IllegalArgumentException(" Missing Exec call!");
        worker = new ExecWorker(this);
        worker.start();
        isStarted = true;
    }

    class ExecWorker extends Worker {
        /**
         * Text of the latest non-zero exit, built from output and error lines; a later success
         * does not clear it.
         */
        private String error = null;

        protected ExecWorker(Notifier notifi) {
            super(notifi);
            setName("NF_" + notifi.getConfig().getId());
        }

        @Override
        public void shutDownHook() {
            ExecSender.this.log.closeAllStreams();
        }

        /**
         * Returns true on a problem, meaning a non-zero exit code or any Throwable. Only a zero
         * exit removes the message from failed. On a non-zero exit, stdout and then stderr lines
         * are joined into error, which testConfig reads through getErrorMsg.
         */
        @Override
        public boolean sendMessage(NotificationMsg m, long t) throws InterruptedException {
            boolean gotProblem = true;
            try {
                String msg = m.getMsg();
                ExecResult er = ExecUtils.exec2(msg, null, 20);

                if (er.resultCode != 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String str : er.m_outMessages) {
                        sb.append(str).append('\n');
                    }
                    for (String str : er.m_errorMessages) {
                        sb.append(str).append('\n');
                    }
                    error = "Notification Exec Call failed: " + sb;
                    ExecSender.this.log.print(1, "Notification Exec Call failed: " + sb);
                } else {
                    ExecSender.this.log.print(1, "OK - " + msg);
                    ExecSender.this.failed.remove(m);
                    gotProblem = false;
                }


            } catch (Throwable e) {
                ExecSender.this.putErrorIntoMsg(m, e);
                ExecSender.this.log.print(1, "Failed to execute call", e);
            }
            return gotProblem;
        }

        public String getErrorMsg() {
            return error;
        }
    }

}
