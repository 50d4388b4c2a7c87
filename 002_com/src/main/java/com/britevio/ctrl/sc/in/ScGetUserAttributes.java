package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Retrieve the list of this configuration attributes assigned to this user
 * role.
 *
 *
 */
public class ScGetUserAttributes extends ServerClient {

    /**
     * The map of current user/special/site attributes.
     */
    Map<String, String> m_map = new LinkedHashMap<>();

    /**
     * Instantiates a new gets the user attributes.
     *
     * @param auth
     *            the auth
     */
    public ScGetUserAttributes(IServerAuth auth) {
	super(auth);
	setCommand("USER_ATTRIBUTES");
    }

    /**
     * Gets the map.
     *
     * @return the map
     */
    @Override
    public Map<String, String> getResultObject() {
	return m_map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);

	// Pairs are announced by true, and a false ends the list. The map is not cleared between runs,
	// so a repeated key takes the latest value and insertion order is kept.
	while (is.readBoolean()) {
	    String key = is.readUTF();
	    String value = is.readUTF();
	    m_map.put(key, value);
	}

	isOKFinished = true;
    }

}
