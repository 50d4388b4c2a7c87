/*
 * Exports the events held in a viewer selection to a semicolon-delimited CSV file. The constructor
 * copies the selection and sets the action's label and enabled state. run asks for a target path,
 * confirms and deletes any existing file, and fetches annotations from the server for events
 * flagged as annotated that hold none yet. It then writes one record per event through a
 * CSVPrinter. A non-blocking progress dialog tracks both passes and is closed in a finally block,
 * and each failure is shown in a message box instead of being thrown on.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class ExportIndiCSVAction extends Action
{
	/**
	 * Events copied from the selection at construction; it stays null when the selection was
	 * empty, which run checks before doing anything.
	 */
	ArrayList<SEvent> m_elements = null;

	/**
	 * Passed to CSVFormat as the column separator; delimiter holds the same character as a String
	 * for the contains test in escapeSpecialCharacters.
	 */
	char DELIMIT = ';'; // delimiter
	String delimiter = DELIMIT + "";

	public ExportIndiCSVAction(StructuredSelection ssel)
	{
		super("ExportIndiCSVAction");
		setId("ExportIndiCSVAction");
		setText("Export Indication (CSV)");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		// An empty selection leaves the action disabled and m_elements null.
		if (ssel.isEmpty())
		{
			setEnabled(false);
			return;
		}
		m_elements = new ArrayList<>(ssel.toList());
		// A single event keeps the singular label; two or more switch it to the plural.
		if (m_elements.size() == 0)
		{
			setEnabled(false);
		}
		else if (m_elements.size() > 1)
		{
			setText("Export Indications (CSV)");
		}
	}

	// this method is used to escape special characters when they require
	public String escapeSpecialCharacters(String data)
	{
		// Any line break sequence matched by \R, such as \r\n, becomes one space. When the text
		// holds the delimiter, a double quote or a single quote, quotes are doubled and the whole
		// is wrapped in quotes, so a;"b" becomes "a;""b""".
		String escapedData = data.replaceAll("\\R", " "); // replace new line with space
		if (data.contains(delimiter) || data.contains("\"") || data.contains("'"))
		{
			data = data.replace("\"", "\"\"");
			escapedData = "\"" + data + "\"";
		}
		return escapedData;
	}

	@Override
	public void run()
	{
		// Guards against running an action built from an empty selection.
		if (m_elements == null || m_elements.size() == 0)
		{
			return;
		}

		// Shared formatter for every timestamp column, turning the event's epoch-millisecond
		// values into local date-time text.
		SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Show the system file dialog
		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), 8196);
		fd.setFilterExtensions(new String[] {"*.csv", "*.*"});
		// Suggests a file name stamped with the current local time in yyyyMMdd_HHmmss form.
		fd.setFileName("IndicationsExport_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".csv");
		String filePath = fd.open();
		// A null path means the dialog was cancelled, so nothing is written.
		if (filePath == null)
		{
			return;
		}
		else
		{
			RTLogger.print(4, "Start exporting (CSV)" + m_elements.size() + " Indications.");
		}
		File file = new File(filePath);
		// check if file exists ...
		if (file.exists())
		{
			// Overwriting needs explicit confirmation; any result other than 0 aborts the export.
			ShowMessageDialog dialog = new ShowMessageDialog(Display.getCurrent().getActiveShell(), "Replace existing file?", "Do you want to overwrite existing file:", file.getAbsolutePath(), null, true, "Overwrite");
			dialog.setBlockOnOpen(true);
			int res = dialog.open();
			if (res != 0)
			{
				return;
			}
			// delete file ...
			if (!file.delete())
			{
				// A failed delete is only logged; the FileWriter below still opens the path and
				// truncates it.
				RTLogger.print(4, "ERROR deleting existing file " + filePath);
			}
		}
		// Progress runs from 0 to the event count and is reused by both passes; not blocking lets
		// the export continue while it is shown.
		ProgressDialog pd = new ProgressDialog("Export Indications (CSV)", "", 0, m_elements.size());
		pd.setBlockOnOpen(false);
		pd.open();
		try
		{
			String[] dummy = {};
			// One batch connection serves every annotation request and is closed once the fetch
			// loop ends.
			ServerClientBatch scb = new ServerClientBatch("GET_ANNOT");
			// We cycle through all events and get their annotations first non-saved
			for(int i = 0; i < m_elements.size(); i++)
			{
				SEvent se = m_elements.get(i);
				// Only events flagged as annotated whose annotation list is still empty are
				// fetched, so events that already hold annotations cost no server round trip.
				if (se.getAnnotationFlag() && se.getAnnotations().size() <= 0)
				{
					scb.setCommand("GET_ANNOT", se.getID(), dummy);
					Object annotations = scb.runBatch();
					// The result is stored on the event only when the batch succeeded and returned
					// an ArrayList; otherwise the event keeps its empty list and exports no
					// annotation text.
					if (scb.isSuccess() && annotations != null)
					{
						if (annotations instanceof ArrayList<?>)
						{
							se.setAnnotations((ArrayList<String>) annotations);
						}
					}
					// Progress advances only for fetched events, so the bar can jump ahead.
					int progress = i + 1;
					pd.setProgress("Getting Annotations " + progress + " of " + m_elements.size(), progress);
				}
			}
			scb.close();
			String headComment = "Indications exported: " + m_elements.size();
			// Excel-style quoting with ';' as separator; the header comment is written as a '#'
			// line before the column header row.
			CSVFormat format = CSVFormat.EXCEL.withDelimiter(DELIMIT);
			format = format.withHeaderComments(headComment);
			format = format.withCommentMarker('#');
			// CSV format
			format = format.withHeader("No","INDICATION TEXT","SEVERITY","UUID","APPLICATION","GROUP",
					"HOST","AGENT HOST","KPI METRIC","AVAILABILITY METRIC","OBJECT","KEY",
					"CLOSE MASK","AUTO-ACTION","AUTO-ACTION HOST","OP-ACTION","SOURCE","STATE","DUPLICATES",
					"FIRST SUBMIT","LAST DUPLICATE","SERVER RECEIVED","VALUE","END VALUE","ALERT FINISHED",
					"DEDUPLICATION KEYONLY","AGENTID","SRVSLAVE","OWNER","CUSTOM ATTRIBUTES","ANNOTATIONS");
			// Both resources close in reverse order when the loop ends or throws, flushing the
			// printer before the writer.
			try (FileWriter writer = new FileWriter(file); CSVPrinter printer = format.print(writer))
			{
				String txt, sev, id, appl, grp, host, agt, oa, src, kpi, av, obj, key, close, aa, aaNode;
				String firstSubmit, lastDupl, srvRec, state, srvTimeFA, deDuplKey, srvSlave, agentID;

				// seq numbers rows from 1 for the No column.
				int seq = 0;
				int dupl = 0;
				double val = 0.0, endVal = 0.0;
				for (int i = 0; i < m_elements.size(); i++)
				{
					seq++;
					SEvent se = m_elements.get(i);
					pd.setProgress("Saving data", i + 1);
					// Text is trimmed and its line feeds replaced before escaping, so the text
					// field stays on one line.
					txt = se.getText().trim().replace('\n', ' ');
					txt = escapeSpecialCharacters(txt);
					sev = se.getSeverity();
					id = se.getID();
					appl = se.getApplication();
					grp = se.getGroup();
					host = se.getNode();
					agt = se.getAgentNode();
					// Type values equal to 1 are exported as true, every other value as false.
					kpi = ((se.getTypeA() == 1) ? "true" : "false");
					av = ((se.getTypeK() == 1) ? "true" : "false");
					obj = se.getObject();
					key = se.getKeyConfigured();
					close = se.getCloseMask();
					aa = se.getAutoAction();
					aaNode = se.getAutoActionNode();
					oa = (se.getOpAction()).trim();
					src = se.getSource();
					state = "Unknown";
					// State codes D, A, O and - map to labels; any other code stays Unknown.
					switch (se.getState())
					{
						case 'D':
						{
							state = "Archived";
							break;
						}
						case 'A':
						{
							state = "Auto Closed Message";
							break;
						}
						case 'O':
						{
							state = "Closed By Operator";
							break;
						}
						case '-':
						{
							state = "Active";
							break;
						}
					}
					dupl = se.getDuplicates();
					firstSubmit = m_sdf.format(new Date(se.getFirstTime()));
					lastDupl = m_sdf.format(new Date(se.getTime()));
					srvRec = m_sdf.format(new Date(se.getSTime()));
					// Value columns are reset for each row so the previous event's data cannot
					// carry over. Only sources starting with Monitor get a value, and a forwarded
					// event also gets an end value and finish time when its finish time is
					// positive.
					val = 0.0;
					endVal = 0.0;
					srvTimeFA = null;
					if (se.getSource().startsWith("Monitor"))
					{
						val = se.getValue();
						if (se instanceof SEventFwd)
						{
							SEventFwd sef = (SEventFwd) se;
							if (sef.getTFA() > 0)
							{
								endVal = sef.getVFA();
								srvTimeFA = m_sdf.format(new Date(sef.getTFA()));
							}
						}
					}
					// Forwarded-event columns default to empty strings for plain events.
					deDuplKey = "";
					agentID = "";
					srvSlave = "";
					String owner = "";
					String user = "";
					String date = "";
					String customText = "";
					String name = "";
					String value = "";
					String customVar="";
					if (se instanceof SEventFwd)
					{
						SEventFwd sef = (SEventFwd) se;

						if (sef.getDeDuplicationKeyOnly())
						{
							deDuplKey = "true";
						}
						else
						{
							deDuplKey = "false";
						}
						agentID = sef.getT1();
						if (agentID != null && agentID != null && agentID.length() > 0)
						{
						}
						srvSlave = sef.getSrv();
						if (srvSlave != null && srvSlave != null && srvSlave.length() > 0)
						{
						}
						owner = sef.getT5();
						if (owner != null && owner.length() > 0)
						{
							user = date = "";
							// Owner text is read as the user, a line feed, then epoch
							// milliseconds. A missing or unparsable second part is swallowed and
							// leaves date empty, otherwise the formatted date is appended straight
							// after the user with no separator.
							String[] arr = owner.split("\n");
							user = arr[0];
							try
							{
								date = m_sdf.format(new Date(Long.parseLong(arr[1])));
							}
							catch (Throwable t)
							{
							}
							if (date.length() > 0)
							{
								user = user + date;
							}
						}
						customText = sef.getT7();
						if (customText != null && customText.length() > 0)
						{
							customText = customText+"  ";
						}
						// Custom attributes CA1 to CA15 are read in order. Each value of the form
						// name=value is rendered as name = value plus two spaces, and entries
						// without '=' are skipped, so env=prod adds "env = prod  ".
						for (int k = 0; k < 15; k++)
						{
							String s = "CA" + (k + 1);
							String v = sef.m_CustomAttributes.get(s);
							if (v != null)
							{
								int ix = v.indexOf('=');
								if (ix != -1)
								{
									name = v.substring(0,ix);
									value = v.substring(ix+1);
									customVar = customVar +name+" = "+value+"  ";
								}
							}
						}
						// Custom text and attribute list are joined into the single CUSTOM
						// ATTRIBUTES column.
						customText = customText + customVar;
						
					}
					String duplicateLabel = "", usr = " ";
					Boolean dupFlag = false;
					String time;
					String noteLbl = "", annoDupl = "", noteLabel = "", ann = "";
					String annos = "";
					// Each annotation starts with a type prefix; for most types the time sits
					// between the first '|' and the first line feed, and the rest after that line
					// feed is the note body.
					if (se.getAnnotationFlag())
					{
						StringBuffer duplicates = new StringBuffer();
						for (int j = 0; j < se.getAnnotations().size(); j++)
						{
							ann = se.getAnnotations().get(j);
							if (ann != null)
							{
								time = "";
								noteLabel = "Note " + i;
								// For AAT|12345\nrestart done the label becomes AutoAction Success
								// followed by the raw time 12345, with body restart done; only REO
								// converts its time to a date.
								if (ann.startsWith("AAT"))
								{
									noteLabel = "AutoAction\nSuccess\n";
									int ix1 = ann.indexOf('\n');
									int ix2 = ann.indexOf('|');
									time = ann.substring(ix2 + 1, ix1);
									noteLabel = noteLabel + time;
									ann = ann.substring(ix1 + 1);
								}
								else if (ann.startsWith("DD"))
								{
									// DD entries never reach the notes: their text after '|' is
									// collected with line feeds flattened, and continue skips the
									// note append below.
									int ix2 = ann.indexOf('|');
									String line = ann.substring(ix2 + 1);
									if (duplicates.length() == 0)
									{
										duplicates.append(line.replace('\n',' '));
									}
									else
									{
										duplicates.append('\n').append(line.replace('\n',' '));
									}
									if (!dupFlag)
									{
										duplicateLabel = "Custom Attributes in duplicates";
										duplicateLabel += duplicates.toString();
										dupFlag = true;
									}
									continue;
								}
								else if (ann.startsWith("AAF"))
								{
									noteLabel = "AutoAction\nFailed\n";
									int ix1 = ann.indexOf('\n');
									int ix2 = ann.indexOf('|');
									time = ann.substring(ix2 + 1, ix1);
									noteLabel = noteLabel + time;
									ann = ann.substring(ix1 + 1);
								}
								else if (ann.startsWith("SAM"))
								{
									noteLabel = "Auto closed\n";
									int ix1 = ann.indexOf('\n');
									int ix2 = ann.indexOf('|');
									time = ann.substring(ix2 + 1, ix1);
									noteLabel = noteLabel + time;
									ann = ann.substring(ix1 + 1);
								}
								else if (ann.startsWith("OAM"))
								{
									noteLabel = "Operator closed\n";
									int ix1 = ann.indexOf('\n');
									int ix2 = ann.indexOf('|');
									time = ann.substring(ix2 + 1, ix1);
									noteLabel = noteLabel + time;
									ann = ann.substring(ix1 + 1);
								}
								else if (ann.startsWith("OMN"))
								{
									// Operator notes carry the user on the line after the time;
									// without a second line feed the user is left out of the
									// label.
									noteLabel = "OP: ";
									int ix1 = ann.indexOf('\n');
									int ix2 = ann.indexOf('|');
									time = ann.substring(ix2 + 1, ix1);
									ann = ann.substring(ix1 + 1);
									ix1 = ann.indexOf('\n');
									if (ix1 != -1)
									{
										usr = ann.substring(0, ix1);
										noteLabel = noteLabel + usr + "\n";
									}
									noteLabel = noteLabel + time;
								}
								else if (ann.startsWith("REO"))
								{
									noteLabel = "Re-opened by: ";
									int ix1 = ann.indexOf('\n');
									int ix2 = ann.indexOf('|');
									time = ann.substring(ix2 + 1, ix1);
									// A non-numeric time is kept as its raw text.
									try
									{
										long millis = Long.parseLong(time);
										Date d = new Date(millis);
										time = m_sdf.format(d);
									}
									catch (Throwable t)
									{
									}
									ann = ann.substring(ix1 + 1);
									ix1 = ann.indexOf('\n');
									if (ix1 != -1)
									{
										usr = ann.substring(0, ix1);
										noteLabel = noteLabel + usr + "\n";
									}
									noteLabel = noteLabel + time;
								}
								// Notes are joined with two-space separators; an annotation with
								// an unknown prefix keeps the default Note label and its full
								// text.
								noteLbl = noteLbl + "  " + noteLabel + ann;
							}
						}
						// Tabs and line breaks left in the labels become single spaces before
						// escaping.
						annos = noteLbl.trim().replaceAll("[\\t\\n\\r]+"," "); // replace tabs and line breaks
						annos = escapeSpecialCharacters(annos);
						if(dupFlag)
						{
							annoDupl += duplicates.toString();
						}
					}
					
					// Values are written by position, so their order must follow the header
					// columns; a null srvTimeFA prints as an empty field.
					printer.printRecord(seq, txt, sev, id, appl, grp,
							host,agt,kpi,av,obj,key,close,aa,aaNode,oa,src,state,dupl,
							firstSubmit,lastDupl,srvRec,val,endVal,srvTimeFA,deDuplKey,agentID,srvSlave,user,customText,annos,annoDupl);
				}
			}
		}
		catch (SWTException swte)
		{
			// Code 24 is reported to the user as a cancellation, and other SWT errors with their
			// message.
			if (swte.code == 24)
			{
				ShowMessageBox dialog = new ShowMessageBox("Export stopped", "Operation canceled.", 2);
			}
			else
			{
				ShowMessageBox dialog = new ShowMessageBox("Export stopped", "SWT Error: " + swte.getMessage(), 2);
			}
		}
		catch (Throwable e)
		{
			// Any other failure is logged with its stack trace and shown; rows already printed
			// stay in the file, because the writer is still closed.
			RTLogger.print(5, "", e);
			ShowMessageBox dialog = new ShowMessageBox("Export stopped", "Runtime Error: " + e.getMessage(), 2);
		}
		finally
		{
			try
			{
				// Closing is guarded so a failure there cannot hide the outcome of the export.
				pd.close();
			}
			catch (Throwable t)
			{

			}
		}
		// Logged after every outcome, including the failures caught above.
		RTLogger.print(4, "Finished exporting Indications (CSV).");
	}
}
