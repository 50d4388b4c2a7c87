/*
 * Stand-in for Mibble's net.percederberg.mibble.MibSymbol (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

/**
 * A named definition of a MIB.
 */
public abstract class MibSymbol
{
	private String m_name;
	private Mib m_mib;
	private String m_comment;
	private int m_line;
	private int m_column;

	MibSymbol(String name, Mib mib, String comment, int line, int column)
	{
		m_name = name;
		m_mib = mib;
		m_comment = comment;
		m_line = line;
		m_column = column;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * The MIB defining the symbol; null for the symbols of the default context.
	 */
	public Mib getMib()
	{
		return m_mib;
	}

	/**
	 * The text of the comments right before the definition, or null.
	 */
	public String getComment()
	{
		return m_comment;
	}

	int getLine()
	{
		return m_line;
	}

	int getColumn()
	{
		return m_column;
	}
}
