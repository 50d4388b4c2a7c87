/*
 * Opens a modal NodeGroupTreeDialog for choosing node groups or agents, as picked by selectAgents,
 * starting from the current selection string. On OK it stores the dialog's pipe-separated
 * selection for getSelectedNodeGroups. The action is disabled when server-filter rights are below
 * OWNER.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.NodeGroupTreeDialog;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

public class SelectNodeGroupsAction extends Action {
	/**
	 * Null until the dialog is confirmed once; a later cancel keeps the earlier value.
	 */
	private String    				m_nodeGroups = null;
	private String    				m_currentNodeGroups = null;
	private Shell			  	  	m_parentShell = null;
	private boolean 				m_selectAgents = false;
		
	public SelectNodeGroupsAction(Shell parentShell, String currentNodeGroups, boolean selectAgents) {
		// Starts with an empty id; the real id and text are set below from the mode.
		super ("");
		
		m_selectAgents = selectAgents;
		
		if(m_selectAgents){
			setId("SelectAgents");
			setText("Select Agents");			
		}
		else {
			setId("SelectNodeGroups");
			setText("Select Node Groups");
		}
		
		// The action is usable only when getRights(UserRight.RIGHT_SERVERFILTERS) returns 3 or more.
		if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER)
			this.setEnabled(false);
		// The shell and start selection are kept even when the action is disabled.
		m_parentShell = parentShell;
		m_currentNodeGroups = currentNodeGroups;
	}

	@Override
    public void run() {
		NodeGroupTreeDialog dialog = new NodeGroupTreeDialog(m_parentShell, m_currentNodeGroups, m_selectAgents);
		dialog.setBlockOnOpen(true);
		// Runtime exceptions from the dialog are swallowed, leaving the stored selection
		// unchanged.
		try {
			dialog.open();
			// Return code 0 is JFace's OK; only then is the selection copied.
			if (dialog.getReturnCode() == 0) {
				m_nodeGroups = dialog.getSelectionSeparatedByPipe();
			}
			else
				dialog.getReturnCode();		//1 == cancel pushed
		} catch (RuntimeException e) { // ignored
		}
	}

	/**
	 * Returns null if no dialog was ever confirmed; otherwise the entries are separated by "|".
	 */
	public String getSelectedNodeGroups() {
		return m_nodeGroups;
	}
}
