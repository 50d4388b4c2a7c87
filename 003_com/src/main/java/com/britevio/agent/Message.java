/*
 * Holds one event message with its fields, builds it with length limits, writes and reads it in a
 * fixed binary field order, and derives a per-policy copy. The constructors cap application and
 * object at 1024 characters and text at 2048, and m_orig_text keeps the text as built or read.
 * send and read must list the fields in the same order. The first UTF string carries the
 * 36-character UUID followed by a one-character state and the encoded options. getCopy takes a
 * matched policy and condition, starts a fresh message with a new UUID, and fills it field by
 * field from the original, the policy and the condition.
 */
package com.britevio.agent;

import com.britevio.agent.utils.SupportedVariables;
import com.britevio.log.RTLogger;
import com.britevio.sa.Opts;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.Severity;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

public class Message extends MMObject
{
	public static final String CONCATENATOR_ATAT	= "@@";

	/**
	 * Text before any override; getCopy sets it on the copy from this message's current text, so a
	 * copy with overridden text still keeps the source text here.
	 */
	public String m_orig_text		= null;
	/**
	 * When true, getCopy carries this message's auto action (if the condition has none) and its
	 * auto action timeout into the copy.
	 */
	public boolean m_internalMsg 	= false;

	/** policy name assigned when the message is copied for a policy */
	public String m_tempPolicyName	= null;


	@Deprecated
	public Message(String uuid) {
		// Sets only the UUID; the time and every other field keep their defaults.
		p00_uuid = uuid;
	}


	public Message()
	{
		// Gives each new message its own UUID and the current time; the other constructor chains
		// here and then replaces the time.
		genUUID();
		p1_time = System.currentTimeMillis();
	}


	public Message(String appl, String obj, String msg_text, long time)
	{
		this();
		p1_time = time;

		p2_application = appl;
		// Long values are cut, not rejected: a 1500-character application keeps its first 1024
		// characters. Nulls pass through unchanged.
		if (p2_application != null && p2_application.length() > 1024)
			p2_application = p2_application.substring(0, 1024);

		p3_object = obj;

		if (p3_object != null && p3_object.length() > 1024)
			p3_object = p3_object.substring(0, 1024);

		p5_msg_text = msg_text;
		if (p5_msg_text != null && p5_msg_text.length() > 2048)
			p5_msg_text = p5_msg_text.substring(0, 2048);

		m_orig_text = p5_msg_text;
	}


	public void setOptional(String severity, String msggrp, String node)
	{
		// Only a non-null severity name replaces the current severity. Group and node are always
		// overwritten, including with null, and each is cut to 1024 characters.
		if (severity != null)
			p4_severity = Severity.getSeverity(severity);

		p7_msg_grp = msggrp;
		if (p7_msg_grp != null && p7_msg_grp.length() > 1024)
			p7_msg_grp = p7_msg_grp.substring(0, 1024);

		p10_node = node;
		if (p10_node != null && p10_node.length() > 1024)
			p10_node = p10_node.substring(0, 1024);
	}


	public void setOptional(int severity, String msggrp, String node)
	{
		// Turns the numeric severity into its string form first, so both overloads go through the
		// same truncation.
		setOptional(Severity.getSeverity(severity), msggrp, node);
	}


	@Override
	public Object read(SDataInputStream dis) throws IOException
	{
		String type	=	null;	
	
		// The UUID may have the state and options appended by send. A plain 36-character UUID
		// means neither follows, and state and options keep their current values.
		p00_uuid = dis.readUTF();		
		
		// anything after the 36 character UUID is the state followed by the options
		if (p00_uuid.length() > 36)
		{
			type = p00_uuid.substring(36);
			p00_uuid = p00_uuid.substring(0, 36);
		}
		
		p1_time = dis.readLong();
		p2_application = dis.readUTF();
		p3_object = dis.readUTF();
		p4_severity = dis.readInt();
		p5_msg_text = dis.readUTF();		
		m_orig_text = p5_msg_text;
		
		// Every read below must match the order and type of the matching write in send, or all
		// later fields shift.
		p6_instructionID = dis.readUTF();		
		p7_msg_grp = dis.readUTF();		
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

		if (type != null)
		{
			// The first character after the UUID is the state, and the rest goes to
			// Opts.getFromString.
			p30_state  = "" + type.charAt(0);			
			String optVars = type.substring(1);		
			m_options = Opts.getFromString(optVars);
		}

		return this;
	}


	@Override
	public void send(SDataOutputStream dos) throws IOException
	{
		// The UUID, the state and the options encoded from m_CAs form one string, which read
		// splits again at character 36.
		StringBuilder sb = new StringBuilder(p00_uuid);
		sb.append(p30_state);
		Opts.toString(sb, m_CAs);

		dos.writeUTF(sb.toString());
		dos.writeLong(p1_time);

		// Long fields are cut on the way out. Application, object, group, key, ack key, auto
		// action and operator action are cut to 1024 characters, node and auto action node to 255,
		// and text to 2048. The instruction ID and source are written as they are.
		if (p2_application != null && p2_application.length() > 1024)
			dos.writeUTF(p2_application.substring(0, 1024));
		else
			dos.writeUTF(p2_application);

		if (p3_object != null && p3_object.length() > 1024)
			dos.writeUTF(p3_object.substring(0, 1024));
		else
			dos.writeUTF(p3_object);

		dos.writeInt(p4_severity);

		if (p5_msg_text != null && p5_msg_text.length() > 2048)
			dos.writeUTF(p5_msg_text.substring(0, 2048));
		else
			dos.writeUTF(p5_msg_text);

		dos.writeUTF(p6_instructionID);

		if (p7_msg_grp != null && p7_msg_grp.length() > 1024)
			dos.writeUTF(p7_msg_grp.substring(0, 1024));
		else
			dos.writeUTF(p7_msg_grp);

		if (p8_messageKey != null && p8_messageKey.length() > 1024)
			dos.writeUTF(p8_messageKey.substring(0, 1024));
		else
			dos.writeUTF(p8_messageKey);

		if (p9_ackKey != null && p9_ackKey.length() > 1024)
			dos.writeUTF(p9_ackKey.substring(0, 1024));
		else
			dos.writeUTF(p9_ackKey);

		if (p10_node != null && p10_node.length() > 255)
			dos.writeUTF(p10_node.substring(0, 255));
		else
			dos.writeUTF(p10_node);

		if (p11_autoAction != null && p11_autoAction.length() > 1024)
			dos.writeUTF(p11_autoAction.substring(0, 1024));
		else
			dos.writeUTF(p11_autoAction);

		if (p11_1_autoActionNode != null && p11_1_autoActionNode.length() > 255)
			dos.writeUTF(p11_1_autoActionNode.substring(0, 255));
		else
			dos.writeUTF(p11_1_autoActionNode);

		dos.writeInt(p11_2_autoActionTimeout);

		dos.writeUTF(p12_source);

		if (p13_opAction != null && p13_opAction.length() > 1024)
			dos.writeUTF(p13_opAction.substring(0, 1024));
		else
			dos.writeUTF(p13_opAction);

		dos.writeInt(p21_typeA);
		dos.writeInt(p22_typeK);

		dos.writeBoolean(p23_deduplication);


		dos.flush();
	}


	/**
	 * returns message text in format
	 * node@@msggrp@@appl@@obj@@sevirity@@text
	*/
	public String getFullMessage()
	{
		StringBuilder sb = new StringBuilder();
		groupOther(sb);
		// Same prefix as getOther with the raw text appended. A null field prints as "null"
		// because StringBuilder appends it that way.
		sb.append(p5_msg_text);
		return sb.toString();
	}


	/**
	 * returns message text in format
	 * node@@msggrp@@appl@@obj@@sevirity@@
	 */
	public String getOther()
	{
		StringBuilder sb = new StringBuilder();
		groupOther(sb);
		return sb.toString();
	}


	/**
	 * appends message text in format
	 * node@@msggrp@@appl@@obj@@sevirity@@
	 */
	private void groupOther(StringBuilder sb)
	{
		sb.append(p10_node);
		sb.append(CONCATENATOR_ATAT);
		sb.append(p7_msg_grp);
		sb.append(CONCATENATOR_ATAT);
		sb.append(p2_application);
		sb.append(CONCATENATOR_ATAT);
		sb.append(p3_object);
		sb.append(CONCATENATOR_ATAT);
		// The severity is written in its string form from Severity, not as the number.
		sb.append(Severity.getSeverity(p4_severity));
		sb.append(CONCATENATOR_ATAT);
	}


	/** returns a copy of the message with the settings of the policy and the matched condition applied */
	public Message getCopy(AbstractPolicy policy, MsgCondition mc)
	{
		// One substitution helper serves every override below. Each call is given the copy nm, so
		// it sees only the fields already assigned to nm at that point.
		SupportedVariables sv = new SupportedVariables();

		Message nm = new Message();

		nm.m_tempPolicyName = policy.getName();

		nm.p2_policyName = policy.getName();

		nm.m_orig_text = p5_msg_text;
		// The source values are stored on the copy before any override runs, so they are already
		// present when the copy is passed to the replace calls below.
		nm.putOptions("ORIG_APPLICATION", p2_application);
		nm.putOptions("ORIG_GROUP", p7_msg_grp);
		nm.putOptions("ORIG_OBJECT", p3_object);
		nm.putOptions("ORIG_NODE", p10_node);
		
		nm.p1_time = p1_time;		
		nm.p6_instructionID = mc.getHelptextId();

		nm.putOptions(m_options);	// put custom options that are in the message

		// calculate original severity
		nm.p4_severity = p4_severity;

		// A condition severity replaces the original; otherwise the source severity stays.
		if (mc.getSetSeverity() != null)
			nm.p4_severity = Severity.getSeverity(mc.getSetSeverity());

		// calculate application (from policy or condition)
		String setApplication = (mc.isOverrideApplication()) ?
				sv.replaceAll(mc.getSetApplication(), nm)
				:
					sv.replaceAll(policy.getSetApplication(), nm);
		nm.p2_application = p2_application;

		if (setApplication != null && setApplication.trim().length() > 0)
			nm.p2_application = sv.replaceAll(setApplication, nm);


		// calculate msggrp (from policy or condition)
		String setMsggrp = (mc.isOverrideGroup()) ?
				sv.replaceAll(mc.getSetGroup(), nm)
				:
					sv.replaceAll(policy.getSetGroup(), nm);
		nm.p7_msg_grp = p7_msg_grp;

		if (setMsggrp != null && setMsggrp.trim().length() > 0)
			nm.p7_msg_grp = sv.replaceAll(setMsggrp, nm);


		// set original Object
		nm.p3_object = p3_object;

		// overrided by object
		if (mc.isOverrideObject())
			nm.p3_object = sv.replaceAll(mc.getSetObject(), nm);


		// set original Node
		nm.p10_node = p10_node;

		// overrided by node
		if (mc.isOverrideNode())
			nm.p10_node = sv.replaceAll(mc.getSetNode(), nm);


		// set original text
		nm.p5_msg_text = p5_msg_text;

		// overrided by text
		if (mc.isOverrideText())
			nm.p5_msg_text = sv.replaceAll(mc.getSetText(), nm);

		// A null policy key becomes empty. A condition that overrides the key replaces it even
		// with null, and the result is resolved into the message key.
		String key = (policy.getKey() == null) ? "" : policy.getKey();
		if (mc.isOverrideKey())		// override the key
			key = mc.getKey();

		nm.p8_messageKey = sv.replaceAll(key, nm);

		String closemask = policy.getCloseMask() == null ? "" : policy.getCloseMask();
		if (mc.isOverrideCloseMask())
			closemask = mc.getCloseMask();
		// The close mask goes through the pattern variant of the replacement, not replaceAll.
		nm.p9_ackKey = sv.replaceAllForPattern(closemask, nm);

		// The condition's auto action wins when it is non-empty. Otherwise only internal messages
		// keep the source's action, and any other copy leaves it unset.
		if (mc.getAutoAction() != null && mc.getAutoAction().length() > 0)
			nm.p11_autoAction = sv.replaceAll(mc.getAutoAction(), nm);			
		else if (m_internalMsg)			
			nm.p11_autoAction = p11_autoAction;

		nm.p11_1_autoActionNode = mc.getAutoAction_Node();				
		// A null node becomes empty so the length check cannot fail; only a non-empty node is
		// resolved.
		if (nm.p11_1_autoActionNode == null)
			nm.p11_1_autoActionNode = "";				
		if (nm.p11_1_autoActionNode.length() > 0)				
			nm.p11_1_autoActionNode = sv.replaceAll(mc.getAutoAction_Node(), nm);

		nm.p11_2_autoActionTimeout = mc.getAutoActionTimeout();
		nm.px_autoActionOnDuplicate = mc.getAutoActionOnDuplicate();
			 
		// Internal messages keep the source timeout even when the condition sets one.
		if (m_internalMsg)			
			nm.p11_2_autoActionTimeout = p11_2_autoActionTimeout;

		if (mc.getOpAction() != null && mc.getOpAction().length() > 0)
			nm.p13_opAction = sv.replaceAll(mc.getOpAction(), nm);			

		nm.p21_typeA = mc.getTypeA();
		nm.p22_typeK = mc.getTypeK();

		nm.p23_deduplication = mc.isDedupl();
		// Key-only deduplication is recorded both in the options and in the field, and only when
		// the resolved key is non-empty.
		if (mc.isDeduplKeyOnly() && nm.p8_messageKey != null && nm.p8_messageKey.length() > 0)
		{
			nm.m_CAs.put(Opts.DEDUPL_KEYONLY, "true");
			nm.p23_deduplicationKeyOnly = true;
		}
		
		// A non-zero duplicate trigger is also stored as an option in decimal text.
		if (mc.getAutoActionOnDuplicate() != 0)
			nm.m_CAs.put(Opts.AUTOACTION_START_ON_DUPLICATE, ""+mc.getAutoActionOnDuplicate());
		
		// sets the source from the condition and the policy
		nm.setSource(mc.getAsSourceString(policy.getName()), mc.getCustomAttributes(), policy.getName());			
		
		// The instruction action is stored URL-encoded after substitution, and only when it is
		// non-empty.
		if (mc.getInstructionAction() != null && mc.getInstructionAction().length() > 0)
			nm.m_CAs.put(Opts.INSTRUCTION_ACTION, sv.replaceAll_URLEncode(mc.getInstructionAction(), nm));
		
		// Checking the level first avoids building the log string when level 7 output is off.
		if (RTLogger.getCurrentLevel() >= 7)		
			RTLogger.print(7, "Source: " + nm.p12_source);
		
		return nm;
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Compact debug form; unlike getOther, it shows the severity as its number.
		sb.append("A=").append(p2_application)
		.append(" O=").append(p3_object)
		.append(" G=").append(p7_msg_grp)
		.append(" N=").append(p10_node)
		.append(" S=").append(p4_severity + " T=").append(p5_msg_text)
		.append(" OPTS=").append(m_options);
		
		return sb.toString();
	}

}
