/*
 * Eclipse view that hosts the notification tabs, or tells users without rights that they cannot
 * use it. createPartControl checks the rights stored under VIEW_ID: at DISABLED or lower it shows
 * a message and a Close button and also schedules a UI job that hides the view; otherwise it
 * builds a tab folder holding one NotificationConfigTab and selects it. The constructor records
 * the latest instance in a static field, and the folder is static too, so getInstance and
 * getFolder return state from the most recently created view.
 */
package com.britevio.boom.gui.notify;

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

public class NotificationView extends ViewPart {

	
	/**
	 * Key passed to Repository.getRights to look up the current user's rights for this view.
	 */
	public static final int VIEW_ID = 2014;	
	/**
	 * findView uses this ID to locate the view when hiding it, so it must be the ID the workbench
	 * registers the view under.
	 */
	public static final String ID = "com.britevio.boom.gui.notify.NotificationView";
	public static CTabFolder m_folder = null;
	public static NotificationView m_instance = null;
	public NotificationConfigTab m_configTab = null;
	public Composite m_parent = null;
	
	
	public NotificationView() {
		// Each new view overwrites the static instance.
		m_instance = this;
	}

	public static NotificationView getInstance() {
		// A view constructed here has no site and no controls until the workbench sets it up.
		if(m_instance == null) {
			m_instance = new NotificationView();
		}
		return m_instance;
	}
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED) {
			parent.setLayout(new GridLayout(1, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
				}
			});

			// Hides the view on the UI thread without waiting for the user to click Close.
			UIJob uiJob = new UIJob("Close Viewcom.britevio.boom.gui.notify.NotificationView") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}
			};

			Repository.getUIJobManager().schedule(uiJob);
		} 
		else {
			setTitleImage(BMUI.IMAGE_NOTIFICATION_16x16);	
			
			m_parent = parent;
			// Stored in a static field, so it is shared through getFolder.
			m_folder = new CTabFolder(m_parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			m_folder.setSimple(false);
			m_folder.setMinimizeVisible(false);
			m_folder.setMaximizeVisible(false);
			m_folder.setBorderVisible(false);
			m_folder.setBackground(BMUI.color_unknown);
			
			m_configTab = new NotificationConfigTab(m_folder);
			
			// The config tab is the only tab created here, and it is selected.
			m_folder.setSelection(m_configTab);
		}
	}

	

	public void setFocus() {
		
	}
	
	public CTabFolder getFolder() {
		return m_folder;
	}

}
