/*
 * Decodes a monitor value record sent by an agent and fills in its application and group. The
 * first UTF string holds a 36-character id, optionally followed by a state character and an option
 * string. When that tail exists, read returns a forwarding copy that carries the options as custom
 * attributes, and any '$' tokens in its application and group are resolved through
 * replaceOnServer. Otherwise the monitor's policy supplies application and group templates, with
 * the object name substituted. send always throws.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.Opts;
import com.britevio.shared.IEvent;
import com.britevio.shared.IODataStream;
import com.britevio.shared.Policy;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SupportedVariablesS;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;

/**
 * Wrapper that contains information about monitor and it's value.
 *
 *
 */
public class SMonitorValue extends SEvent implements IODataStream, IEvent {
	public Policy m_policy = null;
	public boolean isLocked = false;
	
	public String m_service = "";
	
	/**
	 * Fields must be read in exactly the order the sender wrote them. For example, a 40-character
	 * first string splits into the 36-character id and a 4-character tail: the first tail
	 * character becomes the state and the other 3 go to Opts.getFromString.
	 */
	public Object read( SDataInputStream dis ) throws IOException {
		String type = null;
		String uuid = dis.readUTF();
		if (uuid.length() > 36 ) { // 36 - uuid
			type = uuid .substring(36);
			uuid = uuid.substring(0, 36);
		}
		setID( uuid );
		setValue( dis.readDouble() );
		setTime( dis.readLong() );
		setMonitor( dis.readUTF() );
		setObject( dis.readUTF() );
		setSeverity( dis.readInt() );
		setText( dis.readUTF() );
		setInstructionID( dis.readUTF() );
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
		setDeduplication( dis.readBoolean() );
		// STime is the receive time on this server, while FirstTime keeps the sender's timestamp.
		setSTime( System.currentTimeMillis() );
		setFirstTime( getTime() );
		
		if ( type != null ) {
			setState( type.charAt(0) );
			String optVars = type.substring(1);
			HashMap<String, String> opt = Opts.getFromString( optVars );
			SEventFwd sef = new SEventFwd(this);
			// Options are merged into the custom attributes first, so the '$' substitutions below
			// can use them.
			sef.m_CustomAttributes.putAll(opt);
			// The option keys "<$APPLICATION>" and "<$GROUP>" override whatever application and
			// group the copy already had.
			String app = opt.get("<$APPLICATION>");
			if ( app != null )
				sef.setApplication(app);
			String group= opt.get("<$GROUP>");
			if (group != null)
				sef.setGroup(group);
			// A null application or group becomes an empty string, and only values that contain
			// '$' go through token replacement.
			if (sef.getApplication() == null)
				sef.setApplication("");
			else 
			if (sef.getApplication().indexOf('$',0) != -1)
				sef.setApplication( replaceOnServer(sef.getApplication(), sef));
			if (sef.getGroup() == null) 
				sef.setGroup("");
			else
			if (sef.getGroup().indexOf('$', 0) != -1)
				sef.setGroup( replaceOnServer(sef.getGroup(), sef));
			return sef;
		} else {
			m_policy = ServerEngine.getInstance().getPolicyRepository().getMonitorPolicy( getMonitor() );
			// With no policy, the value is logged and gets empty application and group rather than
			// nulls.
			if (m_policy == null) {
				RTLogger.print(1, "No policy for monitor: "+getMonitor());
				setApplication("");
				setGroup("");
			} else {
				// Only the object tokens are substituted here, for example "DB_<$OBJECT>" with
				// object "orders" gives "DB_orders". Severity and option tokens are not handled on
				// this path.
				String objectStr = new String(getObject());
				String app = m_policy.getSetApplication().replace("<$OBJECT>", objectStr);
				app = app.replace("<$MSG_OBJECT>", objectStr);
				setApplication( app );
				
				String grp = m_policy.getSetGroup().replace("<$OBJECT>", objectStr);
				grp = grp.replace("<$MSG_OBJECT>", objectStr);
				setGroup( grp );
			}
		}
		return this ;
	}

	/**
	 * Replace all token that started from '$' and finished with '>'
	 * 
	 * @param message
	 *            replacing message
	 * @return changed if any message
	 */
	public static String replaceOnServer(String message,SEventFwd m) {
		// <$MSG_OBJECT>/<$OBJECT> and <$MSG_SEV>/<$SEVERITY> are aliases. They are replaced before
		// the option variables, so custom attributes cannot override them.
		String objectStr = m.getObject();
		message = message.replace("<$MSG_OBJECT>", objectStr);
		message = message.replace("<$OBJECT>", objectStr);
		
		String severity = m.getSeverity();
		message = message.replace("<$MSG_SEV>", severity);
		message = message.replace("<$SEVERITY>", severity);
		
		message = SupportedVariablesS.replaceOptVars(message, m.m_CustomAttributes);
		return message;
	}
	/**
	 * Not Supported.
	 *
	 */
	public void send(SDataOutputStream dos) throws IOException {
		throw new IOException("This feature does not supported yet.");
	}
}
