/*
 * Monitor extension that reads a pipe-delimited config file into WMIClass definitions and polls
 * each configured host with a WMIWorker. getInstance takes the config path from parameters[0] and
 * loads it; the remaining parameters are "host user password" lines. setPerfSubmitter builds one
 * worker per host, capturing the monitor and message submitters set at that moment, so those must
 * be set first, as main does. Each runMonitor call starts a new thread for every worker that is
 * not still running.
 */
package com.britevio.dcom;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WinOSPerf implements IMonitorExtPerf {

	IPerfLog m_perfLog = null;
	IMonitorSubmitter m_monSubmitter = null;
	IMessage m_msgSubmitter = null;
	long m_interval = 0;
	String m_propFile = null;
	String m_monitor = null;
	String[] m_parameters = null;
	boolean m_run = true;
	/**
	 * Keyed by WMI class name, so several config lines for one class add fields to a single
	 * WMIClass.
	 */
	HashMap<String,WMIClass> m_classes = new HashMap<String,WMIClass>(); 
	/**
	 * Holds workers, not threads; runMonitor wraps a worker in a new Thread on each start.
	 */
	List<WMIWorker> threads = new ArrayList<WMIWorker>(); 
	public static WinOSPerf getInstance(String monitor, String[] parameters)
	{
		WinOSPerf instance = new WinOSPerf();
		
		instance.m_monitor = monitor;
		
		instance.m_propFile = parameters[0];
       
		instance.m_parameters = parameters;
		
		try
		{
			instance.loadConfigFile(instance.m_propFile);
		}
		catch (FileNotFoundException e) 
		{
			// A missing file becomes an unchecked exception naming the path, keeping the original
			// stack trace.
			RuntimeException rte = new RuntimeException(
					"Config file not found. "+instance.m_propFile
					);
			rte.setStackTrace(e.getStackTrace());			
			throw rte;
		}
		return instance;
	}
	public void setPerfSubmitter(IPerfLog submitter) 
	{
		m_perfLog = submitter;
		
		// All workers share this one list of classes.
		List<WMIClass> classes = new ArrayList<WMIClass>(m_classes.values());
		
		// Index 0 is the config path. Each later entry is split on whitespace, e.g. "host2.example
		// host2\administrator secret" gives host, user and password; extra tokens are ignored and
		// fewer than three throw. A second call adds a second set of workers.
		for(int i=1;i<m_parameters.length;i++)
		{
			String[] prm = m_parameters[i].split("\\s+");
			WMIWorker worker = new WMIWorker(prm[0],prm[1],prm[2], classes,
					m_monSubmitter, m_perfLog, m_msgSubmitter);
			threads.add(worker);
			
		}
	}
	
	public void setInterval(long ms) {
		m_interval = ms;
	}

	public void setMonitorSubmitter(IMonitorSubmitter submitter) {

		m_monSubmitter = submitter;
	}
	
	public String runMonitor()
	{
		
		for(int i=0;i<threads.size();i++)
		{
			WMIWorker worker  = threads.get(i);
			// A worker still running from the previous interval is skipped rather than started
			// twice; thread start failures are ignored.
			if (worker.m_isFinished)
				{
					try
					{
						Thread tr = new Thread(worker);						
						tr.start();
					} catch (Throwable e) {}
				}
		}
		// Always reports 0 for the monitor; the real results are delivered asynchronously by the
		// workers.
		return m_monitor+"=0";
	}
	public void setMessageSubmitter(IMessage submitter) {

		m_msgSubmitter = submitter;
	}
	public void stop()
	{
		// Only clears m_run, which main's loop checks; running workers are not interrupted.
		m_run = false;
	}
	public void loadConfigFile(String filename) throws FileNotFoundException{
		File props = new File(filename);
		//open file		
		FileReader fr = new FileReader(props);
		//read line by line
		BufferedReader br = new BufferedReader(fr);
		String line = null;
		try {
			while((line = br.readLine()) != null){
				parseLine(line);
			}
		} catch (IOException e) {
			// Read errors become unchecked exceptions; the reader is closed in the finally block
			// either way.
			throw new RuntimeException("Error reading property file: "+filename);
		} finally {
			try {
				br.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Expects "Class[=PerfClass] | wmiField | monitorName | type[=masks] | PERF[=perfName]". Lines
	 * shorter than 17 characters after trimming, lines starting with # and lines with fewer than
	 * five fields are skipped; fields after the fifth are ignored.
	 */
	public void parseLine(String line){
		line = line.trim();
		
		if(line.length() < 17 || line.startsWith("#")) return;
		//split line into tokens
		String[] arr = line.split("[|]");
		if (arr.length < 5) return;
		WMIClass cl = null;
		String className = null;
		String wminame = null;
		String monname = null;
		//0 - any other type
		//1 - Counter
		//2 - Raw_bps 
		//3 - Raw_KBps 
		//4 - Raw_sec
		int type = 0;
		String typeStr = null;
		boolean perf = false;
		String perfname = null;
		
		for(int i=0;i<arr.length;i++)
		{
			String curr = arr[i].trim();
			switch (i) 
			{
			case 0:
				className = curr;
				String perfclass = null;
				int eqPos = curr.indexOf('=');
				if(eqPos != -1)
				{
					className = curr.substring(0,eqPos);
					perfclass = curr.substring(eqPos+1);
				}
				// An existing class is reused, so a PerfClass given on a later line for the same
				// class is ignored.
				cl = m_classes.get(className);
				if(cl == null)
				{
					cl = new WMIClass(className, perfclass, this);
					m_classes.put(className, cl);
				}
				break;
				
			case 1:
				wminame = curr;
				break;			
			case 2:
				// An empty monitor name is stored as null.
				if (curr.length() == 0) monname = null;
				else monname = curr;
				break;			
			case 3:
				typeStr = curr;
				int eqi = typeStr.indexOf('=');
				if(eqi != -1)
				{
					typeStr = curr.substring(0,eqi).trim();
					String masks = curr.substring(eqi+1).trim();
					// Masks after '=' are registered for this field's WMI name on the class.
					cl.addInstance(wminame, masks);
				}
				// Case-insensitive, so "counter=x" gives type 1 with masks "x"; any unknown type
				// gives 0.
				if (typeStr.equalsIgnoreCase("COUNTER"))
					type = 1;
				else if (typeStr.equalsIgnoreCase("RAW_SEC"))
					type = 4;
					
				else if (typeStr.equalsIgnoreCase("RAW_BPS"))
					type = 2;
				else if (typeStr.equalsIgnoreCase("RAW_KBPS"))
					type = 3;
				else type = 0;
				break;			
			case 4:
				String perfStr = curr;
				int eqi2 = curr.indexOf('=');
				if(eqi2 != -1)
				{					
					perfname = curr.substring(eqi2+1).trim();
					perfStr = curr.substring(0,eqi2);
				}
				// Any text other than PERF, in any case, leaves the field out of perf output.
				if (perfStr.equalsIgnoreCase("PERF"))
					perf = true;
				else perf = false;
				break;
					
			default:
				break;
			}
		}
		// Each accepted line adds exactly one field to its class.
		cl.addField(new WMIField(wminame, monname, type, perf, perfname));
	}
	/**
	 * Local run with null submitters that polls every 10 seconds until stop() clears m_run.
	 */
	public static void main(String[] args) {
		String[] pr =  {"JavaWinOSPerf.props", 
				"host1.example administrator PASSWORD_PLACEHOLDER",
				"host2.example host2\\administrator PASSWORD_PLACEHOLDER"
				};
		
		WinOSPerf wop = WinOSPerf.getInstance("NNN", pr);
		wop.setMessageSubmitter(new NullMsgSubmitter());
		wop.setInterval(10000);
		wop.setMonitorSubmitter(new NullMonSubmitter());
		wop.setPerfSubmitter(new NullPerfSubmitter());
		
		while(wop.m_run)
		{
			wop.runMonitor();					
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				//nothing
			}
		}
	}
}
