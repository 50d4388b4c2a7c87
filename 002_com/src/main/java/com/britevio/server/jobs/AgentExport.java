/*
 * Writes approved agents from the server's agent repository to a semicolon-separated file, one
 * quoted row per agent under a fixed ten-column header. The output file, the four export flags,
 * the selection test, the logger and the result string are inherited from AbstractExportJob, and
 * the constructor names the AGENTS config group. onGetData builds each row and calls appendOS for
 * the OS column, which prefers the discovered inventory card and falls back to the card's OS name.
 */
package com.britevio.server.jobs;

import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.jobs.JobConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;

public class AgentExport extends AbstractExportJob {

	public static final String GROUP_AGENTS = "AGENTS";
	
	public AgentExport(JobConfig __config) throws Exception {
		super(__config);
		GROUP = GROUP_AGENTS;
	}
	
	@Override
	public boolean onGetData() {
		m_logger.print(3, "starting...");

		File outFile = null;
		PrintWriter pw = null;
		try {
			outFile = getFile(new Date());
			pw = new PrintWriter(outFile);
			StringBuilder sb;
			// header
			String header = "AGENT_ID;LABEL;HOSTNAME;PORT;IP;OS;ONLINE;APPROVED;ENABLED;EXTERNAL";
			
			pw.println(header);
			
			// With all four flags off, the file holds only the header.
			if(m_exportNormalOnline || m_exportNormalOffline || m_exportExternalOnline || m_exportExternalOffline) {
				for(Map.Entry<String, AgentCard> entry : ServerEngine.getInstance().getAgentRepository().getAgentCards().entrySet())	{
					AgentCard ac = entry.getValue();
					boolean doExport = ac.isApproved() && isSelectedToExport(ac);
					if(doExport) {
						m_logger.print(3, "processing " + ac.getAgentHost());
						try {
							sb = new StringBuilder();
							// Only the label has embedded double quotes doubled; for example, A
							// "x" is written as "A ""x""".
							sb.append('"').append(ac.getAgentID()).
								append('"').append(';').
								append('"').append(String.valueOf(ac.getLabel()).replace("\"", "\"\"")).
								append('"').append(';').
								append('"').append(ac.getAgentHost()).
								append('"').append(';').
								append('"').append(ac.getAgentPort()).
								append('"').append(';').
								append('"').append(ac.getAgentIP()).
								append('"').append(';');
							
							appendOS(ac, sb);
							
							// offline modes
							switch(ac.getMode()) {
							// Modes 3 to 7 are written as "N" in the ONLINE column; every other
							// mode, including unknown ones, counts as online.
							case 3:
							case 4:
							case 5:
							case 6:
							case 7: sb.append('"').append("N").append('"').append(';'); break;
							default: sb.append('"').append("Y").append('"').append(';'); break; 
							}
							
							if(!ac.isApproved()) {sb.append('"').append("N").append('"').append(';');}
							else {sb.append('"').append("Y").append('"').append(';');}					
							
							// ENABLED is the inverse of isDisabled, and an agent on port 0 is
							// flagged as EXTERNAL.
							sb.append('"').append((ac.isDisabled())?"N":"Y").append('"').append(';');
							sb.append('"').append((ac.getAgentPort() == 0)?"Y":"N").append('"');
							
							pw.println(sb.toString());
							
						} catch (Throwable e2) {
							m_logger.print(1, ERROR + "Error occurred during processing " + ac.getAgentHost() + " (" + ac.getAgentIP() + ")");
							m_logger.print(1, ERROR + ac,e2);
						}
					}
				}
			}
			// PrintWriter records write errors instead of throwing them, so checkError is what
			// turns a failed write into an error result.
			if (pw.checkError()) {
				throw new IOException("Error writing output file " + outFile.getName());
			}
			
			m_lastResult = "Output file: " + outFile.getName();
			m_logger.print(2, "Output file: " + outFile.getName());
			m_logger.print(1, SUCCESS + "job finished AgentExport");
		} catch (Throwable e) {
			m_lastResult = "Error " + e.getMessage();
			if(outFile != null) {
				m_logger.print(1, ERROR + "Error creating output file " + outFile.getName());
			}
			m_logger.print(1, ERROR,e);			
			m_logger.print(1, FAILED + "job finished AgentExport");
		} finally {
			// Close errors are ignored, including the NullPointerException raised when the file
			// could not be opened and pw is still null.
			try{pw.close();}catch(Throwable th){}
		}
		
		return true;
	}

	/**
	 * Ends the OS field with ';' on every path, so the row keeps its column count whichever branch
	 * runs.
	 */
	private void appendOS(AgentCard ac, StringBuilder sb) {
		AgentInventoryCard aci = ac.getAgentInventoryCard();
		if(aci != null && aci.isDiscovered()) {
			String osArch = aci.getAttribute(AgentInventoryCard.getPath("OS.ARCH"));
			if(osArch == null) {osArch ="";}
			String osName = aci.getAttribute(AgentInventoryCard.getPath("OS.NAME"));
			if(osName == null) {osName ="";}
			String osVersion = aci.getAttribute(AgentInventoryCard.getPath("OS.VERSION"));
			if(osVersion == null) {osVersion ="";}
			
			StringBuffer os = new StringBuffer();
			os.append(osName).append(' ').append(osVersion).append(' ').append(osArch);
			String osComplete = os.toString().trim();
			// Outer spaces left by missing parts are trimmed, and any ';' becomes '_' so it cannot
			// split the column. For example, name "Linux", no version and arch "amd64" give "Linux
			// amd64". An all-empty result leaves the column blank, without quotes.
			if(osComplete.length() > 0){
				osComplete = osComplete.replace(';', '_');
				sb.append('"').append(osComplete).append('"');}
			sb.append(';');
		} else {
			// no discovered inventory card - use the OS name field
			try {
				String osFromField = ac.getOSName();
				// Keeps only the text after the last ')', so "(agent 2) Windows 10" becomes
				// "Windows 10"; a null name or "_External" in any letter case gives an empty
				// quoted field.
				if(osFromField != null && osFromField.indexOf(')') != -1) {	
					osFromField = osFromField.substring(osFromField.lastIndexOf(')')+1).trim();
				}
				if(osFromField == null || "_External".equalsIgnoreCase(osFromField)) {osFromField = "";} 
				sb.append('"').append(osFromField.trim()).append('"').append(';');
			} catch (Throwable e) {
				sb.append(';');
			}
		}
	}
}
