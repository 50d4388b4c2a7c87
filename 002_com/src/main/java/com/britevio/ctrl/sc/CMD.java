/*
 * Holds one command with its action and one kind of payload: string parameters, IODataStream
 * objects or SEventFwd events. send writes the command, the action and the string parameters to an
 * SDataOutputStream. Commands are ordered and hashed by a cached text form. The creation time is
 * recorded so getPendingTime can report how long the command has waited.
 */
package com.britevio.ctrl.sc;

import com.britevio.shared.IODataStream;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Arrays;

public class CMD implements Comparable<CMD> {
	public String m_command= null;
	public String m_action= null;
	public String[] m_params= null;
	public IODataStream[] m_objects= null;
	public SEventFwd[] m_events= null;
	private long m_timeWhenAdded= System.currentTimeMillis();

	private String m_toString= null;

	/**
	 * The runtime type of the array picks the field, so a String[] passed as Object[] lands in
	 * m_params. An array of any other type is dropped and all three payload fields stay null. A
	 * null action becomes "" so send can write it.
	 */
	public CMD(String command, String action, Object[] params) {
		m_command= command;
		m_action= action;
		if (m_action == null) {
			m_action= "";
		}
		if (params != null) {
			if (params instanceof String[]) {
				m_params= (String[]) params;
			}
			else if (params instanceof SEventFwd[]) {
				m_events= (SEventFwd[]) params;
			}
			else if (params instanceof IODataStream[]) {
				m_objects= (IODataStream[]) params;
			}
		}
	}

	public CMD(String command) {
		m_command= command;
	}

	public CMD(String command, String action) {
		this(command, action, null);
	}

	/**
	 * Objects and events are not written. A null or empty parameter array both produce a count of
	 * 0 with no strings after it.
	 */
	public void send(SDataOutputStream out) throws IOException {
		out.writeUTF(m_command);
		out.writeUTF(m_action);
		if (m_params == null || m_params.length == 0) {
			out.writeInt(0);
		}
		else {
			out.writeInt(m_params.length);
			for (int i=0; i<m_params.length; i++) {
				out.writeUTF(m_params[i]);
			}
		}
	}

	@Override
	public String toString() {
		// The text is built on the first call and cached, so later changes to the public fields
		// show neither here nor in compareTo or hashCode.
		if (m_toString == null) {
			StringBuffer res= new StringBuffer();
			res.append(m_command);
			if (m_action != null) {
				res.append(' ').append(m_action);
			}
			if (m_params != null) {
				for (int i=0; i<m_params.length; i++) {
					res.append(' ').append(m_params[i]);
				}
			}
			if (m_objects != null) {
				res.append(Arrays.asList(m_objects));
			}
			if (m_events != null) {
				res.append(Arrays.asList(m_events));
			}
			m_toString= res.toString();
		}
		return m_toString;
	}

	@Override
	public int compareTo(CMD o) {
		// o+"" turns a null argument into the text "null" instead of throwing.
		return toString().compareTo(o+"");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof CMD cmd2) {
			return (m_command == null ? cmd2.m_command == null : m_command.equals(cmd2.m_command))
					&& (m_action == null ? cmd2.m_action == null : m_action.equals(cmd2.m_action))
					&& Arrays.equals(m_params, cmd2.m_params)
					&& Arrays.equals(m_objects, cmd2.m_objects)
					&& Arrays.equals(m_events, cmd2.m_events);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public long getPendingTime() {
		return System.currentTimeMillis() - m_timeWhenAdded;
	}

}
