/*
 * Scheduled heartbeat over the Netty client: each run pings the client's server ID with the
 * current time in ms as text, marking the current server up when the send returns and down when it
 * throws. Every run returns true.
 */
package com.britevio.agent;

import com.britevio.sa.SchedulerTask;
import com.britevio.shared.Interval;

public class HBNetty extends SchedulerTask {

	private final NettyClient nettyClient;

	public HBNetty(String taskName, NettyClient nettyClient, int interval) {
		super(taskName);
		this.nettyClient = nettyClient;

		setInterval(Interval.getSimpleInterval(interval));
	}

	@Override
	public boolean onInit() throws Exception {
		return true;
	}

	@Override
	public boolean onStartRun() {
		return true;
	}

	@Override
	public boolean onGetData() {
		try {
			nettyClient.sendPingMessage(nettyClient.getServerId(), System.currentTimeMillis() + "");
			AgentEngine.getInstance().getServers().updateCurrentServerStatus(true);
		} catch (Exception e) {
			AgentEngine.getInstance().getServers().updateCurrentServerStatus(false);
		}
		return true;
	}

	@Override
	public boolean onStopRun() {
		return true;
	}

	@Override
	protected boolean onStopTask() {
		return true;
	}

	@Override
	public boolean refresh() {
		return true;
	}
}
