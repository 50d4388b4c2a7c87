/*
 * Keeps an editable list of SNMPv3 user records as a Gson JsonArray in m_snmpUsers and shows it as
 * a sortable, filterable table inside a CTabFolder tab. loadFromServer fetches the array with a
 * server command. Its post-processing then schedules a UI job that rebuilds the widgets through
 * createMainArea and clears the dirty flag. Add, edit, duplicate, delete and import change
 * m_snmpUsers in place and call setDirty(true). save serializes the whole array and sends it back,
 * and its post-processing reloads it from the server. Passwords are kept in encrypted form under
 * authEnPass/privEnPass. getEnPass converts any plain authPass/privPass into that form whenever a
 * record is rendered, validated or edited.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.AgentTreeDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.dialogs.SnmpV3ImportUserDialog;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.FancyToolTipSupport;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetSNMPV3Users;
import com.britevio.ctrl.sc.in.ScSetSNMPV3Users;
import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * The tab item is its own SelectionListener for the buttons and its own MouseListener for the
 * filter labels. widgetSelected and mouseUp tell the sources apart by the String stored with
 * setData on each widget.
 */
public class SnmpV3Tab extends CTabItem implements SelectionListener, MouseListener 
{
	public static final String VIEW_TITLE = "SNMP v3 Users";
	/**
	 * Property keys of one user record in the JSON array. The agent key is written as the literal
	 * "agentID" throughout instead of a constant.
	 */
	public static final String COMMENT = "comment";
	public static final String PRIV_EN_PASS = "privEnPass";
	public static final String PRIV_PASS = "privPass";
	public static final String PRIV_TYPE = "privType";
	public static final String AUTH_EN_PASS = "authEnPass";
	public static final String AUTH_PASS = "authPass";
	public static final String AUTH_TYPE = "authType";
	public static final String ENGINE_ID = "engineID";
	public static final String USER = "user";
	public static final String NONE = "none";
	/**
	 * Set as data on each sortable TableColumn, where Sorter reads it to pick the primary key. The
	 * AuthPass and PrivPass columns carry no value and no sort listener, so they cannot be sorted.
	 */
	public static enum Column
	{
		AGENTNAME,
		AGENTID,
		ENGINEID,
		USER,
		AUTHTYPE,
		PRIVTYPE,
		COMMENTS,
	}
	
	/**
	 * The combos show "none" for no protection, while the stored JSON and the accepted lists use
	 * "". buildJsonObject and createDialogArea convert between the two.
	 */
	public static final String[] comboAuth = new String[] { "MD5", "SHA", "HMAC192SHA256", "HMAC384SHA512", NONE};
	/**
	 * NONE is the last item in both combos, at index 4 in comboAuth and index 8 in comboPriv.
	 * authType_NONE and privType_NONE hard-code these indexes, so they must change whenever an
	 * array is reordered.
	 */
	public static final String[] comboPriv = new String[] { "DES", "3DES", "AES","AES128","AES192","AES256","AES192p","AES256p",NONE};
	
	/**
	 * Accepted stored values, matched exactly by isValid and importFile. They hold the same
	 * entries as the combos, with "" in place of NONE. Because "" is in each list, an empty type
	 * is valid and means no protection.
	 */
	public static List<String> auTypes_accepted = new ArrayList<String>(Arrays.asList("MD5", "SHA", "HMAC192SHA256", "HMAC384SHA512", ""));
	public static List<String> prTypes_accepted = new ArrayList<String>(Arrays.asList("DES", "3DES", "AES", "AES128","AES192","AES256","AES192p","AES256p",""));

	/**
	 * Passed to CCombo.select to pick "none". Each value must equal the index of NONE in the
	 * matching combo array above.
	 */
	private int authType_NONE = 4;
	private int privType_NONE = 8;
	
	
	/**
	 * The folder is the parent of every composite this tab builds, because CTabItem.setControl
	 * only accepts a control whose parent is the folder. The folder's shell is also the parent
	 * shell for the dialogs.
	 */
	private CTabFolder m_parent = null;
	/**
	 * True while m_snmpUsers holds changes not yet sent to the server. It drives the Save and Undo
	 * buttons, the "* " title prefix and the prompt shown in dispose.
	 */
	private boolean m_isDirty = false;
	/**
	 * When true, createMainArea builds only a Reload button and createTable adds no context menu.
	 * With no edit controls, the records cannot be changed from the UI.
	 */
	private boolean m_isReadOnly = false;  
	private GUIDisplayElements m_gui = null;
	private Composite m_compositeInCTab = null;
	private ScrolledComposite m_sc = null;
	private TableViewer m_tableViewer = null;
	private ContentAndLabelProvider m_tableProvider = null;
	/**
	 * Shared model for the table input, the content provider, every edit action and save. null
	 * means the last load or parse failed, and createMainArea then shows only an error and a
	 * Reload button.
	 */
	private JsonArray m_snmpUsers = null;
	private Button m_save_btn = null;
	private Button m_add_btn = null;
	private Button m_edit_btn = null;
	private Button m_dup_btn = null;	
	private Button m_del_btn = null;	
	private Button m_reload_btn = null;
	private Button m_undo_btn = null;
	private Button m_import_btn = null;
	/**
	 * Button data keys. widgetSelected compares them with equalsIgnoreCase to decide which action
	 * to run.
	 */
	private static String SAVE = "SAVE";
	private static String UNDO = "UNDO";
	private static String RELOAD = "RELOAD";
	private static String ADD = "ADD";
	private static String DELETE = "DELETE";
	private static String DUPLICATE = "DUPLICATE";
	private static String EDIT = "EDIT";
	private static String IMPORT = "IMPORT";
	/**
	 * Wildcard agent ID. Imported records always get it, and the table, filter and edit dialog
	 * show it as ANY_AGENT instead of looking up an agent.
	 */
	public static final String ANY_AGENT_STAR = "*";
	public static final String ANY_AGENT = "Any Agent";

	/**
	 * Data keys on the two filter image labels. mouseUp uses them to tell Run Filter from Remove
	 * Filter.
	 */
	protected static final String APPLY_FILTER = "APPLY_FILTER";
	protected static final String REMOVE_FILTER = "REMOVE_FILTER";
	private Text m_searchText = null;
	private Label m_searchIcon = null;
	/**
	 * Evaluated while the tab is being constructed, through the active workbench window.
	 * Construction therefore depends on such a window existing at that moment.
	 */
	private ISharedImages m_sharedImages =  Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();

	/**
	 * The title is set and the helper created before loadFromServer, because the load's UI job
	 * calls createMainArea and setDirty, which use both. The widgets are built here once, and the
	 * load's UI job calls createMainArea again to rebuild them.
	 */
	public SnmpV3Tab(CTabFolder parent, int style) 
	{
		super(parent, style);
		this.setText(VIEW_TITLE);		
		m_parent = parent;	
		
		m_gui = new GUIDisplayElements();
		
		loadFromServer();
		createMainArea();
	}
	
	/**
	 * Builds the tab's content from the current m_snmpUsers and can be called again at any time. A
	 * second call disposes the children of the existing composite and reuses it instead of
	 * creating another one. The grid has three columns: the filter row and the table each span all
	 * three, and the two button groups and the file label share the last row.
	 */
	public void createMainArea()
	{
		// The composite is reused so that the control handed to setControl stays the same object
		// across rebuilds.
		if(m_compositeInCTab != null && !m_compositeInCTab.isDisposed())
		{
			Control[] controls = m_compositeInCTab.getChildren();
			for(int i=0; i< controls.length; i++)
			{
				controls[i].dispose();				
			}
		}
		else
		{
			// Created on the folder, not on this item, because a CTabItem cannot parent controls.
			m_compositeInCTab = new Composite(m_parent, SWT.NONE);
			GridLayout gl = new GridLayout(3, false);
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			m_compositeInCTab.setLayout(gl);
		}

		// A failed load leaves m_snmpUsers null. Only an error text and a Reload button are built
		// then, so no table, filter or edit buttons exist until a load succeeds.
		if (m_snmpUsers == null)
		{			
			Text error = m_gui.addTextReadOnlyNoBorder( m_compositeInCTab, null, "Error getting snmp users from the server!", 3, 1, 10 , 20, null);
			error.setForeground(BMUI.color_critical);
			m_reload_btn = m_gui.addButton(m_compositeInCTab, RELOAD, " Reload from Server ", true, 80, 20 , 15, this);
			((GridData)m_reload_btn.getLayoutData()).horizontalAlignment=SWT.LEFT;
			((GridData)m_reload_btn.getLayoutData()).horizontalIndent=10;
			m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
		}
		else
		{
			// ==================================
			// search
			// ==================================
			this.createFilterSection(m_compositeInCTab);			
			
			// ==================================			
			// SNMPv3 Table
			// ==================================			

			m_sc = new ScrolledComposite(m_compositeInCTab, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			// The table sits in a scrolled composite that spans all three grid columns and takes
			// the spare space. Its minimum size is set at the end of this method, after the table
			// has been built.
			m_sc.setAlwaysShowScrollBars(false);
			m_sc.setExpandHorizontal(true);
			m_sc.setExpandVertical(true); 
			m_sc.setLayout( new GridLayout(1, false));
			m_sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true,3,1)); 			
			Composite tblComp = new Composite(m_sc , SWT.NONE);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth=0;
			gl.marginHeight=0;
			tblComp.setLayout(gl);
			tblComp.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false)); 			
	
			// A failure while building the table is logged together with the model content. The
			// buttons below are still created, so Reload remains available.
			try{createTable(tblComp);}
			catch(Exception e){RTLogger.print( 1,"Error creating table. Input: "+ m_snmpUsers, e);}
			// Editable mode builds two groups of four equal-width buttons. Save and Undo are
			// switched later by setDirty, and Edit, Delete and Duplicate by checkButtonStatus,
			// which follow the dirty flag and the row selection.
			if(!m_isReadOnly)
			{
				Composite btnComp1 = new Composite(m_compositeInCTab , SWT.NONE);
				btnComp1.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false)); 
				gl = new GridLayout(4, true);gl.horizontalSpacing=3;
				btnComp1.setLayout(gl);
				m_save_btn = m_gui.addButton(btnComp1, SAVE, "Save ", false, 60, 10 , 0,this);
				((GridData)m_save_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_save_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_save_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));
				m_undo_btn = m_gui.addButton(btnComp1, UNDO, "Undo ", false, 60, 10 , 0,this);
				((GridData)m_undo_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_undo_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_undo_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_UNDO));
				m_reload_btn = m_gui.addButton(btnComp1, RELOAD, "Reload  ", true, 60, 10 , 0,this);
				((GridData)m_reload_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_reload_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
				m_import_btn = m_gui.addButton(btnComp1, IMPORT, "Import  ", true, 60, 10 , 0,this);
				((GridData)m_import_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_import_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_import_btn.setImage(BMUI.IMAGE_IMPORT);
				
				Composite btnComp2 = new Composite(m_compositeInCTab , SWT.NONE);
				btnComp2.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false)); 
				gl = new GridLayout(4, true);
				gl.marginLeft=15;
				gl.horizontalSpacing=3;
				btnComp2.setLayout(gl);
				
				m_add_btn = m_gui.addButton(btnComp2, ADD, "Add", true, 60, 10 , 0,this);
				((GridData)m_add_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_add_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_add_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
				m_edit_btn = m_gui.addButton(btnComp2, EDIT, "Edit", false, 60, 10 , 0,this);	
				((GridData)m_edit_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_edit_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_del_btn = m_gui.addButton(btnComp2, DELETE, "Delete", false, 60, 10 , 0,this);
				((GridData)m_del_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_del_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_del_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
				m_dup_btn = m_gui.addButton(btnComp2, DUPLICATE, " Duplicate ", false, 60, 10 , 0,this);
				((GridData)m_dup_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_dup_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_dup_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
								
				Text txt = m_gui.addTextReadOnlyNoBorder(m_compositeInCTab, null,"File:  SNMP/snmp/users.asf",1,1, 10, 0, null) ;
				((GridData)txt.getLayoutData()).horizontalAlignment = SWT.LEFT;
			}
			else
			{
				Composite btnComp = new Composite(m_compositeInCTab, SWT.NONE);
				btnComp.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false)); 
				btnComp.setLayout(new GridLayout(1, true));				
					
				m_reload_btn = m_gui.addButton(btnComp, RELOAD, "Reload ", true, 60, 10 , 0,this);
				((GridData)m_reload_btn.getLayoutData()).horizontalAlignment=SWT.FILL;
				((GridData)m_reload_btn.getLayoutData()).grabExcessHorizontalSpace=true;
				m_reload_btn.setImage(BMUI.IMAGE_REFRESH);
			}
			
			// The content is set only after the table exists. The minimum size is the table
			// composite's preferred size, so scroll bars appear once the tab becomes smaller than
			// the table.
			m_sc.setContent(tblComp);
			m_sc.setMinSize(tblComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));			
		}		
					
		// The composite is laid out again and passed to setControl on every call, so the tab shows
		// the rebuilt children.
		m_compositeInCTab.layout(true);
		this.setControl(m_compositeInCTab);		
	}

	/**
	 * Builds one row holding a filter icon, a search text, a run label and a remove label.
	 * Pressing Enter in the text and clicking the run label both go through applyFilter. The
	 * remove label first clears the text and then calls applyFilter, which removes the filter
	 * because the text is empty.
	 */
	public void createFilterSection(Composite parent)
	{		
		GUIDisplayElements gui = new GUIDisplayElements();
		
		Composite filterComp = new Composite(parent, SWT.NONE);
		filterComp.setLayout(new GridLayout(4, false));
		filterComp.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 3,1));
		
		m_searchIcon = new Label(filterComp, SWT.NONE);
		m_searchIcon.setImage(BMUI.IMAGE_FILTERED_14x14);
		// The icon stays disabled, showing that no filter is active, until setFilter enables it
		// for non-empty text.
		m_searchIcon.setEnabled(false);
		m_searchText = new Text(filterComp, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth=10;
		m_searchText.setLayoutData(gd);
		gui.addDefaultTextContentMenu(m_searchText, true);
		// Only keyReleased is handled, and only for Enter or keypad Enter, so ordinary typing does
		// not refilter the table.
		m_searchText.addKeyListener(new KeyListener()
		{			
			@Override	public void keyPressed(KeyEvent e)	{/**nop**/}
			@Override	public void keyReleased(KeyEvent e)
			{
				if( (e.widget instanceof Text)&&  (	e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) )					
					applyFilter();
			}
		});
		Label img;
		img = new Label(filterComp, SWT.NONE);
		img.setImage(BMUI.IMAGE_RUN);
		img.setData(APPLY_FILTER);
		img.addMouseListener(this);
		img.setToolTipText("Run Filter");
		img = new Label(filterComp, SWT.NONE);
		img.setImage(BMUI.IMAGE_DEL_14x14);
		img.setData(REMOVE_FILTER);
		img.addMouseListener(this);
		img.setToolTipText("Remove Filter");
	}
	
	/**
	 * Attached to each sortable column header. Clicking the current sort column flips its
	 * direction, and clicking another column makes it the sort column with SWT.UP. The refresh
	 * makes Sorter read the table's sort column and direction again. For example, Agent starts at
	 * SWT.DOWN, so a first click on Agent switches it to SWT.UP.
	 */
	public Listener sortListener = new Listener() 
	{
		@Override
	    public void handleEvent(Event e) 
		{
			if(e.type == SWT.Selection)
			{
				TableColumn sortColumn = m_tableViewer.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = m_tableViewer.getTable().getSortDirection();
				if(sortColumn == currentColumn)
				  dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
				else
				{
					m_tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				m_tableViewer.getTable().setSortDirection(dir);
				m_tableViewer.refresh(true);
			}
		}
	};
	
	/**
	 * Builds a virtual, multi-select, full-row-selection table with nine columns. The column order
	 * here fixes the indexes that ContentAndLabelProvider.update switches on, so adding or moving
	 * a column means changing both places. The viewer's input is the live m_snmpUsers array.
	 */
	public void createTable( Composite parent )
	{
		Composite tableComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true)); 		
	
		// SWT.MULTI lets several rows be selected at once, which Delete supports. Edit and
		// Duplicate need exactly one selected row.
		Table table = new Table(tableComp,  SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayout(new GridLayout());
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		TableColumn col1 = new TableColumn(table, SWT.NONE);		
		// Each sortable column carries its Column value as data, which is how Sorter learns the
		// key from the table's sort column.
		col1.setText("Agent");col1.setData(Column.AGENTNAME);col1.setWidth(150);col1.addListener(SWT.Selection, sortListener);
		TableColumn col2 = new TableColumn(table, SWT.NONE);			
		col2.setText("AgentID");col2.setData(Column.AGENTID);col2.setWidth(150);col2.addListener(SWT.Selection, sortListener);	
		TableColumn col3 = new TableColumn(table, SWT.NONE);			
		col3.setText("EngineID");col3.setData(Column.ENGINEID);col3.setWidth(80);col3.addListener(SWT.Selection, sortListener);
		TableColumn col4 = new TableColumn(table, SWT.NONE);			
		col4.setText("User");col4.setData(Column.USER);col4.setWidth(100);col4.addListener(SWT.Selection, sortListener);
		TableColumn col5 = new TableColumn(table, SWT.NONE);			
		col5.setText("AuthType");col5.setData(Column.AUTHTYPE);col5.setWidth(110);col5.addListener(SWT.Selection, sortListener);
		TableColumn col6 = new TableColumn(table, SWT.NONE);			
		// The password columns get no data and no listener, so clicking their headers leaves the
		// sort unchanged.
		col6.setText("AuthPass");col6.setWidth(70);
		TableColumn col7 = new TableColumn(table, SWT.NONE);			
		col7.setText("PrivType");col7.setData(Column.PRIVTYPE);col7.setWidth(80);col7.addListener(SWT.Selection, sortListener);
		TableColumn col8 = new TableColumn(table, SWT.NONE);			
		col8.setText("PrivPass");col8.setWidth(70);
		TableColumn col9 = new TableColumn(table, SWT.NONE);			
		col9.setText("Comments");col9.setData(Column.COMMENTS);col9.setWidth(100);col9.addListener(SWT.Selection, sortListener);		

		// TableColumnLayout replaces the GridLayout set above. Each column gets weight 0 with its
		// width as the minimum, so the first eight columns keep fixed widths. Only the last
		// column, with weight 100, grows into the extra space.
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		tableLayout.setColumnData(col4, new ColumnWeightData(0, col4.getWidth()));
		tableLayout.setColumnData(col5, new ColumnWeightData(0, col5.getWidth()));
		tableLayout.setColumnData(col6, new ColumnWeightData(0, col6.getWidth()));
		tableLayout.setColumnData(col7, new ColumnWeightData(0, col7.getWidth()));
		tableLayout.setColumnData(col8, new ColumnWeightData(0, col6.getWidth()));
		// The last two entries take col6's width, 70, as their minimum width.
		tableLayout.setColumnData(col9, new ColumnWeightData(100, col6.getWidth()));
		
		m_tableViewer = new TableViewer(table);

		m_tableProvider = new ContentAndLabelProvider();
		m_tableViewer.setLabelProvider(m_tableProvider);
		m_tableViewer.setContentProvider(m_tableProvider);
		// The content provider ignores this argument and always reads m_snmpUsers. After the model
		// is replaced, a refresh alone is not enough, and the viewer has to be rebuilt by
		// createMainArea.
		m_tableViewer.setInput(m_snmpUsers);
		
		// A double-click opens the edit dialog for the first selected row, and each selection
		// change updates the Edit, Delete and Duplicate buttons.
		m_tableViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			@Override
			public void doubleClick(DoubleClickEvent event) 
			{	
				edit();
			}});
		m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				checkButtonStatus();
			}});
		
		// The Sorter reads the sort column and direction from the table on every call. Because of
		// that, the header listener only needs to set them and refresh.
		m_tableViewer.setSorter(new Sorter());
		FancyToolTipSupport.enableFor(m_tableViewer, ToolTip.RECREATE);
		table.setToolTipText(""); // enable support for tooltips
		
		// In read-only mode no context menu is built, so the table offers no edit actions at all.
		if(!m_isReadOnly)
		{
			createContentMenu(m_tableViewer);				
		}
		
		// The initial order is by agent label with SWT.DOWN. Sorter keeps compareTo order for
		// DOWN, so labels start out ascending.
		m_tableViewer.getTable().setSortColumn(col1);
		m_tableViewer.getTable().setSortDirection(SWT.DOWN);
		m_tableViewer.refresh(true);
	}

	/**
	 * Builds a pop-up menu for the table and registers it with the view's workbench site so that
	 * the site can contribute to it. After registration it is set to remove all items whenever it
	 * is shown, and menuAboutToShow fills it again. This keeps each action's enabled state in step
	 * with the selection at the moment the menu opens.
	 */
	public void createContentMenu(final TableViewer  tableViewer)
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// setRemoveAllWhenShown is false while the menu is created and registered, and is switched
		// to true just after registration.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());

		tableViewer.getControl().setMenu(menu);
		IWorkbenchPartSite site = ConfigurationView.getInstance().getSite();
		site.registerContextMenu(menuMgr, tableViewer);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
		      @Override
		      public void menuAboutToShow(IMenuManager manager)
		      {
		    	 try
		  	   	 {
			   	     // The selection is read each time the menu opens. Edit and Duplicate are
			   	     // enabled only for exactly one row, and Delete for one or more rows.
			   	     StructuredSelection sel = (StructuredSelection) m_tableViewer.getSelection();

			         Action reload = new Action()
			         {
			        	// Reload calls loadFromServer directly. The new array replaces
			        	// m_snmpUsers, so any unsaved edits are discarded without a prompt, and
			        	// the load's UI job clears the dirty flag.
			        	public void run() {  loadFromServer(); };
			         };
			         reload.setText("Reload");
			         reload.setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
			         reload.setId("Reload");
			         manager.add(reload);			         
			         manager.add(new Separator());
			         
		  	         Action add = new Action()
			    	 {
			        	public void run() {  add();  };
			         };
			         add.setText("Add");
			         add.setId("Add");
			         add.setImageDescriptor(m_sharedImages.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
			         manager.add(add);

			    	 Action edit = new Action()
			    	 {
			        	public void run() {  edit();  };
			         };
			         edit.setText("Edit");
			         edit.setId("Edit");
			         edit.setEnabled(sel.size()==1);			         
			         manager.add(edit);
			         
			    	 Action del = new Action()
			    	 {
			        	public void run(){ delete();};
			         };
			         del.setText("Delete");
			         del.setId("Delete");
			         del.setImageDescriptor(m_sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			         del.setEnabled(!sel.isEmpty());
			         manager.add(del);

			         Action dup = new Action()
			    	 {
			        	public void run(){ duplicate();};
			         };
			         dup.setText("Duplicate");
			         dup.setId("Duplicate");
			         dup.setImageDescriptor(m_sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
			         dup.setEnabled(sel.size()==1);
			         manager.add(dup);
			         manager.add(new Separator());
			         
			         
				     Action imp = new Action() 
				     {
				        	public void run() 
				        	{
				        		// Any exception from the import is dropped here, the same as for
				        		// the Import button in widgetSelected.
				        		try{importFile();}
				        		catch(Throwable e) {/**nop**/}
				        	}
				     };
				     imp.setText("Import ...");
				     imp.setId("Import");
				     imp.setImageDescriptor(BMUI.IMAGE_DESCR_IMPORT);
				     manager.add(imp);
		  	   	 }
		  	   	 catch(RuntimeException e){/**nop**/}
		      };
		});
	}

	// enable/disable fields
	public void checkButtonStatus()
	{
		// One selected row enables Edit, Duplicate and Delete. Two or more rows enable only
		// Delete. No selection disables all three.
		int selCount = m_tableViewer.getTable().getSelectionCount();

		if( selCount ==1)
		{			
			m_gui.enableField(m_edit_btn, true);
			m_gui.enableField(m_dup_btn, true);
			m_gui.enableField(m_del_btn, true);
		}
		else if( selCount >1)
		{
			m_gui.enableField(m_edit_btn, false);
			m_gui.enableField(m_dup_btn, false);
			m_gui.enableField(m_del_btn, true);
		}
		else
		{
			m_gui.enableField(m_edit_btn, false);
			m_gui.enableField(m_dup_btn, false);			
			m_gui.enableField(m_del_btn, false);			
		}
	}
	
	/**
	 * Lets the user pick a file and map its columns in SnmpV3ImportUserDialog. Each mapped row
	 * then becomes a record with agentID "*" that is appended to m_snmpUsers. Types are
	 * upper-cased and trimmed and kept only if they appear in the accepted lists, and passwords
	 * are encrypted into the EnPass keys. A row that throws is logged with its passwords masked
	 * and skipped, and the remaining rows are still imported.
	 */
	public void importFile() 
	{
		FileDialog dialog = new FileDialog (this.getControl().getShell(), SWT.OPEN);
		
		dialog.setFilterExtensions (null);			
		
		dialog.setText ("Open File");
		// open returns null when the user cancels, and nothing changes in that case.
		String path = dialog.open();
		if (path != null)
		{
			File file = new File(path);
			
			SnmpV3ImportUserDialog sd = new SnmpV3ImportUserDialog(this.getControl().getShell(), file);
			if(sd.open() == StatusDialog.OK)
			{
				boolean isChanged = false;
				
				// The returned positions are zero-based indexes into each row, with -1 for a
				// column that was not mapped. Engine ID and user are indexed without a check, so a
				// row where either is unmapped, or a row too short, throws and is skipped by the
				// catch below.
				int pos1 =getColumnPosition(sd, "ENGINE_ID");
				int pos2 =getColumnPosition(sd, "USER");
				int pos3 =getColumnPosition(sd, "AUTH_TYPE");
				int pos4 =getColumnPosition(sd, "AUTH_PASS");
				int pos5 =getColumnPosition(sd, "PRIV_TYPE");
				int pos6 =getColumnPosition(sd, "PRIV_PASS");
				int pos7 =getColumnPosition(sd, "COMMENT");

				// sd.m_data holds one String array per file row, as split by the dialog.
				for(String[] arr : sd.m_data)
				{
					try
					{
						JsonObject jo = new JsonObject();
						// Imported records always apply to any agent, whatever the file contains.
						jo.addProperty("agentID", ANY_AGENT_STAR);
						jo.addProperty("engineID", arr[pos1]);
						jo.addProperty("user", arr[pos2]);					
						boolean isSupportedAuthType = false;
						{ // auth type
							if(pos3>=0)
							{
								// An empty cell is accepted, since "" is in the list, and then
								// counts as a supported type. For example, " sha " becomes "SHA"
								// and is kept, while "RSA" is stored as "" with no password.
								String auType = arr[pos3].toUpperCase().trim();
								if(auTypes_accepted.contains(auType))
								{
									jo.addProperty("authType",auType);
									isSupportedAuthType = true;
								}
								else
								{
									jo.addProperty("authType", "");
								}
							}
							else
							{
								jo.addProperty("authType", "");
							}
						}
						{ // auth pass						
							// A password is kept only when its type was accepted and its column is
							// mapped. Otherwise a plain empty authPass is stored, which getEnPass
							// later rewrites into authEnPass.
							if(isSupportedAuthType && pos4 >= 0)
							{
								jo.addProperty("authEnPass", Cryptor.encrypt(arr[pos4])); 
							}
							else
							{
								jo.addProperty("authPass", "");
							}
						}
						boolean isSupportedPrivType = false;
						{ // priv type
							if(pos5>=0)
							{
								String prType = arr[pos5].toUpperCase().trim();
								if(prTypes_accepted.contains(prType))
								{
									jo.addProperty("privType",prType);
									isSupportedPrivType = true;
								}
								else
								{
									jo.addProperty("privType", "");
								}
							}
							else
							{
								jo.addProperty("privType", "");
							};
						}
						{ // priv pass
							if(isSupportedPrivType && pos6 >= 0)
							{
								jo.addProperty("privEnPass", Cryptor.encrypt(arr[pos6]));
							}
							else
							{
								jo.addProperty("privPass", "");
							}
						}
						{ // comment
							if(pos7 >= 0)
							{
								jo.addProperty("comment", arr[pos7]);
							}
							else
							{
								jo.addProperty("comment", "");
							}
						}
						
						// contains compares all properties structurally. A row that differs from
						// an existing record in any field, including the comment or an agentID
						// other than "*", is therefore added as a new record.
						if(m_snmpUsers.contains(jo) == false)
						{
							m_snmpUsers.add(jo);
							isChanged = true;
						}					
					} 
					catch (Throwable e)
					{					
						// mask the passwords before logging the row
						String[] logArr = arr.clone();
						if(pos4 >= 0 && pos4 < logArr.length) logArr[pos4] = "********";
						if(pos6 >= 0 && pos6 < logArr.length) logArr[pos6] = "********";
						RTLogger.print(3, "Error import snmpV3 user from input: " + Arrays.asList(logArr), e );
					}						
				}
				// The viewer is refreshed once after all rows, whether or not anything was added.
				refreshTable();
				// The dirty flag is set by this import and stays set for earlier edits.
				setDirty(m_isDirty || isChanged);
				checkButtonStatus();
			}
		}
		return;
	}	
	
	private void refreshTable()
	{
		m_tableViewer.refresh();
	}
	
	/**
	 * Turns the mapping entry for a logical column into a zero-based index, for example "Field 3"
	 * becomes 2. It returns -1 when the dialog has no mapping for the name. A mapping value that
	 * is not of that form makes parseInt throw.
	 */
	private int getColumnPosition(SnmpV3ImportUserDialog sd, String ccName)
	{				
		int pos = -1;
		String mappedField = sd.m_mapping.get(ccName);
		if(mappedField != null)
		{
			mappedField = mappedField.replace("Field ", "");
			// The dialog's field labels count from 1, while the rows are indexed from 0.
			pos = Integer.parseInt(mappedField) - 1;
		}
		return pos;
	}
	/**
	 * Load snmpUsers from the server and populate table
	 */
	private void loadFromServer()
	{
		// Runs a get command and, in its post-processing, sets m_snmpUsers. A missing file gives
		// an empty array, a parse failure or a result that is not an array gives null, and
		// otherwise the parsed array is used. Widget changes are made only inside the scheduled
		// UIJob, which rebuilds the area, refreshes the table and clears the dirty flag in that
		// order.
		final SnmpV3Tab tab = this;		
		ScGetSNMPV3Users scGet = new ScGetSNMPV3Users(Repository.getInstance());
		scGet.addCmdPostProcess(new ICmdPostProcess()
		{
			@Override
			public void postProcess(ServerClient serverClient) 
			{		
				ScGetSNMPV3Users sc = (ScGetSNMPV3Users)serverClient;
				// A missing file is treated as an empty list, so the first save creates it.
				if(!sc.isFileExists())
				{
					tab.m_snmpUsers = new JsonArray();
				}
				else
				{
					String data = sc.getResultObject();					
					try
					{						
						JsonParser parser = new JsonParser();						
						// A syntax error or a result that is not an array throws a
						// RuntimeException, which sets the model to null and leads createMainArea
						// to show its error view.
						tab.m_snmpUsers = parser.parse(data).getAsJsonArray();
					}
					catch(RuntimeException e1){tab.m_snmpUsers = null;}
				}					
				UIJob uijob = new UIJob("rfr snmpv3")
				{
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						try
						{
							// createMainArea must run first because it recreates the Save and Undo
							// buttons. setDirty(false) then sets them for the fresh data. With
							// false it skips isValidAll, so a null model does no harm here. Any
							// exception is logged.
							tab.createMainArea();			
							refreshTable();
							setDirty(false);			
						}
						catch(Exception e){RTLogger.print( 3, "", e);}
						return null;
					}
				};
				UIJobManager.getInstance().schedule(uijob);
			}
		});
		JobManager.getInstance().schedule(scGet);
	}

	/**
	 * Undoes by reloading. The in-place edits cannot be reverted otherwise, because the model has
	 * no copy of the last loaded state.
	 */
	private void undo()
	{
		setDirty(false);
		loadFromServer();
	}

	/**
	 * Sends the whole array, not just the changes. Validity is not checked here, because the Save
	 * button is enabled only when isValidAll passes. dispose, however, calls save without that
	 * check.
	 */
	private void save()
	{
		GsonBuilder builder = new GsonBuilder().setPrettyPrinting();                
        // With HTML escaping off, characters such as <, > and & in comments or user names are
        // written literally and not as unicode escapes.
        builder.disableHtmlEscaping();		
        String jsonPrettyPrinted = builder.create().toJson(m_snmpUsers);
        
		// The set command is started directly. Its post-processing reloads from the server, which
		// refreshes the table and clears the dirty flag once the write is done.
		ScSetSNMPV3Users sc = new ScSetSNMPV3Users(Repository.getInstance(), jsonPrettyPrinted);		
		sc.addCmdPostProcess(new ICmdPostProcess()
		{
			@Override	public void postProcess(ServerClient sc) 
			{
				loadFromServer();
		}});
		sc.start();
	}

	/**
	 * Opens an empty dialog. openEditDialog appends the new record and sets the dirty flag itself.
	 * The following calls refresh the table and apply the current dirty state again, so a
	 * cancelled dialog leaves it unchanged.
	 */
	public void add()
	{
		openEditDialog(null, m_parent.getShell() );
		refreshTable();
		setDirty(m_isDirty);
		checkButtonStatus();
	}

	/**
	 * Edits only the first selected record, even when several rows are selected through a
	 * double-click. openEditDialog swaps in the edited copy.
	 */
	public void edit()
	{
		StructuredSelection ss = (StructuredSelection) m_tableViewer.getSelection();
		if(!ss.isEmpty())
		{
			JsonObject jo = (JsonObject) ss.getFirstElement();
			if(jo!=null)
			{
				openEditDialog(jo, m_parent.getShell());
			}
		}
	}
	
	/**
	 * Each selected record is removed with JsonArray.remove, which removes the first structurally
	 * equal element. With two identical records, deleting the second one removes the first copy,
	 * but the remaining content is the same either way.
	 */
	public void delete()
	{
		boolean deleted = false;
		StructuredSelection ss = (StructuredSelection) m_tableViewer.getSelection();
	    for (Iterator<JsonObject> it = ss.iterator(); it.hasNext(); )		    
	    {
	         JsonObject jobj = it.next();
	         // Nothing changes and the dirty flag stays as it was if none of the selected objects
	         // is found in the model.
	         if(m_snmpUsers.remove(jobj))
	         {	       	 
	  	       	deleted = true;
	         }
	    }     
		if(deleted)
		{
			refreshTable();
			setDirty(true);
			checkButtonStatus();
		}
	}

	/**
	 * Appends an identical deep copy of the first selected record. It is reached only through
	 * controls that checkButtonStatus and the context menu enable for exactly one selected row.
	 * The copy equals the original until one of them is edited.
	 */
	public void duplicate()
	{
		StructuredSelection ss = (StructuredSelection) m_tableViewer.getSelection();
         JsonObject jobj = (JsonObject) ss.getFirstElement();         
         // A deep copy is needed so that later edits to one record do not change the other through
         // shared JSON objects.
         JsonObject cloned = jobj.deepCopy();
         m_snmpUsers.add(cloned);
		 refreshTable();
		 setDirty(true);
		 checkButtonStatus();
	}
	
	/**
	 * Stores the flag and applies it to the UI. Save needs the flag and a fully valid model, while
	 * Undo needs only the flag. For example, when the model is dirty and one record has a
	 * 6-character auth password, Save is disabled, Undo is enabled, and the title becomes "* SNMP
	 * v3 Users".
	 */
	private void setDirty(boolean isDirty)
	{		
		m_isDirty = isDirty;				
		// isValidAll runs only when isDirty is true, because && stops early. This lets
		// setDirty(false) be called while the model is null.
		m_gui.enableField(m_save_btn, isDirty && isValidAll());
		m_gui.enableField(m_undo_btn, isDirty);
		// The title checks keep a single "* " prefix, whether setDirty is called once or many
		// times.
		if(m_isDirty == false && getText().startsWith("*"))
		{
			setText(VIEW_TITLE);			
		}
		else if(m_isDirty && getText().startsWith("*") == false)
		{
			setText("* "+ VIEW_TITLE);
		}
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {/**nop**/}

	/**
	 * Runs the action whose key is stored as the clicked button's data. Events from sources other
	 * than buttons are ignored.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		String name = "";
		Object obj = e.getSource();
		if( obj instanceof Button)
		{
			Button b = (Button)obj;
			name = (String)b.getData();
			if(name.equalsIgnoreCase(UNDO))
			{
				undo();
       		}
			else if(name.equalsIgnoreCase(SAVE))
			{
				save();
			}
			else if(name.equalsIgnoreCase(RELOAD))
			{
				loadFromServer();
			}
			else if(name.equalsIgnoreCase(IMPORT))
			{				
				// Exceptions from the import, including a failure inside the import dialog, are
				// dropped here.
				try{importFile();}
				catch(Throwable e1) {/**nop**/}
			}
			else if(name.equalsIgnoreCase(ADD))
			{
				add();
			}
			else if(name.equalsIgnoreCase(EDIT))
			{
				edit();
			}
			else if(name.equalsIgnoreCase(DELETE))
			{
				delete();
			}
			else if(name.equalsIgnoreCase(DUPLICATE))
			{
				duplicate();
			}
		}		
	}


	@Override	public void mouseDoubleClick(MouseEvent e) {/**nop**/}
	@Override	public void mouseDown(MouseEvent e) {/**nop**/}

	/**
	 * Only the filter labels are registered, so a Label source is one of them. The remove label
	 * clears the icon and the text first, and the following applyFilter then sees empty text and
	 * removes the filter. The run label simply applies the current text.
	 */
	@Override
	public void mouseUp(MouseEvent e) 
	{
		Object o = e.getSource();
		if(o instanceof Label)
		{
			Label l = (Label) o;
			String name = (String)l.getData();
			if(REMOVE_FILTER.equals(name))
			{
				activateSearchIcon(false);
				clearSearchText();				
			}
			applyFilter();
		}		
	}

	/**
	 * setFilter always runs first. It trims the search field and installs a filter for the trimmed
	 * text. Non-empty text then installs the filter again, and empty text removes it. For example,
	 * "  md5 " becomes "md5" in the field and filters on "md5", while "   " clears the field and
	 * shows every row.
	 */
	private void applyFilter()
	{
		setFilter();		
		if(m_searchText.getText().trim().length() > 0)
		{
			setFilter();
		}
		else
		{
			removeFilter();
		}		
	}

	/**
	 * Writes the trimmed text back only when trimming changed it, which avoids triggering needless
	 * modify events on the field.
	 */
	private void setFilter()
	{
		String searchText_trimmed = m_searchText.getText().trim();
		activateSearchIcon( searchText_trimmed.length() > 0);
		if( m_searchText.getText().length() > searchText_trimmed.length())
		{
			m_searchText.setText(searchText_trimmed);
		}				
		// A new filter instance replaces any earlier one, so only one filter is ever active.
		SnmpV3TableFilter treeFilter = new SnmpV3TableFilter(searchText_trimmed);
		m_tableViewer.setFilters(new ViewerFilter[] { treeFilter });
		refreshTable();		
	}	
	
	/**
	 * Resets the icon, the text and the viewer filters, which shows all records again.
	 */
	private void removeFilter()
	{
		activateSearchIcon(false);
		clearSearchText();
		m_tableViewer.setFilters(new ViewerFilter[0]);
		refreshTable();
	}

	public void clearSearchText()
	{
		if(m_searchText.getText().length() > 0)
		{
			m_searchText.setText("");
		}
	}

	/**
	 * null or empty text leaves the field unchanged, and no filter is applied here.
	 */
	public void setSearchText(String text)
	{
		if(text != null && text.length() > 0)
		{
			m_searchText.setText(text);
		}
	}

	public void activateSearchIcon(boolean activate)
	{
		m_searchIcon.setEnabled(activate);
	}
	
	/**
	 * Opens a blocking dialog for the given record, or for a new one when jo is null. On OK with
	 * changes, a new record is appended and an existing one is replaced through replaceElement by
	 * structural equality. When no equal element is found, an error message is shown and the model
	 * is left unchanged.
	 */
	private void openEditDialog(JsonObject jo, Shell shell )
	{
		EditDialog ed = new EditDialog(shell, jo);	
		// The shell is made modeless in EditDialog, but open still blocks until the dialog closes,
		// so the result can be read right after it.
		ed.setBlockOnOpen(true);		

		int res = ed.open();

		if(res == StatusDialog.CANCEL)
		{;}
		else if(res == StatusDialog.OK )
		{
			// For a new record isDirty is always true. For an existing one the original is
			// compared with the built result, so pressing OK without changes leaves the model
			// untouched.
			if(ed.isDirty())
			{
				JsonObject oobj = ed.getJsonObject();
				if(oobj != null)
				{					
					if(ed.isNewElement())
					{
						m_snmpUsers.add(oobj);
						refreshTable();
						setDirty(true);
						checkButtonStatus();
					}
					else
					{
						// jo is the same object the table holds. getEnPass may have rewritten its
						// password keys while the dialog opened, and it still equals itself, so
						// the lookup finds it.
						if(replaceElement(m_snmpUsers, jo, oobj))
						{
							refreshTable();																	
							setDirty(true);
							checkButtonStatus();
						}
						else
						{
							new ShowMessageBox("Error","Error update snmp user record",MessageDialog.ERROR);
						}
					}
				}
			}
		}				
	}
	

	/**
	 * A record is valid when agentID, engineID and user are non-empty, both types are in the
	 * accepted lists, and no privacy type is set without an auth type. Each non-empty type also
	 * needs a decrypted password of at least 8 characters. For example, "SHA" with a 7-character
	 * password fails, and authType "" with privType "DES" fails. The comment is not checked.
	 */
	public boolean isValid(JsonObject element)
	{
		// A missing key makes get return null, and the null check fails before getAsString is
		// reached.
		boolean isvalid = element.get("agentID") != null && element.get("agentID").getAsString().length() > 0				
		&& element.get("engineID") != null && element.get("engineID").getAsString().length() > 0
		&& element.get("user") != null && element.get("user").getAsString().length() > 0
		&& element.get("authType") != null && auTypes_accepted.contains(element.get("authType").getAsString())
		&& element.get("privType") != null && prTypes_accepted.contains(element.get("privType").getAsString())
		&& (element.get("authType").getAsString().equals("") == false || element.get("privType").getAsString().equals("") == true);
		
		// getEnPass is called only after the basic checks pass. It may rewrite a plain password
		// into its encrypted key in the record itself.
		if(isvalid)
		{
			if(element.get("authType").getAsString().equals("") == false && Cryptor.decrypt(getEnPass(element, AUTH_PASS, AUTH_EN_PASS).getAsString()).length()<8)
			{
				isvalid = false;
			}
			if(element.get("privType").getAsString().equals("") == false && Cryptor.decrypt(getEnPass(element, PRIV_PASS, PRIV_EN_PASS).getAsString()).length()<8)
			{
				isvalid = false;
			}
		}
		return isvalid;
	}
	/**
	 * Stops at the first invalid record. An empty array counts as valid, and the model must not be
	 * null.
	 */
	public boolean isValidAll()
	{
		for(JsonElement el : m_snmpUsers)
		{
			JsonObject element = (JsonObject) el;
			if(isValid(element)==false)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * If there are unsaved changes, the user is asked whether to save them before the widget is
	 * disposed. Errors from the prompt or from save are dropped, and super.dispose runs in every
	 * case.
	 */
	@Override
	public void dispose()
	{
		if(m_isDirty)
		{
			try
			{
				// OK from this dialog means Save and anything else means discard. save only starts
				// the server write, and disposal goes on right away.
				ShowSimpleDialog dialog = new ShowSimpleDialog(this.getControl().getShell(),
						"Save SNMP v3 Users", "SNMP v3 Users has been modified.            \n\nSave changes?","Save","No");
				int res = dialog.open();
				if(res == StatusDialog.OK)
				{
					save();
				}
			}catch(Throwable e) {/** nop **/}
		}
		super.dispose();
	}

	/** Returns the encrypted password element; a plain password is encrypted and stored under pEnName. */
	private static JsonElement getEnPass(JsonObject element, String pName, String pEnName)
	{
		// A plain password takes precedence. When one is present, it is encrypted, both keys are
		// removed, and only the encrypted key is written back. For example, {authPass:"secret12"}
		// becomes {authEnPass: the encrypted value}. When neither key exists, an empty encrypted
		// key is added. The record is changed in place and the dirty flag is not set.
		JsonElement authPass = element.get(pName);
		if(authPass == null)
		{
			authPass = element.get(pEnName);
			if(authPass == null)
			{
				element.addProperty(pEnName, "");
				authPass = element.get(pEnName);
			}
		}
		else
		{
			String encryptedPass = Cryptor.encrypt(authPass.getAsString());
			element.remove(pName);
			element.remove(pEnName);
			element.addProperty(pEnName, encryptedPass);
			authPass = element.get(pEnName);
		}
		return authPass;
	}
	
	/**
	 * Serves both as content provider and as styled label provider for the viewer. Elements come
	 * straight from m_snmpUsers, and cells are filled by column index in the same order as
	 * createTable.
	 */
	public class ContentAndLabelProvider extends StyledCellLabelProvider implements IStructuredContentProvider
	{
		/**
		 * The array is copied into a new Object array, and a null model gives null.
		 */
		@Override	public Object[] getElements(Object inputElement)
			{	return (m_snmpUsers == null )? null : SnmpV3Tab.this.getElements(m_snmpUsers); }

		@Override	public void inputChanged(Viewer arg0, Object arg1, Object arg2)	{	/* Nop*/ }

		/**
		 * Every record must have an agentID, because it is read before the switch for every
		 * column. Column 0 also gets a light red background when isValid fails, which marks
		 * invalid records in the table.
		 */
		@Override
		public void update(ViewerCell cell)
		{
		    int colIndex = cell.getColumnIndex();
	        JsonObject element = (JsonObject) cell.getElement();  
	        String agentID = element.get("agentID").getAsString();
	        switch(colIndex)  
	        {  
	            case 0: // agent name
	            {
					// The wildcard is shown as "Any Agent". An agent ID with no known agent card
					// is shown as "???".
					if(ANY_AGENT_STAR.equals(agentID))
					{
						cell.setText(ANY_AGENT);
					}
					else
					{
						AgentCard ac = Repository.getInstance().getAgentCard(agentID);
						if(ac != null)
						{
						  cell.setText(ac.getLabel());
						}
						else
						{
						  cell.setText("???");
						}
					}
	                if(isValid(element)== false)
	                {
	                	 cell.setBackground(BMUI.color_light_red);
	                }
	                else
	                {
	                	 cell.setBackground(null);
	                }
	                break;  
	            }
	            case 1:// agentID
	            	cell.setText(agentID);
	                break;  
	            case 2: // engineID
	                cell.setText(element.get("engineID").getAsString());
	                break;  
	            case 3: // user
	                cell.setText(element.get("user").getAsString());
	                break;  
	            case 4: // authType
	                cell.setText(element.get("authType").getAsString());
	                break;  
	            case 5: // authPass
	            {
	            	// Only whether a password is set is shown. A non-empty encrypted value appears
	            	// as eight asterisks. The getEnPass call may convert a plain password in the
	            	// record while the cell is drawn.
	            	JsonElement authPass = getEnPass(element, AUTH_PASS, AUTH_EN_PASS);
	            	if(authPass != null && authPass.getAsString()!=null && authPass.getAsString().length() > 0)
	            	{
	            		cell.setText("********");
		            }
	            	else
	            	{
	            		cell.setText("");
	            	}
	                break;  
	            }
	            case 6: // privType
	        		if(element.get("privType")!= null) cell.setText(element.get("privType").getAsString());
	                break;  
	            case 7: // privPass
	            {
	            	JsonElement privPass = getEnPass(element, PRIV_PASS, PRIV_EN_PASS);
	            	if(privPass != null && privPass.getAsString()!=null && privPass.getAsString().length() > 0)
	            	{
	            		cell.setText("********");
	            	}
	            	else
	            	{
	            		cell.setText("");
	            	}
	                break;  
	            }
	            case 8: // comments
	        		if(element.get("comment")!= null) cell.setText(element.get("comment").getAsString());
	                break;  
	        }
		    super.update(cell);
		}
	}
	
	/**
	 * Modeless dialog for adding or editing one record. The original record is never changed from
	 * the form fields. On OK, buildJsonObject creates a new object that openEditDialog stores in
	 * the model. Inside this class, checkButtonStatus means the dialog's own method, which
	 * controls the OK button, and not the tab's.
	 */
	public class EditDialog extends StatusDialog implements SelectionListener, ModifyListener
	{			
		public static final String F_SELECT_AGT = "F_SELECT_AGT";
		public static final String F_COMMENT = "F_COMMENT";
		public static final String F_PRIVPASS = "F_PRIVPASS";
		public static final String F_PRIVTYPE = "F_PRIVTYPE";
		public static final String F_AUTHPASS = "F_AUTHPASS";
		public static final String F_AUTHTYPE = "F_AUTHTYPE";
		public static final String F_USER = "F_USER";
		public static final String F_ENGINEID = "F_ENGINEID";
		public static final String F_AGENTLABEL = "F_AGENTLABEL";
		public static final String F_AGENTID = "F_AGENTID";			
		Composite m_dialogComposite = null;
		JsonObject m_snmpUserElement = null;
		/**
		 * Stays null until okPressed, so getJsonObject and isDirty see null while the dialog is
		 * still open.
		 */
		JsonObject m_snmpUserElementResult =null;
		Text m_agentID_txt = null;
		Text m_agentName_txt = null;
		Text m_engineID_txt = null;
		Text m_user_txt = null;
		CCombo m_authType_cc = null;
		Text m_authPass_txt = null;
		CCombo m_privType_cc = null;
		Text m_privPass_txt = null;		
		Text m_comments_txt = null;
		
		Button m_selectAgent_btn = null;
		
		boolean m_isNewElement = false;
		public EditDialog(Shell parent, JsonObject snmpUserElement)
		{
			super( parent );															
			setTitle(snmpUserElement == null ? "Add SNMP User" : "Edit SNMP User");
			// XOR flips the APPLICATION_MODAL bit of the inherited shell style.
			setShellStyle(getShellStyle() ^ SWT.APPLICATION_MODAL);
			
			m_snmpUserElement = snmpUserElement;
			// A missing record is replaced by an empty object, which lets the field setup below
			// read every key as absent.
			if(m_snmpUserElement == null)
			{
				m_snmpUserElement = new JsonObject();
				m_isNewElement = true;
			}
		}	
		
		/**
		 * Fills the form from the record, showing missing keys as empty and missing or empty types
		 * as NONE. Stored passwords are decrypted into the password fields. The field rules are
		 * then applied: auth "none" disables the auth password and both privacy fields, and
		 * privacy "none" disables the privacy password. Because these widgets use the tab's m_gui,
		 * this dialog depends on the tab instance that created it.
		 */
		@Override
		protected Control createDialogArea(Composite parent)
		{
			GUIDisplayElements gui = new GUIDisplayElements();
			gui.centerShell(parent.getShell(), Display.getCurrent());
		
			m_dialogComposite = new Composite(parent, SWT.NONE);
			GridLayout gl = new GridLayout(3, false);
			gl.marginWidth =13;gl.marginTop=13;;gl.marginHeight=0;
			m_dialogComposite.setLayout(gl);
			GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
			gd.widthHint=500;
			m_dialogComposite.setLayoutData(gd);

			// The agent name comes from the agent card. When it is empty and the ID is the
			// wildcard, validateFields below fills in ANY_AGENT.
			String agentID = m_snmpUserElement.get("agentID")==null?"":m_snmpUserElement.get("agentID").getAsString();
			AgentCard ac = Repository.getInstance().getAgentCard(agentID);
			String agentName = (ac==null)? "" : ac.getLabel();
			if(ANY_AGENT_STAR.equals(agentName))
			{
				agentName = ANY_AGENT;
			}
			m_agentName_txt = gui.addInputFieldSingle(m_dialogComposite, F_AGENTLABEL, "Agent:", agentName, 1, 1, 0, 0, 100, null);		
			m_agentName_txt.setEditable(false);
			m_selectAgent_btn = gui.addButton(m_dialogComposite, F_SELECT_AGT, " Select ", true, this);
			m_agentID_txt = gui.addInputFieldSingle(m_dialogComposite, F_AGENTID, "Agent ID:", agentID, 2, 1, 0, 0, 100, this);
						
			// engineID
			m_engineID_txt = gui.addInputFieldSingle(m_dialogComposite, F_ENGINEID, "Engine ID:", 
					(m_snmpUserElement.get(ENGINE_ID)==null?"":m_snmpUserElement.get(ENGINE_ID).getAsString()), 2, 1, 0, 0, 100, this);
			// User
			m_user_txt = gui.addInputFieldSingle(m_dialogComposite, F_USER, "User:", (m_snmpUserElement.get(USER)==null?"":m_snmpUserElement.get(USER).getAsString()), 2, 1, 0, 0, 100, this);
			Composite authPriv_comp = new Composite(m_dialogComposite, SWT.NONE);
			gl = new GridLayout(4, false);gl.marginWidth=0;
			authPriv_comp.setLayout(gl);
			authPriv_comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
			
			// Auth
			JsonElement authType = m_snmpUserElement.get(AUTH_TYPE);			
			// The combo shows NONE for a missing or empty type, while buildJsonObject writes ""
			// back for NONE.
			m_authType_cc = gui.addDropDown(authPriv_comp, F_AUTHTYPE, "Auth Type: ", 
					comboAuth, 
					(authType == null || authType.getAsString().length()==0)?NONE:authType.getAsString(),"", 1, 1, 0, 0, this);	
			// AuthPass
			m_authPass_txt = gui.addPasswordField(authPriv_comp, F_AUTHPASS, "Auth Pass: ", 
					Cryptor.decrypt(getEnPass(m_snmpUserElement,AUTH_PASS,AUTH_EN_PASS).getAsString()), 1, 1, 15, 0, 100, this);
			
			// Priv
			JsonElement privType = m_snmpUserElement.get(PRIV_TYPE);
			m_privType_cc  = gui.addDropDown(authPriv_comp, F_PRIVTYPE, "Priv Type: ", 
					comboPriv, 
					(privType ==null || privType.getAsString().length()==0)?NONE:privType.getAsString(),"", 1, 1, 0, 0, this);
			// PrivPass
			m_privPass_txt = gui.addPasswordField(authPriv_comp, F_PRIVPASS, "Priv Pass: ", 
					Cryptor.decrypt(getEnPass(m_snmpUserElement,PRIV_PASS,PRIV_EN_PASS).getAsString()), 1, 1, 15, 0, 100, this);
			

			m_comments_txt = gui.addInputFieldSingle(m_dialogComposite, F_COMMENT, "Comment: ", (m_snmpUserElement.get(COMMENT)==null?"":m_snmpUserElement.get(COMMENT).getAsString()),2,1,0,0,100,this);

			// Validation runs once at start, so required fields that are empty are shown in red as
			// soon as the dialog opens.
			validateFields();				
			// New records explicitly select the NONE item by index in both combos.
			if(m_isNewElement)
			{
				m_authType_cc.select(authType_NONE);
				m_privType_cc.select(privType_NONE);					
			}
			if(m_authType_cc.getText().equals(NONE))
			{
				m_gui.enableField(m_authPass_txt, false);
				m_gui.enableField(m_privType_cc, false);
				m_gui.enableField(m_privPass_txt, false);
			}
			else if(m_privType_cc.getText().equals(NONE))
			{
				m_gui.enableField(m_privPass_txt, false);
			}

			return m_dialogComposite;
		}


		/**
		 * Each status update turns OK off again. Only the dialog's checkButtonStatus turns it back
		 * on, once there is a change and the fields are valid.
		 */
		@Override
		protected void updateButtonsEnableState(IStatus status) 
		{
			super.updateButtonsEnableState(status);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}


		@Override	public void widgetDefaultSelected(SelectionEvent e) {checkButtonStatus();}
		/**
		 * Changing the auth type always resets the privacy type to NONE. Choosing auth "none" also
		 * disables the auth password and both privacy fields, so the invalid "privacy without
		 * auth" combination cannot be entered here. A privacy type other than "none" enables its
		 * password field. Every event ends by checking the OK button again.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) 
		{
			String name = "";
			Object o = e.getSource();
			if(o instanceof CCombo)
			{
				CCombo combo = (CCombo)o;
				name = (String)combo.getData();
				if(F_AUTHTYPE.equals(name))
				{
					if(combo.getItem(combo.getSelectionIndex()).equals(NONE))
					{
						m_privType_cc.select(privType_NONE);
						m_gui.enableField(m_privPass_txt, false);
						m_gui.enableField(m_privType_cc, false);
						m_gui.enableField(m_authPass_txt, false);
					}
					else
					{
						m_gui.enableField(m_authPass_txt, true);
						m_gui.enableField(m_privType_cc, true);
						m_privType_cc.select(privType_NONE);
					}
				}
				else if(F_PRIVTYPE.equals(name))
				{
					if(combo.getItem(combo.getSelectionIndex()).equals(NONE))
					{
						m_gui.enableField(m_privPass_txt, false);
					}
					else
					{
						m_gui.enableField(m_privPass_txt, true);
					}
				}
			}
			else if(o instanceof Button)
			{
				// The first agent picked in the tree fills the name and ID fields. Setting the ID
				// text fires modifyText, which looks the agent up again.
				final Button but = (Button) e.widget;
				if(F_SELECT_AGT.equals(but.getData()))
				{
					AgentTreeDialog atd = new AgentTreeDialog( this.getShell(), "Select Agent");
					int resAdt = atd.open();
					if(resAdt == StatusDialog.OK)					
					{
					   List<AgentCard> list = atd.getSelectedAgentCards(false);
					   if(list != null && list.size() > 0)
					   {
						   AgentCard ac = list.get(0);
						   m_agentName_txt.setText(ac.getLabel());
						   m_agentID_txt.setText(ac.getAgentID());
					   }
					}
				}
			}
			checkButtonStatus();
		}


		/**
		 * Reacts to text changes. The agent ID field looks up its agent and shows the label, with
		 * "*" shown as "Any Agent". An unknown ID clears the label and marks both fields in red.
		 * The other fields only lead to the OK button being checked again.
		 */
		@Override
		public void modifyText(ModifyEvent e)
		{
			String fieldName = "";
			Object obj = e.getSource();
			if(obj instanceof Text)
			{				
				Text field = (Text)e.getSource();			
				fieldName = (String)field.getData();
				String value = field.getText().trim();				
				if( fieldName.equals(F_AGENTLABEL)){}// Nothing to do here. fieldis readonly
				else if(F_AGENTID.equals(fieldName))
				{
					if(ANY_AGENT_STAR.equals(value))
					{
						m_agentName_txt.setText(ANY_AGENT);
						m_agentName_txt.setBackground(BMUI.defaultBackground);
						m_agentID_txt.setBackground(BMUI.defaultBackground);
					}
					else
					{
						AgentCard ac = Repository.getInstance().getAgentCard(value);
						if(ac != null)
						{
							m_agentName_txt.setText(ac.getLabel());
							m_agentName_txt.setBackground(BMUI.defaultBackground);
							m_agentID_txt.setBackground(BMUI.defaultBackground);
						}
						else
						{
							m_agentName_txt.setText("");
							m_agentName_txt.setBackground(BMUI.color_light_red);
							m_agentID_txt.setBackground(BMUI.color_light_red);
						}
					}
				}
				else if(F_ENGINEID.equals(fieldName)){}
				else if(F_USER.equals(fieldName)){}
				else if(F_AUTHPASS.equals(fieldName)){}
				else if(F_PRIVPASS.equals(fieldName)){}
			}
			checkButtonStatus();				
		}
		public boolean isNewElement() { return m_isNewElement; }

		/**
		 * A new record always counts as changed. For an existing record, getJsonObject is null
		 * until OK is pressed, so while the dialog is open this also returns true.
		 */
		public boolean isDirty()
		{
			if(isNewElement() || m_snmpUserElement.equals(this.getJsonObject())==false){ return true;}		
			return false;
		}
		
		/**
		 * getButton(0) is the OK button, because IDialogConstants.OK_ID is 0.
		 */
		public void checkButtonStatus()
		{
			getButton(0).setEnabled(isDirty() && validateFields());
		}
		
		/**
		 * Marks each invalid field in light red and returns false if any check fails. The agent
		 * name or "*" ID, the engine ID and the user must be non-empty after trimming. A type
		 * other than "none" needs a password of at least 8 characters, counted without trimming,
		 * so "abc 1234" passes. The check that forbids privacy without auth is not made here.
		 */
		public boolean validateFields()
		{			
			boolean isValid = true;
			{
				String agentName = m_agentName_txt.getText().trim();
				if(agentName.equals(""))
				{
					// An empty name is accepted only for the wildcard ID, and in that case the
					// name is filled in with "Any Agent".
					if(m_agentID_txt.getText().equals(ANY_AGENT_STAR))
					{
						m_agentName_txt.setText(ANY_AGENT);
						m_agentName_txt.setBackground(BMUI.defaultBackground);
						m_agentID_txt.setBackground(BMUI.defaultBackground);
					}
					else
					{
						m_agentName_txt.setBackground(BMUI.color_light_red);
						m_agentID_txt.setBackground(BMUI.color_light_red);
						isValid = false;
					}
				}			
				else
				{
					m_agentName_txt.setBackground(BMUI.defaultBackground);
					m_agentID_txt.setBackground(BMUI.defaultBackground);
				}
			}
			{				
				String engineID = m_engineID_txt.getText().trim();
				if(engineID.equals(""))
				{
					m_engineID_txt.setBackground(BMUI.color_light_red);
					isValid =false;					
				}
				else
				{
					m_engineID_txt.setBackground(BMUI.defaultBackground);
				}
			}
			{
				String user = m_user_txt.getText().trim();
				if(user.equals(""))
				{
					m_user_txt.setBackground(BMUI.color_light_red);	
					isValid =false;					
				}
				else
				{
					m_user_txt.setBackground(BMUI.defaultBackground);
				}
			}
			{
				if(m_authType_cc.getText().equals(NONE))
				{
					m_authPass_txt.setBackground(BMUI.defaultBackground);
				}
				else if(m_authPass_txt.getText().length()<8)
				{
					isValid =false;					
					m_authPass_txt.setBackground(BMUI.color_light_red);
					m_authPass_txt.setToolTipText("Password required (min 8 chars)");
				}
				else
				{
					m_authPass_txt.setBackground(BMUI.defaultBackground);
					m_authPass_txt.setToolTipText("");					
				}
			}
			{
				if(m_privType_cc.getText().equals(NONE))
				{
					m_privPass_txt.setBackground(BMUI.defaultBackground);
				}
				else if(m_privPass_txt.getText().length()<8)
				{
					isValid =false;									
					m_privPass_txt.setBackground(BMUI.color_light_red);
					m_privPass_txt.setToolTipText("Password required (min 8 chars)");	
				}
				else
				{
					m_privPass_txt.setBackground(BMUI.defaultBackground);
					m_privPass_txt.setToolTipText("");						
				}
			}						
			return isValid;
		}
		/**
		 * Checks only the password lengths and that privacy is never set without auth, marking
		 * each failure in red. It clears the highlights of fields set to "none", and all
		 * highlights when everything passes.
		 */
		public boolean isValid()
		{			
			boolean isValid = true;
			{
				if(m_authType_cc.getText().equals(NONE))
				{
					;
				}
				else if(m_authPass_txt.getText().length()<8)
				{
					isValid =false;					
					m_authPass_txt.setBackground(BMUI.color_light_red);
					m_authPass_txt.setToolTipText("Password required (min 8 chars)");
				}
			}
			{
				if(m_privType_cc.getText().equals(NONE))
				{
					;
				}
				else if(m_privPass_txt.getText().length()<8)
				{
					isValid =false;									
					m_privPass_txt.setBackground(BMUI.color_light_red);
					m_privPass_txt.setToolTipText("Password required (min 8 chars)");	
				}
			}						
			if(m_authType_cc.getText().equals(NONE)&& !m_privType_cc.getText().equals(NONE))
			{
				isValid =false;									
				m_privType_cc.setBackground(BMUI.color_light_red);
				m_privType_cc.setToolTipText("noAuth +Priv is not allowed combination");	
			}
			if(m_authType_cc.getText().equals(NONE)){m_authPass_txt.setBackground(null);m_authPass_txt.setToolTipText(null);}
			if(m_privType_cc.getText().equals(NONE)){m_privPass_txt.setBackground(null);m_privPass_txt.setToolTipText(null);}
			if(isValid) {m_authPass_txt.setBackground(null);m_authPass_txt.setToolTipText(null); m_privPass_txt.setBackground(null);m_privPass_txt.setToolTipText(null);m_privType_cc.setBackground(null);m_privType_cc.setToolTipText(null);}
			return isValid;
		}
				
		public JsonObject getJsonObject()
		{
			return m_snmpUserElementResult;
		}
		
		/**
		 * Builds a new record from the form fields. A NONE type is stored as "" with an empty
		 * password, and any other type stores its password through Cryptor.encrypt. Only the
		 * EnPass keys are written, never plain password keys. Both combos must have a selection,
		 * since getSelectionIndex is used directly as an item index.
		 */
		private JsonObject buildJsonObject()
		{			
			JsonObject obj = new JsonObject();
			// The agent ID, engine ID and user are stored as typed, without the trimming that
			// validateFields uses for its checks.
			obj.addProperty("agentID", m_agentID_txt.getText());
			obj.addProperty(ENGINE_ID, m_engineID_txt.getText());
			obj.addProperty(USER, m_user_txt.getText());
			String authType = m_authType_cc.getItem(m_authType_cc.getSelectionIndex());
			obj.addProperty(AUTH_TYPE, authType.equals(NONE)? "" : authType); 
			obj.addProperty(AUTH_EN_PASS, authType.equals(NONE)? "" : Cryptor.encrypt(m_authPass_txt.getText()));
			String privType = m_privType_cc.getItem(m_privType_cc.getSelectionIndex());
			obj.addProperty(PRIV_TYPE, privType.equals(NONE)? "" : privType); 
			obj.addProperty(PRIV_EN_PASS, privType.equals(NONE)? "" : Cryptor.encrypt(m_privPass_txt.getText()));
			obj.addProperty(COMMENT, m_comments_txt.getText());
			return obj;
		}

		@Override
		protected void okPressed() 
		{
			// The result is built before super.okPressed closes the dialog, because the form
			// widgets are disposed once it closes.
			m_snmpUserElementResult = buildJsonObject();			
			super.okPressed();
		}			
	}

 
	
	/**
	 * Sorts by the column set as the table's sort column. Each column breaks ties with a fixed
	 * chain over the other fields. SWT.DOWN keeps compareTo order, which is ascending, and SWT.UP
	 * reverses it. For example, agents labelled "alpha" and "beta" list alpha first under DOWN.
	 */
	public class Sorter extends ViewerSorter implements Comparator<Object> 
	{
		private Column m_currentColumn = Column.AGENTNAME;
		private int m_direction =SWT.UP;
		/**
		 * The column and direction are read again from the table on every comparison, so a click
		 * on a header takes effect at the next refresh.
		 */
		@Override		public int compare(Viewer viewer, Object e1, Object e2) 
		{
			TableViewer tv = (TableViewer) viewer;
			TableColumn tc = tv.getTable().getSortColumn();
			m_currentColumn  = (Column)tc.getData();
			m_direction = tv.getTable().getSortDirection();
			return compare(e1, e2);
		}
		@Override
		public int compare(Object o1, Object o2) 
		{
			if(m_currentColumn == null) return 0; // should not happen
			JsonObject j1 = (JsonObject)o1;
			JsonObject j2 = (JsonObject)o2;
			int res = 0;
			try
	  	   	{   		
				switch(m_currentColumn)
				{
					// Ties are broken in the order agentID, user, auth type, privacy type. A
					// missing key compares as "".
					case ENGINEID:
						res = getCompareString(j1, ENGINE_ID).compareTo(getCompareString(j2, ENGINE_ID));
						if(res == 0)
						{
							res = getCompareString(j1, "agentID").compareTo(getCompareString(j2, "agentID"));
							if(res == 0)
							{
								res = getCompareString(j1, USER).compareTo(getCompareString(j2, USER));
								if(res == 0)
								{
									res = getCompareString(j1, AUTH_TYPE).compareTo(getCompareString(j2, AUTH_TYPE));
									if(res == 0)
									{
										res = getCompareString(j1, PRIV_TYPE).compareTo(getCompareString(j2, PRIV_TYPE));
									}
								}
							}
						}
						break;
					// Records with a known agent card come before those without one. Two known
					// agents compare by label. When both records lack a card, or the labels are
					// equal, the result stays 0 and control falls through into AGENTID.
					case AGENTNAME:
						AgentCard ac1 = null;
						try{ac1 = Repository.getInstance().getAgentCard(j1.get("agentID").getAsString());}
						catch(Throwable e){/**nop**/}
						AgentCard ac2 = null;
						try{ac2 = Repository.getInstance().getAgentCard(j2.get("agentID").getAsString());}
						catch(Throwable e){/**nop**/}
						if(ac1 != null || ac2 !=null)
						{
							if(ac1!=null && ac2!=null)
							{
								res = ac1.getLabel().compareTo(ac2.getLabel());
							}
							else
							{
								res = (ac1 == null)? 1:-1;
							}							
						}
						if(res != 0)
						{
							break;
						}
					// Also reached from AGENTNAME when the labels give no order. It then orders by
					// the raw agentID string and its tie chain.
					case AGENTID:
						res = getCompareString(j1, "agentID").compareTo(getCompareString(j2, "agentID"));
						if(res == 0)
						{
							res = getCompareString(j1, ENGINE_ID).compareTo(getCompareString(j2, ENGINE_ID));
							if(res == 0)
							{
								res = getCompareString(j1, USER).compareTo(getCompareString(j2, USER));
								if(res == 0)
								{
									res = getCompareString(j1, AUTH_TYPE).compareTo(getCompareString(j2, AUTH_TYPE));
									if(res == 0)
									{
										res = getCompareString(j1, PRIV_TYPE).compareTo(getCompareString(j2, PRIV_TYPE));
									}
								}
							}
						}
						break;
					case USER:
						res = getCompareString(j1, USER).compareTo(getCompareString(j2, USER));
						if(res == 0)
						{
							res = getCompareString(j1, "agentID").compareTo(getCompareString(j2, "agentID"));
							if(res == 0)
							{
								res = getCompareString(j1, ENGINE_ID).compareTo(getCompareString(j2, ENGINE_ID));
								if(res == 0)
								{
									res = getCompareString(j1, AUTH_TYPE).compareTo(getCompareString(j2, AUTH_TYPE));
									if(res == 0)
									{
										res = getCompareString(j1, PRIV_TYPE).compareTo(getCompareString(j2, PRIV_TYPE));
									}
								}
							}
						}
						break;
					case AUTHTYPE:
						res = getCompareString(j1, AUTH_TYPE).compareTo(getCompareString(j2, AUTH_TYPE));
						if(res == 0)
						{
							res = getCompareString(j1, "agentID").compareTo(getCompareString(j2, "agentID"));
							if(res == 0)
							{
								res = getCompareString(j1, ENGINE_ID).compareTo(getCompareString(j2, ENGINE_ID));
								if(res == 0)
								{
									res = getCompareString(j1, USER).compareTo(getCompareString(j2, USER));
									if(res == 0)
									{
										res = getCompareString(j1, PRIV_TYPE).compareTo(getCompareString(j2, PRIV_TYPE));
									}
								}
							}
						}
						break;
					case PRIVTYPE:
						res = getCompareString(j1, PRIV_TYPE).compareTo(getCompareString(j2, PRIV_TYPE));
						if(res == 0)
						{
							res = getCompareString(j1, "agentID").compareTo(getCompareString(j2, "agentID"));
							if(res == 0)
							{
								res = getCompareString(j1, ENGINE_ID).compareTo(getCompareString(j2, ENGINE_ID));
								if(res == 0)
								{
									res = getCompareString(j1, USER).compareTo(getCompareString(j2, USER));
									if(res == 0)
									{
										res = getCompareString(j1, AUTH_TYPE).compareTo(getCompareString(j2, AUTH_TYPE));
									}
								}
							}
						}
						break;					
					case COMMENTS:
						res = getCompareString(j1, COMMENT).compareTo(getCompareString(j2, COMMENT));
						if(res == 0)
						{
							res = getCompareString(j1, "agentID").compareTo(getCompareString(j2, "agentID"));
							if(res == 0)
							{
								res = getCompareString(j1, ENGINE_ID).compareTo(getCompareString(j2, ENGINE_ID));
								if(res == 0)
								{
									res = getCompareString(j1, USER).compareTo(getCompareString(j2, USER));
									if(res == 0)
									{
										res = getCompareString(j1, AUTH_TYPE).compareTo(getCompareString(j2, AUTH_TYPE));
										if(res == 0)
										{
											res = getCompareString(j1, PRIV_TYPE).compareTo(getCompareString(j2, PRIV_TYPE));											
										}
									}
								}
							}
						}
						break;
					default:
						break;
				}
			}
	  	   	catch(Throwable e) { }
			// Any exception in the switch leaves res at whatever value it had reached. The result
			// is then negated for SWT.UP.
			return (m_direction == SWT.DOWN)? res : -1 * res;
		}
		
		/**
		 * Replaces the sorting done by the base class with Arrays.sort using this comparator.
		 * Without a sort column, the elements are left in model order.
		 */
		public void sort(Viewer viewer, Object[] elements)
		{
			TableViewer tv = (TableViewer) viewer;
			TableColumn tc = tv.getTable().getSortColumn();
			if(tc!=null)
			{
				m_currentColumn  = (Column)tc.getData();
				m_direction = tv.getTable().getSortDirection();
				Arrays.sort(elements, this);
			}		
		}		
		/**
		 * A missing key gives "", which sorts before any non-empty value.
		 */
		private String getCompareString(JsonObject obj, String pName)
		{
			JsonElement je = obj.get(pName);
			return (je ==null)? "" : je.getAsString();
		}
	}

	/**
	 * Matches a record when the lowercased search text is a substring of its agent ID, its agent
	 * label ("any agent" for "*"), engine ID, user, auth type, privacy type or comment. Passwords
	 * are never searched. For example, "sha" matches both "SHA" and "HMAC192SHA256". Empty text
	 * matches every record.
	 */
	public class SnmpV3TableFilter extends ViewerFilter 
	{
		private String m_text = null;
		
		/**
		 * The text is lowercased once here because select runs for every row on every refresh.
		 */
		public SnmpV3TableFilter(String text) 
		{
			this.m_text = text.toLowerCase(); // Need to do this outside - especially not in select as this is called many, many, many times...
		}
		@Override		
		public boolean select(Viewer viewer, Object parentElement, Object element) 
		{
			JsonObject el = (JsonObject)element;
			JsonElement agidJE = el.get("agentID");
			if(agidJE != null)
			{
				String agentID = agidJE.getAsString();
				if(agentID.toLowerCase().contains(m_text))				
				{
					return true;
				}
				// For a wildcard record, the "Any Agent" display text is matched, and no agent
				// lookup is made.
				if(agentID.equals(ANY_AGENT_STAR))
				{					
					if(ANY_AGENT.toLowerCase().contains(m_text))				
					{
						return true;
					}				
				}
				else
				{
					AgentCard ac = Repository.getInstance().getAgentCard(agentID);
					if(ac != null && ac.getLabel().toLowerCase().contains(m_text))				
					{
						return true;
					}				
				}
			}
			
			// A value that cannot be read as a string throws, which is caught so the remaining
			// fields are still checked.
			for(String pName : new String[]{ "engineID","user","authType","privType","comment"})
			{
				try
				{
					JsonElement elN = el.get(pName);
					if( elN !=null && elN.getAsString().toLowerCase().contains(m_text))				
					{
						return true;
					}									
				}
				catch(Throwable e) { /*NOP*/ }
			}			
			return false;
		}
	}
	 
	/** @return   true if replaced object, otherwise false */
	public boolean replaceElement(JsonArray elements, JsonElement oldObj, JsonElement newObj)
	{
		// Replaces the first element that is structurally equal to oldObj and returns true. It
		// returns false for a null argument, an empty array or no match, and the array is then
		// left unchanged.
		if(oldObj == null || newObj==null || elements.size() == 0) return false;
		for(int i=0; i < elements.size();i++)
		{
			if(elements.get(i).equals(oldObj))
			{
				elements.set(i, newObj);
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the array's elements into a new Object array of the same size, in the same order, for
	 * the viewer's getElements.
	 */
	public Object[] getElements(JsonArray array)
	{
		Object[] arr = new Object[array.size()];
		for(int i=0; i < array.size();i++)
		{
			arr[i] = array.get(i);
		}
		return arr;
	}
    
}
