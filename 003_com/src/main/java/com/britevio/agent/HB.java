/*
 * Runs as a scheduled heartbeat: each run opens a fresh TCP socket to the agent's current server,
 * sends a short identifying handshake and acts on a single reply character. onGetData drives it
 * all; the connect step tries the server hostname and then its public IP, and connected plus
 * lastConnectedViaHostname remember which worked so later runs can go straight to the IP. Replies
 * lead to pendingRequest, getSlaveServerInfo or the agent's update fetch. Consecutive failures
 * drive the agent mode, and while on a backup server the task schedules HBCheckOnce to probe the
 * main server.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.ServerInfo;
import com.britevio.shared.ServerType;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keep alive or HB or heart beat task from agent to server
 */
public class HB extends SchedulerTask {
	/**
	 * Thrown in onGetData to jump from the hostname attempt straight to the public-IP attempt; the
	 * same catch handles it and real connect errors.
	 */
	public static final SocketException SKIP_BAD_HOSTNAME= new SocketException("skip bad hostname");
	protected AgentEngine agent;
	/**
	 * Consecutive runs that ended in an exception; reset to zero after a handled reply and used to
	 * choose agent mode 2 or 3.
	 */
	protected int countFails=0; 

	/**
	 * Shared by all instances: incremented by each pendingRequest call and reset to zero by
	 * setLastRealPingTime.
	 */
	public static AtomicInteger countPendingRequests = new AtomicInteger(0);
	
	/**
	 * Time in ms of the last confirmed ping; zero means the server has not yet confirmed this
	 * agent.
	 */
	protected long lastTimeRealPing = 0;
	protected boolean connected=false;
	protected boolean lastConnectedViaHostname = false; 
	

	public HB() {
		super("HB___@@INTERNAL");
		agent = AgentEngine.getInstance();
	}
	

	@Override
	public long getInterval() {
		// Example: hbIntervalSec 30 gives 30000 ms; zero or negative falls back to 10000 ms.
		int hbInterval = agent.getServers().getCurrentServer().getHbIntervalSec();
		if (hbInterval <= 0)
			return 10000;
		else
			return hbInterval * 1000L;
	}
	
	public long getLastTimeRealOnline() { 
		return lastTimeRealPing; 
	}

	public long getTimeFromLastRealPing() { 
		return System.currentTimeMillis()- getLastTimeRealOnline(); 
	}
	
	public boolean isPingNecessary() {
		return ((System.currentTimeMillis() - lastTimeRealPing) > getInterval());
	}
	
	@Override
	public boolean onGetData() {
		// The check below returns true without connecting when the agent does not need checking
		// and the last confirmed ping is under 60000 ms old; while lastTimeRealPing is zero the
		// exchange always happens.
		boolean isOK=false;
		//first serious chekc for 60 seceond there is no need for ping again.
		if(agent.needsToBeChecked()==false)
			if((System.currentTimeMillis() - lastTimeRealPing) < 60000)
				return true;
		
		Socket socket=null;
		
		try {
			// A new socket is built and bound each run; the finally block closes it on every path,
			// including the early return when no connection is made.
			socket = SocketFactory.getSocket(agent, getReadTimeOut());
			SocketFactory.bindSocket(agent, socket);
			ServerInfo serverInfo = agent.getServers().getCurrentServer();
			String host = serverInfo.getHost();
			RTLogger.print(6, "Trying to connect : "
					+ host + " on port : " + serverInfo.getPort());
			
			try {
				// After a run that only connected via public IP, the hostname is not retried;
				// throwing here sends control to the IP fallback.
				if (connected && !lastConnectedViaHostname)
					throw SKIP_BAD_HOSTNAME;
				InetSocketAddress serverAddr = new InetSocketAddress(host,
						 serverInfo.getPort());
				if (serverAddr.isUnresolved())
					throw new SocketException("Unresolved hostname : " + host);
				socket.connect(serverAddr, getConnectTimeOut());
				connected=true;
				lastConnectedViaHostname = true;
				RTLogger.print(6, "Connected to : " + host);
			} catch (java.net.SocketException | SocketTimeoutException e) {
				// The failed socket is closed and a new one created and bound before trying the
				// public IP. If that also fails the server is marked down and the run ends without
				// counting a failure.
				SocketUtils.closeSocket(socket);
				lastConnectedViaHostname = false;
				connected=false;

				RTLogger.print(5, "Failed to connect : " + host);
				try {
					socket = SocketFactory.getSocket(agent, getReadTimeOut());
					SocketFactory.bindSocket(agent, socket);
					RTLogger.print(5, "Trying to connect : "
							+ serverInfo.getPublicIP() + " on port : " + serverInfo.getPort()
							+ " ServerType: "
							+ serverInfo.getType());
					InetSocketAddress serverAddr = new InetSocketAddress(
							 serverInfo.getPublicIP(), serverInfo.getPort());
					socket.connect(serverAddr, getConnectTimeOut());
					connected=true;
				} catch (java.net.SocketException | SocketTimeoutException e2) {
					SocketUtils.closeSocket(socket);
					connected=false;
					RTLogger.print(5, "Failed to connect : " + serverInfo.getPublicIP());
					agent.getServers().updateCurrentServerStatus(false);
				}
			}

			// Connect failures return here, skipping countFails, the mode change and the
			// backup-server check at the end.
			if(connected==false) {
				return isOK;
			}

			// Taken before any TLS upgrade; replaces the agent's stored IP when it differs, unless
			// it is loopback.
			InetAddress localAddr = socket.getLocalAddress();
			String localAgentIP = localAddr.getHostAddress();
			socket.setSoLinger(true, 1); //wait max 1second for packet to be send around

			if (RTLogger.getCurrentLevel() >= 5) {
				try {
					RTLogger.print(5, "  HB working with local ip: "
							+ localAgentIP + " port: "+  socket.getLocalPort()	+ //
							" remote ip: " + socket.getInetAddress().getHostAddress()  + " port:" + socket.getPort());
				}
				catch (Exception e2) {
				}
			}

			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			SDataOutputStream out = new SDataOutputStream(outputStream, agent
					.getProtocolVersion());
			SDataInputStream in = new SDataInputStream(inputStream);

			// Both stream wrappers are rebuilt on the upgraded socket's streams before anything is
			// written.
			if (agent.getAgentProperties().isTlsActivated()) {
				socket = SocketFactory.upgradeToTLS(socket);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				out = new SDataOutputStream(outputStream, agent.getProtocolVersion());
				in = new SDataInputStream(inputStream);
			}

			// Handshake order: a byte, the protocol version int, a byte, the agent ID, a closing
			// byte; HBCheckOnce.checkHB sends the same sequence.
			out.write(86);
			int protocolVersion = agent.getProtocolVersion();

			out.writeInt(protocolVersion);
			out.write(70);

			out.writeUTF(agent.getAgentID());

			//update local ip if changed?!
			if ( (!localAddr.isLoopbackAddress()) && (!localAgentIP.equals(agent.getAgentIP())))
				agent.setAgentIP(localAgentIP);

			out.write(49);
			
			char chr=(char)inputStream.read();

			switch (chr) {
			// A reject skips the failure counter and mode change; the catch below switches to the
			// fallback server.
			case '!':
				throw new ServerReject();
			case '7':
				// Registration pending: sends agent details, then polls nine times at 100 ms
				// (about 0.9 s) for a follow-up character, stopping early on data or a closed
				// socket. A follow-up '8' or '2' is handled as at top level; lastTimeRealPing is
				// not updated.
				pendingRequest(out);
			
				int count = 1;
				while(count<10){
					Thread.sleep(100);
					count++;
					if(in.available()>0 || socket.isClosed()){
						break;
					}
				}
				if(in.available()>0){
					chr=(char)inputStream.read();
					
					if (chr=='8') {
						getSlaveServerInfo(out, in);
					}else if(chr=='2'){
						agent.fetchRemoteUpdates(in, out);
					}
				}
				if(getLastTimeRealOnline()==0){
					RTLogger.print(1,"Registration request is pending.");
					try {
						RTLogger.print(1,"Socket binded to local hostname: "+socket.getLocalAddress().getHostName());
					} catch (Exception e2) {
					}
				} 
				break;			
			case '0':
				setLastRealPingTime();
				agent.setMode(1);
				break;
			case '2':
				setLastRealPingTime();
				agent.setMode(1);
				RTLogger.print(3, "processing server updates. "+agent.getAgentHostname());
				agent.fetchRemoteUpdates(in, out);
				break;
			// Unlike '0' and '2', this leaves lastTimeRealPing and the mode unchanged.
			case '8':				
				getSlaveServerInfo(out, in);
				break;			
			default:
				RTLogger.print(3, "Unsupported int "+chr);
				throw new ProtocolMissmatch();
			}


			// Reached after any reply except '!' or an unknown one, so a pending '7' also clears
			// the failure count and marks the server up.
			countFails=0;
			agent.getServers().updateCurrentServerStatus(true);
		} catch (ServerReject e) {
			RTLogger.print(1, "Got Reject from server: " + agent.getServers().getCurrentServer());
			agent.getServers().fallbackSwitchServer();
		} 
		catch (Exception e) {
			if (agent.isFixedIPUsed())
				RTLogger.print(2,"hb failed(1): "+e.getMessage()+" host="+agent.getServers().getCurrentServer()+" localIP:"+agent.getAgentIP());
			else
				RTLogger.print(2, "hb failed(1): "+e.getMessage()+" host="+agent.getServers().getCurrentServer());
			
			// Trace from zero: failures one to three set mode 2 and raise countFails to 3; later
			// failures set mode 3, and since countFails then stays at 3 each logs the stack trace.
			if (countFails>2) {
				agent.setMode(3);
				if(countFails==3)
					RTLogger.print(5, "hb ", e);
			}
			else {
				agent.setMode(2);
				countFails++;
			}

			agent.getServers().updateCurrentServerStatus(false);

			
		}finally {
			SocketUtils.closeSocket(socket);
		}
		// While connected to a BACKUP server with a main server set, schedules HBCheckOnce unless
		// a task with its NAME already exists.
		if (connected && (agent.getServers().getMainServer() != null) &&
				(ServerType.BACKUP == agent.getServers().getCurrentServer().getType()) &&
				(!agent.getScheduler().hasTask(HBCheckOnce.NAME))){
			//run once every 60 sec check if main servers is back!
			agent.getScheduler().addTask(new HBCheckOnce(), 0);
		}
		return isOK;
	}



	/**
	 * Logs "online" only on the first confirmation, then stamps the time and clears the shared
	 * pending counter.
	 */
	protected void setLastRealPingTime() {
		if(lastTimeRealPing==0)
			RTLogger.print(2, "HB: Server is online");
		lastTimeRealPing=System.currentTimeMillis();
		countPendingRequests.set(0);
	}



	/**
	 * Switches the stream version to 1 under TLS or 2 otherwise, then sends ID, OS and
	 * "hostname:port" plus extended info, using the TLS port under TLS. An agent port of -2
	 * appends further fields ending with the disabled flag, HB interval and comm type.
	 */
	public static void pendingRequest(SDataOutputStream out) throws IOException {
		boolean isTLS = AgentEngine.getInstance().getAgentProperties().isTlsActivated();
		countPendingRequests.incrementAndGet();
		String agentID = AgentEngine.getInstance().getAgentID();
		out.setVersion(isTLS?1:2);
		out.writeUTF(agentID);
		out.writeUTF(AgentEngine.getInstance().getAgentOS());
		out.writeUTF(AgentEngine.getInstance().getAgentHostname() + ":" 
				+ (isTLS?AgentEngine.getInstance().getAgentProperties().getAgentTlsPort():AgentEngine.getInstance().getAgentPort())
				+ AgentEngine.getExtendedAgentInfo());
		if(AgentEngine.getInstance().getAgentProperties().getAgentPort()==-2){
			out.writeInt(2);
			out.writeUTF("");
			out.writeBoolean(AgentEngine.getInstance().getDisabled());
			out.writeInt(AgentEngine.getInstance().getAgentProperties().getHbInterval());
			out.writeUTF(AgentEngine.getInstance().getAgentProperties().getCommType());
		}
	}

	/**
	 * Parses one UTF JSON string into ServerInfo with Gson and stores it as the slave server; one
	 * byte acknowledges success, another reports failure, and an error sending that byte is
	 * ignored.
	 */
	protected static void getSlaveServerInfo(SDataOutputStream out, SDataInputStream in) throws IOException {   
		try {			
			String res = in.readUTF();			
			Gson gson = new Gson();
			ServerInfo srv = gson.fromJson(res, ServerInfo.class);
			AgentEngine.getInstance().setSlaveServerHost(srv);
			out.write(84);
		} 
		catch (Exception e) {
			RTLogger.print(2, "Server information could not retrieved due to socket exception." ,e );
			try {
				out.write(70);
			} catch (Exception e2) { }
		}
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

	protected int getConnectTimeOut() {
		return agent.getAgentProperties().getHbConnectTimeoutMs();
	}

	protected int getReadTimeOut() {
		return agent.getAgentProperties().getHbReadTimeoutMs();
	}

	public boolean isConnected() {
		return connected;
	}

	public static class ProtocolMissmatch extends IOException {
		public ProtocolMissmatch() {
			super("Unexpected data received");			
		}		
	}
	
	/**
	 * Caught separately in onGetData so a reject switches servers without counting a failure.
	 */
	public static class ServerReject extends IOException {
		public ServerReject() {
			super("Unexpected data received");			
		}		
	}

}
