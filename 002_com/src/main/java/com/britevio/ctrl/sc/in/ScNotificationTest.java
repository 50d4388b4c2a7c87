package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.NovelConfig;

import java.io.IOException;

/**
 * Test the notification interface configuration on the server.
 *
 *
 */
public class ScNotificationTest extends ServerClient {
    /** The config of the interface. */
    NovelConfig m_conf = null;

    /** A valid email to be sent out. */
    String m_emailAddr = null;

    /**
     * Instantiates a new notification test.
     *
     * @param auth
     *            the auth
     * @param conf
     *            the conf
     * @param emailAddr
     *            the email addr
     */
    public ScNotificationTest(IServerAuth auth, NovelConfig conf,
	    String emailAddr) {
	super(auth);
	setCommand("TEST_NOTIFIER_CONF");
	this.m_conf = conf;
	this.m_emailAddr = emailAddr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getResultObject() {
	return "" + m_result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);
	// m_conf must not be null.
	m_conf.send(os);
	os.writeUTF(m_emailAddr);
	// The first reply is the server's message and is kept as the result in every case. The second
	// reply is the status flag, where only "T" means success.
	m_result = is.readUTF();
	String flag = is.readUTF();
	if ("T".equals(flag))
	    isOKFinished = true;
    }

}
