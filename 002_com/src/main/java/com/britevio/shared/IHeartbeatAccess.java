package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

/**
 * The side of a heartbeat: its mode and the updates pending for the other side.
 */
public interface IHeartbeatAccess {
	public int getMode();

	public void setMode(int modeStatus);

	public boolean pendingUpdates();

	public void fetchRemoteUpdates(SDataInputStream in, SDataOutputStream out);

	public boolean needsToBeChecked();
}
