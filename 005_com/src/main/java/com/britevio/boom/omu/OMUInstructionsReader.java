/*
 * Scans instruction text files for interface names paired with call strings and collects them in
 * static maps shared by every read; registerInterfaces later passes each pair to PolicyConvereter,
 * so it must run after the readFile calls. Results from several files accumulate: a repeated name
 * overwrites its call but keeps its first position, and filesProcessed records which names each
 * file contributed.
 */
package com.britevio.boom.omu;

import com.britevio.log.SALogger;
import com.britevio.shared.utils.StrUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OMUInstructionsReader
{
	static Map<String,String> interfaces = new LinkedHashMap<String,String>();
	static Map<File,List<String>> filesProcessed = new LinkedHashMap<File,List<String>>();

	public static boolean readFile(String filePath, SALogger logger)
	{
		File f = new File(filePath);

		if (f.exists() == true)
		{
			return readFile(f, logger);
		}
		else
		{
			throw new RuntimeException("File not found: " + filePath);
		}
	}
	public static boolean readFile(File file, SALogger logger)
	{
		// The entry is created before the file is opened, so a file that fails to read still
		// appears with an empty or partial list. Reading the same file again replaces its list.
		filesProcessed.put(file, new LinkedList<String>());
		FileReader in = null;
		BufferedReader br = null;

		try
		{
			in = new FileReader(file);
			br = new BufferedReader(in);
			String line = null;
			String ifaceName = null;
			String ifaceCall = null;
			StrUtils su = new StrUtils();
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("INSTRUCTION_INTERFACE") == true)
				{
					// A pair is stored only once its interface has a call; an interface with no
					// INSTR_INTERF_CALL line is dropped when the next INSTRUCTION_INTERFACE
					// begins.
					if ((ifaceName != null) && ( ifaceCall != null))
					{
						interfaces.put(ifaceName, ifaceCall);
						filesProcessed.get(file).add(ifaceName);
						ifaceName = null;
						ifaceCall = null;
					}
					try
					{
						String [] arr = su.processQuoted(line);
						ifaceName = su.removeQuotes(arr[1]);
					}
					catch (Throwable e)
					{
						logger.print(1,"",e);
					}
				}
				if (ifaceName != null)
				{
					// Call lines before the first interface are ignored, and a later call line for
					// the same interface overwrites the earlier one.
					if (line.startsWith("INSTR_INTERF_CALL") == true)
					{
						try
						{
							String [] arr = su.processQuoted(line);
							ifaceCall = su.removeQuotes(arr[1]);
						}
						catch (Throwable e)
						{
							// some outputs might not be exactly according to syntax
						}
					}
				}
			}
			// Stores the final pair, since no further INSTRUCTION_INTERFACE line follows to
			// trigger storing it.
			if ((ifaceName != null) && ( ifaceCall != null))
			{
				interfaces.put(ifaceName, ifaceCall);
				filesProcessed.get(file).add(ifaceName);
 			}

		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try {br.close();} catch (Throwable e) {}
			try {in.close();} catch (Throwable e) {}
		}


		return true;
	}

	public static Map<String,String> getInterfaces()
	{
		return interfaces;
	}
	public static Map<File,List<String>> getFilesProcessed()
	{
		return filesProcessed;
	}
	public static void registerInterfaces(SALogger sl)
	{
		Map<String,String> interfaces = OMUInstructionsReader.getInterfaces();
		Iterator<Map.Entry<String,String>> it = interfaces.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry<String,String> en = it.next();
			String name = en.getKey();
			String parameters = en.getValue();
			PolicyConvereter.addInstructionInterface(name, parameters, sl, null, null);
		}
	}
}
