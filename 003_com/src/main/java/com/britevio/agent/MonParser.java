/*
 * Parses one monitor line such as "mon=12345.5 -o disk host=h1" into a MonitorValue. The first
 * token gives a name before '=' and a numeric value after it, an optional object follows, and each
 * further name=value token becomes an option. Any failure outside the option loop is logged and
 * yields null.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.utils.StrUtils;

public class MonParser
{
	StrUtils m_SU = new StrUtils();
	
	public MonParser()		{
	
	}

	public MonitorValue parse(String tempSTR)
	{
		MonitorValue mv = null;
		
		try
		{
			// mon=33456 -application hdd -object C:\ '-msggrp disc monitor' -host myhost -sendto operator ...
			// mon=0 -object home-jvm-total -application PerfAgent -msggrp PerfAgent '-msgtxt Free memory left: 365.27 MB' o=host

			// mon=meminfo:swap 12345.5 C:\temp\text.txt
			// mon=12345.5 'object [1]'

			RTLogger.print(5, "MON submitted: " + tempSTR);
			String[] parts = m_SU.processQuoted(tempSTR);
			
			// Returns null when there is no token or the first token has no '='.
			if (parts.length < 1 || parts[0].indexOf('=') == -1)
				return mv;

			// Splitting "mon=12,5" gives "mon" and "12,5". "mon=" yields a single element, so the
			// next lines throw and the method returns null.
			String []monValue = parts[0].split("[=]");
			
			// Rebuilds the array with the name at 0, the value at 1 and the remaining tokens
			// shifted up by one.
			String[] tmp = new String[parts.length+1];
			tmp[0]=monValue[0];	
			tmp[1]= m_SU.removeQuotes(monValue[1]);
			
			for (int i = 1 ; i < parts.length; i++)				
				tmp[i+1] = parts[i];
			
			parts = tmp;

			// A comma is read as the decimal point, so "12,5" gives 12.5.
			double value = Double.parseDouble(parts[1].replace(',', '.'));

			if (parts.length == 2)
				mv = new MonitorValue(value, System.currentTimeMillis(), parts[0], "");
			else
				if (parts.length > 2)
				{
					int index = 2;

					// The object comes either as a flag followed by its value, taking two tokens,
					// or as one o= or object= token. A trailing flag with no value throws, and the
					// whole parse returns null.
					if (parts[index].equalsIgnoreCase("-object") || parts[index].equalsIgnoreCase("-o"))
					{			
						String obj = m_SU.removeQuotes(parts[index+1]);

						RTLogger.print(5, "Object: " + obj);
						
						mv = new MonitorValue(value, System.currentTimeMillis(), parts[0], obj);
						index += 2;
					}
					else
					if (parts[index].startsWith("o=") || parts[index].startsWith("object="))
					{
						String objValue = parts[index].substring(parts[index].indexOf('=') + 1);
						objValue = m_SU.removeQuotes(objValue);
						
						mv = new MonitorValue(value, System.currentTimeMillis(), parts[0], objValue);
						index++;
					}
					else
						mv = new MonitorValue(value, System.currentTimeMillis(), parts[0], "");					

					for (int i = index; i < parts.length; i++)
					{
						if (parts[i].equalsIgnoreCase("-option"))
							continue;

						// A token without '=' makes substring fail; the inner catch logs and skips
						// only that token.
						try
						{

							int indexOfEQ = parts[i].indexOf('=');
							String name = parts[i].substring(0, indexOfEQ);										
							String value2 = parts[i].substring(indexOfEQ + 1);

							// host or h also sets the node, and it is still stored as an option.
							if (name.equals("host") || name.equals("h"))
								mv.p10_node = m_SU.removeQuotes(value2);

							mv.putOptions(name, m_SU.removeQuotes(value2));
						}
						catch(Throwable t) 
						{
							RTLogger.print(5, "Monitor submits opt value incorrectly: " + parts[i]);
						}
					}
				}

		}
		catch(Throwable t)
		{
			RTLogger.print(1, "error parsing monitor value: " + tempSTR);
			RTLogger.print(5, "error parsing monitor value:", t);
		}

		return mv;
	}

}
