/*
 * Supplies the ServerPolicyStatus for a server looked up by its name.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.shared.ext.ServerPolicyStatus;

public interface IServerPolicyStatusProvider {
	
	public ServerPolicyStatus getServerPolicyStatus(String serverName);

}
