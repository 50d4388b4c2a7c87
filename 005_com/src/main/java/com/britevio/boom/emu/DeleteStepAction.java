/*
 * Context-menu action that removes a manually added step node from its parent and refreshes the
 * steps viewer.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;

public class DeleteStepAction extends Action {
	
	private DualBrowser m_dualBrowser = null;
	private GroupTreeObject m_selGTO = null;
	

	/**
	 * Delete a step from the step tree
	 * 
	 * @param selGTO
	 * @param dualBrowser
	 */
	public DeleteStepAction(GroupTreeObject selGTO, DualBrowser dualBrowser) {
		super("DeleteStepAction");
		setId("DeleteStepAction");
		
		m_dualBrowser = dualBrowser;

		this.setText("Delete Step");
		// only manually added steps can be deleted
		if (selGTO == null || selGTO.getParent()==null) { 
			this.setEnabled(false);	
			return;
		}
		
		if (selGTO.getTreeObject() instanceof Step) {
			Step step = (Step)selGTO.getTreeObject();
			if (step.isManual())
				m_selGTO  = selGTO;
		}
		
		if (m_selGTO == null)
			this.setEnabled(false);
	}
	
	@Override
	public void run() {
		// This only has a node to remove while the action is enabled; otherwise m_selGTO is null.
		m_selGTO.getParent().removeElement(m_selGTO);
		m_dualBrowser.m_treeViewer_steps.refresh(true);
	}

}
