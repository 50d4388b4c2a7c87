/*
 * Schedules an upgrade job for a set of agents after the user confirms them in a list dialog. The
 * constructors turn a single agent card, a tree selection or a list of cards into
 * m_selectedAgents. They keep only agents that are approved, not external and modifiable by the
 * user. checkSelection then adjusts the label and disables the action for an empty or oversized
 * set. run resolves the IDs back to agent cards for the dialog and, on confirmation, schedules one
 * job carrying all IDs.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.ctrl.sc.in.ScJobRedeployAgents;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RedeployAgentAction extends Action
{
	GroupTreeObjectLast m_gtol = null;
	TreeViewer m_tv = null;
	List<String> m_selectedAgents = null;
	/**
	 * Upper bound on agents per upgrade; a selection of 1001 or more agents disables the action.
	 */
	private static int MAX = 1000;
	
	public RedeployAgentAction(TreeViewer viewer, AgentCard ac)
	{
		super("UpgradeAgentAction");
		this.setId("upgradeagentaction");
		this.setText("Upgrade Agent");
		m_tv = viewer;
		
		m_selectedAgents = new ArrayList<String>();
		
		// A viewer takes priority over the card, which is used only when no viewer is given. A
		// card that fails the checks leaves the list empty and so disables the action.
		if(viewer == null && ac != null && isUpgradeAllowed(ac))
			m_selectedAgents.add(ac.getAgentID());
		else if (viewer != null)
			m_selectedAgents = collectSelectedAgent();
			
		checkSelection();		
	}
	
	public RedeployAgentAction(List<AgentCard> agentCardList)
	{
		super("UpgradeAgentAction");
		this.setId("upgradeagentaction");
		this.setText("Upgrade Agent");
			
		m_selectedAgents = new ArrayList<String>(agentCardList.size());
		
		for(int i = 0; i < agentCardList.size(); i++)
		{
			AgentCard ac = agentCardList.get(i);
			if(isUpgradeAllowed(ac))
				m_selectedAgents.add(ac.getAgentID());
		}
		
		checkSelection();
	}
			
	/**
	 * Null cards are rejected, so callers can pass repository lookup results without checking them
	 * first.
	 */
	private boolean isUpgradeAllowed(AgentCard ac)
	{
		if(ac != null)
			if (	ac.isApproved()
				&&	!ac.isExternal()
				&&	Repository.getInstance().isPermittedAgentModify(ac.getAgentID())
				)
					return true;
		return false;
	}
	
	private void checkSelection()
	{
		// This method only ever disables the action, never enables it.
		if( m_selectedAgents.size() > 1)
			this.setText("Upgrade Agents");
		
		if( m_selectedAgents.size() == 0 || m_selectedAgents.size() > MAX)
			this.setEnabled(false);
	
	}
	
	@SuppressWarnings("unchecked")
	public void run()
	{
		// run re-checks enablement and the list, so a direct call on a disabled or empty action
		// does nothing.
		if(isEnabled() == false
		|| m_selectedAgents == null
		|| m_selectedAgents.size() == 0
		)
			return;
		
		List<AgentCard> selAgentCards = new ArrayList<AgentCard>();
		
		// IDs keeps the selection order and is what the job receives; the cards are used only for
		// display.
		String[] IDs = new String[m_selectedAgents.size()];
		
		for (int i = 0; i < m_selectedAgents.size(); i++)
		{
			String agentID = m_selectedAgents.get(i);
			RTLogger.print(5,"upgrade " + agentID);
			IDs[i] = agentID;
			selAgentCards.add(Repository.getInstance().getAgentCard(agentID));
		}
				
		// a nice prompt ...
		String title = "   Upgrade Agent";
		String header= "Do you want to upgrade the following Agent:";
		String footer= "1 Agent to upgrade!";
		String noElementText= "No Agents to upgrade";
		if (m_selectedAgents.size() > 1)
		{
			title = "   Upgrade Agents";
			header= "Do you want to upgrade the following Agents:";
			footer= m_selectedAgents.size() + " Agents to upgrade!";
		}
		
		// A temporary child shell parents the dialog and is disposed in finally, even if open
		// throws.
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(
				parentShell,
				title,
				header,
				footer,
				true,
				"Upgrade",
				(List<Object>)(List<?>)selAgentCards,
				noElementText,
				ShowMessageDialog.TYPE_LIST_WITH_IMAGES);
		md.setBlockOnOpen(true);
		try
		{
			md.open();
		}
		finally
		{
			parentShell.dispose();
		}
		
		// Only return code 0 schedules the job; any other code drops the request.
		if (md.getReturnCode() == 0)
		{
			ScJobRedeployAgents sc = new ScJobRedeployAgents(Repository.getInstance(),IDs);
			Repository.getJobManager().schedule(sc);
		}
	}

	/**
	 * Turns the tree selection into agent IDs. Selected leaves count directly, through their card
	 * or a lookup by linked path, and selected groups are expanded into all their leaves
	 * afterwards. A group recorded in parentList is not expanded, so for it only the individually
	 * picked agents count. The HashSet removes duplicates, so the returned order is unspecified.
	 */
	public List<String> collectSelectedAgent()
	{
		Set<String> selectedAgents = new HashSet<String>();

		Set<GroupTreeObject> parentList = new HashSet<GroupTreeObject>();
		Set<GroupTreeObject> selectedGTOs = new HashSet<GroupTreeObject>();
		
		// collect selected agents directly; selected groups are expanded afterwards
		StructuredSelection sel = (StructuredSelection)m_tv.getSelection();
		for(Iterator it = sel.iterator(); it.hasNext();)
		{
			Object o = it.next();
			if (o instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) o;
				// When the leaf carries no card, the agent is looked up in the repository by its
				// linked path.
				AgentCard ac = (AgentCard) gtoLast.getTreeObject().getObject();
				if (ac == null) ac = Repository.getInstance().getAgentCard(gtoLast.getLinkedPath());

				if(isUpgradeAllowed(ac))
				{
					selectedAgents.add(ac.getAgentID());
					
					// if parent wasn't selected, we have to investigate later ...
					if (!selectedGTOs.contains(gtoLast.getParent())) parentList.add(gtoLast.getParent());
				}
			}
			else if (o instanceof GroupTreeObject )
			{
				
				selectedGTOs.add((GroupTreeObject) o);
			}
		}
		
		// all parents collected!
		for(GroupTreeObject gto: selectedGTOs)
		{
			if(parentList.contains(gto)) continue;
			
			List<GroupTreeObjectLast> list = gto.getAllGTOLs();
			for(GroupTreeObjectLast gtol: list)
			{
				// During expansion, leaves whose object is not an AgentCard are skipped.
				Object obj = gtol.getTreeObject().getObject();
				if(obj instanceof AgentCard)
				{
					AgentCard ac = (AgentCard)obj;
					if (isUpgradeAllowed(ac)) selectedAgents.add(ac.getAgentID());
				}
			}
		}
		
		return new ArrayList<String>(selectedAgents);
	}
}
