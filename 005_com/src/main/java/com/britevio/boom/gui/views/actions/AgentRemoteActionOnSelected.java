/*
 * Runs a remote action on agents picked in a table, in a tree or through one forwarded event. Each
 * constructor stores one source, and sometimes a preset action, and decides once from user rights
 * and the selection at that moment whether the action is enabled. run reads the source again
 * through collectSelectedAgents, which fills selectedAgents via checkAndCollect. It then gets an
 * action either from a SelectActionDialog or from the preset, and finds the action's group in the
 * repository's action tree to read the user's rights. Finally it opens a RemoteActionDialog,
 * filtered to the collected agents when the action is not a server action.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.RemoteActionDialog;
import com.britevio.boom.gui.dialogs.SelectActionDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.ActionTreeFilter;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

public class AgentRemoteActionOnSelected extends Action {
	protected Shell m_parentShell=null;
	protected TreeViewer m_treeViewer=null;
	protected TableViewer m_tableViewer=null;
	protected SEvent m_se=null;
	protected StructuredSelection m_ssel=null;
	protected com.britevio.shared.Action m_action=null;
	
	/**
	 * Agents gathered for the current run; collectSelectedAgents clears and refills it on every
	 * call, and checkAndCollect keeps out duplicates by checking contains first.
	 */
	protected List<AgentCard> selectedAgents = new ArrayList<AgentCard>();
	/**
	 * Filter handed to SelectActionDialog; it stays null for the preset-action constructors, which
	 * never open that dialog because m_action is already set.
	 */
	private String ACTION_TREE_FILTER=null;
	private String m_title=null;
	/**
	 * Passed on to RemoteActionDialog; true for the event and preset-action constructors, false
	 * for the plain tree and table constructors.
	 */
	private boolean m_activateSupportedVars=false;
	
	/**
	 * Leaves every source null, so run collects no agents and shows the no-agent message unless a
	 * subclass fills the fields.
	 */
	protected AgentRemoteActionOnSelected(){
		super("Run Action on selected ...");
	}
	
	public AgentRemoteActionOnSelected(Shell parentShell, TreeViewer tv) {
		super("Run Action on selected...");
		setId("com.britevio.boom.gui.remoteAction");
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
		m_parentShell=parentShell;
		m_treeViewer=tv;
		ACTION_TREE_FILTER=ActionTreeFilter.DISPLAY_AGENT_ACTIONS;
		m_title=" Select Agent Action";
		// Enabled only with at least GUEST action rights, a shell, a viewer and a non-empty
		// selection. This is checked once here, so later selection changes do not re-enable or
		// disable it, while run still reads the current selection.
		if ( (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)>=UserRight.GUEST) && // rights 
			 (m_parentShell!=null) &&
			 (m_treeViewer!=null) &&
			 (!m_treeViewer.getSelection().isEmpty())){ // only if at least one entry is selected
			// enable
		}
		else{
			// disable 
			this.setEnabled(false);
		}
	}

	/**
	 * Same rules as the tree constructor, applied to a table whose rows may be agent cards or
	 * events.
	 */
	public AgentRemoteActionOnSelected(Shell parentShell, TableViewer tv) {
		super("Run Action on selected...");
		setId("com.britevio.boom.gui.remoteAction");
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
		m_parentShell=parentShell;
		m_tableViewer=tv;
		ACTION_TREE_FILTER=ActionTreeFilter.DISPLAY_AGENT_ACTIONS;
		m_title=" Select Agent Action";
		if ( (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)>=UserRight.GUEST) && // rights 
			 (m_parentShell!=null) &&
			 (m_tableViewer!=null) &&
			 (!m_tableViewer.getSelection().isEmpty())){ // only if at least one entry is selected
			// enable
		}
		else{
			// disable 
			this.setEnabled(false);
		}
	}
	
	public AgentRemoteActionOnSelected(Shell parentShell, int selCount, SEvent se) {
		super("Run Action on related Agents...");
		setId("com.britevio.boom.gui.remoteAction"); 
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
		m_parentShell=parentShell;
		m_se=se;
		ACTION_TREE_FILTER=ActionTreeFilter.DISPLAY_ALL_ACTIONS;
		m_title=" Select Action";
		m_activateSupportedVars=true;
		// Needs GUEST rights on both actions and nodes, exactly one selected row and a forwarded
		// event. The SEventFwd check is what makes the cast in collectSelectedAgents hold, since
		// run returns early when the action is disabled.
		if ( (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)>=UserRight.GUEST) && // rights
			 (Repository.getInstance().getRights(UserRight.RIGHT_NODES)>=UserRight.GUEST) && // rights 
			 (m_parentShell!=null) &&
			 (selCount==1) &&  	// exactly one entry is selected
			 (m_se!=null) &&
			 (m_se instanceof SEventFwd)){ 	   // only forwarded events carry an agent
			// enable
		}
		else{
			// disable 
			this.setEnabled(false);
		}
	}

	/**
	 * Like the selection-count variant, but without the node-rights and single-selection checks.
	 */
	public AgentRemoteActionOnSelected(Shell parentShell, SEvent se) {
		super("Run Action on selected ...");
		setId("com.britevio.boom.gui.remoteAction");
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
		m_parentShell=parentShell;
		m_se=se;
		ACTION_TREE_FILTER=ActionTreeFilter.DISPLAY_ALL_ACTIONS;
		m_title=" Select Action";
		m_activateSupportedVars=true;
		if ( (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)>=UserRight.GUEST) && // rights
			 (m_parentShell!=null) &&
			 (m_se!=null) &&
			 (m_se instanceof SEventFwd)){ // only forwarded events carry an agent
			// enable
		}
		else{
			// disable 
			this.setEnabled(false);
		}
	}

	/**
	 * Preset-action variant: run skips the action selection dialog and only looks up the group of
	 * the given action.
	 */
	public AgentRemoteActionOnSelected(Shell parentShell, com.britevio.shared.Action action, TreeViewer treeViewer) {
		super("Run Action on selected...");
		setId("com.britevio.boom.gui.remoteAction");
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
		m_parentShell=parentShell;
		m_action=action;
		m_treeViewer=treeViewer;
		m_activateSupportedVars=true;
		if ( (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)>=UserRight.GUEST) && // rights 
			 (m_parentShell!=null) &&
			 (m_action!=null) &&
			 (m_treeViewer!=null) &&
			 (!m_treeViewer.getSelection().isEmpty())){ // only if at least one entry is selected
			// enable
		}
		else{
			// disable 
			this.setEnabled(false);
		}
	}


	public AgentRemoteActionOnSelected(Shell parentShell, com.britevio.shared.Action action, TableViewer tableViewer) {
		super("Run Action on selected...");
		setId("com.britevio.boom.gui.remoteAction");
		setActionDefinitionId("com.britevio.boom.gui.remoteAction");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
		m_parentShell=parentShell;
		m_action=action;
		m_tableViewer=tableViewer;
		m_activateSupportedVars=true;
		if ( (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS)>=UserRight.GUEST) && // rights 
			 (m_parentShell!=null) &&
			 (m_action!=null) &&
			 (m_tableViewer!=null) &&
			 (!m_tableViewer.getSelection().isEmpty())){ // only if at least one entry is selected
			// enable
		}
		else{
			// disable 
			this.setEnabled(false);
		}
	}


	
	/**
	 * this method will be called, when the action will be executed; 
	 * it opens an RemoteActionDialog, where all action details can be 
	 * specified and the execution will be running
	 */
	@Override
	public void run(){
		 if(!this.isEnabled())return;
		 // get selections  
		collectSelectedAgents();
		
		// Reached when nothing passed checkAndCollect, for example when only server events or
		// unapproved agents were selected.
		if(selectedAgents.size()==0){
			new ShowMessageBox("Run Action on selected ...", "No runable Agent selected!",
					2);
			return;
		}

		// if no predefined Action was submitted ...
		String actionGrpName=null;
		
		// A result of 0 from open is taken as confirmation; any other result leaves m_action null
		// and nothing more happens. A chosen action stays in m_action, so a later run of the same
		// instance goes to the group lookup instead of the dialog.
		if(m_action==null){
			SelectActionDialog dialog = 
				new SelectActionDialog(m_parentShell,m_title,ACTION_TREE_FILTER);
			int value=dialog.open();
			if(value==0){
				m_action=dialog.getAction();
				actionGrpName=dialog.getActionGrpName();
			}
		}
		else{
			// if Action was submitted, the grpName must also be looked up ...
			if(actionGrpName==null){
				// Walks every leaf of the action tree and takes the parent group name of the first
				// leaf whose action has the same m_ID. If none matches, actionGrpName stays null
				// and no dialog opens.
				GroupTreeObject actionRoot = Repository.getInstance().getActionTree();
				Iterator<GroupTreeObjectLast> it = actionRoot.getAllGTOLs().iterator();
				while(it.hasNext()){
				   GroupTreeObjectLast gtol = it.next();
				   Object o = gtol.getTreeObject().getObject();
				   if(o instanceof com.britevio.shared.Action){
					   com.britevio.shared.Action action = (com.britevio.shared.Action)o;
					   if(m_action.m_ID.equals(action.m_ID)){
						   // the involved ActionGroup is found ...
						   actionGrpName=gtol.getParent().getName();
						   break;
					   }
				   }
				}
			}
		}
		
		// Both are required because the group name is what the user's rights for this action are
		// read from.
		if(m_action!=null && actionGrpName!=null){
			// first check, if such action dialog is already opened?  
			Shell s = ManageDialogAction.isActionDialogOpen(m_action.m_ID);
		    if(s!=null)
		    	// action dialog is already opened ...
		    	s.setActive();
		    else{
				// create RemoteActionDialog ...
				int rights = Repository.getInstance().getRights(actionGrpName);
				RemoteActionDialog rad = new RemoteActionDialog (
						"Run: "+m_action.m_label, m_action, true, rights,
						m_activateSupportedVars); 
				// Only agent actions get filters: for agents with comparable names web1 and db2,
				// the filter list is [web1, db2] and the search text is "[web1][db2]".
				if (!m_action.m_serverAction){
					// an "Agent" task is scheduled ...
					StringBuffer searchText = new StringBuffer();
					List<String> filerList = new ArrayList<String>();  
					for (int i = 0; i < selectedAgents.size(); i++) {
						AgentCard ac = selectedAgents.get(i);
						if(ac!=null) {
							filerList.add(ac.getComparableName());
							searchText.append("[").append(ac.getComparableName()).append("]");
						}
					}
					rad.setFilters(filerList, searchText.toString());
				}
				rad.open();
			}
		}
	}

	
	 /**
	  * Sources are tried in a fixed order (table, then tree, then event), and only the first
	  * non-null one is read; an empty selection leaves selectedAgents empty.
	  */
	 public void collectSelectedAgents(){
		 selectedAgents.clear();
		 if(m_tableViewer!=null){
			  StructuredSelection ssel=(StructuredSelection)m_tableViewer.getSelection();
			  if (!ssel.isEmpty()) {
				  Iterator<?> it = ssel.iterator();
				  while(it.hasNext()){
					    Object o=it.next();
					    if(o instanceof AgentCard){
					    	checkAndCollect((AgentCard)o);
					    }
					    else if(o instanceof SEvent){
					    	SEvent se= (SEvent)o;	
					    	// Events whose source is BOOM_SERVER are skipped; for forwarded
					    	// events, getT1 gives the agent ID, which the repository resolves to a
					    	// card.
					    	if(se.getSource().equals("BOOM_SERVER"))continue;
					    	if(se instanceof SEventFwd){
					    		String agentID = ((SEventFwd)se).getT1();
					    		AgentCard ac = Repository.getInstance().getAgentCard(agentID);
					    		checkAndCollect(ac);
					    	}
					    }
				  }  
			  }
			  else
				  return;
		  }
		  else if(m_treeViewer!=null){
			  StructuredSelection ssel=(StructuredSelection)m_treeViewer.getSelection();
			  if(!ssel.isEmpty()) {
				  Iterator<?> it = ssel.iterator();
				  while(it.hasNext()){
					  // single Agent selected?
					  Object o=it.next();
					  // A leaf adds its own agent card, and a group node adds the cards of all
					  // leaves returned by getAllGTOLs. An exception while reading one entry skips
					  // only that entry.
					  if (o instanceof GroupTreeObjectLast) {
						  GroupTreeObjectLast gtol= (GroupTreeObjectLast) o;
						  try{
							  //a valid AgentCard object?
							  Object obj=gtol.getTreeObject().getObject();
							  if (obj!=null && obj instanceof AgentCard ) {
								  AgentCard ac=(AgentCard) obj;
								  checkAndCollect(ac);
							  }
						  }
						  catch(Exception e){
							  continue;
						  }
					  } 
					  // multiple Agents selected?
					  else if (o instanceof GroupTreeObject) {
						  GroupTreeObject gto= (GroupTreeObject) o;
						  List<GroupTreeObjectLast> list= gto.getAllGTOLs();
						  for (int i = 0; i < list.size(); i++) {
							  GroupTreeObjectLast gtol= list.get(i);
							  try{
								  //a valid AgentCard object?
								  Object obj=gtol.getTreeObject().getObject();
								  if (obj!=null && obj instanceof AgentCard ) {
									  AgentCard ac=(AgentCard) obj;
									  checkAndCollect(ac);
								  }
							  }
							  catch(Exception e){
								  continue;
							  }
						  }
					  }  
				  }
			  }
			  else
				  return;
		  }
		  else if(m_se!=null){
			  // The cast holds because the constructors that set m_se leave the action enabled
			  // only for an SEventFwd; an empty or null agent ID shows the no-agent message
			  // instead.
			  String agentID = ((SEventFwd)m_se).getT1();
			  if(agentID!=null && agentID.length()>0){
				  AgentCard ac = Repository.getInstance().getAgentCard(agentID);
				  checkAndCollect(ac);
			  }
			  else
				  new ShowMessageBox("Run Action on selected ...", "No runable Agent selected!",
						2);
		  }

	 }
	 
	 /**
	  * Accepts a card only if it exists, is not external, is approved, has an OS name without
	  * "Connecting..." and is not already listed; any other card is dropped without notice.
	  */
	 private void checkAndCollect(AgentCard ac){
		 if (	(ac!=null) &&  // AC must exist ...
				(!ac.isExternal()) &&  // AC must not be external ...
				(ac.isApproved()) && // AC must be approved ...
				(!ac.getOSName().contains("Connecting...")) && // AC must be connected ...
				(!selectedAgents.contains(ac)) 
			){
			 selectedAgents.add(ac);	  
		  }
	 }

}
