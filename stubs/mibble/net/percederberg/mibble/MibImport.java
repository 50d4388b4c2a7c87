/*
 * Stand-in for Mibble's net.percederberg.mibble.MibImport (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

import java.util.Collection;
import java.util.List;

/**
 * The symbols a MIB imports from one other MIB.
 */
public class MibImport implements MibContext
{
	private MibLoader m_loader;
	private String m_module;
	private List<String> m_names;
	private int m_line;
	private int m_column;

	MibImport(MibLoader loader, String module, List<String> names, int line, int column)
	{
		m_loader = loader;
		m_module = module;
		m_names = names;
		m_line = line;
		m_column = column;
	}

	String getName()
	{
		return m_module;
	}

	int getLine()
	{
		return m_line;
	}

	int getColumn()
	{
		return m_column;
	}

	public Collection<String> getAllSymbolNames()
	{
		return m_names;
	}

	/**
	 * The value symbol of that name in the imported MIB, if this import lists it.
	 */
	public MibSymbol findSymbol(String name, boolean expanded)
	{
		if (!m_names.contains(name))
			return null;
		Mib mib = m_loader.getMib(m_module);
		return mib == null ? null : mib.getSymbol(name);
	}
}
