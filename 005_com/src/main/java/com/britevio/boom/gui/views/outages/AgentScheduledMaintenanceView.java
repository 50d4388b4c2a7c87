/*
 * Shows scheduled maintenance policies in an Eclipse view as tabs in one tab folder: overview tabs
 * that stay open, and closable policy tabs. All state is static and shared by the helper methods:
 * the folder, the first overview tab, the instance used as the menu listener, and a map of policy
 * tabs keyed by id or text. createPartControl checks the user's rights, then createFolder builds
 * the folder, its listeners, the context menu and the overview tabs. Tabs can be closed with the
 * tab's close button (close listener) or from the context menu (menuShown enables items,
 * handleEvent asks about unsaved changes, runContentMenuAction disposes tabs). The static helpers
 * dereference folder, so createFolder must run before any of them.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.OutagePolicy;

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

public class AgentScheduledMaintenanceView extends ViewPart implements org.eclipse.swt.widgets.Listener, MenuListener, SelectionListener {

	 /**
	  * Key under which a tab keeps its id through setData; addTab uses it to build the map key and
	  * getTabIndex matches names against it.
	  */
	 public final static String TABID = "TABID";      
     public static final String ID = "com.britevio.boom.gui.views.agentScheduledMaintenanceView"; //$NON-NLS-1$
     
     /**
      * Passed to Repository.getRights to look up the current user's rights for this view.
      */
     public final static int VIEW_ID = 2010;
     
	 /**
	  * Set by the constructor, so the instance built last wins; createContentMenu registers it as
	  * the listener on the menu and menu items, so a view must be constructed before the menu is
	  * built.
	  */
	 private static AgentScheduledMaintenanceView m_instance = null;
	 
	 /**
	  * Null until createFolder runs; every static helper below reads it directly.
	  */
	 public static CTabFolder folder                                   = null;
	 public static ScheduledMaintenanceOverviewTab m_overviewCTab      = null;     

     public static String DIRTY_STATUS    = "dirty_Status";
          
     /**
      * Open policy tabs keyed by their TABID data as a string or, when that is absent, by their
      * text. Overview tabs are never put here. Tabs disposed elsewhere leave stale entries until
      * getTab or closeTab removes them.
      */
     public static Map<String,CTabItem> m_tabList = new HashMap<String,CTabItem>();
	
	 /**
	  * These three values are stored as menu item data; menuShown and handleEvent dispatch on
	  * them, and runContentMenuAction takes them as its type.
	  */
	 public static final String CLOSE_ALL              = "CLOSE_ALL";           //$NON-NLS-1$
	 public static final String CLOSE_OTHERS           = "CLOSE_OTHERS";        //$NON-NLS-1$
	 public static final String CLOSE                  = "CLOSE";               //$NON-NLS-1$
	 
	 // DEFAULT CONSTRUCTOR
     public AgentScheduledMaintenanceView() {
    	 super();
    	 // Record this instance for getInstance and for the static menu code.
    	 m_instance = this;
     }
	
	 public static AgentScheduledMaintenanceView getInstance()
	 {
	        return m_instance;
	 }

	 /**
	  * Rights at or below DISABLED get a message, a Close button and a scheduled UIJob that hides
	  * the view without any user action; any other rights build the tab folder.
	  */
	 @Override
	 public void createPartControl(Composite parent) {
		 // Set Icon for this view
	    this.setTitleImage(BMUI.IMAGE_OUTAGE);
	    
	    // insufficient rights: show a message and close the view
	    if (Repository.getInstance().getRights(VIEW_ID) <= UserRight.DISABLED) {
  		
	            parent.setLayout(new GridLayout(2,false));
	            
	            Label label = new Label(parent, SWT.NONE);
	            label.setText(" Insufficient rights.");
	            label.setForeground(BMUI.color_critical);
	            
	            // --- Button ---
	            final Button close = new Button(parent, SWT.PUSH);
	            close.setText("Close");
	            close.addSelectionListener(new SelectionListener(){

		           // DEFAULT SELECTION EVENT 
		           public void widgetDefaultSelected(SelectionEvent e) {
                   }

                   // SELECTION EVENT 
                   public void widgetSelected(SelectionEvent e) {
                           // Looks the view up by ID on the site's page and hides it, the same
                           // step the scheduled job performs.
                           getSite().getPage().hideView(getSite().getPage().findView(AgentScheduledMaintenanceView.ID));
                   }                       
	            });
	            
	            // close the view using a UIJob
	            UIJob uiJob = new UIJob("Close View" + AgentScheduledMaintenanceView.ID) {

	               @Override
	               public IStatus runInUIThread(IProgressMonitor monitor) {
                       // Runs in the UI thread because hiding a view touches widgets.
                       getSite().getPage().hideView(getSite().getPage().findView(AgentScheduledMaintenanceView.ID));
	            	   return Status.OK_STATUS;
	               }
	            };
	            
	            // schedule the job
	            Repository.getUIJobManager().schedule(uiJob);
	    }
	    else
	    {
	    	// Set Icon for this view
	    	this.setTitleImage(BMUI.IMAGE_OUTAGE);
		     
		    // factory
		    createFolder(parent);
	    }
    }
     	 
	 /**
	  * Builds the folder, then the close veto listener, the right-click selection listener, the
	  * context menu, and the overview tabs, and finally selects the global overview tab.
	  */
	 public void createFolder(Composite parent) {
		 
		folder = new CTabFolder(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);			
		
		folder.setSimple(false);
		folder.setMinimizeVisible(false);
		folder.setMaximizeVisible(false);
		folder.setBorderVisible(false);
		folder.setBackground(BMUI.color_unknown);
	   	   	
		folder.addCTabFolder2Listener(new CTabFolder2Listener(){

			public void showList(CTabFolderEvent event) {
				// do nothing
			}
			
			public void restore(CTabFolderEvent event) {
				// do nothing
			}

			public void minimize(CTabFolderEvent event) {
				// do nothing
			}

			public void maximize(CTabFolderEvent event) {
				// do nothing
			}
			
			/**
			 * Prevent closing the tab by pressing the cross if dirty
			 */
			public void close(CTabFolderEvent event) {

			    // Only dirty ScheduledMaintenanceTab items prompt; overview tabs and tabs without
			    // a detail composite or unsaved changes close straight away.
			    if (event.item != null && event.item instanceof ScheduledMaintenanceTab) {

			    	ScheduledMaintenanceTab opt = (ScheduledMaintenanceTab)event.item;
					 
			        if(opt.getDetailComposite() != null && opt.getDetailComposite().isDirty())
			        {                 			            
			           // ask for save					  
					   SaveDialog dialog = new SaveDialog(opt.getDetailComposite().getShell());
					   dialog.init(opt.getParent(), CLOSE, null, SaveDialog.POLICY);
					   dialog.setBlockOnOpen(true);
					   dialog.open();
					   // Return code 1 sets doit to false, which vetoes the close; 0 saves and
					   // then lets the close go on; any other code closes without saving.
					   int returnCode = dialog.getReturnCode();
					   
					   // cancel close tab
					   if(returnCode == 1)
					   {
						  event.doit = false;
					   }
					   // save before close
					   else if(returnCode == 0)
					   {
						  // call save method in the corresponding
						  // detailComposite of the opend scheduledMaintenanceTab
                          opt.getDetailComposite().saveServerPolicy(opt.m_server);
					   }		    			
					   
				   }  // End if
			       
			   } // End if
			} // End method
		});
		
		/**
		 * select the tab under the cursor when the context menu is requested
		 */
	    {
			 // On a right-click the tab under the cursor becomes the selected tab before the menu
			 // appears, so Close and Close Others act on the tab that was clicked rather than on
			 // the previously active one.
			 folder.addListener(SWT.MenuDetect, new org.eclipse.swt.widgets.Listener() {
			        public void handleEvent(Event event) {
			        	
			            // Menu-detect coordinates are display-relative; mapping from null to the
			            // folder gives the point that getItem expects.
			            Point pt = folder.getDisplay().map(null, folder, new Point(event.x, event.y));
			            CTabItem newSelectedTab = folder.getItem(pt);
			            CTabItem activeTab = folder.getSelection();
			            
			            if (newSelectedTab != null && !newSelectedTab.equals(activeTab)) {
			            	 
				                // Walks the items to find the clicked tab again, shows its
				                // control, selects it and stops at the first match.
				                for (int i = 0; i < folder.getItemCount(); i++) {
				                    CTabItem tab = folder.getItem(i);
				                    					                    					                   
				                    // check if tab corresponds
				                    if (tab != null && tab.equals(newSelectedTab))
				                    {	   
				                    	if(tab instanceof ScheduledMaintenanceOverviewTab) {
				                    		((ScheduledMaintenanceOverviewTab)tab).getControl().setVisible(true);
				                    	}
				                    	else if(tab instanceof ScheduledMaintenanceTab) {
				                    		((ScheduledMaintenanceTab)tab).getControl().setVisible(true);
				                    	}
				                    		
				                    	// select the tab
				                    	folder.setSelection(tab);
				                    	// exit from for loop
				                    	break;
				                     }				                    	
				                }
			            } // End If
			 	      } // End method
			     });		 
		  }


		 // set the content menu
		 AgentScheduledMaintenanceView.createContentMenu();
		 
		 // open view of Global repository
		 m_overviewCTab = new ScheduledMaintenanceOverviewTab(folder, SWT.NONE, "");
		 // After the global overview tab (empty name) one more overview tab is created for each
		 // name returned; only the first is kept in m_overviewCTab.
		 List<String> slaves = Repository.getInstance().getSlaves(1);
		 for(String slave : slaves) {
			 new ScheduledMaintenanceOverviewTab(folder, SWT.NONE, slave);
	     }
		 
		 // The global overview tab is selected after the others are created.
		 folder.setSelection(m_overviewCTab);
	}

	/**
	 * The separator carries no data, so menuShown and the null checks there leave it untouched;
	 * each action item stores its action string and reports selections to m_instance.
	 */
	public static void createContentMenu() {
		 Menu menu = new Menu(folder);
		 menu.addMenuListener(AgentScheduledMaintenanceView.m_instance);
	      MenuItem mi = new MenuItem(menu, SWT.SEPARATOR);
	
	      mi = new MenuItem(menu, -1);
	      mi.setText("Close");
	      mi.setData(CLOSE);
	      mi.addListener(SWT.Selection, AgentScheduledMaintenanceView.m_instance);
	
	      mi = new MenuItem(menu, -1);
	      mi.setText("Close Others");
	      mi.setData(CLOSE_OTHERS);
	      mi.addListener(SWT.Selection, AgentScheduledMaintenanceView.m_instance);
	
	      mi = new MenuItem(menu, -1);
	      mi.setText("Close All");
	      mi.setData(CLOSE_ALL);
	      mi.addListener(SWT.Selection, AgentScheduledMaintenanceView.m_instance);
	
	      folder.setMenu(menu);
 	}
	
	 
	 /**
	  * Display tab in tabfolder
	  */
	 
	 public static void displayTab(OutagePolicy  maintenancePolicy, String maintenanceServerName) {
		 
		 // init 
		 CTabItem tab = null;
	         		 
		 if (maintenancePolicy != null)
			 tab = getTab(maintenancePolicy.getID());
		 
		 if (tab == null) {
			 
			 tab = new ScheduledMaintenanceTab(
					             maintenancePolicy,
					             folder,
					             SWT.CLOSE,
					             maintenanceServerName);
			 
			 folder.setSelection(tab);
			 
		     // Unregistered tabs cannot be found again by getTab or closeTab.
		     if (maintenancePolicy != null) {
		    	 AgentScheduledMaintenanceView.addTab(tab);
		     }

		}
		else
		{
			folder.setSelection(tab);
		} 
	 }
	 
	 
	 /**
	  * Display tab in tabfolder
	  */
	 public static void displayTab(OutagePolicy  policy, int tabIndex, String maintenanceServerName) {
		
		 if(tabIndex > 0) {
			 
			 ScheduledMaintenanceTab tab = new ScheduledMaintenanceTab(
                            policy, 
	                        folder, 
	                        SWT.CLOSE, 
	                        tabIndex,
                            maintenanceServerName);
			 
		     folder.setSelection(tab);
		     AgentScheduledMaintenanceView.addTab(tab);
		 }
		 else {
		    AgentScheduledMaintenanceView.displayTab(policy,maintenanceServerName);
		 } 
	 }
	  
	 /**
	  * returns the CTabItem
	  */
	 public static CTabItem getTab(String idOrName) {
		 
		 // get tab
		 CTabItem cTabItem = m_tabList.get(idOrName);
		 
		 // if tab was disposed
		 if(cTabItem != null && cTabItem.isDisposed()) {
		    m_tabList.remove(idOrName);
		    cTabItem = null;
		 }
		 
		 return cTabItem;
	 }
	 
	  /**
	   * returns the OverviewCTab
	   */
	  public static ScheduledMaintenanceOverviewTab getOverviewTab() {
	     return m_overviewCTab;
	  }
	  
	  
	 /**
	  * test if tab is open
	  */
	 public static boolean isTabOpen(String idOrName) {
		 
		// result
		boolean result = false;
		// Disposed tabs are pruned through getTab and do not count as open.
		CTabItem cTabItem = getTab(idOrName);

		if (cTabItem != null) {
			result = true;
		}

		return result;
	 }


	 /**
	  * test if tab is Activ
	  */
	 public static boolean isTabActiv(CTabItem tab) {
		 
		// result
		boolean result = false;
		
		CTabItem activeTab = folder.getSelection();
										 
		if (tab.getText().equals(activeTab.getText())) {
		   result = true;
		}

		return result;
	 }

		
	 
	 /**
	  * re open the tab
	  */
	 public static void reOpenTab(OutagePolicy policy,
			 					  String previousName, 
			 					  Composite parent,
			 					  String maintenanceServerName ) {
	
		 // init
		 int tabIndex = -1;
		 // policy must be non-null.
		 String id = policy.getID();
		 
		 // get the tab
		 CTabItem cTabItem = AgentScheduledMaintenanceView.getTab(id);
		 
		 // test if tab obj is not null
		 if (cTabItem != null) {
			 
			 // get the tab position index
			 tabIndex = AgentScheduledMaintenanceView.getTabIndex(previousName);
			
			 // remove tab
			 AgentScheduledMaintenanceView.closeTab(id);
			 
			 // open new tab
			 if (tabIndex > 0) {
				 AgentScheduledMaintenanceView.displayTab(policy,
						 								  tabIndex,
						 								  maintenanceServerName);
			 }
			 else {
				 AgentScheduledMaintenanceView.displayTab(policy,
						                                  maintenanceServerName);
			 }
		 }
      }
		
	 /**
	  * remove tab from view
	  */
	 public static void closeTab(String idOrName) {
		
	 	//  test if the key exists
	     if(m_tabList.containsKey(idOrName)) {
	    	 CTabItem cTabItem = m_tabList.get(idOrName);
	    	 
	    	 try {
	    	    cTabItem.dispose();
	    	 } 
	    	 // ignore failures while disposing
	    	 catch (Throwable e) {
	         }
	    	 
	    	 m_tabList.remove(idOrName);
	     }
	 }
	 
	 
	 /**
	  * add tab to viewContent
	  */
	 public static void addTab(CTabItem tab) {
		 
		// use the tab id as key if present, else the tab text
		if(tab.getData(TABID) != null) {
		    // Appending "" turns the TABID data into a String key, so getTab and closeTab can find
		    // the tab by an id string.
		    m_tabList.put(tab.getData(TABID)+"",tab);
		} 
		else {
			m_tabList.put(tab.getText(),tab);
		}
	 }
	 
	 
	 /**
	  * get tab index
	  */
	 public static int getTabIndex(String tabName) {
		 
		 // result
		 int index = -1;
		 
		 // get folder items
		 CTabItem[] tabs = folder.getItems();
		 
		 for(int i=0 ; i < tabs.length ; i++) {
			 
			 CTabItem tab = tabs[i];
			 
			 if(tab.getText().equals(tabName)) {
				 index = i;
				 break;
			 }
			 else {
				// id
				if(tabName.equals(tab.getData(TABID))) {
					index = i;
					break;
				}
			 }
	     } 
		 
		 return index;
	 }
	 
	
	/**
	 * set focus
	 */
	public void setFocus() {
	}


	public void menuHidden(MenuEvent e) {
	}

	
	/**
	 * Enables items from the tab count and the selected tab's type. For example, with the overview
	 * selected and 3 tabs only Close Others and Close All are enabled; with a policy tab selected
	 * and 2 tabs only Close; with more than 2 all items; with fewer than 2 none. If the selection
	 * is of neither type, the items stay as they were.
	 */
	public void menuShown(MenuEvent e) {
		
		Menu menu = (Menu)e.getSource();
		MenuItem mi[] = menu.getItems();							
		int cTabCount = AgentScheduledMaintenanceView.folder.getItemCount();
		CTabItem selTab = AgentScheduledMaintenanceView.folder.getSelection();
		
		//  enable or disable menu 
	    if(cTabCount == 0) {
			 // set all items = disabled
			 for(int index=0 ; index<mi.length ; index++) {
				String action = (String)mi[index].getData();
						
				if(action != null) {
					mi[index].setEnabled(false);
				}
			 }
	    }
	    else if(selTab instanceof ScheduledMaintenanceOverviewTab) {
	    		 
			// if only one tab was open
			if(cTabCount == 1) {
				// set all items = disabled
			    for(int index=0 ; index<mi.length ; index++) {
				String action = (String)mi[index].getData();
						
				    if(action != null) {
					 mi[index].setEnabled(false);
				    }
			    }				
			}
			// if mor than one tab is open
			else if(cTabCount > 1) {
				// enable only close all and close others
				for(int index=0 ; index<mi.length ; index++) {
					String action = (String)mi[index].getData();
						
					if(action != null) {
					    if (action.equals(CLOSE_ALL) ||
							action.equals(CLOSE_OTHERS)) {				    	
					    	mi[index].setEnabled(true);
					    }
					    else {
					    	mi[index].setEnabled(false);
					    }
				   }
				}								
			}
		}
		else if(selTab instanceof ScheduledMaintenanceTab) {
				 
			// if only on tab is open
			if(cTabCount == 2) {
					// enable only close
				   for(int index=0 ; index<mi.length ; index++) {
					 	String action = (String)mi[index].getData();
						
						if(action != null) {
							if(action.equals(CLOSE)) {
								mi[index].setEnabled(true);
							}
							else {
							   mi[index].setEnabled(false);
							}
						}						
				   }				
			}
			else if(cTabCount > 2) {
				// set all items = enabled
				for(int index=0 ; index<mi.length ; index++) {
					String action = (String)mi[index].getData();
					
					if(action != null) {
						mi[index].setEnabled(true);
					}
			   }											
			}
			else
			{
				// set all items = disabled
				for(int index=0 ; index<mi.length ; index++) {
					String action = (String)mi[index].getData();				
					if(action != null) {
					   mi[index].setEnabled(false);
					}
				}
			}
		}
	}

	  /**
	   * Reached from the context menu items, whose data is always one of the three actions. Close
	   * only affects a selected policy tab and asks about unsaved changes first. Close Others and
	   * Close All look for any dirty policy tab that would be closed and, if one is found, hand
	   * the folder and action to OpenSaveDialogMulitple instead of closing directly.
	   */
	  public void handleEvent(org.eclipse.swt.widgets.Event event) {
		 			
		boolean dirtyStatus = false;		
		
		String menuAction = (String)event.widget.getData();
		CTabItem selectedTab = AgentScheduledMaintenanceView.folder.getSelection();
		
		// remove tabs from view
		if(menuAction.equals(CLOSE)) {
			if(selectedTab instanceof ScheduledMaintenanceTab) {
				ScheduledMaintenanceTab maintenanceTab = (ScheduledMaintenanceTab)selectedTab;
				if(maintenanceTab.getDetailComposite() != null && maintenanceTab.getDetailComposite().isDirty()) {
			           
					   SaveDialog dialog = new SaveDialog(maintenanceTab.getDetailComposite().getShell());
					   dialog.init(maintenanceTab.getParent(), CLOSE, null, SaveDialog.POLICY);
					   dialog.setBlockOnOpen(true);
					   dialog.open();
					   int returnCode = dialog.getReturnCode();
					   
					   // cancel
					   if(returnCode == 1) {
						  // On cancel runContentMenuAction is not called, so the tab stays open.
						  event.doit = false;
					   }
					   // save
					   else if(returnCode == 0) {						  
						  maintenanceTab.getDetailComposite().saveServerPolicy(maintenanceTab.m_server);
						  runContentMenuAction(CLOSE);
					   }
					   // discard
					   else {
						  runContentMenuAction(CLOSE);
					   }
			    }
			    else {
			       runContentMenuAction(CLOSE);
			    }
			}
		}			
		// close other tabs
		else if(menuAction.equals(CLOSE_OTHERS)) {
		       CTabItem[] cTabs = AgentScheduledMaintenanceView.folder.getItems();
		
		       for(int index=0 ; index<cTabs.length ; index++) {
			
		         CTabItem tab = cTabs[index];		         
		         
 			     // The overview tabs and the selected tab stay open under Close Others, so their
 			     // dirty state does not matter.
 			     if(tab instanceof ScheduledMaintenanceOverviewTab) {
 			    	 continue;
 			     }
 			     else if (tab.equals(selectedTab)) {
 			    	 continue;
		         }
		         else if(tab instanceof ScheduledMaintenanceTab) {
		            ScheduledMaintenanceTab maintenanceTab = (ScheduledMaintenanceTab)tab;

		            if(maintenanceTab.getDetailComposite() != null) {
		               if(maintenanceTab.getDetailComposite().isDirty()) {
			              dirtyStatus = true;
			              // One dirty tab is enough to need the multi-tab dialog, so the scan
			              // stops.
			              break;
		            	}			
		             }
		          }
		       } // End for
			  		       
		      if(dirtyStatus) {
			    new OpenSaveDialogMulitple(AgentScheduledMaintenanceView.folder,
			    		            CLOSE_OTHERS);
			  }
			  else {
		         runContentMenuAction(CLOSE_OTHERS);
			  }
		}
		// close all tab
		else if(menuAction.equals(CLOSE_ALL)) {
		  CTabItem[] cTabs = AgentScheduledMaintenanceView.folder.getItems();

		  for(int index=0 ; index<cTabs.length ; index++) {		
			CTabItem tab = cTabs[index];		         
		         
		    if(tab instanceof ScheduledMaintenanceOverviewTab) {
		    	 continue;
		    }		         
		    else if(tab instanceof ScheduledMaintenanceTab) {
		         ScheduledMaintenanceTab maintenanceTab = (ScheduledMaintenanceTab)tab;

			     if(maintenanceTab.getDetailComposite() != null) {
		            if(maintenanceTab.getDetailComposite().isDirty()) {
			           dirtyStatus = true;
			           break;
			        }			
		         }
		    }
	      } // End for
			
		  if(dirtyStatus) {
	          new OpenSaveDialogMulitple(AgentScheduledMaintenanceView.folder,
	        		                    CLOSE_ALL);
		  }
		  else {
	          // run the menu action
	          runContentMenuAction(CLOSE_ALL);
		  }
		}
	 }
	
    /**
     * Disposes tabs directly without removing their m_tabList entries, which getTab prunes later;
     * overview tabs are never disposed, and Close on a selected overview tab does nothing. Example
     * with tabs [overview, overview2, A, B] and A selected: Close Others disposes B, and Close All
     * disposes A and B. Callers check for unsaved changes before calling it.
     */
    public void runContentMenuAction(String type) {
		
		CTabItem[] openTabs = AgentScheduledMaintenanceView.folder.getItems();
		CTabItem selTab = AgentScheduledMaintenanceView.folder.getSelection();
			
		// close Tab   		
		if(type.equals(CLOSE)) {
			// dispose tab, the overview tab stays open
			if (!(selTab instanceof ScheduledMaintenanceOverviewTab)) {
				selTab.dispose();
			}
		}
		// close all tabs
		else if (type.equals(CLOSE_ALL)) {
			// test each tab 
			for(int index=0 ; index<openTabs.length ; index++) {
				 CTabItem cTab = openTabs[index];
				 
				 if (cTab instanceof ScheduledMaintenanceOverviewTab) {
					continue;
				 }
				 else {
					// dispose tab
					cTab.dispose();
				 }
				}
		    }
		    // close other tabs
		    else if (type.equals(CLOSE_OTHERS)) {
			 // test each tab
			 for(int index=0 ; index<openTabs.length ; index++) {
				// test tab if == selectedTab
				if(openTabs[index].equals(selTab)) {
					continue;					     					   
				}
				else {
				   CTabItem cTab = openTabs[index];
					 
				   // keep the overview tabs
				   if (cTab instanceof ScheduledMaintenanceOverviewTab)
				       continue;			
				   else
					  // dispose tab
					  cTab.dispose();
				}
			 }	
		   }
	  }
  
	  /**
	   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	   */
	  public void widgetSelected(SelectionEvent e) {
	  }


	  public void widgetDefaultSelected(SelectionEvent e) {
	  }
}
