/*
 * Builds an "Undeploy All" action from one of three sources: a tree selection, a single agent id,
 * or a collection of agent ids. Each source is turned into parallel lists of permitted agent ids
 * and their cards. The ids come from the tree selection or the collection when run() is called,
 * and from the single id in its constructor. run() asks the user to confirm in a list dialog and
 * then schedules one ScUndeployAll job for all gathered ids. Any constructor given empty or null
 * input disables the action.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.ctrl.sc.in.ScUndeployAll;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UndeployFromAll extends Action{
	
	/**
	 * Ids sent to the server and counted in the dialog footer; duplicates are skipped when filling
	 * it.
	 */
	private List<String> agentNames = new ArrayList<String>();
	/**
	 * Cards shown in the dialog; may be shorter than agentNames when the repository has no card
	 * for an id.
	 */
	private List<AgentCard> agentCards = new ArrayList<AgentCard>();
	private StructuredSelection ssel = null;	
	private Collection<String> agentIds = null;
	
	public UndeployFromAll(StructuredSelection ssel){
		setText("Undeploy All");
		if(ssel == null || ssel.isEmpty()){
			setEnabled(false);
			return;
		}
		this.ssel = ssel;
	}
	
	public UndeployFromAll(String agentid){
		setText("Undeploy All");
		// The permission check happens here, up front, so run() can use agentNames directly
		// without filtering again.
		if(agentid == null || agentid.equals("") ||
				!Repository.getInstance().isPermittedAgentModify(agentid)){
			setEnabled(false);
			return;
		}
		agentNames.add(agentid);
		AgentCard ac = Repository.getInstance().getAgentCard(agentid);
		if(ac != null){
			agentCards.add(ac);
		}
	}
	
	public UndeployFromAll(Collection<String> agentIDs){
		setText("Undeploy All");
		if(agentIDs == null || agentIDs.isEmpty()){
			setEnabled(false);
			return;
		}
		agentIds = agentIDs;
	}
	
	public void run(){
		
		// Only one constructor sets its source, so at most one branch applies: selection first,
		// then the single id, then the id collection.
		if(ssel != null){
			collectAgentIds(ssel);
			if(agentNames.isEmpty()){
				MessageDialog.openInformation(
						Display.getCurrent().getActiveShell(),
						"Undeploy All", 
						"No Agents are selected or you have not enough rights to performe this action!");
				return;
			}
			undeployAll();
		}
		else
		if(!agentNames.isEmpty()){
			undeployAll();
		}
		else
		if(agentIds != null){
			collectAgentIds(agentIds);
			if(agentNames.isEmpty()){
				MessageDialog.openInformation(
						Display.getCurrent().getActiveShell(),
						"Undeploy All", 
						"No Agents are selected or you have not enough rights to performe this action!");
				return;
			}
			undeployAll();
		}
		
	}
	
	/**
	 * The job is scheduled only when the dialog returns the confirm code; cancelling or closing
	 * sends nothing.
	 */
	private void undeployAll() {
		boolean doUndeploy = openUndeployAllDialog();

		if (doUndeploy) {
			ScUndeployAll sc = new ScUndeployAll(Repository.getInstance(), agentNames);
			JobManager.getInstance().schedule(sc);
		}
	}
	
	/**
	 * Accepts leaf nodes directly and expands group nodes into all their leaves, so selecting a
	 * group undeploys every permitted agent beneath it. Each leaf's tree object must hold an
	 * AgentCard, because it is cast without a check.
	 */
	public void collectAgentIds(StructuredSelection ssel){
		for(Iterator it = ssel.iterator(); it.hasNext();){
			Object o = it.next();
			if(o instanceof GroupTreeObjectLast){
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
				AgentCard ac = (AgentCard)gtol.getTreeObject().getObject();
				if( !Repository.getInstance().isPermittedAgentModify(ac.getID()) ) continue;
				// This contains() check stops an agent from being added twice when it is selected
				// both directly and through its group.
				if( agentNames.contains(ac.getID()) ) continue;
				agentNames.add(ac.getID());
				agentCards.add(ac);
			}
			else
			if(o instanceof GroupTreeObject){
				GroupTreeObject nodeGTO = (GroupTreeObject)o;
				List<GroupTreeObjectLast> allGtols = nodeGTO.getAllGTOLs();
				for(GroupTreeObject gto: allGtols){
					if(gto == null) continue;
					if(gto instanceof com.britevio.shared.utils.GroupTreeObjectLast){
						GroupTreeObjectLast gtol = (GroupTreeObjectLast)gto;
						AgentCard ac = (AgentCard)gtol.getTreeObject().getObject();
						if( !Repository.getInstance().isPermittedAgentModify(ac.getID()) ) continue;
						if( agentNames.contains(ac.getID()) ) continue;
						agentNames.add(ac.getID());
						agentCards.add(ac);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps only ids the user may modify and that are not already listed; an id with no card still
	 * counts in agentNames.
	 */
	public void collectAgentIds(Collection<String> agentIds){
		for(String agentId: agentIds){
			if( !Repository.getInstance().isPermittedAgentModify(agentId) ) continue;
			if( agentNames.contains(agentId) ) continue;
			agentNames.add(agentId);
			AgentCard ac = Repository.getInstance().getAgentCard(agentId);
			if(ac != null){
				agentCards.add(ac);
			}
		}
	}
	
	public boolean openUndeployAllDialog(){
		String title = " Undeploy All";
		String header = "Do you want to undeploy all elements from the following agents: ";
		// The footer counts ids rather than cards, e.g. 3 permitted ids of which 1 has no card
		// shows "3 agents are selected!" over a list of 2.
		String footer = agentNames.size() + " agents are selected!"; 
		String noElementsText = "No agents are selected!";
		
		// A temporary child shell parents the dialog; the finally block disposes it even if open()
		// throws.
		Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(
				parentShell,
				title,
				header,
				footer,
				true,
				"Undeploy All",
				
				agentCards,
				noElementsText,
				ShowMessageDialog.TYPE_LIST_WITH_IMAGES);
		
		md.setBlockOnOpen(true);
		try {
			md.open();
		} finally {
			parentShell.dispose();
		}
		
		if(md.getReturnCode() == 0/*confirmed with Undeploy All*/){
			return true;
		}
		
		return false;
	}
}
