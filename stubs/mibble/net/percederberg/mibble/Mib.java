/*
 * Stand-in for Mibble's net.percederberg.mibble.Mib (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * One MIB module: its value symbols in the order written, its type and macro names and its
 * imports.
 */
public class Mib implements MibContext
{
	private String m_name;
	private File m_file;
	private MibLoader m_loader;
	private LinkedHashMap<String, MibValueSymbol> m_symbols = new LinkedHashMap<String, MibValueSymbol>();
	private Set<String> m_typeNames = new HashSet<String>();
	private List<MibImport> m_imports = new ArrayList<MibImport>();

	Mib(String name, File file, MibLoader loader)
	{
		m_name = name;
		m_file = file;
		m_loader = loader;
	}

	/**
	 * The module name, e.g. IF-MIB.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * The value symbols (MibValueSymbol).
	 */
	public Collection getAllSymbols()
	{
		return m_symbols.values();
	}

	public Collection<MibImport> getAllImports()
	{
		return m_imports;
	}

	/**
	 * Looks in the MIB itself, then in its imports, then in the default context.
	 */
	public MibSymbol findSymbol(String name, boolean expanded)
	{
		MibSymbol s = m_symbols.get(name);
		for (int i = 0; s == null && i < m_imports.size(); i++)
			s = m_imports.get(i).findSymbol(name, expanded);
		if (s == null)
			s = m_loader.getDefaultContext().findSymbol(name, expanded);
		return s;
	}

	File getFile()
	{
		return m_file;
	}

	MibLoader getLoader()
	{
		return m_loader;
	}

	MibValueSymbol getSymbol(String name)
	{
		return m_symbols.get(name);
	}

	boolean hasSymbol(String name)
	{
		return m_symbols.containsKey(name) || m_typeNames.contains(name);
	}

	boolean imports(String module)
	{
		for (MibImport imp : m_imports)
		{
			if (imp.getName().equals(module))
				return true;
		}
		return false;
	}

	void addSymbol(MibValueSymbol symbol)
	{
		m_symbols.put(symbol.getName(), symbol);
	}

	void addTypeName(String name)
	{
		m_typeNames.add(name);
	}

	void addImport(MibImport imp)
	{
		m_imports.add(imp);
	}
}
