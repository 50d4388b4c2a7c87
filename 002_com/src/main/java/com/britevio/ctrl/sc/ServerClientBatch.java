package com.britevio.ctrl.sc;

import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * allow open socket and execute a lot of calls over same socket
 *
 */
public class ServerClientBatch extends ServerClient {
	protected Socket m_sock;
	protected SDataInputStream m_is;
	protected SDataOutputStream m_os;

	public ServerClientBatch(IServerAuth auth) {
		super(auth);
	}

	/**
	 * Connects and logs in; any failure becomes an SCException with the original message and stack
	 * trace.
	 */
	public void openSocket() throws SCException{
		String str;
		m_sock= null;
		int res;
		try {
			m_sock= SocketUtils.getNewSocket(DEFAULT_TIMEOUT_60000);

			m_sock.connect(new InetSocketAddress(m_auth.getHostName(), m_auth.getPort()), 10000);
			m_is= new SDataInputStream(m_sock.getInputStream());
			if (m_auth.getProtocolVersion() > 0) {
				m_os= new SDataOutputStream(m_sock.getOutputStream(), m_auth.getProtocolVersion());
			}
			else {
				m_os= new SDataOutputStream(m_sock.getOutputStream(), 1);
			}
			str= m_is.readUTF(); // login
			m_auth.setProtocolVersion(m_is.getLastProtocolVersion());
			m_os.setVersion(m_is.getLastProtocolVersion());

			res= processServerQuestion(str, m_os, m_is);
			if (res != 0) {
				throw new SCLoginException("login failed");
			}
		}
		catch (Throwable e) {
			SocketUtils.closeSocket(m_sock, m_os, m_is);
			SCException re= new SCException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
	}
	/**
	 * Runs the command straight over the shared socket, without VALIDATE_CMD. It is retried once
	 * on a new socket only if the socket closed; other errors are logged and thrown, and the socket,
	 * which may be dropped or out of step, is closed.
	 */
	public Object runBatch(ServerClient command) throws SCException {
		command.m_result= null;
		command.isOKFinished= false;
		command.isFinished= false;

		if (m_sock == null || m_sock.isClosed()) {
			openSocket(); // ensure socket is open
		}
		try {
			command.runCommand(m_is, m_os);
		}
		catch (Throwable e) {
			if (m_sock == null || m_sock.isClosed()) {
				try {
					openSocket(); // new socket in case command drops it
					command.runCommand(m_is, m_os);
				}
				catch (Throwable e1) {
					RTLogger.print(1, "error processing " + command.m_command + " " + e1.getMessage());
					RTLogger.print(2, "", e1);
					SCException re= new SCException(e1);
					throw re;
				}
			}
			else {
				RTLogger.print(1, "error processing " + command.m_command + " " + e.getMessage());
				SocketUtils.closeSocket(m_sock, m_os, m_is); // the next command opens a new socket
				throw new SCException(e);
			}
		}
		command.isFinished= true;
		command.postProcess();
		return command.m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// ignore: in order to use runBatch
	}

	public void close() {
		try {
			// The socket is closed even if sending EXIT fails.
			m_os.writeUTF("EXIT");
		}
		catch (Throwable e) {
			RTLogger.print(3, "", e);
		}
		finally {
			RTLogger.print(3, "cmd batch finished");
			SocketUtils.closeSocket(m_sock, m_os, m_is);
		}
	}
}
