/*
 * Sends GET_UITEMS and reads the reply in a fixed order: an int count, that many UItem records,
 * then a status string. runCommand stores the list in m_result and sets isOKFinished only when the
 * status equals T.
 */
package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.UItem;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the UI items that user rights refer to: a count, the items, then the status.
 */
public class ScGetUItems extends ServerClient {

	public ScGetUItems(IServerAuth auth) {
		super(auth);
		setCommand("GET_UITEMS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<UItem> getResultObject() {
		return (List<UItem>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// A negative count makes the ArrayList constructor throw IllegalArgumentException.
		int size = is.readInt();
		List<UItem> items = new ArrayList<UItem>(size);
		for (int i = 0; i < size; i++) {
			UItem item = new UItem(null);
			item.read(is);
			items.add(item);
		}
		m_result = items;
		// The list is stored before the status is read, so it is kept even when the status is not
		// T.
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
