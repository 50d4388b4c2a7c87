package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IGetEvent;
import com.britevio.ctrl.sc.INotiMgr;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NotifierQueueFull;
import com.britevio.shared.notify.NotifierStopped;

import java.io.IOException;
import java.util.List;

/**
 * Send the list of retrieved indications to the remote notification interface.
 *
 *
 */
public class ScPushIndi2Notifier extends ServerClient {

    /** List of indication IDs to be sent. */
    List<String> m_indicationIDs = null;

    /** The notification interface name to which the indications are sent. */
    String m_notifiID = null;

    /**
     * Instantiates a new push indi2 notifier.
     *
     * @param auth
     *            the auth
     * @param indicationIDs
     *            the indication i ds
     * @param notifiID
     *            the notifi ID
     */
    public ScPushIndi2Notifier(IServerAuth auth, List<String> indicationIDs,
	    String notifiID) {
	super(auth);
	setCommand("PUSH_INDI2NOTI");
	this.m_indicationIDs = indicationIDs;
	this.m_notifiID = notifiID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);
	os.writeUTF(m_notifiID);

	// The server reports the notifier state before any ID is sent. IDs follow only after "T";
	// otherwise the state text becomes both the result and the exception message.
	String answ = is.readUTF();

	if ("T".equals(answ)) {
	    // Each ID is announced by true.
	    for (String iid : m_indicationIDs) {
		os.writeBoolean(true);
		os.writeUTF(iid);
	    }

	    // end of the ID list
	    os.writeBoolean(false);

	    // The second reply is "T" or a message, such as the count sent before the queue filled.
	    answ = is.readUTF();
	    if ("T".equals(answ)) {
		isOKFinished = true;
	    } else {
		this.m_result = answ;
		this.m_lastException = new Exception(answ);
	    }
	} else {
	    this.m_result = answ;
	    this.m_lastException = new Exception(answ);
	}
    }

    /**
     * Run command on server.
     *
     * @param is
     *            the is
     * @param os
     *            the os
     * @param mgr
     *            the notification Manager
     * @param ep
     *            the event Proxy
     * @param user
     *            the user if there's an authenticated user
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void runCommandServer(SDataInputStream is, SDataOutputStream os,
	    INotiMgr mgr, IGetEvent ep, String user) throws IOException {
	String notifiID = is.readUTF();

	Notifier n = mgr.getNotifier(notifiID, false);
	if (n == null) {
	    // An unknown name and a stopped notifier give different messages. Neither reads the ID
	    // list, which matches the client sending none after a non-"T" reply.
	    if (mgr.getConfig(notifiID) == null)
		os.writeUTF("Notification interface not found!");
	    else
		os.writeUTF("Notification interface is not running!");
	} else if (!n.isStarted()) {
	    os.writeUTF("Notification interface is not running!");
	} else {
	    os.writeUTF("T");
	    // Counts the indications handed over before a failure, for the queue-full message.
	    int count = 0;

	    try {
		while (is.readBoolean()) {
		    String id = is.readUTF();
		    SEventFwd sef = ep.getEvent(id);
		    mgr.sendAsNotification(notifiID, sef, user);
		    count++;
		}
		os.writeUTF("T");
	    } catch (NotifierStopped e) {
		skipIds(is);
		os.writeUTF("Notification interface is not running!");
	    } catch (NotifierQueueFull e) {
		skipIds(is);
		os.writeUTF("Notification queue is full! Count of indications sent: " + count);
	    } catch (Throwable e) {
		skipIds(is);
		os.writeUTF("Unexpected error during sending indication: " + e.getMessage());
	    }
	}
    }

    /**
     * Reads and drops the remaining IDs, so the whole list is consumed before the reply is
     * written.
     */
    private static void skipIds(SDataInputStream is) throws IOException {
	while (is.readBoolean()) {
	    is.readUTF();
	}
    }
}
