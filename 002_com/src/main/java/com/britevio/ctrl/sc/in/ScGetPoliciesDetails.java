/*
 * Fetches policy details from the server as a map from a key to an array of strings. runCommand
 * writes the command, reads a count and then that many lines, and stores the built map as the
 * result that getResultObject returns.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Retrive policy details.
 *
 *
 */
public class ScGetPoliciesDetails extends ServerClient {

    /**
     * Instantiates a new gets the policies details.
     *
     * @param auth
     *            the auth
     */
    public ScGetPoliciesDetails(IServerAuth auth) {
	super(auth);
	setCommand("GET_POLICIES_DETAILS");
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String[]> getResultObject() {
	return (Map<String, String[]>) m_result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);
	int size = is.readInt();
	Map<String, String[]> details = new HashMap<>();
	for (int i = 0; i < size; i++) {
	    String line = is.readUTF();
	    // The first field becomes the key and the rest the value, so key, x, y joined by the
	    // separator yields key -> {x, y}; a repeated key replaces the earlier entry.
	    String[] parts = line.split("\u25BA");
	    String[] arr = new String[parts.length - 1];
	    System.arraycopy(parts, 1, arr, 0, arr.length);
	    details.put(parts[0], arr);
	}

	m_result = details;
	isOKFinished = true;
    }
}
