package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Triggers the Deployments of the selected agents.
 * 
 * m_selectedAgents is the main list of agents for which Deployment
 * of their Assignments will be triggered.
 */
public class TriggerDeploymentAction extends Action {

	private List<String> m_selectedAgents = null;
	private List<GroupTreeObject> m_parentList = null;
	private List<GroupTreeObject> m_selectedGTOs = null;
	
	/**
	 * Creates a Deployment Action targeting the specified viewer.
	 * 
	 * If the user doesn't have the necessary rights or the viewer
	 * is null, the action will be disabled.
	 * 
	 * @param viewer
	 *            the viewer on which the action will be executed.
	 */
	public TriggerDeploymentAction(TreeViewer viewer) {
		super("TriggerDeploymentAction");
		setId("TriggerDeploymentAction");
		
		setText("Trigger Deployments");
		
		
		// Needs rights of at least 3 on items 1002 and 1007, plus a viewer. Otherwise the action
		// is disabled and the lists stay null, which run checks for.
		if(Repository.getInstance().getRights(UserRight.RIGHT_NODES) < UserRight.OWNER
		   ||
		   Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER
		   ||
		   viewer == null
		   ){
			setEnabled(false);
			return;
		}
		else{
			m_selectedAgents = new ArrayList<String>();
			m_parentList = new ArrayList<GroupTreeObject>();
			m_selectedGTOs = new ArrayList<GroupTreeObject>();
			
			// Creating the list for this action
			StructuredSelection sel = (StructuredSelection) viewer.getSelection();

			
			for (Iterator it = sel.iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof GroupTreeObjectLast) {
					GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) o;
					// Only a leaf whose tree object wraps an AgentCard adds an agent.
					Object leaf = gtoLast.getTreeObject().getObject();
					if (leaf instanceof AgentCard)
						m_selectedAgents.add(((AgentCard) leaf).getAgentID());
					// Records the groups of individually selected leaves for the group expansion
					// below.
					if(!m_parentList.contains(gtoLast.getParent()))
						m_parentList.add(gtoLast.getParent());
				} else if(o instanceof GroupTreeObject) {
					m_selectedGTOs.add((GroupTreeObject)o);
				} 
				
			}
			
			// A selected group adds its direct leaf agents only if none of its leaves were picked
			// one by one. Picking some agents of a group therefore limits the result to those
			// agents.
			for(int i = 0; i < m_selectedGTOs.size(); i++){
				GroupTreeObject gto = m_selectedGTOs.get(i);
				
				// add all children of this parent if it's not in m_parentList
				if(! m_parentList.contains(gto)){
					List<GroupTreeObject> list = gto.getElements();
					
					for(int j = 0; j < list.size(); j++){
						GroupTreeObject element = list.get(j);
						if(element instanceof GroupTreeObjectLast){
							GroupTreeObjectLast gtol = (GroupTreeObjectLast)element;
							Object leafObj = gtol.getTreeObject().getObject();
							if (leafObj instanceof AgentCard)
								m_selectedAgents.add(((AgentCard) leafObj).getAgentID());
						}
					}
				}				
			}
		}
	}
	
	/**
	 * Creates Trigger Deployment action from the selected list of 
	 * agents. If the list is null or empty, the action will be disabled.
	 * 
	 * @param agents
	 */
	public TriggerDeploymentAction(List<AgentCard> agents) {
		super("TriggerDeploymentAction");
		setId("TriggerDeploymentAction");
		
		// A null or empty list disables the action. Repeated agent IDs are dropped and the
		// first-seen order is kept.
		if(agents == null || agents.size() == 0){
			setEnabled(false);
			return;
		}else{
			m_selectedAgents = new ArrayList<String>();
			for(int i = 0; i < agents.size(); i++){
				AgentCard ac = agents.get(i);
				if(! m_selectedAgents.contains(ac.getAgentID()))
					m_selectedAgents.add(ac.getAgentID());
			}
		}
	}
	
	/**
	 * Creates TriggerDeploymentAction for the agents of the given assignments.
	 * 
	 * If the collection is null or empty, creates a disabled action.
	 * @param assignments
	 */
	public TriggerDeploymentAction(Object[] assignments) {
		super("TriggerDeploymentAction");
		setId("TriggerDeploymentAction");
		
		setText("Trigger All Deployments");
		
		
		if(assignments == null || assignments.length == 0){
			setEnabled(false);
			return;
		}else{
			m_selectedAgents = new ArrayList<String>();
			for(int i = 0; i < assignments.length; i++){
				// Every element must be an Assignment, or the cast throws.
				Assignment asn = (Assignment)assignments[i];
				if(! m_selectedAgents.contains(asn.getAgentID()))
					m_selectedAgents.add(asn.getAgentID());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run(){
		// The list is null when a constructor disabled the action early.
		if ( ! isEnabled() || m_selectedAgents == null || m_selectedAgents.size() == 0) return;
		
		boolean doDeploy = true;
		
		// ask for confirmation when many agents are affected
		if(m_selectedAgents.size() >= 10){
			ShowSimpleDialog dialog = new ShowSimpleDialog(
					Display.getCurrent().getActiveShell(),
					"Deployment",
					"Do you want to Trigger Deployments for " + m_selectedAgents.size() + " Agents?",
					"YES",
					"NO"
				);
			
			// Only the first button, "YES" (return 0), proceeds. Any other result, such as closing
			// the dialog, cancels.
			int res = dialog.open();
			if (res != 0) doDeploy = false; 
		}
		
		if(doDeploy){ 
			RTLogger.print(5, "trigger deployments for " + m_selectedAgents);
			ServerClient sc = ServerClient.triggerDelayedDeployments(m_selectedAgents.toArray(new String[0])); 
			Repository.getJobManager().schedule(sc);
		}
	}
}
