/*
 * The "Process Form" action is left enabled only when the selected tree object is a Step whose
 * method is "GET" and whose name starts with "form". Its run method does nothing.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;

public class ProccessFormAction extends Action {
	
	private DualBrowser m_dualBrowser							= null;
	
	private GroupTreeObject m_selGTO							= null;
	
	public ProccessFormAction(GroupTreeObject selGTO, DualBrowser dualBrowser) {
		super("ProccessFormAction");
		
		setId("ProccessFormAction");
		
		m_dualBrowser = dualBrowser;
		
		m_selGTO = selGTO;
		
		
		setText("Process Form");
		
		if (m_selGTO.getTreeObject() instanceof Step) {
			Step step = (Step) m_selGTO.getTreeObject();
			
			if (step.m_method.equals("GET") && step.m_name.startsWith("form")) {
				return;
			} else {
				setEnabled(false);	
				return;
			}
		}
		// Reached only when the selection is not a Step.
		setEnabled(false);	
	}
	
	public void run() {
		
		

	}
}
