package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Deletes indications on the server (and its slaves).
 *
 * Parameters: the indication IDs
 */
public class ScDeleteIndications extends ScArchiveIndications {

	public ScDeleteIndications(IServerAuth auth, String[] ids) {
		super(auth, "DELETE_MSG", ids);
	}
}
