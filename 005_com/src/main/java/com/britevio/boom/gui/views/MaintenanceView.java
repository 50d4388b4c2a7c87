/*
 * Eclipse view that hosts maintenance event browser tabs in a MaintenanceViewFolder. A static
 * instance field holds the first constructed view until dispose clears it, and the static
 * showMaintenanceTab methods reach the view through that field. When the user lacks the
 * maintenance indications right, the view schedules a job that hides it. Otherwise it builds the
 * folder and schedules a job that opens the first tab. Tab creation always runs inside UIJobs
 * handed to the job manager.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventBrowserProvider;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;

public class MaintenanceView extends ViewPart {

	/**
	 * Part id that is passed to showView when the view has to be opened.
	 */
	public static final String ID = "com.britevio.boom.gui.views.MaintenanceView"; //$NON-NLS-1$

	public MaintenanceViewFolder m_folder;
	
	/**
	 * Set only by a constructor call made while it is null, and reset by dispose. The static tab
	 * methods do nothing while it is null.
	 */
	public static MaintenanceView instance = null;
	
	public MaintenanceView() {
		if (instance == null) {
			instance = this;
		}
	}
	
	public static MaintenanceView getInstance() {
		return instance;
	}
	
	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	public void createPartControl(Composite parent) {
		// At or below DISABLED the view closes itself. The hide is scheduled as a UI job instead
		// of being done during part creation, and m_folder stays null on this branch.
		if (Repository.getInstance().getRights(UserRight.RIGHT_MAINTENANCE_INDICATIONS) <= UserRight.DISABLED){
			GuiClient.getInstance();
			UIJob uiJob = new UIJob("Close View")
			{
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					MaintenanceView.this.getSite().getPage().hideView(
							MaintenanceView.this.getSite().getPage().findView("com.britevio.boom.gui.views.MaintenanceView")
							);
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
		}else {
			m_folder = new MaintenanceViewFolder(this, parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );		
			setTitleImage(BMUI.IMAGE_INDICATIONS_MAINTENANCE);
			// The first tab is opened in a later job, after m_folder has been assigned.
			UIJobManager.getInstance().schedule(new UIJob("maintenanceOpen"){
				public IStatus runInUIThread(IProgressMonitor monitor){
					showMaintenanceTab(m_folder);
					return null;
				}
			});
		}
	}

	public void setFocus() {
	}
	
	/**
	 * Each cleanup step has its own try, so a failure while disposing the tabs or the folder is
	 * logged and super.dispose still runs. instance is cleared last so that later static calls see
	 * no view.
	 */
	public void dispose() {
		try {
			for (CTabItem item : m_folder.getItems()) {
				item.dispose();
			}
			m_folder.dispose();
		}catch (Throwable t) {
			RTLogger.print(5, "", t);
		}
		
		try {
			super.dispose();
		} catch (Throwable t) {
			RTLogger.print(5, "", t);
		}
		instance = null;
	}
	
	/**
	 * Appends a tab at index getItemCount, with no title and no filter, then selects it and
	 * activates the view.
	 */
	public static void showMaintenanceTab(CTabFolder folder) {
		if (MaintenanceView.getInstance() != null) {
			if(!folder.isDisposed()) {
				MessageBrowserTab mtb =
					new MessageBrowserTab(MaintenanceView.getInstance().getSite(), folder, SWT.CLOSE, folder.getItemCount(), null, true, new EventBrowserProvider(Repository.getOuEventProvider()), Repository.getOuEventsSummary(), MessageBrowserTab.DEFAULT_TAB, null);
				folder.setSelection(mtb);
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MaintenanceView.getInstance());
			}
		}
	}
	
	/**
	 * Opens the view when no instance exists, then schedules the tab creation as a job. The job
	 * checks the instance and the folder itself, so it quietly does nothing if the view is still
	 * absent or was hidden for lack of rights.
	 */
	public static void showMaintenanceTab(final String outagePolicyID ,final String outagePolicyName ,final String title) {
		try {
			// A failure to open the view is logged. The job below checks again for the instance
			// and folder, which may still be missing.
			if (MaintenanceView.getInstance() == null){
				try {
					IWorkbenchPage activePage = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
					activePage.showView(MaintenanceView.ID);
				} catch (Throwable t) {
					RTLogger.print(5, "Error opening Maintenance view", t);
				}
			} 
			{  			
				UIJobManager.getInstance().schedule(new UIJob("OPenMTAB"){
					public IStatus runInUIThread(IProgressMonitor monitor){
						if (MaintenanceView.getInstance() != null && MaintenanceView.getInstance().m_folder != null ) {
							if(!MaintenanceView.getInstance().m_folder.isDisposed()) {
								MessageBrowserTab mtb =
									new MessageBrowserTab(MaintenanceView.getInstance().getSite(), MaintenanceView.getInstance().m_folder, SWT.CLOSE, MaintenanceView.getInstance().m_folder.getItemCount(), title, true, new EventBrowserProvider(Repository.getOuEventProvider()), Repository.getOuEventsSummary(), MessageBrowserTab.DEFAULT_TAB, null);
								// With a policy ID, the new tab gets a filter on
								// MaintenancePolicyID matching that ID and labelled with
								// outagePolicyName; without one, the tab lists every event from
								// the outage event provider.
								if(outagePolicyID != null){
									EventFilter ef = new EventFilter(outagePolicyName,"MaintenancePolicyID",outagePolicyID,false,3,mtb.tableViewer,false,0,0);
									ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
								}
								MaintenanceView.getInstance().m_folder.setSelection(mtb);
								Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(MaintenanceView.getInstance());
							}
						}
						return null;
					} 
				});
			}
		} catch (Throwable t) {
			RTLogger.print(5, "Error creating Maintenance browser tab", t);
		}
	}
	
}
