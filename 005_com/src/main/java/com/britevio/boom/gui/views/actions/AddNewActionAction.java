/*
 * Creates a new, not yet submitted action inside an action group and opens it in the action
 * editor. The constructor creates the action object up front, so its ID can become part of the
 * action id, and disables itself unless the user has OWNER rights on actions and on the group, and
 * both viewer and group are given. run() adds a placeholder node, opens the editor, then refreshes
 * the tree while keeping the expanded nodes expanded.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;

public class AddNewActionAction extends Action
{
	private GroupTreeObject m_group = null;
	private com.britevio.shared.Action	m_action = null;
	private TreeViewer		m_treeViewer = null;

	public AddNewActionAction(TreeViewer tV,GroupTreeObject actionGroup)
	{
		super("AddNewActionAction");
		// A new action object is created per instance, so each instance of this menu action edits
		// its own action.
		m_action = com.britevio.shared.Action.getNew();
		this.setText("Add Action");
		this.setId("addAction_"+m_action.m_ID);
		m_group = actionGroup;
		m_treeViewer = tV;
		if(Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER ||
		   m_group==null || Repository.getInstance().getRights(m_group.getName()) != UserRight.OWNER    ||
		   tV==null) this.setEnabled(false);
		if(actionGroup==null) this.setEnabled(false);
		return;
	}

	@Override
	public void run()
	{
		// Checks again because run() can be called directly, bypassing the menu's enabled state.
		if(!this.isEnabled())return;
		try
		{
			GroupTreeObjectUnsubmitted gtolU = new GroupTreeObjectUnsubmitted(new TreeObject(m_action.m_label, BMUI.type_act, m_action),null,"IMAGE_ACTION");
			m_group.addElement(gtolU);
			// A failure in the editor is only logged, so the tree is still refreshed and the new
			// node stays in the group.
			try { ActionView.displayAction(m_action, m_group.getName(), m_group, gtolU,true); } catch (Throwable e) { RTLogger.print(5, "", e); }
	        java.lang.Object [] expanded = m_treeViewer.getExpandedElements();
	        m_treeViewer.refresh();
	        for(int index = 0; index < expanded.length; index++)
	        {
	        	m_treeViewer.setExpandedState(expanded[index], true);
	        }
		} 
		catch (RuntimeException e) { RTLogger.print(5, "", e); }
	}
}
