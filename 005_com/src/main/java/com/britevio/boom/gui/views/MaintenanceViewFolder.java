/*
 * Tab folder for the maintenance view whose tabs are MessageBrowserTab items over the outage event
 * provider. The constructor sets the folder's look and attaches the context menu. It also adds a
 * selection listener that reloads a tab's table input and summary each time the tab is selected.
 * The context menu adds tabs and closes the selected tab, the other tabs or all closable tabs. Its
 * item states are recomputed from the tab count and the current selection each time it opens.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventBrowserProvider;
import com.britevio.boom.engine.Repository;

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

public class MaintenanceViewFolder extends CTabFolder {
	/**
	 * Owning view, whose site is used when the menu creates a tab.
	 */
	private MaintenanceView m_msgView;
	private Composite m_parent = null;

	/**
	 * Each text also serves as the item's data, which menuShown compares to find the close items.
	 */
	private static String CLOSE = "Close"; 
	private static String CLOSE_OTHER = "Close Other";
	private static String CLOSE_ALL = "Close All";
	
	public MaintenanceViewFolder(MaintenanceView msgView, Composite parent,
			int style) {
		super(parent, style);
		m_msgView = msgView;
		m_parent = parent;
		setSimple(false);
	    setMinimizeVisible(false);
	    setMaximizeVisible(false);
	    setBorderVisible(false);
	    setUnselectedCloseVisible(true);
	    
	    createContentMenu();	    	    
	    
	    addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) { }
			// Reloading on every selection makes the selected tab show the provider's current
			// elements and a fresh summary.
			public void widgetSelected(SelectionEvent e) {
				if(e.item instanceof MessageBrowserTab){
					final MessageBrowserTab mtb = (MessageBrowserTab)e.item;
					mtb.tableViewer.setInput(mtb.getEventProvider().getElements(null));
					mtb.createSummary();
				}				
			}
		});
	}
	
	public void createContentMenu(){
		final MaintenanceViewFolder mThis = this;
		
		// Create context menu
	    final Menu m = new Menu(this);
	    
	    MenuItem miOutage = new MenuItem(m, -1);
		miOutage.setText("Add Tab"); //$NON-NLS-1$
		miOutage.setData("ADD_MAINTENANCE_TAB");
		miOutage.setImage(BMUI.IMAGE_INDICATIONS_MAINTENANCE);
		miOutage.addListener(SWT.Selection, new Listener(){
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				// The new tab is appended at the end, because its index is the current item count.
				MessageBrowserTab mtb = new MessageBrowserTab(m_msgView.getSite(), mThis, SWT.CLOSE, mThis.getItemCount(), null, true, new EventBrowserProvider(Repository.getOuEventProvider()), Repository.getOuEventsSummary(), MessageBrowserTab.DEFAULT_TAB,null);
	    		// scroll tab into view and activate it
				mThis.setSelection(mtb);	    		
			}
		});
		
		// Read once, when the menu is built. menuShown later enables every item whenever more than
		// one tab is open.
		miOutage.setEnabled(Repository.getInstance().isOutageSupported()); 
	    
		MenuItem mi_sep = new MenuItem(m, SWT.SEPARATOR);
	    // Every item needs non-null data, because menuShown calls getData().equals and casts the
	    // data to String. An empty string matches none of the close labels.
	    mi_sep.setData("");
	    
	    MenuItem mi_close = new MenuItem(m, -1);
	    mi_close.setText(CLOSE);
	    mi_close.setData(CLOSE);
	    mi_close.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				CTabItem msgTab = mThis.getSelection(); 
				// Only a tab whose style equals SWT.CLOSE exactly is closed; a tab with any other
				// style bits stays open.
				if (msgTab.getStyle() == SWT.CLOSE) msgTab.dispose();
			}
		});
	    
	    
	    MenuItem mi_closeOther = new MenuItem(m, -1);
	    mi_closeOther.setText(CLOSE_OTHER);
	    mi_closeOther.setData(CLOSE_OTHER);
	    mi_closeOther.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				CTabItem currentTab = mThis.getSelection(); 
				
				CTabItem[] tabs = mThis.getItems();
				for(int i=0; i<tabs.length; i++){
					// Each tab is cast to MessageBrowserTab, which holds for the tabs created in
					// this file and in MaintenanceView.
					if(!currentTab.equals(tabs[i])){
						MessageBrowserTab msgTab = (MessageBrowserTab)tabs[i];					
						if (msgTab.getStyle() == SWT.CLOSE) msgTab.dispose();
					}
				}
			}
		});
	    
	    MenuItem mi_closeAll = new MenuItem(m, -1);
	    mi_closeAll.setText(CLOSE_ALL);
	    mi_closeAll.setData(CLOSE_ALL);
	    mi_closeAll.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {			
				CTabItem[] tabs = mThis.getItems();
				for(int i=0; i<tabs.length; i++){
					MessageBrowserTab msgTab = (MessageBrowserTab)tabs[i];					
					if (msgTab.getStyle() == SWT.CLOSE) msgTab.dispose();
				}
			}
	    });
	    
	    m.addMenuListener(new MenuListener(){
			public void menuHidden(MenuEvent e) { }
			// Trace: with 0 tabs the three close items are disabled. With 1 tab, Close is enabled
			// while Close Other and Close All are disabled. With 2 or more tabs, every item is
			// enabled, Add Tab and the separator included.
			public void menuShown(MenuEvent e) {
				MenuItem[] mi = m.getItems();
				int count = mThis.getItemCount();
				if(count==0){
					for(int index = 0; index<mi.length; index++) {
						if(mi[index].getData().equals(CLOSE) ||
						   mi[index].getData().equals(CLOSE_OTHER) ||
						   mi[index].getData().equals(CLOSE_ALL))
							mi[index].setEnabled(false);
					}
				}else if (count==1){
					for(int index = 0; index<mi.length; index++) {
						if(mi[index].getData().equals(CLOSE))
							mi[index].setEnabled(true);
						else if(mi[index].getData().equals(CLOSE_OTHER) ||
								mi[index].getData().equals(CLOSE_ALL))
							mi[index].setEnabled(false);
					}
				}else if(count>1){
					for(int index = 0; index<mi.length; index++) 						
						mi[index].setEnabled(true);
				}
				
				// Close is then set again from the selected tab. With 2 tabs and a selected tab
				// whose style is not exactly SWT.CLOSE, Close ends disabled while Close Other and
				// Close All stay enabled.
				CTabItem tab = mThis.getSelection();
				for(int index = 0; index<mi.length; index++) {
					String action = (String)mi[index].getData();
					if(count > 0 && action.equals(CLOSE)){
						if (tab.getStyle() == SWT.CLOSE) mi[index].setEnabled(true);
						else mi[index].setEnabled(false);
					}	
				}
			}	    	
	    });
	    
	    this.setMenu(m);	    
	}

	public MaintenanceView getView(){
		return m_msgView;
	}
	
	/**
	 * A public override that only delegates to CTabFolder.setSelection.
	 */
	public void setSelection(CTabItem item){		
		super.setSelection(item);
	}
}
