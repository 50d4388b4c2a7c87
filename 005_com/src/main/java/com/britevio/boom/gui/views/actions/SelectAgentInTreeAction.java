/*
 * Moves the node list view's tree selection to one agent, whose ID is fixed at construction from a
 * string or an AgentCard. With missing rights or no usable ID, the action is disabled and
 * m_agentID stays null.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;

/**
 * Selects an agent in the NodeListView tree. It needs getRights(UserRight.RIGHT_NODES) above 1 and a non-empty
 * agent ID.
 */
public class SelectAgentInTreeAction extends Action{
	/**
	 * Set only on the enabled path, so null marks a disabled action.
	 */
	private String m_agentID = null;
	
	public SelectAgentInTreeAction(String agentID){
		super ("selectagentintree");
		setId("selectagentintree");
		setText("Select Agent in Tree");
		if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED 
				&& agentID != null 
				&& !agentID.equals("")) {
			m_agentID = agentID;
		} else {
			setEnabled(false);
		}
	}
	
	public SelectAgentInTreeAction(AgentCard agent){
		super ("selectagentintree");
		setId("selectagentintree");
		setText("Select Agent in Tree");
		
		if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED 
				&& agent != null) {
			String agentID = agent.getAgentID();
			// The card itself was null-checked above; an empty ID from it disables the action.
			if(agentID.equals("")){
				setEnabled(false);
			}
			else{
				m_agentID = agentID;
			}
		} else {
			setEnabled(false);
		}
	}
	
    @Override
    public void run() {
    	// The null check makes a direct call on a disabled instance do nothing.
    	if (m_agentID != null){
    		NodeListView.getInstance().setTreeSelection(m_agentID);
    	}
    }

}
