/*
 * Stand-in for Mibble's net.percederberg.mibble.snmp.SnmpTrapType (Mibble is not served by any
 * package registry): only what the console calls.
 */
package net.percederberg.mibble.snmp;

import java.util.ArrayList;
import java.util.List;

import net.percederberg.mibble.MibLoaderLog;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValue;

/**
 * The SMIv1 TRAP-TYPE macro: an enterprise OID and the variables sent with the trap.
 */
public class SnmpTrapType extends MibType
{
	private String m_enterpriseName;
	private List<String> m_variableNames;
	private MibValue m_enterprise = null;
	private List<MibValue> m_variables = new ArrayList<MibValue>();

	public SnmpTrapType(String text, String enterpriseName, List<String> variableNames)
	{
		super("TRAP-TYPE", text);
		m_enterpriseName = enterpriseName;
		m_variableNames = variableNames;
	}

	protected void initialize(MibSymbol symbol, MibLoaderLog log)
	{
		if (m_enterpriseName != null)
			m_enterprise = resolveValue(symbol, m_enterpriseName, log);
		m_variables.clear();
		for (String name : m_variableNames)
		{
			MibValue value = resolveValue(symbol, name, log);
			if (value != null)
				m_variables.add(value);
		}
	}

	/**
	 * The enterprise OID (an ObjectIdentifierValue), or null.
	 */
	public MibValue getEnterprise()
	{
		return m_enterprise;
	}

	/**
	 * The OIDs (ObjectIdentifierValue) of the VARIABLES clause.
	 */
	public List<MibValue> getVariables()
	{
		return m_variables;
	}
}
