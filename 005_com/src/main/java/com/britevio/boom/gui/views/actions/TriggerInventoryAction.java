/*
 * Collects permitted agents, which must be approved, non-external and modifiable, then sends one
 * inventory trigger for all of them as a comma-separated ID string. Either constructor disables
 * the action when no agent qualifies.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.in.ScAgentInventoryTrigger;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;

/**
 * Triggers Agent Inventories. Supports bulk mode inventoring.
 */
public class TriggerInventoryAction extends Action {

	List<AgentCard> list = new LinkedList<AgentCard>();
	
	/** Bulk mode Trigger inventory for Agents in the list
	 * 
	 * @param agentCardList
	 */
	public TriggerInventoryAction(List<AgentCard> agentCardList) {
		super("TriggerInventoryAction");
		setId("TriggerInventoryAction");
		
		setText("Trigger Inventory");
		
		for(AgentCard ac : agentCardList)
			if(isPermitted(ac))
				list.add(ac);
		
		if(list.size() == 0)
			setEnabled(false);
	}
	
	/** Trigger Inventory for Agent 
	 * 
	 * @param agentCard
	 */
	public TriggerInventoryAction(AgentCard agentCard){
		super("TriggerInventoryAction");
		setId("TriggerInventoryAction");
		
		setText("Trigger Inventory");
		
		if(! isPermitted(agentCard))
			setEnabled(false);
		else
			list.add(agentCard);
	}

	private boolean isPermitted(AgentCard ac){
		if(ac == null) return false;
		if(! ac.isExternal() && ac.isApproved() && Repository.getInstance().isPermittedAgentModify(ac.getAgentID())) return true;
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run(){		
		
		// Constructors disable the action when the list is empty, so this guard leaves
		// deleteCharAt a character to remove.
		if (!isEnabled()) return;
		
		// Each ID is followed by a comma and the last comma is then cut, so agents a1 and a2 give
		// "a1,a2".
		StringBuilder IDs = new StringBuilder();
		
		for(AgentCard ac : list){
			IDs.append(ac.getAgentID());
			IDs.append(',');
		}
		
		IDs.deleteCharAt(IDs.length()-1);
		
		ScAgentInventoryTrigger sc = new ScAgentInventoryTrigger(Repository.getInstance(), IDs.toString());
		
		Repository.getJobManager().schedule(sc);
	}	

}
