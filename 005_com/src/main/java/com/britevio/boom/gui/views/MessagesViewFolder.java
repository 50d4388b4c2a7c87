/*
 * Shows message tabs in a folder and gives it a right-click menu that adds live or archived
 * message tabs, renames the selected tab, adds it to the predefined tabs and closes tabs.
 * Selecting a tab reloads that tab's table and rebuilds its summary. Menu items are told apart by
 * the string stored as their data. Each time the menu opens, menuShown enables or disables items
 * from the tab count, the selected tab's style, whether that tab is predefined, and whether the
 * settings allow another tab for this view.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.actions.AddToPredefinedTabsActions;
import com.britevio.boom.gui.views.actions.RenameTabAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MessagesViewFolder extends CTabFolder {
	
	private Composite m_parent = null;
	/**
	 * Points back at the folder so the anonymous listeners below can reach it.
	 */
	private MessagesViewFolder m_this = null;
	public MessagesView m_msgView = null;
	/**
	 * Only stored and returned through setSecondView and getSecondView.
	 */
	private MessagesView m_secondView = null;
	
	public final static String ADD_INDI_TAB = "Add Tab";

	/**
	 * Each menu item uses this text as its label and as its data, and menuShown matches on the
	 * data to find the item.
	 */
	private static String RENAME = "Rename";
	private static String CLOSE = "Close";
	private static String CLOSE_OTHER = "Close Other";
	private static String CLOSE_ALL = "Close All";	

	public MessagesViewFolder(MessagesView msgView, Composite parent,
			int style) {
		super(parent, style);
		
		m_msgView = msgView;
		m_parent = parent;
		m_this = this;
		
		setSimple(false);
		setMinimizeVisible(false);
		setMaximizeVisible(false);		
		setBorderVisible(false);
		// Shows the close button on tabs that are not selected as well as on the selected one.
		setUnselectedCloseVisible(true);
		
		createContentMenu();
		
		addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				// Each selection replaces the viewer input with fresh elements. Archived tabs
				// supply elements themselves, other tabs through their event provider, and the
				// summary is rebuilt in both cases.
				if(e.item instanceof MessageBrowserTabArch)	{
					MessageBrowserTabArch mtb = (MessageBrowserTabArch)e.item;
					
					mtb.tableViewer.setInput(mtb.getElements(null));
					mtb.createSummary();
				}
				else if(e.item instanceof MessageBrowserTab) {
					MessageBrowserTab mtb = (MessageBrowserTab)e.item;
					
					mtb.tableViewer.setInput(mtb.getEventProvider().getElements(null));
					mtb.createSummary();					
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {								
			}});
	}
	
	public void createContentMenu() {
        final Menu	menu = new Menu(this);
        
        MenuItem mi;
        mi = new MenuItem(menu, SWT.DEFAULT);
        mi.setText(ADD_INDI_TAB);
        mi.setData(ADD_INDI_TAB);
        mi.setImage(BMUI.IMAGE_INDICATIONS);
        mi.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				// Appends the new tab at the end, since the index is the current item count. Only
				// this item stores and reloads the UI settings after selecting the tab; the
				// archived-tab item does not.
				MessageBrowserTab mtb = new MessageBrowserTab(
						m_msgView.getSite(),
						m_this, 
						SWT.CLOSE,
						m_this.getItemCount(),
						null,
						true,  MessageBrowserTab.NEW_TAB, null);
	    		m_this.setSelection(mtb);	    		
	    		UISettings.getInstance().storeAndReload();
			}});
        
        MenuItem mi_sep = new MenuItem(menu, SWT.SEPARATOR);
        // Separators get an empty string as data so that the getData().equals checks in menuShown
        // never call equals on null.
        mi_sep.setData("");
        
        mi = new MenuItem(menu, SWT.DEFAULT);
        mi.setText("Add Archived Tab");
        mi.setData("");
        mi.setImage(BMUI.IMAGE_ARCH);
        mi.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				MessageBrowserTabArch mtb = new MessageBrowserTabArch(
						m_msgView.getSite(),
						m_this, 
						SWT.CLOSE,
						m_this.getItemCount(),
						null,
						true);
	    		m_this.setSelection(mtb);							
			}});
     mi.setEnabled(true);
        
        mi_sep = new MenuItem(menu, SWT.SEPARATOR);
        mi_sep.setData("");
        
        MenuItem mi_rename = new MenuItem(menu, SWT.DEFAULT);
        mi_rename.setText(RENAME);
        mi_rename.setData(RENAME);
        mi_rename.addListener(SWT.Selection, new Listener(){
        	
			public void handleEvent(Event event) {
				// getSelection is null when there are no tabs, so this relies on menuShown
				// disabling Rename when the folder is empty.
				CTabItem currentTab = m_this.getSelection();				
				RenameTabAction rename = new RenameTabAction(
						m_this, m_parent.getShell(), currentTab.getText());				
				rename.run();				 
			}
        });

        MenuItem mi_addToPredTabs = new MenuItem(menu, SWT.DEFAULT);
        mi_addToPredTabs.setText("Add to Predefined Tabs");
        mi_addToPredTabs.setData("AddToPredefinedTabs");
        mi_addToPredTabs.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				AddToPredefinedTabsActions addToPredTabs = new AddToPredefinedTabsActions(
						m_this, m_msgView);
				addToPredTabs.run();
			}});

        mi_sep = new MenuItem(menu, SWT.SEPARATOR);
        mi_sep.setData("");
        
        MenuItem mi_close = new MenuItem(menu, SWT.DEFAULT);
        mi_close.setText(CLOSE);
        mi_close.setData(CLOSE);
        mi_close.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				CTabItem msgTab = m_this.getSelection();				
				// Closes the tab only if its style is exactly SWT.CLOSE; any other style leaves it
				// open.
				if(msgTab.getStyle() == SWT.CLOSE)
					msgTab.dispose();
			}});		
        
        MenuItem mi_closeOther = new MenuItem(menu, SWT.DEFAULT);        
        mi_closeOther.setText(CLOSE_OTHER);
        mi_closeOther.setData(CLOSE_OTHER);
        mi_closeOther.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				CTabItem currentTab = m_this.getSelection();
				CTabItem[] tabs = m_this.getItems();
				for(int i=0; i < tabs.length; i++) {
					// Keeps the selected tab and disposes every other tab whose style is exactly
					// SWT.CLOSE.
					if(!currentTab.equals(tabs[i])) {
						MessageBrowserTab msgTab = (MessageBrowserTab)tabs[i];
						if(msgTab.getStyle() == SWT.CLOSE)
							msgTab.dispose();
					}
				}
			}});
        
        MenuItem mi_closeAll = new MenuItem(menu, SWT.DEFAULT);
        mi_closeAll.setText(CLOSE_ALL);
        mi_closeAll.setData(CLOSE_ALL);
        mi_closeAll.addListener(SWT.Selection, new Listener(){

			public void handleEvent(Event event) {
				CTabItem[] tabs = m_this.getItems();
				for(int i=0; i < tabs.length; i++) {
					MessageBrowserTab msgTab = (MessageBrowserTab)tabs[i];
					if(msgTab.getStyle() == SWT.CLOSE)
						msgTab.dispose();
				}
			}});
        
        
        menu.addMenuListener(new MenuListener(){

			public void menuHidden(MenuEvent e) {				
			}

			// The first pass sets defaults from the tab count. With 0 tabs the close items and
			// Rename are disabled. With 1 tab Close is enabled and Close Other and Close All are
			// disabled. With more than 1 tab every item is enabled. The second pass then overrides
			// some items. For example, with two tabs and a predefined tab selected, every item
			// starts enabled, then Rename and Add to Predefined Tabs turn off.
			public void menuShown(MenuEvent e) {
				MenuItem[] mi = menu.getItems();				
				MessagesViewFolder msgViewFolder = m_this;
				int count = msgViewFolder.getItemCount();
				if(count == 0) {					
					for(int index=0; index < mi.length; index++){
						if(mi[index].getData().equals(CLOSE) || 
						   mi[index].getData().equals(CLOSE_OTHER) ||  
						   mi[index].getData().equals(CLOSE_ALL) ||
						   mi[index].getData().equals(RENAME)) 
							mi[index].setEnabled(false);						
					}
				}
				else if(count == 1) {
					for(int index=0; index < mi.length; index++){
						if(mi[index].getData().equals(CLOSE))
							mi[index].setEnabled(true);
						else if(mi[index].getData().equals(CLOSE_OTHER) || 
								 mi[index].getData().equals(CLOSE_ALL))
							mi[index].setEnabled(false);						
					}					
				}
				else if(count > 1) {					
					for(int index=0; index < mi.length; index++){
						mi[index].setEnabled(true);
					}
				}
				// This is null when count is 0, so every use of tab below is guarded by count > 0.
				CTabItem tab = msgViewFolder.getSelection();
				
				for(int index=0; index < mi.length; index++){
					String actionTitle = (String)mi[index].getData();
					
					if(count > 0 && actionTitle.equals(CLOSE)) {
						if(tab.getStyle() == SWT.CLOSE)
							mi[index].setEnabled(true);
						else
							mi[index].setEnabled(false);
					}		
					else if (actionTitle.equals(ADD_INDI_TAB)) {
						// A view that has a secondary ID is checked against the second view's ID,
						// so each view keeps its own tab limit in the settings.
						String viewID = "com.britevio.boom.gui.views.msgview";
						if(m_msgView.getSecondaryID() != null)
							viewID = "com.britevio.boom.gui.views.msgview:MsgView2";
						mi[index].setEnabled(UISettings.getInstance().IB_canAddNewTab(viewID));
					}
					else if(count > 0 && actionTitle.equals(RENAME)) {
						if(tab instanceof MessageBrowserTab)						
							mi[index].setEnabled(!((MessageBrowserTab)tab).isPredefinedTab());
					}
					else if(count > 0 && actionTitle.equals("AddToPredefinedTabs")) {						
						if(tab instanceof MessageBrowserTab) {							
							mi[index].setEnabled(!((MessageBrowserTab)tab).isPredefinedTab());	
						}
					}
				}
			}});
        setMenu(menu);
        
	}
	
	public void setSecondView(MessagesView secondView) {
		m_secondView = secondView;		
	}
	
	public MessagesView getSecondView() {
		return m_secondView;
	}
	
	public String getViewSecondaryID() {
		return m_msgView.getSecondaryID();
	}
	
	public MessagesView getView() {
		return m_msgView;
	}
	
	/**
	 * Delegates unchanged to CTabFolder.
	 */
	public void setSelection(CTabItem item) {
		super.setSelection(item);
				
	}			
}
