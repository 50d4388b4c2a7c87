package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.w3c.dom.Document;

/**
 * Exports the assignment group tree to the file 'assignmentGroups.xml'
 * in the selected export directory.
 *
 */
public class ExportAssignmentsAction extends Action {

	private static String m_lastDirSelected = null;

	TreeViewer m_treeViewer = null;
	private com.britevio.shared.utils.GroupTreeObject m_root = null;

	private String m_treeType = null;

	private File m_exportDir = null;

	/**
	 * This one is for AssignmentListView
	 * @param tv
	 */
	public ExportAssignmentsAction(TreeViewer tv) {
		super("ExportAssignments");
		setText("Export Assignments");
		setId("exportassignment");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		m_treeViewer = tv;
		m_root = (GroupTreeObject) m_treeViewer.getInput();
		m_treeType = (String) m_treeViewer.getData(AssignmentListView.TREE_VIEWER_TYPE);

		// The action is disabled when getRights(UserRight.RIGHT_ASSIGNMENTS) is below 2.
		if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.GUEST)
			this.setEnabled(false);
	}

	/**
	 * this one is used for MPI
	 * @param tv
	 * @param root
	 * @param dir
	 */
	public ExportAssignmentsAction(TreeViewer tv, GroupTreeObject root, File dir) {
		super("ExportAssignments");
		setText("Export Assignments");
		setId("exportassignment");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		m_treeViewer = tv;
		m_exportDir = dir;
		m_treeType = (String) m_treeViewer.getData(ExportMPIView.TREE_VIEWER_TYPE);
		if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.GUEST) {
			this.setEnabled(false);
		}else {
			m_root = root;
			// There is nothing to export without a root that has elements.
			if(m_root == null || m_root.getElements().size() == 0)
				this.setEnabled(false);
		}
	}

	public boolean hasElements4Export() {
		if(m_root == null || m_root.getElements().size() == 0)
			return false;
		else
			return true;
	}

	@Override
	public void run() {
		if(m_root == null || m_root.getElements().size() == 0)
			return;
		String dirName = null;
		if ( m_treeType.equals(AssignmentListView.ASSIGNMENT_LIST) ) {
			// create a directory dialog and ask the user for the export directory
			DirectoryDialog fd = new DirectoryDialog(m_treeViewer.getControl().getShell());
			fd.setText("Select directory");
			if (m_lastDirSelected != null)
				fd.setFilterPath(m_lastDirSelected);
			dirName = fd.open();
			//nothing chosen...
			if (dirName == null) {
				return;
			}
			m_lastDirSelected = dirName;
			// directory selected if a file was selected take its directory
			m_exportDir = new File(dirName);
			// If the chosen path is not a directory, its parent is used.
			if ( !m_exportDir.isDirectory() ) {
				m_exportDir = m_exportDir.getParentFile();
			}
			// path of the assignment groups file in the export directory
			String grpFile = m_exportDir + File.separator + "assignmentGroups.xml";
			File file = new File(grpFile);
			// Deleting the file makes the block below write the current tree fresh. In the MPI
			// branch an existing file is kept and re-read instead.
			if (file.exists()) {
				// remove an existing assignment groups file
				file.delete();
			}
		}else if( m_treeType.equals(ExportMPIView.ASSIGNMENT_4EXPORT) ) {
			if(m_exportDir == null)
				return;
		}

		XMLTree m_xmlTools = new XMLTree();
		// get the current tree then serialize it!
		ProgressDialog pd;
		// Non-blocking progress dialog sized by the element count; it is always closed in finally.
		pd = new ProgressDialog(
			"Export Assignments", "Initialization... ",
			1, m_root.getElements().size());
		pd.setBlockOnOpen(false);
		pd.open();
		try {
			String asnGroupsFile = m_exportDir + File.separator + "assignmentGroups.xml";
			File asnGrpFile = new File(asnGroupsFile);
			if (asnGrpFile.exists() && asnGrpFile.canRead()) {
				FileInputStream fio = new FileInputStream( asnGroupsFile);
				// m_root is replaced by the file's tree, so later runs of this instance use what
				// was read from disk.
				try {
					m_root = m_xmlTools.parseXML(fio, true);
				} finally {
					try {
						fio.close();
					} catch (Throwable e) { /* ignore */
					}
				}
				// The file is rewritten only when the type of "Assignments" is not top-level. If
				// that child is missing, the exception is only logged below.
				if (!m_root.getFirstChild("Assignments").getTreeObject().getType().equals(BMUI.type_toplevel)) {
					m_root.getFirstChild("Assignments").setType(BMUI.type_toplevel);
					Document doc = m_xmlTools.getXML(m_root);
					XMLFactory.writeXml(doc, asnGroupsFile);
				}
			} else {
				Document doc = m_xmlTools.getXML(m_root);
				XMLFactory.writeXml(doc, asnGroupsFile);
			}
		} catch (Throwable e) {
			// Failures are only logged; the user gets no message.
			RTLogger.print(2, "Assignment group tree failed to be initialized");
		}
		finally{
			try{
				pd.close();
			}catch (Throwable e) { /* ignore */ }
		}
	}

}
