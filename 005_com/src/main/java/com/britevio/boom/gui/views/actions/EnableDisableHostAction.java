/*
 * Action that enables or disables one or more agents. The constructor settles the verb, label and
 * enablement from the agent cards and an optional verb. run flips each card's disabled flag
 * through changeStatus and then schedules one server update job carrying all the cards.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.shared.IODataStream;
import com.britevio.shared.sc.CMDS;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class EnableDisableHostAction extends Action {

	//--- Private Members -------------
	
	private String 	m_action 			= null;
	private List<AgentCard> m_agentCards 	= new ArrayList<AgentCard>();
	
	//--- Constructor -----------------
		
	public EnableDisableHostAction(List<AgentCard> acs, String enableDisable) {
		super("Disable Agent");
		
		setId("EndableDisableHost");
		
		if (acs != null)
			m_agentCards = new ArrayList<AgentCard> (acs);
		m_action = enableDisable;
		
		// With a single card and no verb given, the verb is the opposite of the card's current
		// state, so a disabled card yields ENABLE; an unapproved card leaves the action disabled.
		if((acs == null) || (acs.size() == 0))
			setEnabled(false);
		else if (acs.size() == 1 && m_action == null) {
			AgentCard ac = acs.get(0);
			if(ac.isDisabled())
				m_action = NodeListView.ENABLE;
			else
				m_action = NodeListView.DISABLE;
			
			setText (m_action);

			if(ac.isApproved() == false)
				setEnabled (false);
		}
		else if (acs.size() < 1 || m_action == null) {
			setText(NodeListView.ENABLE);
			setEnabled(false);
			return;
		}
		else {
			// Several cards, or one card with an explicit verb: the label is the verb plus "s",
			// and the caller's list itself replaces the copy made above.
			setText(m_action + "s");
			m_agentCards = acs;
		}

		if (acs == null)
			return;

		// check if user is allowed to modify each of the selected agents
		for (AgentCard ac : acs) {
			if(Repository.getInstance().isPermittedAgentModify(ac) == false) {
				setEnabled(false);
				return;
			}	
		}
	}
	
	//--- Callbacks -------------------
	
	@Override
	public void run() {

		for (int i = 0; i < m_agentCards.size(); i++) {
			AgentCard ac = m_agentCards.get(i);
			changeStatus(ac);
		}
		
 		IODataStream[] agentsArray = m_agentCards.toArray(new IODataStream[0]);
		ServerClient sc = new ServerClient("ProcessAGENT", CMDS.ACTION_UPDATE_OBJECT, agentsArray);
		Repository.getJobManager().schedule(sc);
		
		return;
	}

	/**
	 * Cards already in the requested state are left untouched; only a real change sets
	 * m_forceRefresh to 1.
	 */
	public void changeStatus(AgentCard ac) {

		if(m_action.equals(NodeListView.DISABLE)) {
			if (!ac.isDisabled()) {
				ac.setDisabled(true);
				ac.m_forceRefresh = 1;
			}
		}
		else if(m_action.equals(NodeListView.ENABLE)) {
			if (ac.isDisabled()) {
				ac.setDisabled(false);
				ac.m_forceRefresh = 1;
			}
		}
	}	
}
