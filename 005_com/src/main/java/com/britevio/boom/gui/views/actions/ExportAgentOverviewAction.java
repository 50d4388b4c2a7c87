/*
 * Exports the agents shown in a table viewer to a semicolon-delimited CSV file that the user
 * picks. run first calls askForExportDirectory, which sets filePath, and then calls export. export
 * writes a fixed header and then one line per agent from getAgentsToExport, which applies the
 * viewer's current filters to every agent card in the Repository. Agents are keyed as comparable
 * name plus "@@" plus ID in a TreeSet, so rows come out sorted by name. The last chosen directory
 * is static and shared by all instances.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.utils.AgentTableFilter;
import com.britevio.boom.gui.utils.AgentTableFilterOnExternal;
import com.britevio.boom.gui.utils.AgentTableFilterOnStatus;
import com.britevio.boom.gui.views.AgentOverviewTableProvider;
import com.britevio.log.RTLogger;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Exports the Agent Overview in CSV format.
 * 
 */
public class ExportAgentOverviewAction extends Action {

	/**
	 * Viewer whose active filters decide which agents are exported.
	 */
	private TableViewer m_tv = null;

	private static String SEMICOLON_DELIMITER = ";";
	/**
	 * Wraps every field except VERSION; a quote inside a label or host is doubled by escapeQuotes.
	 */
	private static String DOUBLE_QUOTE = "\"";

	/**
	 * Set by the last save dialog and used in the result message and in log text; null if that
	 * dialog was cancelled.
	 */
	private String filePath = null;

	//remembers the last dir to be selected...
	private static String m_lastDirSelected = null;

	int col_OS = 1;
	int col_DISABLED = 2;
	int col_LABEL = 3;
	int col_VERSION = 5;
	int col_IP = 6;
	int col_PORT = 7;
	int col_HOST = 8;
	int col_RELATED_GROUPS = 9;
	int col_LAST_INIDCATION = 10;
	int col_BOOM_SERVER = 11;
	int col_AGENT_ID = 12;

	/**
	 * Set again on each getAgentsToExport call from the viewer's filters; a null field means that
	 * filter is absent and lets every agent pass.
	 */
	AgentTableFilterOnStatus m_filterOnStatus = null;
	AgentTableFilterOnExternal m_filterOnExternal = null;
	AgentTableFilter m_filterOnAgentTable = null;

	public ExportAgentOverviewAction(TableViewer tv) {
		super("ExportTable"); //$NON-NLS-1$
		setId("exporttable");
		setText("Export Table");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		setEnabled(true);
		m_tv = tv;
	}// END ExportAgentOverviewAction constructor

	@Override
	public void run() {
		// A null file means the dialog was cancelled, so nothing is exported and no message
		// appears. Failures inside export come back as false rather than as exceptions; this catch
		// covers the dialogs and message boxes.
		try {
			File outFile = askForExportDirectory();
			if (outFile != null) {
				boolean success = export(outFile);
				MessageBox mb = new MessageBox(Display.getCurrent()
						.getActiveShell(), success ? SWT.ICON_INFORMATION
						: SWT.ICON_ERROR);
				mb.setText("Agent Overview Export");
				mb
						.setMessage(success ? "Agent Overview exported to:\n"
								+ filePath : "Error exporting Agent Overview to:\n"
								+ filePath
								+ "\nThe file might be in use by some other application!");
				mb.open();
			}
		} catch (RuntimeException e1) {
			MessageBox mb = new MessageBox(Display.getCurrent()
					.getActiveShell(), SWT.ICON_ERROR);
			mb.setText("Error");
			mb
					.setMessage("Agent Overview Export failed.\n"
							+ e1.getMessage());
			mb.open();
		}
	}// END run

	/**
	 * Shows a save dialog limited to *.csv, starting in the last directory used. If the chosen
	 * file exists, a confirm dialog appears. A result of 0 returns the file. Any other result
	 * reopens the dialog by recursion, and that call's result, including null on cancel, is
	 * returned instead.
	 */
	public File askForExportDirectory() {
		File outFile = null;
		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(),
				SWT.SAVE | SWT.SINGLE);
		fd.setFilterExtensions(new String[] { "*.csv" });
		if (m_lastDirSelected != null) {
			fd.setFilterPath(m_lastDirSelected);
		}
		filePath = fd.open();
		if (filePath != null) {
			outFile = new File(filePath);
			m_lastDirSelected = outFile.getParentFile().getPath(); // to select
			// the same
			// dir when
			// exporting
			// next
			// time...
			if (outFile.exists()) {
				String msg = "File does already exist! Do you want to overwrite?";
				ShowSimpleDialog dialog = new ShowSimpleDialog(Display
						.getCurrent().getActiveShell(), "  Overwrite", msg,
						"Overwrite", "Cancel");
				int res = dialog.open();
				if (res == 0) {
					return outFile;
				} else {
					outFile = askForExportDirectory();
				}
			}
		}

		return outFile;
	}// END askForExportDirectory

	/**
	 * Opening the PrintWriter creates or empties the file at once. All rows are built in memory
	 * and written only after the loop, header first, so an exception while building leaves the
	 * file empty. The result is false if anything is thrown or if the writer reports an error.
	 */
	private boolean export(File outFile) {
		RTLogger.print(3, "Export Agent Overview Table ...");

		PrintWriter pw = null;
		boolean success = true;

		StringBuilder sb = new StringBuilder();

		StringBuffer header = new StringBuffer();

		List<String> lines = new ArrayList<String>();

		try {
			pw = new PrintWriter(outFile);
			header.append("AGENT_ID").append(SEMICOLON_DELIMITER);
			header.append("LABEL").append(SEMICOLON_DELIMITER);
			header.append("IP").append(SEMICOLON_DELIMITER);
			header.append("OS").append(SEMICOLON_DELIMITER);
			header.append("VERSION").append(SEMICOLON_DELIMITER);
			header.append("PORT").append(SEMICOLON_DELIMITER);
			header.append("HOST").append(SEMICOLON_DELIMITER);
			header.append("RELATED_GROUPS").append(SEMICOLON_DELIMITER);
			header.append("MAX_SEVERITY").append(SEMICOLON_DELIMITER);
			header.append("LAST_INIDCATION (DAYS)").append(SEMICOLON_DELIMITER);
			header.append("BOOM_SERVER").append(SEMICOLON_DELIMITER);
			header.append("DISABLED").append(SEMICOLON_DELIMITER);
			header.append("OFFLINE").append(SEMICOLON_DELIMITER);
			header.append("FIREWALLED").append(SEMICOLON_DELIMITER);
			header.append("NOT_APPROVED");

			Set<String> agents_sorted = getAgentsToExport();
			/*****************************************************************************
			 * for each selected agent ONLY ONE line is generated!!! This means
			 * there is ONLY one relation to one Boom Server!!!!
			 *****************************************************************************/
			for (String labelId : agents_sorted) {

				// A key that does not split into exactly two parts is skipped. For example, a
				// comparable name that contains "@@" yields three parts, so that agent is left
				// out.
				String[] split = labelId.split("@@");
				if (split.length == 2) {
					String agentID = split[1];
					AgentCard ac = Repository.getInstance().getAgentCard(
							agentID);
					sb = new StringBuilder();
					sb.append(DOUBLE_QUOTE).append(ac.getAgentID()).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					// The label is trimmed and its quotes are doubled, e.g. a "b" becomes a ""b"".
					sb.append(DOUBLE_QUOTE).append(escapeQuotes(ac.getLabel().trim())).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(ac.getAgentIP()).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(
							AgentOverviewTableProvider.getOS(ac)).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					// Written as ="..." so spreadsheet programs read the version as text; a
					// version of 1.10 then stays 1.10 instead of becoming the number 1.1.
					sb.append("=\"").append(
							Repository.getInstance().getAgentVersion(
									ac.getID())).append("\"").append(
							SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(ac.getAgentPort()).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(escapeQuotes(ac.getAgentHost())).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(getRelatedGroups(ac)).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(
							BMUI.getMaxSeverityString(ac)).append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb
							.append(DOUBLE_QUOTE)
							.append(
									AgentOverviewTableProvider
											.getLastMessage(ac)).append(
									DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					// A missing related server is written as an empty field.
					sb.append(DOUBLE_QUOTE).append(
							ac.getRelatedServer() == null ? "" : ac
									.getRelatedServer()).append(DOUBLE_QUOTE)
							.append(SEMICOLON_DELIMITER);
					// Each of the four flag columns holds YES when the condition holds and is
					// empty otherwise.
					sb.append(DOUBLE_QUOTE).append(
							ac.isDisabled() ? "YES" : "").append(DOUBLE_QUOTE)
							.append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(
							!AgentOverviewTableProvider.isAgentOnline(ac) ? "YES"
									: "").append(DOUBLE_QUOTE).append(
							SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(
							ac.isFirewalled() ? "YES" : "").append(
							DOUBLE_QUOTE).append(SEMICOLON_DELIMITER);
					sb.append(DOUBLE_QUOTE).append(
							!ac.isApproved() ? "YES" : "").append(DOUBLE_QUOTE)
							.append(SEMICOLON_DELIMITER);
					lines.add(sb.toString());
				}
			}
			pw.println(header.toString());
			for (String line_str : lines) {
				pw.println(line_str);
			}
			RTLogger.print(2, "Output file: " + outFile.getName());
		} catch (Throwable e) {
			success = false;
			RTLogger.print(1, "Error creating output file "
					+ (outFile != null ? outFile.getPath() : filePath), e);
		} finally {
			try {
				pw.close();
				// PrintWriter does not throw on I/O errors; checkError flushes and reports whether
				// any write failed, for example when another program holds the file.
				if (pw.checkError()) {
					success = false;
					RTLogger.print(1, "Error writing output file "
							+ (outFile != null ? outFile.getPath() : filePath));
				}
			} catch (Throwable e) {
				RTLogger.print(1, "Error while closing printWriter!", e);
			}

		}

		return success;
	}// END export

	/**
	 * depending on the filter used in the Table View the agents have to be
	 * added to the list which has to be exported.
	 * 
	 * @return Set<agent.getComparableName() + "@@" + agent.getID()>
	 */
	private Set<String> getAgentsToExport() {
		// Returns keys built from the Repository's agent cards; null cards are skipped.
		Collection<AgentCard> allAgents = Repository.getInstance()
				.getAgentCards();

		Set<String> agents = new TreeSet<String>();
		try {
			ViewerFilter[] filters = m_tv.getFilters();
			// With no filters on the viewer, every agent card is exported.
			if (filters.length == 0) {
				for (AgentCard ac : allAgents) {
					if (ac != null) {
						agents.add(ac.getComparableName() + "@@" + ac.getID());
					}
				}
				return agents;
			}

			// Cleared so that filters found on an earlier call do not carry over.
			m_filterOnStatus = null;
			m_filterOnExternal = null;
			m_filterOnAgentTable = null;
			// If there are several filters of one type, the last one in the array is kept.
			for (int count = 0; count < filters.length; count++) {
				ViewerFilter vf = filters[count];

				if (vf instanceof AgentTableFilterOnStatus) {
					m_filterOnStatus = (AgentTableFilterOnStatus) vf;

				} else if (vf instanceof AgentTableFilterOnExternal) {
					m_filterOnExternal = (AgentTableFilterOnExternal) vf;

				} else if (vf instanceof AgentTableFilter) {
					m_filterOnAgentTable = (AgentTableFilter) vf;
				}
			}
			for (AgentCard ac : allAgents) {
				if (ac != null) {
					// An agent is exported only when every present filter selects it; each
					// filter's select is called with null viewer and parent arguments.
					if (filterOnStatus(ac) && filterOnExternal(ac)
							& filterOn(ac)) {
						agents.add(ac.getComparableName() + "@@" + ac.getID());
					}
				}
			}

		} catch (Exception e) {
			// On an exception, the agents collected up to that point are still returned.
			RTLogger.print(1, "Error processing agents for AgentExport!", e);
		}

		return agents;
	}// END getAgentsToExport

	/**
	 * String.valueOf makes a null value become the text "null" before quotes are doubled.
	 */
	private static String escapeQuotes(Object value) {
		return String.valueOf(value).replace(DOUBLE_QUOTE,
				DOUBLE_QUOTE + DOUBLE_QUOTE);
	}// END escapeQuotes

	/**
	 * Returns true when no status filter is present; otherwise returns what the filter's select
	 * returns.
	 */
	private boolean filterOnStatus(AgentCard ac) {
		return m_filterOnStatus == null ? true : m_filterOnStatus.select(null,
				null, ac);
	}// END filterOnStatus

	/**
	 * Returns true when no external filter is present; otherwise returns what the filter's select
	 * returns.
	 */
	private boolean filterOnExternal(AgentCard ac) {
		return m_filterOnExternal == null ? true : m_filterOnExternal.select(
				null, null, ac);
	}// END filterOnExternal

	/**
	 * Returns true when no AgentTableFilter is present; otherwise returns what the filter's select
	 * returns.
	 */
	private boolean filterOn(AgentCard ac) {
		return m_filterOnAgentTable == null ? true : m_filterOnAgentTable
				.select(null, null, ac);
	}// END filterOn

	/**
	 * Joins the group names with ", ", e.g. A, B, C gives "A, B, C". If the list cannot be read,
	 * the catch falls through and an empty string is returned.
	 */
	private String getRelatedGroups(AgentCard ac) {
		StringBuffer relGroups = new StringBuffer();
		try {
			for (Iterator<String> it = ac.getRelatedNodeGroupsList().iterator(); it
					.hasNext();) {
				relGroups.append(it.next());
				if (it.hasNext()) {
					relGroups.append(", ");
				}
			}
			return relGroups.toString();
		} catch (Throwable e) {
			//groups not available, export an empty value
		}
		return new StringBuffer().toString();
	}// END getRelatedGroups

}// END class
