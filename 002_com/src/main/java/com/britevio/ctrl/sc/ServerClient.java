/*
 * Runs one command against the server on its own socket. start hands the object to a shared thread
 * pool. run calls runCommand, which connects, answers the server's opening question in
 * processServerQuestion and then calls runDirect. runDirect sends VALIDATE_CMD and either calls
 * the subclass hook or marks the command unsupported, after which EXIT is written and the socket
 * closed. Errors are logged and kept in m_lastException rather than thrown, isFinished is raised,
 * and the registered post processors run last.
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
	public static final int DEFAULT_TIMEOUT_60000= 60000;
	/**
	 * The pool keeps no core threads, allows up to 50 and lets idle ones end after 5 seconds. A
	 * SynchronousQueue holds nothing, so a task submitted while all 50 threads are busy is
	 * rejected, and start retries until it is accepted.
	 */
	private static ExecutorService m_executor= new ThreadPoolExecutor(0, 50, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

	protected String m_action= null;
	protected String[] m_parameters= null;
	public String m_command= null;
	protected Object m_result= null;
	/**
	 * Volatile so that a thread polling isFinished sees the write made on the pool thread.
	 */
	protected volatile boolean isFinished= false;
	protected boolean isOKFinished= false;
	protected boolean isSupported= true;
	protected IODataStream[] m_object= null;
	protected SEvent[] m_events= null;
	protected int m_timeout= -1;
	protected IServerAuth m_auth= null;
	protected List<ICmdPostProcess> m_cmdPostProcess= new ArrayList<>(1);
	protected Throwable m_lastException= null;
	protected Map<String, Object> m_optionalData= new HashMap<>();

	protected ServerClient(IServerAuth auth) {
		m_auth= auth;
	}

	protected void setCommand(String command) {
		m_command= command;
	}

	protected void setAction(String action) {
		m_action= action;
	}

	protected void setCommand(String command, String action) {
		setCommand(command);
		setAction(action);
	}

	/**
	 * Each payload overload clears the other two payload fields, so only one kind of payload is
	 * ever set.
	 */
	protected void setCommand(String command, String action, String[] parameters) {
		setCommand(command, action);
		m_parameters= parameters;
		m_object= null; // avoid having two already
		m_events= null;
	}

	protected void setCommand(String command, String action, IODataStream[] objects) {
		setCommand(command, action);
		m_object= objects;
		m_events= null;
		m_parameters= null;
	}

	protected void setCommand(String command, String action, SEvent[] events) {
		setCommand(command, action);
		m_events= events;
		m_object= null;
		m_parameters= null;
	}

	/**
	 * The contains check keeps the same processor from being registered twice, and therefore from
	 * running twice.
	 */
	public void addCmdPostProcess(ICmdPostProcess process) {
		if (!m_cmdPostProcess.contains(process)) {
			m_cmdPostProcess.add(process);
		}
	}

	@Override
	public void run() {
		// Exceptions are swallowed because runCommand already logs them and stores them in
		// m_lastException. isFinished is set before postProcess, so processors see the command as
		// finished.
		try {
			runCommand();
		}
		catch (Throwable e) {
			// ignore already logged
		}
		finally {
			isFinished= true;
		}
		postProcess();
	}

	/**
	 * A processor that throws is logged at level 3 together with the command and its success flag.
	 * The loop then goes on to the next processor.
	 */
	public void postProcess() {
		for (ICmdPostProcess p : m_cmdPostProcess) {
			if (p != null) {
				try {
					p.postProcess(this);
				}
				catch (Throwable e) {
					StringBuilder sb= new StringBuilder("ICmdPostProcess ");
					sb.append(m_command).append(' ').append(isOKFinished);
					RTLogger.print(3, sb.toString(), e);
				}
			}
		}
	}

	@Override
	public synchronized void start() {
		boolean started= false;
		do {
			try {
				m_executor.execute(this);
				started= true;
			}
			catch (RejectedExecutionException e) {
				try {
					this.wait(10);
				}
				catch (Throwable e1) {
					// ignore
				}
			}
		} while (!started);
	}

	protected void runCommand() {
		Socket sock= null;
		SDataOutputStream os= null;
		SDataInputStream is= null;
		String str;
		int res;

		try {
			sock= SocketUtils.getNewSocket(DEFAULT_TIMEOUT_60000);

			// The connect timeout is 20 seconds, separate from the 60-second value passed to
			// getNewSocket.
			sock.connect(new InetSocketAddress(m_auth.getHostName(), m_auth.getPort()), 20000);
			is= new SDataInputStream(sock.getInputStream());
			// A version of 0 or less is treated as unknown and the stream starts at version 1.
			// After the first read, both auth and the output stream take the version the server
			// used.
			if (m_auth.getProtocolVersion() > 0) {
				os= new SDataOutputStream(sock.getOutputStream(), m_auth.getProtocolVersion());
			}
			else {
				os= new SDataOutputStream(sock.getOutputStream(), 1);
			}
			str= is.readUTF(); // login
			m_auth.setProtocolVersion(is.getLastProtocolVersion());
			os.setVersion(is.getLastProtocolVersion());

			// A nonzero result means the command was not logged in. For example, the question
			// "valid" yields 7 and raises SCLoginException, while "login" or any other question
			// yields 0.
			res= processServerQuestion(str, os, is);
			if (res != 0) {
				throw new SCLoginException("Login failed!");
			}
			runDirect(is, os);
			os.writeUTF("EXIT");
		}
		catch (Throwable e) {
			RTLogger.print(1, "", e);
			m_lastException= e;
		}
		finally {
			isFinished= true;
			SocketUtils.closeSocket(sock, os, is);
		}
	}

	public void setTimeout(int milliseconds) {
		m_timeout= milliseconds;
	}

	@SuppressWarnings("unused") // use os in sub classes
	protected abstract void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException;

	/**
	 * The command is validated first. If the server answers "F", the subclass hook is skipped and
	 * onCommandUnsupported runs instead. isFinished is raised even when an exception escapes.
	 */
	public void runDirect(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		try {
			if (validate(is, os)) {
				runCommand(is, os);
			}
			else {
				onCommandUnsupported(is, os);
			}
		}
		finally {
			isFinished= true;
		}
	}

	/**
	 * For "login", it sends the user name, with "►" and the session id appended when there is one:
	 * user "admin" with session "42" becomes "admin►42". It then expects "password", sends the
	 * encrypted password and requires the reply "OK". Any other reply is thrown as an IOException
	 * carrying that text.
	 */
	protected int processServerQuestion(String question, SDataOutputStream os, SDataInputStream is) throws IOException {
		int res= 0;
		if (question.equalsIgnoreCase("login")) {
			String userPlusAuth= m_auth.getUser();
			if (m_auth.getSessionID() != null) {
				userPlusAuth+= "\u25ba" + m_auth.getSessionID();
			}
			os.writeUTF(userPlusAuth); // user
			String nextToken= is.readUTF();
			if (nextToken.equalsIgnoreCase("password")) {
				os.writeUTF(m_auth.getPasswordEncrypted());
				String response= is.readUTF();
				if (!response.equals("OK")) {
					throw new IOException(response);
				}
			}
			else {
				throw new IOException("login name unknown");
			}
		}
		else if (question.equalsIgnoreCase("valid")) {
			res= 7;
		}
		return res;
	}

	@Override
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
		StringBuilder res= new StringBuilder();
		res.append(m_command);
		if (m_action != null) {
			res.append(" ").append(m_action);
		}
		if (m_parameters != null) {
			for (int i=0; i<m_parameters.length; i++) {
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

		// Command and action must match, with two nulls counting as equal. Parameters must be the
		// same array, or two non-null arrays of equal length below 10 whose elements are equal.
		// Arrays of 10 or more distinct elements never compare equal. Objects and events are not
		// compared, and hashCode uses only the command, so it stays consistent with this.
		if (obj instanceof ServerClient sc) {
			if (
					// command
					(m_command == sc.m_command || m_command != null && m_command.equals(sc.m_command))
					// action
					&& (m_action == sc.m_action || m_action != null && m_action.equals(sc.m_action))){

				// params
				if (m_parameters == sc.m_parameters) {
					return true;
				}
				if (m_parameters != null && sc.m_parameters != null && m_parameters.length == sc.m_parameters.length
						&& m_parameters.length < 10
						) {
					for (int i=0; i<m_parameters.length; i++) {
						if (m_parameters[i] != sc.m_parameters[i]) {
							if (m_parameters[i] == null || !m_parameters[i].equals(sc.m_parameters[i])) {
								return false;
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (m_command == null ? 0 : m_command.hashCode());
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

	/**
	 * No exception is raised, so run ends normally with isOKFinished still false and isSupported
	 * false. The unsupported command is logged at level 4.
	 */
	protected void onCommandUnsupported(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		isSupported= false;
		RTLogger.print(4, "Unsupported command: " + getCommand());
	}

	/**
	 * The command is written via "" + m_command, so a null command goes out as "null". "T" means
	 * supported and "F" means unsupported. Any other answer throws an IOException.
	 */
	public boolean validate(SDataInputStream is, SDataOutputStream os) throws IOException {
		boolean isCmdSupported= true;

		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("" + m_command);
		String answ= is.readUTF();
		if (T.equals(answ)) {
			isCmdSupported= true;
		}
		else if ("F".equals(answ)) {
			isCmdSupported= false;
		}
		else {
			throw new IOException("Server Error occured");
		}
		return isCmdSupported;
	}

}
