/*
 * Applies a deploy or undeploy action to every agent related to the selected elements, after the
 * user confirms a list of those agents. m_elements and m_shell come from AssignToNodeAction. The
 * action string given at construction (DEPLOY, UNDEPLOY, DEPLOY_DELAYED or UNDEPLOY_DELAYED) picks
 * both the menu text and the server client that run builds. That client is scheduled on the
 * repository job manager rather than run in place.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScDeploy;
import com.britevio.ctrl.sc.in.ScDeployVirtual;
import com.britevio.ctrl.sc.in.ScUndeploy;
import com.britevio.ctrl.sc.in.ScUndeployDelayed;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;

public class RedeployAction extends AssignToNodeAction
{
	/**
	 * Passed as the agent argument to the immediate deploy and undeploy clients, while the delayed
	 * variants receive the joined agent IDs instead.
	 */
	public static final String AGENT = "REDEPLOY";
	public RedeployAction(TreeViewer treeViewer,String action)
	{
		super(treeViewer,action);
		m_action = action;
		// Only this constructor learns the view type; the other two set it to null, so they always
		// get the plain undeploy text.
		m_type = (String) treeViewer.getData(TREE_VIEWER_TYPE);
		setTitleAndID();
	}
	public RedeployAction(TableViewer tableViewer,String action)
	{
		super(tableViewer,action);
		m_type = null;
		m_action = action;
		setTitleAndID();
	}
	public RedeployAction(String polName, String polType, String action)
	{
		super(polName,polType,action);
		m_type = null;
		m_action = action;
		setTitleAndID();
	}
	protected void setTitleAndID()
	{
		if (m_action.equals("DEPLOY"))
		{
			setText("Re-Deploy to all");
			setId("redeploy all");
		}
		else if (m_action.equals("UNDEPLOY"))
		{
			// For the Packages view the undeploy entry gets its own text and id, but run still
			// picks the client by m_action alone.
			if (m_type != null && m_type.equals("Packages"))
			{
				setText("Mark as UnDeploy from all");
				setId("undeployfromallVirtual");
			}
			else
			{
				setText("UnDeploy from all");
				setId("undeployfromall");
			}
		}
		else if (m_action.equals("DEPLOY_DELAYED"))
		{
			setText("Enqueue ReDeployment to all");
			setId("Enqueueredeployall");
		}
		else if (m_action.equals("UNDEPLOY_DELAYED"))
		{
			setText("Enqueue UnDeployment from all");
			setId("Enqueueundeployfromall");
		}
	}
	@SuppressWarnings("unchecked")
	public void run()
	{
		ArrayList<String> al = new ArrayList<String>();
		List<String> agentIDs = new ArrayList<String>();
		List<ScDeploy.NameType> elements = new ArrayList<ScDeploy.NameType>();
		Map<AgentCard, Object> agents = new HashMap<AgentCard, Object>();
		if (m_elements.size() == 0)
		{
			return;
		}
		al.ensureCapacity(m_elements.size() * 2);
		for (int i = 0; i < m_elements.size(); i++)
		{
			GroupTreeObject gtol = m_elements.get(i);
			String type = gtol.getTreeObject().getType();
			// Elements without a type are logged and left out of both the element list and the
			// agent lookup.
			if (type == null)
			{
				RTLogger.print(5, "type is null for element" + gtol);
				continue;
			}
			al.add(type);
			al.add(gtol.getName());
			elements.add(new ScDeploy.NameType(gtol.getName(), type));
			Map<AgentCard, Object> related = Repository.getInstance()
					.getAllAssignments()
					.getAllRelatedAgents(gtol.getName(), type);
			if (related != null)
			{
				for (AgentCard ac : related.keySet())
				{
					// Agents the user may not modify are dropped, so they appear neither in the
					// dialog nor in the ID list. The map keeps one entry per agent, but agentIDs
					// gets an ID again each time an agent is related to another element.
					if (ac != null && Repository.getInstance().isPermittedAgentModify(ac))
					{
						agents.put(ac, related.get(ac));
						agentIDs.add(ac.getAgentID());
					}
				}
			}
		}
		// Every action starting with UNDEPLOY gets the Undeploy title; DEPLOY and DEPLOY_DELAYED
		// get Re-Deploy.
		String title = m_action.startsWith("UNDEPLOY") ? "Undeploy" : "Re-Deploy";
		ShowMessageDialog smd = new ShowMessageDialog(m_shell, title,
				getText() + "? \n\nRelated Agents:", "Total: " + agents.size()
						+ " Agents", true, "OK", new ArrayList<Object>(agents.keySet()),
				"No related Agents found");
		smd.setBlockOnOpen(true);
		int res = smd.open();
		// Only return code 0 goes on; any other result leaves without sending anything.
		if (res != 0)
		{
			return;
		}
		// With no related agents nothing is sent, even after confirmation.
		if (agents.size() > 0)
		{
			ServerClient sc1 = null;
			// List.toString gives e.g. [a1, a2]; the regex strips brackets and braces, leaving a1,
			// a2 for the delayed clients.
			String agentIDsAsString = agentIDs.toString().replaceAll("[\\[{}\\]]",
					"");
			if (m_action.equals("DEPLOY"))
			{
				sc1 = new ScDeploy(Repository.getInstance(), AGENT,
						elements.toArray(new ScDeploy.NameType[0]));
			}
			else if (m_action.equals("UNDEPLOY"))
			{
				sc1 = new ScUndeploy(Repository.getInstance(), AGENT,
						elements.toArray(new ScDeploy.NameType[0]));
			}
			else if (m_action.equals("DEPLOY_DELAYED"))
			{
				sc1 = new ScDeployVirtual(Repository.getInstance(), agentIDsAsString,
						elements.toArray(new ScDeploy.NameType[0]));
			}
			else if (m_action.equals("UNDEPLOY_DELAYED"))
			{
				sc1 = new ScUndeployDelayed(Repository.getInstance(), agentIDsAsString,
						elements.toArray(new ScDeploy.NameType[0]));
			}
			// Stays null for an unknown action.
			if (sc1 != null)
			{
				Repository.getJobManager().schedule(sc1);
			}
		}
	}
}
