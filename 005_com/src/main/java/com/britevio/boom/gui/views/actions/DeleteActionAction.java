/*
 * Deletes the selected actions, which are leaf nodes of the action tree. The constructor requires
 * the actions right at OWNER or above and keeps only leaves whose parent group's right equals
 * OWNER. run confirms the deletion and sends all requests over one batch socket. Unsubmitted
 * entries are dropped locally by closing their tab. The tree is then refreshed with its expanded
 * branches restored.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.views.ActionTab;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeleteActionAction extends Action {
	private TreeViewer m_treeViewer = null;
	private ArrayList<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();

	public DeleteActionAction(TreeViewer treeViewer) {
		super("DeleteActionAction");
		setText("Delete Action");
		setId("deleteAction");

		ISharedImages sharedImages =
			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
				getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

		m_treeViewer = treeViewer;

		// The action is also disabled when no viewer is given, since the selection comes from it.
		if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER) {
			setEnabled(false);
		} else if (treeViewer != null) {
			StructuredSelection sel = (StructuredSelection)m_treeViewer.getSelection();

			// Do nothing if no selection available
			if (sel == null || sel.isEmpty()) {
			} else {
				m_elements.ensureCapacity(sel.size());
				Iterator<?> it = sel.iterator();

				while (it.hasNext()) {
					Object obj = it.next();					

					if (obj instanceof GroupTreeObjectLast) {
						GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
						
						// Only an exact OWNER right on the parent group admits a leaf; other
						// leaves are silently left out of m_elements.
						if (Repository.getInstance().getRights(gtol.getParent().getName()) == UserRight.OWNER) {
							m_elements.add((GroupTreeObjectLast)obj);
						}
					}
				}
			}

			// The action stays enabled only with at least one admitted action; more than one makes
			// the label plural.
			if (m_elements.size() == 0) {
				setEnabled(false);
			} else if (m_elements.size() > 1) {
				setText("Delete Actions");
			}
		} else {
			setEnabled(false);
		}
	}

	/**
	 * This method determines what needs to be done, if user
	 * selects the Action
	 */
	@Override
	public void run() {
		if (!isEnabled()) {
			return;
		}

		String header = "";
		String footer = "";
		String actions = "";
		String title = "";
		String noElementsText = "No Actions to delete!";
		
		if (m_elements.size() == 1) {
			title = "   Delete Action";
			header = "Do you want to delete the following Action:";
			footer = "1 Action to delete!";
		} else if (m_elements.size() > 1) {
			title = "   Delete Actions";
			header = "Do you want to delete the following Actions:";
			footer = m_elements.size() + " Actions to delete!";
		}

		for (int i=0; i<m_elements.size(); i++) {
			actions += m_elements.get(i).getName() + "\n";
		}
		
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(
				parentShell,
				title,
				header,
				footer,
				true,
				"Delete",
				m_elements,
				noElementsText);
		md.setBlockOnOpen(true);
		md.open();
		parentShell.dispose();

		// OK pressed in message box
		if (md.getReturnCode() == Window.OK) {
			// RuntimeExceptions from the server round trip or the refresh are logged and not
			// propagated.
			try {
				processOnServer();

				// Expanded elements are captured before refresh and re-expanded afterwards, so
				// open branches stay open.
				Object[] expanded = m_treeViewer.getExpandedElements();
				m_treeViewer.refresh();

				for (int i=0; i<expanded.length; i++) {
					m_treeViewer.setExpandedState(expanded[i], true);
				}
			} catch (RuntimeException e) {
				RTLogger.print(5, "", e);
			}
		}
	}

	private boolean processOnServer() {
		boolean isSuccess = false;

		// One batch socket is opened before the loop, shared by every deletion request, and closed
		// after it.
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();

		UpdateServer usrv = new UpdateServer();

		for (int i=0; i<m_elements.size(); i++) {
			GroupTreeObjectLast gtol = m_elements.get(i);

			// Unsubmitted entries are removed only locally, with no server request.
			if (gtol instanceof GroupTreeObjectUnsubmitted) {
				removeUnsubmittedGTOL(gtol);
			} else {
				com.britevio.shared.Action action = (com.britevio.shared.Action)gtol.getTreeObject().getObject();
				ActionView.closeActionTab(action);
				String[] arr = { action.m_ID };
				// isSuccess is overwritten on each pass, so the result reflects only the last
				// server request; it stays false when none is sent.
				isSuccess = usrv.syncWithActionServer(
						scBatch, 
						UpdateServer.ACTION_DELACTION, 
						arr);

				if (isSuccess) {
					// success
					gtol.getParent().removeElement(gtol);
					ActionView.closeActionTab(action);
				} else {
					// error
					MessageDialog.openError(
							m_treeViewer.getControl().getShell(),
							"Error deleting Action",
							usrv.m_resultString);
				}
			}
		}

		scBatch.close();

		return isSuccess;
	}

	private void removeUnsubmittedGTOL(GroupTreeObjectLast gtol) {
		com.britevio.shared.Action action = (com.britevio.shared.Action)gtol.getTreeObject().getObject();
		// The tab is found by action ID, and only an open, undisposed ActionTab is closed.
		CTabItem tab = ActionView.getTab(action.m_ID);

		if (tab != null &&
				!tab.isDisposed() &&
				tab instanceof ActionTab) {
			ActionTab aTab = (ActionTab)tab;
			// The dirty flag is cleared first, and then the tab is disposed before the node leaves
			// the tree.
			aTab.setDirty(false);
			aTab.dispose();
		}

		gtol.getParent().removeElement(gtol);
	}
}
