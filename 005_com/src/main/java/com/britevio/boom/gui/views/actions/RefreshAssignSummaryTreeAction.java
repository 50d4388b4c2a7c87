/*
 * Refreshes the assignment summary by starting the repository's assignment server client, passing
 * 0L and the repository itself, from a Refresh All action.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;

import org.eclipse.jface.action.Action;

public class RefreshAssignSummaryTreeAction extends Action
{

	public RefreshAssignSummaryTreeAction()
	{
		super("Refresh");
		setText("Refresh All");
		setId("Refresh");
		setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
	}

	public void run()
	{
		Repository.getInstance().getAllAssignments().startServerClient(
				0L,
				Repository.getInstance());
	}
}
