/*
 * Action that switches the firewall setting of a set of agents on or off. The constructor keeps
 * only agents that pass isPermitted and disables the action if none remain. It picks the icon and
 * label from the requested action, using SET_FIREWALLED_OFF when none is given. run rewrites each
 * kept agent's mode through changeMode and sends all of them to the server in one scheduled
 * ProcessAGENT update job.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.shared.IODataStream;
import com.britevio.shared.sc.CMDS;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class SetFirewallAction extends Action
{
	private String m_action = null;
	/**
	 * Filtered list owned by this action; run changes these AgentCard objects in place before
	 * sending them.
	 */
	private List<AgentCard> m_agentCards = new ArrayList<AgentCard>();
	
	public SetFirewallAction(List<AgentCard> agentCards, String action)
	{
		super(action==null?NodeListView.SET_FIREWALLED_OFF:action);
		setId("SetFirewall"); //$NON-NLS-1$
		m_action = action==null?NodeListView.SET_FIREWALLED_OFF:action;
		// agentCards itself must not be null, because it is iterated directly.
		for(AgentCard ac : agentCards)
			if(isPermitted(ac))  //this will cut out external agents permission
				m_agentCards.add(ac);

		if(m_agentCards.size()==0){
			this.setEnabled(false);
			return;
		}
		
		if(m_action.equals(NodeListView.SET_FIREWALLED_ON))
			setImageDescriptor(BMUI.IMAGE_DESCR_FIREWALL_ON);
		else
			setImageDescriptor(BMUI.IMAGE_DESCR_FIREWALL_OFF);

		if(m_agentCards.size()==1 && m_action==null){
			AgentCard ac = m_agentCards.get(0);
			if(ac.isFirewalled())
				m_action = NodeListView.SET_FIREWALLED_OFF;
			else
				m_action = NodeListView.SET_FIREWALLED_ON;
			setText(m_action);
		}else if(m_agentCards.size()>=1 && m_action!=null)
			setText(m_action);
		else{
			m_action = NodeListView.SET_FIREWALLED_OFF;
			setText(NodeListView.SET_FIREWALLED_OFF);
			this.setEnabled(false);
		}
	}
	
	/**
	 * An agent qualifies only if it is non-null, not external, approved, and the repository
	 * permits modifying it by its agent id.
	 */
	private boolean isPermitted(AgentCard ac){
		if(ac!=null && !ac.isExternal() && ac.isApproved() &&
				Repository.getInstance().isPermittedAgentModify(ac.getAgentID()))
			return true;
		else
			return false;
	}

	public void run() {
		//change the firewall mode of each agent and send the list to the server
		for(int i=0; i<m_agentCards.size(); i++){
			AgentCard ac = m_agentCards.get(i);
			changeMode(ac);
		}
						
		// Every kept agent is sent, including those that changeMode left alone because they were
		// already in the requested state.
		IODataStream[] arr = m_agentCards.toArray(new IODataStream[0]); 
		ServerClient sc = new ServerClient("ProcessAGENT", CMDS.ACTION_UPDATE_OBJECT, arr);
		Repository.getJobManager().schedule(sc);
	}

	public void changeMode(AgentCard ac) {
		// Turning the firewall on only touches agents that are not yet firewalled: mode 1 becomes
		// 8 and any other mode becomes 7. Turning it off resets a firewalled agent to mode 0.
		// Either change sets m_forceRefresh to 1.
		if(m_action.equals(NodeListView.SET_FIREWALLED_ON) && !ac.isFirewalled()){
			if(ac.getMode() == 1) //change its mode
				ac.setMode(8);
			else
				ac.setMode(7);
			ac.m_forceRefresh = 1;
		}else if(m_action.equals(NodeListView.SET_FIREWALLED_OFF) && ac.isFirewalled()){
			ac.setMode(0);
			ac.m_forceRefresh = 1;
		}
	}
}
