/*
 * Stand-in for Mibble's net.percederberg.mibble.value.ObjectIdentifierValue (Mibble is not served
 * by any package registry): only what the console calls, plus what the stand-in loader needs to
 * keep the OID tree.
 */
package net.percederberg.mibble.value;

import java.util.TreeMap;

import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;

/**
 * A node of the OID tree shared by the MIBs of one loader; toString gives the numeric OID
 * (e.g. 1.3.6.1.2.1).
 */
public class ObjectIdentifierValue extends MibValue
{
	private ObjectIdentifierValue m_parent;
	private int m_value;
	private String m_name;
	private MibValueSymbol m_symbol = null;
	private TreeMap<Integer, ObjectIdentifierValue> m_children = new TreeMap<Integer, ObjectIdentifierValue>();

	/**
	 * A root of the OID tree (ccitt, iso, joint-iso-ccitt).
	 */
	public ObjectIdentifierValue(String name, int value)
	{
		this(null, name, value);
	}

	private ObjectIdentifierValue(ObjectIdentifierValue parent, String name, int value)
	{
		m_parent = parent;
		m_name = name;
		m_value = value;
	}

	/**
	 * The component name, else its number.
	 */
	public String getName()
	{
		return m_name != null ? m_name : String.valueOf(m_value);
	}

	/**
	 * The last component number.
	 */
	public int getValue()
	{
		return m_value;
	}

	public ObjectIdentifierValue getParent()
	{
		return m_parent;
	}

	/**
	 * The symbol defining this OID, or null.
	 */
	public MibValueSymbol getSymbol()
	{
		return m_symbol;
	}

	/**
	 * The symbol a reference to this OID stands for (the defining symbol), or null.
	 */
	public MibValueSymbol getReferenceSymbol()
	{
		return m_symbol;
	}

	public int getChildCount()
	{
		return m_children.size();
	}

	/**
	 * The child named so, or null.
	 */
	public ObjectIdentifierValue getChildByName(String name)
	{
		for (ObjectIdentifierValue child : m_children.values())
		{
			if (name.equals(child.m_name))
				return child;
		}
		return null;
	}

	/**
	 * The child with that number, made if missing; a name is kept where the child had none.
	 */
	public ObjectIdentifierValue addChild(String name, int value)
	{
		ObjectIdentifierValue child = m_children.get(value);
		if (child == null)
		{
			child = new ObjectIdentifierValue(this, name, value);
			m_children.put(value, child);
		}
		else if (child.m_name == null)
		{
			child.m_name = name;
		}
		return child;
	}

	/**
	 * Makes the symbol the one defining this OID.
	 */
	public void attach(MibValueSymbol symbol)
	{
		m_symbol = symbol;
		m_name = symbol.getName();
	}

	/**
	 * Takes the symbol off this OID (if it defines it) and drops the nodes left without symbol
	 * and children.
	 */
	public void detach(MibValueSymbol symbol)
	{
		if (m_symbol != symbol)
			return;
		m_symbol = null;
		ObjectIdentifierValue node = this;
		while (node.m_parent != null && node.m_symbol == null && node.m_children.isEmpty())
		{
			node.m_parent.m_children.remove(node.m_value);
			node = node.m_parent;
		}
	}

	public String toString()
	{
		return m_parent == null ? String.valueOf(m_value) : m_parent.toString() + "." + m_value;
	}
}
