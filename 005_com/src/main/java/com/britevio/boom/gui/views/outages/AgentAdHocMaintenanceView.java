/*
 * Shows an Eclipse view that first checks the current user's rights for view number 2011. When
 * access is denied, it shows an "Insufficient rights" label and a Close button, and it also
 * schedules a UI job that hides the view without waiting for the user. When access is granted, it
 * builds a tab folder that holds a single overview tab. setFocus does nothing.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.shared.UserRight;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class AgentAdHocMaintenanceView extends ViewPart 
{
	public final static String ID = "com.britevio.boom.gui.views.agentAdHocMaintenanceView";
	public final static int VIEW_ID = 2011;

	public CTabFolder 							folder = null;
	public AgentAdhocMaintenanceOverviewTab 		m_overviewCTab = null;
	
	
	@Override
	public void createPartControl(Composite parent) 
	{
		
		setTitleImage(BMUI.IMAGE_AGENTOUTAGE);
		
		// A rights value equal to DISABLED also counts as denied, because the comparison is
		// less-or-equal.
		if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED)
		{
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() 
			{
				
				@Override
				public void widgetSelected(SelectionEvent arg0) 
				{
					// Looks up this view on the page by ID and hides it.
					AgentAdHocMaintenanceView.this
						.getSite()
							.getPage()
								.hideView(AgentAdHocMaintenanceView.this.getSite().getPage().findView(ID));
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) 
				{
				}
			});
			
			// Closes the view through the job manager. The label and the button stay visible only
			// until this job runs.
			UIJob uiJob = new UIJob("Close View" + ID) 
			{	
				@Override
				public IStatus runInUIThread(IProgressMonitor arg0) 
				{
					AgentAdHocMaintenanceView.this
						.getSite()
							.getPage()
								.hideView(AgentAdHocMaintenanceView.this.getSite().getPage().findView(ID));
					
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
			// Returning here skips createFolder, so no tabs are ever built for a user without
			// rights.
			return;
		}
		
		
		setTitleImage(BMUI.IMAGE_AGENTOUTAGE);
			
		createFolder(parent);
		
	}

	public void createFolder(Composite parent) 
	{
		// The folder's tabs use the rounded style (setSimple(false)) and show no minimize or
		// maximize buttons.
		folder = new CTabFolder(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	    folder.setSimple(false);
	    folder.setMinimizeVisible(false);
	    folder.setMaximizeVisible(false);
	    folder.setBorderVisible(false);
	    folder.setBackground(BMUI.color_unknown);
	    
	    // The overview tab is selected at once so that the view opens with its content showing.
	    m_overviewCTab = new AgentAdhocMaintenanceOverviewTab(folder, SWT.NONE);
	    folder.setSelection(m_overviewCTab);
	    
	}

	@Override
	public void setFocus() 
	{
	}

}
