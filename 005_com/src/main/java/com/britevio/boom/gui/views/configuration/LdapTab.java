/*
 * Shows the server's LDAP configurations as an ordered table and opens each one's details in
 * closable sub tabs below it. Data comes from the server as a remote "LDAP LIST" action, which
 * loadConfigList parses into m_ldapConfig and m_ldapOrder; the table provider is built over those
 * same two collections. Buttons, table double click, the table context menu and the sub tab menu
 * all route to edit, add, duplicate, delete, moveConfig, saveOrder and reload. Reordering only
 * marks the tab dirty until Save Order sends the new order to the server. Users without owner
 * rights on server configuration get a reduced, read-only set of controls.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.ctrl.sc.in.ScGetFileAsString;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Acts as its own listener three ways: SWT Listener for the sub tab menu items, SelectionListener
 * for the buttons, and command listener for server refresh notices.
 */
public class LdapTab extends CTabItem implements Listener, SelectionListener, ICommandListener
{
		
	//attributes
	private LdapTab m_tab = null;
	/**
	 * Prefix for config files on the server; loadLDAP appends the file name, so "a.properties" is
	 * fetched as "srv/ldap/a.properties".
	 */
	private String m_serverPath = "srv/ldap/";

	private CTabFolder m_parent = null;	
	private CTabFolder m_subFolder = null;
	/**
	 * Open sub tabs keyed by LDAP URL, used by edit to focus an already open tab instead of
	 * opening a second one. The field is static, so all instances share it, and each constructor
	 * replaces it with a new empty map.
	 */
	private static Map<String, LdapSubTab> m_cTabList = null;    
	
	//dirty - readonly
	private boolean m_isDirty = false;
	/**
	 * True when the user's server configuration right is below UserRight.OWNER; decides which
	 * buttons and menu actions exist and is passed to every sub tab.
	 */
	private boolean m_isReadOnly = false;
	
	//gui
	private GUIDisplayElements  m_gui = null;
	private Composite 			m_compositeInCTab = null;
	private Composite 			m_topComp = null;
	private Composite 			m_ldapDetailsComp = null;
	private ScrolledComposite	m_sc = null;
	
	//overview table
	private TableViewer 			m_tableViewer = null;
    private LdapTableProvider  		m_tableProvider = null;
    private Button					m_up_btn = null;
    private Button					m_down_btn = null;
	private Button					m_top_btn = null;
	private Button					m_bottom_btn = null;
	private Button					m_save_order_btn = null;
	private Button					m_edit_btn = null;
	private Button					m_add_btn = null;
	private Button					m_dup_btn = null;
	private Button					m_del_btn = null;
	private Button					m_reload_btn = null;
	private Button					m_addUser_btn = null;
	
	//buttons
	private static String			UP_BTN = "UP_BTN";
	private static String			DOWN_BTN = "DOWN_BTN";
	private static String			TOP_BTN = "TOP_BTN";
	private static String			BOTTOM_BTN = "BOTTOM_BTN";
	private static String			SAVE_ORDER_BTN = "SAVE_ORDER_BTN";
	private static String			EDIT_BTN = "EDIT_BTN";
	private static String			ADD_BTN = "ADD_BTN";
	private static String			DUP_BTN = "DUP_BTN";
	private static String			DEL_BTN = "DEL_BTN";
	private static String			RELOAD_BTN = "RELOAD_BTN";
	private static String			ADD_USER_BTN = "ADD_USER";
	
	//common
	public static String			FILE_NAME="FILE_NAME";
	
	//sub tab context menu actions
	private static String CLOSE = "CLOSE";
	private static String CLOSE_ALL = "CLOSE_ALL";
	private static String CLOSE_OTHERS = "CLOSE_OTHERS";
	
	/**
	 * Workbench shared images supply the standard add, delete, copy and save icons for buttons and
	 * actions.
	 */
	private ISharedImages m_sharedImages  = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
	
	//LDAP config
	//HashMap with ldap config URL -> ldap_props
	//LinkedHashMap keeps insertion order
	private Map<String, Properties> m_ldapConfig = new LinkedHashMap<String, Properties>();
	/**
	 * File names in the order the server listed them; the table provider takes this list to order
	 * the rows.
	 */
	private List<String> m_ldapOrder = new ArrayList<String>();

	//constructor
    public LdapTab (CTabFolder parent, int index)
	{
		// The tab is inserted into the parent folder at the given index.
		super(parent, SWT.NONE, index);
		
		setText("LDAP");
		m_parent = parent;
		m_tab = this;	
		//check user rights: below 3 means read only
		m_isReadOnly = (Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG)<UserRight.OWNER);	
		m_cTabList = new HashMap<String, LdapSubTab>();	
		
		m_gui = new GUIDisplayElements();		
		
		// Must run before createMainArea, because the table provider is created over m_ldapConfig
		// and m_ldapOrder and shows whatever they hold at that point.
		loadConfigList();
		
		createMainArea();
		
		//register as a command listener
		Repository.getInstance().getCmdRouter().addCmdListener("REFRESH_LDAP_SERVERSE",this);  
	}	
	
	/**
	 * Builds the tab's control tree: a margin-free composite, a scrolled composite inside it, and
	 * a two-column top composite holding the overview table and its buttons.
	 */
	public void createMainArea ()
	{
		//-- composite in ctab
		m_compositeInCTab = new Composite(m_parent, SWT.NONE);
		GridLayout gl = new GridLayout(1,false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;			
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_compositeInCTab.setLayout(gl);
        m_compositeInCTab.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
        
        //-- scrolled composite        
    	m_sc = new ScrolledComposite (m_compositeInCTab, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);    	
    	m_sc.setAlwaysShowScrollBars(false);
    	m_sc.setExpandHorizontal(true);
    	m_sc.setExpandVertical(true);  
    	    	
    	gl = new GridLayout (1, false);
    	gl.marginLeft = 40;    	    	
 		m_sc.setLayout(gl);    	
    	m_sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    	//scroll by 4
    	m_sc.addListener(SWT.MouseWheel, new Listener() {
		    public void handleEvent(Event event) {
		        ScrolledComposite sc = (ScrolledComposite)event.widget;
		        ScrollBar bar = sc.getVerticalBar();
		        bar.setIncrement(event.count * 4);
		    }
		});
        
        //top comp
        m_topComp = new Composite(m_sc, SWT.NONE);
        gl = new GridLayout(2,false);    
        m_topComp.setLayout(gl);        
        m_topComp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));                
        
        createOverviewTable(m_topComp);        
             
        m_sc.setContent(m_topComp);
        // The minimum size is the top composite's preferred size, so scroll bars appear once the
        // tab is smaller than its content; openCTab recomputes this after adding the details area.
        m_sc.setMinSize(m_topComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));        
        
		setControl(m_compositeInCTab);  			
	}//end method	
	
	/**
	 * The two-column grid puts the table in column one and, when editable, the vertical move
	 * buttons in column two, with the action button row spanning both columns below.
	 */
	private void createOverviewTable(Composite parent)
	{
		m_gui.addTextReadOnlyNoBorder(parent, null, "LDAP Configurations", 2, 1, 0, 5, BMUI.font_arial8_bold);		
		
		//tableComp
		Composite tableComp = new Composite(parent, SWT.NONE);
		tableComp.setLayout(new GridLayout(1,false));
		tableComp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,false));
						
		//Table 		
        Table tbl = new Table(tableComp, SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
 		tbl.setHeaderVisible(true);
 		tbl.setLinesVisible(true);
 		tbl.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true));
 	    	    
 	    TableColumn col0 = new TableColumn(tbl, SWT.LEFT);
 	    col0.setText("Status");
 	    col0.setWidth(25);
 	        
 	    TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
 	    col1.setText("LDAP Configuration");
 	    // Width 0 keeps the configuration column present but not visible; only status and URL
 	    // show.
 	    col1.setWidth(0);
        
 	    TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
 	    col2.setText("LDAP URL");
 	    col2.setWidth(500);
        
        
        m_tableViewer = new TableViewer(tbl);        
		m_tableProvider = new LdapTableProvider(m_ldapConfig, m_ldapOrder);		
		m_tableViewer.setLabelProvider(m_tableProvider);
		m_tableViewer.setContentProvider(m_tableProvider);        
	    // The initial input is taken from the provider with a null argument, while refreshTable
	    // later passes m_ldapConfig.
	    m_tableViewer.setInput(m_tableProvider.getElements(null));      
		
	    //selection change listener
	    m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{					
			
				// Every selection change re-evaluates which buttons are enabled.
				checkButtonStatus();
			}//end method
        });
	    
	  //double click handler
	    m_tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {               
            	
            	edit();
                                                       
            }//end method
        });
		
	  //create context menu
	    createContentMenu(m_tableViewer);
	    		        			   	    		 
	    // In read-only mode only Open and Reload buttons are built, so the move, save, add,
	    // delete, duplicate and add user button fields stay null.
	    if (!m_isReadOnly)
	    {
		    //composite bottom right
		    Composite btnBottomRight = new Composite (parent, SWT.NONE);
			GridLayout gl = new GridLayout(1, true);
		    gl.marginWidth=0;
			gl.marginHeight=0;	    
			btnBottomRight.setLayout(gl);
			btnBottomRight.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,false,false));
			
		    // Each button stores its constant as widget data; widgetSelected reads that data to
		    // decide which action to run.
		    m_top_btn = m_gui.addButton(btnBottomRight, TOP_BTN, " Top ", false, 60, 0, 0, this);
		    ((GridData)m_top_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    
		    m_up_btn = m_gui.addButton(btnBottomRight, UP_BTN, " Up ", false, 60, 0, 0, this);
		    ((GridData)m_up_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    
		    m_down_btn = m_gui.addButton(btnBottomRight, DOWN_BTN, " Down ", false, 60, 10, 0, this);
		    ((GridData)m_down_btn.getLayoutData()).horizontalAlignment=GridData.FILL;

		    m_bottom_btn = m_gui.addButton(btnBottomRight, BOTTOM_BTN, " Bottom ", false, 60, 10, 0, this);
		    ((GridData)m_bottom_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    
		    m_save_order_btn = m_gui.addButton(btnBottomRight, SAVE_ORDER_BTN, " Save Order", false, 60, 10, 0, this);
		    ((GridData)m_save_order_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    m_save_order_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		    
		    
		    //composite bottom comp
		    Composite btnBottomComp = new Composite (parent, SWT.NONE);
		    // Six equal columns, one for each of the six action buttons in this row.
		    gl = new GridLayout(6,true);    
		    gl.marginWidth=0;
			gl.marginHeight=0;	    
		    btnBottomComp.setLayout(gl);
		    btnBottomComp.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,false,false,2,1));		    		   	    		    	

		    m_add_btn = m_gui.addButton(btnBottomComp, ADD_BTN, "Add", true, 50, 10,0,this);
		    ((GridData)m_add_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    m_add_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
		    
		    m_edit_btn = m_gui.addButton(btnBottomComp, EDIT_BTN, "Edit",false, 50, 10,0,this);
		    ((GridData)m_edit_btn.getLayoutData()).horizontalAlignment=GridData.FILL;		    		    

		    m_del_btn = m_gui.addButton(btnBottomComp, DEL_BTN, "Delete ",false, 50, 10,0,this);					    		   		    
		    ((GridData)m_del_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    m_del_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));

		    m_dup_btn = m_gui.addButton(btnBottomComp, DUP_BTN, "Duplicate",false, 50, 10,0,this);
		    ((GridData)m_dup_btn.getLayoutData()).horizontalAlignment=GridData.FILL;		    
		    m_dup_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
		   		    		   		 
		    m_reload_btn = m_gui.addButton(btnBottomComp, RELOAD_BTN, "Reload ",true, 50, 10,0,this);
		    ((GridData)m_reload_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    ((GridData)m_reload_btn.getLayoutData()).horizontalIndent=20;
		    m_reload_btn.setImage(BMUI.IMAGE_REFRESH); 
		    
		    m_addUser_btn = m_gui.addButton(btnBottomComp, ADD_USER_BTN, "Add User",true, 60, 0, 0, this);					    		   		    
		    ((GridData)m_addUser_btn.getLayoutData()).horizontalAlignment=GridData.FILL;
		    m_addUser_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
	    }
	    else
	    {
	    	//composite bottom comp
		    Composite btnBottomComp = new Composite (parent, SWT.NONE);
		    GridLayout gl = new GridLayout(2,true);    
		    gl.marginWidth=0;
			gl.marginHeight=0;	    
		    btnBottomComp.setLayout(gl);
		    btnBottomComp.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,false,false,2,1));		    		   	    		    	

		    m_edit_btn = m_gui.addButton(btnBottomComp, EDIT_BTN, " Open ",false, 50, 10,0,this);
		    ((GridData)m_edit_btn.getLayoutData()).horizontalAlignment=GridData.FILL;		    		    
		    
		    m_reload_btn = m_gui.addButton(btnBottomComp, RELOAD_BTN, " Reload ",true, 50, 10,0,this);
		    ((GridData)m_reload_btn.getLayoutData()).horizontalAlignment=GridData.FILL;	
		    m_reload_btn.setImage(BMUI.IMAGE_REFRESH); 
	    }	    	    
	    		   		    		   		   		    	    	    	        
	}//end method
	
	

	
	/**
	 * Registering with the view's site lets the workbench add its own contributions to this table
	 * menu.
	 */
	public void createContentMenu(TableViewer tableViewer) {
		  
        MenuManager menuMgr = new MenuManager("#PopupMenu");  
        menuMgr.setRemoveAllWhenShown(false);

		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		IWorkbenchPartSite site = ConfigurationView.getInstance().getSite();  	   
		    	   
		site.registerContextMenu(menuMgr, tableViewer);

	    // Remove-all-when-shown makes the menu rebuild on every opening, so each action reads the
	    // table selection current at that moment when it is constructed.
	    menuMgr.setRemoveAllWhenShown(true);
	    menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
														
					manager.add( new ReloadAction(m_tab) );
					
					manager.add(new Separator());
								
					// Add, Delete and Duplicate only appear for editable users; Edit always
					// appears but is labelled Open when read-only.
					if (!m_isReadOnly)
					{					
						manager.add( new AddAction(m_tab) );
					}
										
					manager.add( new EditAction(m_tab, m_tableViewer, m_isReadOnly) );
					
					if (!m_isReadOnly)
					{
						manager.add( new DeleteAction(m_tab, m_tableViewer) );				
						manager.add( new DuplicateAction(m_tab, m_tableViewer) );
					}
					
				}
				catch (RuntimeException e) {}
			}
		}); 
	              
	}

	
	
	/**
	 * Lazily creates the details area and its sub tab folder below the overview table. Both are
	 * recreated when disposed, which happens after closeTab removes the last sub tab and disposes
	 * every child of the details area.
	 */
	private void createSubFolder()
	{
		if (m_ldapDetailsComp == null || m_ldapDetailsComp.isDisposed())
		{
			m_ldapDetailsComp = new Composite (m_topComp, SWT.NONE);
	        GridLayout gl = new GridLayout(1,false);
	        gl.verticalSpacing = 0;
	        gl.horizontalSpacing = 0;            
	        gl.marginWidth = 0;
	        gl.marginHeight = 0;
	        m_ldapDetailsComp.setLayout(gl);    
	        m_ldapDetailsComp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,false,2,1));	
		}
		
		if (m_subFolder == null || m_subFolder.isDisposed())
		{			
			m_gui.addTextReadOnlyNoBorder(m_ldapDetailsComp, null, "LDAP Details", 1, 1, 0, 15, BMUI.font_arial8_bold);
			
			m_subFolder = new CTabFolder (m_ldapDetailsComp, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
			m_subFolder.setSimple(false);
			m_subFolder.setMinimizeVisible(false);
			m_subFolder.setMaximizeVisible(false);
			m_subFolder.setBorderVisible(false);							
			m_subFolder.setBackground(BMUI.color_unknown);			
			GridData gd = new GridData(GridData.FILL,GridData.FILL,true,true);
			gd.verticalIndent = 10;			 
			m_subFolder.setLayoutData(gd);
			//select the tab under the cursor when the context menu is requested
			m_subFolder.addListener( SWT.MenuDetect, new Listener() {
	            public void handleEvent(Event event) {
	                // Menu detect coordinates are display-relative; mapping them to the folder
	                // gives the point getItem needs to find the tab under the cursor.
	                Point point = m_subFolder.getDisplay().map(null, m_subFolder, new Point(event.x, event.y));
	                CTabItem cTabItem = m_subFolder.getItem(point);
	                LdapSubTab tab = null;	                
	                // Right-clicking a tab selects it first, so Close and Close Others in the menu
	                // act on the tab the user clicked.
	                if (cTabItem != null && cTabItem instanceof LdapSubTab)
	                {
	                	tab = (LdapSubTab)cTabItem;	                
		                m_subFolder.setSelection(tab);	                		               	                
	                }               
	            }
	        });
			
			m_subFolder.addCTabFolder2Listener(new CTabFolder2Listener () {
				public void close(CTabFolderEvent event) {					
										
					// Every item in this folder is created by openCTab as an LdapSubTab, which the
					// cast relies on.
					closeTab((LdapSubTab)event.item);				
				}
				
				public void minimize(CTabFolderEvent event) {					
					m_subFolder.setMinimized(true);			
					m_ldapDetailsComp.layout(true);
					
				}
					
				public void maximize(CTabFolderEvent event) {	
										
					m_subFolder.setMaximized(true);
					//make resizable again
					m_subFolder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));      	  	
	      	  		      		
	      	  		
	      	  		m_ldapDetailsComp.layout(true);
				}
				
				public void restore(CTabFolderEvent event) {					
					m_subFolder.setMinimized(false);
					m_subFolder.setMaximized(false);
					//make not resizable when restored
					m_subFolder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));      	  	      	  	  	
	      	  		m_ldapDetailsComp.layout(true);			  			  					
				}
				
				public void showList(CTabFolderEvent event) {					
			
				}
			});	
			
			createSubFolderContentMenu();
		}
	}//end method
		
	/**
	 * Builds the Close, Close Others and Close All menu for the sub tab folder. The listener
	 * enables items on each opening according to how many tabs exist.
	 */
	public void createSubFolderContentMenu() {		
		
		Menu menu = new Menu(m_subFolder);
		menu.addMenuListener(new MenuListener()
			{									
				
				public void menuHidden(MenuEvent e) 
				{
					
				}

				public void menuShown(MenuEvent e) 
				{
					Menu menu = (Menu) e.getSource();
					MenuItem[] mi = menu.getItems();
					
					//get number of cTabs
					int count = m_subFolder.getItemCount();
					// With a single tab only Close makes sense, so the others are disabled; with
					// two or more all three are enabled. With zero tabs the previous states are
					// left as they are.
					if (count == 1)
					{
						for (int index=0; index<mi.length; index++)
						{														
								// Each item's data holds its action constant, also read by
								// handleEvent.
								if ( ((String)(mi[index]).getData()).equals(CLOSE) )													
								{
									mi[index].setEnabled(true);
								}
								else
								{
									mi[index].setEnabled(false);
								}									
						}
					}
					else if (count > 1)
					{
						for (int index=0; index<mi.length; index++)
						{																											
							mi[index].setEnabled(true);								
						}
					}						
				}
			});

		MenuItem mi_close = new MenuItem (menu, SWT.DEFAULT);		 
		mi_close.setText("Close");
		mi_close.setData(CLOSE); 
		// Menu item selections go to this tab's handleEvent, which dispatches on the item's data.
		mi_close.addListener(SWT.Selection, m_tab);

		
		MenuItem mi_closeOthers = new MenuItem (menu, SWT.DEFAULT);		 
		mi_closeOthers.setText("Close Others");
		mi_closeOthers.setData(CLOSE_OTHERS); 
		mi_closeOthers.addListener(SWT.Selection, m_tab);

		MenuItem mi_closeAll = new MenuItem (menu, SWT.DEFAULT);		 
		mi_closeAll.setText("Close All");
		mi_closeAll.setData(CLOSE_ALL); 
		mi_closeAll.addListener(SWT.Selection, m_tab);				

		m_subFolder.setMenu(menu);
	}//end method
	
	/**
	 * Opens a sub tab for the given properties, ensuring the details folder exists first,
	 * registers it under its LDAP_URL, selects it, and resizes the scrolled area to fit the new
	 * content.
	 */
	private LdapSubTab openCTab (Properties props, boolean isNew, boolean isReadOnly)
	{
		//create subfolder if necessary
		createSubFolder();
		
		LdapSubTab tab = new LdapSubTab (this, m_subFolder, props, isNew, isReadOnly);		
				
		// The key is the URL held in the properties; for new or duplicated entries this is the
		// generated "new_" or "dup_" placeholder.
		m_cTabList.put(props.getProperty("LDAP_URL"), tab);
		
		setControl(m_compositeInCTab);
				
		m_subFolder.setSelection(tab);            
		m_sc.setContent(m_topComp);
		// Recomputing the minimum size is needed because the details area was just added,
		// otherwise the scrolled composite would not scroll to reach it.
		m_sc.setMinSize(m_topComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));       
            
		setControl(m_compositeInCTab);
			
		return tab;			
	}//end method	
	
	/**
	 * Asks the server for the configuration list and rebuilds m_ldapConfig and m_ldapOrder from
	 * the reply. Returns true when parsed or when the server reported no configurations; an
	 * unsupported action returns false without any message box, other failures show an error box.
	 */
	public boolean loadConfigList()
	{
		boolean success = false;
		
		try 
        {               	              
            ScRemoteActionServer scr = new ScRemoteActionServer(Repository.getInstance(), null, "LDAP LIST",20);
            scr.run();

            if (!scr.isSupported())
            {                
                return false;
            }
            else
            {
                if (scr.isSuccess())
                {                
	                String res = scr.getResultObject();
	                // A blank but non-null reply counts as success with no configurations; in that
	                // case the current lists are not cleared.
	                if (res != null && res.trim().length()>0)
	                {
	                	Properties props = null;
	                   m_ldapConfig.clear();
	                	m_ldapOrder.clear();
	                	 
	                	// The reply is read line by line. A header line starting with "---" opens
	                	// a new entry for one file; the LDAP_URL and ENABLED lines that follow
	                	// fill that entry, so they must come after a header.
	                	String[] lines = res.split("\n");                	
	                	for (int i=0; i<lines.length; i++)
	                	{
	                		String line = lines[i];
	                		if (line.startsWith("---"))
	                		{
	                			// Three characters are cut from each end and the rest trimmed, so
	                			// "--- ldap1.properties ---" gives "ldap1.properties".
	                			String fileName = line.substring(3, line.length()-3).trim();
	                			props = new Properties();
	                			props.put(FILE_NAME, fileName);
	                			m_ldapOrder.add(fileName);
	                		}
	                		else if (line.startsWith("LDAP_URL"))
	                		{   
	                			ByteArrayOutputStream os = new ByteArrayOutputStream();
	                			os.write(line.getBytes());
	                			InputStream is = new ByteArrayInputStream(os.toByteArray());
	                			props.load(is);
	                			// The map holds the same Properties object, so an ENABLED line
	                			// read later still updates the stored entry.
	                			m_ldapConfig.put(props.getProperty("LDAP_URL"), props);		               
	                		}
	                		else if (line.startsWith("ENABLED"))
	                		{
	                			// Everything after the first "=" is the value, so "ENABLED = true"
	                			// stores "true" after trimming.
	                			String isEnabled = line.substring(line.indexOf("=")+1, line.length());
	                			props.put("ENABLED", isEnabled.trim());
	                		}	                		
	                	}	                		           
	                	
	                	success = true;	                	                
	            	}
	                else 
	                {
	                	if (res==null)
	                	{
	                		RTLogger.print(4, "Error getting ldap configuration from server ");
	                	}
	                	else
	                	{
	                		//no configurations
	                		success = true;		                    	
	                	}                    	
	                }
                }
                else
                {
                	RTLogger.print(4, "Error getting ldap configuration from server ");
                }
            }	                
        } 
        catch ( Exception e ) 
        {
        	RTLogger.print(4, "Error getting ldap configuration from server ", e);
        }    
        
        if (success)
		{
			// A successful load discards any unsaved reordering state and drops the "* " title
			// marker.
			setDirty(false);
		}
		else
		{	        
			//error msg
			new ShowMessageBox("Load LDAP Configuration", "Error loading LDAP Configuration from the server.", SWT.ICON_ERROR);
		}    	
		
		return success;       
	}//end method  	  
	
	/**
	 * Fetches one configuration file from the server and parses it as Properties. Returns null for
	 * an empty name, an unsupported action, a missing file, a null reply or a failed call; if an
	 * exception occurs the result is whatever ldap_props held by then.
	 */
	public Properties loadLDAP(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
		{
			return null;
		}	 	
			
		String serverPath = m_serverPath + fileName;
		
		InputStream is = null;
		Properties ldap_props = null;
		//get file from server
		try 
        {               	              
			//pass filename  
			ScGetFileAsString scf = new ScGetFileAsString(Repository.getInstance(), serverPath, BMUI.type_file);
			scf.run();
			 
			if (!scf.isSupported())
            {                
                return null;
            }            
            else
            {            	
            	if (!scf.isFileExists())
                {                    
					RTLogger.print(4, "LDAP config file does not exist " + serverPath);
					
					return null;                	
                }
            	else if (scf.isSuccess()) 
                {                	 	                                			                		                    	
                	String res = scf.getResultObject();
                	if (res !=null)
                	{
                		is = new ByteArrayInputStream(res.getBytes());
                	}                
                	else
                	{
                		RTLogger.print(4, "error getting LDAP config file " + serverPath);
        				return null;
					}
                	
                	ldap_props = new Properties();
					ldap_props.load(is);					
                }
                else
                {                
                	RTLogger.print(4, "error getting LDAP config file " + serverPath);
                	return null;
                }
            }	                
    	}
		catch (Exception e) 
        {
			RTLogger.print(4, "Error getting LDAP config file " + serverPath, e);
		} 
		finally
		{
			// The byte stream is closed in finally so every exit path after it was created
			// releases it.
			try {
				if (is != null) is.close();
			} catch (IOException e) {}
		}
		
		return ldap_props;
	}
	
	/**
	 * Reloads the list from the server and refreshes the table, then closes and reopens every open
	 * sub tab so it shows the reloaded file. With doCheckDirty, the user is first warned about
	 * unsaved sub tab edits or an unsaved order and may cancel.
	 */
	public void reload(boolean doCheckDirty)
	{	     
		if (doCheckDirty)
		{
			String msg = null;
			
			if (m_subFolder != null && !m_subFolder.isDisposed()) 
			{			
				CTabItem[] items = m_subFolder.getItems();
				
				for (int i=0; i<items.length; i++)
				{
					LdapSubTab tab = (LdapSubTab)items[i];
					
					if (tab.isDirty())
					{
						// A dirty sub tab takes priority; the order warning below is only used
						// when no sub tab is dirty.
						msg = "LDAP Details has been changed but not yet saved! \nIf you don't want to loose changes you have to save them first!\n ";
					}
				}	

			}	
			if (msg == null && m_isDirty)
			{
				msg = "LDAP Order has been changed but not yet saved! \nIf you don't want to loose changes you have to save them first!\n ";
			}
			
			//check if something is dirty		
			if (msg!=null)
			{                
				ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "Reload Configuration", msg, "Continue","Cancel");
				dialog.setBlockOnOpen(true);
				int res = dialog.open();
				// Button index 1 is Cancel, the second button; Continue (0) or closing the dialog
				// proceeds with the reload.
				if (res==1)
				{
					return;
				}			
		    }			 
		}
		
		//load list 
		loadConfigList();
		refreshTable();
		checkButtonStatus();
		
		// With no sub tabs open there is nothing to reopen, so reload ends after the table
		// refresh.
		if (m_subFolder == null || m_subFolder.isDisposed() || m_subFolder.getItems().length==0)
		{
			return;
		}
		
				
		//get selected tab
		LdapSubTab tab_selected = getCurrentTab();
		String url_selected = null;
		if (tab_selected!=null)
		{
			// The selected tab's LDAP_URL data is remembered so the same configuration can be
			// reselected after reopening.
			url_selected = (String)tab_selected.getData("LDAP_URL");
		}			
		
		List<String> openTabs = new ArrayList<String>();
		
		//close all ctabs but first store open tabs
		if (m_subFolder != null && !m_subFolder.isDisposed()) 
		{			
			CTabItem[] items = m_subFolder.getItems();

			for (int i=0; i<items.length; i++)
			{
				LdapSubTab openTab = (LdapSubTab)items[i];

				String url = (String)openTab.getData("LDAP_URL");
				if (url != null)
				{
					openTabs.add(url);
				}
				
				// Tabs are closed while collecting their URLs; the array came from getItems before
				// the loop, so disposing items does not disturb iteration.
				closeTab(openTab);
			}
		}
		
		//reopen ctabs
		Iterator<String> it = openTabs.iterator();
		while (it.hasNext())
		{
			String url = it.next();
			
			// Only URLs still present in the reloaded list are reopened; configurations deleted on
			// the server just disappear.
			if (m_ldapConfig.containsKey(url))
			{
				Properties p = m_ldapConfig.get(url);
				
				Properties ldapProps = loadLDAP(p.getProperty(FILE_NAME));
				if (ldapProps == null)
				{							
					// One failed file fetch stops the reopening, leaving the remaining tabs
					// closed.
					new ShowMessageBox("Error", "Error getting LDAP Config file from the server!", SWT.ICON_ERROR);
					return;
				}
						
				LdapSubTab tab = openCTab(ldapProps, false, m_isReadOnly);

				if (url.equals(url_selected))
				{
					tab_selected = tab;
				}
			}						
		}
		
		//set selection to previous selection
		try
		{
			if (tab_selected != null)
			{
				m_subFolder.setSelection(tab_selected);
			}
			else
			{
				// When the previously selected tab was not reopened, the first tab is selected
				// instead; an exception here, such as when nothing was reopened, is ignored.
				m_subFolder.setSelection(0);
			}
		}
		catch (Exception e) {}
	}//end method	
	
	public void addUser()
	{
		LdapDialogAddUser dialog = new LdapDialogAddUser(Display.getCurrent().getActiveShell());
		dialog.open();
	}
	
	/**
	 * Sends the provider's current order to the server as a single command of quoted entries, for
	 * example LDAP SAVEORDER "a" "b". Success requires a non-blank reply without "Error"; only
	 * then is the dirty flag cleared.
	 */
	public void saveOrder()
	{
		List<String> newOrder = m_tableProvider.getOrder();
		
		StringBuilder sb = new StringBuilder();
		sb.append("LDAP SAVEORDER ");
		
		
		for (int i=0; i<newOrder.size(); i++)
		{
			String url = newOrder.get(i);
			
			// Null or empty entries are skipped, so they never produce an empty pair of quotes in
			// the command.
			if (url!=null && url.length()>0)
			{
				sb.append("\"").append(url).append("\"").append(" ");
			}
		}
		
		
		//save to server
		boolean success = false;
		
		try 
        {               	              
            ScRemoteActionServer scr = new ScRemoteActionServer(Repository.getInstance(), null, sb.toString(),20);
            scr.run();

            if (!scr.isSupported())
            {                
            	success = false;
            }

            if (scr.isSuccess())
            {
            	String res = scr.getResultObject();
            	if (res != null && res.trim().length()>0)
            	{
            		// Any reply text containing "Error" is treated as a failure even though the
            		// remote call itself succeeded.
            		if (res.contains("Error"))
            		{	
            			RTLogger.print(4, "Error saving ldap order to server! " + res);
            		}           		
            		else
            		{
            			success = true;
            		}
				}
            	else
            	{
            		RTLogger.print(4, "Error saving ldap order to server!");
				}
			}  
            else
            {
            	RTLogger.print(4, "Error saving ldap order to server!");
            }	                
        } 
        catch ( Exception e ) 
        {
        	RTLogger.print(4, "Error saving ldap order to server!", e);
        }               
		
		
		if (success)
		{
			//set saved!
			setDirty(false);			
		}
		else
		{	        
			//error msg
			new ShowMessageBox("Save LDAP Order", "Error saving LDAP order to the server!", SWT.ICON_ERROR);
		}
		
		checkButtonStatus();
	}
	
	/**
	 * Selects a row and refreshes the buttons. Any index of 0 or below, including -1, becomes 0;
	 * an empty table is left untouched.
	 */
	public void setTableSelection(int index)
	{
		if (m_tableViewer != null)
		{
			if (m_tableViewer.getTable().getItemCount()==0) 	//no more items
			{
				return;
			}
			
			if (index > 0)
			{
				m_tableViewer.getTable().select(index);
				m_tableViewer.getTable().setSelection(index);
			}
			else
			{
				m_tableViewer.getTable().select(0);
				m_tableViewer.getTable().setSelection(0);
			}
			
			checkButtonStatus();
		}
	}
	
	public boolean doesURLExist(String url)
	{
		return m_ldapConfig.containsKey(url);
	}
	
	/**
	 * Checks URL syntax only, via java.net.URL, without contacting the server. Null or empty
	 * returns false.
	 */
	public static boolean isURLValid(String url)
	{ 
		if (url == null || url.length()==0)
		{
			return false;
		}
		
		boolean valid = false;
		
		try 
		{			
			//java.net.URL does not know the ldap protocol
			if (url.startsWith("ldap"))
			{
				url = "http" + url.substring(4, url.length());
			}
			
			new URL(url);
			valid = true;
		} 
		catch(MalformedURLException e) 
		{
			RTLogger.print(4, "ldap configuration invlalid URL " +url);
		}		
		
		return valid;		
	}
	
	/**
	 * An empty or null expire value is accepted as valid; otherwise it must parse as an int, so
	 * "30" passes, "-5" passes and "abc" or "1.5" fails.
	 */
	public static boolean isExpireValid(String expire)
	{
		boolean isValid = false;
		if (expire != null && expire.length()!=0)
		{
			try
			{
				Integer.parseInt(expire);
				isValid = true;
			}
			catch(NumberFormatException e) {}
		}
		else
		{
			isValid = true;
		}
		
		return isValid;
	}

	/**
	 * Opens the first selected configuration: an already open sub tab for that URL is just
	 * selected, otherwise the file is loaded from the server into a new sub tab.
	 */
	private void edit()
	{
		StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();	                 	                       
        // Only the first element is used, so with several rows selected the others are ignored.
        Properties selection = (Properties)ssel.getFirstElement();
        
        String fileName = selection.getProperty(LdapTab.FILE_NAME);        
        
        String url = selection.getProperty("LDAP_URL");
        
        
      //check if tab is already open							
		if (m_cTabList.containsKey(url))
		{				
			LdapSubTab tab = m_cTabList.get(url);						
			m_subFolder.setSelection(tab);					
		}
		else
		{							
			Properties ldapProps = loadLDAP(fileName);
			if (ldapProps == null)
			{							
				new ShowMessageBox("Error", "Error getting LDAP Config file from the server!", SWT.ICON_ERROR);
				return;
			}				
					
			openCTab(ldapProps, false, m_isReadOnly);				
		}          
	}
	
	/**
	 * Loads the selected configuration's file and opens its copy as a new, disabled entry. The
	 * copy gets a "dup_" placeholder URL built from the current millisecond time, so it never
	 * matches an existing URL until the user edits it.
	 */
	private void duplicate()
	{
		StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();	                 	                       
        Properties selection = (Properties)ssel.getFirstElement();
        
        String fileName = selection.getProperty(LdapTab.FILE_NAME);        
        Properties ldapProps = loadLDAP(fileName);
		if (ldapProps == null)
		{							
			new ShowMessageBox("Error", "Error getting LDAP Config file from the server!", SWT.ICON_ERROR);
			return;
		}	
        
  		// The loaded properties become defaults of the new object, so getProperty on the copy
  		// falls back to the original values for every key not overridden here.
  		Properties props_new = new Properties(ldapProps);
  		props_new.put("ENABLED", "false");
  		props_new.put("LDAP_URL", "dup_"+System.currentTimeMillis());
  		
  		
  		openCTab(props_new, true, m_isReadOnly);
	}

	/**
	 * Opens an empty, disabled configuration in a new sub tab with a "new_" plus millisecond
	 * placeholder URL and blank base, user attribute and expire values; nothing reaches the server
	 * until the sub tab saves.
	 */
	private void add()
	{
		  Properties ldapProps_new = new Properties();
	  	  ldapProps_new.put("ENABLED", "false");
	  	  ldapProps_new.put("LDAP_URL", "new_"+System.currentTimeMillis());
	  	  ldapProps_new.put("LDAP_BASE", "");
	  	  ldapProps_new.put("LDAP_USER_ATTR", "");
	  	  ldapProps_new.put("LDAP_EXPIRE", "");
			
		  openCTab(ldapProps_new, true, m_isReadOnly);
	}
	
	/**
	 * Deletes every selected configuration on the server with one command listing their URLs
	 * separated by spaces. On success each matching sub tab is closed and its entry removed from
	 * m_ldapConfig; the table and buttons are refreshed either way.
	 */
	public boolean delete()
	{                              		
		StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();
		
		if (ssel.isEmpty())
		{
			return false;
		}
				
		List<String> urls2Delete = new ArrayList<String>();
		
		//generate urls
		StringBuilder sb = new StringBuilder();
		sb.append("LDAP DELETECONFIG ");		
		Iterator<Properties> it = ssel.iterator();
		while (it.hasNext())
		{
			Properties ldapProps = it.next();
			String url = ldapProps.getProperty("LDAP_URL");			
			// Rows without a URL are left out of both the command and the list of entries to
			// remove locally.
			if (url!=null && url.length()>0)
			{				
				urls2Delete.add(url);				
				sb.append(url).append(" ");
			}
		}
		
		//delete from server
		String errorMsg = "Error deleting LDAP configuration!";
		boolean success = false;
		
		try 
        {               	              
            ScRemoteActionServer scr = new ScRemoteActionServer(Repository.getInstance(), null, sb.toString(),20);
            scr.run();

            if (!scr.isSupported())
            {                
            	success = false;
            }

            if (scr.isSuccess())
            {
            	String res = scr.getResultObject();
            	if (res != null && res.trim().length()>0)
            	{
            		// A reply containing "not found" is a failure, and the reply text itself
            		// becomes the message shown to the user.
            		if (res.contains("not found"))
            		{
            			errorMsg = res + "!";
            			RTLogger.print(4, "Error deleting LDAP configuration " + urls2Delete + " " + res);
            		}            			            		
            		else
            		{
            			success = true;	
            		}
				}
            	else
            	{
            		RTLogger.print(4, "Error deleting LDAP configuration " + urls2Delete);
            	}
			}  
            else
            {
            	RTLogger.print(4, "Error deleting LDAP configuration " + urls2Delete);
            }	                
        } 
        catch ( Exception e ) 
        {
        	RTLogger.print(4, "Error deleting LDAP configuration " + urls2Delete, e);
        }
        
        
        if (success)
		{
        	for (int i=0; i<urls2Delete.size(); i++)
        	{
        		String url = urls2Delete.get(i);        		
        		// closeTab accepts null, so URLs without an open sub tab are skipped there.
        		closeTab(m_cTabList.get(url));
        		m_ldapConfig.remove(url);
        	}			
		}
		else
		{	        
			//error msg
			new ShowMessageBox("Delete LDAP Configuration", errorMsg, SWT.ICON_ERROR);
		}
        
		refreshTable();
		checkButtonStatus();
		
		return success;
	}//end method
	
	/**
	 * Moves the single selected row by "TOP", "UP", "DOWN" or "BOTTOM" through the provider, marks
	 * the order dirty and reselects the row at its new position; nothing is sent to the server
	 * until saveOrder.
	 */
	public void moveConfig(String type)
	{
		//check if something is selected
		int selIndex = m_tableViewer.getTable().getSelectionIndex();
		if (selIndex==(-1))
		{
			checkButtonStatus();
			return;
		}			
		
		// The provider reports whether a move happened, so a move that changes nothing leaves the
		// dirty flag and selection as they were.
		boolean moved = m_tableProvider.move(type, selIndex);
    	if (moved)
    	{    
    		setDirty(true);
    		
    		//update table
    		m_tableViewer.setInput(m_tableProvider.getElements(null));    		
    		m_tableViewer.getTable().layout(true);
    		
    		int total = m_tableViewer.getTable().getItemCount();
    		
    		//check new selection
    		if (type.equals("TOP"))
    		{						
    			setTableSelection(0);
    		}
    		else if (type.equals("UP"))
    		{				
    			 // Moving the row at index 3 up puts it at 2, so index 2 is selected;
    			 // setTableSelection turns any negative result into 0.
    			 setTableSelection(selIndex-1);				
    		}
    		else if (type.equals("DOWN"))
    		{						
    			setTableSelection(selIndex+1);						
    		}
    		else if (type.equals("BOTTOM"))
    		{				
    			// The bottom position is the last index, total minus one, so with 5 rows row 4 is
    			// selected.
    			setTableSelection(total-1);				
    		}        		
 		}
    	
    	checkButtonStatus();
	}
	
	/**
	 * Rebuilds the table from m_ldapOrder and m_ldapConfig while keeping the selected row index.
	 * If reselecting that index throws, the selection is cleared instead.
	 */
	public void refreshTable ()
	{
		int selIindex = m_tableViewer.getTable().getSelectionIndex();
		
		// The order must be handed to the provider before setting the input, so the new rows come
		// out in the server's order.
		m_tableProvider.updateOrder(m_ldapOrder);				
		
		m_tableViewer.setInput(m_tableProvider.getElements(m_ldapConfig));    		
		m_tableViewer.getTable().layout(true);
		
		try
		{
			m_tableViewer.getTable().select(selIindex);
		}
		catch(Exception e)
		{
			m_tableViewer.getTable().deselectAll();
		}
	}
	
	/**
	 * Enables buttons from the selection: one row allows edit, duplicate, delete and the moves
	 * that fit its position; several rows allow only delete; none disables all. Save Order follows
	 * the dirty flag.
	 */
	public void checkButtonStatus()
	{
		int selIndex = m_tableViewer.getTable().getSelectionIndex();
		int selCount = m_tableViewer.getTable().getSelectionCount();        		
		int total = m_tableViewer.getTable().getItemCount();
		
		
		if (selCount == 1)
		{
			//enable edit, del, dup
			m_gui.enableField(m_edit_btn, true);
			m_gui.enableField(m_dup_btn, true);
			m_gui.enableField(m_del_btn, true);
			
			// The first-row test runs before the last-row test, so in a one-row table Down and
			// Bottom stay enabled.
			if (selIndex == 0)
			{
				m_gui.enableField(m_top_btn, false);
				m_gui.enableField(m_up_btn, false);
				m_gui.enableField(m_down_btn, true);
				m_gui.enableField(m_bottom_btn, true);
			}
			else if (selIndex==(total-1))
			{
				m_gui.enableField(m_top_btn, true);
				m_gui.enableField(m_up_btn, true);
				m_gui.enableField(m_down_btn, false);
				m_gui.enableField(m_bottom_btn, false);
			}
			else
			{
				m_gui.enableField(m_top_btn, true);
				m_gui.enableField(m_up_btn, true);
				m_gui.enableField(m_down_btn, true);
				m_gui.enableField(m_bottom_btn, true);
			}		
		}
		else if (selCount > 1)
		{
			//no edit, no dup
			m_gui.enableField(m_edit_btn, false);
			m_gui.enableField(m_dup_btn, false);
			m_gui.enableField(m_del_btn, true);
			
			m_gui.enableField(m_top_btn, false);
			m_gui.enableField(m_up_btn, false);
			m_gui.enableField(m_down_btn, false);
			m_gui.enableField(m_bottom_btn, false);			
		}
		else
		{
			//nothing selected!
			m_gui.enableField(m_edit_btn, false);
			m_gui.enableField(m_dup_btn, false);
			m_gui.enableField(m_del_btn, false);
			
			m_gui.enableField(m_top_btn, false);
			m_gui.enableField(m_up_btn, false);
			m_gui.enableField(m_down_btn, false);
			m_gui.enableField(m_bottom_btn, false);			
		}
		
		m_gui.enableField(m_save_order_btn, m_isDirty);		
	}	
	
	
	/**
	 * Tracks unsaved reordering and mirrors it in the tab title with a "* " prefix, for example
	 * "LDAP" becomes "* LDAP" and back. The prefix checks keep repeated calls from adding or
	 * removing it twice.
	 */
	public void setDirty(boolean isDirty)
	{
		m_isDirty = isDirty;
		String title = getText();	
		
		if (isDirty)
		{
			if (!title.startsWith("* "))
			{			
				setText("* " + title);			 
				
			}
		}
		else
		{
			if (title.startsWith("* "))
			{			
				setText(title.substring(2));			 
				
			}
		}
	}//end method	
	
	public boolean isDirty() 
	{
		return m_isDirty; 
	}//end method 	
	
	/**
	 * Returns the selected sub tab, or null when the folder was never created or is disposed.
	 */
	private LdapSubTab getCurrentTab()
	{
		if (m_subFolder != null && !m_subFolder.isDisposed())
		{	
			return (LdapSubTab)m_subFolder.getSelection();		
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Closes one sub tab without a save prompt, since its dirty flag is cleared first. Null or
	 * already disposed tabs are ignored.
	 */
	public void closeTab(LdapSubTab tab)
	{
		if (tab != null && !tab.isDisposed())
		{
			tab.setDirty(false);			
			m_cTabList.remove(tab.getText());	//remove from list	
			
			// Disposing the tab removes it from the folder, so the item count checked next already
			// excludes it.
			tab.dispose();		
			
			//delete all content
			if (m_subFolder.getItems().length==0)
			{
				// After the last tab closes, every child of the details area is disposed,
				// including the header label and the folder, so createSubFolder builds them again
				// on the next open.
				Control[] controls = m_ldapDetailsComp.getChildren();
				for (int i=0; i<controls.length; i++)
				{
					controls[i].dispose();					
				}
				
				return;
			}		
		}
	}//end method
	
	/**
	 * Handles the sub tab menu items by their data constant: close the selected tab, close all
	 * tabs except the selected one, or close every tab.
	 */
	public void handleEvent(Event event)
 	{
			 		
		String name = (String)event.widget.getData();	
				
		if (name.equals(CLOSE))
		{			
			closeTab(getCurrentTab());			
		}
		else if (name.equals(CLOSE_OTHERS))
		{
			LdapSubTab selected = getCurrentTab();
			// The item array is taken once before closing, so disposing tabs inside the loop does
			// not change what is iterated.
			CTabItem[] cTabs = m_subFolder.getItems();
			
			for (int index=0; index<cTabs.length; index++)
			{
				LdapSubTab tab = (LdapSubTab)cTabs[index];
				if(!tab.equals(selected))
				{					
					closeTab(tab);
				}
			}										
		}
		else if (name.equals(CLOSE_ALL))
		{
			CTabItem[] cTabs = m_subFolder.getItems();
			
			for (int i=0; i<cTabs.length; i++)
			{	
				LdapSubTab tab = (LdapSubTab)cTabs[i];
				
				closeTab(tab);
			}							
		}
	}//end method
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// SELECTION LISTENER
	////////////////////////////////////////////////////////////////////////////////////////////	
	
	public void widgetDefaultSelected(SelectionEvent e) 
	{
			
	}

	/**
	 * Dispatches button clicks by the constant stored as the button's data when it was created.
	 */
	public void widgetSelected(SelectionEvent e) 
	{
		String name = "";
		Object o = e.getSource();
		
		if (o instanceof Button) 
		{		
			Button b = (Button)o;
			name = (String)b.getData();
			
			if (name.equals(EDIT_BTN)) 
			{				                      
				edit();					                				                
			}	
			else if (name.equals(ADD_BTN)) 
			{				                      
				add();				                
			}
			else if (name.equals(DUP_BTN)) 
			{				                      
				duplicate();				                
			}
			else if (name.equals(DEL_BTN)) 
			{				                      
				delete();				                
			}
			else if (name.equals(RELOAD_BTN)) 
			{				                      
				// The Reload button always checks for unsaved changes first, unlike the refresh
				// command in onCommand.
				reload(true);				                
			}
			else if (name.equals(ADD_USER_BTN)) 
			{				                      
				addUser();				                
			}
			else if (name.equals(TOP_BTN)) 
			{				                      
				moveConfig("TOP");				                
			}
			else if (name.equals(UP_BTN)) 
			{				                      
				moveConfig("UP");				                
			}
			else if (name.equals(DOWN_BTN)) 
			{				                      
				moveConfig("DOWN");				                
			}
			else if (name.equals(BOTTOM_BTN)) 
			{				                      
				moveConfig("BOTTOM");				                
			}
			else if (name.equals(SAVE_ORDER_BTN)) 
			{				                      
				saveOrder();				                
			}						
			
		} 
	}//end method
	
	////////////////////////////////////////////////////////////////////////////////////////////
	//  CONTENT MENU ACTION
	////////////////////////////////////////////////////////////////////////////////////////////
	public class ReloadAction extends Action {
		private LdapTab ldapTab = null;
		public ReloadAction(LdapTab tab) {
			super("Reload"); 
			setText("Reload");
			setId("Reload");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
			
			ldapTab = tab;			                  
		}
		

		 
		public void run() 
		{
			ldapTab.reload(true);
		} 
	}

	/**
	 * Menu action for opening one configuration; labelled Open in read-only mode and disabled
	 * unless exactly one row was selected when the menu was built.
	 */
	public class EditAction extends Action {
		private LdapTab ldapTab = null;
		public EditAction(LdapTab tab, TableViewer tv, boolean isReadOnly) {
			super("Edit"); 
			setText(isReadOnly?"Open":"Edit");
			setId("Edit");
			
			ldapTab = tab;			
			
			StructuredSelection ssel = (StructuredSelection) tv.getSelection();          
			
            if (ssel.isEmpty() || ssel.size()>1)
            {
            	setEnabled(false);
            }            			
		}
		

		 
		public void run() 
		{
			// The enabled check guards against running when the action was created for an empty or
			// multiple selection.
			if (!isEnabled())
			{
				return;
			}
										
			ldapTab.edit();		
		}  
	}
	
	/**
	 * Menu action for a new configuration; only added to the menu for editable users.
	 */
	public class AddAction extends Action {
		private LdapTab ldapTab = null;
		public AddAction(LdapTab tab) {
			super("Add"); 
			setText("Add");
			setId("Add");
			setImageDescriptor(m_sharedImages.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
			
			ldapTab = tab;			                  
		}
		

		 
		public void run() 
		{
			if (!isEnabled())
			{
				return;
			}
										
			ldapTab.add();		
		}  
	}
	
	/**
	 * Menu action that duplicates the selected configuration, enabled only for a single selected
	 * row.
	 */
	public class DuplicateAction extends Action {
		private LdapTab ldapTab = null;
		public DuplicateAction(LdapTab tab, TableViewer tv) {
			super("Duplicate"); 
			setText("Duplicate");
			setId("Duplicate");
			setImageDescriptor(m_sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
			
			ldapTab = tab;			                  
			
			StructuredSelection ssel = (StructuredSelection) tv.getSelection();          
			
            if (ssel.isEmpty() || ssel.size()>1)
            {
            	setEnabled(false);
            }     
            
            
		}
		

		 
		public void run() 
		{
			if (!isEnabled())
			{
				return;
			}
											
			ldapTab.duplicate();		
		}  
	}
	
	/**
	 * Menu action that deletes all selected configurations, enabled as soon as at least one row is
	 * selected.
	 */
	public class DeleteAction extends Action {
		private LdapTab ldapTab = null;		
		public DeleteAction(LdapTab tab, TableViewer tv) {
			super("Delete"); 
			setText("Delete");
			setId("Delete");
			setImageDescriptor(m_sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			
			ldapTab = tab;			                  		
			
			StructuredSelection ssel = (StructuredSelection) tv.getSelection();          
			
            if (ssel.isEmpty())
            {
            	setEnabled(false);
            }            
		}
		 
		public void run() 
		{
			if (!isEnabled())
			{
				return;
			}
										
			ldapTab.delete();		
		}  
	}	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// COMMAND LISTENER
	////////////////////////////////////////////////////////////////////////////////////////////

	public void onCommand(String command, String action)
	{
		// On a refresh notice the list is reloaded and the table redrawn without any dirty check
		// or sub tab reopening.
		if ("REFRESH_LDAP_SERVERSE".equals(command)) 
		{
			//reload table
			UIJob ui = new UIJob("LDAPrefresh"){
				public IStatus runInUIThread(IProgressMonitor monitor) 
				{							
					loadConfigList();				
    				refreshTable();
					
					return Status.OK_STATUS;
				}
			};
			UIJobManager.getInstance().schedule(ui);
		}
	}//end method

	/**
	 * Before disposing, offers to save when the order or any sub tab is unsaved, then unregisters
	 * the refresh listener and disposes the tab.
	 */
	public void dispose() 
	{	
		//dirty check content		
		boolean isSubFolderDirty = false;
		if (m_subFolder != null && !m_subFolder.isDisposed())
		{	
			CTabItem[] items = m_subFolder.getItems();
			for (int i=0; i<items.length; i++)
			{
				LdapSubTab subTab = (LdapSubTab)items[i];
				if (subTab.isDirty())
				{
					isSubFolderDirty = true;
					
					break;
				}
			}
		}//end if
		
		if (m_isDirty || isSubFolderDirty)
		{
			try
			{
				ShowSimpleDialog dialog = new ShowSimpleDialog(getControl().getShell(), "Save LDAP", " LDAP Configuration has been modified. \n\nSave changes?", "Save", "No");
		 	 	int res = dialog.open();
		 	 	// Button 0 is Save; it saves a dirty order and then each dirty sub tab that passes
		 	 	// isValid and isAuthOK. Sub tabs failing those checks are not saved.
		 	 	if (res==0)  
		 	 	{
		 	 		if (m_isDirty)
					{
						saveOrder();
					}
					
					if (isSubFolderDirty && m_subFolder != null && !m_subFolder.isDisposed())
					{	
						CTabItem[] items = m_subFolder.getItems();
						for (int i=0; i<items.length; i++)
						{
							LdapSubTab subTab = (LdapSubTab)items[i];
							if (subTab.isDirty() && subTab.isValid() && subTab.isAuthOK())
							{
								subTab.save();
							}
						}
					}
				}
			}
			catch (Throwable t) {}			
		}//end if
		
		// Removing the listener stops later refresh commands from reaching this disposed tab.
		Repository.getInstance().getCmdRouter().removeCmdListener("REFRESH_LDAP_SERVERSE",this);
		super.dispose();	
	}//end method
}
