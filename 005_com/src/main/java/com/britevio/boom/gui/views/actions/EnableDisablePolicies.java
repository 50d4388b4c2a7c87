/*
 * Action that asks one agent to enable or disable a list of named policies. The constructor builds
 * the label from the list size and decides enablement. run sends a single ActionClient command
 * naming every policy and chains an ScGetAssigned request for the same agent as its follow-up.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.ActionClient;
import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.in.ScGetAssigned;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class EnableDisablePolicies extends Action {

	//--- Private Members -------------
	
	private boolean m_enable = false;
	private AgentCard m_ac = null;
	private List<String> m_policies = new LinkedList<String>();
	
	//--- Constructor -----------------
	
	public EnableDisablePolicies(AgentCard ac, boolean enable, List<String> policies) {
		super();

		if(enable == true) {
			// A null list or a single policy gives the singular label, while two policies give
			// "Enable policies (2)".
			if(policies == null || policies.size() == 1) {
				setText("Enable policy");
			} else {
				setText("Enable policies (" + policies.size() + ")");
			}
		}
		else {
			if(policies == null || policies.size() == 1) {
				setText("Disable policy");
			} else {
				setText("Disable policies (" + policies.size() + ")");
			}
		}
		
		if (policies != null) {
			setToolTipText(policies.toString());
		}
		
		setId("EndableDisablePolicies");
		m_ac = ac;
		m_enable = enable;
		m_policies = policies;
		
		// An empty or null list, a null card, or an agent the user may not modify disables the
		// action.
		if(m_policies == null || m_policies.size() == 0) {
			setEnabled(false);
			return;
		}
			
		if( m_ac == null ||
			Repository.getInstance().isPermittedAgentModify(ac) == false) {
			setEnabled(false);
			return;
		}
	}

	//--- Callbacks -------------------
	
	@Override
	public void run() {
		
		if(m_policies != null && m_policies.size() > 0) {
			StringBuffer policiesSB = new StringBuffer();
			// Each name is prefixed with a space, so policies a and b give the command "BOOM_AGENT
			// ENABLE_POLICY a b".
			for(String polName : m_policies) {
				policiesSB.append(' ').append(polName);
			}	
			
			ScGetAssigned sc = new ScGetAssigned(Repository.getInstance(), m_ac.getAgentID());
			sc.addCmdPostProcess(Repository.getInstance());
			
			ActionClient ac = null;
			if(m_enable)
				ac = new ActionClient("ENABLE_POLICY", "BOOM_AGENT ENABLE_POLICY" + policiesSB.toString(),
										m_ac.getAgentID(), 100, null, null);
			else
				ac = new ActionClient("DISABLE_POLICY", "BOOM_AGENT DISABLE_POLICY" + policiesSB.toString(),
						m_ac.getAgentID(), 100, null, null);
			
			// The assignment query is attached as the follow-up before the command is scheduled
			// with a value of 100.
			ac.setFollowUpAction(sc);
			ac.schedule(100);
		}	
	}
}
