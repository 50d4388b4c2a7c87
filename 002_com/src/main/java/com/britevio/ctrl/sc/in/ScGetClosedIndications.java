package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;

/**
 * Loads the closed (acknowledged) indications of the server. Only indications that pass every
 * added filter are kept; with no filter, all are kept.
 */
public class ScGetClosedIndications extends ScGetActiveIndications {

	public ScGetClosedIndications(IServerAuth auth, ICmdPostProcess eventProcessor) {
		super(auth, "GETACKNMESSAGES_EXT_ZIP", eventProcessor);
	}
}
