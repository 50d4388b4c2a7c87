/*
 * Tab folder for the similar view. It uses the non-simple look, hides the minimize and maximize
 * buttons, shows close buttons on unselected tabs and attaches a context menu. The menu offers Add
 * Tab, which creates and selects a closable SimTab, and Close, Close Other and Close All, which
 * dispose only tabs whose style is exactly SWT.CLOSE. Each time the menu opens, menuShown enables
 * or disables these items from the tab count and the selected tab's style. A selection listener
 * reloads a MessageBrowserTab's table from its event provider and rebuilds its summary when such a
 * tab is selected.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.sim.SimTab;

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

/**
 * The folder of the similar view.
 */
public class SimilarViewFolder extends CTabFolder{
	/** the similar view. */
	private SimilarView m_msgView;

	/** the parent composite. */
	private Composite m_parent = null;

	private static String CLOSE = "Close";

	private static String CLOSE_OTHER = "Close Other";

	private static String CLOSE_ALL = "Close All";


	/**
	 * Constructor for the folder.
	 * @param view the similar view
	 * @param parent the parent composite
	 * @param style the style
	 */
	public SimilarViewFolder(final SimilarView view, final Composite parent, final int style) {
		super(parent, style);
		this.m_msgView = view;
		this.m_parent = parent;

		setSimple(false); 
		setMinimizeVisible(false); 
		setMaximizeVisible(false); 
		setBorderVisible(false); 
		setUnselectedCloseVisible(true);

		createContentMenu();

		addSelectionListener(new SelectionListener() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void widgetSelected(final SelectionEvent e) 
			{
			    // Only MessageBrowserTab items are refreshed; other item types are selected with
			    // no reload.
			    if (e.item instanceof MessageBrowserTab)
			    {
    				MessageBrowserTab mtb = (MessageBrowserTab) e.item;
    				mtb.tableViewer.setInput(
    						mtb.getEventProvider().getElements(null));
    				mtb.createSummary();
			    }
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent e) 
			{
			}
		});
	}


	/**
	 * Creating the context menu.
	 */
	public void createContentMenu()
	{
	    // define contentMenu
		final Menu contentMenu = new Menu(this);
		SimilarViewFolder folder = this;
		
		
		// add new tab
		MenuItem miActiveMessages = new MenuItem(contentMenu, SWT.DEFAULT);
		miActiveMessages.setText("Add Tab");
		// Every menu item gets non-null data, which menuShown relies on because it calls equals on
		// getData and casts the data to String.
		miActiveMessages.setData("");
		miActiveMessages.setImage(BMUI.IMAGE_INDICATIONS_SIM);
		miActiveMessages.addListener(SWT.Selection, new Listener() {
			/*
			 * (non-Javadoc)
			 * @see
			 * org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
			 */
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleEvent(final Event event) {

				
				SimTab st = null;
                try
                {
                    st = new SimTab(folder, SWT.CLOSE,null);
                    folder.setSelection(st);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

			}
		});

		// add separator 1
		MenuItem mi_sep = new MenuItem(contentMenu, SWT.SEPARATOR);
		mi_sep.setData("");
		
		// add close tab
		MenuItem mi_close = new MenuItem(contentMenu, SWT.DEFAULT);
		mi_close.setText(CLOSE);
		mi_close.setData(CLOSE);
		mi_close.addListener(SWT.Selection, new Listener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleEvent(final Event event) {

				CTabItem msgTab = folder.getSelection();   
      // The style must equal SWT.CLOSE exactly, so a tab created with additional style bits is not
      // closed from the menu.
      if(msgTab.getStyle() == SWT.CLOSE)
      {
        msgTab.dispose();
      }
			}
		});
		
		// add close other tab
		MenuItem mi_closeOther = new MenuItem(contentMenu, SWT.DEFAULT);
		mi_closeOther.setText(CLOSE_OTHER);
		mi_closeOther.setData(CLOSE_OTHER);
		mi_closeOther.addListener(SWT.Selection, new Listener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleEvent(final Event event) 
			{
			   
				CTabItem currentTab = folder.getSelection();   
				// getItems returns an array snapshot, so disposing tabs inside the loop does not
				// shift the indexes being walked.
				final CTabItem[] tabs = folder.getItems();

				for (int i = 0; i < tabs.length; i++) 
				{
					// The selected tab is skipped by equality; each other tab is closed under the
					// same exact-style rule as Close.
					if (!currentTab.equals(tabs[i])) 
					{
						MessageBrowserTab msgTab = (MessageBrowserTab) tabs[i];
          if(msgTab.getStyle() == SWT.CLOSE)
          {
            msgTab.dispose();
          }
					}   
				}

			}

		});
		
	
		// add close all tab
		MenuItem mi_closeAll = new MenuItem(contentMenu, SWT.DEFAULT);
		mi_closeAll.setText(CLOSE_ALL);
		mi_closeAll.setData(CLOSE_ALL);
		mi_closeAll.addListener(SWT.Selection, new Listener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void handleEvent(final Event event) 
			{
				
				final CTabItem[] tabs = folder.getItems(); 				
				
			    for (int i = 0; i < tabs.length; i++) 
				{
				    MessageBrowserTab msgTab = (MessageBrowserTab) tabs[i];
					
					if(msgTab.getStyle() == SWT.CLOSE)
                    {
                        msgTab.dispose();
                    }
				    
				}
			}

		});
		// add menu listener
		contentMenu.addMenuListener(new MenuListener() {

			@Override
			public void menuHidden(final MenuEvent e) {

			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void menuShown(final MenuEvent e) {

				final MenuItem[] mi = contentMenu.getItems();

				final SimilarViewFolder msgViewFolder =  folder;
				final int count = msgViewFolder.getItemCount();
				// With no tabs, all three close actions are disabled; Add Tab and the separator
				// keep their current state.
				if (count == 0) {
					for (int index = 0; index < mi.length; index++) 
					{
						if (mi[index].getData().equals(CLOSE)|| 
								mi[index].getData().equals(CLOSE_OTHER)|| 
								mi[index].getData().equals(CLOSE_ALL)) 
								{
							mi[index].setEnabled(false);
						}
					}	
				} 
				else if (count == 1) {
					for (int index = 0; index < mi.length; index++) 
					{
						if (mi[index].getData().equals(CLOSE)) {
							mi[index].setEnabled(true);
						} 
						else if 
						(mi[index].getData().equals(CLOSE_OTHER)|| 
								(mi[index].getData().equals(CLOSE_ALL))) {
							mi[index].setEnabled(false);
						}  
					}					
				} 
				else if (count > 1) 
				{
					// With two or more tabs, every item is enabled, including Add Tab and the
					// separator.
					for (int index = 0; index < mi.length; index++) {
						mi[index].setEnabled(true);
					}  
				}

				final CTabItem tab = msgViewFolder.getSelection();
				
				
				
				for (int index = 0; index < mi.length; index++) {
					final String action = (String) mi[index].getData();

					// enable item if there exists at least one tab
					if (count > 0 && (action.equals(CLOSE))) 
					{
						if (tab.getStyle() == SWT.CLOSE) 
						{
							mi[index].setEnabled(true);
						} 
					  else 
						{
							mi[index].setEnabled(false);
						}
					}
				}
			}
		});  
		// apply contextmenu
		setMenu(contentMenu);
	}

	
	public SimilarView getView() 
	{
		return this.m_msgView;
	}
	
	@Override
    public void setSelection (CTabItem items)
	{
	    // Delegates unchanged to CTabFolder, so showSim and Add Tab get the standard selection
	    // behaviour.
	    super.setSelection(items);
	    
	}
}
