/*
 * Builds the menu bar and cool bar of an Eclipse RCP workbench window and keeps them in step with
 * which actions are currently enabled. The constructor removes six platform action sets from the
 * registry and installs a job progress provider. The workbench then calls makeActions, fillMenuBar
 * and fillCoolBar in that order. makeActions stores most actions in static fields so that the
 * static recreateCoolBar can rebuild the tool bar later. The View, File and Window menus are
 * rebuilt every time they open, and checkUnsavedCTabItems clears dirty flags in several views
 * before a restart or exit.
 */
package com.britevio.boom.gui;

import com.britevio.boom.authentication.EditUserProfilAction;
import com.britevio.boom.editors.OpenFileAction;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.ProgressBarJob;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.MessageDetailsDialog;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.RemoteActionDialog;
import com.britevio.boom.gui.views.ActionTab;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.boom.gui.views.AgentCardView;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.boom.gui.views.DashBoardServicesView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.boom.gui.views.actions.AboutDialogAction;
import com.britevio.boom.gui.views.actions.GUISettingsAction;
import com.britevio.boom.gui.views.actions.InstallMPI;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.boom.gui.views.actions.OpenBrowserAction;
import com.britevio.boom.gui.views.actions.PatternOVOValidationAction;
import com.britevio.boom.gui.views.actions.PatternValidationAction;
import com.britevio.boom.gui.views.actions.ResetUILayoutAction;
import com.britevio.boom.gui.views.actions.SendMessageAction;
import com.britevio.boom.gui.views.actions.ShowHotSpotAction;
import com.britevio.boom.gui.views.actions.ShowMibBrowser;
import com.britevio.boom.gui.views.actions.ShowViewAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {
	
	private AboutDialogAction aboutAction;
	/**
	 * Static so the static recreateCoolBar can reach it; like the other static action fields it is
	 * overwritten on every makeActions call, so after a second window opens through
	 * newWindowAction the statics hold that window's actions.
	 */
	private static Action m_showMibBrowser;
	private ResetUILayoutAction resetUILayout;
	private GUISettingsAction guiSettingsAction;
	private ManageDialogAction indicationDialogAction;
	private ManageDialogAction actionDialogAction;
	private ManageDialogAction PVDialogAction;
	private IWorkbenchAction newWindowAction;
	private IWorkbenchAction printAction;
	private static Action openFileAction;
	/**
	 * Offered in the File menu only when editors are open but none is active.
	 */
	private Action activateEditor = null;
	/**
	 * Public and static so other classes can reach it; it stays null until makeActions runs, which
	 * is why the menus and tool bar test it for null.
	 */
	public static ShowHotSpotAction showHotSpotAction;
	private IWorkbenchAction closeFileAction;
	private IWorkbenchAction closeAllFileAction;
	private IWorkbenchAction saveFileAction;
	private IWorkbenchAction saveAsFileAction;
	private IWorkbenchAction saveAllFileAction;
	private IWorkbenchAction revertFileAction;
	private IWorkbenchAction undoAction;
	private IWorkbenchAction redoAction;
	private IWorkbenchAction findAction;
	private InstallMPI importMPIAction;
	private static Action m_showServiceTreeView;
	private static Action m_showDashBoardView;
	private static Action m_showDashBoardServicesView;
	private static Action m_showServerFiltersView;
	private static Action m_showStatisticView;
	private static Action m_showSshView;
	private static Action m_changePasswordAction;
	private static Action m_showExportMPIView;
	private static Action m_showImportMPI2View;
	private static Action m_showServerJobsView;
	private static Action m_showUserManagementView;
	private static Action m_showConfigurationView;
	private static Action m_showBrowserView;
	private static Action m_showScheduledMaintenanceView;
	private static Action m_showAdHocMaintenanceView;
	private static Action m_showServerPoliciesView;
	private static Action m_showNotificationView;

	private static Action m_showIndication;
	private static Action m_showIndication2;
	private static Action m_showSimView;
	private static Action m_showMaintenanceView;

	/**
	 * Created in fillMenuBar, not in makeActions; both menu and tool bar code null-check them.
	 */
	private static PatternValidationAction patternValidationAction;
	private static PatternOVOValidationAction patternOVOValidationAction;
	
	private Action restart, exit;

	private static Action sendMsgToAll;

	/**
	 * Null until fillCoolBar runs; recreateCoolBar dereferences it without a check, so calling
	 * refreshCoolBar before fillCoolBar throws NullPointerException.
	 */
	private static ICoolBarManager m_coolBarManager = null;
	/**
	 * Replaced by a fresh ToolBarManager on every rebuild; only the newest one is attached to the
	 * cool bar.
	 */
	private static IToolBarManager toolbar;
	
	
	
	/**
	 * Runs before makeActions, so the action-set removal and progress provider are in place before
	 * any menu is built.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
		//remove the unused action sets
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
        // getActionSets returns an array, so removing extensions inside the loop does not disturb
        // the iteration; each set whose id matches one of the six listed is removed along with its
        // declaring extension.
        IActionSetDescriptor[] actionSets = reg.getActionSets();
        for (int i = 0; i < actionSets.length; i++) { 
            if (actionSets[i].getId().equals("org.eclipse.ui.WorkingSetActionSet")
            		|| actionSets[i].getId().equals("org.eclipse.ui.edit.text.actionSet.navigation")
            		|| actionSets[i].getId().equals("org.eclipse.ui.edit.text.actionSet.annotationNavigation")
            		|| actionSets[i].getId().equals("org.eclipse.ui.edit.text.actionSet.convertLineDelimitersTo")
            		|| actionSets[i].getId().equals("org.eclipse.ui.openLocalFile")
            		|| actionSets[i].getId().equals("org.eclipse.ui.actionSet.openFiles")) {
                IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
                reg.removeExtension(ext,new Object[]{ actionSets[i]});
            }
        }
        // The outer catch only prints the stack trace, so a failure here leaves the window without
        // the custom progress provider but does not stop it from opening.
        try {
			try{
				// The cast assumes the configurer's status line manager is a StatusLineManager;
				// any failure is swallowed by the inner catch so the progress provider below is
				// still installed.
				ProgressBarJob.statusLineManager = (StatusLineManager)configurer.getStatusLineManager();
			}catch(Throwable e){}
        	BProgressProvider bpp = new BProgressProvider(null);
			// From here on every Job scheduled through the platform job manager reports its
			// progress through this provider.
			Job.getJobManager().setProgressProvider(bpp);
        }catch (Throwable e) {
        	e.printStackTrace();
       }
	}

	/**
	 * Each action is passed to register, which lets the advisor dispose it with the window and
	 * hooks its key binding; an action skipped here would leak and lose its accelerator.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		aboutAction = new AboutDialogAction();
		register(aboutAction);
		
		guiSettingsAction = new GUISettingsAction();
		register(guiSettingsAction);
		
		resetUILayout = new ResetUILayoutAction();
		register(resetUILayout);
		
		// ActionFactory actions are bound to this window and update their own enablement as the
		// active part changes.
		newWindowAction = ActionFactory.OPEN_NEW_WINDOW.create(window);
		register(newWindowAction);
		
		printAction = ActionFactory.PRINT.create(window);
		register(printAction);

		showHotSpotAction = new ShowHotSpotAction();
		register(showHotSpotAction);

		openFileAction = new OpenFileAction(window);
		register(openFileAction);

		closeFileAction = ActionFactory.CLOSE.create(window);
		register(closeFileAction);
		closeAllFileAction = ActionFactory.CLOSE_ALL.create(window);
		register(closeAllFileAction);
		saveFileAction = ActionFactory.SAVE.create(window);
		register(saveFileAction);
		saveAsFileAction = ActionFactory.SAVE_AS.create(window);
		register(saveAsFileAction);
		saveAllFileAction = ActionFactory.SAVE_ALL.create(window);
		register(saveAllFileAction);
		revertFileAction = ActionFactory.REVERT.create(window);
		register(revertFileAction);
		undoAction = ActionFactory.UNDO.create(window);
		register(undoAction);
		redoAction = ActionFactory.REDO.create(window);
		register(redoAction);
		findAction = ActionFactory.FIND.create(window);
		register(findAction);

		// Defines id and text by overriding getId and getText rather than setting them, so later
		// setId or setText calls would have no effect on what is shown.
		activateEditor = new Action() {
			public String getId() {
				return "activateeditor";
			}
			public String getText() {
				return "Activate Editor";
			}
			public void run() {
				// Looks up the active window through the plugin activator rather than the window
				// passed to makeActions.
				IWorkbenchWindow iww = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage page = iww.getActivePage();
				if(page!=null){
					IEditorReference[] ier = page.getEditorReferences();
					if(ier.length>0){
						// Always picks the first editor reference. getEditor(true) restores an
						// editor that has not been created yet.
						IEditorReference ieRef =ier[0];
						if(ieRef!=null)
							page.activate(ieRef.getEditor(true));
					}
				}
			}
		};
		register(activateEditor);
		
		importMPIAction = new InstallMPI();
		register(importMPIAction);
		
		// The five arguments are two numbers, a view id, a label and an icon; SSH, Export and
		// Import pass -1 and -1 where the others pass a positive number and 1.
		m_showServiceTreeView = new ShowViewAction(1010,
											1,
											"com.britevio.boom.gui.graph.nodegroupsview", 
											"Service Tree", 
											BMUI.IMAGE_DESCR_NG);
		register(m_showServiceTreeView);
		
		m_showDashBoardView = new ShowViewAction(1000,
				1,
				"com.britevio.boom.gui.views.dashboardview2",
				"Dashboard",
				BMUI.IMAGE_DESCR_DASH);
		register(m_showDashBoardView);
		
		// Takes its first argument from DashBoardServicesView.VIEW_ID instead of a literal.
		m_showDashBoardServicesView = new ShowViewAction(DashBoardServicesView.VIEW_ID,
				1,
				"com.britevio.boom.gui.views.dashboardcustomerview",
				"Service Dashbord",
				BMUI.IMAGE_DESCR_SDASH);
		register(m_showDashBoardServicesView);
		
		m_showServerFiltersView = new ShowViewAction(1009,
												1,
												"com.britevio.boom.gui.views.serverfilterview",
												"Server Filters",
												BMUI.IMAGE_DESCR_FWD);
		register(m_showServerFiltersView);

		m_showStatisticView = new ShowViewAction(1003,
				1,
				"com.britevio.boom.gui.views.perfview", 
				"Statistic", 
				BMUI.IMAGE_DESCR_PERF);
		register(m_showStatisticView);
		
		m_showSshView = new ShowViewAction(-1,
										-1,
										"com.britevio.boom.gui.views.sshview",
										"SSH",  
										BMUI.IMAGE_DESCR_SSHs);
		register(m_showSshView);

		m_showExportMPIView = new ShowViewAction(-1,
												-1,
												"com.britevio.boom.gui.views.exportmpiview",
												"Export", 
												BMUI.IMAGE_DESCR_EXPORT);
		register(m_showExportMPIView);

		m_showImportMPI2View = new ShowViewAction(-1,
												-1,
												"com.britevio.boom.gui.views.importmpiview",
												"Import", 
												BMUI.IMAGE_DESCR_IMPORT);
		register(m_showImportMPI2View);

		m_showServerJobsView = new ShowViewAction(2003,
				1,
				"com.britevio.boom.gui.views.serverjobsview", 
				"Server Jobs",  
				BMUI.IMAGE_DESCR_SERVERJOBS);
		register(m_showServerJobsView);

		m_showUserManagementView = new ShowViewAction(1004,
				1,
				"com.britevio.boom.authentication.usermanagementview",
				"User Management",  
				BMUI.IMAGE_DESCR_USERS);
		register(m_showUserManagementView);

		m_showConfigurationView = new ShowViewAction(2004,
				1,
				"com.britevio.boom.gui.views.configurationview", 
				"Configuration",  
				BMUI.IMAGE_DESCR_SETTINGS);
		register(m_showConfigurationView);

		// Not a ShowViewAction; it is stored in an Action field like the others so the menus and
		// tool bar can treat it the same way.
		m_showBrowserView = new OpenBrowserAction();
		register(m_showBrowserView);

		m_showScheduledMaintenanceView = new ShowViewAction(2010,
				1,
				"com.britevio.boom.gui.views.agentScheduledMaintenanceView", 
				"Scheduled Maintenance",  
				BMUI.IMAGE_OUTAGE_DESCR);
		register(m_showScheduledMaintenanceView);

		m_showAdHocMaintenanceView = new ShowViewAction(2011,
				1,
				"com.britevio.boom.gui.views.agentAdHocMaintenanceView", 
				"AdHoc Maintenance",  
				BMUI.IMAGE_AGENTOUTAGE_DESCR);
		register(m_showAdHocMaintenanceView);

		m_showServerPoliciesView = new ShowViewAction(2012,
				1,
				"com.britevio.boom.gui.views.serverPolicyView", 
				"Server Policies",  
				BMUI.IMAGE_MODIFYPOL_DESCR);
		register(m_showServerPoliciesView);

		m_showNotificationView = new ShowViewAction(2014,
				1,
				"com.britevio.boom.gui.notify.NotificationView", 
				"Notifications",  
				BMUI.IMAGE_DESCR_NOTIFICATION_16x16);
		register(m_showNotificationView);

		// Restart order matters: the dirty flags are cleared first, then the job manager's jobs
		// are interrupted and the client connection stopped, and only then does the workbench
		// restart.
		restart = new Action() {
			@Override
			public String getId() {
				return "boom.restart";
			}
			@Override
			public String getText() {
				return "Restart";
			}
			@Override
			public void run() {
				// Clearing the dirty flags means edits still pending in those tabs are not treated
				// as dirty during shutdown.
				checkUnsavedCTabItems();
				Repository.getJobManager().interrupt();
				GuiClient.getInstance().stopClient();
				PlatformUI.getWorkbench().restart();
			}
		};
		register(restart);
		
		// Exit clears the same dirty flags as restart but leaves jobs and the client running and
		// simply closes the workbench.
		exit = new Action() {
			@Override
			public String getId() {
				return "boom.exit";
			}
			@Override
			public String getText() {
				return "Exit";
			}
			@Override
			public void run() {
				checkUnsavedCTabItems();
				PlatformUI.getWorkbench().close();
			}
		};
		// Ctrl+Q triggers exit from anywhere in the window because the action is registered below.
		exit.setAccelerator(SWT.CTRL | 'Q');
		register(exit);

		// These three close actions are the fixed last entries of the three groups in the Window
		// menu; the menu listener enables each only while dialogs of its kind exist.
		indicationDialogAction = new ManageDialogAction(ManageDialogAction.INDICATION_CLOSE, null, false);
		register(indicationDialogAction);
		
		actionDialogAction = new ManageDialogAction(ManageDialogAction.ACTION_CLOSE,null, false);
		register(actionDialogAction);
		
		PVDialogAction = new ManageDialogAction(ManageDialogAction.PV_CLOSE,null, false);
		register(PVDialogAction);
		
		m_showMibBrowser = new ShowMibBrowser();
		register(m_showMibBrowser);

		// Receives Repository.m_user as it is when makeActions runs; a later change to that field
		// does not reach this action.
		m_changePasswordAction = new EditUserProfilAction(Repository.m_user);
		register(m_changePasswordAction);

		sendMsgToAll = new SendMessageAction();
		// Alt+M opens the send-message action once it is registered.
		sendMsgToAll.setAccelerator(SWT.ALT | 'M');
		register(sendMsgToAll);

		m_showIndication = new ShowViewAction(1000, 1, "com.britevio.boom.gui.views.msgview", "Indications", BMUI.IMAGE_DESC_INDICATIONS);
		register(m_showIndication);
		// Uses the same view id as m_showIndication but passes an extra "MsgView2" argument
		// through a six-argument constructor.
		m_showIndication2 = new ShowViewAction(1000, 1, "com.britevio.boom.gui.views.msgview", "MsgView2", "Indications (2)", BMUI.IMAGE_DESC_INDICATIONS);
		register(m_showIndication2);
		m_showSimView = new ShowViewAction(1000, 1, "com.britevio.boom.gui.views.simview", "Similar Indications", BMUI.IMAGE_DESC_INDICATIONS_SIM);
		register(m_showSimView);
		m_showMaintenanceView = new ShowViewAction(2016, 1, "com.britevio.boom.gui.views.MaintenanceView", "Maintenance Indications", BMUI.IMAGE_DESC_INDICATIONS_MAINTENANCE);
		register(m_showMaintenanceView);
	}

	/**
	 * View, File and Window are built lazily in menu listeners; Help is filled once here.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("&File", "file");
		MenuManager viewMenu = new MenuManager("&View", "MENU_VIEW_BOOOM");
		MenuManager windowMenu = new MenuManager("&Window", "MENU_WINDOW");
		MenuManager helpMenu = new MenuManager("&Help", "MENU_VIEW_HELP");

		menuBar.add(fileMenu);
		menuBar.add(viewMenu);
		menuBar.add(windowMenu);
		menuBar.add(helpMenu);

		patternValidationAction = new PatternValidationAction();
		patternOVOValidationAction = new PatternOVOValidationAction();

		// With remove-all-when-shown the menu is emptied before each opening and this listener
		// refills it, so enablement is checked at open time and a disabled action is left out
		// instead of shown greyed.
		viewMenu.setRemoveAllWhenShown(true);
		viewMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// Any RuntimeException is logged at level 5 and the menu shows whatever was added
				// before the failure.
				try{
					manager.update(true);
					if(m_showIndication != null && m_showIndication.isEnabled()){
						manager.add(m_showIndication);
					}
					if(m_showIndication2 != null && m_showIndication2.isEnabled()){
						manager.add(m_showIndication2);
					}
					if(m_showSimView != null && m_showSimView.isEnabled()){
						manager.add(m_showSimView);
					}
					// Separators group the entries as indication views, maintenance views, general
					// views, import and export, and pattern validation.
					manager.add(new Separator());
					if(m_showMaintenanceView != null && m_showMaintenanceView.isEnabled()){
						manager.add(m_showMaintenanceView);
					}
					if(m_showAdHocMaintenanceView != null && m_showAdHocMaintenanceView.isEnabled()){
						manager.add(m_showAdHocMaintenanceView);
					}
					if(m_showScheduledMaintenanceView != null && m_showScheduledMaintenanceView.isEnabled()){
						manager.add(m_showScheduledMaintenanceView);
					}
					manager.add(new Separator());
					if(m_showBrowserView != null && m_showBrowserView.isEnabled()){
						manager.add(m_showBrowserView);
					}
					if(m_showConfigurationView != null && m_showConfigurationView.isEnabled()){
						manager.add(m_showConfigurationView);
					}
					if(m_showDashBoardView != null && m_showDashBoardView.isEnabled()){
						manager.add(m_showDashBoardView);
					}
					if(m_showDashBoardServicesView != null && m_showDashBoardServicesView.isEnabled()){
						manager.add(m_showDashBoardServicesView);
					}
					if(m_showNotificationView != null && m_showNotificationView.isEnabled()){
						manager.add(m_showNotificationView);
					}
					if(m_showServerFiltersView != null && m_showServerFiltersView.isEnabled()){
						manager.add(m_showServerFiltersView);
					}
					if(m_showServerJobsView != null && m_showServerJobsView.isEnabled()){
						manager.add(m_showServerJobsView);
					}
					if(m_showServerPoliciesView != null && m_showServerPoliciesView.isEnabled()){
						manager.add(m_showServerPoliciesView);
					}
					if(m_showServiceTreeView != null && m_showServiceTreeView.isEnabled()){
						manager.add(m_showServiceTreeView);
					}
					if(m_showSshView != null && m_showSshView.isEnabled()){
						manager.add(m_showSshView);
					}
					if(m_showStatisticView != null && m_showStatisticView.isEnabled()){
						manager.add(m_showStatisticView);
					}
					if(m_showUserManagementView != null && m_showUserManagementView.isEnabled()){
						manager.add(m_showUserManagementView);
					}
					if(showHotSpotAction != null && showHotSpotAction.isEnabled()){
						manager.add(showHotSpotAction);
					}
					if(m_showMibBrowser != null && m_showMibBrowser.isEnabled()){
						manager.add(m_showMibBrowser);
					}
					manager.add(new Separator());
					if(m_showExportMPIView != null && m_showExportMPIView.isEnabled()){
						manager.add(m_showExportMPIView);
					}
					if(m_showImportMPI2View != null && m_showImportMPI2View.isEnabled()){
						manager.add(m_showImportMPI2View);
					}
					manager.add(new Separator());
					if(patternValidationAction != null && patternValidationAction.isEnabled()){
						manager.add(patternValidationAction);
					}
					if(patternOVOValidationAction != null && patternOVOValidationAction.isEnabled()){
						manager.add(patternOVOValidationAction);
					}
				}catch(RuntimeException e){
					RTLogger.print(5, "Error creating Menu:View menu " + e);
				}
			}
		});
		// Rebuilt on each opening so the editor-related entries follow the current editor state.
		fileMenu.setRemoveAllWhenShown(true);
		fileMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try{
					manager.update(true);
					// Open File and the trailing entries from import/export down to Exit are added
					// whatever the editor state.
					manager.add(openFileAction);
					manager.add(new Separator());
					
					boolean hasOpenFiles =false;
					boolean isEditorActive =false;
					
					IWorkbenchWindow iww = Activator.getDefault()
					.getWorkbench().getActiveWorkbenchWindow();
					
					// With no active page both flags stay false and none of the editor entries are
					// added.
					IWorkbenchPage page = iww.getActivePage();
		
					if(page!=null){
						if(page.getEditorReferences().length>0){
							hasOpenFiles = true;
						}
						IEditorPart  iep = page.getActiveEditor();
						if(iep!=null){
							isEditorActive =true;
						}
					}
		            // Example: two editors open and getActiveEditor returns null gives close,
		            // save, revert, print, undo/redo and find entries followed by Activate Editor;
		            // with an active editor the Activate Editor entry is left out.
		            if(hasOpenFiles){
		            	manager.add(closeFileAction);
		            	manager.add(closeAllFileAction);
						manager.add(new Separator());
						manager.add(saveFileAction);
						manager.add(saveAllFileAction);
						manager.add(revertFileAction);
						manager.add(new Separator());
						manager.add(printAction);
						manager.add(new Separator());
						manager.add(undoAction);
						manager.add(redoAction);
							manager.add(new Separator());
							manager.add(findAction);
						manager.add(new Separator());
						if(!isEditorActive){
							manager.add(activateEditor);
							manager.add(new Separator());
						}
		            }		            
					// Import comes before Export here, while the View menu lists Export first.
					if(m_showImportMPI2View != null && m_showImportMPI2View.isEnabled()){
						manager.add(m_showImportMPI2View);
					}
					if(m_showExportMPIView != null && m_showExportMPIView.isEnabled()){
						manager.add(m_showExportMPIView);
					}
					manager.add(new Separator());
					manager.add(sendMsgToAll);
					manager.add(new Separator());
					manager.add(restart);
					manager.add(exit);

					//Viewer rights

					if(Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER){
						saveFileAction.setEnabled(false);
						saveAllFileAction.setEnabled(false);
						revertFileAction.setEnabled(false);
						undoAction.setEnabled(false);
						redoAction.setEnabled(false);
						findAction.setEnabled(false);
					}
				}catch(RuntimeException e){
					RTLogger.print(5, "Error creating Menu:File menu " + e);
				}
			}
		});
		// Lists open dialogs in three groups (indication, action, PV), each followed by its close
		// action.
		windowMenu.setRemoveAllWhenShown(true);
		windowMenu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try{
					manager.update(true);
					ArrayList<MessageDetailsDialog> indicationDialogs = ManageDialogAction.getIndicationDialogs();
					// The close entry is enabled whenever the list was non-empty on entry, even if
					// every dialog in it turns out disposed and is removed below.
					if(indicationDialogs.size()>0){
						Iterator<MessageDetailsDialog> indicationIT = indicationDialogs.iterator();
						int count = 0;
						while(indicationIT.hasNext()){
							MessageDetailsDialog dialog = indicationIT.next();
							// Disposed dialogs are removed through the iterator from the list that
							// getIndicationDialogs returned, and they get no entry.
							if(dialog.isDisposed()){
								indicationIT.remove();
							}else{
								List<String> params = new ArrayList<String>();
								params.add(dialog.toString());
								params.add(dialog.getTitle());
								// The running number counts only live dialogs; with [disposed A,
								// live B, live C], A is removed, B gets "1" and C gets "2".
								params.add(++count+"");
								// The params list is ordered as identity string, title, running
								// number and severity; a fresh ManageDialogAction is created per
								// dialog on every opening.
								params.add(dialog.m_se.getSeverityInt()+"");
								ManageDialogAction action = new ManageDialogAction(ManageDialogAction.INDICATION_DIALOG, params, false);
								manager.add(action);
							}
						}
						manager.add(indicationDialogAction);
						indicationDialogAction.setEnabled(true);
					}else{
						manager.add(indicationDialogAction);
						indicationDialogAction.setEnabled(false);
					}
					manager.add(new Separator());
					ArrayList<Shell> actionDialogs = ManageDialogAction.getActionDialogs();
					if(actionDialogs.size()>0){
						Iterator<Shell> actionIT = actionDialogs.iterator();
						int count = 0;
						while(actionIT.hasNext()){
							Shell dialog = actionIT.next();
							if(dialog.isDisposed()){
								actionIT.remove();
							}else{
								List<String> params = new ArrayList<String>();
								params.add(dialog.toString());
								params.add(dialog.getText());
								params.add(++count+"");
								// String concatenation turns a missing ACTION_TYPE entry into the
								// text "null".
								params.add(dialog.getData(RemoteActionDialog.ACTION_TYPE)+"");
								ManageDialogAction action = new ManageDialogAction(ManageDialogAction.ACTION_DIALOG, params, false);
								manager.add(action);
							}
						}
						manager.add(actionDialogAction);
						actionDialogAction.setEnabled(true);
					}else{
						manager.add(actionDialogAction);
						actionDialogAction.setEnabled(false);
					}
					manager.add(new Separator());
					ArrayList<PVDialog> pvDialogs = ManageDialogAction.getPVDialogs();
					if(pvDialogs.size()>0){
						Iterator<PVDialog> pvDialogIT = pvDialogs.iterator();
						int count = 0;
						while(pvDialogIT.hasNext()){
							PVDialog dialog = pvDialogIT.next();
							if(dialog.isDisposed()){
								pvDialogIT.remove();
							}else{
								List<String> params = new ArrayList<String>();
								params.add(dialog.toString());
								// The label combines the dialog type with its pattern, and the
								// type alone is passed again as the fourth parameter.
								params.add(dialog.getType() + " Pattern: "+dialog.getPattern());
								params.add(++count+"");
								params.add(dialog.getType());
								ManageDialogAction action = new ManageDialogAction(ManageDialogAction.PV_DIALOG, params, false);
								manager.add(action);
							}
						}
						manager.add(PVDialogAction);
						PVDialogAction.setEnabled(true);
					}else{
						manager.add(PVDialogAction);
						PVDialogAction.setEnabled(false);
					}
				}catch(RuntimeException e){
					RTLogger.print(5, "Error creating Menu:Window menu " + e);
				}
			}
		});
		// Help entries are added once and not rebuilt, so they do not follow later enablement
		// changes.
		helpMenu.add(m_changePasswordAction);
		helpMenu.add(guiSettingsAction);
		helpMenu.add(resetUILayout);
		helpMenu.add(new Separator());
		helpMenu.add(aboutAction);
	}

	/**
	 * Public entry point for other code to rebuild the tool bar after action enablement changes;
	 * it needs fillCoolBar to have run first.
	 */
	public static void refreshCoolBar(){
		recreateCoolBar();
	}	
	/**
	 * Every ToolBarContributionItem is removed from the stored cool bar manager and one new "main"
	 * item is added, so repeated calls do not pile up tool bars.
	 */
	private static void recreateCoolBar() {
		toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);

		// replace existing tool bars with a fresh "main" tool bar
		IContributionItem[] items = m_coolBarManager.getItems();
		// getItems returns an array, so removing items during this loop does not disturb it.
		for (IContributionItem iContributionItem : items) {
			if(iContributionItem instanceof ToolBarContributionItem)
				m_coolBarManager.remove(iContributionItem);
		}
		m_coolBarManager.add(new ToolBarContributionItem(toolbar, "main"));		 

		// Each enabled action is added in fixed sections split by separators; a null or disabled
		// action is left out, not greyed.
		toolbar.add(new Separator());
		if(m_showImportMPI2View != null && m_showImportMPI2View.isEnabled()){
			toolbar.add(m_showImportMPI2View);
		}
		if(m_showExportMPIView != null && m_showExportMPIView.isEnabled()){
			toolbar.add(m_showExportMPIView);
		}	
		toolbar.add(new Separator());
		if(m_showIndication != null && m_showIndication.isEnabled())
			toolbar.add(m_showIndication);
		if(m_showIndication2 != null && m_showIndication2.isEnabled())
			toolbar.add(m_showIndication2);
		if(m_showSimView != null && m_showSimView.isEnabled())
			toolbar.add(m_showSimView);
		if(m_showMaintenanceView != null && m_showMaintenanceView.isEnabled())
			toolbar.add(m_showMaintenanceView);
		toolbar.add(new Separator());
		if(showHotSpotAction != null && showHotSpotAction.isEnabled())
			toolbar.add(showHotSpotAction);
		if(m_showDashBoardView != null && m_showDashBoardView.isEnabled())
			toolbar.add(m_showDashBoardView);
		if(m_showDashBoardServicesView != null && m_showDashBoardServicesView.isEnabled())
			toolbar.add(m_showDashBoardServicesView);
		if(m_showStatisticView != null && m_showStatisticView.isEnabled())
			toolbar.add(m_showStatisticView);
		if(m_showServiceTreeView != null && m_showServiceTreeView.isEnabled())
			toolbar.add(m_showServiceTreeView);
		toolbar.add(new Separator());
		if(m_showServerJobsView != null && m_showServerJobsView.isEnabled())
			toolbar.add(m_showServerJobsView);
		if(m_showUserManagementView != null && m_showUserManagementView.isEnabled())
			toolbar.add(m_showUserManagementView);
		if(m_showConfigurationView != null && m_showConfigurationView.isEnabled())
			toolbar.add(m_showConfigurationView);
		if(m_showServerFiltersView != null && m_showServerFiltersView.isEnabled())
			toolbar.add(m_showServerFiltersView);
		if(m_showNotificationView != null && m_showNotificationView.isEnabled())
			toolbar.add(m_showNotificationView);
		toolbar.add(new Separator());
		if(m_showScheduledMaintenanceView != null && m_showScheduledMaintenanceView.isEnabled())
			toolbar.add(m_showScheduledMaintenanceView);
		if(m_showAdHocMaintenanceView != null && m_showAdHocMaintenanceView.isEnabled())
			toolbar.add(m_showAdHocMaintenanceView);
		if(m_showServerPoliciesView != null && m_showServerPoliciesView.isEnabled())
			toolbar.add(m_showServerPoliciesView);
		toolbar.add(new Separator());
		if(patternValidationAction != null && patternValidationAction.isEnabled())
			toolbar.add(patternValidationAction);
		if(patternOVOValidationAction != null && patternOVOValidationAction.isEnabled())
			toolbar.add(patternOVOValidationAction);
		if(m_showMibBrowser != null && m_showMibBrowser.isEnabled())
			toolbar.add(m_showMibBrowser);
		if(m_showBrowserView != null && m_showBrowserView.isEnabled())
			toolbar.add(m_showBrowserView);
		if(m_showSshView != null && m_showSshView.isEnabled())
			toolbar.add(m_showSshView);
	}
	/**
	 * Stores the cool bar manager for later static rebuilds, so it must run before any
	 * refreshCoolBar call.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		
		m_coolBarManager = coolBar;
		
		// This tool bar and its "main" item are replaced at once by recreateCoolBar, which removes
		// every ToolBarContributionItem including this one.
		toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);

		IContributionItem[] items = coolBar.getItems();
		for (IContributionItem iContributionItem : items) {
			if(iContributionItem instanceof ToolBarContributionItem)
				coolBar.remove(iContributionItem);
		}
		coolBar.add(new ToolBarContributionItem(toolbar, "main"));
		recreateCoolBar();
	}	
	
	
	
	
	/**
	 * Clears the dirty state in the policy, action and agent card tab folders and in the server
	 * filter view; each view has its own try block so a failure in one does not skip the others.
	 */
	public static void checkUnsavedCTabItems(){
		try{
			// If the static folder is null or disposed, the Throwable is swallowed and this view
			// is skipped.
			CTabItem[] cTabs = PolicyView.folder.getItems();
			for(int i = 0;i<cTabs.length;i++){
				if(!cTabs[i].isDisposed()){
					// Unboxing a missing DIRTY_STATUS value throws NullPointerException, which
					// ends the loop for the remaining policy tabs.
					boolean dirty = (Boolean) cTabs[i].getData(PolicyView.DIRTY_STATUS);
					if(dirty){
						cTabs[i].setData(PolicyView.DIRTY_STATUS, Boolean.FALSE);
					}
				}
			}
		}catch(Throwable e){}
		try{
			CTabItem[] cTabs = ActionView.m_folder.getItems();
			for(int i = 0;i<cTabs.length;i++){
				if(!cTabs[i].isDisposed()){
					// Every live tab is cast to ActionTab without a check; a tab of another type
					// throws and ends this loop, unlike the agent card loop below, which tests
					// with instanceof.
					ActionTab tab = (ActionTab)cTabs[i];
					if(tab.m_isDirty)
						tab.m_isDirty = false;
				}
			}
		}catch(Throwable e){}
		try{
			CTabItem[] cTabs = AgentCardView.m_folder.getItems();
			for(int i = 0;i<cTabs.length;i++){
				if(!cTabs[i].isDisposed() && (cTabs[i] instanceof AgentTab)){
					AgentTab tab = (AgentTab)cTabs[i];
					if(tab.m_isDirty)
						tab.m_isDirty = false;
				}
			}
		}catch(Throwable e){}
		try{
			// Any error from getInstance or setDirty is swallowed, so this call cannot stop a
			// restart or exit.
			ServerFilterView.getInstance().setDirty(false);
		}catch(Throwable e){}
	}
	
	

}
