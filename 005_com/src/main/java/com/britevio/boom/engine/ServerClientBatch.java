/*
 * Runs several server commands over one persistent, logged-in socket instead of one connection per
 * command. Callers open the socket, repeat setCommand and runBatch, then close. runBatch reuses
 * the streams that openSocket stored and reconnects once if the socket is gone.
 */
package com.britevio.boom.engine;

import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerClientBatch extends ServerClient {
	
	private Socket m_sock;
	private SDataInputStream  m_is;
	private SDataOutputStream m_os;

	
	private ServerClientBatch(String command, String action, String[] parameters) {
		super(command, action, parameters);
	}
	
	private ServerClientBatch(String command, String action, IODataStream[] objects) {
		super(command, action, objects);
	}

	public ServerClientBatch(String command) {
		this(command, (String)null, (String[])null);
	}
	
	public void setCommand(String command, String action, String[] parameters) {
		m_command    = command;
		m_action     = action;
		m_parameters = parameters;
	}

	public void setCommand(String command, String action, IODataStream[] objects) {
		m_command    = command;
		m_action     = action;
		m_object     = objects;
	}
	
	public void setCommand(String command) {
		m_command    = command;
		m_action 	 = null;
		m_parameters = null;
	}
	
	
	/**
	 * Binds to an ephemeral local port, allows 60 s per read and 10 s to connect, and lingers up
	 * to 1 s on close. With TLS, the socket is upgraded after the plain streams exist, and the new
	 * output keeps their protocol version. The server's first string is answered by
	 * processServerQuestion, which must return 0.
	 */
	public void openSocket() {
		
		m_sock = null;		
		try {
			m_sock = new Socket();
			m_sock.bind(null);
			m_sock.setSoTimeout(60000);
			m_sock.setTcpNoDelay(true);
			m_sock.setSoLinger(true, 1);
			m_sock.connect(new InetSocketAddress(BMUI.localhost, BMUI.port), 10000);
			
			m_is  = new SDataInputStream(m_sock.getInputStream());
			m_os = new SDataOutputStream(m_sock.getOutputStream(), ServerClient.getDetectedServerProtocolVersion());
			
			if(BMUI.m_activateTls) {
			    m_sock = TlsUtils.upgradeToTLS(m_sock);
			    m_is = new SDataInputStream(m_sock.getInputStream());
			    m_os = new SDataOutputStream(m_sock.getOutputStream(), m_os.getVersion());
			}
			
			String str = m_is.readUTF();
			
			int res = processServerQuestion(str, m_os, m_is);
			if(res != 0) {
				throw new RuntimeException("login failed");
			}
			
		} catch (Throwable e) {
			// Keeps the original message and stack trace, so callers see only unchecked
			// exceptions.
			RuntimeException re = new RuntimeException(e.getMessage(), e);
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
	}

	
	public Object runBatch() {
		// Cleared first, so a result from the previous command is not returned for this one.
		m_result = null;
		isOKFinished = false;
		isFinished = false;

		try {
			try {
				runCommand(m_is, m_os);
			} catch (Throwable e) {
				// retry once with a fresh connection if the socket was lost
				if(m_sock == null || m_sock.isClosed()) {
					try {
						openSocket();
						runCommand(m_is, m_os);
					} catch (Throwable e1) {
						RTLogger.print(1, "error processing " + m_command+" "+e.getMessage());
						RTLogger.print(2, "", e);
					}
				} else {
					RTLogger.print(1, "error processing " + m_command+" "+e.getMessage());
					RTLogger.print(2, "", e);
				}
			}
			
		} catch (Throwable e) {
			throw e;
		}
		
		return m_result;
		

	}

	
	public void close() {
		try {
			try {
				// EXIT is sent first. The closing steps below run even if it fails, each in its
				// own try so that one failure does not skip the rest.
				m_os.writeUTF("EXIT");
			} catch (Throwable e) {
				RTLogger.print(3, "", e);
			}
		} finally {
			RTLogger.print(3, "cmd batch finished");
			try {
				m_os.write(0); 
				m_os.close();
			} catch (Throwable e) {
			}
			try {
				m_is.close();
			} catch (Throwable e) {
			}
			try {
				m_sock.close();
			} catch (Throwable e) {
			}
		}
	}
	
}
