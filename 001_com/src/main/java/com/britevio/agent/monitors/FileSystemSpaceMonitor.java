package com.britevio.agent.monitors;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class FileSystemSpaceMonitor implements IMonitorExt, Runnable {
	public String[] m_hostnames = null;
	public String m_monitor = "";
	public IMonitorSubmitter m_submitter = null;
	public HashMap m_optVars = new HashMap();

	/**
	 * A factory method used to create new instances of this class.
	 * 
	 * @param monitor
	 *            A name of monitor as defined in configurtation
	 * @param hostnames
	 *            array of hostnames, one monitor value per hostname
	 * @return new instance
	 */
	public static FileSystemSpaceMonitor getInstance(String monitor,
			String[] hostnames) {

		FileSystemSpaceMonitor mon = new FileSystemSpaceMonitor();
		mon.m_hostnames = hostnames;
		mon.m_monitor = monitor;
		return mon;
	}

	/**
	 * @see com.britevio.ext.IMonitorExt#runMonitor()
	 */
	public String runMonitor() {

		if (m_hostnames != null) {

			for (int i = 0; i < m_hostnames.length; i++) {

				// Get free space in bytes
				long bytes = getFreeDiskspace(m_hostnames[i]);

				// Obtain monitor value (ie) Bytes => MB
				long res = bytes / (1024 * 1024);

				// Submit obtained values
				m_submitter.submitMonitorValue(m_monitor, res, m_hostnames[i],
						m_optVars);
			}
		}

		return null;
	}

	/**
	 * Hostname is not used at the moment; the free space of drive C: on the
	 * local machine is read from the output of "dir".
	 */
	public long getFreeDiskspace(String hostname) {

		Process process;
		try {

			String os = System.getProperty("os.name");
			m_optVars.put("os", os);
			String command = "cmd.exe /c dir C:\\";
			Runtime runtime = Runtime.getRuntime();
			process = null;
			process = runtime.exec(command);

			// Process setup
			if (process == null) {
				return -1;
			}

			// Read the command output
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			// Fetch last line as we need Bytes parameter from there
			String line;
			String freeSpace = null;
			while ((line = in.readLine()) != null) {
				freeSpace = line;
			}

			if (freeSpace == null)
				return -1;

			process.destroy();

			// Prepare for getting value
			String str = null;

			freeSpace = freeSpace.trim();
			freeSpace = freeSpace.replaceAll("\\.", "");
			freeSpace = freeSpace.replaceAll(",", "");
			String[] items = freeSpace.split(" ");

			for (int i = 0; i < items.length; i++) {
				str = items[i];

				if (str.equalsIgnoreCase("Bytes")) {
					str = items[i - 1];
					break;
				}
			}

			if (str != null) {
				try {
					return Long.valueOf(str);
				} catch (NumberFormatException e) {
					return -1;
				}
			} else {
				return -1;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Used by a thread manager at runtime. This method is of no use here.
	 */
	public void setInterval(long ms) {
	}

	/**
	 * Used internally by the agent to set object used for passing monitor
	 * values back to the agent
	 */
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		m_submitter = submitter;
	}

	/**
	 * Used internally by the agent to set object used for passing SNMP
	 * traps/INFO messages back to the agent. This method is of no use here.
	 */
	public void setMessageSubmitter(IMessage submitter) {
	}

	/**
	 * Called when the agent requests "graceful" shutdown of this component.
	 * This method is of no use here.
	 */
	public void stop() {
	}

	/**
	 * A part of runnable interface. This method is of no use here.
	 */
	public void run() {
	}
}
