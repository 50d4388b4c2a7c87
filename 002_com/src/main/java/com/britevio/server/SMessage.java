package com.britevio.server;

import com.britevio.sa.Opts;
import com.britevio.shared.IEvent;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.Severity;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * Class provide functionality to work with BOOM Server message.
 *
 */
public class SMessage extends SEvent implements IODataStream ,IEvent{
	/**
	 * Used as the agent node when no AgentCard is given, and as node, object and key prefix in the
	 * server's memory messages.
	 */
	public static final String SERVER_GROUP    = "BOOM Server";
	
	public static final String CONCATENATOR_ATAT = "@@";
	
	//groups
	public static final String LICENSE_MSGGRP = "LICENSE";

	/**
	 * Read message from agent.
	 *
	 * @param dis input data stream
	 */
	public Object read( SDataInputStream dis ) throws IOException {
		// Fields are read in a fixed order that must match the writer's order exactly; one field
		// out of place shifts every later value.
		String type = null;
		String uuid = dis.readUTF();
		// The first string holds a 36-character UUID, optionally followed by a suffix. The
		// suffix's first character is the state and the rest are optional variables.
		if (uuid.length() > 36 ) { // 36 - uuid
			type = uuid .substring(36);
			uuid = uuid.substring(0, 36);
		}
		setID( uuid );
		setTime( dis.readLong() );
		setApplication( dis.readUTF() );
		setObject( dis.readUTF() );
		setSeverity( dis.readInt() );
		setText( dis.readUTF() );
		setInstructionID( dis.readUTF() );
		setGroup( dis.readUTF() );
		setKey( dis.readUTF() );
		setCloseMask( dis.readUTF() );
		setNode( dis.readUTF() );
		setAutoAction( dis.readUTF() );
		setAutoActionNode( dis.readUTF() );
		setAutoActionTimeout( dis.readInt() );
		setSource( dis.readUTF());
		setOpAction( dis.readUTF() );
		setTypeA( dis.readInt() );
		setTypeK( dis.readInt() );
		setDeduplication(dis.readBoolean());
		// STime is the time the server received the message. FirstTime starts as the sender's
		// message time.
		setSTime(System.currentTimeMillis());
		setFirstTime(getTime());
		
		// Only a suffixed id produces an SEventFwd; a plain 36-character id returns this object
		// itself.
		if ( type != null ) {
			setState( type.charAt(0) );
			SEventFwd sef = new SEventFwd(this);
			// A one-character suffix sets the state only and adds no custom attributes.
			if ( type.length() > 1 ) {
				String optVars = type.substring(1);
				HashMap<String, String> opt = Opts.getFromString( optVars );
				sef.m_CustomAttributes.putAll(opt);
			}
			return sef;
		}
		return this;
	}
	/**
	 * Not supported.
	 *
	 */
	public void send(SDataOutputStream dos) throws IOException {
		throw new IOException("This feature does not supported yet.");
	}
	
	/**
	 * Send message from BOOM Server.
	 *
	 * @param ac source agent to identify instruction.
	 * @param text message text
	 * @param severity message severity.
	 * @param msggrp message group.
	 * @param node node name associated with this message.
	 * @param type_a message type
	 */
	
	public static SEventFwd sendMessage(AgentCard ac, String text,
			int severity, String msggrp, String object,
			String node,int type_a) {
		
		// The application is always "BOOM_SERVER" on this path.
		SEventFwd sm = createMessage(ac,text,severity,msggrp,"BOOM_SERVER",object,node,type_a);
		
		try
		{
			// Without an engine instance the message is built but not routed, and it is still
			// returned.
			if (!ServerEngine.isNullInstance())  
				ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal( sm );
		}
		catch(Throwable e)
		{
			// Any failure while routing returns null, so callers must handle null.
			sm = null;
		}

		return sm;
	}
	
	public static SEventFwd createMessage(AgentCard ac, String text,
			int severity, String msggrp, String app, String object,
			String node, int type_a)
	{
		SEventFwd sm = new SEventFwd();
		sm.setID( UUID.randomUUID().toString() );
		sm.setSource("BOOM_SERVER");
		sm.setTime(System.currentTimeMillis());
		sm.setFirstTime(sm.getTime());
		sm.setApplication(app);
		sm.setObject(object);
		sm.setSeverity(severity);
		sm.setText(text);
		sm.setGroup(msggrp);
		
		// A null or empty node falls back to the server hostname. If there is also no engine, the
		// node stays unset.
		if ( node != null && node.length() > 0)
			sm.setNode(node);
		else 
		if ( ! ServerEngine.isNullInstance() )
			sm.setNode(ServerEngine.getInstance().getServerProps().getHostname());
		if (ac != null) 
			sm.setAgentNode(ac.getAgentHost());
		else
			sm.setAgentNode(SERVER_GROUP);
		sm.setKey(sm.getAutoKey());
		String sevStr = Severity.getSeverity(severity);
		// If the configured key ends in ":" plus the severity name, the close mask is the key with
		// that part turned into ":<![severity]>". String.replace changes every occurrence, not
		// only the trailing one.
		if (sm.getKeyConfigured().endsWith(":"+sevStr)) {
			sm.setCloseMask(
				sm.getKeyConfigured().replace(":"+sevStr,
					":<!["+sevStr+"]>"
				)
			);
		}
		
		sm.setSTime(sm.getTime());
		sm.setState('-');
		sm.setTypeA(type_a);
		sm.setDeduplication(true);
		if (ac != null) 
			sm.setT1(ac.getAgentID());
		return sm;
	}
	/**
	 * Create message from BOOM Server.
	 *
	 * @param sev message severity.
	 * @param type_a message type
	 * @param msggrp message group, to identify type of error
	 * @param text message text
	 */
	public static SEventFwd createMessage(int sev, int type_a,
			String apps, String obj,
			String msggrp,String text)
	{
		// With no engine the node is null, and the delegate then leaves it unset.
		return createMessage(sev, type_a, ServerEngine.isNullInstance() ?  null : ServerEngine.getInstance().getServerProps().getHostname(),apps,obj,msggrp,text);
	}	
	/**
	 * Create message from BOOM Server.
	 *
	 * @param sev message severity.
	 * @param type_a message type
	 * @param node associated node name
	 * @param msggrp message group, to identify type of error.
	 * @param text message text
	 */
	public static SEventFwd createMessage(int sev, int type_a,
			String node, String apps,String obj,
			String msggrp, String text) {
		// With no AgentCard the agent node becomes SERVER_GROUP and T1 is not set.
		return createMessage(null,text, sev, msggrp, apps,obj,node, type_a);
	}
}
