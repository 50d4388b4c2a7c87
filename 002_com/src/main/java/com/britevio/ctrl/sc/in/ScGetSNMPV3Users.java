package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Reads the SNMPv3 users (a JSON array) from the SNMP package on the server. When the file is
 * missing, isFileExists() is false.
 */
public class ScGetSNMPV3Users extends ScGetFileAsString {

	public ScGetSNMPV3Users(IServerAuth auth) {
		super(auth, ScSetSNMPV3Users.USERS_FILE, "file");
	}
}
