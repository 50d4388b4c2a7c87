/*
 * Turns the newline-separated monprog text of a MsgPolicy or Policy into rows for a JFace
 * TableViewer, checks each shown cell, and rebuilds or edits that text when rows are saved, moved
 * or deleted. Both constructors call setConfig, which splits the policy's monprog into
 * m_callParams and resets the validation map. getElements then picks a parser by policy kind and
 * combo call type, and each parser returns String[] rows in the column layout that update expects.
 * update colours bad cells light red and records per-type, per-row, per-column flags that
 * isMonprogValid later scans. getMonprog joins column 1 of the table back into text, while
 * moveOPMMonitor and deleteOPMMonitor reread the policy's monprog and return a new line array,
 * deletes only after a blocking confirmation dialog.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.MonprogDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;

/**
 * Serves as both content provider (getElements) and owner-draw label provider; measure and paint
 * are empty, so only update sets cell text and background.
 */
public class MonprogTableProvider
extends OwnerDrawLabelProvider
implements IStructuredContentProvider{

	// - P R I V A T E --------------------------------------------

	private String m_callTypeInCombo = null;
	/**
	 * Its table items are read by getMonprog, update and getLineIndex to map items back to row
	 * positions.
	 */
	private TableViewer m_tableViewer = null;
	/**
	 * Set only by the second constructor; when present, getTransactionMonitors passes the padded
	 * m_callParams back to it.
	 */
	private FilterPolicyTab m_filterPolTab = null;
	/**
	 * Held as Object and cast to Policy or MsgPolicy by moveOPMMonitor and deleteOPMMonitor
	 * depending on the branch, so the caller must pass the kind that branch casts to.
	 */
	private Object m_policy = null;
	/**
	 * BMUI.type_msg or BMUI.type_mon, chosen in setConfig from the policy's class;
	 * getCallTypeElements branches on it.
	 */
	private String m_polType = null;
	/**
	 * Set only by the first constructor; update reads it in the OPM branch and uses it as the
	 * validation key for OPM.
	 */
	private String m_opmType = null;
	/**
	 * The monprog split on '\n'; pieces may keep a trailing '\r', which removeLineBreak strips
	 * where lines are read. Some parsers replace or pad this array.
	 */
	private String[] m_callParams = null;
	/**
	 * Last row list built by getCallTypeElements; rebuilt on every getElements call.
	 */
	private ArrayList<String[]> m_elements = null;
	
	/**
	 * Keyed by type name, then by table row index, then a list indexed by column holding the last
	 * validity result for that cell.
	 */
	private Map<String, Map<Integer, List<Boolean>>> m_validationStatus = null;
	
	//the following values are shown on GUI
	public static String SNMP = "SNMP";
	public static String OPM = "OPM";
	public static String EXEC = "EXEC";
	public static String EXTERNAL = "EXTERNAL";
	public static String JAVA = "JAVA";
	public static String NAGIN = "NAGIN";
	/**
	 * The (MP) labels end with the same text as the plain ones, so the endsWith checks below match
	 * both; "Logfile Transaction Monitor" does not end with "Logfile Monitor", and the multiline
	 * label does not end with the plain transaction label.
	 */
	public static String LOGFILE_MONITOR = "Logfile Monitor";
	public static String LOGFILE_TRANSACTION_MONITOR = "Logfile Transaction Monitor";
	public static String LOGFILE_TRANSACTION_MONITOR_MULITLINE = "Logfile Transaction Monitor (multiline)";
	public static String LOGFILE_MONITOR_MPATH = "(MP) Logfile Monitor";
	public static String LOGFILE_TRANSACTION_MONITOR_MPATH = "(MP) Logfile Transaction Monitor";
	public static String LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH = "(MP) Logfile Transaction Monitor (multiline)";
	
	//the following values are really set in Policy.monprog
	public static String OPM_MONITOR_NAME = "com.britevio.agent.monitors.Opm";
	/**
	 * Compared with the monprog's first line by getCallType4Combo to choose the combo label.
	 */
	public static String SNMP_MONITOR_NAME = "com.britevio.boom.snmp.SNMPWalkMonitor";
	public static String LOGFILE_MONITOR_NAME = "com.britevio.agent.monitors.LogFileMonitor";
	public static String LOGFILE_TRANSACTION_MONITOR_NAME = "com.britevio.agent.monitors.LogFileTransactionMonitor";
	public static String LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME = "com.britevio.agent.monitors.LogFileTransactionMonitorML";
	public static String LOGFILE_MONITOR_NAME_MPATH = "com.britevio.agent.monitors.MPathLogFileMonitor";
	public static String LOGFILE_TRANSACTION_MONITOR_NAME_MPATH = "com.britevio.agent.monitors.MPathLogFileTransactionMonitor";
	public static String LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME_MPATH = "com.britevio.agent.monitors.MPathLogFileTransactionMonitorML";
	
	public static String LINE_BY_LINE = "LineByLine";
	public static String TABLE_SUMMARY = "TableSummary";
	public static String PUNCHCARD = "PunchCard";
	public static String SNMP_SUBMIT = "SNMPSubmit";
	
	/**
	 * Row label for the start-position line of a logfile monitor; update matches it exactly to
	 * pick the check for column 1.
	 */
	public static String FROM_START_FROM_LAST = "FROM_START Or FROM_LAST";
	
	/**
	 * Used by checkCalculation, which prefixes each with a backslash for String.split, so every
	 * entry is matched literally, the last one as a single backslash.
	 */
	public static String[] operator_list = {"+", "-", "*", "/", "\\"};
	
	//first line in monprog always contains the class name
	
	public MonprogTableProvider(TableViewer tv, 
								String callType4Combo, 
								String opmType,
								Object policy)
	{
		// Constructor for callers that know the OPM type; m_filterPolTab stays null, so padded
		// transaction lines are not passed on.
		m_tableViewer = tv;
		m_policy = policy;
		m_opmType = opmType;
		this.setConfig(callType4Combo, policy);
	}
	
	/**
	 * Leaves m_opmType null; update reads it only when the combo type is OPM, so this form suits
	 * the other call types.
	 */
	public MonprogTableProvider(TableViewer tv, 
								String callType4Combo, 
								Object policy,
								FilterPolicyTab tab)
	{
		m_tableViewer = tv;
		m_policy = policy;
		m_filterPolTab = tab;
		this.setConfig(callType4Combo, policy);
	}
	
	/**
	 * Can be called again to switch call type or policy; with a null policy only the call type
	 * changes and m_callParams, m_polType and the validation map keep their earlier values.
	 */
	public void setConfig(String callType4Combo, Object policy)
	{
		m_callTypeInCombo = callType4Combo;
		
		if(policy == null)
			return;
		if(policy instanceof MsgPolicy)
		{
			m_polType = BMUI.type_msg;
			MsgPolicy p = (MsgPolicy)policy;
			// String.split drops trailing empty pieces, and CRLF text leaves '\r' on each piece.
			m_callParams = p.getMonprog().split("\n");
		}
		else if(policy instanceof Policy)
		{
			m_polType = BMUI.type_mon;
			Policy p = (Policy)policy;
			m_callParams = p.getMonprog().split("\n");
		}
		
		// Results recorded under a previous configuration are discarded here.
		m_validationStatus = new HashMap<String, Map<Integer,List<Boolean>>>();
	}

	@Override
	public Object[] getElements(Object object)
	{
		// The viewer input is ignored; rows always come from m_callParams.
		m_elements = this.getCallTypeElements();
		return m_elements.toArray();
	}

	@Override
	public void inputChanged(Viewer viewer,
			                 Object oldInput,
			                 Object newInput)
	{
		
	}

	@Override
	public void dispose()
	{
		
	}
	
	// - P U B L I C ----------------------------------------------
	
	public ArrayList<String[]> getCallTypeElements()
	{
		// The combo call type picks the parser: for message policies endsWith matches plain and
		// (MP) labels, for monitor policies OPM and SNMP must match exactly, and any other monitor
		// call type yields no rows.
		m_elements = new ArrayList<String[]>();
		
		if(m_callParams == null || m_callParams.length == 0)
		{
			return m_elements;
		}
		if(m_polType.equals(BMUI.type_msg))
		{
			// Matches "Logfile Monitor" and "(MP) Logfile Monitor" only; the transaction labels
			// fall to the next test.
			if(m_callTypeInCombo.endsWith(LOGFILE_MONITOR))
			{
				ArrayList<String[]> logfileMonitors = this.getLogfileMonitors();
				if(logfileMonitors != null && logfileMonitors.size() > 0)
				{
					m_elements.addAll(logfileMonitors);
				}
			}
			else if(m_callTypeInCombo.endsWith(LOGFILE_TRANSACTION_MONITOR) ||
					m_callTypeInCombo.endsWith(LOGFILE_TRANSACTION_MONITOR_MULITLINE))
			{
				ArrayList<String[]> logfileTransactionMonitors = this.getTransactionMonitors();
				if(logfileTransactionMonitors != null && logfileTransactionMonitors.size() > 0)
				{
					m_elements.addAll(logfileTransactionMonitors);
				}
			}
			else
			{
				// Any other message call type shows each raw line, class name included, in column
				// 1.
				ArrayList<String[]> otherMonitors = this.getOtherMonitors();
				if(otherMonitors != null && otherMonitors.size() > 0)
				{
					m_elements.addAll(otherMonitors);
				}
			}
		}
		else if(m_polType.equals(BMUI.type_mon))
		{
			if(m_callTypeInCombo.equals(OPM))
			{
				ArrayList<String[]> opmMonitors = this.getOpmMonitors();
				if(opmMonitors != null && opmMonitors.size() > 0)
				{
					m_elements.addAll(opmMonitors);
				}
			}
			else if(m_callTypeInCombo.equals(SNMP))
			{
				ArrayList<String[]> snmpSubmits = this.getSNMPSubmits();
				if(snmpSubmits != null && snmpSubmits.size() > 0)
				{
					m_elements.addAll(snmpSubmits);
				}
			}
		}
		
		return m_elements;
	}
	
	private ArrayList<String[]> getLogfileMonitors()
	{
		ArrayList<String[]> logfileMonitors = new ArrayList<String[]>();

		String[] elem = (String[])null;
		if(m_callParams.length < 3)
		{
			String name = "";
			String path = "";
			String[] newParams = new String[6];
			try
			{
				// The index exceptions are caught, so a single-line monprog gives an empty path
				// instead of failing.
				name = m_callParams[0];
				name = removeLineBreak(name);
			}
			catch(Exception e)
			{
				
			}
			try
			{
				path = m_callParams[1];
				path = removeLineBreak(path);
			}
			catch(Exception e)
			{
				
			}
			newParams[0] = name;
			newParams[1] = path;
			newParams[2] = "";
			newParams[3] = "";
			newParams[4] = "";
			newParams[5] = "";
			
			// The padded array becomes the source for later calls; nothing is added to the result
			// in this case.
			m_callParams = newParams;
		}
		else
		{
			String startPattern = "";
			String generalPattern = "";
			String fromStartFromLast = "";
			String executable = "";
			try
			{
				startPattern = m_callParams[2];
				startPattern = removeLineBreak(startPattern);
				// The third field is the row index 0 to 3 as text; a missing line falls to the
				// catch and shows as empty.
				elem = new String[]{"Split Records", startPattern, "0"};
			}
			catch(Exception e)
			{
				elem = new String[]{"Split Records", "", "0"};
			}
			logfileMonitors.add(elem);
			try
			{
				generalPattern = m_callParams[3];
				generalPattern = removeLineBreak(generalPattern);
				elem = new String[]{"General Pattern", generalPattern, "1"};
			}
			catch(Exception e)
			{
				elem = new String[]{"General Pattern", "", "1"};
			}
			logfileMonitors.add(elem);
			try
			{
				fromStartFromLast = m_callParams[4];
				fromStartFromLast = removeLineBreak(fromStartFromLast);
				elem = new String[]{FROM_START_FROM_LAST, fromStartFromLast, "2"};
			}
			catch(Exception e)
			{
				elem = new String[]{FROM_START_FROM_LAST, "", "2"};
			}
			logfileMonitors.add(elem);
			try
			{
				executable = m_callParams[5];
				executable = removeLineBreak(executable);
				elem = new String[]{"Executable Call (optional)", executable, "3"};
			}
			catch(Exception e)
			{
				elem = new String[]{"Executable Call (optional)", "", "3"};
			}
			logfileMonitors.add(elem);
		}
		
		return logfileMonitors;
	}
	
	private ArrayList<String[]> getTransactionMonitors()
	{
		ArrayList<String[]> logfileTransactionMonitors = new ArrayList<String[]>();
		
		if(m_callParams.length == 0)
		{
			return logfileTransactionMonitors;
		}
		
		//start with first pattern set, which begins in line 3
		int startIndex = 2; 
		if(m_callTypeInCombo.endsWith(LOGFILE_TRANSACTION_MONITOR_MULITLINE))
		{
			 //in this case the first line is 3 (instead of 2)
			 startIndex = 3;
		}

		int counter = 0;
		int counter2 = 0;
		
		// i advances four times inside the body; a group is started only while i is in range, so
		// missing lines can occur only in the final group.
		for(int i=startIndex; i < m_callParams.length;)
		{
			String startPattern = "";
			try
			{
				startPattern = m_callParams[i];
				startPattern = removeLineBreak(startPattern);
			}
			catch(Exception e)
			{
				// Counts missing lines instead of failing; the missing value stays "".
				counter2++;
			}
			i++;
			String finishPattern = "";
			try
			{
				finishPattern = m_callParams[i];
				finishPattern = removeLineBreak(finishPattern);
			}
			catch(Exception e)
			{
				counter2++;
			}
			i++;
			String failPattern = "";
			try
			{
				failPattern = m_callParams[i];
				failPattern = removeLineBreak(failPattern);
			}
			catch(Exception e)
			{
				counter2++;
			}
			i++;
			String timeout = "";
			try
			{
				timeout = m_callParams[i];
				timeout = removeLineBreak(timeout);
			}
			catch(Exception e)
			{
				counter2++;
			}
			i++;
			
			String[] elem = new String[]{startPattern, finishPattern, failPattern, timeout, counter+""};
			logfileTransactionMonitors.add(elem);
			
			//if one of the values was null (e.g. timeout value) then agent.Policy.monprog is missing this line
			//in this case add the empty string to m_callParams (which is set (=used) in Policy.monprog)
			if(counter2 > 0)
			{
				// Grows the array by the missing count, filling the new slots with "" through the
				// caught index exception. Example: 9 lines with one missing gives 10, which equals
				// i after the group, so the loop then ends.
				String[] arr = new String[m_callParams.length + counter2];
				for(int ii=0; ii < arr.length; ii++)
				{
					String value = "";
					try
					{
						value = m_callParams[ii];
					}
					catch(Exception e)
					{
						
					}
					arr[ii] = value;
				}
				m_callParams = arr;
				if(m_filterPolTab != null)
				{
					// Passes the padded lines on so the tab saves a complete last group.
					m_filterPolTab.setPolicyMonProg(m_callParams);
				}
			}
			
			counter++;
		}
		
		return logfileTransactionMonitors;
	}
	
	/**
	 * Each line, class name included, becomes {"", line} with any '\r' kept.
	 */
	private ArrayList<String[]> getOtherMonitors()
	{
		ArrayList<String[]> otherMonitors = new ArrayList<String[]>();
		
		String[] elem = (String[])null;
		for(int i=0; i < m_callParams.length; i++)
		{
			elem = new String[]{"", m_callParams[i]};
			if(elem != null)
			{
				otherMonitors.add(elem);
			}
		}
		
		return otherMonitors;
	}
	
	private ArrayList<String[]> getOpmMonitors()
	{
		ArrayList<String[]> opmMonitors = new ArrayList<String[]>();
		
		//the third parameter holds the OPM type
		String[] elem = (String[])null;
		String opmType = "";
		if(m_callParams.length < 3)
		{
			return opmMonitors;
		}
		try
		{
			opmType = m_callParams[2];
			opmType = removeLineBreak(opmType);
		}
		catch(Exception e)
		{
			
		}
		
		if(opmType.equals(TABLE_SUMMARY))
		{
			int start = 4;
			for(int i=start; i<m_callParams.length; i++)
			{
				String line = removeLineBreak(m_callParams[i]);
				elem = new String[]{line};
				if(elem != null)
				{
					opmMonitors.add(elem);
				}
			}
		}
		else if(opmType.equals(LINE_BY_LINE))
		{
			int start = 3;
			// If the last pattern has no object line, the object read fails without advancing i,
			// the loop ends on its condition, and the row shows an empty object.
			int i = start;
			while(i < m_callParams.length)
			{
				String pattern = "";
				String obj = "";
				try
				{
					pattern = m_callParams[i];
					pattern = removeLineBreak(pattern);
					i++;
				}
				catch(Exception e)
				{
					
				}
				try
				{
					obj = m_callParams[i];
					obj = removeLineBreak(obj);
					
					// Only an object with exactly one '=' is rewritten. Example: "x= a+b" splits
					// to "x" and " a+b", checkCalculation gives "a + b", and "x=a + b" is written
					// back into m_callParams; "x=" splits to one piece and is left as is.
					String[] sub = obj.split("=");
					if(sub.length == 2)
					{
						//check calculation
						obj = sub[0] + "=" + checkCalculation(sub[1]);
						m_callParams[i] = obj;
					}
					
					i++;
				}
				catch(Exception e)
				{
					
				}
				elem = new String[]{pattern, obj};
				if(elem != null)
				{
					opmMonitors.add(elem);
				}
			}
		}
		else if(opmType.equals(PUNCHCARD))
		{
			int start = 6;
			for(int i=start; i < m_callParams.length; i++)
			{
				String regex = "";
				String vars = "";
				try
				{
					regex = removeLineBreak(m_callParams[i]);
				}
				catch(Exception e)
				{}
				// With the loop's own increment, i moves two lines per row; an odd last line gives
				// empty vars.
				i++;
				try
				{
					vars = removeLineBreak(m_callParams[i]);
				}
				catch(Exception e)
				{}
				
				elem = new String[]{regex,vars};
				if(elem != null)
				{
					opmMonitors.add(elem);
				}
			}
		}
		else
		{
			for(int i=1; i < m_callParams.length; i++)
			{
				elem = new String[]{m_callParams[i], ""};
				if(elem != null)
				{
					opmMonitors.add(elem);
				}
			}
		}
		
		return opmMonitors;
	}
	
	/**
	 * Lines from 1 not starting with "-" become one-column rows, with any '\r' kept.
	 * deleteOPMMonitor maps a row back by adding its index to the first such line, which matches
	 * only while these lines follow each other.
	 */
	private ArrayList<String[]> getSNMPSubmits()
	{
		ArrayList<String[]> snmpSubmitters = new ArrayList<String[]>();
		
		//start with first parameter that gives a string for oid (e.g. ".1.3.6.1.2.1.1.3.0")  - not starting with "-"
		for(int i=1; i < m_callParams.length; i++)
		{
			String param = m_callParams[i];
			if(!param.startsWith("-"))
			{
				snmpSubmitters.add(new String[]{param});
			}
		}
		
		return snmpSubmitters;
	}
	
	
	// - S T A T I C ----------------------------------------------
	
	public static String getCallType4Combo(String polType, 
										   String callType, 
										   String firstLineInCallField)
	{
		// For JAVA call types the first line's class name picks a specific label, falling back to
		// JAVA; other call types pass through; a null first line gives JAVA for message and EXEC
		// for monitor policies; an unknown policy type gives "". Example: monitor policy, JAVA,
		// OPM_MONITOR_NAME gives "OPM".
		String callType4Combo = "";
		
		if(polType.equals(BMUI.type_msg))
		{
			if(firstLineInCallField == null)
			{
				return JAVA;
			}
			else if(callType.equals(JAVA))
			{
				if(firstLineInCallField.equals(LOGFILE_MONITOR_NAME))
				{
					callType4Combo = LOGFILE_MONITOR;
				}
				else if(firstLineInCallField.equals(LOGFILE_TRANSACTION_MONITOR_NAME))
				{
					callType4Combo = LOGFILE_TRANSACTION_MONITOR;
				}
				else if(firstLineInCallField.equals(LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME))
				{
					callType4Combo = LOGFILE_TRANSACTION_MONITOR_MULITLINE;
				}
				else if(firstLineInCallField.equals(LOGFILE_MONITOR_NAME_MPATH))
				{
					callType4Combo = LOGFILE_MONITOR_MPATH;
				}
				else if(firstLineInCallField.equals(LOGFILE_TRANSACTION_MONITOR_NAME_MPATH))
				{
					callType4Combo = LOGFILE_TRANSACTION_MONITOR_MPATH;
				}
				else if(firstLineInCallField.equals(LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME_MPATH))
				{
					callType4Combo = LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH;
				}
				else
				{
					callType4Combo = JAVA;
				}
			}
			else
			{
				callType4Combo = callType;
			}
		}
		else if(polType.equals(BMUI.type_mon))
		{
			if(firstLineInCallField == null)
			{
				return EXEC;
			}
			else if(callType.equals(JAVA))
			{
				if(firstLineInCallField.equals(OPM_MONITOR_NAME))
				{
					callType4Combo = OPM;
				}
				else if(firstLineInCallField.equals(SNMP_MONITOR_NAME))
				{
					callType4Combo = SNMP;
				}
				else
				{
					callType4Combo = JAVA;
				}	
			}
			else
			{
				callType4Combo = callType;
			}
		}
		
		return callType4Combo;
	}
	
	/**
	 * Returns the string that should be saved to the according 
	 * Policy field (.monprog).
	 * @return String
	 */
	public String getMonprog()
	{
		// Only column 1 of each item is kept. Each item adds "\n" plus its text and the first "\n"
		// is dropped: items "a","b" give "\na\nb", then "a\nb"; an empty table gives "".
		String monprog = "";

		TableItem[] items = m_tableViewer.getTable().getItems();
		for(int i=0; i < items.length; i++)
		{
			TableItem ti = items[i];
			monprog += "\n" + ti.getText(1);
		}
		
		if(monprog.startsWith("\n"))
		{
			monprog = monprog.substring(1);
		}
		
		return monprog;
	}
	
	/**
	 * Rereads monprog from m_policy cast to Policy, copies the header lines, moves one entry from
	 * selIndex to newIndex and writes the entries back; monprog_old is not read and other types
	 * return null. The monprog needs at least the header's line count, or the header copy throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[] moveOPMMonitor(String type,
								   String[] monprog_old,
								   int selIndex,
								   int newIndex)
	{
		String[] monprog_new = (String[])null;
		String[] monprog = ((Policy)m_policy).getMonprog().split("\n");
		
		int monprogLength = monprog.length;
		
		int start = 3;
		
		if(type.equals(LINE_BY_LINE))
		{
			if(isEvenNumber(monprogLength))
			{
				monprogLength++;
			}
			//add one because of calculation that is stored on every second field
			monprog_new = new String[monprogLength];
			List<List<String>> list = new ArrayList<List<String>>();
			
			for(int i=0; i<monprogLength; i++)
			{
				if(i < start)
				{
					//just set the first values
					monprog_new[i] = monprog[i];
				}
				else
				{
					List<String> l = new ArrayList<String>();
					
					String mProg = "";
					try
					{
						mProg = monprog[i];
					}
					catch(Exception e)
					{
						
					}
					l.add(mProg);
					// Together with the loop increment this steps two lines per pair.
					i++;
					mProg = "";
					try
					{
						mProg = monprog[i];
					}
					catch(Exception e)
					{
						
					}
					l.add(mProg);
					
					list.add(l);
				}
			}
			
			//move selected element in list to the desired position
			List<String> patternPair = list.remove(selIndex);
			// newIndex counts positions after the removal. Example: pairs P0,P1,P2 moving 0 to 2
			// give P1,P2,P0.
			list.add(newIndex, patternPair);
			
			//set elements in new monprog array
			int s = start;
			for(int ii=0; ii<list.size(); ii++)
			{
				List<String> l = list.get(ii);
				monprog_new[s++] = l.get(0);
				monprog_new[s++] = l.get(1);
			}
			
			return monprog_new;
		}
		else if(type.equals(TABLE_SUMMARY))
		{
			monprog_new = new String[monprogLength];
			List<String> list = new ArrayList<String>();
			
			// TABLE_SUMMARY keeps four header lines and moves single lines.
			start = 4;
			for(int i=0; i<monprogLength; i++)
			{
				if(i < start)
				{
					//just set the first values
					monprog_new[i] = monprog[i];
				}
				else
				{
					list.add(monprog[i]);
				}
			}
			
			//move selected element in list to the desired position
			String calculation = list.remove(selIndex);
			list.add(newIndex, calculation);
			
			//set elements in new monprog array
			int s = start;
			for(int ii=0; ii<list.size(); ii++)
			{
				monprog_new[s++] = list.get(ii);
			}
			
			return monprog_new;
		}
		else if(type.equals(PUNCHCARD))
		{
			if(!isEvenNumber(monprogLength))
			{
				monprogLength++;
			}
			monprog_new = new String[monprogLength];
			List<String[]> list = new ArrayList<String[]>();
			
			// PUNCHCARD has six header lines followed by pairs. An odd count after the header
			// leaves the last variables line missing, which reads as "".
			start = 6;
			for(int i=0; i<monprogLength; i++)
			{
				if(i < start)
				{
					//just set the first values
					monprog_new[i] = monprog[i];
				}
				else
				{
					String[] ss = new String[2];
					ss[0] = monprog[i];
					ss[1] = ++i < monprog.length ? monprog[i] : "";
					list.add(ss);
				}
			}
			
			//move selected element in list to the desired position
			String[] elemToMove = list.remove(selIndex);
			list.add(newIndex, elemToMove);
			
			int pos = start;
			for(int ii=0; ii<list.size(); ii++)
			{
				String[] elem = list.get(ii);
				monprog_new[pos++] = elem[0];
				monprog_new[pos++] = elem[1];
			}
			
			return monprog_new;
		}
		
		return monprog_new;
	}
	
	
	/**
	 * Builds the monprog with one entry removed, lists the removed lines in a blocking dialog, and
	 * returns the new array when the dialog's return code is 0; cancel or an unknown type gives
	 * null. Transaction types cast m_policy to MsgPolicy, OPM types to Policy.
	 */
	public String[] deleteOPMMonitor(int selIndex, String type)
	{
		int start = 2;
		if(type.endsWith(LOGFILE_TRANSACTION_MONITOR))
		{
			if(selIndex > 0)
			{
				start = start + (4 * selIndex);
			}
			String[] monprog_old = ((MsgPolicy)m_policy).getMonprog().split("\n");
			String[] monprog_new = (String[])null;
			int mod = (monprog_old.length-2) % 4;
			if(mod == 0)
			{
				monprog_new = new String[monprog_old.length - 4];
			}
			else
			{
				//round up to a complete pattern set
				int rest = (monprog_old.length-2) / 4;
				int correctSize = (rest + 1) * 4;
				correctSize = correctSize + 2;
				monprog_new = new String[correctSize - 4];
			}
			
			List<String> monprogToDelete = new ArrayList<String>();
			int count = 0;
			for(int i=0; i<monprog_old.length; i++)
			{
				if(i >= start && i <= start+3)
				{
					monprogToDelete.add(monprog_old[i]);
				}
				else
				{
					monprog_new[count] = monprog_old[i];
					count++;
				}
			}
			
			String title = "Delete Logfile Transaction Monitor";
			String header = "Do you want to delete the following Logfile Transaction Monitor:";
			String noElementsText = "No Logfile Transaction Monitor to delete!";
			ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(), 
														 title,
														 header,
														 null,
														 true,
														 "Delete",
														 monprogToDelete,
														 noElementsText,
														 ShowMessageDialog.TYPE_LIST_WITHOUT_IMAGES);
			md.setBlockOnOpen(true);
			md.open();
			
			if(md.getReturnCode() == 0)
			{
				return monprog_new;
			}
			else
			{
				return null;
			}		
		}
		else if(type.endsWith(LOGFILE_TRANSACTION_MONITOR_MULITLINE))
		{
			start = 3;
			if(selIndex > 0)
			{
				start = start + (4 * selIndex);
			}
			
			String[] monprog_old = ((MsgPolicy)m_policy).getMonprog().split("\n");
			String[] monprog_new = (String[])null;
			int mod = (monprog_old.length-3) % 4;
			if(mod == 0)
			{
				monprog_new = new String[monprog_old.length - 4];
			}
			else
			{
				//round up to a complete pattern set
				int rest = (monprog_old.length-3) / 4;
				int correctSize = (rest + 1) * 4;
				correctSize = correctSize + 3;
				monprog_new = new String[correctSize - 4];
			}
			
			List<String> monprogToDelete = new ArrayList<String>();
			int count = 0;
			for(int i=0; i<monprog_old.length; i++)
			{
				if(i >= start && i <= start+3)
				{
					monprogToDelete.add(monprog_old[i]);
				}
				else
				{
					monprog_new[count] = monprog_old[i];
					count++;
				}
			}
			
			String title = "Delete Logfile Transaction Monitor (mulitline)";
			String header = "Do you want to delete the following Logfile Transaction Monitor (multiline):";
			String noElementsText = "No Logfile Transaction Monitor (multiline) to delete!";
			ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(), 
														 title,
														 header,
														 null,
														 true,
														 "Delete",
														 monprogToDelete,
														 noElementsText,
														 ShowMessageDialog.TYPE_LIST_WITHOUT_IMAGES);
			md.setBlockOnOpen(true);
			md.open();
			
			if(md.getReturnCode() == 0)
			{
				return monprog_new;
			}
			else
			{
				return null;
			}
		}
		else if(type.equals(LINE_BY_LINE))
		{
			String title = "Delete OPM Monitor";
			String header = "Do you want to delete the following OPM Monitor:";
			String noElementsText = "No OPM Monitor to delete!";
			
			List<String> monprogToDelete = new ArrayList<String>();
			String[] monprog_new = (String[])null;
			// Under the SNMP combo label this branch deletes one submit line instead of a pattern
			// pair.
			if(SNMP.equals(m_callTypeInCombo))
			{
				String[] monprog_old = ((Policy)m_policy).getMonprog().split("\n"); 
				
				List<String> mplist = new ArrayList<String>();
				mplist.addAll(Arrays.asList(monprog_old));
				int firstOFCline = -1;
				// Options start with "-"; the first line from index 1 without it is taken as row
				// 0.
				for(int i=1; i<mplist.size(); i++)
				{
					if(!mplist.get(i).startsWith("-"))
					{
						// first line which is *not* a SNMP monitor param
						firstOFCline = i;
						break;
					}
				}
				
				int lineToDelete = firstOFCline + selIndex;
				String toDelete = mplist.remove(lineToDelete);
				
				monprogToDelete.add(toDelete);
				
				monprog_new = mplist.toArray(new String[0]);
				
				title = "Delete SNMP Walk monitor submit";
				header = "Do you want to delete the following submitting string:";
			}
			else		
			{
				start = selIndex * 2 + 3;
			
				String[] monprog_old = ((Policy)m_policy).getMonprog().split("\n");
				
				int length = monprog_old.length;
				if(isEvenNumber(length))
				{
					//it will be by one more populated than needed
					//(because of we add one column for calculation per line)
					length++;
				}
				
				monprog_new = new String[length-2];
				int count = 0;
				for(int i=0; i<monprog_old.length; i++)
				{
					if(i == start)
					{
						monprogToDelete.add("Pattern: "+ monprog_old[i]);
					}
					else if(i == start + 1)
					{
						monprogToDelete.add("Object: "+ monprog_old[i]);
					}
					else
					{
						monprog_new[count] = monprog_old[i];
						count++;
					}
				}
				
				// Only the pattern existed, so the dialog still shows an object entry.
				if(monprogToDelete.size() == 1)
				{
					monprogToDelete.add("Object: <no value>");
				}
			}
			
			ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(), 
														 title,
														 header,
														 null,
														 true,
														 "Delete",
														 monprogToDelete,
														 noElementsText);
			md.setBlockOnOpen(true);
			md.open();
			
			// Cancel falls through to the final return null.
			if(md.getReturnCode() == 0)
			{
				return monprog_new;
			}		
		}
		else if(type.equals(TABLE_SUMMARY))
		{
			start = selIndex + 4;
			
			String[] monprog_old = ((Policy)m_policy).getMonprog().split("\n");
			String[] monprog_new = new String[monprog_old.length-1];
			
			List<String> monprogToDelete = new ArrayList<String>();
			int count = 0;
			for(int i=0; i<monprog_old.length; i++)
			{
				if(i == start)
				{
					monprogToDelete.add(monprog_old[i]);
				}
				else
				{
					monprog_new[count] = monprog_old[i];
					count++;
				}
			}
			
			String title = "Delete OPM Monitor";
			String header = "Do you want to delete the following OPM Monitor:";
			String noElementsText = "No OPM Monitor to delete!";
			ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(), 
														 title,
														 header,
														 null,
														 true,
														 "Delete",
														 monprogToDelete,
														 noElementsText);
			md.setBlockOnOpen(true);
			md.open();
			
			if(md.getReturnCode() == 0)
			{
				return monprog_new;
			}
			else
			{
				return null;
			}
		}
		else if(type.equals(PUNCHCARD))
		{
			List<String> monprogToDelete = new ArrayList<String>();
			// Equals 6 + 2 * selIndex; the pair is the regex line and the variables line after it.
			start = 6 + (selIndex + 1) * 2 - 2;
			String[] monprog_old = ((Policy)m_policy).getMonprog().split("\n");
			
			int length = monprog_old.length;
			// When the variables line is missing only one line is removed. Example: 9 lines and
			// selIndex 1 give start 8, so the result has 8 slots.
			String[] monprog_new = new String[start + 1 < length ? length-2 : length-1];
			
			int count = 0;
			for(int i=0; i<monprog_old.length; i++)
			{
				if(i == start)
				{
					monprogToDelete.add("Pattern: "+ monprog_old[i]);
				}
				else if(i == start + 1)
				{
					monprogToDelete.add("Variables: "+ monprog_old[i]);
				}
				else
				{
					monprog_new[count] = monprog_old[i];
					count++;
				}
			}
			
			if(monprogToDelete.size() == 1)
			{
				monprogToDelete.add("Object: <no value>");
			}
			
			String title = "Delete OPM Monitor";
			String header = "Do you want to delete the following OPM Monitor:";
			String noElementsText = "No OPM Monitor to delete!";
			ShowMessageDialog md = new ShowMessageDialog(Display.getCurrent().getActiveShell(), 
														 title,
														 header,
														 null,
														 true,
														 "Delete",
														 monprogToDelete,
														 noElementsText);
			md.setBlockOnOpen(true);
			md.open();
			
			if(md.getReturnCode() == 0)
			{
				return monprog_new;
			}
			else
			{
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Records one cell's result; a null type records nothing. remove(int) drops the old value at
	 * colIndex, failing quietly on a new list, then add inserts at that index. add throws
	 * IndexOutOfBoundsException when colIndex is past the list's size, so a row's columns must
	 * first be recorded from 0 upward.
	 */
	private void updateValidationStatus(String type, int colIndex, int lineIndex, boolean valid)
	{
		if(type == null)
		{
			return;
		}
		
		Map<Integer, List<Boolean>> tbl_lines = m_validationStatus.get(type);
		if(tbl_lines == null)
		{
			// New maps and lists are stored back by the put calls at the end.
			tbl_lines = new HashMap<Integer, List<Boolean>>();
		}
		
		List<Boolean> values = tbl_lines.get(lineIndex);
		if(values == null)
		{
			values = new ArrayList<Boolean>();
		}
		
		try
		{
			values.remove(colIndex);
		}
		catch(Exception e)
		{
			
		}
		
		values.add(colIndex, Boolean.valueOf(valid));
		
		tbl_lines.put(lineIndex, values);
		m_validationStatus.put(type, tbl_lines);
	}
	
	/**
	 * Returns false on the first false flag of any type, row or column, and true when nothing was
	 * recorded, for example before any cell was updated. Flags stay until setConfig resets the
	 * map.
	 */
	public boolean isMonprogValid()
	{
		Iterator<String> it_type = m_validationStatus.keySet().iterator();
		while(it_type.hasNext())
		{
			String type = it_type.next();
			Map<Integer, List<Boolean>> tbl_lines = m_validationStatus.get(type);
			Iterator<Integer> it_lines = tbl_lines.keySet().iterator();
			while(it_lines.hasNext())
			{
				int lineIndex = (it_lines.next()).intValue();
				List<Boolean> cols = tbl_lines.get(lineIndex);
				Iterator<Boolean> it_cols = cols.iterator();
				while(it_cols.hasNext())
				{
					boolean valid = (it_cols.next()).booleanValue();
					if(!valid)
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}

	// - PROTECTED ----------------------------------------------

	@Override
	protected void measure(Event event, Object element)
	{
		
	}

	/**
	 * Both owner-draw hooks are empty; cell content comes only from update.
	 */
	@Override
	protected void paint(Event event, Object element)
	{
		
	}
	
	/**
	 * Sets text and background for a String[] row, then records the result; isValid is -1 when the
	 * column is not checked, 0 when valid and 1 when not. The row index is found by the same scan
	 * as getLineIndex.
	 */
	@Override
	public void update(ViewerCell cell)
	{
		if(cell.getElement() instanceof String[])
		{			
			String[] elem = (String[])(cell.getElement());
			
			//column
			int colIndex = cell.getColumnIndex();
			String value = null;
			
			//row
			ViewerRow row = cell.getViewerRow();
			TableItem item = (TableItem)row.getItem();
			int lineIndex = -1;
			TableItem[] items = m_tableViewer.getTable().getItems();
			for(int i=0; i < items.length; i++)
			{
				TableItem ti = items[i];
				if(ti.equals(item))
				{
					lineIndex = i;
					break;
				}
			}
			
			int isValid = -1;
			
			if(m_callTypeInCombo.endsWith(LOGFILE_TRANSACTION_MONITOR)
			|| m_callTypeInCombo.endsWith(LOGFILE_TRANSACTION_MONITOR_MULITLINE))
			{
				// Columns 0 to 2 must be non-empty patterns accepted by validatePattern; column 4,
				// the group number, falls outside the switch and is not recorded.
				switch(colIndex)
				{
					case 0:
					{
						value = elem[0];
						cell.setText(value);
						
						isValid = 0;
						
						if(value.equals("") || !AbstractPolicyTab.validatePattern(value))
						{
							cell.setBackground(BMUI.color_light_red);
							isValid = 1;
						}
						
						break;
					}
					case 1:
					{
						value = elem[1];
						cell.setText(value);
		                
						isValid = 0;
						
						if(value.equals("") || !AbstractPolicyTab.validatePattern(value))
						{
							cell.setBackground(BMUI.color_light_red);
							isValid = 1;
						}
						
						break;
					}
					case 2:
					{
						value = elem[2];
						cell.setText(value);

						isValid = 0;
						
						if(value.equals("") || !AbstractPolicyTab.validatePattern(value))
						{
							cell.setBackground(BMUI.color_light_red);
							isValid = 1;
						}
						
						break;
					}
					case 3:
					{
						value = elem[3];
						cell.setText(value);

						// The timeout must parse as a positive int: "30" passes, "0" and "abc"
						// turn red.
						isValid = 1;
						
						try
						{
							int i = Integer.parseInt(value);
							if(i > 0)
							{
								isValid = 0;
							}
						}
						catch(NumberFormatException e)
						{
							isValid = 1;
						}
						
						if(isValid == 0)
						{
							cell.setBackground(BMUI.color_white);
						}
						else
						{
							cell.setBackground(BMUI.color_light_red);
						}
						
						break;
					}
				}
			}
			else
			{
				if(m_callTypeInCombo.endsWith(LOGFILE_MONITOR))
				{
					switch(colIndex)
					{
						case 0:
						{								
							value = elem[0];
							cell.setText(value);
							isValid = 0;
							break;
						}
						case 1:
						{
							value = elem[1];
							cell.setText(value);
							// The row label picks the check: "Split Records" and "General Pattern"
							// need a valid pattern, the start-position row needs
							// MonprogDialog.FROM_START or FROM_LAST in any case, and the
							// executable row is accepted as it is.
							if(elem[0].contains("Pattern") || elem[0].contains("Split Records"))
							{
								isValid = 0;
								if(value.equals("") || !AbstractPolicyTab.validatePattern(value))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
							}
							else if(elem[0].equals(FROM_START_FROM_LAST))
							{
								isValid = 0;
								if(!value.equalsIgnoreCase(MonprogDialog.FROM_START) &&
								   !value.equalsIgnoreCase(MonprogDialog.FROM_LAST))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
							}
							else if(elem[0].equals("Executable Call (optional)"))
							{
								//not checked
								isValid = 0;
							}
							break;
						}
					}
				}
				else if(m_callTypeInCombo.equals(OPM))
				{
					// m_opmType is non-null only when the first constructor was used.
					if(m_opmType.equals(LINE_BY_LINE))
					{
						switch(colIndex)
						{
							case 0:
							{
								value = elem[0];
								cell.setText(value);
								isValid = 0;
								if(value.equals("") || !AbstractPolicyTab.validatePattern(value))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
								break;
							}
							case 1:
							{
								value = elem[1];
								cell.setText(value);
								isValid = 0;
								if(!validateMonprogOPMObject(m_opmType, value))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
								break;
							}
						}
					}
					else if(m_opmType.equals(TABLE_SUMMARY))
					{
						switch(colIndex)
						{
							case 0:
							{
								value = elem[0];
								cell.setText(value);
								isValid = 0;
								if(!validateMonprogOPMObject(m_opmType, value))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
								break;
							}
						}
					}
					else if(m_opmType.equals(PUNCHCARD))
					{
						switch(colIndex)
						{
							case 0:
							{
								value = elem[0];
								cell.setText(value);
								isValid = 0;
								if(!validateMonprogOPMObject(m_opmType, value))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
								break;
							}
							case 1:
							{
								value = elem[1];
								cell.setText(value);
								isValid = 0;
								if(!validateMonprogOPMObject(m_opmType, value))
								{
									cell.setBackground(BMUI.color_light_red);
									isValid = 1;
								}
								break;
							}
						}
					}
				}
				else if(m_callTypeInCombo.equals(SNMP))
				{
					// SNMP submit strings are validated like
					// OPM line-by-line objects
					switch(colIndex)
					{
						case 0:
						{
							value = elem[0];
							cell.setText(value);
							isValid = 0;
							if(!validateMonprogOPMObject(LINE_BY_LINE, value))
							{
								cell.setBackground(BMUI.color_light_red);
								isValid = 1;
							}
							break;
						}						
					}
				}
			}
			
			//maintain status ...
			String type = m_opmType;
			if(!m_callTypeInCombo.equals(OPM))
			{
				type = m_callTypeInCombo;
			}
			
			if(isValid == 0)
			{
				//valid
				updateValidationStatus(type, colIndex, lineIndex, true);
				// White is set for every valid cell, clearing any red left from an earlier update
				// of the same cell.
				cell.setBackground(BMUI.color_white);
			}
			else if(isValid == 1)
			{
				//not valid
				updateValidationStatus(type, colIndex, lineIndex, false);
			}
		}
		
		super.update(cell);
	}
	
	/**
	 * An empty value is invalid. LINE_BY_LINE and TABLE_SUMMARY take the first operator, from
	 * index 1 of their list in MonprogDialog, found in the value, split on it as a regex, and need
	 * non-empty text on both sides; PUNCHCARD accepts any non-empty value; other types give false.
	 */
	public static boolean validateMonprogOPMObject(String callType, String value)
	{
		if(value.equals(""))
		{
			return false;
		}
		
		if(callType.equals(LINE_BY_LINE))
		{
			String object = "";
			String calculation = "";
			String operator = "";
			try
			{
				value = removeLineBreak(value);
				for(int i=1; i < MonprogDialog.OP_LIST_LBL.length; i++)
				{
					if(value.indexOf(MonprogDialog.OP_LIST_LBL[i]) != -1)
					{
						operator = MonprogDialog.OP_LIST_LBL[i];
						break;
					}
				}
				
				if(operator.equals(""))
				{
					//no operator
					return false;
				}
				
				String[] sub = value.split(operator);
				try
				{
					object = sub[0];
				}
				catch(Exception e)
				{
					//no object
					return false;
				}
				// When nothing follows the operator, split drops the trailing empty string, so
				// this access fails and false is returned.
				try
				{
					calculation = sub[1];
				}
				catch(Exception e)
				{
					//no calculation
					return false;
				}
			}
			catch(Exception e)
			{
				
			}
			
			if(object.equals("") || operator.equals("") || calculation.equals(""))
			{
				return false;
			}
			
			return true;
		}
		else if(callType.equals(TABLE_SUMMARY))
		{
			String object = "";
			String calculation = "";
			String operator = "";
			try
			{
				value = removeLineBreak(value);
				for(int i=1; i < MonprogDialog.OP_LIST_TS.length; i++)
				{
					if(value.indexOf(MonprogDialog.OP_LIST_TS[i]) != -1)
					{
						operator = MonprogDialog.OP_LIST_TS[i];
						break;
					}
				}
				
				if(operator.equals(""))
				{
					//no operator
					return false;
				}
				
				String[] sub = value.split(operator);
				
				try
				{
					object = sub[0];
				}
				catch(Exception e)
				{
					//no object
					return false;
				}
				try
				{
					calculation = sub[1];
				}
				catch(Exception e)
				{
					//no calculation
					return false;
				}
			}
			catch(Exception e)
			{
				
			}
			
			if(object.equals("") || operator.equals("") || calculation.equals(""))
			{
				return false;
			}
			
			return true;
		}
		else if(callType.equals(PUNCHCARD))
		{
			//no validation at the moment
			if(value != null && value.length() > 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns -1 when the item is not in the table.
	 */
	public int getLineIndex(TableItem ti)
	{
		int index = -1;
		
		TableItem[] items = m_tableViewer.getTable().getItems();
		for(int i=0; i < items.length; i++)
		{
			TableItem item = items[i];
			if(item.equals(ti))
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Strips one trailing '\r' left by splitting CRLF text on '\n'; "abc\r" gives "abc", null
	 * gives "".
	 */
	public static String removeLineBreak(String text)
	{
		if(text == null)
		{
			return "";
		}
		if(text.endsWith("\r"))
		{
			text = text.substring(0, text.length() - 1);
		}
		
		return text;
	}
	
	/**
	 * Same as removeLineBreak, but strips one trailing '\n'.
	 */
	public static String removeLineBreak2(String text)
	{
		if(text == null)
		{
			return "";
		}
		if(text.endsWith("\n"))
		{
			text = text.substring(0, text.length() - 1);
		}
		
		return text;
	}
	
	/**
	 * For each operator present, in list order, splits on it, trims the parts and rejoins them
	 * with single spaces. Example: "a+b*c" gives "a + b*c", then "a + b * c". A trailing operator
	 * vanishes, since split drops the empty last part: "a+" gives "a".
	 */
	public static String checkCalculation(String calculaction)
	{
		// Checked before rewriting because splitting on "-" leaves an empty first part that
		// restarts elem. Example: " -5+x" gives "-5 + x", then "5 + x" after the "-" pass, and the
		// sign is put back as "-5 + x".
		boolean hasLeadingMinus = calculaction.trim().startsWith("-");
		
		for(int i=0; i < operator_list.length; i++)
		{
			String operator = operator_list[i];
			if(calculaction.indexOf(operator) != -1)
			{
				//put single spaces around the operator
				String elem = "";
				String[] sub = calculaction.split("\\" + operator);
				for(int ii=0; ii<sub.length; ii++)
				{
					if(elem.equals(""))
					{
						elem = sub[ii].trim();
					}
					else
					{
						elem += " " + operator + " " + sub[ii].trim();
					}
				}
				calculaction = elem;
			}
		}
		
		if(hasLeadingMinus)
		{
			// add leading minus sign again
			calculaction = "-" + calculaction;
		}
		
		return calculaction;
	}
	
	/**
	 * Used by moveOPMMonitor and deleteOPMMonitor to pad line counts to full pairs.
	 */
	public boolean isEvenNumber(int n)
	{
		if(n % 2 == 0)
		{
			return true;
		}
		
		return false;
	}
}
