/*
 * Writes approved agents chosen by the inherited export filters to a dated output file. Each agent
 * gets one semicolon-separated line with host, IP, role, operating system, an empty field and up
 * or down status. The file comes from getFile and the export flags from AbstractExportJob.
 * onGetData records the file name or the error in m_lastResult.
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
import java.util.Iterator;
import java.util.Map;

/**
 * Job that exports agents availability and inventory information to CMDB files.
 */
@Deprecated
public class CMDBExport extends AbstractExportJob 
{
	public static final String GROUP_CMDB = "CMDB";
	
	public CMDBExport(JobConfig config) throws Exception
	{
		super(config);
		GROUP = GROUP_CMDB;
	}

	/**
	 * Writes one semicolon separated line per approved agent selected for export.
	 */
	@Override
	public boolean onGetData()
	{
		m_logger.print(3 ,"starting...");
		PrintWriter pw = null;
		File outFile = null;
		try
		{
			outFile = getFile(new Date());

			pw = new PrintWriter(outFile);
			
			// With all four export flags off, the file is still created but left empty.
			if(m_exportNormalOnline || m_exportNormalOffline || m_exportExternalOnline || m_exportExternalOffline)
			{
				Iterator<Map.Entry<String,AgentCard>> it = ServerEngine.getInstance().getAgentRepository().getAgentCards().entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry<String,AgentCard> en = it.next();
					AgentCard ac = en.getValue();
					
					boolean doExport = false;
					
					doExport = ac.isApproved() && isSelectedToExport(ac);
					
					if (doExport)
					{
						m_logger.print(3 ,"processing "+ac.getAgentHost());
						
						try
						{
							m_logger.print(3 ,"processing "+ac.getAgentHost() + " (" + ac.getAgentIP() + ")");
							
							StringBuffer sb = new StringBuffer();
							sb.append(ac.getAgentHost()).append(';');
							sb.append(ac.getAgentIP()).append(';');
							// Port 0 marks the agent as Host; any other port marks it as Server.
							if (ac.getAgentPort() == 0) {
								sb.append("Host").append(';');
							} else {
								sb.append("Server").append(';');
							}
	
							AgentInventoryCard aci = ac.getAgentInventoryCard();
							if (aci != null && aci.isDiscovered()) {
								String osArch = aci.getAttribute (AgentInventoryCard.getPath("OS.ARCH"));
								if (osArch == null) osArch="";
								String osName = aci.getAttribute (AgentInventoryCard.getPath("OS.NAME"));
								if (osName == null) osName="";
								String osVersion = aci.getAttribute (AgentInventoryCard.getPath("OS.VERSION"));
								if (osVersion == null) osVersion="";
								StringBuffer os = new StringBuffer();
								os.append (osName).append (' ')
								.append (osVersion).append (' ')
								.append (osArch);
								// Name, version and architecture are joined by spaces and trim
								// only drops outer blanks, so an empty version leaves two spaces
								// inside, as in "Linux  amd64".
								String osComplete = os.toString().trim();
								if (osComplete.length() > 0) {
									//Since this will be a complex string, exclude the delimiter character
									osComplete = osComplete.replace(';', '_');
									sb.append (osComplete);
								}
								sb.append(';');
							} else {
								try{
									// Used when no discovered inventory exists: only the text
									// after the last ')' is kept, e.g. "agent (1) Linux" gives
									// "Linux"; null or "_External" becomes an empty field.
									String osFromField = ac.getOSName();
									if (osFromField != null) {
										if(osFromField.indexOf(')')!=-1) {
											osFromField = osFromField.substring(osFromField.lastIndexOf(')') + 1).trim();
										}
									}
									
									if(osFromField == null || "_External".equalsIgnoreCase(osFromField))
									{
										osFromField = "";
									}
									
									sb.append(osFromField).append(';');
								}
								catch(Throwable e) {
									sb.append(';');
								}
							}
	
							// Adds an empty field between the OS and the status.
							sb.append(';');
							
							if (ac.isOnline())
							{
								sb.append("up");
							}
							else
							{
								sb.append("down");
							}
	
							pw.println(sb.toString());
						}
						catch(Throwable e)
						{
							// A failure for one agent is logged and that agent is skipped; since
							// println comes last, no partial line is written.
							m_logger.print(1 ,ERROR + "Error occurred during processing "+ac.getAgentHost() + " (" + ac.getAgentIP() + ")");
							m_logger.print(1 ,ERROR + ac ,e);
						}
					}
	
				}
			}
			// PrintWriter does not throw on write errors, so checkError is what turns failed
			// writes into a failed run.
			if (pw.checkError())
			{
				throw new IOException("Error writing output file " + outFile.getName());
			}
			m_lastResult = "Output file: "+outFile.getName();
			m_logger.print(2 ,"Output file: "+outFile.getName());
			m_logger.print(1 ,SUCCESS + "job finished CMDBExport");
		}
		catch (Throwable e)
		{
			m_lastResult = "Error " + e.getMessage();
			if(outFile != null)
			{
				m_logger.print(1 ,ERROR + "Error creating output file "+outFile.getName());
			}
			m_logger.print(1 ,ERROR ,e);
			m_logger.print(1 ,FAILED + "job finished CMDBExport");
		}
		finally
		{
			try
			{
				// pw is still null when the file could not be opened; the exception from that case
				// is swallowed by this catch.
				pw.close();
			}
			catch(Throwable e){}
		}
		return true;
	}
}
