/*
 * Builds a tab that lists agent outage policies in a filterable, sortable table and offers
 * context-menu actions on the selected rows. The constructor builds the widgets through
 * createMainArea and createTable, and one AgentAdHocMaintenanceTableProvider serves the table as
 * content provider, label provider and element comparer. Users whose agent-outage right is above
 * disabled are registered for the GET_SERVER_POLICIES_STATUS_AOP command, so each such command
 * reloads the provider, and dispose unregisters the tab. Button clicks are handled in
 * widgetSelected and header clicks in m_sorter. The context menu is rebuilt each time it opens,
 * from the rows selected at that moment.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.MaintenanceView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;

/**
 * The tab is its own listener for the filter and refresh buttons, for double clicks on the viewer
 * and for router commands.
 */
public class AgentAdhocMaintenanceOverviewTab extends CTabItem
	implements SelectionListener, IDoubleClickListener, ICommandListener
{
	/**
	 * Radio-button keys: widgetSelected compares the data string of the clicked button with them
	 * to choose which status filter to install.
	 */
	public static final String SHOWDISABLED = "SHOWDISABLED";
	public static final String SHOWENABLED = "SHOWENABLED";
	public static final String SHOWALL = "SHOWALL";
	/**
	 * Key of the refresh button, matched the same way as the radio keys.
	 */
	private static String REFRESH_BTN = "REFRESH_BTN";
	
	
	// <viewerTypes> 
	public static String VIEWER_TYPE_OVERVIEW = "OVERVIEW";
	public static String VIEWER_TYPE_NONE = "NONE";
	/**
	 * Data key under which createTable tags the table viewer with VIEWER_TYPE_OVERVIEW.
	 */
	public static String VIEWER_TYPE = "VIEWER_TYPE";  // to identify the viewer type
	// </viewerTypes> 
	
	CTabFolder m_folder = null;
	
	// <Toplevel Composits> 
	private Composite m_compositeInView = null;
	private Composite m_compMain = null;
	private Composite m_compTable = null;
	// </Toplevel Composits> 
	
	// <gui>
	private GUIDisplayElements m_gui = null;
	/**
	 * Plain container between the outer composite and the bordered main composite.
	 */
	private Composite m_sc = null;
	// </gui>
	
	// <table>
	private Table m_table = null;
	private TableViewer m_tableViewer = null;
	private Button m_refresh_btn = null;
	/**
	 * Static maps are rebuilt on every createTable call, so all instances share whatever the last
	 * created tab filled in: header text to creation index, and back.
	 */
	public static HashMap<String, Integer> m_colIndices = null;
	public static HashMap<Integer, String> m_colNames = null;
	/**
	 * Widths are keyed by exact header text, and createTable unboxes each get() result, so a
	 * header with no entry here would throw a NullPointerException.
	 */
	public static HashMap<String, Integer> m_columnWidth = new HashMap<String, Integer>();
	static
	{
		m_columnWidth.put("ID", 36);
		m_columnWidth.put("Agent", 140);
		m_columnWidth.put("Enabled", 25);
		m_columnWidth.put("Enabled by", 80);
		m_columnWidth.put("Disabled by", 80);
		m_columnWidth.put("Active", 25);
		m_columnWidth.put("Action", 50);
		m_columnWidth.put("PostAction", 50);
		m_columnWidth.put("Start Time", 140);
		m_columnWidth.put("Interval", 40);
		m_columnWidth.put("Expected End", 140);
		m_columnWidth.put("End Time", 80);
		m_columnWidth.put("Filters", 200);
	}
	// </table>
	
	//m_provider is needed for text filtering
	public AgentAdHocMaintenanceTableProvider m_provider = null;
	
	/**
	 * The index 0 passed to super inserts this tab as the first item of the folder.
	 */
	public AgentAdhocMaintenanceOverviewTab(CTabFolder parent, int style)
	{
		super(parent, style, 0);
		
		m_folder = parent;
		
		setText("Overview");
		setImage(BMUI.IMAGE_AGENTOUTAGE);
		
		createMainArea();
		// The command listener is added only for users whose right exceeds UserRight.DISABLED,
		// while dispose removes it in every case.
		if (Repository.getInstance().getRights(UserRight.RIGHT_AGENTOUTAGES) > UserRight.DISABLED)
		{
			Repository.getInstance().getCmdRouter().addCmdListener("GET_SERVER_POLICIES_STATUS_AOP", this);
		}
	}
	
	/**
	 * Command and action are ignored: any routed command triggers a full reload of the provider's
	 * data.
	 */
	public void onCommand(String command, String action)
	{
		m_provider.reloadData();
	}
	
	public void createMainArea()
	{
		GridLayout gl = null;
		GridData gd = null;
		
		m_gui = new GUIDisplayElements();
		
		// The same zero-spacing, zero-margin GridLayout instance is set on both the outer
		// composite and m_sc.
		m_compositeInView = new Composite(m_folder, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compositeInView.setLayout(gl);
		
		m_sc = new Composite(m_compositeInView, SWT.NONE);
		m_sc.setLayout(gl);
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_compMain = new Composite(m_sc, SWT.BORDER);
		// Four-column grid holding the status group, the text filter group and the refresh
		// composite, followed by the table composite, which spans three columns.
		gl = new GridLayout(4, false);
		gl.verticalSpacing = 0;
		m_compMain.setLayout(gl);
		m_compMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Group filterGroupOnStatus = new Group(m_compMain, SWT.NONE);
		filterGroupOnStatus.setText("Filter on Status");
		filterGroupOnStatus.setLayout(new GridLayout(3, false));
		GridData gdb = new GridData(SWT.FILL, SWT.FILL, false, false);
		gdb.minimumWidth = 100;
		filterGroupOnStatus.setLayoutData(gdb);
		// "All" starts selected, which matches the initial state in which no StatusViewFilter is
		// installed.
		Button showAll = m_gui.addRadioButton(filterGroupOnStatus, SHOWALL, "All", true, 1, 1, 0, 0,
			this);
		showAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
		Button showEnabled = m_gui.addRadioButton(filterGroupOnStatus, SHOWENABLED, "Enabled", false, 1, 1, 0, 0,
			this);
		showEnabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
		Button showDisabled = m_gui.addRadioButton(filterGroupOnStatus, SHOWDISABLED, "Disabled", false, 1, 1, 0, 0,
			this);
		showDisabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
		
		Group filterGroup = new Group(m_compMain, SWT.NONE);
		filterGroup.setText("Filter on Name or ID");
		gl = new GridLayout(3, false);
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		filterGroup.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.minimumWidth = 100;
		filterGroup.setLayoutData(gd);
		
		FilterComposite filterComp = new FilterComposite(filterGroup, this);
		filterComp.setCompositeLayoutData(new GridData(SWT.FILL, 16777216, true, true));
		
		Composite compBtn_refresh = new Composite(m_compMain, SWT.NONE);
		compBtn_refresh.setLayout(new GridLayout(1, false));
		compBtn_refresh.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		m_refresh_btn = m_gui.addButton(compBtn_refresh, REFRESH_BTN, "Refresh ", true, 35, 20, 0,
			this);
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);
		((GridData) (m_refresh_btn.getLayoutData())).verticalAlignment = SWT.CENTER;
		((GridData) (m_refresh_btn.getLayoutData())).verticalIndent = 7;
		
		m_compTable = new Composite(m_compMain, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compTable.setLayout(gl);
		m_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		createTable();
		setControl(m_compositeInView);
	}
	
	protected void createTable()
	{
		GridData gd = null;
		GridLayout gl = null;
		
		// create table
		m_table = new Table(m_compTable, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
			| SWT.FULL_SELECTION | SWT.BORDER);
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		gl = new GridLayout();
		gl.verticalSpacing = 0;
		m_table.setLayout(gl);
		
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		gd.verticalIndent = 5;
		// A small height hint keeps the preferred height low, and the fill/grab settings let the
		// table take the remaining space.
		gd.heightHint = 50;
		m_table.setLayoutData(gd);
		
		m_tableViewer = new TableViewer(m_table);
		m_tableViewer.setData(VIEWER_TYPE, VIEWER_TYPE_OVERVIEW);
		// The provider must exist before the columns, because every column uses it as its label
		// provider.
		m_provider = new AgentAdHocMaintenanceTableProvider(m_tableViewer);
		// Columns are created in a fixed order, and that creation index is what the comparator and
		// m_colIndices use. Each header text must also match a key of m_columnWidth.
		TableViewerColumn col0 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col0.getColumn().setText("ID");
		col0.getColumn().setWidth(m_columnWidth.get("ID"));
		col0.setLabelProvider(m_provider);
		// m_sorter is an instance field initializer, so it is already set before the constructor
		// body reaches this point.
		col0.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col1 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col1.getColumn().setText("Agent");
		col1.getColumn().setWidth(m_columnWidth.get("Agent"));
		col1.setLabelProvider(m_provider);
		col1.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col2 = new TableViewerColumn(m_tableViewer, SWT.CENTER);
		col2.getColumn().setText("Enabled");
		col2.getColumn().setWidth(m_columnWidth.get("Enabled"));
		col2.setLabelProvider(m_provider);
		col2.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col3 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col3.getColumn().setText("Enabled by");
		col3.getColumn().setWidth(m_columnWidth.get("Enabled by"));
		col3.setLabelProvider(m_provider);
		col3.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col4 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col4.getColumn().setText("Disabled by");
		col4.getColumn().setWidth(m_columnWidth.get("Disabled by"));
		col4.setLabelProvider(m_provider);
		col4.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col5 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col5.getColumn().setText("Active");
		col5.getColumn().setWidth(m_columnWidth.get("Active"));
		col5.setLabelProvider(m_provider);
		col5.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col6 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col6.getColumn().setText("Action");
		col6.getColumn().setWidth(m_columnWidth.get("Action"));
		col6.setLabelProvider(m_provider);
		col6.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col7 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col7.getColumn().setText("PostAction");
		col7.getColumn().setWidth(m_columnWidth.get("PostAction"));
		col7.setLabelProvider(m_provider);
		col7.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col8 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col8.getColumn().setText("Start Time");
		col8.getColumn().setWidth(m_columnWidth.get("Start Time"));
		col8.setLabelProvider(m_provider);
		col8.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col9 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col9.getColumn().setText("Interval");
		col9.getColumn().setWidth(m_columnWidth.get("Interval"));
		col9.setLabelProvider(m_provider);
		col9.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col10 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col10.getColumn().setText("Expected End");
		col10.getColumn().setWidth(m_columnWidth.get("Expected End"));
		col10.setLabelProvider(m_provider);
		col10.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col11 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col11.getColumn().setText("End Time");
		col11.getColumn().setWidth(m_columnWidth.get("End Time"));
		col11.setLabelProvider(m_provider);
		col11.getColumn().addSelectionListener(m_sorter); // add sorter
		TableViewerColumn col12 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col12.getColumn().setText("Filters");
		col12.getColumn().setWidth(m_columnWidth.get("Filters"));
		col12.setLabelProvider(m_provider);
		col12.getColumn().addSelectionListener(m_sorter); // add sorter
		// The maps are built from the headers just created, e.g. "Active" maps to 5 and 5 maps
		// back to "Active".
		m_colIndices = new HashMap<String, Integer>();
		m_colNames = new HashMap<Integer, String>();
		TableColumn[] cols = m_table.getColumns();
		for (int i = 0; i < cols.length; i++)
		{
			TableColumn col = cols[i];
			m_colIndices.put(col.getText(), i);
			m_colNames.put(i, col.getText());
		}
		
		Table table = m_tableViewer.getTable();
		// This changes only the display order, putting Active (creation index 5) right after
		// Enabled (2). getColumns still returns creation order, so the indices in the maps and the
		// comparator are unaffected.
		table.setColumnOrder(new int[]
		{ 0, 1, 2, 5, 3, 4, 6, 7, 8, 9, 10, 11, 12 });
		m_tableViewer.setContentProvider(m_provider);
		// The comparator reads the sort column and direction from the table on each call, so
		// m_sorter only has to set them and refresh.
		m_tableViewer.setComparator(new ViewerComparator()
		{
			// Compares objects in internal format
			public int compare(Viewer viewer, Object e1, Object e2)
			{
				try
				{
					int result = 0;
					if ((e1 == null) || (e2 == null))
					{
						return 0;
					}
					TableColumn sortColumn = m_table.getSortColumn();
					AgentOutagePolicy ap1 = (AgentOutagePolicy) e1;
					AgentOutagePolicy ap2 = (AgentOutagePolicy) e2;
					
					if (sortColumn != null)
					{
						// get Column # to sort
						int pos = 0;
						// pos ends as the creation index of the sort column, which is the column
						// index the provider's getText expects.
						for (TableColumn tc : m_table.getColumns())
						{
							if (tc.equals(sortColumn))
							{
								break;
							}
							pos++;
						}
						// The key is the cell text followed by the first start, compared as
						// strings. Texts "agentA" and "agentB" decide the order alone, and only
						// equal texts fall back to the first start's string form, which is
						// lexical, so a digit string "9" sorts after "10".
						String str1 = m_provider.getText(pos, ap1)
							+ ap1.getTimeInterval().getFirstStart();
						String str2 = m_provider.getText(pos, ap2)
							+ ap2.getTimeInterval().getFirstStart();
						result = str1.compareTo(str2);
						// SWT.DOWN reverses the ascending string order.
						if (m_table.getSortDirection() == SWT.DOWN)
						{
							result *= -1;
						}
					}
					else
					{
						// With no sort column chosen yet, rows are ordered by descending string
						// form of their first start.
						String str1 = "" + ap1.getTimeInterval().getFirstStart();
						String str2 = "" + ap2.getTimeInterval().getFirstStart();
						result = str1.compareTo(str2) * -1;
					}
					return result;
				}
				catch (Throwable e)
				{
					// Any failure, such as a non-AgentOutagePolicy element or a null time
					// interval, is printed and the pair is treated as equal, so sorting can
					// continue.
					e.printStackTrace();
					return 0;
				}
			}
		});
		// The provider also decides element equality and hashing, which the viewer uses to match
		// rows across refreshes and selections.
		m_tableViewer.setComparer(m_provider);
		// The input is the provider's element set as it stands now, and reloadData then refreshes
		// its contents.
		m_tableViewer.setInput(m_provider.getElements(null));
		
		m_table.setToolTipText("");         
		m_provider.reloadData();
		
		m_tableViewer.addDoubleClickListener(this);
		createPolicyTable_CM();
	}
	
	public void createPolicyTable_CM()
	{
		// create context menu
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is created while remove-all is off and is switched on afterwards. From then on,
		// every showing clears the old items, and the listener adds fresh ones.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
		m_tableViewer.getControl().setMenu(menu);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				try
				{
					// The selection is read at the moment the menu opens, and each action computes
					// its enabled state from it in its constructor.
					IStructuredSelection ssel = (IStructuredSelection) m_tableViewer.getSelection();
					
					manager.add(new RefreshTableAction(m_provider));
					manager.add(new Separator());
					// One disable action per post-action code, each with its own id and label.
					manager.add(new DisableSPAction(m_tableViewer, m_provider, ServerPolicyTemplate.ACTION_NONE_INT));
					manager.add(new DisableSPAction(m_tableViewer, m_provider, ServerPolicyTemplate.ACTION_PUBLISH_INT));
					manager.add(new DisableSPAction(m_tableViewer, m_provider, ServerPolicyTemplate.ACTION_DROP_INT));
					manager.add(new DeleteSPAction(m_tableViewer));
					manager.add(new Separator());
					manager.add(new ShowIndicationAction(ssel));
				}
				catch (RuntimeException e)
				{
					// Failures are logged at level 5, and any items added before the failure stay
					// in the menu.
					RTLogger.print(5, "Error creating context menu", e);
				}
			}
		});
	}
	
	/*
	 ********************************************************************************
	 * interface functions
	 ********************************************************************************
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}
	
	public void widgetSelected(SelectionEvent e)
	{
		// button
		String name = "";
		// Events whose source is the table are ignored, so only button clicks act here.
		if (!(e.getSource() instanceof Table))
		{
			if (e.getSource() instanceof Button)
			{
				Button b = (Button) e.getSource();
				// Buttons are told apart by the key string stored as their data.
				name = (String) b.getData();
				if (name.equals(REFRESH_BTN))
				{
					m_provider.reloadData();
				}
				else if (name.equals(SHOWALL))
				{
					// Drops every StatusViewFilter and keeps all other filters, so the table is
					// filtered by text alone.
					List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
					for (ViewerFilter vf : m_tableViewer.getFilters())
					{
						if (vf instanceof StatusViewFilter) continue;
						toAdd.add(vf);
					}
					m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
				}
				else if (name.equals(SHOWENABLED))
				{
					List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
					for (ViewerFilter vf : m_tableViewer.getFilters())
					{
						if (vf instanceof StatusViewFilter) continue;
						toAdd.add(vf);
					}
					// Replacing the status filter instead of adding one keeps at most one in
					// place. For example, text filter plus "disabled" filter becomes text filter
					// plus a new "enabled" filter.
					ViewerFilter svf = new StatusViewFilter(m_provider, true);
					toAdd.add(svf);
					m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
				}
				else if (name.equals(SHOWDISABLED))
				{
					List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
					for (ViewerFilter vf : m_tableViewer.getFilters())
					{
						if (vf instanceof StatusViewFilter) continue;
						toAdd.add(vf);
					}
					ViewerFilter svf = new StatusViewFilter(m_provider, false);
					toAdd.add(svf);
					m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
				}
			}
		}
	}
	
	/**
	 * Menu action that reloads the provider, disabled when no provider is given.
	 */
	private class RefreshTableAction extends Action
	{
		private AgentAdHocMaintenanceTableProvider m_prov = null;
		
		public RefreshTableAction(AgentAdHocMaintenanceTableProvider provider)
		{
			super("refreshtableSP");
			
			setId("refreshtableSP");
			setText("Refresh");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
			
			m_prov = provider;
			if (m_prov == null)
			{
				setEnabled(false);
				return;
			}
		}
		
		@Override
		public void run()
		{
			// run rechecks the enabled state, so a disabled instance never touches the null
			// provider.
			if (!isEnabled()) return;
			m_prov.reloadData();
		}
	}
	
	/**
	 * Collects the ID of each selected row, cast to ServerPolicyTemplate, and is disabled for an
	 * empty or null selection.
	 */
	private class ShowIndicationAction extends Action
	{
		private List<String> m_spIDs = null;
		
		public ShowIndicationAction(IStructuredSelection ssel)
		{
			super("showindication");
			
			setId("showindication");
			setText("Show Indications");
			setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
			
			if (ssel == null || ssel.isEmpty())
			{
				setEnabled(false);
				return;
			}
			m_spIDs = new LinkedList<String>();
			for (Iterator<?> it = ssel.iterator(); it.hasNext();)
			{
				Object object = it.next();
				ServerPolicyTemplate spt = (ServerPolicyTemplate) object;
				m_spIDs.add(spt.getID());
			}
			if (m_spIDs.size() == 0)
			{
				setEnabled(false);
				return;
			}
		}
		
		@Override
		public void run()
		{
			if (!isEnabled()) return;
			for (int i = 0; i < m_spIDs.size(); i++)
			{
				String id = m_spIDs.get(i);
				// Opens one maintenance tab per collected ID, passing the ID and the label "AdHoc
				// <id>" for both text arguments.
				MaintenanceView.showMaintenanceTab(
					id,
					"AdHoc " + id, 
					"AdHoc " + id);
			}
		}
	}
	
	/**
	 * Disables the selected policies that are currently enabled and that the user may modify, and
	 * passes a post-action code to the provider.
	 */
	private class DisableSPAction extends Action
	{
		private int m_overridePostAction = 0;
		private AgentAdHocMaintenanceTableProvider m_tableProvider = null;
		private List<String> m_spIDs = new LinkedList<String>();
		
		public DisableSPAction(TableViewer tv, AgentAdHocMaintenanceTableProvider provider,
			int overridePostAction)
		{
			// The code suffix gives the three disable actions in one menu distinct ids.
			super("disableSP" + overridePostAction);
			
			m_tableProvider = provider;
			m_overridePostAction = overridePostAction;
			
			setId("disableSP" + overridePostAction);
			// Publish and drop codes get their own labels, while ACTION_NONE_INT and any other
			// code show plain "Disable".
			switch (m_overridePostAction)
			{
				case ServerPolicyTemplate.ACTION_PUBLISH_INT:
				{
					setText("Disable + Publish Indications");
				}
				break;
				case ServerPolicyTemplate.ACTION_DROP_INT:
				{
					setText("Disable + Drop Indications");
				}
				break;
				default:
				{
					setText("Disable");
				}
				break;
			}
			
			if (m_tableProvider == null || tv == null)
			{
				setEnabled(false);
				return;
			}
			
			IStructuredSelection ssel = (IStructuredSelection) tv.getSelection();
			if (ssel == null || ssel.isEmpty())
			{
				setEnabled(false);
				return;
			}
			
			for (Iterator<?> it = ssel.iterator(); it.hasNext();)
			{
				Object object = it.next();
				AgentOutagePolicy abr = (AgentOutagePolicy) object;
				// Status comes from the tab's provider. For example, with three rows selected, one
				// already disabled and one on an agent the user may not modify, only one ID is
				// kept and the action stays enabled. If none pass, the action is disabled.
				ServerPolicyStatus status = m_provider.getServerPolicyStatus(abr.getID());
				if (status != null && status.m_enabled == true)
				{
					if (Repository.getInstance().isPermittedAgentModify(abr.getAgentID()))
					{
						m_spIDs.add(abr.getID());
					}
				}
			}
			if (m_spIDs.size() == 0)
			{
				setEnabled(false);
				return;
			}
		}
		
		@Override
		public void run()
		{
			if (!isEnabled()) return;
			
			// The provider receives the filtered IDs together with the post-action code chosen
			// when the menu was built.
			m_tableProvider.disablePolicies(m_spIDs, m_overridePostAction);
		}
	}
	
	/**
	 * Unlike the disable actions, delete keeps every permitted row whatever its enabled status.
	 */
	private class DeleteSPAction extends Action
	{
		private List<String> m_spIDs = new LinkedList<String>();
		private List<String> m_agentIDs = new LinkedList<String>();
		
		public DeleteSPAction(TableViewer tv)
		{
			super("deleteSP");
			
			setId("deleteSP");
			setText("Delete");
			
			// Both the enabled and the disabled delete icon come from the workbench's shared
			// images, looked up through the active window.
			ISharedImages sharedImages = Activator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getWorkbench().getSharedImages();
			
			setImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_DELETE"));
			
			setDisabledImageDescriptor(sharedImages
				.getImageDescriptor("IMG_TOOL_DELETE_DISABLED"));
			
			if (tv == null)
			{
				setEnabled(false);
				return;
			}
			
			IStructuredSelection ssel = (IStructuredSelection) tv.getSelection();
			if (ssel == null || ssel.isEmpty())
			{
				setEnabled(false);
				return;
			}
			
			for (Iterator<?> it = ssel.iterator(); it.hasNext();)
			{
				Object object = it.next();
				AgentOutagePolicy abr = (AgentOutagePolicy) object;
				if (Repository.getInstance().isPermittedAgentModify(abr.getAgentID()))
				{
					m_spIDs.add(abr.getID());
					m_agentIDs.add(abr.getAgentID());
				}
			}
			if (m_spIDs == null || m_spIDs.isEmpty())
			{
				setEnabled(false);
				return;
			}
		}
		
		@Override
		public void run()
		{
			if (!isEnabled()) return;
			
			// Deletion goes through the tab's provider with the IDs of permitted rows only.
			m_provider.deletePolicy(m_spIDs);
		}
	}
	
	public void doubleClick(DoubleClickEvent event)
	{
		IStructuredSelection ssel = (IStructuredSelection) m_tableViewer.getSelection();
		if (!ssel.isEmpty())
		{
			ssel.size();
		}
	}
	
	@Override
	public void dispose()
	{
		// Runs for every tab, including those that never registered because of the rights check.
		Repository.getInstance().getCmdRouter().removeCmdListener("GET_SERVER_POLICIES_STATUS_AOP", this);
		super.dispose();
	}
	
	/**
	 * Header click handler. Clicking the current sort column toggles its direction, and clicking
	 * another column makes it the sort column in ascending order.
	 */
	SelectionListener m_sorter = new SelectionListener()
	{
		public void widgetSelected(SelectionEvent e)
		{
			TableColumn sortColumn = m_table.getSortColumn();
			TableColumn currentColumn = (TableColumn) e.widget;
			int dir = m_table.getSortDirection();
			// For example, Agent clicked once sorts up, clicked again sorts down, and ID clicked
			// next sorts up by ID.
			if (sortColumn == currentColumn)
			{
				dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
			}
			else
			{
				m_table.setSortColumn(currentColumn);
				dir = SWT.UP;
			}
			m_table.setSortDirection(dir);
			// Refreshing with label updates and no reveal makes the comparator re-sort using the
			// new column and direction.
			m_tableViewer.refresh(true, false);
		}
		
		public void widgetDefaultSelected(SelectionEvent e)
		{}
	};
	
	/**
	 * Exposes the viewer built in createTable, which is null until that method has run.
	 */
	public TableViewer getTableViewer()
	{
		return m_tableViewer;
	}
}
