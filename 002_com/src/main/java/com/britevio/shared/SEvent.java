package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds an event's fields and its binary form. Field order in readS and sendS must stay identical.
 */
public abstract class SEvent implements IEvent {

	public static final char STATE_ACTIVE_CH = '-';

	public static final char STATE_AUTO_CLOSED_CH = 'A';

	public static final char STATE_OPERATOR_CLOSED_CH = 'O';

	public static final char STATE_DELETED = 'D';

	public static final char STATE_UNKNOWN = 'X';

	/** number of duplicated events received */
	protected int m_duplicate = 0;

	/** event state, one of the STATE_ constants */
	protected char m_state = STATE_ACTIVE_CH;

	/**
	 * tells, if message is locked.
	 */
	protected boolean m_lockedFlag = false;

	/**
	 * tells if there are any attached notes.
	 * 
	 */
	protected boolean m_annotationFlag = false;

	/** service name */
	protected String m_service = "";

	/** operator send time */
	protected long m_stime = 0;

	/**
	 * unique ID of message
	 */
	protected String m_uuid = null;

	/** monitored value, -1 if not set */
	protected double m_value = -1;

	/**
	 * message sent time
	 */
	protected long m_time = -1;

	protected String m_application = "";

	protected String m_monitor = "";

	protected String m_object = "";

	/**
	 * the severity ID
	 */
	protected short m_severity = 0;

	/** the text */
	protected String m_msg_text = "";

	protected String m_instructionID = "";

	/** message group for filtering */
	protected String m_msg_grp = "";

	/** message key from message source */
	protected String m_messageKey = "";

	/** close mask */
	protected String m_ackKey = "";

	protected String m_node = "";

	protected String m_autoAction = "";

	protected String m_autoActionNode = "";

	/**
	 * Not part of the serialized form, so a received event keeps this default.
	 */
	protected int m_autoActionTimeout = 120;

	protected String m_source;

	/** configured operator action */
	protected String m_opAction = "";

	protected long m_firstTime = 0;

	protected short m_typeA = 0;

	protected short m_typeK = 0;

	protected boolean m_deduplication = true;

	protected String m_agentIP = "";

	/**
	 * Cache for getKeyInternal. It is not serialized.
	 */
	protected HashCode m_hash = null;

	/** annotation from users */
	protected ArrayList<String> m_annotation = new ArrayList<String>(0);

	/**
	 * Reads fields in exactly the order sendS writes them. Any added, removed or reordered field
	 * must change both methods together.
	 */
	public Object readS(SDataInputStream dis) throws IOException {
		// The severity name is discarded. The numeric severity read further down is what sets
		// m_severity.
		dis.readUTF(); // severity name, the numeric severity follows later
		setDuplicate(dis.readInt());

		String state = dis.readUTF();
		// A state that is not exactly one character leaves m_state unchanged.
		if (state != null && state.length() == 1) {
			setState(state.charAt(0));
		}

		// These three flags are derived from their string fields on read, so the flag values in
		// the stream are skipped.
		dis.readBoolean(); // instruction flag, derived from the instruction ID
		dis.readBoolean(); // auto action flag, derived from the auto action
		setLockedFlag(dis.readBoolean());
		dis.readBoolean(); // operator action flag, derived from the operator action
		setAnnotationFlag(dis.readBoolean());

		setTime(dis.readLong());
		setService(dis.readUTF());
		setNode(dis.readUTF());
		setApplication(dis.readUTF());
		setMonitor(dis.readUTF());

		double dval = dis.readDouble();
		// NaN is mapped to -1, the marker for "no value".
		if (Double.isNaN(dval)) {
			setValue(-1);
		} else {
			setValue(dval);
		}

		setObject(dis.readUTF());
		setSeverity(dis.readInt());
		setGroup(dis.readUTF());
		setText(dis.readUTF());
		setKey(dis.readUTF());
		setID(dis.readUTF());
		setCloseMask(dis.readUTF());
		setSource(dis.readUTF());
		setAutoAction(dis.readUTF());
		setAutoActionNode(dis.readUTF());
		setOpAction(dis.readUTF());
		setSTime(dis.readLong());
		setAgentNode(dis.readUTF());
		setInstructionID(dis.readUTF());
		setTypeA(dis.readInt());
		setTypeK(dis.readInt());
		setDeduplication(dis.readBoolean());
		setFirstTime(dis.readLong());

		// Appends to the existing list without the duplicate check that addAnnotation applies, so
		// reading into an event that already has annotations can repeat entries.
		int annotations = dis.readInt();
		for (int i = 0; i < annotations; i++) {
			m_annotation.add(dis.readUTF());
		}
		return this;
	}

	/**
	 * write out the class
	 * 
	 * @param dos
	 *            the stream to write to
	 * @throws IOException
	 *             on error
	 */
	public void sendS(SDataOutputStream dos) throws IOException {
		// The whole record is built in memory and handed to dos in a single write, so if a getter
		// throws midway nothing reaches dos. The buffer stream takes dos's version.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SDataOutputStream sbos = new SDataOutputStream(bos, dos.getVersion());

		sbos.writeUTF(getSeverity());
		sbos.writeInt(getDuplicates());
		sbos.writeUTF("" + getState());
		sbos.writeBoolean(getInstructionFlag());
		sbos.writeBoolean(getAutoActionFlag());
		sbos.writeBoolean(getLockedFlag());
		sbos.writeBoolean(getOpActionFlag());
		sbos.writeBoolean(getAnnotationFlag());
		sbos.writeLong(getTime());
		sbos.writeUTF(getService());
		sbos.writeUTF(getNode());
		sbos.writeUTF(getApplication());
		sbos.writeUTF(getMonitor());
		sbos.writeDouble(getValue());
		sbos.writeUTF(getObject());
		sbos.writeInt(getSeverityInt());
		sbos.writeUTF(getGroup());
		sbos.writeUTF(getText());
		sbos.writeUTF(getKeyConfigured());
		sbos.writeUTF(getID());
		sbos.writeUTF(getCloseMask());
		sbos.writeUTF(getSource());
		sbos.writeUTF(getAutoAction());
		sbos.writeUTF(getAutoActionNode());
		sbos.writeUTF(getOpAction());
		sbos.writeLong(getSTime());
		sbos.writeUTF(getAgentNode());
		sbos.writeUTF(getInstructionID());
		sbos.writeInt(getTypeA());
		sbos.writeInt(getTypeK());
		sbos.writeBoolean(getDeduplication());
		sbos.writeLong(getFirstTime());
		sbos.writeInt(m_annotation.size());
		for (String s : m_annotation) {
			sbos.writeUTF(s);
		}
		dos.write(bos.toByteArray());
	}

	/**
	 * stringify the object
	 * 
	 * @return string representation of the object
	 */
	public java.lang.String toString() {
		return getID() + ": " + getText() + " node=" + getNode();
	}

	/**
	 * @return the annotation list of this event
	 */
	public ArrayList<String> getAnnotations() {
		// Returns the live list, so changes made by callers affect this event.
		return m_annotation;
	}

	/**
	 * adds the given annotations which are not yet present
	 * 
	 * @param annotations
	 *            the annotations to add
	 * @return true if any annotation was added
	 */
	public boolean setAnnotations(ArrayList<String> annotations) {
		boolean isChanged = false;
		// Null entries and entries already present are skipped. The method returns true only if at
		// least one annotation was added.
		if (annotations == null) {
			return false;
		}
		for (String annotation : annotations) {
			if (annotation == null || m_annotation.contains(annotation)) {
				continue;
			}
			m_annotation.add(annotation);
			isChanged = true;
		}
		return isChanged;
	}

	public boolean addAnnotation(String ann) {

		boolean isChanged = false;

		if (ann != null && !m_annotation.contains(ann)) {
			m_annotation.add(ann);
			isChanged = true;
		}

		return isChanged;

	}

	public int getDuplicates() {
		return m_duplicate;
	}

	public boolean getAnnotationFlag() {
		// True if annotations are present or if the flag was set explicitly, for example from the
		// stream.
		return (m_annotation.size() > 0 || m_annotationFlag);
	}

	public String getSource() {
		// m_source starts as null. It is reported as "" so callers and the stream always get a
		// string.
		return m_source == null ? "" : m_source;
	}

	public char getState() {
		return m_state;
	}

	/**
	 * set the state
	 * 
	 * @param state
	 *            the state to set
	 */
	public void setState(char state) {

		this.m_state = state;
	}

	/**
	 * return the operator send time
	 * 
	 * @return the operator send time
	 */
	public long getSTime() {
		return m_stime;
	}

	public String getApplication() {
		return m_application;
	}

	public boolean getAutoActionFlag() {
		if (m_autoAction != null && m_autoAction.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean getInstructionFlag() {
		return !(m_instructionID == null || m_instructionID.equals(""));
	}

	public boolean getLockedFlag() {
		return m_lockedFlag;
	}

	public String getGroup() {
		return m_msg_grp;
	}

	public String getText() {
		// Returns a new String instance, never the stored one.
		return m_msg_text == null ? "" : new String(m_msg_text);
	}

	public String getNode() {
		return m_node;
	}

	public String getObject() {
		return m_object;
	}

	public boolean getOpActionFlag() {
		return (m_opAction != null && m_opAction.length() > 0);
	}

	public String getService() {
		return m_service;
	}

	public String getSeverity() {
		return Severity.getSeverity(m_severity);
	}

	public int getSeverityInt() {
		return m_severity;
	}

	public long getTime() {
		return m_time;
	}

	public String getID() {
		return m_uuid;
	}

	public String getCloseMask() {
		return m_ackKey;
	}

	public String getInstructionID() {
		return m_instructionID;
	}

	public String getAutoAction() {
		return m_autoAction;
	}

	public String getAutoActionNode() {
		return m_autoActionNode;
	}

	public int getAutoActionTimeout() {
		return m_autoActionTimeout;
	}

	public String getOpAction() {
		return m_opAction;
	}

	public String getMonitor() {
		return m_monitor;
	}

	public double getValue() {
		return m_value;
	}

	public String getAgentNode() {
		return m_agentIP;
	}

	public void setAgentNode(String agentIP) {
		if (agentIP != null) {
			// The agent node is limited to 255 characters, while other string fields are limited
			// to 1024.
			agentIP = check255(agentIP);
			m_agentIP = getCachedString(agentIP);
		}
	}

	public int getTypeA() {
		return m_typeA;
	}

	public int getTypeK() {
		return m_typeK;
	}

	/**
	 * is automatic messageKey deduplication active for this message
	 * 
	 * @return boolean true if deduplication of messages is active
	 */
	public boolean getDeduplication() {
		return m_deduplication;
	}

	/**
	 * set the message time
	 */
	public void setTime(long newTime) {
		m_time = newTime;
	}

	/**
	 * set the operator send time
	 */
	public void setSTime(long newSTime) {
		m_stime = newSTime;
	}

	public long getFirstTime() {
		return m_firstTime;
	}

	public void setNode(String node) {
		if (node != null) {
			node = check1024(node);
			m_node = getCachedString(node);
		}
	}

	/**
	 * set the severity; values below -5 are raised in steps of 6
	 * 
	 * @param sev
	 *            the severity
	 */
	public void setSeverity(int sev) {
		// Raises the value in steps of 6 until it is -5 or more. For example, -13 becomes -7 and
		// then -1. The cast then keeps only the low 16 bits of values above the short range.
		while (sev < -5) {
			sev = sev + 6;
		}
		m_severity = (short) sev;
	}

	/**
	 * events are equal if their IDs are equal
	 * 
	 * @param obj
	 *            the other object to compare with
	 * @return is it equal
	 */
	public boolean equals(Object obj) {
		// Identity is the ID alone. Two events that both have a null ID are equal.
		if (obj != null && (obj instanceof SEvent)) {
			if (m_uuid != null && ((SEvent) obj).m_uuid != null)
				return m_uuid.equals(((SEvent) obj).m_uuid);
			else
				return m_uuid == ((SEvent) obj).m_uuid;
		} else
			return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		// Returns 0 for a null ID, which matches equals treating null IDs as equal.
		if (m_uuid == null)
			return 0;
		return m_uuid.hashCode();
	}

	/**
	 * get a unique key to identify the message
	 * 
	 * @return the unique key to identify the message
	 */
	public String getKeyConfigured() {
		return m_messageKey;
	}

	public HashCode getKeyInternal() {
		// Computed on first call and stored in m_hash. No setter clears m_hash, so the key
		// reflects the field values at that first call.
		if (m_hash == null) {
			StringBuilder sb = new StringBuilder();

			sb.append(getAgentNode());
			sb.append(getNode());
			sb.append(getApplication());
			sb.append(getGroup());
			sb.append(getObject());
			sb.append(getSeverityInt());
			sb.append(m_messageKey);
			sb.append(getText());

			m_hash = new HashCode(sb.toString());
		}

		return m_hash;
	}

	/**
	 * Rebuilt on every call. It uses the severity name, not the number, and leaves out the message
	 * key and text.
	 */
	public String getAutoKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(getAgentNode()).append(":");
		sb.append(getNode()).append(":");
		sb.append(getApplication()).append(":");
		sb.append(getGroup()).append(":");
		sb.append(getObject()).append(":");
		sb.append(getSeverity());
		return sb.toString();
	}

	/**
	 * set the message text
	 * 
	 * @param text
	 *            the message text
	 */
	public void setText(String text) {

		if (text != null) {
			// Text is cut to the first 2048 characters. A null text leaves the old text in place.
			if (text.length() > 2048) {
				text = text.substring(0, 2048);
			}
			m_msg_text = text;
		}
		return;
	}

	/**
	 * set a unique key to identify the message
	 * 
	 * @param key
	 *            the unique key to identify the message
	 */
	public void setKey(String key) {
		// Unlike most setters, null clears the key to "" instead of keeping the old value.
		if (key == null) {
			key = "";
		} else {
			key = check1024(key);
		}
		key = getCachedString(key);
		m_messageKey = key;
	}

	/**
	 * set the close mask
	 * 
	 * @param mask
	 *            the close mask
	 */
	public void setCloseMask(String mask) {
		// As in setKey, null clears the mask to "" instead of being ignored.
		if (mask == null) {
			mask = "";
		} else {
			mask = check1024(mask);
		}
		mask = getCachedString(mask);
		m_ackKey = mask;
	}

	/**
	 * set the object
	 * 
	 * @param object
	 *            the new object
	 */
	public void setObject(String object) {
		if (object != null) {
			object = check1024(object);
			object = getCachedString(object);

			m_object = object;
		}
	}

	/**
	 * set the application
	 * 
	 * @param application
	 *            the new application
	 */
	public void setApplication(String application) {
		if (application != null) {
			application = check1024(application);
			application = getCachedString(application);

			m_application = application;
		}
	}

	/**
	 * set the message group
	 * 
	 * @param group
	 *            the new group
	 */
	public void setGroup(String group) {
		if (group != null) {
			group = check1024(group);
			group = getCachedString(group);
			m_msg_grp = group;
		}
	}

	/**
	 * set message unique identification
	 * 
	 * @param id
	 *            the new id
	 */
	public void setID(String id) {
		this.m_uuid = id;
	}

	/**
	 * set the message source
	 * 
	 * @param sourcePolicy
	 *            the new source
	 */
	public void setSource(String sourcePolicy) {
		if (sourcePolicy != null) {
			sourcePolicy = check1024(sourcePolicy);
			sourcePolicy = getCachedString(sourcePolicy);
			m_source = sourcePolicy;
		}
	}

	public boolean isActive() {
		return (STATE_ACTIVE_CH == m_state);
	}

	public boolean isDeleted() {
		return (STATE_DELETED == m_state);
	}

	/**
	 * Only the auto-closed and operator-closed states count as closed. The deleted and unknown
	 * states do not.
	 */
	public boolean isClosed() {
		switch (m_state) {
		case STATE_AUTO_CLOSED_CH:
		case STATE_OPERATOR_CLOSED_CH: {
			return true;
		}
		default:
			return false;
		}
	}

	public boolean isClosedByOperator() {
		return (STATE_OPERATOR_CLOSED_CH == m_state);
	}

	public boolean isClosedByAnotherMessageOrInsertedAsClosed() {
		return (STATE_AUTO_CLOSED_CH == m_state);
	}

	public void setService(String serviceName) {
		if (serviceName != null) {
			serviceName = check1024(serviceName);
			serviceName = getCachedString(serviceName);
			m_service = serviceName;
		}
	}

	public void setDuplicate(int duplicateCount) {
		this.m_duplicate = duplicateCount;
	}

	public void setInstructionID(String instructionID) {
		// Not length-limited, unlike the other string setters.
		if (instructionID != null) {
			instructionID = getCachedString(instructionID);
			this.m_instructionID = instructionID;
		}
	}

	public void setAutoAction(String autoAction) {
		if (autoAction != null) {
			autoAction = check1024(autoAction);
			autoAction = getCachedString(autoAction);
			m_autoAction = autoAction;
		}
	}

	public void setAutoActionNode(String autoActionNode) {
		if (autoActionNode != null) {
			autoActionNode = check1024(autoActionNode);
			autoActionNode = getCachedString(autoActionNode);
			m_autoActionNode = autoActionNode;
		}
	}

	public void setAutoActionTimeout(int autoActionTimeout) {
		this.m_autoActionTimeout = autoActionTimeout;
	}

	public void setLockedFlag(boolean lockedFlag) {
		this.m_lockedFlag = lockedFlag;
	}

	public void setOpAction(String operatorAction) {
		if (operatorAction != null) {
			operatorAction = check1024(operatorAction);
			operatorAction = getCachedString(operatorAction);
			this.m_opAction = operatorAction;
		}
	}

	public void setMonitor(String monitor) {
		if (monitor != null) {
			monitor = check1024(monitor);
			monitor = getCachedString(monitor);
			m_monitor = monitor;
		}
	}

	public void setValue(double value) {
		this.m_value = value;
	}

	public void setTypeA(int availability) {
		// The cast keeps only the low 16 bits. For example, 65537 is stored as 1.
		this.m_typeA = (short) availability;
	}

	public void setTypeK(int kpi) {
		this.m_typeK = (short) kpi;
	}

	public void setDeduplication(boolean deduplication) {
		this.m_deduplication = deduplication;
	}

	public void setFirstTime(long firstTime) {
		this.m_firstTime = firstTime;
	}

	public void setAnnotationFlag(boolean annotationFlag) {
		this.m_annotationFlag = annotationFlag;
	}

	private String check1024(String sourcePolicy) {
		if (sourcePolicy != null && sourcePolicy.length() > 1024) {
			sourcePolicy = sourcePolicy.substring(0, 1024);
		}
		return sourcePolicy;
	}

	private String check255(String sourcePolicy) {
		if (sourcePolicy != null && sourcePolicy.length() > 255) {
			sourcePolicy = sourcePolicy.substring(0, 255);
		}
		return sourcePolicy;
	}

	/**
	 * intern() throws on null, so every caller checks for null or replaces it first.
	 */
	public static String getCachedString(String sourceString) {
		return sourceString.intern();
	}
}
