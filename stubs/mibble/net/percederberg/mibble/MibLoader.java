/*
 * Stand-in for Mibble's net.percederberg.mibble.MibLoader (Mibble is not served by any package
 * registry): only what the console calls, with a real SMIv1/SMIv2 MIB parser behind it.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * Loads MIB modules and the modules they import. Imported modules are looked up by name in the
 * added directories (as a file named after the module, else by the module name inside the
 * files), then among the base SMI modules built in (as the real library ships them). A load
 * with errors leaves nothing loaded and throws a MibLoaderException with the log.
 */
public class MibLoader
{
	private static final String[] EXTENSIONS = { "", ".mib", ".my", ".txt", ".MIB", ".MY", ".TXT" };

	private List<File> m_dirs = new ArrayList<File>();
	private List<Mib> m_mibs = new ArrayList<Mib>();
	/** The MIBs of the load under way; they are found before the loaded ones. */
	private List<Mib> m_pending = new ArrayList<Mib>();
	private DefaultContext m_context = new DefaultContext();
	private Map<File, String> m_moduleNames = new HashMap<File, String>();

	public synchronized void addDir(File dir)
	{
		if (!m_dirs.contains(dir))
			m_dirs.add(dir);
	}

	public synchronized void removeAllDirs()
	{
		m_dirs.clear();
		m_moduleNames.clear();
	}

	public synchronized Mib[] getAllMibs()
	{
		return m_mibs.toArray(new Mib[0]);
	}

	/**
	 * The loaded MIB of that module name, or null.
	 */
	public synchronized Mib getMib(String name)
	{
		for (Mib mib : m_pending)
		{
			if (mib.getName().equals(name))
				return mib;
		}
		for (Mib mib : m_mibs)
		{
			if (mib.getName().equals(name))
				return mib;
		}
		return null;
	}

	/**
	 * The loaded MIB read from that file, or null.
	 */
	public synchronized Mib getMib(File file)
	{
		for (Mib mib : m_mibs)
		{
			if (mib.getFile() != null && sameFile(mib.getFile(), file))
				return mib;
		}
		return null;
	}

	/**
	 * Holds ccitt, iso and joint-iso-ccitt.
	 */
	public MibContext getDefaultContext()
	{
		return m_context;
	}

	ObjectIdentifierValue getRoot(String name, int number)
	{
		return m_context.getRoot(name, number);
	}

	/**
	 * Unloads the MIB read from that file; refused while other loaded MIBs import it.
	 */
	public synchronized void unload(File file) throws MibLoaderException
	{
		Mib mib = getMib(file);
		if (mib == null)
			return;
		for (Mib other : m_mibs)
		{
			if (other != mib && other.imports(mib.getName()))
			{
				MibLoaderLog log = new MibLoaderLog();
				log.addError(file, 0, 0, "MIB " + mib.getName() + " is still imported by " + other.getName());
				throw new MibLoaderException(log);
			}
		}
		remove(mib);
	}

	public synchronized void unloadAll()
	{
		m_mibs.clear();
		m_context = new DefaultContext();
	}

	/**
	 * Loads the MIB module(s) of the reader and what they import; returns the first module. A
	 * module of the same name loaded before is replaced.
	 */
	public synchronized Mib load(Reader reader) throws IOException, MibLoaderException
	{
		MibLoaderLog log = new MibLoaderLog();
		List<Mib> parsed = new MibParser(this, null, log).parse(readAll(reader));
		if (parsed.isEmpty() && log.errorCount() == 0)
			log.addError(null, 1, 1, "no MIB module found");
		if (log.errorCount() > 0)
			throw new MibLoaderException(log);

		m_pending = new ArrayList<Mib>(parsed);
		try
		{
			for (int i = 0; i < m_pending.size(); i++)
			{
				Mib mib = m_pending.get(i);
				for (MibImport imp : mib.getAllImports())
				{
					if (getMib(imp.getName()) == null && !loadModule(imp.getName(), log))
						log.addError(mib.getFile(), imp.getLine(), imp.getColumn(), "couldn't find referenced MIB '" + imp.getName() + "'");
				}
			}
			if (log.errorCount() == 0)
				resolve(m_pending, log);
			if (log.errorCount() > 0)
			{
				for (Mib mib : m_pending)
					detach(mib);
				// the MIBs these would have replaced define their OIDs again
				for (Mib mib : m_mibs)
				{
					for (Object s : mib.getAllSymbols())
						((MibValueSymbol)s).attach();
				}
				throw new MibLoaderException(log);
			}
			for (Mib mib : m_pending)
			{
				for (Mib old : new ArrayList<Mib>(m_mibs))
				{
					if (old.getName().equals(mib.getName()))
						remove(old);
				}
				m_mibs.add(mib);
			}
			return parsed.get(0);
		}
		finally
		{
			m_pending = new ArrayList<Mib>();
		}
	}

	/**
	 * Checks the imports, works out every OID, then lets the types resolve their references.
	 */
	private void resolve(List<Mib> mibs, MibLoaderLog log)
	{
		for (Mib mib : mibs)
		{
			for (MibImport imp : mib.getAllImports())
			{
				Mib source = getMib(imp.getName());
				for (String name : imp.getAllSymbolNames())
				{
					if (source != null && !source.hasSymbol(name))
						log.addError(mib.getFile(), imp.getLine(), imp.getColumn(), "couldn't find imported symbol '" + name + "' in MIB '" + imp.getName() + "'");
				}
			}
		}
		for (Mib mib : mibs)
		{
			for (Object s : mib.getAllSymbols())
				((MibValueSymbol)s).resolve(log);
		}
		if (log.errorCount() > 0)
			return;
		for (Mib mib : mibs)
		{
			for (Object s : mib.getAllSymbols())
				((MibValueSymbol)s).initializeType(log);
		}
	}

	/**
	 * Reads the module from the directories or the built-in ones into the pending MIBs.
	 */
	private boolean loadModule(String name, MibLoaderLog log) throws IOException
	{
		File file = locate(name);
		String text;
		if (file != null)
		{
			FileReader in = new FileReader(file);
			try
			{
				text = readAll(in);
			}
			finally
			{
				in.close();
			}
		}
		else
		{
			text = BuiltinMibs.get(name);
			if (text == null)
				return false;
		}
		boolean found = false;
		for (Mib mib : new MibParser(this, file, log).parse(text))
		{
			if (getMib(mib.getName()) == null)
				m_pending.add(mib);
			found |= mib.getName().equals(name);
		}
		return found;
	}

	private File locate(String name)
	{
		for (File dir : m_dirs)
		{
			for (String ext : EXTENSIONS)
			{
				File f = new File(dir, name + ext);
				if (f.isFile())
					return f;
			}
		}
		for (File dir : m_dirs)
		{
			File[] files = dir.listFiles();
			if (files == null)
				continue;
			Arrays.sort(files);
			for (File f : files)
			{
				if (!f.isFile())
					continue;
				if (!m_moduleNames.containsKey(f))
					m_moduleNames.put(f, MibParser.readModuleName(f));
				if (name.equals(m_moduleNames.get(f)))
					return f;
			}
		}
		return null;
	}

	private void remove(Mib mib)
	{
		m_mibs.remove(mib);
		detach(mib);
	}

	private static void detach(Mib mib)
	{
		for (Object s : mib.getAllSymbols())
			((MibValueSymbol)s).detach();
	}

	private static boolean sameFile(File a, File b)
	{
		try
		{
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		}
		catch (IOException e)
		{
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}

	private static String readAll(Reader reader) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = reader.read(buf)) > 0)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	/**
	 * The OID roots ccitt (0), iso (1) and joint-iso-ccitt (2), and roots made for other first
	 * numbers.
	 */
	private static class DefaultContext implements MibContext
	{
		private Map<Integer, ObjectIdentifierValue> m_roots = new HashMap<Integer, ObjectIdentifierValue>();
		private Map<String, MibValueSymbol> m_symbols = new HashMap<String, MibValueSymbol>();

		DefaultContext()
		{
			String[] names = { "ccitt", "iso", "joint-iso-ccitt" };
			for (int i = 0; i < names.length; i++)
			{
				ObjectIdentifierValue root = new ObjectIdentifierValue(names[i], i);
				MibValueSymbol symbol = new MibValueSymbol(names[i], null, null, 0, 0, new MibType("OBJECT IDENTIFIER", "OBJECT IDENTIFIER"), root, null);
				root.attach(symbol);
				m_roots.put(i, root);
				m_symbols.put(names[i], symbol);
			}
		}

		ObjectIdentifierValue getRoot(String name, int number)
		{
			ObjectIdentifierValue root = m_roots.get(number);
			if (root == null)
			{
				root = new ObjectIdentifierValue(name, number);
				m_roots.put(number, root);
			}
			return root;
		}

		public MibSymbol findSymbol(String name, boolean expanded)
		{
			return m_symbols.get(name);
		}
	}
}
