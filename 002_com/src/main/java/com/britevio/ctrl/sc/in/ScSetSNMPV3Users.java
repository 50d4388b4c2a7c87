package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Writes the SNMPv3 users (a JSON array) to the SNMP package on the server.
 */
public class ScSetSNMPV3Users extends ScPutFileFromString {

	/** The users file, relative to the server's package directory srv/packages. */
	static final String USERS_FILE = "/SNMP/snmp/users.asf";

	public ScSetSNMPV3Users(IServerAuth auth, String json) {
		super(auth, "srv/packages" + USERS_FILE, json);
	}
}
