/*
 * Hosts server policy editing in a tab folder that is shared statically, so other classes can
 * open, find and close tabs without a reference to the view. createPartControl either shows an
 * insufficient-rights notice and schedules the view's own closing, or builds the folder. The
 * folder holds overview tabs (one main and one per slave) and closable ServerPolicyTab editors.
 * Open editors are registered in m_tabList by TABID data or title. The folder's context menu
 * enables Close / Close Others / Close All according to the selection and tab count. Before dirty
 * editors are closed, the user is asked whether to save them.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ModifyServerPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.part.ViewPart;

public class ServerPolicyView extends ViewPart implements Listener, MenuListener {

	public static final String TABID = "TABID";
	
	public static final String ID = "com.britevio.boom.gui.views.serverPolicyView"; //$NON-NLS-1$
	public static final int VIEW_ID = 2012;

	/**
	 * Set by the constructor and used by createContentMenu as the menu and item listener, so the
	 * view must be constructed before the menu is built.
	 */
	private static ServerPolicyView m_instance = null;
	
	/**
	 * Constructor
	 */
	public ServerPolicyView() {
		m_instance = this;
	}

	public static ServerPolicyView getInstance() {
		return m_instance;
	}

	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		this.setTitleImage(BMUI.IMAGE_MODIFYPOL);
		
		// Without rights the folder is never created; the label and button give a manual close,
		// and the scheduled UI job hides the view once the UI thread runs it.
		if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED) {
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}

				@Override
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(ServerPolicyView.ID));
				}
			});
			UIJob uiJob = new UIJob("Close View"+ServerPolicyView.ID) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					getSite().getPage().hideView(getSite().getPage().findView(ServerPolicyView.ID));
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);	
			return;
		}
		
		this.setTitleImage(BMUI.IMAGE_MODIFYPOL);
		createFolder(parent);
	}

	public static CTabFolder folder = null;
	
	public static ServerPolicyOverviewTab m_overviewCTab = null;
	
	/**
	 * Keyed by the tab's TABID data as a string, or by its title when no TABID is set; disposed
	 * entries are pruned lazily by getTab.
	 */
	public static Map<String, CTabItem> m_tabList = new HashMap<String, CTabItem>();
	
	public void createFolder(Composite parent) {		
		folder = new CTabFolder(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setMinimizeVisible(false);
		folder.setMaximizeVisible(false);
		folder.setBorderVisible(false);
		folder.setBackground(BMUI.color_unknown);
		folder.addCTabFolder2Listener(new CTabFolder2Listener() {
			
			@Override
			public void showList(CTabFolderEvent event) {}
			
			@Override
			public void restore(CTabFolderEvent event) {}
			
			@Override
			public void minimize(CTabFolderEvent event) {}
			
			@Override
			public void maximize(CTabFolderEvent event) {}
			
			@Override
			public void close(CTabFolderEvent event) {
				// Only editor tabs are checked for unsaved changes; CANCEL vetoes the close
				// through doit, OK saves to the tab's server first, and any other answer closes
				// without saving.
				if (event.item != null && event.item instanceof ServerPolicyTab) {
					ServerPolicyTab opt =  (ServerPolicyTab)event.item;
					
					if (opt.getPolicyDetailComposite() != null 
							&& opt.getPolicyDetailComposite().isDirty()) {
						
						SaveDialog dialog = new SaveDialog(
								opt.getPolicyDetailComposite().getShell());
						dialog.init(opt.getParent(), CLOSE,
								null, SaveDialog.POLICY);
						dialog.setBlockOnOpen(true);	 
						dialog.open();
						
						int returnCode = dialog.getReturnCode();			
						if (returnCode == SaveDialog.CANCEL){
							event.doit = false;
						}
						else if(returnCode == SaveDialog.OK) {
							opt.getPolicyDetailComposite().saveServerPolicy(opt.m_server);
						}
					}
				}
			}
		});
		folder.addListener(SWT.MenuDetect, new Listener() {			
			@Override
			public void handleEvent(Event event) {
				// The event position is in display coordinates and is mapped into folder
				// coordinates to find the tab under the pointer. Selecting that tab here makes
				// menuShown and handleEvent act on the right-clicked tab rather than the
				// previously active one.
				Point pt = folder.getDisplay().map(null, folder, new Point(event.x, event.y));
	            CTabItem newSelectedTab = folder.getItem(pt);
	            CTabItem activeTab = folder.getSelection();
	            
	            if (newSelectedTab == null || newSelectedTab.equals(activeTab)) {
					return;
				}
	             
	            for (int i = 0; i < folder.getItemCount(); i++) {
					CTabItem tab = folder.getItem(i);
					if (tab != null && tab.equals(newSelectedTab)) {	
						if (tab instanceof ServerPolicyOverviewTab) {
							((ServerPolicyOverviewTab)tab).getControl().setVisible(true);
						}
						else if (tab instanceof ServerPolicyTab) {
							((ServerPolicyTab)tab).getControl().setVisible(true);
						}
						folder.setSelection(tab);
						return;
					}
				}
			}
		});
		
		createContentMenu();
		
		// The main overview tab has a null server; one more overview tab is added for each name
		// from getSlaves(1), and the main one is selected at the end.
		m_overviewCTab = new ServerPolicyOverviewTab(folder, SWT.NONE, null);
		List<String> slaves = Repository.getInstance().getSlaves(1);
		for (String slave : slaves) {
			new ServerPolicyOverviewTab(folder, SWT.NONE, slave);
		}
		folder.setSelection(m_overviewCTab);
	}

	
	public static final String CLOSE_ALL = "CLOSE_ALL";
	public static final String CLOSE_OTHERS = "CLOSE_OTHERS";
	public static final String CLOSE = "CLOSE";
	
	
	/**
	 * Creates a context menu for the CTab folder
	 */
	public static void createContentMenu() {				
		Menu menu = new Menu(folder);
		menu.addMenuListener(m_instance);
		// The leading separator carries no data, so every loop that tests getData() for null
		// leaves it untouched.
		MenuItem mi = new MenuItem(menu, SWT.SEPARATOR);
		
		// close
		mi = new MenuItem(menu, SWT.DEFAULT);
		mi.setText("Close");
		// The data string identifies the action; handleEvent reads it back from the clicked item
		// to decide which close variant to run.
		mi.setData(CLOSE);
		mi.addListener(SWT.Selection, m_instance);
		
		
		// close others
		mi = new MenuItem(menu, SWT.DEFAULT);
		mi.setText("Close Others");
		mi.setData(CLOSE_OTHERS);
		mi.addListener(SWT.Selection, m_instance);
		
		// close all
		mi = new MenuItem(menu, SWT.DEFAULT);
		mi.setText("Close All");
		mi.setData(CLOSE_ALL);
		mi.addListener(SWT.Selection, m_instance);
		
		folder.setMenu(menu);
	}
	
	
	public void setFocus() {}

	
	/**
	 * Reuses the open tab registered under the policy ID if one exists, otherwise creates and
	 * selects a new editor. A null policy always gets a fresh tab that is not registered in
	 * m_tabList.
	 */
	public static void displayTab(ModifyServerPolicy policy, String server) {
		CTabItem tab = null;
		if (policy != null) {
			tab = getTab(policy.getID());
		}		 
		if (tab == null) {			
			tab = new ServerPolicyTab(policy, folder, SWT.CLOSE, server);
			folder.setSelection(tab);
			
			if (policy != null) {
				addTab(tab);
			}
		}
		else {		
			folder.setSelection(tab);
		}
	}
	
	
	public static void displayTab(ModifyServerPolicy policy, int index, String server) {
		// Only a positive index places the new tab at that position; 0 or -1 fall back to the
		// plain overload, which also reuses an existing tab.
		if (index > 0) {
			ServerPolicyTab tab = new ServerPolicyTab(policy, folder, SWT.CLOSE, index, server);
			folder.setSelection(tab);
			addTab(tab);
		}
		else {
			displayTab(policy, server);
		}
	}


	/**
	 * Returns a specific tab.
	 * Check, if tab is disposed, and remove tab id from list.
	 * @param idOrName
	 * @return CTabItem
	 */
	public static CTabItem getTab(String idOrName) {
		CTabItem cTabItem = m_tabList.get(idOrName);
		// A tab disposed by the folder or the menu actions leaves its entry behind; the stale
		// entry is removed here and treated as not open.
		if (cTabItem != null && cTabItem.isDisposed()) {
			m_tabList.remove(idOrName);
			cTabItem = null;
		}
		return cTabItem;
	}


	/**
	 * Checks if a tab is open.
	 * 
	 * @param name the id or name of the tab we want to check if open.
	 * @return true if the policy tab is already open, otherwise false.
	 */
	public static boolean isTabOpen(String name) {
		boolean b = false;
		// Disposed tabs are pruned through getTab and do not count as open.
		if (getTab(name) != null) {
			b = true;
		}
		return b;
	}
	
	
	/**
	 * This method is used to check if a tab is active
	 * 
	 * @param tab
	 * @return
	 */
	public static boolean isTabActiv(CTabItem tab) {
		boolean b = false;
		CTabItem activeTab = null;
		activeTab = folder.getSelection();		
		// Tabs are compared by title, not identity, so any tab whose text equals the selected
		// tab's text counts as active.
		if (tab.getText().equals(activeTab.getText())) {
			b = true;
		}
		return b;
	}

	
	public static void reOpenTab (ModifyServerPolicy outagePolicy, String newName, Composite parent, String server){
		int index = -1;
		String id = outagePolicy.getID();
		CTabItem oldTab = getTab(id);
		if (oldTab != null) {
			// The position is looked up before closing, so the replacement appears where the old
			// tab was; e.g. an old tab at index 3 is disposed and the new one is created at index
			// 3. The method does nothing if the policy's tab is not open.
			index = getTabIndex(newName);
			closeTab(id);
			if (index > 0) {
				displayTab(outagePolicy, index, server);
			}
			else {
				displayTab(outagePolicy, server);
			}
		}
	}
	
	
	/**
	 * Closes and removes a specific tab.
	 * @param idOrName
	 */
	public static void closeTab(String idOrName) {
		if (m_tabList.containsKey(idOrName)){
			CTabItem cTabItem = m_tabList.get(idOrName);
			try {
				// Dispose failures are ignored so that the registry entry is still removed below.
				cTabItem.dispose();
			} catch (Throwable e) {
				// nop
			}
			m_tabList.remove(idOrName);
		}
	}


	/**
	 * Adds a tab.
	 * @param tab CTabItem
	 */
	public static void addTab(CTabItem tab) {		
		if (tab.getData(TABID) != null) {
			// Non-string TABID data is turned into its string form, so an Integer 42 is stored
			// under "42".
			m_tabList.put(""+tab.getData(TABID), tab);
		}
		else {
			m_tabList.put(tab.getText(), tab);
		}
	}
	
	public static int getTabIndex(String tabName) {
		CTabItem[] items = folder.getItems();
        for (int i = 0; i < items.length; i++) {
        	CTabItem tab = items[i];
        	// Returns the first tab whose title equals the name, or whose TABID data equals it; -1
        	// when none match.
        	if (tab.getText().equals(tabName) || tabName.equals(tab.getData(TABID))) {
				return i;
			}
		}        
        return -1;
	}
	
	
	public static ServerPolicyTableProvider getProvider() {
		ServerPolicyTableProvider provider = null;
		try {
			// Returns null if the overview tab has not been created yet, because the failed field
			// access is caught.
			provider = m_overviewCTab.m_provider;
		} catch (Throwable e) {
			// nop
		}
		return provider;
	}

	
	public void menuHidden(MenuEvent e) {}
	
	
	public void menuShown(MenuEvent e) {
		Menu menu = (Menu) e.getSource();
		MenuItem[] mi = menu.getItems();
		
		// The count includes every overview tab, so with only the main overview and one editor
		// open, cTabCount is 2.
		int cTabCount = folder.getItemCount();
		CTabItem selTab = folder.getSelection();
		
		// no cTab open
		if(cTabCount == 0)	{
			for (int index = 0; index < mi.length; index++)	{
				String action = (String) mi[index].getData();
				if (action != null) {
					mi[index].setEnabled(false);
				}
			}
			return;
		}

		// group 1 selected (Start page)
		if (selTab instanceof ServerPolicyOverviewTab) {
			// With the overview selected and nothing else open, all actions are disabled; with
			// more tabs, Close stays off because overview tabs cannot be closed, while Close
			// Others and Close All are enabled.
			if (cTabCount == 1)	{
				for (int index = 0; index < mi.length; index++) {
					String action = (String) mi[index].getData();
					if (action != null)	{
						mi[index].setEnabled(false);
					}
				}
				return;
			}
			else if (cTabCount > 1) {
				for (int index = 0; index < mi.length; index++) {
					String action = (String) mi[index].getData();
					if (action != null)	{
						if (action.equals(CLOSE_ALL) || action.equals(CLOSE_OTHERS)) {
							mi[index].setEnabled(true);
						}
						else {
							mi[index].setEnabled(false);
						}						
					}
				}
				return;
			}			
		}// group 2 selected (Other tab)
		else if (selTab instanceof ServerPolicyTab) {
			// An editor plus one other tab (e.g. main overview and this editor, count 2) leaves
			// nothing else to close, so only Close is enabled; with more than two tabs every
			// action is enabled.
			if(cTabCount == 2) {
				for (int index = 0; index < mi.length; index++)	{
					String action = (String) mi[index].getData();
					if(action != null) {
						if(action.equals(CLOSE)) {
							mi[index].setEnabled(true);
						}
						else {
							mi[index].setEnabled(false);
						}
					}
				}
				return;
			}
			else if (cTabCount > 2) {
				for (int index = 0; index < mi.length; index++) {
					String action = (String) mi[index].getData();
					if (action != null) { 
						mi[index].setEnabled(true);
					}
				}
				return;
			}
			else {
				for (int index = 0; index < mi.length; index++)	{
					String action = (String) mi[index].getData();
					if(action != null) {
						mi[index].setEnabled(false);
					}
				}
			}
		}		
	}

	@Override
	public void handleEvent(Event event) {
		String menuAction = (String)event.widget.getData();
		CTabItem selectedTab = folder.getSelection();
		boolean dirtyStatus = false;
		
		if (menuAction.equals(CLOSE)) {
			// Close only acts on editor tabs; a dirty editor first gets a blocking save dialog
			// where cancel keeps it open, OK saves and then closes, and any other answer closes
			// without saving.
			if (selectedTab instanceof ServerPolicyTab) {
				ServerPolicyTab modifyPolicyTab =  (ServerPolicyTab)selectedTab;
				if (modifyPolicyTab.getPolicyDetailComposite() != null 
						&& modifyPolicyTab.getPolicyDetailComposite().isDirty()){
					SaveDialog dialog = new SaveDialog(modifyPolicyTab.getPolicyDetailComposite().getShell());
					dialog.init(modifyPolicyTab.getParent(), CLOSE,
							null, SaveDialog.POLICY);
					dialog.setBlockOnOpen(true);
					dialog.open();
					
					int returnCode = dialog.getReturnCode();			
					if (returnCode == SaveDialog.CANCEL){
						event.doit = false;
					}
					else if(returnCode == SaveDialog.OK) {				
						modifyPolicyTab.getPolicyDetailComposite().saveServerPolicy(modifyPolicyTab.m_server);
						
						// run menu action if save was not cancel
						runContentMenuAction(CLOSE);
					}
					else {
						// close radio button was pressed
						// run menu action to close tab without saving outage policy
						runContentMenuAction(CLOSE);
					}
				}
				else {
					runContentMenuAction(CLOSE);
				}
			}
		}
		else if (menuAction.equals(CLOSE_OTHERS)) {
			CTabItem[] cTabs = folder.getItems();
			// The scan stops at the first dirty editor other than the selected tab; if one is
			// found, OpenSaveDialogMulitple takes over the action, otherwise the tabs are closed
			// at once.
			for (int index = 0; index < cTabs.length; index++) {
				CTabItem tab = cTabs[index];
				if (tab instanceof ServerPolicyOverviewTab) {
				}
				else if(tab.equals(selectedTab)){
				}
				else if (tab instanceof ServerPolicyTab) {
					ServerPolicyTab modifyPolicyTab =  (ServerPolicyTab)tab;
					if (modifyPolicyTab.getPolicyDetailComposite() != null && modifyPolicyTab.getPolicyDetailComposite().isDirty()){
						dirtyStatus = true;
						break;
					}
				}
			}
			
			if (dirtyStatus) {
				new OpenSaveDialogMulitple(folder, CLOSE_OTHERS);
			}
			else {
				// no dirty cTab
				// continue menu action close others
				runContentMenuAction(CLOSE_OTHERS);
			}			
		}
		else if (menuAction.equals(CLOSE_ALL)) {
			CTabItem[] cTabs = folder.getItems();
			// Like Close Others, except the selected editor is included in the dirty check.
			for (int index = 0; index < cTabs.length; index++) {
				CTabItem tab = cTabs[index];
				if (tab instanceof ServerPolicyOverviewTab) {
				}
				else if (tab instanceof ServerPolicyTab) {
					ServerPolicyTab modifyPolicyTab =  (ServerPolicyTab)tab;
					if (modifyPolicyTab.getPolicyDetailComposite() != null && modifyPolicyTab.getPolicyDetailComposite().isDirty()) {
						dirtyStatus = true;
						break;
					}
				}
			}
			
			if (dirtyStatus) {
				new OpenSaveDialogMulitple(folder, CLOSE_ALL);
			}
			else {
				// no dirty cTab
				// continue menu action close all
				runContentMenuAction(CLOSE_ALL);
			}			
		}
	}
	

	/**
	 * Run the selected menu action.
	 * The selected cTab in the folder will be checked.
	 * @param type CLOSE | CLOSE_ALL | CLOSE_OTHERS 
	 */
	public void runContentMenuAction(String type) { 
		CTabItem[] openTabs = null;
		CTabItem selTab = null;
		int index;
		
		// The item array is taken before anything is disposed, so disposing inside the loops does
		// not shift the tabs still to be visited. Overview tabs are never disposed by any action,
		// and registry entries of disposed tabs are dropped later by getTab.
		openTabs = folder.getItems();
		selTab = folder.getSelection();
		
		if (type.equals(CLOSE)) {
			if (!(selTab instanceof ServerPolicyOverviewTab)) {
				selTab.dispose();
			}
		}
		else if (type.equals(CLOSE_ALL)) {
			for (index = 0; index < openTabs.length; index++) {
				CTabItem cTab = openTabs[index];
				if (!(cTab instanceof ServerPolicyOverviewTab)) {
					cTab.dispose();
				}
			}			
		}		
		else if (type.equals(CLOSE_OTHERS)) {
			for (index = 0; index < openTabs.length; index++) {
				if (!openTabs[index].equals(selTab)) {
					CTabItem cTab = openTabs[index];
					if (!(cTab instanceof ServerPolicyOverviewTab)) {
						cTab.dispose();
					}
				}
			}							
		}
	}
}
