/*
 * Refreshes a tree view or runs a given server command. With a tree viewer it reloads all
 * assignments or all policies, depending on the viewer's type data. Without one it runs the stored
 * command, action and parameters through runInUIThread. On success it schedules a repository
 * refresh job on the UI job manager, built from the result.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GUIJob;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.log.RTLogger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class RefreshTreeAction extends Action
{
	String m_commandToProcess = null;
	String m_actionToProcess  = null;
	String[] m_params = null;
	private TreeViewer m_treeViewer = null;

	public RefreshTreeAction(TreeViewer treeViewer,String cmd,String action,String[] params)
	{
		super("Refresh Tree");
		setText("Refresh Tree");
		setId("Refresh Tree");
		setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
		m_treeViewer = treeViewer;
		m_commandToProcess = cmd;
		m_actionToProcess = action;
		m_params = params;
	}
	public void run()
	{
		// The stored command, action and parameters are ignored whenever a tree viewer is set.
		if (m_treeViewer != null)
		{ // Fetch all Assignments or all Policies
			if (m_treeViewer.getData(AssignmentListView.TREE_VIEWER_TYPE).equals(AssignmentListView.ASSIGNMENT_LIST))
			{
				Repository.getInstance().fetchAssignments(true);
			}
			else if (m_treeViewer.getData(PolicyListView.TREE_VIEWER_TYPE).equals(PolicyListView.POLICY_LIST))
			{
				Repository.getInstance().fetchPolicies(true);
			}
		}
		else
		{
			ServerClient sc = new ServerClient(m_commandToProcess,m_actionToProcess,m_params);
			sc.runInUIThread(null);
	
			if(sc.isSuccess())
			{
				RTLogger.print(5, "ACTION has done. Command:"+m_commandToProcess+" action:"+m_actionToProcess);
				// sc.isSuccess() is always true here, since this branch runs only on success.
				GUIJob job = GUIJob.getRepositoryRefresh(m_commandToProcess,sc.isSuccess(),sc.getResultObject());
				Repository.getUIJobManager().schedule(job);
			}
			else
			{
				// A failure is only logged; the user sees no message.
				RTLogger.print(5, "ACTION has failed. Command:"+m_commandToProcess+" action:"+m_actionToProcess);
			}
		}
	}
}
