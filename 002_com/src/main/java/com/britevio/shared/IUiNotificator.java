package com.britevio.shared;

import com.britevio.ctrl.sc.CMD;

/**
 * Queues commands for the connected user interfaces.
 */
public interface IUiNotificator {
	public void addPendingToALL(CMD cmd);

	public void addPendingToALL(String cmdsCommand);

	public boolean addPendingToUser(CMD cmd, String user);

	public boolean addPendingToUser(String cmdsCommand, String user);
}
