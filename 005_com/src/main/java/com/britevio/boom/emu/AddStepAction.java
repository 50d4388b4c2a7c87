/*
 * Context-menu action that turns a selected link in the steps tree into a new, manually added
 * step. The constructor keeps the selected node only when its tree object has the link type and
 * disables the action otherwise. run builds a step from the link's URL, attaches it to the
 * selected node's grandparent and refreshes the steps viewer.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;

public class AddStepAction extends Action {

	private DualBrowser m_dualBrowser = null;
	private GroupTreeObjectLast m_selGTOL = null;
	public AddStepAction(GroupTreeObjectLast selGTOL, DualBrowser dualBrowser) {
		super("AddStepAction");
		setId("AddStepAction");
		
		this.m_dualBrowser = dualBrowser;
		
		this.setText("Add as new Step");
		if (selGTOL.getTreeObject().getType().equals(Link.TYPE_LINK))
			this.m_selGTOL = selGTOL;
		if (this.m_selGTOL == null)
			this.setEnabled(false);
		
	}
	
	@Override
	public void run() {
		if (m_selGTOL == null || !(m_selGTOL.getTreeObject() instanceof Link))
			return;
		
		Step newStep = null;
		try {
			Link link = (Link)m_selGTOL.getTreeObject();
			newStep = new Step(null, link.getUrl(), Step.STEP);
			newStep.setManual(true);
			GroupTreeObject newGTO = new GroupTreeObject(newStep);
			// The step is added two levels above the link node, one level above the node that
			// holds the link.
			m_selGTOL.getParent().getParent().addElement(newGTO);
		} catch (IgnoreLink e) {
			e.printStackTrace();
		}
		m_dualBrowser.m_treeViewer_steps.refresh(true);

	}
	
}
