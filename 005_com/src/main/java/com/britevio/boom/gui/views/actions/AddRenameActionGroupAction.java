/*
 * Adds or renames an action group folder in the action tree and keeps the action server in step.
 * The constructor sets the title from the type and disables the action for users without owner
 * rights. For a rename it also needs owner rights on the group itself, and it records the current
 * name. run() opens a prefilled name dialog; a duplicate name shows an error and reopens the
 * dialog through run(String) with the typed name. Adding sends ACTION_ADD and inserts a folder
 * node only after the server agrees. Renaming first moves the local group file aside, sends
 * ACTION_RNM, then either renames the node or moves the file back.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ActionAndHostGroupDialog;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;

public class AddRenameActionGroupAction extends Action {
	private GroupTreeObject m_gto = null;
	private TreeViewer m_treeViewer = null;
	private String m_title = null;
	/**
	 * Name shown to the dialog as the original; stays null for ADD.
	 */
	private String m_actionGrpName_initial = null;
	/**
	 * Name prefilled in the dialog; run(String) overwrites it so a retry shows what the user last
	 * typed.
	 */
	private String m_actionGrpName = null;
	private String m_type = null;
	/**
	 * Matched against the type argument with equals(), not by reference.
	 */
	public static String ADD = "ADD"; //$NON-NLS-1$
	public static String RENAME = "RENAME"; //$NON-NLS-1$

	public AddRenameActionGroupAction(TreeViewer treeViewer, GroupTreeObject gto, String type) {
		super("AddRenameActionGroup"); //$NON-NLS-1$

		this.setId("addrenameactiongroup"); //$NON-NLS-1$
		// Any type other than ADD gets the rename title, but run() acts only for ADD or RENAME.
		m_title = type.equals(ADD) ? "Add Action Group" : "Rename Action Group"; //$NON-NLS-1$ //$NON-NLS-2$

		setText(m_title);
		setImageDescriptor(BMUI.IMAGE_DESCR_FOLDER_DEFAULT);

		m_gto = gto;
		m_treeViewer = treeViewer;
		m_type = type;

		// check user rights
		if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER) {
			this.setEnabled(false);
			// Returning early skips recording the names, which run() never needs because it
			// returns at once when disabled.
			return;
		} else if (m_type.equals(RENAME) && Repository.getInstance().getRights(gto.getName()) < UserRight.OWNER) {
			this.setEnabled(false);
			return;
		} else if (m_type.equals(RENAME)) {
			m_actionGrpName = m_gto.getName();
			m_actionGrpName_initial = m_gto.getName();
		}
	}

	/**
	 * Retry entry after a duplicate name: each retry nests another run() call until the user gives
	 * a unique name or cancels.
	 */
	private void run(String name) {
		if (!this.isEnabled()) {
			return;
		}
		m_actionGrpName = name;
		run();
		return;
	}

	@Override
	public void run() {
		if (!this.isEnabled()) {
			return;
		}
		String expectedType = BMUI.type_folder;
		ActionAndHostGroupDialog id = new ActionAndHostGroupDialog(m_treeViewer.getControl().getShell(), "   " + m_title, //$NON-NLS-1$
				"Please enter an Action Group Name:", m_actionGrpName_initial, m_actionGrpName, new NameValidatorFile()); //$NON-NLS-1$
		id.setBlockOnOpen(true);
		// open dialog
		int res = id.open();

		// check result
		if (res == 0) {
			String name = id.getValue().trim();
			// Blank or whitespace-only input ends the action silently.
			if (name == null || name.length() <= 0) // invalid name
			{
				return;
			}

			if (m_type.equals(ADD)) {
				// Looks for an existing child of this group with the same name and folder type.
				if (m_gto.getChild(name, expectedType) != null) // does already
				// exist
				{
					MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", //$NON-NLS-1$
							"Action Group with this name does already exists!\nPlease enter a different name."); //$NON-NLS-1$
					run(name);
				} else // add
				{
					String[] arr = { name };
					UpdateServer usrv = new UpdateServer();
					// The server is updated first; the local tree changes only after it reports
					// success.
					boolean isSuccess = usrv.syncWithActionServer(CMDS.ACTION_ADD, arr);
					if (isSuccess) {
						GroupTreeObject gtoNew = new GroupTreeObject(new TreeObject(name, expectedType, null));
						try {
							m_gto.addElement(gtoNew);
							// StartRefresh
							Object[] expanded = m_treeViewer.getExpandedElements();
							m_treeViewer.refresh();
							for (int index = 0; index < expanded.length; index++) {
								m_treeViewer.setExpandedState(expanded[index], true);
							}
							// Expands the parent as well, so the new child is visible even if the
							// parent was collapsed.
							m_treeViewer.setExpandedState(m_gto, true);
							// EndRefresh
						} catch (Throwable e) {
							MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", //$NON-NLS-1$
									"The group was added on the server, but the view could not be updated:\n" + e); //$NON-NLS-1$
						}
					} else {
						MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", //$NON-NLS-1$
								usrv.m_resultString);
						return;
					}
				}
			} else if (m_type.equals(RENAME)) {
				if (name.equals(m_gto.getName())) // use old name
				{
					return;
				} else if (m_gto.getParent().getChild(name, expectedType) != null) // name
				// does
				// already
				// exist
				{
					MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", //$NON-NLS-1$
							"Action Group with this name does already exists!\nPlease enter a different name."); //$NON-NLS-1$
					run(name);
				} else {
					File oldFile = null;
					File newFile = null;

					// rename file first
					String oldFileName = Repository.getInstance().getActionsDirectory() + File.separator + m_gto.getName()
							+ BMUI.file_extension_act;
					oldFile = new File(oldFileName);

					// A missing file is only logged; the rename still goes to the server, and
					// there is then nothing to restore.
					if (oldFile.exists()) {
						newFile = new File(oldFileName + ".tmp"); //$NON-NLS-1$
						if (newFile.exists()) {
							newFile.delete();
						}
						oldFile.renameTo(newFile);
					} else {
						RTLogger.print(5, "fileNofFound=" + oldFile.getName()); //$NON-NLS-1$
					}

					String[] arr = { m_gto.getName(), name };
					UpdateServer usrv = new UpdateServer();
					boolean isSuccess = usrv.syncWithActionServer(CMDS.ACTION_RNM, arr);
					if (isSuccess) {
						// The node is renamed only after server success; the .tmp file is left as
						// it is on this path.
						m_gto.setName(name);
						// StartRefresh
						Object[] expanded = m_treeViewer.getExpandedElements();
						m_treeViewer.refresh();
						for (int index = 0; index < expanded.length; index++) {
							m_treeViewer.setExpandedState(expanded[index], true);
						}
						// EndRefresh
					} else {
						// restore the file renamed above
						if (newFile != null) {
							// Any file that now sits at the old path is deleted so the moved file
							// can take its place again.
							if (oldFile.exists()) {
								oldFile.delete();
							}
							newFile.renameTo(oldFile);
						}

						MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error renaming Action Group", //$NON-NLS-1$
								usrv.m_resultString);
						return;
					}
				}
			}
		}
	}
}
