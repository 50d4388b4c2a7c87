/*
 * Pushes a list of stored indications to a named notification interface; runCommand is the client
 * side and runCommandServer the matching server side of the same exchange. The client sends the
 * interface ID and waits for "T". It then streams the IDs, each preceded by true and ended by
 * false, and reads a final "T" or error text. When the interface is unknown or stopped, the server
 * writes an error text instead of "T" and the client sends no IDs. Any failure text is kept both
 * as the result and as the last exception.
 */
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

public class ScPushIndi2Notifier extends ServerClient {
	
	List<String> m_indicationIDs = null;
	String m_notifiID = null;
	
	/**
	 * 
	 * @param auth
	 * @param indicationIDs
	 * @param notifiID
	 */
	public ScPushIndi2Notifier(IServerAuth auth, List<String> indicationIDs, String notifiID) {
		super(auth);
		setCommand("PUSH_INDI2NOTI");
		m_indicationIDs = indicationIDs;
		m_notifiID = notifiID;
	}
	
	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		
		os.writeUTF(m_command);
		os.writeUTF(m_notifiID);
		String answ = is.readUTF();
		if  ("T".equals(answ)) {
			// IDs are sent only after "T", which matches the server, because the server reads IDs
			// only after writing "T".
			for (String iid : m_indicationIDs) {
				os.writeBoolean(true);
				os.writeUTF(iid);
			}
			// last indi sent
			os.writeBoolean(false);
			answ = is.readUTF();
			if  ("T".equals(answ)) {
				isOKFinished = true;
			} else {
				m_result = answ;
				m_lastException = new Exception(answ);
			}
		} else {
			m_result = answ;
			m_lastException=new Exception(answ);
		}
	}

	@SuppressWarnings("boxing")
	public void runCommandServer(SDataInputStream is, SDataOutputStream os, INotiMgr mgr, IGetEvent ep, String user) throws IOException {
		
		String notifiID = is.readUTF();
		Notifier n = mgr.getNotifier(notifiID, false);
		if (n == null) {
			// A notifier that is not running is reported as not found when it has no
			// configuration, and otherwise as not running.
			if (mgr.getConfig(notifiID) == null) {
				os.writeUTF("Notification interface not found!");
			} else {
				os.writeUTF("Notification interface is not running!");	
			}
		} else {
			if (!n.isStarted()) {
				os.writeUTF("Notification interface is not running!");
				
			} else {
				String answ = "T";
				os.writeUTF(answ);
				// read IDs and push
				int count = 0;
				// On any failure the remaining flagged IDs are still drained from the stream, so
				// the client's final readUTF gets the error text and stays in step with the
				// stream.
				try {
					while  (is.readBoolean()) {
						String id = is.readUTF();
						SEventFwd sef = ep.getEvent(id);
						mgr.sendAsNotification(notifiID, sef, user );
						count++;
					}
					os.writeUTF("T");
					
 				} catch  (NotifierStopped stopped) {
					while  (is.readBoolean()) is.readUTF();
					os.writeUTF("Notification interface is not running!");
				} catch  (NotifierQueueFull full) {
					while  (is.readBoolean()) is.readUTF();
					// The count covers only indications handed over before the queue filled, e.g.
					// 3 of 5.
					os.writeUTF("Notification queue is full! Count of indications sent: "+count);
				} catch  (Throwable e) {
					while  (is.readBoolean()) is.readUTF();
					os.writeUTF("Unexpected error during sending indication: "+e.getMessage());
				}
			
			}
		}
	}

	
}
