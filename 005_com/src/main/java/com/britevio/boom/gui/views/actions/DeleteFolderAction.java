/*
 * Deletes empty binary folders picked in a tree selection. The constructor screens the selection,
 * decides whether the action is enabled and keeps the folders to delete. run then confirms them in
 * a dialog, sends one server delete per folder and refreshes the binaries tree.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeleteFolderAction extends Action {
	public BinariesListView m_v = null;
	/**
	 * Empty folders kept by the constructor; run reads this list and never changes it.
	 */
	private ArrayList<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();


	public DeleteFolderAction(StructuredSelection ssel) {
		setText("Delete Folder");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		
		// Missing owner rights on binaries disable the action, but scanning goes on, so the label
		// below can still change.
		if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER) {
			setEnabled(false);
		}
		
		Iterator it = ssel.iterator();
		for(;it.hasNext();) {
			Object o = it.next();
			// A leaf anywhere in the selection disables the action at once and leaves the folder
			// list as far as it was filled.
			if (o instanceof GroupTreeObjectLast) {
				setEnabled(false);
				return;
			}
			GroupTreeObject folderGTO = (GroupTreeObject) o;
			// Only empty folders can be deleted; the first non-empty one disables the action and
			// the label gives the reason.
			if (folderGTO.getAllElements().size() > 0) {
				setEnabled(false);
				setText("Delete Folder (must be empty!)");
				return;
			}
			m_elements.add(folderGTO);
		}
		if (m_elements.size() == 0) {
			setEnabled(false);
			return;
		}
		if (m_elements.size() > 1) {
			setText("Delete Folders");
		}
	}
	
	@Override
	public void run() {
		String title = "  Delete Folder", header="Do you want to delete the following Folder:", 
			   footer="1 Folder to delete!", noElementsText = "No Folders to delete!";
		if (m_elements.size() > 1) {
			title = "  Delete Folders";
			header="Do you want to delete the following Folders:";
			footer=m_elements.size()+" Folders to delete!";
		}

		// A temporary child shell parents the dialog and is disposed once the blocking dialog has
		// returned.
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(parentShell, 
				title, header, footer, true, 
				"Delete", m_elements, noElementsText);
	
		md.setBlockOnOpen(true);
		md.open();
		parentShell.dispose();
		
		if (md.getReturnCode() == IDialogConstants.OK_ID) {
			RTLogger.print(5,"Delete "+m_elements.size()+" Binary Folders ...");

			for (int i=0; i < m_elements.size(); i++) {
				GroupTreeObject folderGTO = m_elements.get(i);
				String path = folderGTO.getPath();
				// Tree paths are mapped to server paths by swapping the prefix, e.g.
				// "/root/Packages/tools" becomes "srv/packages/tools"; every occurrence is
				// replaced.
				path = path.replace("/root/Packages", "srv/packages");
				ServerClient sc = ServerClient.deleteFolder(path);
				// Runs synchronously; a failure is only logged and the loop moves on to the next
				// folder.
				sc.runInUIThread(null);
				if (sc.isSuccess()) {
					RTLogger.print(5,"Binary Folder deleted: "+path);
				} else {
					RTLogger.print(5,"Error deleting Binary Folder: "+path);					
				}
			}
			// Refreshes even when some deletes failed, so the tree reloads whatever is left.
			BinariesListView.getInstance().refreshTree(true);
		}
	}
	
} // END DeleteFolderAction
