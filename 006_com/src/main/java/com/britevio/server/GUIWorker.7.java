package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.ext.EventIterator;
import com.britevio.shared.IEvent;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class GUIWorker extends CMDS implements Runnable {
	private final ServerEngine m_serverEngine;
	Socket m_socket;
	private String m_login;
	private UserRole m_userRole;
	private String m_hostAddressConnected;

	private void processObjects(SDataOutputStream out, SDataInputStream io, String command)
			throws IOException {
		String action = io.readUTF();
		int size = io.readInt();

		try {
			UserManager uMngr  = UserManager.getInstance();

			if (command.equalsIgnoreCase("GET_ProcessUSER") ) {
				boolean isOK = true;
				for (int i = 0; i < size; ++i) {
					User user = User.createNewUser();
					user.read(io);

					if (action.equalsIgnoreCase(ACTION_DELETE_OBJECT)) {
						isOK = uMngr.deleteUser(user);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "DELETE", "User=" + user.getLoginName(), null);
					} else if (action.equalsIgnoreCase(ACTION_CREATE_OBJECT)) {
						isOK = uMngr.saveUser(user);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "User=" + user.getLoginName(), null);
					} else if (action.equalsIgnoreCase(ACTION_UPDATE_OBJECT)) {
						User oldUser = uMngr.getUser(user.getLoginName());
						isOK = uMngr.saveUser(user);
						if (isOK) {
							if (oldUser == null)
								ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "User=" + user.getLoginName(), null);
							else
							if (oldUser.isActive() ^ user.isActive()) {
								if (user.isActive())
									ServerEngine.getInstance().getAuditLog().log(m_login, "ENABLE", "User=" + user.getLoginName(), null);
								else
									ServerEngine.getInstance().getAuditLog().log(m_login, "DISABLE", "User=" + user.getLoginName(), null);
							} else
								ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", "User=" + user.getLoginName(), null);
						}
					}
				}

				if (isOK) {
					out.writeUTF("T");
					m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
				} else
					out.writeUTF("Error processing operation on User");
			} else if (command.equalsIgnoreCase("GET_ProcessUSERROLE") ) {
				boolean isOK = true;
				for (int i = 0; i < size; i++) {
					UserRole userr = UserRole.createNewRole();
					userr.read(io);

					if ( action.equalsIgnoreCase(ACTION_DELETE_OBJECT) ) {
						isOK = uMngr.deleteRole(userr);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "DELETE", "UserRole=" + userr, null);
					} else if ( action.equalsIgnoreCase(ACTION_CREATE_OBJECT) ) {
						isOK = uMngr.saveRole(userr, true);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "UserRole=" + userr, null);
					} else if ( action.equalsIgnoreCase(ACTION_UPDATE_OBJECT) ) {
						UserRole oldRole = uMngr.getRoleByID(userr.getID());
						isOK = uMngr.saveRole(userr, true);
						if (isOK) {
							if (oldRole == null)
								ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "UserRole=" + userr.getName(), null);
							else
							if (oldRole.getName().equals(userr.getName()))
								ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", "UserRole=" + userr.getName(), null);
							else
								ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", "UserRole=" + oldRole.getName(), userr.getName());
						}
					}
				}
				if (isOK) {
					out.writeUTF("T");
					m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
				} else
					out.writeUTF("Error processing operation on User Role");

			} else if (command.equalsIgnoreCase("ProcessAGENT")) {
				List<AgentCard> arr = new ArrayList<AgentCard>();
				boolean canDo = true;

				for (int i = 0; i < size; i++) {
					AgentCard ac = new AgentCard();
					ac.read(io);
					if (canDo && !UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, ac.getAgentID() )) {
						canDo = false;
					}
					arr.add(ac);
				}
				if (!canDo) {
					out.writeUTF("Insufficient rights. Operation not permitted.");
				} else {
					// process if ok
					StringBuilder errors = new StringBuilder();
					boolean isSlavesOnly = true;
					for (int i = 0; i < size; i++) {
						AgentCard ac = (AgentCard)arr.get(i);

						if (ac.getOSName().startsWith("(BS:") ) {
							int closingBracketFirst = ac.getOSName().indexOf(")", 6);
							String server = ac.getOSName().substring(6, closingBracketFirst);
							SlaveServerCard ssc = m_serverEngine.getSlave(server);
							if (ssc != null && ssc.getScenario() < 3) {
								ac.setOSName(ac.getOSName().substring(closingBracketFirst + 1));
								ServerClient sc1 = ssc.getServerClient();
								sc1.start(command, action, new IODataStream[]{ac});
							}
						} else {
							isSlavesOnly = false;
							if ( action.equalsIgnoreCase(ACTION_DELETE_OBJECT) ) {
								RTLogger.print(5, "deprecated delete agent call");
							} else
							if ( action.equalsIgnoreCase(ACTION_CREATE_OBJECT) ) {
								try {
									m_serverEngine.getAgentRepository().createAgentCard(ac,m_login);
								} catch (Exception pe) {
									errors.append(pe.getMessage()).append('\n');
									RTLogger.print(2, "Skip creation of the conflicting AgentCard.", pe);
								}
							} else if ( action.equalsIgnoreCase(ACTION_UPDATE_OBJECT)) {
								m_serverEngine.getAgentRepository().updateFrom(ac , m_login);
							}
						}
					}
					if (!isSlavesOnly)
						m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
					if (errors.length() > 0)
						out.writeUTF( errors.toString() );
					else
						out.writeUTF("T");
				}
			}
		} catch (Throwable t)    {
			RTLogger.print(5, "Failed Command: " + command, t);
			try {out.writeUTF( ""+t.getMessage() ); } catch (Throwable t2) {}
		}
	}

	private void processGetHelps(SDataOutputStream out) throws IOException {
		Map<String, String> m_helps = m_serverEngine.getPolicyRepository().getHelps();
		int size = m_helps.size();
		out.writeInt( size );
		Iterator<Map.Entry<String, String>> it = m_helps.entrySet().iterator();
		for(int i = 0; i < size; i++){
			Map.Entry<String, String> en = it.next();
			String id = (String)en.getKey();
			String text = (String)en.getValue();
			out.writeUTF( id );
			out.writeUTF( text );
		}
		out.writeUTF("T");
	}

	private void processGetHelp(SDataOutputStream out, SDataInputStream io) throws IOException{
		String id = io.readUTF();
		Map<String, String> m_helps = m_serverEngine.getPolicyRepository().getHelps();
		String help = m_helps.get(id);
		if (help == null) {
			// ask slaves for help
			help = "";
			try {
				for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
					if (ssc.getScenario() >= 2) {
						ServerClient sc = ssc.getServerClientStandAlone();
						if (sc.run("GET_HELP", id, new String[] { id })) {
							help = (String)sc.getResultObject();
							break;
						}
					}
				}
			} catch (Throwable ssc) {
			}
		}
		out.writeUTF( help );
		out.writeUTF("T");

	}

	@Deprecated
	private void processGetFreshActiveMsgs(SDataOutputStream out, String user) throws IOException {
		EventOperations eventOperations = m_serverEngine.getEventsRouter().getEventOperations();
		Collection<SEventFwd> events = eventOperations.freshGetActiveMessages(user, m_hostAddressConnected);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			IEvent e = it.next();
			e.sendS(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}

	private void processGetFreshActiveMsgsEXT(SDataOutputStream out, String user) throws IOException {
		EventOperations eventOperations = m_serverEngine.getEventsRouter().getEventOperations();
		Collection<SEventFwd> events = eventOperations.freshGetActiveMessages(user, m_hostAddressConnected);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o  = (SEventFwd)it.next();
			if (o != null)
				o.sendSv2(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}
	private void processGetFreshActiveMsgsEXT_ZIP(SDataOutputStream outSock, String user, int protocolVresion, EventOperations eventOperations)
			throws IOException {
		m_socket.setSoTimeout(300000);
		Collection<SEventFwd> events = eventOperations.freshGetActiveMessages(user, m_hostAddressConnected);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		int count = 0; int predictedSize = 5324800;
		if(events.size() < 5000)
			predictedSize = events.size()  * 1024;
		ByteArrayOutputStream bbb = new ByteArrayOutputStream(predictedSize);
		SDataOutputStream sdo = new SDataOutputStream(bbb, protocolVresion);

		sdo.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o = it.next();
			if (o != null)
				o.sendSv2(sdo);

			if (++count >= 5000) {
				// dispatch stream to the client
				sdo.writeBoolean(false);
				outSock.writeInt(bbb.size());
				outSock.write(bbb.toByteArray());
				bbb.reset();
				count = 0;
			}
			sdo.writeBoolean(it.hasNext());
		}
		if (bbb.size() > 0) {
			// dispatch last chunk
			outSock.writeInt(bbb.size());//"The remaining stream"
			outSock.write(bbb.toByteArray());
		}
		outSock.writeInt(0); // zero size indicates end of stream to the client side
		outSock.writeUTF("T");
	}

	private void processGetFreshAcknMsgs(SDataOutputStream out, String user) throws IOException {
		Collection<SEventFwd> events = m_serverEngine.getEventsRouter().getEventOperations().freshGetAcknowledgedMessages(user);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			IEvent e = it.next();
			e.sendS(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}

	private void processGetFreshAcknMsgsEXT(SDataOutputStream out, String user) throws IOException {
		Collection<SEventFwd> events = m_serverEngine.getEventsRouter().getEventOperations().freshGetAcknowledgedMessages(user);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o  = (SEventFwd)it.next();
			if (o != null)
				o.sendSv2(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}

	private void processGetFreshAcknMsgsEXT_ZIP(SDataOutputStream outSock, String user, int protocolVresion,
												EventOperations eo)
			throws IOException {
		m_socket.setSoTimeout(300000);
		Collection<SEventFwd> events = eo.freshGetAcknowledgedMessages(user);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);

		int eventCount = 0, predictedSize = 5324800;
		if(events.size() <  5000)
			predictedSize = events.size() * 1024;
		ByteArrayOutputStream bbb = new ByteArrayOutputStream(predictedSize);
		SDataOutputStream sdo = new SDataOutputStream(bbb, protocolVresion);

		sdo.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o = it.next();
			if (o != null)
				o.sendSv2(sdo);

			if (++eventCount >= 5000) {
				// dispatch stream to the client
				sdo.writeBoolean(false);
				outSock.writeInt(bbb.size());
				outSock.write(bbb.toByteArray());
				bbb.reset();
				eventCount = 0;
			}
			sdo.writeBoolean(it.hasNext());
		}

		// dispatch last chunk
		outSock.writeInt(bbb.size());//"The remaining stream"
		outSock.write(bbb.toByteArray());

		outSock.writeInt(0); // zero size indicates end of stream
		outSock.writeUTF("T");
	}

	@Deprecated
	private void processGetAcknIDs(SDataOutputStream out) throws IOException {
		Enumeration<String> en = m_serverEngine.getEventsRouter().getEventOperations().getAcknowledgedIDs();
		out.writeBoolean(en.hasMoreElements());
		while (en.hasMoreElements()) {
			String id = (String)en.nextElement();
			out.writeUTF(id);
			out.writeBoolean(en.hasMoreElements());
		}
		out.writeUTF("T");
	}

	private void processGetAcknIDsA(SDataOutputStream out) throws IOException {
		Enumeration<String> en = m_serverEngine.getEventsRouter().getEventOperations().getAcknowledgedIDs();

		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements()) {
			String id = (String)en.nextElement();
			sb.append(id);
			if (en.hasMoreElements() )
				sb.append(',');
		}
		out.writeUTF( sb.toString() );
		out.writeUTF("T");
	}
	private void processGetAcknIDsB(SDataOutputStream out, String user) throws IOException {
		Enumeration<String> en = m_serverEngine.getEventsRouter().getEventOperations().getAcknowledgedIDs();

		GUIClientProxy cp =m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getClientCache(user);
		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements()) {
			String id = (String)en.nextElement();
			if(cp == null || !cp.isUserIndicationsFiltered() ||
					m_serverEngine.getEventsRouter().getEventOperations().isFilteredForUser(id, cp)) {
				sb.append(id);
				if (en.hasMoreElements() )
					sb.append(',');
			}
		}
		out.writeUTF( sb.toString() );
		out.writeUTF("T");
	}

	private void processGetLastWeekArchivedIDs(SDataOutputStream out) throws IOException {
		Map<String, Object> en = m_serverEngine.getDB().getArchiveIDs();
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = en.keySet().iterator();
		while (it.hasNext()) {
			String id = (String)it.next();
			sb.append(id);
			if (it.hasNext() )
				sb.append(',');
		}
		out.writeUTF( sb.toString() );
		out.writeUTF("T");
	}

	@Deprecated
	private void processGetNewMsgs(SDataOutputStream out, String user) throws IOException {
		Queue<SEventFwd> newMessagesQueue = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getActualNewQ(user);
		if (newMessagesQueue == null) {
			// no NOTIFY events are queued: pull all active messages
			Collection<SEventFwd> newMessagesAll = m_serverEngine.getEventsRouter().getEventOperations().freshGetActiveMessages(user, m_hostAddressConnected);

			Iterator<SEventFwd> it = newMessagesAll.iterator();
			out.writeInt(newMessagesAll.size());
			out.writeBoolean(it.hasNext());
			int i = 0;
			while (it.hasNext() && (i < 10000)) {
				IEvent e = (IEvent)it.next();
				e.sendS(out);
				out.writeBoolean((it.hasNext() && (++i < 10000)));
			}
		} else {
			out.writeInt(newMessagesQueue.size());
			out.writeBoolean(newMessagesQueue.peek() != null);
			int i = 0;
			SEventFwd se;

			while (i < 10000 && (se = newMessagesQueue.poll()) != null) {
				se.sendS(out);
				i++;
				out.writeBoolean((newMessagesQueue.peek() != null) && (i < 10000));
			}
		}
		out.writeUTF("T");
	}

	private void processGetNewMsgsEXT(SDataOutputStream out, String user, EventOperations eo) throws IOException {
		// Check if any NOTIFY events are queued
		Queue<SEventFwd> newMessagesQueue = eo.getClientProxyMgr().getActualNewQ(user);
		if (newMessagesQueue == null) {
			// no NOTIFY events are queued: pull all active messages
			Collection<SEventFwd> newMessages = eo.freshGetActiveMessages(user, m_hostAddressConnected);

			Iterator<SEventFwd> evIT = newMessages.iterator();
			EventIterator it = new EventIterator(evIT, m_serverEngine.getForwardManager(), user);

			out.writeInt(newMessages.size());
			out.writeBoolean(it.hasNext());
			int i = 0;
			while (it.hasNext() && (i < 10000)) {
				SEventFwd o  = (SEventFwd)it.next();
				if (o != null)
					o.sendSv2(out);
				out.writeBoolean((it.hasNext() && (++i < 10000)));
			}
		} else {
			out.writeInt(newMessagesQueue.size());
			out.writeBoolean(newMessagesQueue.peek() != null);
			int i = 0;
			SEventFwd se;

			while (i < 10000 && (se = newMessagesQueue.poll()) != null) {
				se.sendSv2(out);
				i++;
				out.writeBoolean((newMessagesQueue.peek() != null) && (i < 10000));
			}
		}
		out.writeUTF("T");
	}

	@Deprecated
	private void processGetAcknowledgedMsgs(SDataOutputStream out, String user, EventOperations eventOperations) throws IOException {
		Queue<String> closedQueue = eventOperations.getClientProxyMgr().getActualClosedQ(user);
		if (closedQueue == null) {
			Collection<SEventFwd> closedMessages = eventOperations.freshGetAcknowledgedMessages(user);

			Iterator<SEventFwd> it = closedMessages.iterator();
			out.writeBoolean(it.hasNext());
			int i = 0;

			while (it.hasNext() && (i < 50000)) {
				SEventFwd se = (SEventFwd)it.next();
				char state = se.getState();
				out.writeUTF(se.getID() + state +se.getT9() );
				i++;
				out.writeBoolean((it.hasNext() && (i < 50000)));
			}
		} else {
			out.writeBoolean(closedQueue.peek() != null);
			int i = 0;
			String id;

			while (i < 50000 && (id = closedQueue.poll()) != null) {
				SEventFwd se = eventOperations.getEvent(id);
				if (se != null) {
					out.writeUTF(id + (se.getState()) + se.getT9()); // state and T9 of the event
				} else {
					out.writeUTF(id + 'X');
				}
				i++;
				out.writeBoolean((closedQueue.peek() != null) && (i < 50000));
			}
		}
		out.writeUTF("T");
	}

	private void processGetAcknowledgedMsgsB(SDataOutputStream out,	String user) throws IOException {
		EventOperations eventOperations = m_serverEngine.getEventsRouter().getEventOperations();

		GUIClientProxy cp = eventOperations.getClientProxyMgr().getClientCache(user);
		// Check if any CLOSE events are queued
		Queue<String> closedMessagesQueue = eventOperations.getClientProxyMgr().getActualClosedQ(user);
		if (closedMessagesQueue == null) {
			// no CLOSE events are queued: pull all acknowledged messages
			Collection<SEventFwd> newMessagesAll = eventOperations.freshGetAcknowledgedMessages(user);

			Iterator<SEventFwd> it = newMessagesAll.iterator();
			out.writeBoolean(it.hasNext());
			int i = 0; boolean mustSendDummy = false;
			while (it.hasNext() && (i < 50000)) {
				SEventFwd event = (SEventFwd)it.next();
				String id = event.getID();

				if( cp != null && cp.isUserIndicationsFiltered() &&
						!eventOperations.isFilteredForUser(event.getID(), cp)) {
					mustSendDummy = true;
					continue;
				} else {
					mustSendDummy = false;
					out.writeUTF(id +event.getState() + event.getT9() );
					i++;
					out.writeBoolean((it.hasNext() && (i < 50000)) );
				}
			}
			if (mustSendDummy) {
				// send a dummy pkt, just to let client know that he might need to try pulling others later
				out.writeUTF("123456789012345678901234567890123456A");
				out.writeBoolean(false);
			}
		} else {
			// we have a prepared Queue of closed messages
			boolean mustSendDummy = false;
			out.writeBoolean(closedMessagesQueue.peek() != null);

			int i = 0;
			String id;
			while (i < 50000 && (id = closedMessagesQueue.poll()) != null) {
				if( cp != null && cp.isUserIndicationsFiltered() &&
						!eventOperations.isFilteredForUser(id, cp)) {
					mustSendDummy = true;
					continue;
				} else {
					mustSendDummy = false;
				}
				SEventFwd se = eventOperations.getEvent(id);
				if (se != null) {
					out.writeUTF(id + (se.getState()) + se.getT9()); // state and T9 of the event
				} else {
					out.writeUTF(id + 'X');
				}
				i++;
				out.writeBoolean((closedMessagesQueue.peek() != null) && (i < 50000));
			}
			if (mustSendDummy) {
				// send a dummy pkt, just to let client know that it needs to try pulling others
				out.writeUTF("123456789012345678901234567890123456A");
				out.writeBoolean(false);
			}
		}
		out.writeUTF("T");
	}
}
