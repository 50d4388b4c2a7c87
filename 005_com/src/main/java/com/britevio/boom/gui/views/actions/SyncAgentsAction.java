/*
 * Collects the approved, non-external agents the user may modify from a mixed tree or list
 * selection, and sends them one server sync order. Plain agent cards are taken directly, group
 * leaves only when typed agt and wrapping an AgentCard, and group nodes through all their agt
 * descendants. run asks for confirmation in a list dialog and schedules the order only on OK.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.shared.BM;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Sends a Agent Sync order to the selected agents, it
 * supports selecting Agens in the Groups view (Last/Parent) 
 * and also in all Agents view
 */
public class SyncAgentsAction extends Action {
	
	/**
	 * A set, so an agent reached both directly and through a selected group is counted once.
	 */
	Set<AgentCard> m_selectedAgents = new HashSet<AgentCard>();
	
	/**
	 * Creates a sync agent order action for the selected 
	 * Agents and prepares the action
	 * @param sel
	 */
	public SyncAgentsAction(StructuredSelection sel){
		setText("Trigger Agent Synchronization");
		
		// Each branch ends with continue, so a leaf never also reaches the group branch below.
		for(Iterator it = sel.iterator(); it.hasNext(); ){
			Object obj = it.next();
			
			if(obj instanceof AgentCard){
				AgentCard ac = (AgentCard)obj;
				if(isPermitted(ac))
					m_selectedAgents.add(ac);
				continue;
			}
			
			if(obj instanceof GroupTreeObjectLast){
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
				if(! "agt".equals(gtol.getType()))
					continue;
				
				if(! (gtol.getTreeObject() instanceof AgentCard))
					continue;
				
				AgentCard agentCard = (AgentCard)gtol.getTreeObject();
				if(isPermitted(agentCard))
					m_selectedAgents.add(agentCard);
				continue;
			}
			
			if(obj instanceof GroupTreeObject){
				GroupTreeObject gto = (GroupTreeObject)obj;
				
				for(GroupTreeObject gtol : gto.findElementsByType("agt")){
					if(! (gtol.getTreeObject() instanceof AgentCard))
						continue;
					AgentCard ac = (AgentCard)gtol.getTreeObject();
					if(isPermitted(ac))
						m_selectedAgents.add(ac);
				}
				
			}
		}
		
		if(m_selectedAgents.size() == 0)
			setEnabled(false);
	}

	/**
	 * Null, external or unapproved agents are refused before the modify right is checked.
	 */
	private boolean isPermitted(AgentCard ac){
		if(ac == null) return false;
		if(! ac.isExternal() && ac.isApproved() && Repository.getInstance().isPermittedAgentModify(ac.getAgentID())) return true;
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run(){		
		String t_header = "   Synchronize Agent";
		String t_hint = "Do you want to synchronize the following Agent:";
		String t_footer = "1 Agent to upgrade!";
		String t_noElements = "No Agents to upgrade";
		
		if(m_selectedAgents.size() > 1){
			t_header = "   Synchronize Agents";
			t_hint = "Do you want to synchronize the following Agents:";
			t_footer = m_selectedAgents.size() + " Agents to upgrade!";
		}
		
		// A temporary child shell parents the modal dialog; finally disposes it even when open
		// throws.
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(
				parentShell,
				t_header,
				t_hint,
				t_footer,
				true,
				"Trigger Sync",
				new ArrayList<AgentCard>(m_selectedAgents),
				t_noElements,
				ShowMessageDialog.TYPE_LIST_WITH_IMAGES);
						
		md.setBlockOnOpen(true);
		try {
			md.open();
		} finally {
			parentShell.dispose();
		}
		
		
		if (md.getReturnCode()== Window.OK){
			
			// The command is @@SYNC_AGTS followed by a space before each agent ID, e.g. agents a1
			// and a2 give "@@SYNC_AGTS a1 a2".
			StringBuilder sb = new StringBuilder();
			
			for(AgentCard ac : m_selectedAgents)
				sb.append(' ').append(ac.getAgentID());
			
			ScRemoteActionServer sc = new ScRemoteActionServer(
					Repository.getInstance(), 
					BM.DUMMY_UUID, 
					"@@SYNC_AGTS" + sb.toString(), 
					100);
			
			Repository.getJobManager().schedule(sc);
		}		
	}	

}
