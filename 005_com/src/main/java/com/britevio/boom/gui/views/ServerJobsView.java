/*
 * Builds an Eclipse view holding a tab folder whose first tab is the server-jobs status tab, but
 * only when the repository grants rights of at least 2 for this view's id. With lower rights it
 * shows a warning label and a close button, and it also schedules a UI job that hides the view.
 * The folder and the title-keyed tab map are static, so every instance and the static helpers
 * share them; looking up, adding and closing tabs all go through that map by tab title. Gaining
 * focus re-sends the list command to the status tab. Minimize, maximize and restore swap the
 * folder's layout data and relayout the parent.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

public class ServerJobsView extends ViewPart implements MenuListener 
{

  public static final int VIEW_ID = 2003;
	public static final String ID = "com.britevio.boom.gui.views.serverjobsview";

	/**
	 * Each constructor call sets this, so it refers to the most recently created view;
	 * createPartControl and the layout helpers reach parent through it.
	 */
	private static ServerJobsView m_instance = null;

	/**
	 * Tabs keyed by their title text; addTab ignores a title already present and closeTab removes
	 * entries.
	 */
	public static HashMap<String,CTabItem> tabList = new HashMap<String,CTabItem>();
	public static CTabFolder folder = null;

	public Composite parent = null;

	public static String CONFIG_TYPE = "policy_type";
	
	public static String DIRTY_STATUS = "dirty_Status";
	public static String YES = "YES";
	public static String NO = "NO";
	public static String CANCEL = "CANCEL";
	
	/**
	 * Rights level read for VIEW_ID in createPartControl; any value below 2 leaves the view
	 * without its folder.
	 */
	public int m_rights;
	
	public ServerJobsStatusTab m_sjOverviewTab;
	
	public ServerJobsView() 
	{
        m_instance = this;
	}

	public static ServerJobsView getInstance() 
	{
		return m_instance;
	}

	public CTabFolder getFolder() 
	{
		return folder;
	}
	
	public HashMap<String,CTabItem> getTabList() 
	{
		return tabList;
	}

	public void createPartControl(final Composite parent) 
	{
	    m_rights = Repository.getInstance().getRights(ServerJobsView.VIEW_ID);
    
        if (m_rights < 2)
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
                public void widgetDefaultSelected(final SelectionEvent e) 
                {     
                }
    
                @Override
                public void widgetSelected(final SelectionEvent e)
                {
                    getSite().getPage().
                          hideView(getSite().getPage().findView(ServerJobsView.ID));      
                }
            });
            
            // Besides the manual close button, the view is hidden automatically: the job is queued
            // on the UI job manager, so the hide is done in runInUIThread rather than directly
            // inside createPartControl.
            UIJob uiJob = new UIJob("Close View" + ServerJobsView.ID) {
                @SuppressWarnings("synthetic-access")
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) 
                {
                    getSite().getPage().
                          hideView(getSite().getPage().findView(ServerJobsView.ID));      
                    return Status.OK_STATUS;
                }
            };
            
            Repository.getUIJobManager().schedule(uiJob);
            
            // Returning here leaves the folder and parent unset by this instance, which is why the
            // layout helpers check the folder before using it.
            return;
        }		
		m_instance.parent = parent;   
		
		ServerJobsView.folder = new CTabFolder(m_instance.parent, 2816);		
		// Vertical grab starts as false; maximize switches it to true and restore switches it
		// back.
		ServerJobsView.folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		ServerJobsView.folder.setSimple(false); 
		ServerJobsView.folder.setMinimizeVisible(false); 
		ServerJobsView.folder.setMaximizeVisible(false); 
		ServerJobsView.folder.setBorderVisible(false); 
	    ServerJobsView.folder.setBackground(BMUI.color_unknown);
	    
	    
	    // The status tab is built on this view and the shared folder, then selected so that it is
	    // the item setFocus finds.
	    m_sjOverviewTab = new ServerJobsStatusTab(this, folder);
                 
	    
	    folder.setSelection(m_sjOverviewTab);
	    
		
		this.setTitleImage(BMUI.IMAGE_SERVERJOBS);
	}
	
	
	// Get a tab from the tab-list
	public static CTabItem getTab(String name) 
	{
		return tabList.get(name);
	}
	
	public static boolean isTabOpen(String name) 
	{
		boolean b = false;

		CTabItem tab = tabList.get(name);
		if (tab != null)
		{
			b = true;
		}
		return b;
	}
	
	/**
	 * Tabs are compared by title text, not by identity, so any item with the same text as the
	 * selected tab counts as active.
	 */
	public static boolean isTabActiv(CTabItem tab) 
	{
		boolean b = false;

		CTabItem activeTab = folder.getSelection();
		if (tab.getText().equals(activeTab.getText())) {
			b = true;
		}
		return b;
	}

	public static void addTab(CTabItem tab) 
	{
		// If a tab with the same title is already mapped, the first one stays registered and the
		// new one is not added.
		if (!isTabOpen(tab.getText())) {
			tabList.put(tab.getText(), tab);
		}
	}
	

	// Close a tab
	public static void closeTab(String name) 
	{
		String newName = name;
		
		// strip the two-character dirty marker prefix
		if (name.startsWith("*")) 
		{
			newName = name.substring(2);
		}
		
		// For example "* Jobs" becomes "Jobs"; a name with no map entry leaves both the map and
		// the widgets unchanged.
		if (tabList.containsKey(newName) == true) 
		{
			CTabItem cTabItem = tabList.get(newName);

			// Disposing the item and removing its entry together keeps the map holding only tabs
			// that are still live.
			cTabItem.dispose();
			tabList.remove(newName);
		}

	}

	
	@Override
	public void dispose() 
	{
		super.dispose();
	}


	@Override
	public void setFocus() 
	{
        // Focus acts as a refresh trigger: when the folder exists and its selected item is the
        // status tab, that tab is passed the SJOBS_LIST command with a null argument.
        if (ServerJobsView.folder != null && !ServerJobsView.folder.isDisposed())
        {
            CTabItem ctf = ServerJobsView.folder.getSelection();
            if (ctf instanceof ServerJobsStatusTab)
            {
                ((ServerJobsStatusTab)ctf).onCommand("SJOBS_LIST", null);
            }
            
        }        
	}

	
	public void minimize(CTabFolderEvent event) 
	{
		// The null and disposed check covers a view whose createPartControl stopped at the rights
		// check, and a folder that has already been disposed.
		if (folder != null && !folder.isDisposed()) 
		{
			folder.setMinimized(true);
			m_instance.parent.layout(true);
		}
	}

	public void maximize(CTabFolderEvent event) 
	{
		if (folder != null && !folder.isDisposed()) 
		{
			folder.setMaximized(true);
			// Turning vertical grab on lets the folder take the parent's remaining height;
			// layout(true) then applies the new data.
			folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			m_instance.parent.layout(true);
		}
	}
	
	public void restore(CTabFolderEvent event) 
	{
		if (folder != null && !folder.isDisposed()) 
		{
			folder.setMinimized(false);
			folder.setMaximized(false);
			// Restores the grid data used at creation, without vertical grab.
			folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			m_instance.parent.layout(true);
		}
	}
	
	@Override
	public void menuHidden(final MenuEvent e) 
	{
		
	}

	@Override
	public void menuShown(MenuEvent e) 
	{

	}
}
