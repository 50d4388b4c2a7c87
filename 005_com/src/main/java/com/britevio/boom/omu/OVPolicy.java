/*
 * Converts tagged text files, whose lines start with keywords such as MONITOR or CONDITION, from
 * version-6 to version-5 tag names, or rewrites version-6 files with a fixed set of message
 * attributes. It runs as a command-line tool over one file or a directory. main picks the mode
 * from its arguments and creates an output directory next to the input. For each file, a fresh
 * instance runs readFile, which splits the lines into header, monitor and conditions vectors, then
 * convertLines6to5 or updateVersion6, then writeFile. Each tag is translated by using its first
 * word to look up a static String[] field by reflection. Static writers shared by all instances
 * collect side listings, so main opens them before any file is read.
 */
package com.britevio.boom.omu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JFileChooser;

public class OVPolicy {


	/**
	 * Spliced into the inserted MSGKEY, APPLICATION, MSGGRP and MSGKEYRELATION values and into
	 * single-file output directory names; main replaces it with the value after -SPI, so prefix X
	 * gives MSGGRP "XDB".
	 */
	public static String SPI_NAME_PREFIX="MySQL";


	// temp file collecting the processed monitor lines
	public static File M_STAT = new File("temp.idx");

	/**
	 * Tab-separated list of monitor name and description; in update mode main recreates it with a
	 * header row, each readFile reopens it for appending, and updateVersion6 adds one row per
	 * file.
	 */
	public static File M_MLIST = new File("metricList.txt");
	
	// writer for temp file.
	public static BufferedWriter m_IDX_WRITER = null;
	/**
	 * Reopened by every readFile call and closed by convert6to5, update6 or closeMlist, so it
	 * always refers to the current file's append handle.
	 */
	public static BufferedWriter m_MLIST_WRITER = null;
	
	
	public static HashMap m_mlistMap = new HashMap();
	

 // define all required sections
	public static String[] SYNTAX_VERSION = {"","","","","","SYNTAX_VERSION 5","SYNTAX_VERSION 6"};
	/**
	 * Each tag array is indexed by syntax version: slot 5 holds the version-5 keyword, slot 6 the
	 * version-6 one, and slots 0 to 4 stay empty. An empty slot 5 means the tag has no version-5
	 * form. The field name must equal the keyword in the file, or its alias, because
	 * getDeclaredField looks it up by the line's first word.
	 */
	public static String[] MONITOR = {"","","","","","MONITOR","ADVMONITOR"};
	/**
	 * Version-6-only tag; it also marks the DESCRIPTION directly after it as the master
	 * description.
	 */
	public static String[] PROGRAM = {"","","","","","","PROGRAM"};
	public static String[] DESCRIPTION = {"","","","","","DESCRIPTION","DESCRIPTION"};
	public static String[] INTERVAL = {"","","","","","INTERVAL","INTERVAL"};
	public static String[] INSTANCEMODE = {"","","","","","","INSTANCEMODE"};
	public static String[] MAXTHRESHOLD = {"","","","","","MAXTHRESHOLD","MAXTHRESHOLD"};
	public static String[] MINTHRESHOLD = {"","","","","","MINTHRESHOLD","MINTHRESHOLD"};
	public static String[] SEPARATORS = {"","","","","","SEPARATORS","SEPARATORS"};
	public static String[] GEN_ALWAYS = {"","","","","","GEN_ALWAYS","GEN_ALWAYS"};
	public static String[] SEVERITY = {"","","","","","SEVERITY","SEVERITY"};
	public static String[] MSGCONDITIONS = {"","","","","","MSGCONDITIONS","MSGCONDITIONS"};

	public static String[] APPLICATION = {"","","","","","APPLICATION","APPLICATION"};
	public static String[] MSGGRP = {"","","","","","MSGGRP","MSGGRP"};
	public static String[] MSGKEY = {"","","","","","MSGKEY","MSGKEY"};
	
	public static String[] MONPROG = {"","","","","","MONPROG","MONPROG"};
	public static String[] AUTOACTION = {"","","","","","AUTOACTION","AUTOACTION"};
	public static String[] MSGKEYRELATION = {"","","","","","MSGKEYRELATION","MSGKEYRELATION"};
	public static String[] CONDITION_ID = {"","","","","","CONDITION_ID","CONDITION_ID"};
	public static String[] CONDITION = {"","","","","","CONDITION","CONDITION"};
	public static String[] THRESHOLD = {"","","","","","THRESHOLD","THRESHOLD"};
	public static String[] RESET = {"","","","","","RESET","RESET"};
	/**
	 * Besides MONITOR, the only keyword that differs between versions: SETSTART in version 6
	 * becomes SET in version 5.
	 */
	public static String[] SET = {"","","","","","SET","SETSTART"};
	public static String[] SERVICE_NAME = {"","","","","","","SERVICE_NAME"};
	
	public static String[] MSGTYPE = {"","","","","","MSGTYPE","MSGTYPE"};
	public static String[] TEXT = {"","","","","","TEXT","TEXT"};
	public static String[] HELPTEXT = {"","","","","","HELPTEXT","HELPTEXT"};
	public static String[] HELP = {"","","","","","HELP","HELP"};
	public static String[] OBJECT = {"","","","","","OBJECT","OBJECT"};


    // create prepared aliase for TAG if exists.
    public static HashMap ALIASES = new HashMap();
	static {
		// Maps a version-6 keyword to the field whose array holds it, so "ADVMONITOR" resolves to
		// the MONITOR field and "SETSTART" to SET.
		ALIASES.put(MONITOR[6], MONITOR[5]);
		ALIASES.put(SET[6], SET[5]);
	}    	


	/**
	 * Raw lines of the three sections in file order; the line that switches section is the first
	 * element of the monitor and conditions vectors.
	 */
	public Vector m_header = new Vector();
	public Vector m_monitor = new Vector(); 
	public Vector m_conditions = new Vector();
	// Result sections
	public Vector m_header_R = new Vector();
	/**
	 * Output lines. convertLines6to5 fills these fresh, while updateVersion6 points them at the
	 * raw vectors and edits those in place.
	 */
	public Vector m_monitor_R = new Vector();
	public Vector m_conditions_R = new Vector();

	/**
	 * Text of the DESCRIPTION that directly follows PROGRAM, set by findDescription and
	 * processMonitorVector.
	 */
	public StringBuffer m_masterDescription;
	/**
	 * Last DESCRIPTION found by findDescription that doesn't follow PROGRAM; reset to "" on each
	 * call.
	 */
	private String m_topDescRes;

	
	/**
	 * Lines go to the header until one whose trimmed text starts with ADVMONITOR or MONITOR, then
	 * to the monitor vector until one starts with MSGCONDITIONS; each switching line is stored in
	 * its new section. A missing file leaves all three vectors empty. It also opens m_MLIST_WRITER
	 * for appending, which the caller must close.
	 */
	@SuppressWarnings("unchecked")
	
	public void readFile(String filename, boolean isConvert) {

		try {
			m_MLIST_WRITER = new BufferedWriter(new FileWriter(M_MLIST,true));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// init vector with header first
		Vector actualSection = m_header;
		File f = new File(filename);
		StringBuffer sb = new StringBuffer();
		if(f.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line = null;
				while ((line = br.readLine()) != null) {
					if(line.trim().startsWith("ADVMONITOR") || line.trim().startsWith("MONITOR")) {
						actualSection = m_monitor;
						// Monitor header lines are copied to mlist.tmp with ADVMONITOR renamed
						// MEMBER_MONITOR; the writer exists only when main opened it.
						if(m_outWriter!=null) {
								m_outWriter.write(line.replaceAll("\\QADVMONITOR\\E","MEMBER_MONITOR") + "\n");
							}
						
						// Monitor header lines are buffered and written to the index file only
						// after the whole file has been read.
						if(isConvert) {
							sb.append( line.replaceAll("ADVMONITOR","PROCESSED") + "\n") ;
						}
					} else if(line.trim().startsWith("MSGCONDITIONS")) {
						actualSection =  m_conditions;
					}
					actualSection.add(line);
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Can't find file: " + filename);
		}

		try {
			// The index file is opened only when a whole directory is converted.
			if(isConvert && m_IDX_WRITER != null) 
				m_IDX_WRITER.write(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	

	
	/**
	 * Overwrites the file, writing each element followed by '\n'; an element holding embedded
	 * newlines, such as the description inserted by updateVersion6, becomes several output lines.
	 * Errors are printed, not thrown.
	 */
	@SuppressWarnings("unchecked")
	// write out new files
	public void writeFile(String filename, Vector lines) {
		File f = new File(filename);
		try {
			BufferedWriter br = new BufferedWriter(new FileWriter(f));
			for(Iterator it = lines.iterator(); it.hasNext();) {
				br.write((String)it.next());
				br.write('\n');
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the metric-list writer that readFile opened, since nothing is written to it in this
	 * mode. An invalid file is rethrown as RuntimeException, so main's per-file handler sees it.
	 */
	@SuppressWarnings("unchecked")
	public void convert6to5(String filename6, String filename5) {
		readFile(filename6,true);
		closeMlist();
		try {
			Vector nv = convertLines6to5();
			writeFile(filename5, nv);
		} catch (NVFException e) {
			System.err.println("File=" + filename6 + " invalid.");
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * The output is written only after the metric-list writer closes; if closing fails, the
	 * message is printed and no output file is written. An invalid file closes the writer and is
	 * rethrown.
	 */
	@SuppressWarnings("unchecked")
	public void update6(String filename6, String filename6_1) {
		readFile(filename6,false);
		try {
			Vector nv = updateVersion6();
			m_MLIST_WRITER.close();
			writeFile(filename6_1,nv);
		} catch (NVFException e) {
			System.err.println("File=" + filename6 + " invalid.");
			closeMlist();
			throw new RuntimeException(e);
		} catch (IOException e) {
			System.err.println("error closing mlist file");
		}
	}
	
	
	/**
	 * Keeps the version-6 tags. The first header line must start with SYNTAX_VERSION; an empty
	 * header throws inside the try and is also reported as NVFException. The monitor name and a
	 * one-line description go to the metric list. The description block is then moved to index 1,
	 * right after the monitor line, and the message attributes are replaced by the fixed set from
	 * addToMonitors.
	 */
	@SuppressWarnings("unchecked")
	public Vector updateVersion6() throws NVFException {
		Vector res = new Vector();
		try {
			String line = (String)m_header.get(0);
			if(!line.trim().startsWith("SYNTAX_VERSION")) {
				throw new NVFException();
			}
		} catch(Throwable e) {
			throw new NVFException();
		}
		
		m_header_R = m_header; // header is reused unchanged.
		// These are the same objects as the raw vectors, so every removal below also changes
		// m_monitor and m_conditions.
		m_conditions_R = m_conditions;
		m_monitor_R = m_monitor;
		// findDescription may rewrite a line of m_monitor_R. It returns "" when there is no
		// DESCRIPTION, and then an empty line is inserted at index 1.
		String description = findDescription(m_monitor_R);
		String monName = (String)m_monitor_R.get(0);
		// Spacing and quotes stay: 'ADVMONITOR "Cpu"' becomes ' "Cpu"'.
		monName = monName.replaceAll("\\QADVMONITOR\\E","");

		String toFileD = description.replace('\n',' ');
		toFileD = toFileD.replaceAll("\\QDESCRIPTION\\E","");
		
		try {
			m_MLIST_WRITER.write(monName + "\t" + toFileD + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		// Removes the first DESCRIPTION block with its continuation lines before the collected
		// text goes in at index 1.
		removeFirstEl(m_monitor_R,DESCRIPTION[6]);
		
		addToMonitors(m_monitor_R,description,1);
		
		// removeEl needs the keyword plus a space, so MSGKEY doesn't match MSGKEYRELATION lines;
		// those are removed from the conditions separately.
		removeEl(m_monitor_R,MSGKEY[6]);
		removeEl(m_monitor_R,MSGGRP[6]);
		removeEl(m_monitor_R,APPLICATION[6]);
		removeEl(m_monitor_R,SEPARATORS[6]);
		
		// Index 2 puts the four fixed attributes after the monitor line and the description.
		addToMonitors(m_monitor_R,2);
		
		removeEl(m_conditions_R,MSGKEY[6]);
		removeEl(m_conditions_R,MSGKEYRELATION[6]);
		
		addToConditions(m_conditions_R);

		
		res.addAll(m_header_R);
		res.addAll(m_monitor_R);
		res.addAll(m_conditions_R);
		return res;
	}
	
	/**
	 * Removes every element whose trimmed text starts with TAG and a space; a bare keyword with no
	 * value stays, and continuation lines of a multi-line value are not touched.
	 */
	public void removeEl(Vector in, String TAG) {
		for(Iterator it = in.iterator(); it.hasNext();) {
			String tag = it.next().toString().trim();
			if(tag.startsWith(TAG + " ")) {
				it.remove();
			}
		}
	}

	/**
	 * Only the first match is removed. A line with no double quote, or ending in one, counts as
	 * complete. Otherwise the following lines are removed up to and including the next one holding
	 * a quote, so a three-line DESCRIPTION "a, b, c" loses all three lines.
	 */
	public void removeFirstEl(Vector in, String TAG) {
		for(Iterator it = in.iterator(); it.hasNext();) {
			String tag = it.next().toString().trim();
			if(tag.startsWith(TAG + " ")) {
				if(tag.indexOf('"') == -1 || tag.endsWith("\"") ) {
					it.remove();
				} else {
					// multi-line quoted value: remove up to the closing quote
					it.remove();
					tag = it.next().toString();
					while(tag.indexOf('"') == -1) {
						it.remove();
						tag = it.next().toString();
					}
					it.remove();
				}
				break;
			}
		}
	}
	
	
	
	
	/**
	 * The first header line must start with SYNTAX_VERSION; if it already ends in " 5", the raw
	 * sections are returned unchanged. Otherwise, from the header only the rewritten version line
	 * and blank lines survive, and the monitor and conditions sections are translated tag by tag.
	 */
	@SuppressWarnings("unchecked")
	public Vector convertLines6to5() throws NVFException {
		
		// newLines starts as m_header_R itself, so the header lines added here end up in the final
		// vector.
		Vector newLines = m_header_R;
		
		Vector lines = m_header;
		for(int i = 0; i < lines.size(); i++) {
			String line = (String)lines.get(i);
			if(i == 0) {
				if(!line.trim().startsWith("SYNTAX_VERSION")) { 
					throw new NVFException();
				} else {
					if(line.trim().endsWith(" 5")) {
						// file is already converted, just copy to output.
						newLines.addAll(m_header);
						newLines.addAll(m_monitor);
						newLines.addAll(m_conditions);
						return newLines;
					}
					// Replaces the first '6' character, turning "SYNTAX_VERSION 6" into
					// "SYNTAX_VERSION 5".
					String resLine = line.replaceFirst("6","5");
					newLines.add(resLine);
				}
			}
			// Blank header lines are kept; other header lines after the first are dropped.
			if (line.trim().length()==0) {
				newLines.add(line);
				continue;
			} 
		}
		
		
		processMonitorVector(m_monitor_R, m_monitor);
		processConditionsVector(m_conditions_R, m_conditions);
		
		// newLines still points at m_header_R here; without a fresh vector, the header would be
		// appended to itself.
		newLines = new Vector();
		
		newLines.addAll(m_header_R);
		newLines.addAll(m_monitor_R);
		newLines.addAll(m_conditions_R);
		return newLines;
	}
	
	
	
	/**
	 * Uses lastValidTAG, the previous tag seen, to recognise the DESCRIPTION after PROGRAM. Lines
	 * whose tag has no version-5 form are dropped, and the rest get their version-6 keyword
	 * replaced by the version-5 one.
	 */
	private void processMonitorVector(Vector newLines, Vector lines) {
		String lastValidTAG = null;
		for(int i = 0; i < lines.size(); i++) {
			String line = (String)lines.get(i);
			String trimmed;
			line.indexOf(SPI_NAME_PREFIX + "SPI_AlterDbDelta");
			if (line.trim().length()==0) {
				newLines.add(line);
				continue;
			} 

			try {
				trimmed = line.trim();
				String DEF = trimmed;
				if (trimmed.indexOf(' ')!=-1) {
					DEF = trimmed.substring(0, trimmed.indexOf(' '));
				}
				String alias = (String)ALIASES.get(DEF); // check aliase exists
				if(alias != null) DEF = alias;
				// A first word with no matching field throws NoSuchFieldException, and a field
				// that isn't a String[] throws ClassCastException; both reach the catch as non-tag
				// text.
				Field field = OVPolicy.class.getDeclaredField(DEF);
				String[] arr = (String[])field.get(this);
				// Drops PROGRAM, INSTANCEMODE and SERVICE_NAME lines, but still records them as
				// lastValidTAG.
				if(arr[5].length() == 0) {
					lastValidTAG = DEF;
					continue;
				} else {
					
					// Collects the master description up to a line ending in a quote, joining the
					// parts with spaces, and puts it at index 1; i is moved past the consumed
					// lines.
					if(DEF.startsWith(DESCRIPTION[6]) && lastValidTAG.equalsIgnoreCase(PROGRAM[6])) {
						// we are in the master description -- add it on top of the vector.
						lastValidTAG = DEF;
						m_masterDescription = new StringBuffer();
						if(!line.trim().endsWith("\"")) {
							m_masterDescription.append(line).append(" ");
							i++;
							line = (String)lines.get(i);
							while(!line.trim().endsWith("\"")) {
								i++;
								m_masterDescription.append(line).append(" ");
								line = (String)lines.get(i);
								continue;
							}
							m_masterDescription.append(line);
						} else {
							m_masterDescription.append(line);
						}
						newLines.add(1, m_masterDescription.toString());
						continue;
					} else if(DEF.startsWith(DESCRIPTION[6]) && !lastValidTAG.equalsIgnoreCase(PROGRAM[6])) {
						lastValidTAG = DEF;
						continue; // skip all secondary descriptions, only one master is supported.
					}
				
					// 'ADVMONITOR "Cpu"' resolves to the MONITOR array and becomes 'MONITOR
					// "Cpu"'; a tag with the same name in both versions passes through unchanged.
					String resLine = line.replaceFirst("\\Q"+arr[6]+"\\E",arr[5]); // check TAG has different name for different SDK.
					newLines.add(resLine);
					lastValidTAG = DEF;
				}
			} catch (Throwable e) { // line is not a known TAG, e.g. quoted text.
				if(!lastValidTAG.equals("DESCRIPTION"))	e.printStackTrace();
				// HELPTEXT continuation lines are the only non-tag monitor lines kept.
				if ("HELPTEXT".equals(lastValidTAG)) {
					newLines.add(line);
				}
			}
		}
		// The fixed MSGKEY, APPLICATION, MSGGRP and SEPARATORS lines go in at index 2.
		addToMonitors(newLines,2);
	}

	/**
	 * Same tag translation without description handling; every non-tag line is copied unchanged,
	 * and only lines whose tag lacks a version-5 form are dropped, so SETSTART is already SET when
	 * addToConditions runs.
	 */
	private void processConditionsVector(Vector newLines, Vector lines) {
		for(int i = 0; i < lines.size(); i++) {
			String line = (String)lines.get(i);
			String trimmed;
			if (line.trim().length()==0) {
				newLines.add(line);
				continue;
			}
			try {
				trimmed = line.trim();
				String DEF = trimmed;
				if (trimmed.indexOf(' ')!=-1) {
					DEF = trimmed.substring(0, trimmed.indexOf(' '));
				}
				String alias = (String)ALIASES.get(DEF); // check aliase exists
				if(alias != null) DEF = alias;
				
				Field field = OVPolicy.class.getDeclaredField(DEF);
				String[] arr = (String[])field.get(this);
				if(arr[5].length() == 0) {
					continue;
				} else {
					String resLine = line.replaceFirst("\\Q"+arr[6]+"\\E",arr[5]); // check TAG has different name for different SDK.
					newLines.add(resLine);
				}
			} catch (Throwable e) { 					// line is not a known TAG, e.g. quoted text.
				newLines.add(line);
			}
		}
		addToConditions(newLines);
	}

	



	/**
	 * Returns a DESCRIPTION block with its lines joined by '\n', consuming continuation lines up
	 * to one ending in a quote. An error on a line, such as the null lastValidTAG when DESCRIPTION
	 * comes first, is swallowed and the scan goes on.
	 */
	public String findDescription(Vector lines) {
		String res = null;
		m_topDescRes = "";
		String lastValidTAG = null;
		for(int i = 0; i < lines.size(); i++) {
			String line = (String)lines.get(i);
			String trimmed;
			if (line.trim().length()==0) {
				continue;
			}
			try { trimmed = line.trim();
				String DEF = trimmed;
				if (trimmed.indexOf(' ')!=-1) {
					DEF = trimmed.substring(0, trimmed.indexOf(' '));
				}
				
				// The master description is the DESCRIPTION that directly follows PROGRAM. Other
				// DESCRIPTION lines don't update lastValidTAG, and only the last of them is kept
				// in m_topDescRes. Without a master description that one is returned, or "" when
				// there is none.
				if(DEF.startsWith(DESCRIPTION[6]) && lastValidTAG.equalsIgnoreCase(PROGRAM[6])) {
					// we are in the master description.
					lastValidTAG = DEF;
					m_masterDescription = new StringBuffer();
					if(!line.trim().endsWith("\"")) {
						m_masterDescription.append(line).append("\n");
						i++;
						line = (String)lines.get(i);
						while(!line.trim().endsWith("\"")) {
							i++;
							m_masterDescription.append(line).append("\n");
							line = (String)lines.get(i);
							continue;
						}
						m_masterDescription.append(line);
					} else {
						m_masterDescription.append(line);
					}
					res = m_masterDescription.toString();
					// A master description of 16 or fewer trimmed characters, such as 'DESCRIPTION
					// ""' (14), gives way to a longer earlier description, which also replaces the
					// master's last line in lines.
					if ( res != null && res.trim().length() > 16 ) {
						return res;
					} else if (m_topDescRes!= null && m_topDescRes.trim().length() > 16 ) { // switch masterDescRes string.
						lines.set(i, "  " + m_topDescRes);
						return m_topDescRes;
					}
					return res;
				} else if(DEF.startsWith(DESCRIPTION[6]) && !lastValidTAG.equalsIgnoreCase(PROGRAM[6])) {
					// remember the top description.
					StringBuffer newDescription = new StringBuffer();
					if(!line.trim().endsWith("\"")) {
						newDescription.append(line).append("\n");
						i++;
						line = (String)lines.get(i);
						while(!line.trim().endsWith("\"")) {
							i++;
							newDescription.append(line).append("\n");
							line = (String)lines.get(i);
							continue;
						}
						newDescription.append(line);
					} else {
						newDescription.append(line);
					}
					m_topDescRes = newDescription.toString();
					continue;
				} else {
					lastValidTAG = DEF;
					continue;
				}
				
			} catch (Throwable e) {
			}

		}
		return m_topDescRes;
	}
	
	
	/**
	 * Each insert lands at the same index, so the lines end up in reverse order of the calls:
	 * SEPARATORS, MSGGRP, APPLICATION, MSGKEY.
	 */
	public void addToMonitors(Vector res, int pos) {
		res.insertElementAt( "        MSGKEY \"" +SPI_NAME_PREFIX+ "SPI:<$MSG_NODE_NAME>:<$MSG_OBJECT>:<$NAME>:<$VALUE>\"", pos);
		res.insertElementAt( "        APPLICATION \"" +SPI_NAME_PREFIX+ "SPI\"", pos);
		res.insertElementAt( "        MSGGRP \"" +SPI_NAME_PREFIX+ "DB\"", pos);
		res.insertElementAt( "        SEPARATORS \" \t\"", pos);
	}

	/**
	 * Inserts one prepared line at pos; updateVersion6 uses it to insert the description.
	 */
	public void addToMonitors(Vector res, String line, int pos) {
		res.insertElementAt(line, pos);
	}
	
	
	/**
	 * SETSTART is matched as well as SET because updateVersion6 keeps version-6 names.
	 */
	public void addToConditions(Vector res) {
		addMsgKeyRelAck(res, "CONDITION", "CONDITION", "OBJECT ", "            OBJECT \"<*>\"");
		addMsgKeyRelAck(res, "SET","SETSTART", "MSGKEYRELATION ACK", "              MSGKEYRELATION ACK \"" +SPI_NAME_PREFIX+ "SPI:<$MSG_NODE_NAME>:<$MSG_OBJECT>:<$NAME>:<*>\"");
	}
	
	
	/**
	 * Skips insertion when any line in the whole vector starts with tag, so one existing OBJECT
	 * line stops OBJECT lines for all conditions. Level lines must match as a whole trimmed line:
	 * "SET" matches, "SET x" doesn't. ++i moves past the inserted line.
	 */
	@SuppressWarnings("unchecked")
	private void addMsgKeyRelAck(Vector res, String levelUnix, String levelWin, String tag, String msg) {
		for(int i = 0; i<res.size(); i++) {
			String line = (String)res.get(i);
			if(line.trim().startsWith(tag)) return;
		}
		for(int i = 0; i<res.size(); i++) {
			String line = (String)res.get(i);
			if(line.trim().equalsIgnoreCase(levelUnix) || line.trim().equalsIgnoreCase(levelWin)) {
				res.insertElementAt(msg, ++i);
			}
		}
	}
	
	
	
	
////////////////////////////// Common section /////////////////// 	
	
	
	private static BufferedWriter m_outWriter;
	
	
	/**
	 * Input directory from -dir; copyAllFiles copies from it.
	 */
	private static File m_dir;
	/**
	 * Output directory; convertFile5To6 and updateFile6 build paths from it, so main must set it
	 * before either runs.
	 */
	private static File m_newDir;
	private static boolean m_update;
	/**
	 * Truncated when main starts; readFile copies each monitor header line into it.
	 */
	private static File outList = new File("mlist.tmp");
	
	/**
	 * -SPI sets the prefix; -pcvx or -pcvc with -dir run an external command on each file and
	 * exit; -update selects update mode over conversion; and -file, -dir or a file dialog picks
	 * the input. Values are read from args at the index found in the trimmed list, which lines up
	 * because both lists keep the same order.
	 */
	public static void main(String[] args) {
		
		LinkedList arglist = new LinkedList();
		
		for(int j=0; j < args.length; j++)	{
			arglist.add(args[j].trim());
		}

		try {
			m_outWriter = new BufferedWriter(new FileWriter(outList, false));
		} catch (IOException e2) {
			
			e2.printStackTrace();
		}

		
		// Read prefix from arguments
		if (arglist.contains("-SPI")) { 
			int idx = arglist.indexOf("-SPI");
			// A value starting with '-' is taken as missing and stops the program.
			String spiPrefix = args[idx+1];
			if(spiPrefix.startsWith("-")) {
				System.err.println("-SPI <prefix> parameter incorrect!");
				System.exit(-1);
			} else {
				SPI_NAME_PREFIX = spiPrefix;
			}
			
		}


		if (arglist.contains("-pcvx") && arglist.contains("-dir")) {
			int idx = arglist.indexOf("-dir");
			
			// NOTDOT keeps names without a dot or with five or more characters after the last dot.
			File[] pcvFL = new File(args[idx+1]).listFiles(new NOTDOT());
			
			for(int i= 0; i<pcvFL.length; i++) {
				try {
					String[] cmdarr = {"ovpmutil","pcv","-x","\"" + pcvFL[i].getCanonicalPath() +"\""};
					
					ProcessBuilder pb = new ProcessBuilder(cmdarr);
					pb.redirectErrorStream(true);
					Process p = pb.start();
					// The output is drained before waitFor so the child can't block on a full
					// pipe; stderr is merged into it.
					printAll(p.getInputStream());
					p.waitFor();
					
					logSTD(p);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			System.exit(0);
		} 

		if (arglist.contains("-pcvc") && arglist.contains("-dir")) {
			int idx = arglist.indexOf("-dir");
			
			File[] pcvFL = new File(args[idx+1]).listFiles(new NOTDOT());
			
			for(int i= 0; i<pcvFL.length; i++) {
				String name = pcvFL[i].getName();
				// NOTDOT already rejects .data (four characters after the dot) but lets .header
				// (six) through, hence the explicit skip.
				if (name.endsWith(".data") || name.endsWith(".header")) continue;
				try {
					String[] cmdarr = {"ovpmutil","pcv","-c","\"" + pcvFL[i].getCanonicalPath() +"\"","-v","2.0"};
					for(int j = 0; j < cmdarr.length; j++) {
						System.out.print(cmdarr[j] + " ");
					}
					ProcessBuilder pb = new ProcessBuilder(cmdarr);
					pb.redirectErrorStream(true);
					Process p = pb.start();
					printAll(p.getInputStream());
					p.waitFor();
					
					logSTD(p);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			System.exit(0);
		} 
		
		m_update = false;
		if (arglist.contains("-update")) { 
			m_update =true; 
		}
		
		
		File in = null;
		Vector in_arr = null;
		if (arglist.contains("-file")) { 
			int idx = arglist.indexOf("-file");
			in = new File(args[idx+1]);
		} else if (arglist.contains("-dir")) { 
			int idx = arglist.indexOf("-dir");
			m_dir = new File(args[idx+1]);
			if (m_dir.exists()) {
				in_arr = new Vector();
				
				// Only *.data files are processed; in ends as the last one, so a directory without
				// them leaves it null and the program exits below.
				File[] lf = m_dir.listFiles( new FNF(".data") );
				for(int i=0; i < lf.length; i++) {
					in = lf[i];
					in_arr.add(in);
				}
			} else {
				System.err.print("dir: " + args[idx+1] + " not exist");
				System.exit(0);
			}
		} else {
			in = FileSelectDialog();
		}
		// Also covers a cancelled file dialog.
		if (in == null) System.exit(0);
		
		
		
		// Undertand where files will be stored.
		if(m_update) {
			// Update processing mode.
			M_MLIST.delete();
			
			// Recreates the metric list with its header row; each readFile then appends to it.
			try {
				M_MLIST.createNewFile();
				m_MLIST_WRITER = new BufferedWriter(new FileWriter(M_MLIST,false));
				m_MLIST_WRITER.write("MonitorName\tDescription\n");
				m_MLIST_WRITER.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
						
			if(in_arr != null) {
				// Take files from dir.
				m_newDir = new File(m_dir.getParentFile(), m_dir.getName() + " (update)");
				if(!m_newDir.exists()) {
					m_newDir.mkdir();
				}
				// Update vector of files
				for(int i=0; i<in_arr.size(); i++) {
					File inF = null;
					try {
						inF = (File)in_arr.get(i);
						// Any failure, including the RuntimeException for an invalid file, copies
						// the original into the output directory instead.
						updateFile6(inF);
					} catch (Throwable e) { 
						// Failed file is copied as is.
						try {
							File oldDataFile = new File(inF.getCanonicalPath());
							File newDataFile = new File(m_newDir, oldDataFile.getName());
							copy(oldDataFile, newDataFile);
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
					}
				}
				// After the .data files, the .header, .mm and NOTDOT-accepted files are copied
				// unchanged.
				copyAllFiles(); 
			} else {
				// Update single file.
				// Take file from single FS dialog. 
				m_newDir = new File(in.getParentFile(), "SPI for "  + SPI_NAME_PREFIX + "DB (update)");
				if(!m_newDir.exists()) {
					m_newDir.mkdir();
				}
				try {
				updateFile6 (in);
				} catch (Throwable e) {
					e.printStackTrace();
					System.err.print("File " + in.getName() + " was skipped due to an error: " + e.getMessage());
				}
			}
			
			
		} else {
			// Conversion mode.
			if(in_arr != null ) {
					// Take files from dir.
					m_newDir = new File(m_dir.getParentFile(), m_dir.getName() + " (Unix)");
					if(!m_newDir.exists()) {
						m_newDir.mkdir();
					}
					
					// The index writer is opened only for directory conversion, so readFile writes
					// index lines only in this mode.
					try {
						M_STAT.delete();
						M_STAT.createNewFile();
						m_IDX_WRITER = new BufferedWriter(new FileWriter(M_STAT,true));
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					
					// Convert vector of files
					for(int i=0; i<in_arr.size(); i++) {
						File inF = null;
						try {
							inF = (File)in_arr.get(i);
							convertFile5To6(inF);
						} catch (Throwable e) { 
							// Failed file is copied as is.
							e.printStackTrace();
							System.err.print("File " + inF.getName() + " convertion failed: " + e.getMessage());
							System.out.print("File " + inF.getName() + " will be copied as is.");
							try {
								File canonical = new File(inF.getCanonicalPath());
								copy(canonical, new File(m_newDir, canonical.getName()));
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						
					} // -- for loop
					
					try {
						m_IDX_WRITER.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
			} else {
					// Take file from single FS dialog.
					m_newDir = new File(in.getParentFile(), "SPI for "  + SPI_NAME_PREFIX + "DB (Unix)");
					if(!m_newDir.exists()) {
						m_newDir.mkdir();
					}
					try {
						convertFile5To6 (in);
					} catch (Throwable e) {
						e.printStackTrace();
						System.err.print("File " + in.getName() + " was skipped due to an error: " + e.getMessage());
					}

			}
		}
		

		try {
			// Closing flushes the monitor lines buffered into mlist.tmp during processing.
			m_outWriter.close();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
	}


	/**
	 * Copies matching files from m_dir to m_newDir under the same names, overwriting targets; a
	 * failed copy is reported and the rest continue.
	 */
	public static void copyAllFiles() {
		// Get all files with *.header masks.
		File[] copylist = m_dir.listFiles( new EXT(".header"));
		// copy them without convertion.
		for(int i = 0; i<copylist.length; i++) {
			try {
				copy(copylist[i], new File(m_newDir,copylist[i].getName()));
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("copy of file " + copylist[i].getName() + " failed.");
			}
		}
		// Get all files with *.mm masks.
		copylist = m_dir.listFiles( new EXT(".mm"));
		// copy them without convertion.
		for(int i = 0; i<copylist.length; i++) {
			try {
				copy(copylist[i], new File(m_newDir,copylist[i].getName()));
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("copy of file " + copylist[i].getName() + " failed.");
			}
		}
		// Get all policies with no short extension.
		copylist = m_dir.listFiles( new NOTDOT() );
		// copy them without convertion.
		for(int i = 0; i<copylist.length; i++) {
			try {
				copy(copylist[i], new File(m_newDir,copylist[i].getName()));
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("copy of file " + copylist[i].getName() + " failed.");
			}
		}


	}


	/**
	 * Makes one read of only the bytes available at that moment on each stream, so it shows what
	 * is still buffered after the process ended.
	 */
	public static void logSTD(Process p) {
		try {
			InputStream is = p.getErrorStream();
			byte[] arr = new byte[is.available()]; 
			is.read(arr);
			String msg = new String(arr);
			if (msg.trim().length()>0) System.out.println("\nSTDERR: "+new String(arr));
		
			is = p.getInputStream();
			arr = new byte[is.available()]; 
			is.read(arr);
			System.out.println(new String(arr));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies to System.out in 1 KB chunks until end of stream, so it returns only after the
	 * process closes its output.
	 */
	private static void printAll(InputStream is) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) != -1) {
			System.out.write(buf, 0, len);
		}
		System.out.flush();
	}


	private static void closeMlist() {
		try {
			if (m_MLIST_WRITER != null) m_MLIST_WRITER.close();
		} catch (IOException e) {
			System.err.println("error closing mlist file");
		}
	}


	/**
	 * The output name is the input name up to its last '_' plus ".dat": cpu_load.data becomes
	 * cpu.dat. A name without '_' makes substring throw, which reaches main's per-file handler.
	 */
	public static void convertFile5To6(File in) {
		OVPolicy pm = new OVPolicy();
		String nfile;
		try {
			nfile = m_newDir.getCanonicalPath() + File.separator + in.getName().substring(0,in.getName().lastIndexOf('_')) + ".dat";
			pm.convert6to5( in.getCanonicalPath(), nfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes under the same name in m_newDir; a fresh instance per file keeps the section vectors
	 * apart, while the static writers are shared.
	 */
	public static void updateFile6(File in) {
		OVPolicy pm = new OVPolicy();
		String newFilename;
		try {
			newFilename = m_newDir.getCanonicalPath() + File.separator + in.getName();
			pm.update6( in.getCanonicalPath(), newFilename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Returns null when no file was chosen, which makes main exit.
	 */
	public static File FileSelectDialog() {
		File in;
		JFileChooser jfc = new JFileChooser();
		jfc.setMultiSelectionEnabled(false);
		jfc.showOpenDialog(null);
		in = jfc.getSelectedFile();
		return in;
	}
	
	/**
	 * Thrown when the first header line doesn't start with SYNTAX_VERSION.
	 */
	public static class NVFException extends Exception {
		
	}

	/**
	 * Byte copy with a 10 KB buffer; dst is created or truncated.
	 */
	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		
		byte[] buf = new byte[1024 * 10];
		int len;
		
		while ((len = in.read(buf)) > 0){
			out.write(buf, 0, len);
		}
		
		in.close();
		out.close();
	}
	

	/**
	 * Accepts names ending in the given suffix; copyAllFiles uses it for .header and .mm.
	 */
	public static class EXT implements FilenameFilter {
		private String m_ext = ".data";
		public EXT(String extension) {
			m_ext = extension;
		}
		
		public boolean accept(File dir, String name) {
			return name.endsWith(m_ext);
		}
		
	}
	

	/**
	 * Same suffix test as EXT; main uses it to select .data inputs.
	 */
	public static class FNF implements FilenameFilter {
		String m_ext = null;
		public FNF(String ext) {
			m_ext = ext;
		}
		public boolean accept(File dir, String name) {
			return name.endsWith(m_ext);
		}
	}
	
	/**
	 * Accepts names with no dot, or with at least five characters after the last dot: "policy" and
	 * "a.header" pass, "a.data" and "x.mm" don't.
	 */
	public static class NOTDOT implements FilenameFilter {
		public boolean accept(File dir, String name) {
		
			boolean is_policy = false;
			if ( name.lastIndexOf('.') == (-1)) {
				is_policy = true;
			} else if ( name.lastIndexOf('.') < (name.length() - 5)) {
				is_policy = true; 
			}
			return is_policy;
		}
	}
}
