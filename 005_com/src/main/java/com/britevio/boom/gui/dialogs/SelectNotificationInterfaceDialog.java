/*
 * Picks a notification interface from a tree and, when asked to, refuses ones whose notifier has
 * not started. It reuses the tree dialog with the plain ViewLabelProvider. It disables OK in
 * checkSelectionData and vetoes double-click acceptance for a node wrapping a NovelConfig whose
 * status reports not started.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class SelectNotificationInterfaceDialog extends SelectInTreeDialog
{

	private boolean preventSelectionNotRunningNoti = false;

	public SelectNotificationInterfaceDialog(Shell parentShell, String title,
			GroupTreeObject tree, boolean preventSelectionNotRunningNoti)
	{
		super(parentShell,
				title,
				tree,
				false
				);

		this.preventSelectionNotRunningNoti = preventSelectionNotRunningNoti;
	}

	@Override
	public void checkSelectionData(Object obj)
	{
		// Relies on the parent having stored the current group in m_selection just before calling
		// this hook. OK is disabled only when a status exists and is not started, and a missing
		// status enables it. Nodes that do not wrap a NovelConfig leave OK unchanged.
		if (preventSelectionNotRunningNoti) {

			if (obj instanceof GroupTreeObject) {
				if (m_selection.getTreeObject() != null) {
					Object oo = m_selection.getTreeObject().getObject();
					if (oo instanceof NovelConfig) {
						NovelConfig nc = (NovelConfig) oo;
						if (nc != null) {
							Button OK = super.getButton(IDialogConstants.OK_ID);
							if (nc.getNotifierStatus() != null
									&& !nc.getNotifierStatus().isStarted()) {
								OK.setEnabled(false);
							}
							else {
								OK.setEnabled(true);
							}
						}
					}
				}
			}
		}
	}

	public void doubleClick(DoubleClickEvent event)
	{
		if (preventSelectionNotRunningNoti) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			Object obj = selection.getFirstElement();
			if (obj instanceof GroupTreeObject) {
				if (m_selection.getTreeObject() != null) {
					Object oo = m_selection.getTreeObject().getObject();
					if (oo instanceof NovelConfig) {
						NovelConfig nc = (NovelConfig) oo;
						if (nc != null) {
							Button OK = super.getButton(IDialogConstants.OK_ID);
							if (nc.getNotifierStatus() != null
									&& !nc.getNotifierStatus().isStarted()) {
								// Returning here skips super.doubleClick, so the dialog stays
								// open; every other case falls through and accepts.
								return;
							}
						}
					}
				}
			}
		}

		super.doubleClick(event);
	}

}
