/*
 * Provides an action with the refresh icon labelled for agent card tabs; its run method does
 * nothing, so the action itself refreshes nothing.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;

import org.eclipse.jface.action.Action;

public class RefreshAgentCardTabs extends Action
{

	public RefreshAgentCardTabs()
	{
		super("RefreshAgentCardTab");
		setText("Refresh AgentCard Tab");
		setId("RefreshAgentCardTab");
		setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
	}

	public void run()
	{
		// does nothing
	}
}
