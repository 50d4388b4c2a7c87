/*
 * Action that writes the actions of one or more action groups to XML files, one file per group,
 * each named after its group. The first constructor takes the selected non-leaf groups of an
 * action list tree and asks the user for a directory. The second constructor takes the child
 * groups of a root node and a fixed export directory, and shows no summary. run gathers each
 * group's action leaves, writes them through exportSelectedActions, and builds a summary of new
 * and replaced files from the state those calls accumulate.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.views.ActionsListView;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ExportActionGroup extends Action {

	//--- Static Members ----------------
	
	static private String m_lastDirSelected = null;
	
	//--- Non-Static Members ------------
	
	private TreeViewer m_treeViewer = null;
	/**
	 * Target directory, which ends with the file separator once run has set it;
	 * exportSelectedActions and exportGroups build their paths from it.
	 */
	private String m_dirName = null;
	private List<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();
	
	/**
	 * Newline-separated file paths collected for the summary dialog. Neither they nor
	 * m_actionCount are ever reset, so reusing an instance adds to them.
	 */
	private String m_message_savedFiles = "";
	private String m_message_replacedFiles = "";
	private int m_actionCount = 0;
	
	private String m_treeType= null;
	
	private File m_exportDir = null;
	
	/**
	 * Only the first constructor leaves this true; the export-directory constructor turns the
	 * dialog off.
	 */
	private boolean m_dispMsg = true;
	
	//--- Constructor ------------------
	
	public ExportActionGroup(TreeViewer treeViewer) {
		super("ExportActionGroup");

		setText("Export Actions");
		setId("export_Actions");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		
		m_treeViewer = treeViewer;
		m_treeType = (String)m_treeViewer.getData(ActionsListView.TREE_VIEWER_TYPE);

		// Users below GUEST on the actions right cannot export.
		if( (Repository.getInstance()).getRights(UserRight.RIGHT_ACTIONS) < UserRight.GUEST)
			setEnabled(false);
		else {
			StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
			if(sel.size() > 0) {
				Iterator it = sel.iterator();
				while(it.hasNext()) {
					Object selected = it.next();	
					// Leaves are skipped, so only group nodes from the selection are exported.
					if(selected instanceof GroupTreeObject && ! (selected instanceof GroupTreeObjectLast)) {
						GroupTreeObject g = (GroupTreeObject)selected;
						m_elements.add(g);
					}
				}
			}
		
			if(m_elements.size() == 0)
				setEnabled(false);
		}
	}
	
	public ExportActionGroup(TreeViewer treeViewer, GroupTreeObject root, File exportDir) {
		super("ExportActionGroup");

		setText("Export Actions");
		setId("export_Actions");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		
		m_treeViewer = treeViewer;
		m_treeType = (String)m_treeViewer.getData(ExportMPIView.TREE_VIEWER_TYPE);
		
		m_exportDir = exportDir;
		
		m_dispMsg = false;
		
		if( (Repository.getInstance()).getRights(UserRight.RIGHT_ACTIONS) < UserRight.GUEST)
			setEnabled(false);
		else {

			List<GroupTreeObject> actionGroups = root.getElements();
			Iterator<GroupTreeObject> it = actionGroups.iterator();
						
			while(it.hasNext()) {
				GroupTreeObject gto = it.next();
				if(! (gto instanceof GroupTreeObjectLast)) {
					m_elements.add(gto);
				}
			}
		
			if(m_elements.size() == 0)
				setEnabled(false);
		}
	}
	
	//--- Public Methods ---------------
	
	public boolean hasElements4Export() {
		
		if(m_elements.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	//--- Callbacks --------------------
	
	@Override
	public void run() {

		if( !isEnabled() || m_elements.size() == 0)
			return;
			
		if (m_treeType.equals(ActionsListView.ACTION_LIST)) {
			DirectoryDialog fd = new DirectoryDialog( (Display.getCurrent()).getActiveShell());

			fd.setText("Select directory");
			
			// m_lastDirSelected is static, so the dialog reopens at the directory chosen by any
			// earlier instance.
			if (m_lastDirSelected != null) {
				fd.setFilterPath(m_lastDirSelected);
			}
	
			m_dirName = fd.open();
			
			// Cancelling the dialog returns null and ends the export before any file is touched.
			if (m_dirName == null) {
				return;
			}
		}
		else if (m_treeType.equals(ExportMPIView.ACTION_4EXPORT)) {
			if (m_exportDir == null) {
				return;	
			}
			m_dirName = m_exportDir.getPath();
		}
		
		// A separator is appended when missing, so "/tmp/out" becomes "/tmp/out/", and group Net
		// is written to "/tmp/out/Net" plus the action file extension.
		if(m_dirName.endsWith(File.separator) == false) {
			m_dirName = m_dirName + File.separator;
		} 
		
		m_lastDirSelected = m_dirName;
			
		for(int i = 0; i < m_elements.size(); i++) {
			GroupTreeObject gto = m_elements.get(i);
			
			ArrayList al = new ArrayList();
			List selActions = gto.getElements();
			
			Iterator it = selActions.iterator();
			
			while (it.hasNext()) {
				Object o = it.next();
				// Only leaves holding a com.britevio.shared.Action are written. Nested groups and
				// other objects are skipped.
				if(o instanceof GroupTreeObjectLast == false) 
					continue;

				GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
				Object obj = gtol.getTreeObject().getObject();
				if(obj != null && obj instanceof com.britevio.shared.Action)
					al.add((com.britevio.shared.Action) obj);	
			}
			
			exportSelectedActions(gto.getName(), al);
		}
		
		if (m_dispMsg) {
			String displayMessage = "";
			
			if (m_message_replacedFiles.length() > 0)
				displayMessage += "Existing Action file(s) replaced: " + m_message_replacedFiles + "\n\n";
			
			if (m_message_savedFiles.length() > 0)
				displayMessage += "Action file(s) stored: " +  m_message_savedFiles;

			// With m_actionCount at 1 the singular texts stay, while at 3 the footer reads "3
			// Actions are affected!". The count is of files written, one per group.
			if (displayMessage.length() > 0) {
					
				String title = " Export Action";
				String msg = "The following Action has been exported:";
				String footer = "1 Action is affected!";
				
				if (m_actionCount > 1) {
					title = " Export Actions";
					msg = "The following Actions have been exported:";
					footer = m_actionCount + " Actions are affected!";
				}
							
				// A temporary shell parents the blocking dialog and is disposed once the dialog
				// closes.
				Shell parentShell = new Shell((Display.getCurrent()).getActiveShell());
				ShowMessageDialog md = new ShowMessageDialog(parentShell,
						title, msg, displayMessage, footer, false, "OK");
				md.setBlockOnOpen(true);
				md.open();
				parentShell.dispose();
			} 
		}
	}
	
	public void exportSelectedActions(String actGrpName, ArrayList actList) {
		if(actList.size() > 0) {
			String fullFilename = m_dirName + actGrpName + BMUI.file_extension_act;
			// Existence is checked before storeFile writes; checked afterwards, every written file
			// would count as replaced.
			boolean is_replaced = new File(fullFilename).exists();
			XMLFactory factory = new XMLFactory("ACTIONS", "ACTION");
			factory.storeFile(fullFilename, actList);
			if(is_replaced == false) {
				m_message_savedFiles = m_message_savedFiles + "\n" + fullFilename;
			} else {
				m_message_replacedFiles = m_message_replacedFiles + "\n" + fullFilename;
			}
			m_actionCount++;
		} else {
			// A group without action leaves writes no file and is only logged at level 5.
			RTLogger.print(5, "Export MPI: no Actions to export -  empty ActionsGroup!");
		}
	}
	
	/**
	 * Copies the group's stored action file from the action repository directory into m_dirName,
	 * which only run sets, and records the target's canonical path as saved or replaced. A missing
	 * source file or a failed copy is reported in an error box instead.
	 */
	public void exportGroups(GroupTreeObject gto) {
		
		String groupName = gto.getName();
		
		File actionXML = new File(
				(Repository.getInstance()).m_actionRepository.getActionsDirectory() 
				+ groupName + BMUI.file_extension_act);
		
		if(actionXML.exists()) {
			File target = new File(m_dirName + groupName + BMUI.file_extension_act);
					
			boolean is_replaced = false;
					
			if(target.exists()) {
				is_replaced = true;				
			}
					
			try {
				FileUtils.copyFile(actionXML, target);
				if(is_replaced == false) {
					
					m_message_savedFiles = m_message_savedFiles + "\n" + target.getCanonicalPath();
					m_actionCount++;
				} else {

					m_message_replacedFiles = m_message_replacedFiles + "\n" + target.getCanonicalPath();
					m_actionCount++;
				}
			} catch (IOException e) {
				new ShowMessageBox("Error", "Export action failed.\n"  + e.getMessage(), 1);
			}
		} else {
			new ShowMessageBox("Error", "Export action failed. File not found", 1);
		}
	}

}
