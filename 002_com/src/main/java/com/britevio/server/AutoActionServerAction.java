/*
 * Runs a remote server action inside this process: a GUIWorker writes its reply into an in-memory
 * buffer, and the first UTF string read back becomes the job result. Any Throwable stores its
 * message as the result and does not set the success flag.
 */
package com.britevio.server;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AutoActionServerAction extends AutoActionLocalJob {
    public AutoActionServerAction(String exec, String messageID, int timeoutSeconds) {
        super(exec, messageID, timeoutSeconds);
    }

    public void onRun() {
        try {
            GUIWorker gw = new GUIWorker(null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            SDataOutputStream out = new SDataOutputStream(bos, 1);
            gw.processRemoteActionServer(out, m_exec, m_timeoutSeconds);
            // The bytes the worker wrote are read back through a stream over the same buffer.
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            SDataInputStream in = new SDataInputStream(bis);
            String result = in.readUTF();
            m_result = result;
            m_isSuccess = true;
        } catch (Throwable e) {
            m_result = e.getMessage();
        }
    }
}
