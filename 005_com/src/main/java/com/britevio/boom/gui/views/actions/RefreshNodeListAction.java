/*
 * Reloads the node tree by scheduling three server jobs: the node group XML, the agent cards and
 * the agent CM labels. Each job gets the repository as post-processor, so the repository handles
 * every result.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.in.ScGetAgentCMLabels;
import com.britevio.ctrl.sc.in.ScGetAgentCards;
import com.britevio.ctrl.sc.in.ScGetNodeGroupXml;

import org.eclipse.jface.action.Action;

public class RefreshNodeListAction extends Action
{
	
	public RefreshNodeListAction()
	{
		super("Refresh Node List");
		setText("Refresh Tree");
		setId("RefreshNodeList");
		setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
	}
	
	public void run()
	{
		ScGetNodeGroupXml scGetNg = 
			new ScGetNodeGroupXml(Repository.getInstance(),
					Repository.getUserTmpDirectory());
		scGetNg.addCmdPostProcess(Repository.getInstance());
		Repository.getJobManager().schedule(scGetNg);
		
		// The last refresh time is reset after the node group request is scheduled and before the
		// agent requests.
		GuiClient.getInstance().resetLastRefreshTime();
		
		ScGetAgentCards scga = new ScGetAgentCards(Repository.getInstance(),AgentCard.class);
		scga.addCmdPostProcess(Repository.getInstance());
		Repository.getJobManager().schedule(scga);

		ScGetAgentCMLabels scgetAgentCMLabels = new ScGetAgentCMLabels(Repository.getInstance());
		scgetAgentCMLabels.addCmdPostProcess(Repository.getInstance());
		Repository.getJobManager().schedule(scgetAgentCMLabels);
	}
}
