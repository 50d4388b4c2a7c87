/*
 * Replaces HB's socket exchange with one HTTP request to the heartbeat path per run, optionally
 * through an HTTP proxy set up in the constructor. The first response byte picks the outcome: 0
 * confirms the agent, 7 means approval is pending, and 1 confirms it and hands the rest of the
 * response to an AgentWorker. Failures reuse HB's countFails and mode ladder, but this class does
 * not update the server status.
 */
package com.britevio.agent;

import com.britevio.agent.utils.VirtualSocketAgent;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;

public class HB_HTTPS extends HB {

	public static final String COMM_AGENT_HB = "/comm/agent/hb";

	public Proxy m_proxy = Proxy.NO_PROXY;

	public HB_HTTPS() {
		super();
		// The proxy is used only when the type starts with "HTTP" and a host and a non-zero port
		// are set; otherwise NO_PROXY stays and the values are logged.
		if(agent.getAgentProperties().getProxyType()!=null && agent.getAgentProperties().getProxyType().startsWith("HTTP") &&
				agent.getAgentProperties().getProxyHost()!=null && agent.getAgentProperties().getProxyPort()!=0){
			this.m_proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(agent.getAgentProperties().getProxyHost(), agent.getAgentProperties().getProxyPort()));
			RTLogger.print(1, new StringBuffer("HTTP Proxy will be used: ").append(agent.getAgentProperties().getProxyHost()).append(':').append(agent.getAgentProperties().getProxyPort()));
		}else{
			RTLogger.print(1, new StringBuffer("HTTP Proxy not defined or incorrect: ").append("TYPE: ").append(agent.getAgentProperties().getProxyType()).append(' ').append(agent.getAgentProperties().getProxyHost()).append(':').append(agent.getAgentProperties().getProxyPort()));
		}
	}

	@Override
	public boolean onInit() throws Exception {
		return super.onInit();
	}

	@Override
	public synchronized boolean onGetData() {
		String urlPath = COMM_AGENT_HB;

		// A new HTTPOut is built each run with HB's connect and read timeouts in ms.
		HTTPOut htout = new HTTPOut(this.m_proxy, agent, agent.getAgentProperties().getHbConnectTimeoutMs(), agent.getAgentProperties().getHbReadTimeoutMs());
		try {
			SDataInputStream dataInput = htout.sendData(urlPath, null, null);
			// Non-200 responses throw before the body is read and count as a failure.
			if (htout.getLastResponse() != HttpURLConnection.HTTP_OK){
				RTLogger.print(5, "HTTP Response Errr: "+htout.getLastResponse());
				throw new IOException("HTTP Error: "+htout.getLastResponse());
			}
			int answer = dataInput.read();
			// An empty body gets one resend; a second -1 reaches case -1 and throws.
			if (answer == -1) {
				dataInput.close();
				dataInput = htout.sendData(urlPath, null, null);
				answer = dataInput.read();
			}
			switch (answer) {
				case -1 : throw new IOException("End of Stream");
				case 0 :
					setLastRealPingTime();
					agent.setMode(1);
					break;
				case 7 : 
					RTLogger.print(5, "Approval request pending....");
					break;
				case 1 :
						setLastRealPingTime();
						agent.setMode(1);
						// The worker reads the rest of the response through a VirtualSocketAgent
						// tied to the session ID and writes to an in-memory buffer;
						// try-with-resources closes the virtual socket afterwards.
						AgentWorker worker = new AgentWorker(null, Collections.EMPTY_MAP);
						try (VirtualSocketAgent agentSocket = new VirtualSocketAgent(htout.getLastSessionID(), htout,urlPath)) {
							agentSocket.getIs().setInputStream(dataInput.getInputStream());
							ByteArrayOutputStream bb = new ByteArrayOutputStream();
							agentSocket.getOs().setOutputStream(bb);
							worker.processIncomingData(agentSocket.getOs(), agentSocket.getIs());
						}
						break;
				default : {
					RTLogger.print(5, "HTTP Response Unknown: "+answer);
					throw new IOException("HTTP Error: "+htout.getLastResponse());
				}
			}
			RTLogger.print(5, "HTTP HB OK");
		} catch (Exception e) {
			if (agent.isFixedIPUsed())
				RTLogger.print(2,"HTTPS hb failed(1): "+e.getMessage()+" host="+agent.getServers().getCurrentServer()+" localIP:"+agent.getAgentIP());
			else
				RTLogger.print(2, "HTTPS hb failed(1): "+e.getMessage()+" host="+agent.getServers().getCurrentServer());
			

			// Same ladder as HB: the first three failures set mode 2, later ones mode 3, but no
			// stack trace is logged and the run still returns true.
			if (countFails>2) 
				agent.setMode(3);
			else {
				agent.setMode(2);
				countFails++;
			}
		}

		return true;
	}

}
