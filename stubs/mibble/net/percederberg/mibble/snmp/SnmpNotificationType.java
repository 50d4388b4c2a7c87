/*
 * Stand-in for Mibble's net.percederberg.mibble.snmp.SnmpNotificationType (Mibble is not served by
 * any package registry): only what the console calls.
 */
package net.percederberg.mibble.snmp;

import java.util.ArrayList;
import java.util.List;

import net.percederberg.mibble.MibLoaderLog;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValue;

/**
 * The SMIv2 NOTIFICATION-TYPE macro: the objects sent with the notification.
 */
public class SnmpNotificationType extends MibType
{
	private List<String> m_objectNames;
	private ArrayList<MibValue> m_objects = new ArrayList<MibValue>();

	public SnmpNotificationType(String text, List<String> objectNames)
	{
		super("NOTIFICATION-TYPE", text);
		m_objectNames = objectNames;
	}

	protected void initialize(MibSymbol symbol, MibLoaderLog log)
	{
		m_objects.clear();
		for (String name : m_objectNames)
		{
			MibValue value = resolveValue(symbol, name, log);
			if (value != null)
				m_objects.add(value);
		}
	}

	/**
	 * The OIDs (ObjectIdentifierValue) of the OBJECTS clause.
	 */
	public ArrayList<MibValue> getObjects()
	{
		return m_objects;
	}
}
