/*
 * Builds an overview tab with two sortable tables of forward policies: notification filters on top
 * and user filters below, split by a vertical sash, each with its own total counter, context menu
 * and owner-drawn rows. The constructor builds the whole widget tree in one pass, and each table
 * gets its own ServerFilterTableProvider, which serves as content provider, label source, sorter
 * and comparer. refreshTables reloads the providers, restores the previous sort column and
 * direction through the shared column-index map, and re-selects the earlier policies by equality.
 * Double-clicks, the Open menu entry and the Reload button all lead to OpenServerFilterAction or
 * ReloadTableAction, which hand control to other tabs of ServerFilterView.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.ActivateServerFilterAction;
import com.britevio.boom.gui.views.actions.DeleteServerFilterAction;
import com.britevio.boom.gui.views.actions.ShowRelatedServerFilterInfosAction;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Tab item that handles its own Reload button through widgetSelected and also implements the
 * viewer double-click callback.
 */
public class ServerFilterOverviewTab extends CTabItem implements SelectionListener, IDoubleClickListener{

	/**
	 * Last constructed instance, set in the constructor and returned by getInstance; the context
	 * menus pass it to ActivateServerFilterAction. It stays null until the first instance is
	 * built.
	 */
	private static ServerFilterOverviewTab m_instance = null;
	/**
	 * Folder that owns this item; the tab's top composite is created as its child because
	 * CTabItem.setControl only accepts a control whose parent is that folder.
	 */
	private CTabFolder m_folder = null;
	/**
	 * Same folder as m_folder, held as a Composite; its shell is handed to
	 * ShowRelatedServerFilterInfosAction.
	 */
	private Composite m_parent = null;
	private GUIDisplayElements m_gui = null;	

	private Composite m_compInTab = null;
	/**
	 * Holder of the notification counter; it is laid out again after the number changes so the new
	 * text width is measured.
	 */
	private Composite m_compCounter_nFilter = null;
	private Composite m_compCounter_uFilter = null;
	private Button m_refresh_btn = null;
	/**
	 * Read-only text holding only the notification filter count; updateCounters rewrites it from
	 * the provider.
	 */
	private Text m_nFilterCounter_label = null;
	private Text m_uFilterCounter_label = null;
	private Table m_notificationFilter_tbl = null;
	private TableViewer m_notifiactionFilter_tv = null;
	private Table m_userFilter_tbl = null;
	private TableViewer m_userFilter_tv = null;

	/**
	 * Provider for the top table, built with SERVER_POLICIES; it holds the policies loaded by
	 * loadFwdPolicies and reports their count for the counter.
	 */
	private ServerFilterTableProvider m_notificationFilter_tblProvider = null;
	private ServerFilterTableProvider m_userFilter_tblProvider = null;	
	
	/**
	 * Key stored on each TableViewer with setData, with the table's name as value; the same names
	 * are also set as each Table's own data.
	 */
	public static String VIEWER_TYPE = "VIEWER_TYPE";
	public static String NOTIFICATION_FILTER_OVERVIEW_TABLE = "NOTIFICATION_FILTER_OVERVIEW_TABLE";
	public static String USER_FILTER_OVERVIEW_TABLE = "USER_FILTER_OVERVIEW_TABLE";
	
	/**
	 * Maps a column header text to its position. Headers are the COL_ constants, so refreshTables
	 * can turn the remembered sort column's text back into an index. The order must match column
	 * creation in both table builders: a table sorted by COL_DESC maps to 2, and getColumn(2) is
	 * fetched.
	 */
	public static HashMap<String, Integer> m_colIndices = new HashMap<String, Integer>();
	static {
	   m_colIndices.put(ServerFilterTableProvider.COL_STATUS,0);
	   m_colIndices.put(ServerFilterTableProvider.COL_NAME,1);
	   m_colIndices.put(ServerFilterTableProvider.COL_DESC,2);
	   m_colIndices.put(ServerFilterTableProvider.COL_ATTR_FILTERS,3);
	   m_colIndices.put(ServerFilterTableProvider.COL_FCONDITIONS,4);
	   m_colIndices.put(ServerFilterTableProvider.COL_NOTIFICATION,5);
	   
	   // The user table has its roles column at position 4, where the notification table has its
	   // conditions column, so both names map to 4; a header name missing from this map makes
	   // refreshTables skip restoring that sort.
	   m_colIndices.put(ServerFilterTableProvider.COL_USERROLES,4);
	}
	
	/**
	 * Reverse of m_colIndices for the six notification-table columns; the roles name has no entry
	 * here.
	 */
	public static HashMap<Integer, String> m_colNames = null;
	static {
	   m_colNames = new HashMap<Integer, String>();
	   m_colNames.put(0,ServerFilterTableProvider.COL_STATUS);
	   m_colNames.put(1,ServerFilterTableProvider.COL_NAME);
	   m_colNames.put(2,ServerFilterTableProvider.COL_DESC);
	   m_colNames.put(3,ServerFilterTableProvider.COL_ATTR_FILTERS);
	   m_colNames.put(4,ServerFilterTableProvider.COL_FCONDITIONS);
	   m_colNames.put(5,ServerFilterTableProvider.COL_NOTIFICATION);
	}	
	
	/**
	 * Initial pixel width per column; each table builder also passes it as the minimum width in
	 * its TableColumnLayout.
	 */
	public static HashMap<String,Integer> m_columnWidth = null;
	static {
	   m_columnWidth = new HashMap<String,Integer>();
	   m_columnWidth.put(ServerFilterTableProvider.COL_STATUS,30);
	   m_columnWidth.put(ServerFilterTableProvider.COL_NAME,200);
	   m_columnWidth.put(ServerFilterTableProvider.COL_DESC,200);
	   m_columnWidth.put(ServerFilterTableProvider.COL_ATTR_FILTERS,200);
	   m_columnWidth.put(ServerFilterTableProvider.COL_FCONDITIONS,200);
	   
	   m_columnWidth.put(ServerFilterTableProvider.COL_USERROLES,200);	   
	   m_columnWidth.put(ServerFilterTableProvider.COL_NOTIFICATION,200);	   
	}	
	
	/**
	 * constructor
	 * @param parent
	 */
	public ServerFilterOverviewTab(CTabFolder parent){
		// Index 0 inserts this item as the first tab of the folder.
		super(parent, SWT.NONE,0);
		// Registered before the widgets are built; the context-menu listeners read m_instance
		// later, each time a menu opens.
		m_instance = this;
		m_instance.m_parent = parent;
		m_folder = parent;
		
		setText("Overview");
		setImage(BMUI.IMAGE_FWD_OVERVIEW);
		setData(ServerFilterView.OVERVIEW_TAB);
		
		// Builds everything in this call, and both tables are filled from their providers before
		// the constructor returns.
		createMainArea();
	}
	
	/**
	 * provide access to the instance of this class
	 * @return this instance
	 */
	public static ServerFilterOverviewTab getInstance(){
		return m_instance;
	}
	
	/**
	 * create main area of tab
	 */
	public void createMainArea(){
		// Helper that creates the Reload button and the two read-only counter texts.
		m_gui = new GUIDisplayElements();

		// Created as a child of the folder, not of this item, because setControl requires that
		// parent.
		m_compInTab = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 10;
		m_compInTab.setLayout(gl);
		m_compInTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create buttons
		m_refresh_btn = m_gui.addButton(m_compInTab, ServerFilterView.RELOAD_VIEW_BUTTON, "Reload  ", true, 60, 0, 10, this);
		((GridData)m_refresh_btn.getLayoutData()).horizontalIndent = 5;
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH);
		
		// sash with two tables
		SashForm sash = new SashForm(m_compInTab, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite comp_top = new Composite(sash, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		// Leaves 10 pixels below the top area's counter, above the sash divider.
		gl.marginBottom = 10;
		comp_top.setLayout(gl);
		comp_top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite comp_bottom = new Composite(sash, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		comp_bottom.setLayout(gl);
		comp_bottom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create controls
		createNotificationFilterTable(comp_top);
		createUserFilterTable(comp_bottom);
		
		// Gives the two table areas equal shares of the sash height; the array length must equal
		// the sash's child count, which is two here.
		sash.setWeights(new int[]{50,50});
		
		setControl(m_compInTab);
	}

	/**
	 * creates the notification filter table 
	 * @param parent 
	 */
	public void createNotificationFilterTable(Composite parent){
		
		// Each table sits in its own single-tab CTabFolder, which gives it a titled header.
		CTabFolder folder = new CTabFolder(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setBorderVisible(false);
		GridLayout gl = new GridLayout(1,false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		folder.setLayout(gl);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		CTabItem nTab = new CTabItem(folder,SWT.NONE);
		nTab.setText("Notification Filters");
		
		Composite compInTab = new Composite(folder, SWT.NONE);
		compInTab.setBackground(BMUI.color_critical);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		compInTab.setLayout(gl);
		compInTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));			
		
		Composite tableComp = new Composite(compInTab, SWT.NONE);
		// For now shares the GridLayout instance with compInTab; it is replaced by a
		// TableColumnLayout once the columns exist.
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		
		// VIRTUAL lets SWT fill rows on demand; MULTI allows several selected policies, which the
		// actions receive as a list.
		m_notificationFilter_tbl = new Table(tableComp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_notificationFilter_tbl.setHeaderVisible(true);
		m_notificationFilter_tbl.setLinesVisible(true);

		m_notificationFilter_tbl .setLayout(gl);
		m_notificationFilter_tbl .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		m_notificationFilter_tbl .setData(NOTIFICATION_FILTER_OVERVIEW_TABLE);

		m_notifiactionFilter_tv = new TableViewer(m_notificationFilter_tbl);
		// Tags the viewer so code holding only the viewer can tell which of the two tables it
		// belongs to.
		m_notifiactionFilter_tv.setData(VIEWER_TYPE, NOTIFICATION_FILTER_OVERVIEW_TABLE);
		// create content provider
		m_notificationFilter_tblProvider = new ServerFilterTableProvider(m_notifiactionFilter_tv, ServerFilterTableProvider.SERVER_POLICIES);
		
		// Columns are created in the order of m_colIndices, status at 0 to notification at 5; all
		// share the provider's label provider and the notification sort listener.
		TableViewerColumn tv_col0 = new TableViewerColumn(m_notifiactionFilter_tv, SWT.LEFT);
		tv_col0.setLabelProvider(m_notificationFilter_tblProvider.labelProvider);
		TableColumn col0 = tv_col0.getColumn();
		col0.setText(ServerFilterTableProvider.COL_STATUS);
		col0.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_STATUS));
		col0.addListener(SWT.Selection, sortListenerNotificationFilter);
		
		TableViewerColumn tv_col1 = new TableViewerColumn(m_notifiactionFilter_tv, SWT.LEFT);
		tv_col1.setLabelProvider(m_notificationFilter_tblProvider.labelProvider);
		TableColumn col1 = tv_col1.getColumn();
		col1.setText(ServerFilterTableProvider.COL_NAME);
		col1.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_NAME));
		col1.addListener(SWT.Selection, sortListenerNotificationFilter);
				
		TableViewerColumn tv_col2 = new TableViewerColumn(m_notifiactionFilter_tv, SWT.LEFT);
		tv_col2.setLabelProvider(m_notificationFilter_tblProvider.labelProvider);
		TableColumn col2 = tv_col2.getColumn();
		col2.setText(ServerFilterTableProvider.COL_DESC);
		col2.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_DESC));
		col2.addListener(SWT.Selection, sortListenerNotificationFilter);

		TableViewerColumn tv_col3 = new TableViewerColumn(m_notifiactionFilter_tv, SWT.LEFT);
		tv_col3.setLabelProvider(m_notificationFilter_tblProvider.labelProvider);
		TableColumn col3 = tv_col3.getColumn();
		col3.setText(ServerFilterTableProvider.COL_ATTR_FILTERS);
		col3.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_ATTR_FILTERS));
		col3.addListener(SWT.Selection, sortListenerNotificationFilter);			
		
		TableViewerColumn tv_col4 = new TableViewerColumn(m_notifiactionFilter_tv, SWT.LEFT);
		tv_col4.setLabelProvider(m_notificationFilter_tblProvider.labelProvider);
		TableColumn col4 = tv_col4.getColumn();
		col4.setText(ServerFilterTableProvider.COL_FCONDITIONS);
		col4.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_FCONDITIONS));		
		col4.addListener(SWT.Selection, sortListenerNotificationFilter);

		TableViewerColumn tv_col5 = new TableViewerColumn(m_notifiactionFilter_tv, SWT.LEFT);
		tv_col5.setLabelProvider(m_notificationFilter_tblProvider.labelProvider);
		TableColumn col5 = tv_col5.getColumn();
		col5.setText(ServerFilterTableProvider.COL_NOTIFICATION);
		col5.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_NOTIFICATION));		
		col5.addListener(SWT.Selection, sortListenerNotificationFilter);		
		
		// TableColumnLayout sizes the columns from ColumnWeightData: weight 0 keeps a column at
		// its minimum, the initial width, while the last column, with weight 100, takes the
		// remaining space. In a table about 1100 pixels wide the first five use 30+4*200 = 830 and
		// the notification column gets about 270, never less than 200.
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col0, new ColumnWeightData(0, col0.getWidth()));
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		tableLayout.setColumnData(col4, new ColumnWeightData(0, col4.getWidth()));	
		
		tableLayout.setColumnData(col5, new ColumnWeightData(100, col5.getWidth()));
		
		// The content provider must be set before setInput; the input is the provider's own
		// element array.
		m_notifiactionFilter_tv.setContentProvider(m_notificationFilter_tblProvider);
		m_notifiactionFilter_tv.setInput(m_notificationFilter_tblProvider.getElements(null));				
	
		// A double-click opens the filter only when exactly one row is selected; with none or
		// several, the action disables itself and run returns at once.
		m_notifiactionFilter_tv.addDoubleClickListener(new IDoubleClickListener(){
		public void doubleClick(DoubleClickEvent event) {
			Object o = event.getSource();
			if(o instanceof TableViewer){
				TableViewer tv = (TableViewer)o;
				List<ForwardPolicy> selItems = getTableSelection(tv);
				OpenServerFilterAction action = new OpenServerFilterAction(selItems);
				action.run(); 
			}
		}});
		
		// The header shows Name ascending at start. Installed as sorter, the provider supplies the
		// actual order; as comparer, it decides which elements the viewer treats as equal.
		m_notificationFilter_tbl.setSortColumn(col1);
	    m_notificationFilter_tbl.setSortDirection(SWT.UP);
	    m_notifiactionFilter_tv.setSorter(m_notificationFilter_tblProvider);
	    m_notifiactionFilter_tv.setComparer(m_notificationFilter_tblProvider);		
		
	    FancyToolTipSupport.enableFor(m_notifiactionFilter_tv,ToolTip.NO_RECREATE);

	    m_notificationFilter_tbl.setToolTipText("");
	    // Owner draw: the shared multiLineListener measures and paints every cell and suppresses
	    // the native cell drawing.
	    m_notificationFilter_tbl.addListener(SWT.MeasureItem, multiLineListener);
	    m_notificationFilter_tbl.addListener(SWT.PaintItem,   multiLineListener);
	    m_notificationFilter_tbl.addListener(SWT.EraseItem,   multiLineListener);

		// Needs the viewer created above, because the menu is attached to the viewer's control.
		createCM_notificationFilter();
		
		// The counter row is added to parent, below the tab folder, not inside the tab.
		m_compCounter_nFilter = new Composite(parent, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 5;
		m_compCounter_nFilter.setLayout(gl);
		m_compCounter_nFilter.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false,4,1));

		// Shows the count at build time; later changes arrive only through updateCounters.
		m_nFilterCounter_label = m_gui.addTextReadOnlyNoBorder(m_compCounter_nFilter, "Total:", m_notificationFilter_tblProvider.getNumOfFwdPolicies()+"", 1, 1, 0, 0, null);
		m_nFilterCounter_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// The single tab is selected explicitly; otherwise the folder would start with no tab
		// selected.
		nTab.setControl(compInTab);
		folder.setSelection(nTab);
	}
	
	/**
	 * creates the user filter table 
	 * @param parent 
	 */
	public void createUserFilterTable(Composite parent){
		// Same structure as the notification table, but with five columns, the USER_POLICIES
		// provider and a rights check on double-click.
		CTabFolder folder = new CTabFolder(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setBorderVisible(false);
		GridLayout gl = new GridLayout(1,false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		folder.setLayout(gl);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		CTabItem tab = new CTabItem(folder,SWT.NONE);
		tab.setText("User Filters");
		
		Composite compInTab = new Composite(folder, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		compInTab.setLayout(gl);
		compInTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		

		Composite tableComp = new Composite(compInTab, SWT.NONE);
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));	
		
		m_userFilter_tbl = new Table(tableComp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_userFilter_tbl.setHeaderVisible(true);
		m_userFilter_tbl.setLinesVisible(true);

		m_userFilter_tbl .setLayout(gl);
		m_userFilter_tbl .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,2,1));
		m_userFilter_tbl .setData(USER_FILTER_OVERVIEW_TABLE);

		m_userFilter_tv = new TableViewer(m_userFilter_tbl);
		m_userFilter_tv.setData(VIEWER_TYPE, USER_FILTER_OVERVIEW_TABLE);
		// create content provider
		m_userFilter_tblProvider = new ServerFilterTableProvider(m_userFilter_tv, ServerFilterTableProvider.USER_POLICIES);
		
		// Five columns; position 4 holds the user roles, which matches its entry in m_colIndices.
		TableViewerColumn tv_col0 = new TableViewerColumn(m_userFilter_tv, SWT.LEFT);
		tv_col0.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col0 = tv_col0.getColumn();
		col0.setText(ServerFilterTableProvider.COL_STATUS);
		col0.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_STATUS));
		col0.addListener(SWT.Selection, sortListenerUserFilter);

		TableViewerColumn tv_col1 = new TableViewerColumn(m_userFilter_tv, SWT.LEFT);
		tv_col1.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col1 = tv_col1.getColumn();
		col1.setText(ServerFilterTableProvider.COL_NAME);
		col1.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_NAME));
		col1.addListener(SWT.Selection, sortListenerUserFilter);

		TableViewerColumn tv_col2 = new TableViewerColumn(m_userFilter_tv, SWT.LEFT);
		tv_col2.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col2 = tv_col2.getColumn();
		col2.setText(ServerFilterTableProvider.COL_DESC);
		col2.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_DESC));
		col2.addListener(SWT.Selection, sortListenerUserFilter);
		
		TableViewerColumn tv_col3 = new TableViewerColumn(m_userFilter_tv, SWT.LEFT);
		tv_col3.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col3 = tv_col3.getColumn();
		col3.setText(ServerFilterTableProvider.COL_ATTR_FILTERS);
		col3.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_ATTR_FILTERS));
		col3.addListener(SWT.Selection, sortListenerUserFilter);
		
		TableViewerColumn tv_col4 = new TableViewerColumn(m_userFilter_tv, SWT.LEFT);
		tv_col4.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col4 = tv_col4.getColumn();
		col4.setText(ServerFilterTableProvider.COL_USERROLES);
		col4.setWidth(m_columnWidth.get(ServerFilterTableProvider.COL_USERROLES));		
		col4.addListener(SWT.Selection, sortListenerUserFilter);
		
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col0, new ColumnWeightData(0, col0.getWidth()));
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		// Here the roles column is the one that stretches to fill the table width.
		tableLayout.setColumnData(col4, new ColumnWeightData(100, col4.getWidth()));
		
		m_userFilter_tv.setContentProvider(m_userFilter_tblProvider);
		m_userFilter_tv.setInput(m_userFilter_tblProvider.getElements(null));		
		
		m_userFilter_tv.addDoubleClickListener(new IDoubleClickListener(){
			// Without at least OWNER rights for user management the double-click is ignored before
			// the selection is read; OpenServerFilterAction would also disable itself for a single
			// user filter in that case.
			public void doubleClick(DoubleClickEvent event) {
				// user filters may only be opened with write access to them
				if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT)<UserRight.OWNER)
				{
					return;	
				}	
				
				Object o = event.getSource();
				if(o instanceof TableViewer){
					TableViewer tv = (TableViewer)o;
					List<ForwardPolicy> selItems = getTableSelection(tv);
					OpenServerFilterAction action = new OpenServerFilterAction(selItems);
					action.run(); 
				}
			}});
		
		
		// Same starting sort as the top table: Name ascending, with the provider as sorter and
		// comparer.
		m_userFilter_tbl.setSortColumn(col1);
	    m_userFilter_tbl.setSortDirection(SWT.UP);
	    m_userFilter_tv.setSorter(m_userFilter_tblProvider);
	    m_userFilter_tv.setComparer(m_userFilter_tblProvider);			
		
	    FancyToolTipSupport.enableFor(m_userFilter_tv,ToolTip.NO_RECREATE);
	    
	    m_userFilter_tbl.setToolTipText("");
	    m_userFilter_tbl.addListener(SWT.MeasureItem, multiLineListener);
	    m_userFilter_tbl.addListener(SWT.PaintItem,   multiLineListener);
	    m_userFilter_tbl.addListener(SWT.EraseItem,   multiLineListener);

		createCM_userFilter();

		m_compCounter_uFilter = new Composite(parent, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 5;
		m_compCounter_uFilter.setLayout(gl);
		m_compCounter_uFilter.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false,4,1));

		
		// Counter for the user table, built like the notification counter and updated by the same
		// updateCounters call.
		m_uFilterCounter_label = m_gui.addTextReadOnlyNoBorder(m_compCounter_uFilter, "Total:", m_userFilter_tblProvider.getNumOfFwdPolicies()+"", 1, 1, 0, 0, null);
		m_uFilterCounter_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		tab.setControl(compInTab);
		folder.setSelection(tab);
	}	
	
	/**
	 * create context menu on notification filter table
	 */
	public void createCM_notificationFilter(){
		// The manager is created with remove-all off and registered with the workbench site, so
		// other contributions can be added to the menu. Only then is remove-all switched on, so
		// each opening clears the menu and the listener below refills it.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu(m_notifiactionFilter_tv.getControl());
        m_notifiactionFilter_tv.getControl().setMenu(menu);
        // ServerFilterView must already exist here, because its site is where the menu is
        // registered.
        IWorkbenchPartSite site = ServerFilterView.getInstance().getSite();
        site.registerContextMenu(menuMgr, m_notifiactionFilter_tv);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
			
			// Runs each time the menu opens, so the actions are built from the selection at that
			// moment; with two rows selected, for example, Open is added disabled.
			public void menuAboutToShow(IMenuManager manager) {
				// If an action constructor throws, the exception is dropped and the menu shows
				// only the entries added before it.
				try{
					List<ForwardPolicy> selItems = getTableSelection(m_notifiactionFilter_tv);
					manager.add(new ReloadTableAction());
					manager.add(new Separator());
					manager.add(new OpenServerFilterAction(selItems));
					manager.add(new ShowRelatedServerFilterInfosAction(m_parent.getShell(),selItems));
					manager.add(new Separator());
					manager.add(new ActivateServerFilterAction(m_instance,selItems));
					// The second argument is NOTIFICATION here and USERS in the user table's menu.
					manager.add(new DeleteServerFilterAction(selItems,"NOTIFICATION"));
				}catch(RuntimeException e){
				}
			}
		});
	}
	
	/**
	 * create context menu on user filter table
	 */
	public void createCM_userFilter(){
		// Same build order as the notification menu; only the viewer and the delete action's kind
		// argument differ.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu(m_userFilter_tv.getControl());
        m_userFilter_tv.getControl().setMenu(menu);
        IWorkbenchPartSite site = ServerFilterView.getInstance().getSite();
        site.registerContextMenu(menuMgr, m_userFilter_tv);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
			
			public void menuAboutToShow(IMenuManager manager) {
				try{
					List<ForwardPolicy> selItems = getTableSelection(m_userFilter_tv);
					manager.add(new ReloadTableAction());
					
					
					manager.add(new Separator());
					manager.add(new OpenServerFilterAction(selItems));
					manager.add(new ShowRelatedServerFilterInfosAction(m_parent.getShell(),selItems));
					manager.add(new Separator());
					
					manager.add(new ActivateServerFilterAction(m_instance,selItems));
					manager.add(new DeleteServerFilterAction(selItems,"USERS"));

					
				}catch(RuntimeException e){
				}
			}
		});
	}	
	
	/**
	 * refresh all tables in this tab
	 */
	public void refreshTables(){
		if(m_notificationFilter_tbl!=null && ! m_notificationFilter_tbl.isDisposed() && m_notifiactionFilter_tv!=null){
			String sortColName = null;
			// -1 marks that no direction was read; getSortDirection itself returns SWT.UP,
			// SWT.DOWN or SWT.NONE.
			int sortDir = -1;
			boolean doSorting = false;
			
			// Sort state and selection are captured before reloading, because setInput replaces
			// every element and rebuilds the rows.
			TableColumn sortCol = m_notificationFilter_tbl.getSortColumn();
			if(sortCol!=null){
				sortColName = sortCol.getText();
				sortDir = m_notificationFilter_tbl.getSortDirection();
				if(m_colIndices.containsKey(sortColName) && sortDir!=-1){
					doSorting = true;
				}
			}
			
			// Policies selected now; after the reload, setTableSelection looks each one up again
			// with equals against the new rows.
			List<ForwardPolicy> selection = getTableSelection(m_notifiactionFilter_tv);
						
			// Reload from the provider's source, then hand the new element array to the viewer.
			m_notificationFilter_tblProvider.loadFwdPolicies();
			m_notifiactionFilter_tv.setInput(m_notificationFilter_tblProvider.getElements(null));
			m_notifiactionFilter_tv.refresh(true);
			// Updates both counters, not only this table's.
			updateCounters();
			
			if(!doSorting)return;
			
			// Header text COL_DESC with SWT.DOWN, for example, gives index 2, so column 2 becomes
			// the sort column again and the provider is told to sort descending by that name.
			if(m_colIndices.containsKey(sortColName)){
				int colIndex = m_colIndices.get(sortColName);
				sortCol = m_notificationFilter_tbl.getColumn(colIndex);
				m_notificationFilter_tblProvider.setSortingProps(sortColName,sortDir);
				m_notifiactionFilter_tv.getTable().setSortDirection(sortDir);
				m_notifiactionFilter_tv.getTable().setSortColumn(sortCol);
				// setSorter re-sorts by itself when a different sorter was installed; if the
				// provider already is the sorter, refresh(true, false) re-sorts and updates labels
				// without scrolling to the selection.
				if (m_notifiactionFilter_tv.getSorter() != m_notificationFilter_tblProvider)
					m_notifiactionFilter_tv.setSorter(m_notificationFilter_tblProvider);
				else
					m_notifiactionFilter_tv.refresh(true, false);
			}
			
			// Sets the selection on the Table directly; SWT sends no Selection event for a
			// selection set by code.
			setTableSelection(m_notifiactionFilter_tv,selection);
		}
		// Same steps for the user table; its counter composite is also laid out here.
		if(m_userFilter_tbl!=null && !m_userFilter_tbl.isDisposed() && m_userFilter_tv!=null){
			
			String sortColName = null;
			int sortDir = -1;
			boolean doSorting = false;
			
			TableColumn sortCol = m_userFilter_tbl.getSortColumn();
			if(sortCol!=null){
				sortColName = sortCol.getText();
				sortDir = m_userFilter_tbl.getSortDirection();
				if(m_colIndices.containsKey(sortColName) && sortDir!=-1){
					doSorting = true;
				}
			}
			
			List<ForwardPolicy> selection = getTableSelection(m_userFilter_tv);	
			
			m_userFilter_tblProvider.loadFwdPolicies();
			m_userFilter_tv.setInput(m_userFilter_tblProvider.getElements(null));
			m_userFilter_tv.refresh(true);		
			updateCounters();
			m_compCounter_uFilter.layout(true);
			
			if(!doSorting)return;
			
			if(m_colIndices.containsKey(sortColName)){
				int colIndex = m_colIndices.get(sortColName);
				sortCol = m_userFilter_tbl.getColumn(colIndex);
				m_userFilter_tblProvider.setSortingProps(sortColName,sortDir);
				m_userFilter_tv.getTable().setSortDirection(sortDir);
				m_userFilter_tv.getTable().setSortColumn(sortCol);
				if (m_userFilter_tv.getSorter() != m_userFilter_tblProvider)
					m_userFilter_tv.setSorter(m_userFilter_tblProvider);
				else
					m_userFilter_tv.refresh(true, false);
			}
			
			setTableSelection(m_userFilter_tv,selection);
		}
	}
	
	/**
	 * get current selection
	 * @return
	 */
	public List<ForwardPolicy> getTableSelection(TableViewer tv){
		// Never returns null: an empty selection gives an empty list, and any selected element
		// that is not a ForwardPolicy is left out.
		List<ForwardPolicy> list = new ArrayList<ForwardPolicy>();
		StructuredSelection ssel = (StructuredSelection)tv.getSelection();
		if(!ssel.isEmpty()){
			Iterator iter = ssel.iterator();
			while(iter.hasNext()){
				Object o = iter.next();
				if(o instanceof ForwardPolicy){
					list.add((ForwardPolicy)o);
				}
			}
			return list;
		}else{
			return list;
		}
	}
	
	/**
	 * set selection in table viewer
	 * @param tv 
	 * @param list list of forward policies to select
	 */
	private void setTableSelection(TableViewer tv, List<ForwardPolicy> list){
		// With nothing to restore, the table keeps whatever selection the refresh left.
		if(list.size()== 0)return;

		ForwardPolicy fp = null;
		List<TableItem> tableItem = new ArrayList<TableItem>();
		// Each policy is found by a full scan of the table, so restoring k policies in n rows
		// costs up to k*n comparisons; policies no longer present are skipped.
		for(int i =0 ; i<list.size();i++){
			fp = list.get(i);
			TableItem item = getTableItem(tv.getTable(), fp);
			if(item!=null){
				tableItem.add(item);
			}
		}
		// If none of the previous policies survived the reload, the current selection is left
		// unchanged.
		if(tableItem.size() == 0)return;
		
		TableItem[] newTI = new TableItem[tableItem.size()];
		for(int i = 0; i<tableItem.size();i++){
			newTI[i] = tableItem.get(i);
		}
		tv.getTable().setSelection(newTI);
	}
	
	/**
	 * get table item for a forward policy
	 * @param table table to search
	 * @param fp forward policy
	 * @return table item for given forward policy
	 */
	private TableItem getTableItem(Table table, ForwardPolicy fp){
		// Linear search that returns the first row whose data equals fp, or null; rows without
		// data are skipped, not compared.
		TableItem[] tableItems = table.getItems();
		for(int i = 0; i < tableItems.length;i++){
			TableItem ti = tableItems[i];
			// Row data is cast to ForwardPolicy, so every row that has data must hold one.
			ForwardPolicy fp1 = (ForwardPolicy)ti.getData();
			if(fp1!=null){
				if(fp1.equals(fp)){
					return ti;
				}
			}
		}
		return null;
	}
	
	/**
	 * Action for the context menu and the Reload button; it holds no state and asks
	 * ServerFilterView to refresh the whole view.
	 */
	public class ReloadTableAction extends Action{
		public ReloadTableAction(){
			super("refreshtable");
			setId("refreshtable");
			setText("Refresh");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
		}
		public void run(){
			ServerFilterView.getInstance().refreshView(true);
		}
	}	
	
	/**
	 * update counter in tab
	 */
	public void updateCounters(){
		// Each label is checked separately, so one missing or disposed label does not block the
		// other count. A provider holding 12 policies sets the text to "12", and layout(true) lets
		// the holder resize for a longer number.
		if(m_nFilterCounter_label!=null && ! m_nFilterCounter_label.isDisposed()){
			m_nFilterCounter_label.setText(m_notificationFilter_tblProvider.getNumOfFwdPolicies()+"");
			m_compCounter_nFilter.layout(true);
		}
		if(m_uFilterCounter_label!=null && ! m_uFilterCounter_label.isDisposed()){
			m_uFilterCounter_label.setText(m_userFilter_tblProvider.getNumOfFwdPolicies()+"");
			m_compCounter_uFilter.layout(true);
		}		
	}	
	
	/**
	 * listener for sorting table
	 */
	public Listener sortListenerNotificationFilter = new Listener() {
        public void handleEvent(Event e) {
        	// Header click: the current sort column toggles its direction, while any other column
        	// becomes the sort column ascending. With Name ascending, a click on Name gives
        	// descending; a click on Description then gives Description ascending.
        	if (e.type == SWT.Selection) {
        		TableColumn sortColumn = m_notifiactionFilter_tv.getTable().getSortColumn();
        		TableColumn currentColumn = (TableColumn) e.widget;
        		int dir = m_notifiactionFilter_tv.getTable().getSortDirection();             
        		if (sortColumn == currentColumn) {
        			dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
        		} else {
        			m_notifiactionFilter_tv.getTable().setSortColumn(currentColumn);
        			dir = SWT.UP;
        		}
            
        		// The header text is the COL_ constant, which the provider takes as its sort key.
        		String sortIdentifier = currentColumn.getText();
            
        		m_notificationFilter_tblProvider.setSortingProps(sortIdentifier,dir);
        		m_notifiactionFilter_tv.getTable().setSortDirection(dir);            
        		// The selection is saved before re-sorting and put back without revealing it, so
        		// the list does not scroll.
        		ISelection sel = m_notifiactionFilter_tv.getSelection();
        		if(m_notifiactionFilter_tv.getSorter() != m_notificationFilter_tblProvider){
        			m_notifiactionFilter_tv.setSorter(m_notificationFilter_tblProvider);
        		}else{
        			m_notifiactionFilter_tv.refresh(true,false);
        		}
        		m_notifiactionFilter_tv.setSelection(sel,false);
        	}
        } 
    };	

 	/**
	 * listener for sorting table
	 */
	public Listener sortListenerUserFilter = new Listener() {
        public void handleEvent(Event e) {
        	// Same toggling as the notification listener, acting on the user viewer and its
        	// provider.
        	if (e.type == SWT.Selection) {
        		TableColumn sortColumn = m_userFilter_tv.getTable().getSortColumn();
        		TableColumn currentColumn = (TableColumn) e.widget;
        		int dir = m_userFilter_tv.getTable().getSortDirection();             
        		if (sortColumn == currentColumn) {
        			dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
        		} else {
        			m_userFilter_tv.getTable().setSortColumn(currentColumn);
        			dir = SWT.UP;
        		}
            
        		String sortIdentifier = currentColumn.getText();
            
        		m_userFilter_tblProvider.setSortingProps(sortIdentifier,dir);
        		m_userFilter_tv.getTable().setSortDirection(dir);            
        		ISelection sel = m_userFilter_tv.getSelection();
        		if(m_userFilter_tv.getSorter() != m_userFilter_tblProvider){
        			m_userFilter_tv.setSorter(m_userFilter_tblProvider);
        		}else{
        			m_userFilter_tv.refresh(true,false);
        		}
        		m_userFilter_tv.setSelection(sel,false);
        	}
        } 
    };	
	
	/**
	 * Owner-draw listener shared by both tables; it keeps no per-table state, so one static
	 * instance serves both. MeasureItem sizes a cell to its text, PaintItem draws the image and
	 * text centred vertically, and EraseItem stops SWT from drawing the cell's own content on top.
	 */
	public static Listener multiLineListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			 switch (event.type) {
			    case SWT.MeasureItem: {
			    	TableItem item = (TableItem) event.item;
			    	String text = getText(item,event.index);
			    	if (text != null) {
			    		Point size = event.gc.textExtent(text);
			    		// Width is the text width plus 4 pixels; height only grows, since an SWT
			    		// table uses one row height for all rows. A two-line text of 120 by 30
			    		// pixels gives width 124 and height of at least 32.
			    		event.width = size.x + 4;
			    		event.height = Math.max(event.height,size.y + 2);
			    	}
			    	break;
			    }
			    case SWT.PaintItem: {
			    	int hIndent = 0;
			    	TableItem item = (TableItem) event.item;
			    	// draw image at first table cell if present
			    	Image image = item.getImage(event.index);
			    	if (image != null) {
			    		Rectangle rect = image.getBounds();
			    		// Centres the image: a 40 pixel row and a 16 pixel high, 16 pixel wide
			    		// image give offset 12, so it is drawn at y+14 and hIndent becomes 20,
			    		// moving the text to x+24.
			    		int offset = Math.max(0, (event.height - rect.height) / 2);
			    		event.gc.drawImage(image, event.x + 4, event.y + 2 + offset);
			    		hIndent = rect.width + 4;
			    	}

			    	// draw centered lines
			    	String text = getText(item,event.index);
			    	if (text != null) {
			    		Point size = event.gc.textExtent(text);
			    		int offset = Math.max(0, (event.height - size.y) / 2);
			    		// Drawn with a transparent background, so the row or selection colour
			    		// painted before stays visible.
			    		event.gc.drawText(text, event.x + 4 + hIndent, event.y + 2 + offset, true);
			    	}
			    	break;
			    }
			    case SWT.EraseItem: {	        
			    	// Clearing FOREGROUND keeps SWT from drawing the cell's own text and image,
			    	// which PaintItem draws instead; background and selection are still drawn.
			    	event.detail &= ~SWT.FOREGROUND;
			    	break;
			    }
			}
		}
		// Returns null for an empty cell so nothing is measured or drawn, and removes every comma:
		// "a,b" becomes "ab".
		String getText(TableItem item,int column){
			String text = item.getText(column);
			if(text==null || text.length()==0)return null;
			if(text.indexOf(",")!=-1){
				text =  text.replaceAll(",", "");
			}
			return text;
		}
	};

	/**
	 * open the selected filter
	 * (switches to the tab of its editor)
	 */
	public static class OpenServerFilterAction extends Action {

		/**
		 * Policy to open; set whenever at least one policy is selected, and used by run only while
		 * the action is enabled.
		 */
		private ForwardPolicy m_fp  = null;
		/**
		 * Decides label and enabled state from the selection. None keeps the default label and
		 * disables; several take the label from the first policy but stay disabled; exactly one
		 * stays enabled unless it is a user filter and the user-management right is below OWNER.
		 */
		public OpenServerFilterAction(List<ForwardPolicy> selItems){
			super("openServerFilter");
			setId("openserverfilter");
			setText("Open Server Filter");
			setImageDescriptor(BMUI.IMAGE_DESCR_FWD);
			
			if(selItems==null||selItems.size()==0){
				setEnabled(false);
				return;
			}
			
			if(selItems.size()>1){
				m_fp = selItems.get(0);
				if (m_fp.isUserPolicyValid()==true)
				{
					setText("Open User Filter");
					setEnabled(false);	
				}
				else
				{
					setText("Open Notification Filter");
					setEnabled(false);
				}
			}else if(selItems.size()==1){
				m_fp = selItems.get(0);
				
				// Any exception while checking the policy or the rights disables the action
				// instead of breaking menu construction.
				try{
					if (m_fp.isUserPolicyValid()==false)
					{
						setText("Open Notification Filter");	
					}
					else
					{
						setText("Open User Filter");
						
						// user filters may only be opened with write access to them
						if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT)<UserRight.OWNER)
						{
							setEnabled(false);
						}
					}
				}catch(Exception e){
					setEnabled(false);
				}
			}
		}
		/**
		 * The constructor leaves the action enabled only for a single policy, so m_fp is set
		 * whenever the code below runs.
		 */
		public void run(){
			if(!isEnabled())return;

			// User filters open in ServerFilterUsersTab and notification filters in the view's
			// server filter tab; in both cases that tab is brought to the front first, then the
			// policy is selected there by name.
			if (m_fp.isUserPolicyValid()==true)
			{
				ServerFilterView.getInstance().getFolder().setSelection(ServerFilterUsersTab.getInstance());
				ServerFilterUsersTab.getInstance().changeFPolicySelection(m_fp.getPolicyName());				
			}
			else
			{
				ServerFilterView.getInstance().getFolder().setSelection(ServerFilterView.getInstance().getSeverFilterTab());
				ServerFilterView.getInstance().changeNotificationSelection(m_fp.getPolicyName());				
			}
		}
	}	

	/**
	 * not used
	 */
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	/**
	 * handles button widget selection
	 */
	public void widgetSelected(SelectionEvent e) {
		// Identifies the button by its data string; only the Reload button is handled.
		Object obj = e.getSource();
		if(obj instanceof Button){
			Button b = (Button)e.getSource();
			String name = (String)b.getData();
			if(name.equals(ServerFilterView.RELOAD_VIEW_BUTTON)){
				// Disabled while the reload runs so it cannot fire again meanwhile; the finally
				// block enables it again even if the reload throws.
				b.setEnabled(false);
				try{
					ReloadTableAction action = new ReloadTableAction();
					action.run();
				}finally{
					b.setEnabled(true);	
				}
			}
		}
	}	
		
	/**
     * Disposes this tab item.
     */
    public void dispose() {
    	super.dispose();
    }	
	
  
	/**
     * Callback that is invoked when the user double clicks. Opens the
     * selected filter.
     *@param event - The double click event
     */
    public void doubleClick(DoubleClickEvent event) {
		// Has no rights check of its own, but a single user filter still stays closed without
		// OWNER rights, because the action disables itself.
		Object o = event.getSource();
		if(o instanceof TableViewer){
			TableViewer tv = (TableViewer)o;
			List<ForwardPolicy> selItems = getTableSelection(tv);
			OpenServerFilterAction action = new OpenServerFilterAction(selItems);
			action.run(); 
		}
	}	
}
