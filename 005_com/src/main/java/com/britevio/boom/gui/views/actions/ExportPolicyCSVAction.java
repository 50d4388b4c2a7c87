/*
 * Exports policies shown in a tree as semicolon-separated CSV files, one file per policy. Either
 * constructor fills m_elements with leaf tree objects. It disables the action when the user's
 * policy right is below GUEST or when nothing was collected. run settles the target directory from
 * the tree type, opens a progress dialog and calls exportPolicy for each element the PolicyManager
 * permits reading. exportPolicy fetches the policy file from the Repository, parses it as a
 * message or monitor policy and writes one CSV record per condition under a commented header.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;

public class ExportPolicyCSVAction extends Action {

	/**
	 * Shared by all instances, so the directory dialog reopens where any earlier export left off.
	 * run sets it from the dialog choice, or from the parent of a preset export directory.
	 */
	private static String m_lastDirSelected = null;
	TreeViewer m_treeViewer = null;

	/**
	 * Leaf tree objects to export, filled once by a constructor and read in list order by run and
	 * doPoliciesExist. The list may hold the same object more than once.
	 */
	private ArrayList<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();
	private GroupTreeObject m_root = null;
	/**
	 * Viewer type read from the tree viewer's data. run compares it against POLICY_LIST and
	 * POLICY_4EXPORT to choose how the export directory is obtained.
	 */
	private String m_treeType = null;
	/**
	 * Target directory: preset by the three-argument constructor, otherwise set in run from the
	 * directory dialog.
	 */
	private File m_exportDir = null;

	/**
	 * 0x3B is the semicolon, used as the CSV delimiter and, through delimiter, as one of the
	 * characters that makes escapeSpecialCharacters quote a value.
	 */
	char DELIMIT = 0x3B; // ;
	String delimiter = Character.toString(DELIMIT); // ";"

	/**
	 * Exports the policies selected in the given tree viewer.
	 * 
	 * @param treeViewer
	 * @param root
	 */
	public ExportPolicyCSVAction(TreeViewer treeViewer, GroupTreeObject root) {

		super("ExportPolicyCSV");

		setText("Export Policies (CSV)");
		setId("export_Policy_CSV");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);

		m_root = root;
		m_treeViewer = treeViewer;

		// The type is looked up under PolicyListView's key here, while the three-argument
		// constructor uses ExportMPIView's key.
		m_treeType = (String) m_treeViewer.getData(PolicyListView.TREE_VIEWER_TYPE);

		// get selected Policy from PolicyListView
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) >= UserRight.GUEST) {

			// A selected group contributes every leaf below it through getAllGTOLs, and a
			// non-group selection is cast straight to GroupTreeObjectLast. Selecting a group
			// together with one of its members adds that member twice, since nothing removes
			// duplicates.
			StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
			Iterator it = sel.iterator();
			while (it.hasNext()) {
				Object selected = it.next();
				if (selected instanceof GroupTreeObject) {
					GroupTreeObject gto = (GroupTreeObject) selected;
					if (gto.isGroup()) {
						m_elements.addAll(gto.getAllGTOLs());
					} else {
						m_elements.add((GroupTreeObjectLast) gto);
					}
				}
			}

			// An empty collection disables the action, so it is not offered with nothing to
			// export.
			if (m_elements.size() == 0) {
				this.setEnabled(false);
			}
		} else {
			this.setEnabled(false);
		}
	}

	/**
	 * Exports all policies below the given root into the given directory.
	 * 
	 * @param treeViewer
	 * @param root
	 * @param dir
	 */
	public ExportPolicyCSVAction(TreeViewer treeViewer, GroupTreeObject root, File dir) {

		super("ExportPolicyCSV");

		setText("Export Policies (CSV)");
		setId("export_Policy_CSV");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);

		m_treeViewer = treeViewer;
		m_root = root;
		m_exportDir = dir;

		// With POLICY_4EXPORT as the type, run uses m_exportDir as given and shows no directory
		// dialog.
		m_treeType = (String) m_treeViewer.getData(ExportMPIView.TREE_VIEWER_TYPE);

		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) >= UserRight.GUEST) {

			// collect all last elements below root
			List<GroupTreeObject> list = root.getAllElements();

			// Only leaf objects are kept and group nodes are skipped, so a root holding only empty
			// folders leaves the action disabled.
			for (Iterator<GroupTreeObject> iter = list.iterator(); iter.hasNext();) {
				GroupTreeObject gto = iter.next();

				if (gto instanceof GroupTreeObjectLast) {
					m_elements.add((GroupTreeObjectLast) gto);
				}
			}
			if (m_elements.size() == 0) {
				this.setEnabled(false);
			}
		} else {
			this.setEnabled(false);
		}
	}

	/**
	 * @return true if there is at least one policy to export
	 */
	public boolean hasElements4Export() {

		if (m_elements.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run() {
		// Guards a direct call on an action that was constructed with nothing to export.
		if (m_elements.size() == 0)
			return;
		
		//  DIALOG "save as" \\
		String dirName = null;
		
		// A policy-list viewer asks for a directory and may prompt about overwriting. An
		// export-view viewer needs the preset directory and returns without exporting when it is
		// null.
		if (m_treeType.equals(PolicyListView.POLICY_LIST)) {

			DirectoryDialog fd = new DirectoryDialog(m_treeViewer.getControl().getShell());
			fd.setText("Select directory");
			if (m_lastDirSelected != null) {
				fd.setFilterPath(m_lastDirSelected);
			}

			dirName = fd.open();
			if (dirName == null) {
				return;
			} else {
				m_exportDir = new File(dirName);
				// If the returned path is not an existing directory, its parent is used instead,
				// and that choice is remembered for the next dialog.
				if (m_exportDir.isDirectory() == false) {
					m_exportDir = m_exportDir.getParentFile();
				}
				m_lastDirSelected = m_exportDir.getPath();
			}

			// check if files exist in export directory
			boolean doPoliciesExist = doPoliciesExist();
			// One matching file is enough to trigger the prompt. Only a dialog result of 0
			// continues, and any other result abandons the whole export.
			if (doPoliciesExist == true) {
				// ask if you want to overwrite
				String msg = "Do you want to overwrite existing Policies?";
				ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "  Overwrite", msg, "Overwrite", "Cancel");
				int res = dialog.open();
				if (res != 0)
					return;
			}		
		} else if (m_treeType.equals(ExportMPIView.POLICY_4EXPORT)) {
			if (m_exportDir == null) {
				return;
			} else {
				// Remembers the parent of the preset directory, not the directory itself.
				m_lastDirSelected = m_exportDir.getParent();
			}
		}

		// progress bar window \\
		ProgressDialog pd = new ProgressDialog("  Export Policies", "", 0, m_elements.size());
		// Non-blocking, so the loop below can run while the bar is shown. Its maximum is the
		// element count and each step reports i + 1, so the last exported element fills it.
		pd.setBlockOnOpen(false);
		pd.open();


		// EXPORT ITEMS \\
		try {
			// tree view used for export
			GroupTreeObject root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			
			// recreate the tree

			Map<String, GroupTreeObject> recreated = new HashMap<>();

			// root is a local tree that rebuilds the folder structure of exported elements; run
			// neither stores nor returns it.
			for (int i = 0; i < m_elements.size(); i++) {

				GroupTreeObjectLast gtol = m_elements.get(i);
				if (gtol != null) {

					Object type = gtol.getTreeObject().getType();
					// A null type would make exportPolicy fail on type.equals, so such elements
					// are logged and skipped without advancing the progress bar.
					if (type == null) {
						RTLogger.print(
								5,
								new StringBuilder()
										.append("type is null for element")
										.append(gtol)
										.toString());
						continue;
					}
					pd.setProgress("Exporting Policies \"" + gtol.getName() + "\"", i + 1);

					boolean isOK = false;
					// Elements the PolicyManager does not permit reading are not exported and
					// count as not OK.
					if (PolicyManager.getInstance().isPermittedPolicyRead(gtol)) {
						isOK = exportPolicy(m_exportDir, gtol);
					}

					if (isOK) { // add to tree

						String path = gtol.getParentPath();

						// A RuntimeException while rebuilding the tree is swallowed; the written
						// file stays in place and the loop moves on to the next element.
						try {
							// recreated maps a parent path to its folder node in the local tree,
							// so createPath and searchPath run once per distinct path and later
							// elements with that path reuse the cached folder. Each element is
							// added as a new leaf built from the original TreeObject and icon.
							if (!recreated.containsKey(path)) { // new element
								// recreate the path
								GroupTreeObject.createPath(path, root);
								GroupTreeObject createdLast = root.searchPath(path, BMUI.type_folder);
								// map "path" and "last element"
								recreated.put(path, createdLast);
								GroupTreeObjectLast nGtol = new GroupTreeObjectLast(gtol.getTreeObject(), null, gtol.getIcon());
								createdLast.addElement(nGtol);
							} else { // the path is already in map and exists in the root tree
								GroupTreeObject createdLast = recreated.get(path);
								GroupTreeObjectLast nGtol = new GroupTreeObjectLast(gtol.getTreeObject(), null, gtol.getIcon());
								createdLast.addElement(nGtol);
							}
						} catch (RuntimeException e) {

						}
					}
				}
			}
		} finally {
			// Closing is attempted even when the loop throws, and any error from close itself is
			// ignored.
			try {
				pd.close();
			} catch (Throwable tt) {
			}
		}

	}

	/**
	 * check if there are already exported files
	 * 
	 * @return
	 */
	private boolean doPoliciesExist() {

		// Returns true at the first element whose file exists in m_exportDir. That file's name is
		// the element name, a dot, the type and BMUI.file_extension_xml. Elements of other types
		// are skipped, and false means no candidate file exists.
		for (int i = 0; i < m_elements.size(); i++) {

			GroupTreeObjectLast gtol = m_elements.get(i);
			if (gtol != null) {

				String type = gtol.getType();
				String fileName = null;

				if (type.equals(BMUI.type_mon)) {
					fileName = gtol.getName() + "." + BMUI.type_mon + BMUI.file_extension_xml;
				}

				else if (type.equals(BMUI.type_msg)) {
					fileName = gtol.getName() + "." + BMUI.type_msg + BMUI.file_extension_xml;
				}

				if (fileName != null) {
					try {
						// check file
						File file = new File(this.m_exportDir + File.separator + fileName);
						if (file.exists()) {
							return true;
						} else {
							continue;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * get Policy from repository and write it as CSV file into dir
	 * 
	 * @param dir
	 * @param gtol
	 */
	private boolean exportPolicy(File dir, GroupTreeObjectLast gtol) {
		boolean isSuccess = false;

		RTLogger.print(5, new StringBuilder().append("Export Policy ...").append(gtol.getName()).toString());

		// read data from server
		File fileP = null;
		String type = gtol.getTreeObject().getType();
		// fileP stays null when fetchFile finds nothing or throws, since any Throwable is
		// swallowed. Types other than mon and msg are never fetched, so they also end at the error
		// box below.
		try {
			if (type.equals(BMUI.type_mon)) {
				fileP = Repository.getInstance().fetchFile(gtol.getName(), type);
			} else if (type.equals(BMUI.type_msg)) {
				fileP = Repository.getInstance().fetchFile(gtol.getName(), type);
			}
		} catch (Throwable t) {
		}

		// On null, the error is logged and shown in a message box, and the element is reported as
		// not exported.
		if (fileP == null) {
			String msg = new StringBuilder().append("Server failed to find requested Policy. ").append(gtol.getName()).toString();
			RTLogger.print(5, msg);
			new ShowMessageBox("Error getting Policy", msg, 1);
			return isSuccess;
		}

		// crop "xml" at the end of the policy name for CSV-File
		int length = fileP.getName().length();

		// Replaces the last three characters of the fetched name with csv, so a file named
		// disk.xml becomes disk.csv in dir. The name must have at least three characters.
		File target = new File(dir, fileP.getName().substring(0, length - 3) + "csv");

		MsgPolicy mp = null;
		Policy p = null;

		PolicyManager pm = PolicyManager.getInstance();

		// Only mon and msg files get this far, so the else branch below handles monitor policies.
		if (type.equals(BMUI.type_msg)) { // MessagePolicy
			// add records to EXPORT table

			mp = pm.getMessagePolicy(fileP);
			if (mp != null) {

				String polName = mp.getName();
				String polVer = mp.getVersion();
				String polDescr = mp.getDescription();
				// A first pass only counts conditions for the header comment; the list is walked
				// again for the records.
				Iterator<MsgCondition> itC = mp.getConditions().getConditionList().iterator();
				int condSize = 0;

				while (itC.hasNext()) {

					condSize++;

					itC.next();
				}

				String polHeadComment = "";
				// A non-empty description is added in parentheses after the name. For a
				// three-condition policy X at version 1 with no description, the header reads
				// Indication Policy: X, Version: 1, Conditions exported: 3 on separate lines.
				if (polDescr.isEmpty()) {
					polHeadComment = "Indication Policy: " + polName + "\n" + "Version: " + polVer + "\n" + "Conditions exported: " + condSize;
				} else {
					polHeadComment = "Indication Policy: " + polName + " (" + polDescr + ")" + "\n" + "Version: " + polVer + "\n" + "Conditions exported: "
							+ condSize;
				}

				// try-with-resources closes the writer even when printing fails. The catch logs
				// the error and shows a message box but does not return.
				try (FileWriter fw = new FileWriter(target)) {

					// Starts from the Excel dialect and swaps its comma delimiter for the
					// semicolon.
					CSVFormat format = CSVFormat.EXCEL.withDelimiter(DELIMIT); // define delimiter ("SEMICOLON")
					format = format.withHeaderComments(polHeadComment); // add header comment (Policy name, version, count)

					// Commons CSV prints header comments only when a comment marker is set, so
					// this is what makes each header line appear, prefixed with '#'.
					format = format.withCommentMarker('#');

					// These are 30 column names, and the values passed to printRecord below follow
					// exactly this order. A column added or moved here must be matched there.
					format = format.withHeader(
							"No", "DESCRIPTION", "ADVICE",
							"INSTR-URL", "AV", "KPI",
							"DUPLICATES", "DE-DUP KEYONLY", "CLOSED",
							"INDICATION KEY", "CLOSE MASK", "APPLICATION",
							"GROUP", "OBJECT", "HOST",
							"SEVERITY", "SET APPLICATION", "SET GROUP",
							"SET OBJECT", "SET HOST", "SET SEVERITY",
							"SEARCH TEXT", "TEXT", "SILENCE TIME",
							"SILENCE COUNT", "AUTO ACTION", "AA HOST",
							"AA TIMEOUT", "OP ACTION", "COND TYPE");

					CSVPrinter printer = format.print(fw);

					// seq numbers the conditions from 1 in list order for the No column.
					int seq = 0;

					for (Iterator<MsgCondition> it = mp.getConditions().getConditionList().iterator(); it.hasNext();) {

						seq++;

						StringBuffer sb = new StringBuffer();

						MsgCondition mc = it.next();
						String seqNo = Integer.toString(seq);

						// -- "helptext"
						String condAdvice = mc.getHelptext();
						mc.getActionType();

						// -- "description"
						String condDescr = mc.getDescription();
						// quote the string if it contains delimiter signs
						condDescr = escapeSpecialCharacters(condDescr);

						// Only the description passes through escapeSpecialCharacters; the other
						// text fields go to the printer as returned. Integer flags become "true"
						// only when they equal exactly 1, and any other value gives "false".
						String condInstr = mc.getInstructionAction();
						// -- "typeAV"
						String condAV = (mc.getTypeA() == 1) ? "true" : "false";
						// -- "typeK"
						String condKPI = (mc.getTypeK() == 1) ? "true" : "false";
						// -- "dedupl"
						String condIsDedupl = (mc.isDedupl()) ? "true" : "false";
						// -- deduplKeyOnly... boolean
						String condIsDeduplKeyOnly = (mc.isDeduplKeyOnly()) ? "true" : "false";
						// -- insertClosed
						String condClosed = (mc.getInsertClosed() == 1) ? "true" : "false";
						// -- key
						String condIndKey = mc.getKey();
						// -- closeMask
						String condCloseMask = mc.getCloseMask();
						// -- appl
						String condAppl = mc.getApplicationFilter();
						// -- group
						String condGrp = mc.getGroupFilter();
						// -- obj
						String condObj = mc.getObjectFilter();
						// -- node
						String condHost = mc.getNodeFilter();
						// -- sev
						String condSev = mc.getSeverityFilter();
						// -- setappl
						String condSetAppl = mc.getSetApplication();
						// -- setgroup
						String condSetGrp = mc.getSetGroup();
						// -- setobj
						String condSetObj = mc.getSetObject();
						// -- setnode
						String condSetHost = mc.getSetNode();
						// -- setsev
						String condSetSev = mc.getSetSeverity();
						// -- searchtext
						String condSearchText = mc.getTextFilter();
						// -- settext
						String condText = mc.getSetText();
						/* ------------------------------------episode duplicates------ */
						// -- suppressinterval
						String condSilenceTime = Integer.toString(mc.getSuppressInterval());
						// -- suppresscount
						String condSilenceCount = Integer.toString(mc.getSuppressCount());
						/* ---------------------automatic message action--------- */
						// -- autoAction
						String condAA = mc.getAutoAction();
						// -- autoActionNode
						String condAAHost = mc.getAutoAction_Node();
						// -- timeout
						String condAATimeout = Integer.toString(mc.getAutoActionTimeout());
						/* ---------------------automatic operator action-------- */
						// -- opaction
						String condOPAction = mc.getOpAction();
						/* ----------------------------------------------------- */
						// -- condition type
						String condCondType = mc.getActionType();

						// Writes one record of 30 values per condition, in header order.
						printer.printRecord(
								(Object) seqNo, condDescr,
								condAdvice, condInstr,
								condAV, condKPI,
								condIsDedupl, condIsDeduplKeyOnly,
								condClosed, condIndKey,
								condCloseMask, condAppl,
								condGrp, condObj,
								condHost, condSev,
								condSetAppl, condSetGrp,
								condSetObj, condSetHost,
								condSetSev, condSearchText,
								condText, condSilenceTime,
								condSilenceCount, condAA,
								condAAHost, condAATimeout,
								condOPAction, condCondType);
					}

					// Flushing and closing push the buffered records to the file before the
					// writer's own close in try-with-resources.
					printer.flush();
					printer.close();

				} catch (Throwable t) {
					RTLogger.print(5, "", t);
					new ShowMessageBox("Export stopped", "Runtime Error: " + t.getMessage(), 2);
				}

				// Logged whether or not writing succeeded, since the catch above falls through to
				// here.
				RTLogger.print(4, "Finished exporting Indication Policy (CSV).");

			} else { // MessagePolicy (MsgPolicy) == null
				// The file was fetched, but PolicyManager returned no message policy from it.
				String msg = new StringBuilder().append("Server not able finding requested Policy. ").append(gtol.getName()).toString();
				RTLogger.print(5, msg);
				new ShowMessageBox("Error finding Policy", msg, 1);
				return isSuccess;
			}
		} else { // Monitor Policy

			// Monitor policies produce the same kind of file with 26 columns. Threshold, reset,
			// ignore-reset and reset-state columns replace the filter, severity, search-text and
			// silence-time columns, and silence count is written as a double.
			p = pm.getMonitorPolicy(fileP);
			if (p != null) {

				String polName = p.getName();
				String polVer = p.getVersion();
				String polDescr = p.getDescription();
				Iterator<Condition> itC = p.getConditions().getConditionList().iterator();
				int condSize = 0;

				while (itC.hasNext()) {

					condSize++;

					itC.next();
				}

				String polHeadComment = "";
				if (polDescr.isEmpty()) {
					polHeadComment = "Monitor Policy: " + polName + "\n" + "Version: " + polVer + "\n" + "Condtions exported: " + condSize;
				} else {
					polHeadComment = "Monitor Policy: " + polName + " (" + polDescr + ")" + "\n" + "Version: " + polVer + "\n" + "Conditions exported: "
							+ condSize;
				}

				try (FileWriter fw = new FileWriter(target)) {

					CSVFormat format = CSVFormat.EXCEL.withDelimiter(DELIMIT); // define delimiter ("SEMICOLON")
					format = format.withHeaderComments(polHeadComment); // add header comment (Policy name, version, count)

					format = format.withCommentMarker('#');

					// These 26 column names are matched one-to-one, in order, by the printRecord
					// call below.
					format = format.withHeader(
							"No", "DESCRIPTION", "ADVICE",
							"INSTR-URL", "AV", "KPI",
							"DUPLICATES", "DE-DUP KEYONLY", "CLOSED",
							"INDICATION KEY", "CLOSE MASK",
							"SET APPLICATION", "SET GROUP", "SET OBJECT",
							"SET HOST", "THRESHOLD", "RESET",
							"IGNORE RESET", "RESET COND-STATE", "TEXT",
							"SILENCE COUNT", "AUTO ACTION", "AA HOST",
							"AA TIMEOUT", "OP ACTION", "COND TYPE");

					CSVPrinter printer = format.print(fw);

					int seq = 0;

					for (Iterator<Condition> it = p.getConditions().getConditionList().iterator(); it.hasNext();) {

						seq++;

						StringBuffer sb = new StringBuffer();

						Condition c = it.next();
						// -- "description"
						String condDescr = c.getDescription();
						// As in the message branch, only the description is escaped.
						condDescr = escapeSpecialCharacters(condDescr);
						// --- seq
						String seqNo = Integer.toString(seq);
						// -- "helptext"
						String condAdvice = c.getHelptext();
						String condInstr = c.getInstructionAction();
						// -- "typeAV"
						String condAV = (c.getTypeA() == 1) ? "true" : "false";
						// -- "typeK"
						String condKPI = (c.getTypeK() == 1) ? "true" : "false";
						// -- "dedupl"
						String condIsDedupl = (c.isDedupl()) ? "true" : "false";
						// -- deduplKeyOnly... boolean
						String condIsDeduplKeyOnly = (c.isDeduplKeyOnly()) ? "true" : "false";
						// -- insertClosed
						String condClosed = (c.getInsertClosed() == 1) ? "true" : "false";
						// -- key
						String condIndKey = c.getKey();
						// -- closeMask
						String condCloseMask = c.getCloseMask();
						// -- setappl
						String condSetAppl = c.getSetApplication();
						// -- setgroup
						String condSetGrp = c.getSetGroup();
						// -- setobj
						String condSetObj = c.getSetObject();
						// -- setnode
						String condSetHost = c.getSetNode();
						// -- threshold
						String condThreshold = Double.toString(c.getThreshold());
						// -- reset
						String condReset = Double.toString(c.getReset());
						// --- ignore reset
						String condIsIgnoreReset = (c.isIgnoreReset()) ? "true" : "false";
						// --- reset cond-state
						String condResetStateMin = Integer.toString(c.getResetStateMinutes());
						// -- settext
						String condText = c.getSetText();
						// -- silence count
						String condSilenceCount = Double.toString(c.getSilenceCount());
						// -- autoAction
						String condAA = c.getAutoAction();
						// -- autoActionNode
						String condAAHost = c.getAutoAction_Node();
						// -- autoActionTimeout
						String condAATimeout = Integer.toString(c.getAutoActionTimeout());
						// -- opaction
						String condOPAction = c.getOpAction();
						// -- condition type
						String condCondType = c.getActionType();

						// Argument order mirrors the 26-column header above.
						printer.printRecord(
								(Object) seqNo, condDescr,
								condAdvice, condInstr,
								condAV, condKPI,
								condIsDedupl, condIsDeduplKeyOnly,
								condClosed, condIndKey,
								condCloseMask, condSetAppl,
								condSetGrp, condSetObj,
								condSetHost, condThreshold,
								condReset, condIsIgnoreReset,
								condResetStateMin, condText,
								condSilenceCount, condAA,
								condAAHost, condAATimeout,
								condOPAction, condCondType);

					}

					printer.flush();
					printer.close();

				} catch (Throwable t) {
					RTLogger.print(5, "", t);
					new ShowMessageBox("Export stopped", "Runtime Error: " + t.getMessage(), 2);
				}

				RTLogger.print(4, "Finished exporting Monitor Policy (CSV).");

			} else { // MonitorPolicy (Policy) == null
				// Unlike a missing message policy, a monitor policy that fails to parse is
				// reported only through the return value, with no log entry or message box.
				return isSuccess;
			}
		}

		return isSuccess;
	}

	// to check a string for delimiter signs
	public String escapeSpecialCharacters(String data) {
		// Every kind of line break becomes a space, so lines a and b give "a b". If the text
		// contains a semicolon, a double quote or a single quote, the result is built from data
		// instead of escapedData: each double quote is doubled and the whole is wrapped in quotes,
		// so a;"b" becomes "a;""b""". data must not be null.
		String escapedData = data.replaceAll("\\R", " ");
		if (data.contains(delimiter) || data.contains("\"") || data.contains("'")) {
			data = data.replace("\"", "\"\"");
			escapedData = "\"" + data + "\"";
		}
		return escapedData;
	}

	/**
	 * Builds a folder chain root1 > A1 > B1 > C1 and recreates C1's path under a separate root2
	 * with GroupTreeObject.createPath, the same call run uses to rebuild exported paths. Nothing
	 * is printed or returned.
	 */
	public static void main(String arg[]) {
		
		GroupTreeObject gt = new GroupTreeObject(new TreeObject("root1", BMUI.type_folder, null));
		GroupTreeObject gt1 = new GroupTreeObject(new TreeObject("A1", BMUI.type_folder, null));
		gt.addElement(gt1);
		GroupTreeObject gt2 = new GroupTreeObject(new TreeObject("B1", BMUI.type_folder, null));
		gt1.addElement(gt2);
		GroupTreeObject gt3 = new GroupTreeObject(new TreeObject("C1", BMUI.type_folder, null));
		gt2.addElement(gt3);

		GroupTreeObject newRoot = new GroupTreeObject(new TreeObject("root2", BMUI.type_folder, null));
		GroupTreeObject.createPath(gt3.getPath(), newRoot);
	}

}
