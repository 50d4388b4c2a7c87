/*
 * Stand-in for Mibble's net.percederberg.mibble.value.NumberValue (Mibble is not served by any
 * package registry): only what the console calls.
 */
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

/**
 * A number value, e.g. the specific trap number of an SMIv1 TRAP-TYPE.
 */
public class NumberValue extends MibValue
{
	private Number m_value;

	public NumberValue(Number value)
	{
		m_value = value;
	}

	public String toString()
	{
		return m_value.toString();
	}
}
