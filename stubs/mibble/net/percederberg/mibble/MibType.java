/*
 * Stand-in for Mibble's net.percederberg.mibble.MibType (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

/**
 * The type (or SMI macro) of a value symbol, e.g. OBJECT-TYPE with its clauses.
 */
public class MibType
{
	private String m_name;
	private String m_text;

	/**
	 * @param name the type or macro name, e.g. "OBJECT-TYPE" or "OBJECT IDENTIFIER"
	 * @param text the definition as written, used by toString
	 */
	public MibType(String name, String text)
	{
		m_name = name;
		m_text = text;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * Resolves the symbols the type refers to, once the values of all loaded MIBs are known.
	 * Problems go to the log.
	 */
	protected void initialize(MibSymbol symbol, MibLoaderLog log)
	{
	}

	/**
	 * The value of the value symbol of that name seen from the symbol's MIB, or null (logged as an
	 * error) when there is none.
	 */
	protected MibValue resolveValue(MibSymbol symbol, String name, MibLoaderLog log)
	{
		MibSymbol found = symbol.getMib().findSymbol(name, false);
		if (found instanceof MibValueSymbol && ((MibValueSymbol)found).getValue() != null)
			return ((MibValueSymbol)found).getValue();
		log.addError(symbol.getMib().getFile(), symbol.getLine(), symbol.getColumn(), "undefined symbol '" + name + "' in " + symbol.getName());
		return null;
	}

	public String toString()
	{
		return m_text;
	}
}
