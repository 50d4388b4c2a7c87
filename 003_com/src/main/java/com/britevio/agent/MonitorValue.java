/*
 * Holds one monitor measurement and writes it to, or reads it from, a data stream in a fixed field
 * order. The UUID, the state and the custom options share the first UTF string. send appends the
 * state and the serialized m_CAs after the UUID, and read splits them off after character 36. The
 * object and node are cut to fixed lengths when set and again when sent. getKey identifies a value
 * by its policy name, object and node.
 */
package com.britevio.agent;

import com.britevio.agent.utils.SupportedVariables;
import com.britevio.sa.Opts;
import com.britevio.shared.Severity;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class MonitorValue extends MMObject {
	/**
	 * Holds -1 until init or read sets it.
	 */
	public double p0_value = -1;

	public MonitorValue() {
		this.genUUID();
	}

	public MonitorValue(double value, long time, String monname, String object) {
		this(value, time, monname, object, null);
	}
	
	/**
	 * Every option is stored as a string: a non-String value goes through concatenation, so an
	 * Integer 5 becomes "5" and a null value becomes "null".
	 */
	public MonitorValue(double value, long time, String monname, String object, Map options) {
		init(value, time, monname, object);
		this.genUUID();
		if (options != null) {
			Iterator<Map.Entry<String, Object>> it = options.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> en = it.next();
				if (en.getValue() instanceof String) {
					m_options.put(en.getKey(), (String) en.getValue());
				} else {
					m_options.put(en.getKey(), "" + en.getValue());
				}
			}
		}
	}

	/**
	 * Carriage returns are stripped from the object and it is cut to 1024 characters. A null
	 * object leaves p3_object unchanged.
	 */
	private void init(double value, long time, String monname, String object) {
		p0_value = value;
		p1_time = time;
		p2_policyName = monname;
		if (object != null) {
			p3_object = object.replace("\r", "");
			if (p3_object.length() > 1024) {
				p3_object = p3_object.substring(0, 1024);
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void putOptions(String var, String value) {
		this.m_options.put(var, value);
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		// The state and options are packed behind the UUID so read can recover them by position,
		// which works only while the UUID is exactly 36 characters.
		StringBuilder sb = new StringBuilder(p00_uuid);
		sb.append(p30_state);
		Opts.toString(sb, m_CAs);
		dos.writeUTF(sb.toString());

		// The stream carries no field tags, so this order must match read field for field.
		dos.writeDouble(p0_value);
		dos.writeLong(p1_time);
		dos.writeUTF(p2_policyName);
		if (p3_object.length() > 1024) {
			dos.writeUTF(p3_object.substring(0, 1024));
		} else {
			dos.writeUTF(p3_object);
		}

		dos.writeInt(p4_severity);
		// Send limits are 2048 characters for message text, 255 for node names, and 1024 for the
		// object, keys and actions.
		if (p5_msg_text != null && p5_msg_text.length() > 2048) {
			dos.writeUTF(p5_msg_text.substring(0, 2048));
		} else {
			dos.writeUTF(p5_msg_text);
		}
		dos.writeUTF(p6_instructionID);
		if (p8_messageKey != null && p8_messageKey.length() > 1024) {
			dos.writeUTF(p8_messageKey.substring(0, 1024));
		} else {
			dos.writeUTF(p8_messageKey);
		}
		if (p9_ackKey != null && p9_ackKey.length() > 1024) {
			dos.writeUTF(p9_ackKey.substring(0, 1024));
		} else {
			dos.writeUTF(p9_ackKey);
		}
		if (p10_node != null && p10_node.length() > 255) {
			dos.writeUTF(p10_node.substring(0, 255));
		} else {
			dos.writeUTF(p10_node);
		}
		if (p11_autoAction != null && p11_autoAction.length() > 1024) {
			dos.writeUTF(p11_autoAction.substring(0, 1024));
		} else {
			dos.writeUTF(p11_autoAction);
		}

		if (p11_1_autoActionNode != null && p11_1_autoActionNode.length() > 255) {
			dos.writeUTF(p11_1_autoActionNode.substring(0, 255));
		} else {
			dos.writeUTF(p11_1_autoActionNode);
		}
		dos.writeInt(p11_2_autoActionTimeout);

		dos.writeUTF(p12_source);
		if (p13_opAction != null && p13_opAction.length() > 1024) {
			dos.writeUTF(p13_opAction.substring(0, 1024));
		} else {
			dos.writeUTF(p13_opAction);
		}

		dos.writeInt(p21_typeA);
		dos.writeInt(p22_typeK);
		dos.writeBoolean(p23_deduplication);

		dos.flush();
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		String type = null;
		p00_uuid = dis.readUTF();
		// With 36 characters or fewer, there is no state or option part, and p30_state and
		// m_CAs keep their values.
		if (p00_uuid.length() > 36) {
			type = p00_uuid.substring(36);
			p00_uuid = p00_uuid.substring(0, 36);
		}

		p0_value = dis.readDouble();
		p1_time = dis.readLong();
		p2_policyName = dis.readUTF();
		p3_object = dis.readUTF();

		p4_severity = dis.readInt();
		p5_msg_text = dis.readUTF();
		p6_instructionID = dis.readUTF();
		p8_messageKey = dis.readUTF();
		p9_ackKey = dis.readUTF();
		p10_node = dis.readUTF();
		p11_autoAction = dis.readUTF();
		p11_1_autoActionNode = dis.readUTF();
		p11_2_autoActionTimeout = dis.readInt();

		p12_source = dis.readUTF();
		p13_opAction = dis.readUTF();
		p21_typeA = dis.readInt();
		p22_typeK = dis.readInt();
		p23_deduplication = dis.readBoolean();
		// State and options are applied only after all fixed fields are read. The first character
		// after the UUID becomes p30_state, and the rest is parsed by Opts.getFromString.
		if (type != null) {
			p30_state = "" + type.charAt(0);
			String optVars = type.substring(1);
			m_CAs = Opts.getFromString(optVars);
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(p00_uuid).append(' ').append(p2_policyName).append("@@").append(p3_object);
		sb.append('=').append(p0_value).append(' ').append(p1_time).append(' ');
		sb.append(Severity.getSeverity(p4_severity));
		sb.append(" msg_text=").append(p5_msg_text).append(" instr:").append(p6_instructionID);
		sb.append(" mkey:").append(p8_messageKey);
		sb.append(" ackk:").append(p9_ackKey);
		return sb.toString();
	}

	public String getKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(p2_policyName).append("@@").append(p3_object).append("@@").append(p10_node);
		return sb.toString();
	}

	/**
	 * The node text is expanded through sv.replaceAll with this value, then its carriage returns
	 * are removed and it is cut to 255 characters.
	 */
	public void setNode(String nodeIP, SupportedVariables sv) {
		p10_node = sv.replaceAll(nodeIP, this);
		p10_node = p10_node.replace("\r", "");
		if (p10_node.length() > 255) {
			p10_node = p10_node.substring(0, 255);
		}
	}

	/**
	 * Substitution runs only when the text contains '$'. Unlike setNode, carriage returns are
	 * kept. The result is cut to 1024 characters.
	 */
	public void setObject(String setObjectStr, SupportedVariables sv) {
		if (setObjectStr.indexOf('$') != -1) {
			p3_object = sv.replaceAll(setObjectStr, this);
		} else {
			p3_object = setObjectStr;
		}
		if (p3_object.length() > 1024) {
			p3_object = p3_object.substring(0, 1024);
		}
	}
}
