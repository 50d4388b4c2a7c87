/*
 * Stand-in for Mibble's net.percederberg.mibble.MibValueSymbol (Mibble is not served by any
 * package registry): only what the console calls.
 */
package net.percederberg.mibble;

import java.util.List;

import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * A value definition of a MIB, e.g. an OBJECT-TYPE with its OID.
 */
public class MibValueSymbol extends MibSymbol
{
	private MibType m_type;
	private MibValue m_value;
	/** The OID components {name, number} as written, until the value is resolved. */
	private List<String[]> m_components;
	private boolean m_resolving = false;

	MibValueSymbol(String name, Mib mib, String comment, int line, int column, MibType type, MibValue value, List<String[]> components)
	{
		super(name, mib, comment, line, column);
		m_type = type;
		m_value = value;
		m_components = components;
	}

	public MibType getType()
	{
		return m_type;
	}

	public MibValue getValue()
	{
		return m_value;
	}

	/**
	 * The symbol of the parent OID, or null.
	 */
	public MibValueSymbol getParent()
	{
		if (m_value instanceof ObjectIdentifierValue && ((ObjectIdentifierValue)m_value).getParent() != null)
			return ((ObjectIdentifierValue)m_value).getParent().getSymbol();
		return null;
	}

	/**
	 * The number of OIDs right below this one.
	 */
	public int getChildCount()
	{
		if (m_value instanceof ObjectIdentifierValue)
			return ((ObjectIdentifierValue)m_value).getChildCount();
		return 0;
	}

	/**
	 * Works out the OID from its components, resolving referenced symbols first; false (with the
	 * error logged) when it cannot.
	 */
	boolean resolve(MibLoaderLog log)
	{
		if (m_components == null)
			return m_value != null;
		if (m_resolving)
		{
			log.addError(getMib().getFile(), getLine(), getColumn(), "circular OID reference in " + getName());
			return false;
		}
		m_resolving = true;
		try
		{
			ObjectIdentifierValue node = null;
			for (String[] c : m_components)
			{
				if (c[1] != null)
				{
					int number;
					try
					{
						number = Integer.parseInt(c[1]);
					}
					catch (NumberFormatException e)
					{
						log.addError(getMib().getFile(), getLine(), getColumn(), "invalid OID component " + c[1] + " in " + getName());
						return false;
					}
					node = node == null ? getMib().getLoader().getRoot(c[0], number) : node.addChild(c[0], number);
				}
				else if (node == null)
				{
					MibSymbol s = getMib().findSymbol(c[0], false);
					if (!(s instanceof MibValueSymbol))
					{
						log.addError(getMib().getFile(), getLine(), getColumn(), "undefined symbol '" + c[0] + "' in " + getName());
						return false;
					}
					if (!((MibValueSymbol)s).resolve(log))
						return false;
					if (!(((MibValueSymbol)s).getValue() instanceof ObjectIdentifierValue))
					{
						log.addError(getMib().getFile(), getLine(), getColumn(), "'" + c[0] + "' is no OID in " + getName());
						return false;
					}
					node = (ObjectIdentifierValue)((MibValueSymbol)s).getValue();
				}
				else
				{
					ObjectIdentifierValue child = node.getChildByName(c[0]);
					if (child == null)
					{
						log.addError(getMib().getFile(), getLine(), getColumn(), "undefined OID component '" + c[0] + "' in " + getName());
						return false;
					}
					node = child;
				}
			}
			node.attach(this);
			m_value = node;
			m_components = null;
			return true;
		}
		finally
		{
			m_resolving = false;
		}
	}

	void initializeType(MibLoaderLog log)
	{
		m_type.initialize(this, log);
	}

	/**
	 * Makes this symbol define its OID again (after a failed replacement of its MIB).
	 */
	void attach()
	{
		if (m_value instanceof ObjectIdentifierValue)
			((ObjectIdentifierValue)m_value).attach(this);
	}

	void detach()
	{
		if (m_value instanceof ObjectIdentifierValue)
			((ObjectIdentifierValue)m_value).detach(this);
	}

	/**
	 * The definition as text; the value (the numeric OID) follows the last "::=".
	 */
	public String toString()
	{
		return "VALUE " + getName() + " " + m_type + "\n::= " + m_value;
	}
}
