/*
 * Approves agents by scheduling a ScJobApproveAgents job with their IDs. One constructor takes the
 * unapproved agents from a list of cards up front. The other keeps a tree group and gathers agent
 * IDs from its leaves only when run executes. Both stay enabled only with at least OWNER rights on
 * nodes.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.in.ScJobApproveAgents;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class ApproveAgentAction extends Action {
	
	AgentCard m_ac=null;
	/**
	 * Agent IDs to approve: filled by the list constructor, and rebuilt in run for the group
	 * constructor.
	 */
	List<String> m_selectedAgents = new ArrayList<String>();
	
	TreeViewer m_tv=null;
	GroupTreeObject m_parent=null;
	
	public ApproveAgentAction(List<AgentCard> selectedAgentCards){
		super("ApproveAgent");
		setId("ApproveAgent");
		setText("Approve Agent");
		
		if((Repository.getInstance().getRights(UserRight.RIGHT_NODES)>=UserRight.OWNER)) //rights ok
		{
			if (selectedAgentCards==null ||selectedAgentCards.size()==0)
				setEnabled(false);
			else {
				// Only unapproved cards are kept: from three cards with one unapproved, one ID
				// remains and the action stays enabled; if all are approved, it is disabled.
				for (int i = 0; i < selectedAgentCards.size(); i++) {
					AgentCard ac=selectedAgentCards.get(i);
					if (!ac.isApproved())
						m_selectedAgents.add(ac.getAgentID());
						
				}
				if (m_selectedAgents.size()==0)
					setEnabled(false);
				else if (m_selectedAgents.size()>0)
					setText("Approve Agents");
			}
		}
		else // disable
			setEnabled(false); 
	}
	
	public ApproveAgentAction(GroupTreeObject parent){
		super("ApproveAgent");
		setId("ApproveAgent");
		setText("Approve Agent");
		// The plural label depends only on the group's element count, not on approval state.
		if (parent.getElements().size()>1)
			setText("Approve Agents");
		m_parent=parent;
		
		if((Repository.getInstance().getRights(UserRight.RIGHT_NODES)<UserRight.OWNER)) //rights not  ok
			setEnabled(false); // disable  
	}


	@Override
	public void run() {
		if (!this.isEnabled())return;
		
		if (m_parent!=null) {
			m_selectedAgents.clear();
			// Takes every leaf whose tree object is an AbstractAgentCard; no approval check is
			// made on this path.
			List <GroupTreeObjectLast> list= m_parent.getAllGTOLs();
			for (GroupTreeObjectLast acGtol:list) {
				ITreeObject  to=acGtol.getTreeObject();
				if (to instanceof AbstractAgentCard ) {
					m_selectedAgents.add(((AbstractAgentCard)to).getAgentID());
				}
			}
		}
		
		
		
		if (m_selectedAgents==null || m_selectedAgents.size()==0)return;
		
		String [] IDs= new String[m_selectedAgents.size()];
		for (int i = 0; i < m_selectedAgents.size(); i++) {
			String agentID=m_selectedAgents.get(i);
			RTLogger.print(5, "approve "+ agentID);
			IDs[i]=agentID;
		}
		
		// The job gets the repository and the ID array and is handed to the repository's job
		// manager for scheduling.
		ScJobApproveAgents sc = new ScJobApproveAgents(Repository.getInstance(),IDs);
		Repository.getJobManager().schedule(sc);	
	}

}
