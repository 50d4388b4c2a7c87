package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Stop the running notification interface from the manager server if it's found.
 *
 *
 */
public class ScNotificationStop extends ServerClient {
    /** The notification name. */
    public String m_name = null;

    /**
     * Instantiates a new notification stop.
     *
     * @param auth
     *            the auth
     * @param name
     *            the notification name
     */
    public ScNotificationStop(IServerAuth auth, String name) {
	super(auth);
	setCommand("STOP_NOTIFIER");
	this.m_name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResultObject() {
	// Before any reply, m_result is null and this returns the text "null".
	return "" + m_result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);
	os.writeUTF(this.m_name);
	// The reply is either "T" or the server's message. A message leaves isOKFinished unset and
	// creates no m_lastException.
	m_result = is.readUTF();
	if ("T".equals(m_result))
	    isOKFinished = true;
    }

}
