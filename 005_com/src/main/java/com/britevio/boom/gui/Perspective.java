/*
 * Builds the starting layout of the workbench perspective. The editor area is hidden, and four
 * view folders are split out around it: a left column cut into top and bottom halves, plus two
 * folders stacked to its right. Each view is then placed into one folder with a wildcard
 * placeholder, its primary instance and its view-layout flags. The folders must exist before any
 * view is added. The bottom-left folder can only be made after "topLeft", because it is split off
 * that folder's id. Views in the large content folder can be closed, while every view in the three
 * side folders is fixed open.
 */
package com.britevio.boom.gui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		// The editor area id stays the anchor for three of the folder splits, even though the area
		// itself is hidden on the next line.
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);

		// LEFT with .25 gives the new folder a quarter of the editor area's width, e.g. 250 of
		// 1000 pixels, leaving 750 for the parts split off next.
		IFolderLayout vl1 = layout.createFolder("topLeft", IPageLayout.LEFT, .25f, editorArea);
		// TOP with .5 gives this content folder the upper half of the remaining right-hand space;
		// every view added to it below is made closeable.
		IFolderLayout vlRest = layout.createFolder("ContentArea", IPageLayout.TOP, .5f, editorArea);
		// This split uses "topLeft" rather than the editor area as its reference, so the new
		// folder takes the lower half of the left column. BOTTOM with .5 leaves the upper half to
		// "topLeft".
		IFolderLayout vl2 = layout.createFolder("bottomLeft", IPageLayout.BOTTOM, .5f, "topLeft");
		// The content folder has already taken the upper half, so this second TOP split of the
		// editor area lands beneath it and takes half of what is left, e.g. 250 of 1000 pixels of
		// height; its position comes from this split, whatever its id suggests.
		IFolderLayout vl3 = layout.createFolder("bottomRight", IPageLayout.TOP, .5f, editorArea);

		// Each block follows the same four steps. A placeholder with the ":*" secondary-id
		// wildcard lets further instances of the view open in this same folder. addView puts the
		// primary instance in as a tab. The two getViewLayout calls, made only after the view is
		// in the layout, then set its flags.
		vlRest.addPlaceholder("com.britevio.boom.gui.views.dashboardcustomerview:*");
		vlRest.addView("com.britevio.boom.gui.views.dashboardcustomerview");
		layout.getViewLayout("com.britevio.boom.gui.views.dashboardcustomerview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.dashboardcustomerview").setMoveable(true);
		
		
		vlRest.addPlaceholder("com.britevio.boom.gui.graph.nodegroupsview:*");
		vlRest.addView("com.britevio.boom.gui.graph.nodegroupsview");
		layout.getViewLayout("com.britevio.boom.gui.graph.nodegroupsview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.graph.nodegroupsview").setMoveable(true);
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.perfview:*");
		vlRest.addView("com.britevio.boom.gui.views.perfview");
		layout.getViewLayout("com.britevio.boom.gui.views.perfview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.perfview").setMoveable(true);

		vlRest.addPlaceholder("com.britevio.boom.gui.views.dashboardview2:*");
		vlRest.addView("com.britevio.boom.gui.views.dashboardview2");
		layout.getViewLayout("com.britevio.boom.gui.views.dashboardview2").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.dashboardview2").setMoveable(true);		
		
		
		// From here on, views in the side folders are set non-closeable but stay moveable, so they
		// can be dragged elsewhere but not closed.
		vl3.addPlaceholder("com.britevio.boom.gui.views.msgview:*");
		vl3.addView("com.britevio.boom.gui.views.msgview");
		layout.getViewLayout("com.britevio.boom.gui.views.msgview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.msgview").setMoveable(true);		
		
		vl3.addPlaceholder("com.britevio.boom.gui.views.agentcardview:*");
		vl3.addView("com.britevio.boom.gui.views.agentcardview");
		layout.getViewLayout("com.britevio.boom.gui.views.agentcardview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.agentcardview").setMoveable(true);		
		
		// Views reach each folder in call order, not grouped by folder, so the tab order inside
		// "topLeft" follows the sequence of vl1 calls spread through this method.
		vl1.addPlaceholder("com.britevio.boom.gui.views.nodelistview:*");
		vl1.addView("com.britevio.boom.gui.views.nodelistview");
		layout.getViewLayout("com.britevio.boom.gui.views.nodelistview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.nodelistview").setMoveable(true);

		vl3.addPlaceholder("com.britevio.boom.gui.views.policyview:*");
		vl3.addView("com.britevio.boom.gui.views.policyview");
		layout.getViewLayout("com.britevio.boom.gui.views.policyview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.policyview").setMoveable(true);		
		
		vl1.addPlaceholder("com.britevio.boom.gui.views.policylistview:*");
		vl1.addView("com.britevio.boom.gui.views.policylistview");
		layout.getViewLayout("com.britevio.boom.gui.views.policylistview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.policylistview").setMoveable(true);

		vl2.addPlaceholder("com.britevio.boom.gui.views.assignmentlistview:*");
		vl2.addView("com.britevio.boom.gui.views.assignmentlistview");
		layout.getViewLayout("com.britevio.boom.gui.views.assignmentlistview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.assignmentlistview").setMoveable(true);

		vl3.addPlaceholder("com.britevio.boom.gui.views.assignmentssummaryview:*");
		vl3.addView("com.britevio.boom.gui.views.assignmentssummaryview");
		layout.getViewLayout("com.britevio.boom.gui.views.assignmentssummaryview").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.assignmentssummaryview").setMoveable(true);


		vl2.addPlaceholder("com.britevio.boom.gui.views.actlistview:*");
		vl2.addView("com.britevio.boom.gui.views.actlistview");
		// The two flag calls come in the other order here and in several later blocks; the setters
		// are independent, so the outcome is the same.
		layout.getViewLayout("com.britevio.boom.gui.views.actlistview").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.actlistview").setCloseable(false);


		vlRest.addPlaceholder("com.britevio.boom.gui.views.actionview:*");
		vlRest.addView("com.britevio.boom.gui.views.actionview");
		layout.getViewLayout("com.britevio.boom.gui.views.actionview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.actionview").setMoveable(true);		
				

		// This view id comes from a different package than the rest, but it is set up the same way
		// as the other closeable content views.
		vlRest.addPlaceholder("com.britevio.boom.authentication.usermanagementview:*");
		vlRest.addView("com.britevio.boom.authentication.usermanagementview");
		layout.getViewLayout("com.britevio.boom.authentication.usermanagementview").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.authentication.usermanagementview").setCloseable(true);
		
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.serverfilterview:*");
		vlRest.addView("com.britevio.boom.gui.views.serverfilterview");
		layout.getViewLayout("com.britevio.boom.gui.views.serverfilterview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.serverfilterview").setMoveable(true);
				
		vlRest.addPlaceholder("com.britevio.boom.gui.views.sshview:*");
		vlRest.addView("com.britevio.boom.gui.views.sshview");
		layout.getViewLayout("com.britevio.boom.gui.views.sshview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.sshview").setMoveable(true);	

		vlRest.addPlaceholder("com.britevio.boom.gui.views.browserview:*");
		vlRest.addView("com.britevio.boom.gui.views.browserview");
		layout.getViewLayout("com.britevio.boom.gui.views.browserview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.browserview").setMoveable(true);
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.exportmpiview:*");
		vlRest.addView("com.britevio.boom.gui.views.exportmpiview");
		layout.getViewLayout("com.britevio.boom.gui.views.exportmpiview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.exportmpiview").setMoveable(true);		
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.configurationview:*");
		vlRest.addView("com.britevio.boom.gui.views.configurationview");
		layout.getViewLayout("com.britevio.boom.gui.views.configurationview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.configurationview").setMoveable(true);	
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.serverjobsview:*");
		vlRest.addView("com.britevio.boom.gui.views.serverjobsview");
		layout.getViewLayout("com.britevio.boom.gui.views.serverjobsview").setCloseable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.serverjobsview").setMoveable(true);			
	
		// Bin list joins "topLeft" well after the earlier vl1 views, so it becomes a later tab in
		// that folder.
		vl1.addPlaceholder("com.britevio.boom.gui.views.binlistview:*");
		vl1.addView("com.britevio.boom.gui.views.binlistview");
		layout.getViewLayout("com.britevio.boom.gui.views.binlistview").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.binlistview").setCloseable(false);
		

		vlRest.addPlaceholder("com.britevio.boom.gui.views.agentScheduledMaintenanceView:*");
		vlRest.addView("com.britevio.boom.gui.views.agentScheduledMaintenanceView");
		layout.getViewLayout("com.britevio.boom.gui.views.agentScheduledMaintenanceView").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.agentScheduledMaintenanceView").setCloseable(true);		
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.agentAdHocMaintenanceView:*");
		vlRest.addView("com.britevio.boom.gui.views.agentAdHocMaintenanceView");
		layout.getViewLayout("com.britevio.boom.gui.views.agentAdHocMaintenanceView").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.agentAdHocMaintenanceView").setCloseable(true);	
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.serverPolicyView:*");
		vlRest.addView("com.britevio.boom.gui.views.serverPolicyView");
		layout.getViewLayout("com.britevio.boom.gui.views.serverPolicyView").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.serverPolicyView").setCloseable(true);	
		
		vlRest.addPlaceholder("com.britevio.boom.gui.notify.NotificationView:*");
		vlRest.addView("com.britevio.boom.gui.notify.NotificationView");		
		layout.getViewLayout("com.britevio.boom.gui.notify.NotificationView").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.notify.NotificationView").setCloseable(true);	

		vlRest.addPlaceholder("com.britevio.boom.gui.views.simview:*");
		vlRest.addView("com.britevio.boom.gui.views.simview");		
		layout.getViewLayout("com.britevio.boom.gui.views.simview").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.simview").setCloseable(true);		
		
		vlRest.addPlaceholder("com.britevio.boom.gui.views.MaintenanceView:*");
		vlRest.addView("com.britevio.boom.gui.views.MaintenanceView");		
		layout.getViewLayout("com.britevio.boom.gui.views.MaintenanceView").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.MaintenanceView").setCloseable(true);	
		
		vl1.addPlaceholder("com.britevio.boom.gui.views.cleaningmodeview:*");
		vl1.addView("com.britevio.boom.gui.views.cleaningmodeview");	
		layout.getViewLayout("com.britevio.boom.gui.views.cleaningmodeview").setMoveable(true);
		layout.getViewLayout("com.britevio.boom.gui.views.cleaningmodeview").setCloseable(false);

		// A second instance of the message view, using the compound id "primary:secondary" with
		// secondary id "MsgView2". It falls under the msgview:* placeholder registered earlier,
		// and its flags are set through the same compound id.
		vl3.addPlaceholder("com.britevio.boom.gui.views.msgview:MsgView2");
		vl3.addView("com.britevio.boom.gui.views.msgview:MsgView2");
		layout.getViewLayout("com.britevio.boom.gui.views.msgview:MsgView2").setCloseable(false);
		layout.getViewLayout("com.britevio.boom.gui.views.msgview:MsgView2").setMoveable(true);		
		
	}

}
