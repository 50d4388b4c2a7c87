/*
 * Asks the server to refresh node groups by scheduling a REFRESH_NODEGROUPS command as a job.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.Viewer;

public class RefreshNodeGroups extends Action
{
	public RefreshNodeGroups(Viewer viewer)
	{
		super();
		setText("Refresh Groups");
		setId("RefreshNodeGroups");
		setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
	}
	public void run()
	{
		// The nulls are cast so the call resolves to the String and String[] constructor.
		ServerClient sc = new ServerClient(
				"REFRESH_NODEGROUPS",
				(String)null,
				(String[])null);
		Repository.getJobManager().schedule(sc);
	}
}
