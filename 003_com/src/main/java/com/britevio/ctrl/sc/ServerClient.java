/*
 * Base for a client command run on a shared pool of up to 50 threads. start() hands the object to
 * the pool, and run() calls runCommand(). That connects over TCP, answers the server's opening
 * question, asks whether the command is supported, and runs the subclass's runCommand on the
 * streams. It then sends EXIT and closes the socket. The setCommand overloads must fill in
 * command, action and payload before start, and registered post-processors run once run has marked
 * the command finished.
 */
package com.britevio.ctrl.sc;

import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEvent;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ServerClient implements Runnable, IRunnableExt {

    public static final String T = "T";
    public static final int DEFAULT_TIMEOUT_60000 = 60000;
    /**
     * No core threads, at most 50, and idle threads end after 5 seconds. The SynchronousQueue
     * holds no tasks, so an execute while all 50 threads are busy is rejected, which start handles
     * by retrying.
     */
    private static ExecutorService m_executor = new ThreadPoolExecutor(0, 50, 5, TimeUnit.SECONDS, new SynchronousQueue());
    protected String m_action = null;
    protected String[] m_parameters = null;
    public String m_command = null;
    protected Object m_result = null;
    /**
     * Volatile so that a caller polling isFinished() from another thread sees the write made on
     * the pool thread.
     */
    protected volatile boolean isFinished = false;
    protected boolean isOKFinished = false;
    protected boolean isSupported = true;
    protected IODataStream[] m_object = null;
    protected SEvent[] m_events = null;
    protected int m_timeout = -1;
    protected IServerAuth m_auth = null;
    /**
     * Kept free of duplicates by addCmdPostProcess and run in insertion order.
     */
    protected List<ICmdPostProcess> m_cmdPostProcess = new ArrayList<ICmdPostProcess>(1);
    protected Throwable m_lastException = null;
    protected Map<String, Object> m_optionalData = new HashMap<String, Object>();

    protected ServerClient(IServerAuth auth) {
        m_auth = auth;
    }

    protected void setCommand(String command) {
        m_command = command;
    }

    protected void setAction(String action) {
        m_action = action;
    }

    protected void setCommand(String command, String action) {
        setCommand(command);
        setAction(action);
    }

    /**
     * Each payload overload clears the other two payload fields, so after any of the three only
     * one of parameters, objects and events is set.
     */
    protected void setCommand(String command, String action, String[] parameters) {
        setCommand(command, action);
        m_parameters = parameters;
        m_object = null;
        m_events = null;
    }

    protected void setCommand(String command, String action, IODataStream[] objects) {
        setCommand(command, action);
        m_object = objects;
        m_events = null;
        m_parameters = null;
    }

    protected void setCommand(String command, String action, SEvent[] events) {
        setCommand(command, action);
        m_events = events;
        m_object = null;
        m_parameters = null;
    }

    public void addCmdPostProcess(ICmdPostProcess process) {
        // contains uses equals, so adding an equal processor twice keeps a single entry.
        if (!m_cmdPostProcess.contains(process)) {
            m_cmdPostProcess.add(process);
        }
    }

    /**
     * Exceptions escaping runCommand are dropped here; the base runCommand() records its own
     * failures in m_lastException. isFinished is set before post-processing, so the processors see
     * a finished command.
     */
    public void run() {
        try {
            runCommand();
        } catch (Throwable e) {
        } finally {
            isFinished = true;
        }
        postProcess();
    }

    public void postProcess() {
        for (ICmdPostProcess p : m_cmdPostProcess) {
            if (p != null) {
                // A failing processor is logged with the command and success flag, and the
                // remaining processors still run.
                try {
                    p.postProcess(this);
                } catch (Throwable e) {
                    StringBuilder sb = new StringBuilder("ICmdPostProcess ");
                    sb.append(m_command).append(' ').append(isOKFinished);
                    RTLogger.print(3, sb.toString(), e);
                }
            }
        }
    }

    /**
     * Blocks the caller until the pool accepts the task, waiting 10 ms after each rejection. The
     * method is synchronized because wait needs this object's monitor.
     */
    public synchronized void start() {
        boolean started = false;
        do {
            try {
                m_executor.execute(this);
                started = true;
            } catch (RejectedExecutionException e) {
                try {
                    this.wait(10);
                } catch (Throwable e2) {
                }
            }
        } while (!started);
    }

    protected void runCommand() {
        Socket sock = null;
        SDataOutputStream os = null;
        SDataInputStream is = null;
        try {
            sock = SocketUtils.getNewSocket(60000);
            // Connecting gives up after 20 seconds.
            sock.connect(new InetSocketAddress(m_auth.getHostName(), m_auth.getPort()), 20000);
            is = new SDataInputStream(sock.getInputStream());
            // A stored protocol version above 0 is used for output, otherwise version 1. Either
            // way it is replaced once the server's first message has been read.
            if (m_auth.getProtocolVersion() > 0) {
                os = new SDataOutputStream(sock.getOutputStream(), m_auth.getProtocolVersion());
            } else {
                os = new SDataOutputStream(sock.getOutputStream(), 1);
            }
            String serverQuestion = is.readUTF();
            // The version carried by the server's first message becomes both the stored version in
            // the auth and the output version, so later commands sharing this auth start with it.
            m_auth.setProtocolVersion(is.getLastProtocolVersion());
            os.setVersion(is.getLastProtocolVersion());
            int res = processServerQuestion(serverQuestion, os, is);
            // Any non-zero result aborts. processServerQuestion returns 7 for the question
            // "valid", so that question ends the run with SCLoginException, while unknown
            // questions return 0 and proceed without logging in.
            if (res != 0) {
                throw new SCLoginException("Login failed!");
            }
            runDirect(is, os);
            // EXIT is sent only when runDirect returns normally.
            os.writeUTF("EXIT");
        } catch (Throwable e) {
            // Failures are logged and stored rather than rethrown; callers read them through
            // getLastException.
            RTLogger.print(1, "", e);
            m_lastException = e;
        } finally {
            isFinished = true;
            SocketUtils.closeSocket(sock, os, is);
        }
    }

    public void setTimeout(int milliseconds) {
        m_timeout = milliseconds;
    }

    protected abstract void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException;

    /**
     * Works on streams that are already connected and logged in, so it can also be called without
     * runCommand().
     */
    public void runDirect(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
        try {
            if (validate(is, os)) {
                runCommand(is, os);
            } else {
                onCommandUnsupported(is, os);
            }
        } finally {
            isFinished = true;
        }
    }

    /**
     * Login sends the user name, with '►' and the session id appended when there is a session. It
     * expects "password" in any case and sends the encrypted password, then needs exactly "OK".
     * Any other reply becomes the IOException message.
     */
    protected int processServerQuestion(String question, SDataOutputStream os, SDataInputStream is) throws IOException {
        int res = 0;
        if (question.equalsIgnoreCase("login")) {
            String userPlusAuth = m_auth.getUser();
            if (m_auth.getSessionID() != null) {
                userPlusAuth = userPlusAuth + '►' + m_auth.getSessionID();
            }
            os.writeUTF(userPlusAuth);
            String nextToken = is.readUTF();
            if (!nextToken.equalsIgnoreCase("password")) {
                throw new IOException("login name unknown");
            }
            os.writeUTF(m_auth.getPasswordEncrypted());
            String response = is.readUTF();
            if (!response.equals("OK")) {
                throw new IOException(response);
            }
        } else if (question.equalsIgnoreCase("valid")) {
            res = 7;
        }

        return res;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isSuccess() {
        return isOKFinished;
    }

    public Object getResultObject() {
        return m_result;
    }

    public boolean isSupported() {
        return isSupported;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append(m_command);
        if (m_action != null) {
            res.append(" ").append(m_action);
        }
        if (m_parameters != null) {
            for (int i = 0; i < m_parameters.length; i++) {
                res.append(" ").append(m_parameters[i]);
            }
        }
        return res.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof ServerClient) {
            ServerClient sc = (ServerClient)obj;
            // Command and action must match by null-safe equals. Parameters must be the same
            // array, or arrays of equal length under 10 whose elements match one by one. Distinct
            // arrays of 10 or more, or one null array against a non-null one, never compare equal,
            // and objects and events are ignored.
            if ((m_command == sc.m_command || (m_command != null && m_command.equals(sc.m_command))) && (m_action == sc.m_action || (m_action != null && m_action.equals(sc.m_action)))) {
                if (m_parameters == sc.m_parameters) {
                    return true;
                } else if (m_parameters != null && sc.m_parameters != null && m_parameters.length == sc.m_parameters.length) {
                    if (m_parameters.length < 10) {
                        for (int i = 0; i < m_parameters.length; i++) {
                            if ((m_parameters[i] == sc.m_parameters[i]) || (m_parameters[i] != null && m_parameters[i].equals(sc.m_parameters[i]))) {
                            } else {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the command, which equals always requires to match, so equal objects share a
        // hash.
        return m_command == null ? 0 : m_command.hashCode();
    }

    public Throwable getLastException() {
        return m_lastException;
    }

    public Object getData(String key) {
        return m_optionalData.get(key);
    }

    public void setData(String key, Object obj) {
        m_optionalData.put(key, obj);
    }

    public void clearData() {
        m_optionalData.clear();
    }

    public String getAction() {
        return m_action;
    }

    public String[] getParameters() {
        return m_parameters;
    }

    @Deprecated
    public IODataStream[] getObjects() {
        return m_object;
    }

    @Deprecated
    public SEvent[] getEvents() {
        return m_events;
    }

    public int getTimeout() {
        return m_timeout;
    }

    /**
     * Returns the live map, so callers' changes affect later getData calls.
     */
    public Map<String, Object> getOptionalData() {
        return m_optionalData;
    }

    public IServerAuth getServerAuth() {
        return m_auth;
    }

    public String getCommand() {
        return m_command;
    }

    public List<ICmdPostProcess> getPostProcessors() {
        return m_cmdPostProcess;
    }

    protected void onCommandUnsupported(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
        // Recorded so callers can see, through isSupported(), that the server rejected the
        // command.
        isSupported = false;
        RTLogger.print(4, "Unsupported command: " + getCommand());
    }

    /**
     * Sends "VALIDATE_CMD" and then the command text, which is "null" if the command was never
     * set. "T" means supported, "F" means unsupported, and any other reply throws.
     */
    public boolean validate(SDataInputStream is, SDataOutputStream os) throws IOException {
        boolean isCmdSupported = true;
        os.writeUTF("VALIDATE_CMD");
        os.writeUTF("" + m_command);
        String answ = is.readUTF();
        if (T.equals(answ)) {
            isCmdSupported = true;
        } else if ("F".equals(answ)) {
            isCmdSupported = false;
        } else {
            throw new IOException("Server Error occured");
        }
        return isCmdSupported;
    }
}
