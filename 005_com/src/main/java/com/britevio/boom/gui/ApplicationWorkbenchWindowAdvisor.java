package com.britevio.boom.gui;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.ActionTab;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.boom.gui.views.AgentCardView;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.boom.gui.views.DashBoardView2;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This defines a workbench window within an application. There will be exactly 
 * one primary window within the application which appears when the 
 * application first starts, and each window can have zero or more page in the 
 * window. 
 */

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	/**
	 * Set in preWindowOpen, so it refers to the advisor of the most recently opened window.
	 */
	public static ApplicationWorkbenchWindowAdvisor m_instance = null;
	
	/**
	 * Creates the window advisor.
	 * 
	 * @param configurer The BOOM client window configurer
	 */
	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Creates the action bar advisor of the window.
	 * 
	 * @param configurer The window actionbar configurer.
	 */
	public ActionBarAdvisor createActionBarAdvisor(
			IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	/**
	 * This setup the properties of given new window. This was initiated 
	 * immediate before the contents of the shell are created.
	 */
	public void preWindowOpen() {
		m_instance = this;
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setTitle("BOOM  Client v." + BMUI.GUI_VERSION);
		configurer.setShowCoolBar(true);
		configurer.setShowPerspectiveBar(false);
		configurer.setShowStatusLine(true);

		// Show memory indicator in status bar
		IPreferenceStore ps = PlatformUI.getPreferenceStore();
		// This runs on every window open, so the memory monitor is switched on again even if it
		// was turned off in the preferences.
		ps.setValue("SHOW_MEMORY_MONITOR", true);
	}


	/**
	 * Restores the window state from the memento.
	 */
	@Override
	public IStatus restoreState(IMemento memento) {
		return super.restoreState(memento);
	}

	/**
	 * This provides some initial interactions with the workbench 
	 * after the window has been opened. This controller is called 
	 * immediately after the window has been opened. 
	 */
	public void postWindowOpen() {
		// The shell and page are taken from the active workbench window, not from this advisor's
		// configurer. This relies on the new window being active when postWindowOpen runs.
		final Shell s = Activator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();

		IWorkbenchPage page = Activator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		try {
			if (page.isEditorAreaVisible()) {
				// Open editors are closed without saving (false), and the editor area is hidden,
				// so the layout holds views only.
				page.closeAllEditors(false);
				page.setEditorAreaVisible(false);
			}

			// default setting: show indication views
			if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.msgview",
						null, IWorkbenchPage.VIEW_ACTIVATE);
				page.activate(MessagesView.getInstance());
			}

			if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.agentcardview");
			}

			if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.policyview");
				page.showView("com.britevio.boom.gui.views.policylistview");
			}

			if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.assignmentlistview");
				page
						.showView("com.britevio.boom.gui.views.assignmentssummaryview");
			}

			if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.binlistview");
			}

			if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.actlistview");
			}

			if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED) {
				page.showView("com.britevio.boom.gui.views.nodelistview");
			}

			final IViewReference actionViewRef = page
					.findViewReference("com.britevio.boom.gui.views.actionview");
			// The action view is always hidden at startup, whatever the rights are.
			page.hideView(actionViewRef);

			// hide the MPI export and import views
			final IViewReference msgExportMPISettingsView = page
					.findViewReference("com.britevio.boom.gui.views.exportmpiview");
			page.hideView(msgExportMPISettingsView);
			final IViewReference msgImportMPISettingsView = page
					.findViewReference("com.britevio.boom.gui.views.importmpiview");
			page.hideView(msgImportMPISettingsView);

			final File f = new File(UISettings.GUIConfigFile);
			// The views below are hidden only when both the GUI config file and its backup are
			// missing or empty (length 0). If either file has content, these views keep their
			// place in the layout.
			if ((!f.exists() || f.length() == 0L)
					&& (!UISettings.getBackupFile().exists() || UISettings
							.getBackupFile().length() == 0L)) {
				final IViewReference serverFilterViewRef = page
						.findViewReference("com.britevio.boom.gui.views.serverfilterview");
				page.hideView(serverFilterViewRef);

				// remove UserManagementView
				final IViewReference userManagementViewRef = page
						.findViewReference("com.britevio.boom.authentication.usermanagementview");
				page.hideView(userManagementViewRef);
				
				final IViewReference serverJobsViewRef = page
				.findViewReference("com.britevio.boom.gui.views.serverjobsview");
				page.hideView(serverJobsViewRef);

				// remove the files tabs from the view
				IViewReference browserViewRef = page
						.findViewReference("com.britevio.boom.gui.views.browserview");
				page.hideView(browserViewRef);

                // remove the Agent Schedule Maintenance   tabs from the view
                IViewReference maintViewRef = page
                      .findViewReference("com.britevio.boom.gui.views.agentScheduledMaintenanceView");
                page.hideView(maintViewRef);

                // remove the Agent Adhoc Maintenance  tabs from the view
                maintViewRef = page
                      .findViewReference("com.britevio.boom.gui.views.agentAdHocMaintenanceView");
                page.hideView(maintViewRef);

                // remove the Server Policy   tabs from the view
                maintViewRef = page
                      .findViewReference("com.britevio.boom.gui.views.serverPolicyView");
                page.hideView(maintViewRef);

                // remove the Notification view   tabs from the view
                maintViewRef = page
                      .findViewReference("com.britevio.boom.gui.notify.NotificationView");
                page.hideView(maintViewRef);

                // remove the ssh view   tabs from the view
                maintViewRef = page
                      .findViewReference("com.britevio.boom.gui.views.sshview");
                page.hideView(maintViewRef);
                
                maintViewRef = page
                      .findViewReference("com.britevio.boom.gui.views.configurationview");
                page.hideView(maintViewRef);
                
                maintViewRef = page
                .findViewReference("com.britevio.boom.gui.views.simview");
                page.hideView(maintViewRef);
                
                maintViewRef = page
                .findViewReference("com.britevio.boom.gui.views.MaintenanceView");
                page.hideView(maintViewRef);
                
			}
            // The primary message view is shown on every start, whatever the rights 1000 check
            // above decided.
            page.showView("com.britevio.boom.gui.views.msgview");
            //show or hide the indication view on startup depend on the setting/server status
           if (BMUI.m_ignoreClosedIndications != true && BMUI.m_ignoreAllIndications != true && Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)> UserRight.DISABLED &&  UISettings.getInstance().IB_showIndicationView2()) {
        	    page.showView("com.britevio.boom.gui.views.msgview","MsgView2", IWorkbenchPage.VIEW_ACTIVATE);
        	    page.activate(MessagesView.getInstance());
            }
            else {
        	  page.hideView(page.findViewReference("com.britevio.boom.gui.views.msgview","MsgView2"));
            }
           
            if(BMUI.m_cleaningMode){
          	  page.showView("com.britevio.boom.gui.views.cleaningmodeview");
            }else{
            	page.hideView(page.findViewReference("com.britevio.boom.gui.views.cleaningmodeview"));
            }
		} catch (PartInitException e) {
			RTLogger.print(1, "", e);
		}
		
		StringBuffer title = new StringBuffer();
		title.append("BOOM");
		title.append(" Client (");
		title.append(Repository.m_user);
		title.append("@");
		title.append(BMUI.localhost);
		title.append(")");
		
		// Only one suffix is added, and cleaning mode takes precedence. Example: "BOOM Client
		// (<user>@<host>) - Maintenance Mode!".
		if(BMUI.m_cleaningMode){
			title.append(" - Maintenance Mode!");
		}else if(BMUI.m_ignoreClosedIndications){
			title.append(" - Ignore Closed Indications!");
		}else if(BMUI.m_ignoreAllIndications){
			title.append(" - Ignore ALL Indications!");
		}
		s.setText(title.toString());

		// Background refresh is tied to visibility. Hiding the dashboard or the assignment summary
		// stops its updates, and showing it again restarts them.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.addPartListener(new IPartListener2() {

					public void partActivated(IWorkbenchPartReference partRef) {
					}

					public void partDeactivated(IWorkbenchPartReference partRef) {
					}

					public void partHidden(IWorkbenchPartReference partRef) {
						if (partRef.getId().equals(
								"com.britevio.boom.gui.views.dashboardview2")) {
							DashBoardView2.getInstance().stopDashboard();
						} else if (partRef
								.getId()
								.equals(
										"com.britevio.boom.gui.views.assignmentssummaryview")) {
							// stop a possible summary update
							Repository.getInstance().getAllAssignments().m_stopDeploymentRequests = true;
						}
					}

					public void partBroughtToTop(IWorkbenchPartReference partRef) {
					}

					public void partClosed(IWorkbenchPartReference partRef) {
					}

					public void partInputChanged(IWorkbenchPartReference partRef) {
					}

					public void partOpened(IWorkbenchPartReference partRef) {
					}

					public void partVisible(IWorkbenchPartReference partRef) {

						if (partRef.getId().equals(
								"com.britevio.boom.gui.views.dashboardview2")) {
							DashBoardView2.getInstance().startDashBoard();
						} else if (partRef
								.getId()
								.equals(
										"com.britevio.boom.gui.views.assignmentssummaryview")) {
							// start summary update
							Repository.getInstance().getAllAssignments()
									.startServerClient(0L,
											Repository.getInstance());
						}

					}
				});
	}

	/**
	 * Overrides WorkbenchWindowAdvisor.preWindowShellClose
	 */
	@Override
	public boolean preWindowShellClose() {
		// Dirty tabs are discarded before the default close handling runs, so closing does not ask
		// about them.
		checkUnsavedCTabItems();
		return super.preWindowShellClose();
	}

	/**
	 * when closing the client, unsaved policy, action and agent tabs are removed immediately without asking.
	 */
	public void checkUnsavedCTabItems() {
		// A folder is skipped when it is null or already disposed. Each tab has its own try block,
		// so a failure on one tab does not stop the others.
		if(PolicyView.folder!=null && !PolicyView.folder.isDisposed()){
			CTabItem[] cTabs = PolicyView.folder.getItems();
			for (int i = 0; i < cTabs.length; i++) {
				try{
					if (!cTabs[i].isDisposed()) {
						// A tab with no DIRTY_STATUS data throws when unboxed. The catch below
						// swallows that, and the tab is left open.
						boolean b = ((Boolean) cTabs[i].getData(PolicyView.DIRTY_STATUS)).booleanValue();
						if (b){
							cTabs[i].setData(PolicyView.DIRTY_STATUS, Boolean.valueOf(false));
							cTabs[i].dispose();
						}
					}
				}catch (Throwable se){
					//catch SWTException 'widget is disposed' while Runtime.exit()
				}
			}
		}

		if( ActionView.m_folder!=null && !ActionView.m_folder.isDisposed()){
			CTabItem[] cTabs = ActionView.m_folder.getItems();
			for (int i = 0; i < cTabs.length; i++) {
				try {
					if (!cTabs[i].isDisposed()) {
						// This cast assumes every item is an ActionTab. Any other item fails the
						// cast, and the catch skips it.
						ActionTab aTab = (ActionTab) cTabs[i];
						if (aTab.m_isDirty){
							aTab.m_isDirty = false;
							aTab.dispose();
						}
					}
				}catch (Exception se){
					//catch SWTException 'widget is disposed' while Runtime.exit()
				}
			}
		}

		if( AgentCardView.m_folder!=null && !AgentCardView.m_folder.isDisposed()){
			CTabItem[] cTabs = AgentCardView.m_folder.getItems();
			for (int i = 0; i < cTabs.length; i++) {
				try{
					if (!cTabs[i].isDisposed() && cTabs[i] instanceof AgentTab) {
						AgentTab aTab = (AgentTab) cTabs[i];
						if (aTab.m_isDirty){
							aTab.m_isDirty = false;
							aTab.dispose();
						}
					}
				}catch (Throwable se){
					//catch SWTException 'widget is disposed' while Runtime.exit()
				}
			}
		}

		try {
			// Failures are ignored, because the view may not exist or may already be disposed at
			// shutdown.
			ServerFilterView.getInstance().setDirty(false);
		} catch(Throwable t) {
		}
		
	}

}
