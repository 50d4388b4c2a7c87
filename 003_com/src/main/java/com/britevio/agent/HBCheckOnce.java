/*
 * Probes the main server on each scheduled run while the agent is on a backup, and switches back
 * once it answers. checkHB repeats HB's handshake over a new socket, hostname first then public
 * IP, with 5000 ms connect and read timeouts. On success onGetData calls fallbackSwitchServer and
 * removes the task by NAME, the same name HB checks before scheduling another probe.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.Interval;
import com.britevio.shared.ServerInfo;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks once every 60 seconds of HB agent is called and it is not connected to
 * MainServer. If it is - it will force switch to MainServer.
 *
 */
public class HBCheckOnce extends SchedulerTask {

	/**
	 * Scheduler key: HB tests for it with hasTask and onGetData removes the task by it.
	 */
	public static final String NAME = "CheckMainServerAvailability";
	public HBCheckOnce() {
		super(NAME);
		setInterval(Interval.getSimpleInterval(60));
	}

	/**
	 * Check if main server is online
	 *
	 * @param srvInfo    ServerInfo instance
	 * @return boolean true if main server is online, false otherwise
	 */
	public boolean checkHB(ServerInfo srvInfo) {

		boolean isOK = false;
		// With no main server or a port of zero or less there is nothing to probe, so the result
		// is false.
		if(srvInfo == null || srvInfo.getPort() <= 0){
			return isOK;
		}
		AgentEngine agent = AgentEngine.getInstance();
		Socket socket = null;
		try {
			socket = SocketFactory.getSocket(agent, 5000);

			try{
				socket.connect(new InetSocketAddress(srvInfo.getHost(), srvInfo.getPort()), 5000);
				RTLogger.print(1, "MAIN server is back (H)?");
			}catch(Exception e){
				// Any failure on the hostname moves to a new socket on the public IP; if that also
				// fails the outer catch prints it and the result stays false.
				SocketUtils.closeSocket(socket);
				socket = SocketFactory.getSocket(agent, 5000);
				socket.connect(new InetSocketAddress(srvInfo.getPublicIP(), srvInfo.getPort()), 5000);
				RTLogger.print(1, "MAIN server is back (I)?");
			}

			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			SDataOutputStream out = new SDataOutputStream(outputStream, agent.getProtocolVersion());

			// Only the output wrapper is rebuilt on the TLS socket, since the reply is read as one
			// raw byte.
			if (agent.getAgentProperties().isTlsActivated()) {
				socket = SocketFactory.upgradeToTLS(socket);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				out = new SDataOutputStream(outputStream, agent.getProtocolVersion());
			}

			out.write(86);
			int protocolVersion = agent.getProtocolVersion();
			out.writeInt(protocolVersion);
			out.write(70);
			out.writeUTF(agent.getAgentID());
			out.write(49);

			char chr = (char)(inputStream.read());

			// '0', '2' and '7' are the replies HB handles as answers from a running server, so
			// each counts as up; any other byte, including end of stream, throws and is printed.
			switch (chr) {
				case '0' :
				case '2' :
				case '7' :
					isOK=true;
					RTLogger.print(1, "MAIN server is back (P-ok).");
					break;
				default : {
					throw new RuntimeException("not boom server is running remote port?");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			SocketUtils.closeSocket(socket);
		}

		return isOK;
	}

	/* (non-Javadoc)
	 * @see com.britevio.sa.SchedulerTask#onInit()
	 */
	@Override
	public boolean onInit() throws Exception {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.britevio.sa.SchedulerTask#onStartRun()
	 */
	@Override
	public boolean onStartRun() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.britevio.sa.SchedulerTask#onGetData()
	 */
	@Override
	public boolean onGetData() {
		// A false result leaves the task scheduled to try again; the run returns true either way.
		if (checkHB(AgentEngine.getInstance().getServers().getMainServer())) {
			AgentEngine.getInstance().getServers().fallbackSwitchServer();			
			AgentEngine.getInstance().getScheduler().removeTask(NAME);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.britevio.sa.SchedulerTask#onStopRun()
	 */
	@Override
	public boolean onStopRun() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.britevio.sa.SchedulerTask#onStopTask()
	 */
	@Override
	protected boolean onStopTask() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.britevio.sa.SchedulerTask#refresh()
	 */
	@Override
	public boolean refresh() {
		return true;
	}

}
