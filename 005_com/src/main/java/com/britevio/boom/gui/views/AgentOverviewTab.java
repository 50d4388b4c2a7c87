/*
 * Shows the known agent cards in a virtual, sortable JFace table inside a tab of a CTabFolder,
 * with a status drop-down, two node-type checkboxes, a text filter composite, a refresh button, a
 * context menu and a counter footer beneath the table. The constructor builds the filter section,
 * the table and the counter section in that order, then registers the tab as refreshable with the
 * repository's event provider. Every filter lives in m_tableFilters under a key. Each change goes
 * through updateTable, which re-applies all filters and then updateCounters. m_displayType holds
 * the chosen status label, and getDisplayTypeMode and getDisplayTypeText map it to the indices 0–7
 * shared by m_filterList and the combo items.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStatusRefreshJob;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.utils.AgentOverview_FilterOnComposite;
import com.britevio.boom.gui.utils.AgentTableFilter;
import com.britevio.boom.gui.utils.AgentTableFilterOnExternal;
import com.britevio.boom.gui.utils.AgentTableFilterOnStatus;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.AddNewAgent;
import com.britevio.boom.gui.views.actions.AddVirtAgentAction;
import com.britevio.boom.gui.views.actions.ApproveAgentAction;
import com.britevio.boom.gui.views.actions.ClipboardAgents;
import com.britevio.boom.gui.views.actions.DeleteAgentAction;
import com.britevio.boom.gui.views.actions.EnableDisableHostAction;
import com.britevio.boom.gui.views.actions.ExportAgentOverviewAction;
import com.britevio.boom.gui.views.actions.FastAndRemoteActions;
import com.britevio.boom.gui.views.actions.OpenMessageBrowserAction;
import com.britevio.boom.gui.views.actions.RedeployAgentAction;
import com.britevio.boom.gui.views.actions.RestartAgentAction;
import com.britevio.boom.gui.views.actions.SelectAgentInTreeAction;
import com.britevio.boom.gui.views.actions.SetFirewallAction;
import com.britevio.boom.gui.views.actions.ShowAssignedPoliciesAction;
import com.britevio.boom.gui.views.actions.ShowRelatedHostInfosAction;
import com.britevio.boom.gui.views.actions.StartAdHocMaintenanceAction;
import com.britevio.boom.gui.views.actions.SyncAgentsAction;
import com.britevio.boom.gui.views.actions.TriggerInventoryAction;
import com.britevio.boom.gui.views.actions.UndeployFromAll;
import com.britevio.ctrl.sc.in.ScGetAgentCards;
import com.britevio.ctrl.sc.in.ScGetAgentVersions;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * 
 * This is the tab item of the Table view that fills the complete area below the
 * tab-bar.
 * 
 * Use for recognition:
 * 
 * setData( AGENT_OVERVIEW_TAB );
 * 
 */
public class AgentOverviewTab extends CTabItem implements SelectionListener,
		IDoubleClickListener, IRefreshable {

	/**
	 * Static handle to the most recently constructed tab. The constructor sets it, getInstance
	 * returns it, and refresh checks it before touching any widget.
	 */
	private static AgentOverviewTab m_tab = null;
	/**
	 * The parent folder; it is also the parent of the content composite, and it supplies the shell
	 * for context-menu actions.
	 */
	private CTabFolder m_folder = null;

	/**
	 * Widget helper that creates the drop-down, checkboxes, button and read-only counter text;
	 * widgetSelected tells those widgets apart by their data strings.
	 */
	private GUIDisplayElements m_gui = null;
	private Composite m_compInView = null;
	private Composite m_compTable = null;
	/**
	 * Footer composite that holds the counter text; its resize listener switches between the long
	 * and short footer.
	 */
	private Composite m_compCounter = null;
	private Button m_refresh_btn = null;
	private CCombo m_filter_combo = null;

	/**
	 * Created lazily by the first updateCounters call and recreated if disposed; null until then,
	 * which checkCounterSectionWidth tolerates.
	 */
	private Text m_counter_label = null;
	private Table m_table = null;
	private TableViewer m_tableViewer = null;
	/**
	 * One provider instance serves as content provider, label-provider source, sorter and
	 * comparer, and it holds the counters read by updateCounters.
	 */
	public AgentOverviewTableProvider m_agentOverviewTableProvider = null;

	/**
	 * The current status filter label, one of the SHOW_ constants; widgetSelected replaces it from
	 * the combo index.
	 */
	public String m_displayType = null;
	/**
	 * Whether the footer lists all counters or only Selected/Total/Online/Offline;
	 * checkCounterSectionWidth recomputes it.
	 */
	protected boolean m_displayLongFooter = true;
	// Width the long footer needs, measured while it is shown
	private int m_longFooterWidth = 700;

	// Use this Text for recognizing the control by Data-Attribute
	public static String AGENT_OVERVIEW_TAB = "AGENT_OVERVIEW_TAB";
	/**
	 * Key under which the constructor stores Boolean false in the tab's data.
	 */
	public static String DIRTY_STATUS = "dirty_Status";
	/**
	 * Key and value stored on the table viewer by createTable.
	 */
	public static String VIEWER_TYPE = "VIEWER_TYPE";
	public static String AGENT_OVERVIEW = "AGENT_OVERVIEW";

	/**
	 * Data string of the refresh button, which widgetSelected matches to run a refresh.
	 */
	public static String REFRESH_BTN = "REFRESH_BTN";
	/**
	 * The SHOW_ strings are both the bare combo labels and the values m_displayType takes;
	 * updateCounters writes them back into the combo with a " (n)" count appended.
	 */
	public static String SHOW_ALL = "All"; // default
	public static String SHOW_ONLINE = "Online";
	public static String SHOW_OFFLINE = "Offline";
	public static String SHOW_DISABLED = "Disabled";
	public static String SHOW_NOT_APPROVED = "Not Approved";
	public static String SHOW_FIREWALLED = "Firewalled";
	public static String SHOW_NOT_FIREWALLED = "Not Firewalled";

	public static String FILTER_COMBO = "FILTER_COMBO";

	public static String DISPLAY_NORMAL_NODES = "DISPLAY_NORMAL_NODES";
	public static String DISPLAY_EXTERNAL_NODES = "DISPLAY_EXTERNAL_NODES";

	public static String SHOW_MAINTENANCED = "Maintenanced";

	/**
	 * The array order defines the mode indices 0–7. getDisplayTypeMode, getDisplayTypeText and the
	 * setItem calls in updateCounters use the same order, so all four must change together.
	 */
	public static String[] m_filterList = new String[8];

	static {
		m_filterList[0] = SHOW_ALL;
		m_filterList[1] = SHOW_ONLINE;
		m_filterList[2] = SHOW_OFFLINE;
		m_filterList[3] = SHOW_DISABLED;
		// SHOW_MAINTENANCED is declared after the firewall labels but takes slot 4 here; the slot,
		// not the declaration order, is what counts.
		m_filterList[4] = SHOW_MAINTENANCED;
		m_filterList[5] = SHOW_NOT_APPROVED;
		m_filterList[6] = SHOW_FIREWALLED;
		m_filterList[7] = SHOW_NOT_FIREWALLED;
	}

	// Filters
	public Map<String, ViewerFilter> m_tableFilters = new HashMap<String, ViewerFilter>();
	
	/**
	 * Keys for the text filter and the status filter in m_tableFilters. The checkbox filters use
	 * DISPLAY_NORMAL_NODES and DISPLAY_EXTERNAL_NODES as their keys, so the calls in this class
	 * keep at most four filters.
	 */
	public static String FILTER_BY_NAME = " FILTER_BY_NAME";
	public static String FILTER_BY_STATUS = "FILTER_BY_STATUS";

	// Rightclick menu
	public static String ENABLE = "Enable Agent";
	/**
	 * Labels handed to EnableDisableHostAction and SetFirewallAction together with the matching
	 * card lists built in the context-menu listener.
	 */
	public static String DISABLE = "Disable Agent";
	public static String SET_FIREWALLED_OFF = "Set firewalled-OFF";
	public static String SET_FIREWALLED_ON = "Set firewalled-ON";
	
	/**
	 * Header text to column position and back, filled by createTable from the created columns.
	 * Being static, they are rebuilt by each new tab.
	 */
	public static HashMap<String, Integer> m_colIndices = null;
	public static HashMap<Integer, String> m_colNames = null;

	/**
	 * Preset pixel widths keyed by header text. createTable reads one entry per column and also
	 * uses it as the minimum width in the TableColumnLayout.
	 */
	public static HashMap<String, Integer> m_columnWidth = new HashMap<String, Integer>();
	static {
		m_columnWidth.put("Status", 28);
		m_columnWidth.put("Label", 230);
		m_columnWidth.put("OS", 110);
		m_columnWidth.put("Disabled", 23);
		m_columnWidth.put("Maintenanced", 28);
		m_columnWidth.put("Max Severity", 25);
		m_columnWidth.put("Version", 60);
		m_columnWidth.put("IP", 100);
		m_columnWidth.put("Port", 45);
		m_columnWidth.put("Transport", 45);
		m_columnWidth.put("Host", 140);
		m_columnWidth.put("Last Indication (Days)", 50);
		m_columnWidth.put("BOOM Server", 100);
		m_columnWidth.put("Agent ID", 200);
	}

	public AgentOverviewTab(CTabFolder parent) {
		// Index 0 inserts this tab as the first item of the folder.
		super(parent, SWT.NONE, 0);
		m_tab = this;
		m_folder = parent;
		setText("Agent Overview");
		setImage(BMUI.IMAGE_PC_OVERVIEW);
		// The one-argument setData sets the item's default data, the recognition marker described
		// in the class comment.
		setData(AGENT_OVERVIEW_TAB);
		setData(DIRTY_STATUS, Boolean.valueOf(false));
		// Must be set before createMainArea, because updateCounters, reached through
		// createCounterSection, passes it to getDisplayTypeMode, which cannot handle null.
		m_displayType = SHOW_ALL;
		createMainArea();
	}

	/**
	 * Returns the last tab constructed, or null if none has been built yet.
	 */
	public static AgentOverviewTab getInstance() {
		return m_tab;
	}

	public void createMainArea() {
		m_gui = new GUIDisplayElements();
		// The whole tab content is one composite, installed as the item's control at the end of
		// this method.
		m_compInView = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		m_compInView.setLayout(gl);
		m_compInView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		m_compInView.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				// Force the table to relayout, otherwise the alignment fails
				// on a first resize
				m_compTable.layout(true);
			}

			public void controlMoved(ControlEvent e) {
			}
		});

		// The order matters: createCounterSection calls updateCounters, which needs the combo from
		// createFilterSection and the viewer, table and provider from createTable.
		createFilterSection(m_compInView);
		createTable(m_compInView);
		createCounterSection(m_compInView);
		setControl(m_compInView);
		// Registers this tab as an IRefreshable with the repository's event provider; refresh is
		// the method that interface requires.
		Repository.getEventProvider().registerRefreshable(this, false);
	}

	public void createFilterSection(Composite parent) {
		// Four grid cells: the status group, the display group, the "Filter on" group and the
		// refresh button.
		Composite filter_comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		filter_comp.setLayout(gl);
		filter_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Group filterOnStatus_grp = new Group(filter_comp, SWT.NONE);
		filterOnStatus_grp.setText(" Filter on Status ");
		filterOnStatus_grp.setLayout(new GridLayout(2, false));
		filterOnStatus_grp
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		Label searchIcon = new Label(filterOnStatus_grp, SWT.NONE);
		searchIcon.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false));
		searchIcon.setImage(BMUI.IMAGE_FILTERED_14x14);

		// widgetSelected recognises this combo by its data FILTER_COMBO. Its items start as the
		// bare m_filterList labels until updateCounters rewrites them with counts.
		m_filter_combo = m_gui.addDropDown(filterOnStatus_grp, FILTER_COMBO,
				null, m_filterList, null, null, 1, 1, 0, 0, this);
		m_filter_combo.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, true));
		// Ten visible rows leave room for all eight filter entries without scrolling.
		m_filter_combo.setVisibleItemCount(10);

		Group displayNodes_grp = new Group(filter_comp, SWT.NONE);
		displayNodes_grp.setText(" Display ");
		displayNodes_grp.setLayout(new GridLayout(1, false));
		displayNodes_grp
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// Both checkboxes start checked, and no external-node filter exists until one is toggled.
		// widgetSelected then passes the checkbox state to filterTableOnExternal under the
		// checkbox's own name.
		m_gui.addCheckbox(displayNodes_grp, DISPLAY_NORMAL_NODES, "Agents",
				true, 1, 1, 0, this);
		m_gui.addCheckbox(displayNodes_grp, DISPLAY_EXTERNAL_NODES, "External",
				true, 1, 1, 0, this);

		Group filterOn_grp = new Group(filter_comp, SWT.NONE);
		filterOn_grp.setText(" Filter on ");
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		filterOn_grp.setLayout(gl);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// This group takes the spare horizontal space but keeps at least 120 px for the text
		// filter when the window shrinks.
		gd.minimumWidth = 120;
		filterOn_grp.setLayoutData(gd);
		AgentOverview_FilterOnComposite filterComp = new AgentOverview_FilterOnComposite(
				filterOn_grp, this);
		filterComp.setCompositeLayoutData(new GridData(
				SWT.FILL,
				SWT.CENTER, true, true));

		m_refresh_btn = m_gui.addButton(filter_comp, REFRESH_BTN, "Refresh ",
				true, 60, 20, 0, this);
		// The refresh button is tagged REFRESH_BTN and sits at the bottom of its grid cell.
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);
		((GridData) m_refresh_btn.getLayoutData()).verticalAlignment = SWT.BOTTOM;
	}

	public void createTable(Composite parent) {
		m_compTable = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compTable.setLayout(gl);
		m_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// MULTI allows the multi-row selections the context menu works on, and VIRTUAL lets SWT
		// create rows on demand.
		m_table = new Table(m_compTable, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER |
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		// create a virtual table
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		m_table.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 5;
		gd.heightHint = 50; // Shrinking window not possible if not set
		m_table.setLayoutData(gd);

		/**
		 * Tableviewer
		 */
		m_tableViewer = new TableViewer(m_table);
		// Marks this viewer as the agent-overview table for code that reads the viewer's data.
		m_tableViewer.setData(VIEWER_TYPE, AGENT_OVERVIEW);
		m_agentOverviewTableProvider = new AgentOverviewTableProvider();

		/** TABLE Header row */
		TableViewerColumn col0 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		// The Status column is the only one without a sortListener, so clicking its header does
		// not change the sort.
		col0.getColumn().setText("Status");
		// Every header text used here must have an entry in m_columnWidth. A missing key turns
		// into the string "null", and parseInt then throws.
		col0.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Status")));
		col0.setLabelProvider(m_agentOverviewTableProvider.labelProvider);

		TableViewerColumn col1 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col1.getColumn().setText("Label");
		col1.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Label")));
		col1.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		// The header text is what the provider receives as sort identifier, so renaming a header
		// changes that key. sortListener is an instance-field initializer, which runs before the
		// constructor body, so it is already set here.
		col1.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col2 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col2.getColumn().setText("OS");
		col2.getColumn()
				.setWidth(Integer.parseInt("" + m_columnWidth.get("OS")));
		col2.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col2.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col3 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col3.getColumn().setText("Disabled");
		col3.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Disabled")));
		col3.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col3.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col4 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col4.getColumn().setText("Maintenanced");
		col4.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Maintenanced")));
		col4.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col4.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col5 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col5.getColumn().setText("Max Severity");
		col5.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Max Severity")));
		col5.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col5.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col6 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col6.getColumn().setText("Version");
		col6.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Version")));
		col6.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col6.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col7 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col7.getColumn().setText("IP");
		col7.getColumn().setWidth(Integer.parseInt("" + m_columnWidth.get("IP")));
		col7.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col7.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col8 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col8.getColumn().setText("Port");
		col8.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Port")));
		col8.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col8.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col9 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
		col9.getColumn().setText("Transport");
		col9.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Transport")));
		col9.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col9.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col10 = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		col10.getColumn().setText("Host");
		col10.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Host")));
		col10.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col10.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col11 = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		col11.getColumn().setText("Last Indication (Days)");
		col11.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Last Indication (Days)")));
		col11.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col11.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col12 = new TableViewerColumn(m_tableViewer,
				SWT.LEFT);
		col12.getColumn().setText("BOOM Server");
		col12.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("BOOM Server")));
		col12.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col12.getColumn().addListener(SWT.Selection, sortListener);

		TableViewerColumn col13 = new TableViewerColumn(m_tableViewer,
				SWT.LEFT); 
		col13.getColumn().setText("Agent ID");
		col13.getColumn().setWidth(
				Integer.parseInt("" + m_columnWidth.get("Agent ID")));
		col13.setLabelProvider(m_agentOverviewTableProvider.labelProvider);
		col13.getColumn().addListener(SWT.Selection, sortListener);

		// Make last column resizeable...
		TableColumnLayout tableLayout = new TableColumnLayout();
		// The TableColumnLayout replaces the GridLayout set above, so the column data below
		// decides the column widths.
		m_compTable.setLayout(tableLayout);

		// Weight 0 with the preset width as minimum keeps the first 13 columns fixed, and Agent ID
		// with weight 100 takes the rest. Those 13 widths sum to 984 px, so a table about 1400 px
		// wide leaves Agent ID roughly 416 px.
		tableLayout.setColumnData(col0.getColumn(), new ColumnWeightData(0, col0.getColumn().getWidth()));
		tableLayout.setColumnData(col1.getColumn(), new ColumnWeightData(0, col1.getColumn().getWidth()));
		tableLayout.setColumnData(col2.getColumn(), new ColumnWeightData(0, col2.getColumn().getWidth()));
		tableLayout.setColumnData(col3.getColumn(), new ColumnWeightData(0, col3.getColumn().getWidth()));
		tableLayout.setColumnData(col4.getColumn(), new ColumnWeightData(0, col4.getColumn().getWidth()));
		tableLayout.setColumnData(col5.getColumn(), new ColumnWeightData(0, col5.getColumn().getWidth()));
		tableLayout.setColumnData(col6.getColumn(), new ColumnWeightData(0, col6.getColumn().getWidth()));
		tableLayout.setColumnData(col7.getColumn(), new ColumnWeightData(0, col7.getColumn().getWidth()));
		tableLayout.setColumnData(col8.getColumn(), new ColumnWeightData(0, col8.getColumn().getWidth()));
		tableLayout.setColumnData(col9.getColumn(), new ColumnWeightData(0, col9.getColumn().getWidth()));
		tableLayout.setColumnData(col10.getColumn(), new ColumnWeightData(0, col10.getColumn().getWidth()));
		tableLayout.setColumnData(col11.getColumn(), new ColumnWeightData(0, col11.getColumn().getWidth()));
		tableLayout.setColumnData(col12.getColumn(), new ColumnWeightData(0, col12.getColumn().getWidth()));
		tableLayout.setColumnData(col13.getColumn(), new ColumnWeightData(100, col13.getColumn().getWidth()));
		

		// Index i is the creation order of the columns, so "Label" maps to 1 and "Agent ID" to 13.
		m_colIndices = new HashMap<String, Integer>();
		m_colNames = new HashMap<Integer, String>();

		TableColumn [] cols = m_table.getColumns();
		for (int i = 0; i < cols.length; i++) {
			TableColumn col = cols[i];
			
			m_colIndices.put(col.getText(), Integer.valueOf(i));
			m_colNames.put(Integer.valueOf(i), col.getText());
		}		

		/** Default-sort */
		m_table.setSortColumn(m_table.getColumn(m_colIndices.get("Label")
				.intValue()));
		// Label ascending is the starting sort state that sortListener reads, so a first click on
		// Label toggles it to descending.
		m_table.setSortDirection(SWT.UP);

		m_tableViewer.setContentProvider(m_agentOverviewTableProvider);
		FancyToolTipSupport.enableFor(m_tableViewer, ToolTip.NO_RECREATE);

		// The provider sorts rows and also serves as the viewer's element comparer.
		m_tableViewer.setSorter(m_agentOverviewTableProvider);
		m_tableViewer.setComparer(m_agentOverviewTableProvider);

		// The provider supplies the input itself, through getElements with a null argument.
		m_tableViewer.setInput(m_agentOverviewTableProvider.getElements(null));
		m_tableViewer.addDoubleClickListener(this);

		// Each selection change recomputes the counters so that "Selected (n)" follows the
		// selection, then relays out the footer because the text length may change.
		m_tableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						updateCounters();
						m_compCounter.layout(true);
					}
				});

		m_table.setToolTipText("");

		// Built last, because the menu is attached to the viewer's control.
		createTable_CM();
	}

	// Listener called on single click at column-header.
	//
	public Listener sortListener = new Listener() {
		// A click on the current sort column flips the direction, and a click on any other column
		// makes it the sort column, ascending. For example, with Label UP, clicking Label gives
		// DOWN; clicking OS then gives OS UP.
		public void handleEvent(Event e) {
			// determine new sort column and direction
			if (e.type == SWT.Selection) {
				TableColumn sortColumn = m_tableViewer.getTable()
						.getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = m_tableViewer.getTable().getSortDirection();
				if (sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					m_tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}

				String sortIdentifier = currentColumn.getText();

				// pass sorting properties to the provider
				m_agentOverviewTableProvider.setSortingProps(sortIdentifier,
						dir);

				// update data displayed in table
				m_tableViewer.getTable().setSortDirection(dir);

				// The selection is saved before re-sorting and restored afterwards without
				// scrolling to it (reveal is false).
				ISelection sel = m_tableViewer.getSelection();
				// Apply to TableViewer
				if (m_tableViewer.getSorter() != m_agentOverviewTableProvider) {
					m_tableViewer.setSorter(m_agentOverviewTableProvider);
				} else {
					m_tableViewer.refresh(true, false);
				}
				m_tableViewer.setSelection(sel, false);
			}
		}
	};

	public void createTable_CM() {

		// Create Context-Menu in the table
		MenuManager menuMgr = new MenuManager("#PopupMenu");

		// Remove-all is off while the menu is registered with the site and is switched on right
		// after, at the next setRemoveAllWhenShown call.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
		m_tableViewer.getControl().setMenu(menu);
		// Extending context-menu
		IWorkbenchPartSite site = AgentCardView.getInstance().getSite();
		site.registerContextMenu(menuMgr, m_tableViewer);

		// With remove-all on, the menu is emptied before each opening, and the listener below
		// refills it from the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// The viewer's selection is treated as a StructuredSelection.
					StructuredSelection ssel = (StructuredSelection) m_tableViewer
							.getSelection();

					// The agentcard on top
					AgentCard firstSelectedAC = getFirstSelectedAgentCard();

					List<AgentCard> selectedACs = new ArrayList<AgentCard>();
					List<String> selectedAC_Ids = new ArrayList<String>();

					ArrayList<AgentCard> acDisabled = new ArrayList<AgentCard>();
					ArrayList<AgentCard> acEnabled = new ArrayList<AgentCard>();

					ArrayList<AgentCard> acFirewalledOn = new ArrayList<AgentCard>();
					ArrayList<AgentCard> acFirewalledOff = new ArrayList<AgentCard>();

					// Elements that are not AgentCards are ignored. External cards join
					// selectedACs but none of the enable or firewall lists. For example, an
					// internal disabled unfirewalled card, an internal enabled firewalled card and
					// an external card give one card in each of the four lists, so the menu shows
					// both the Enable and Disable entries and both firewall entries.
					Iterator<?> it = ssel.iterator();
					Object o = null;
					while (it.hasNext()) {
						o = it.next();
						if (o instanceof AgentCard) {
							AgentCard ac = (AgentCard) o;
							selectedACs.add(ac);
							selectedAC_Ids.add(ac.getAgentID());

							// Disabling/Firewalled-actions cannot be applied on
							// external nodes...
							if (!ac.isExternal()) {
								if (ac.isDisabled()) {
									acDisabled.add(ac);
								} else {
									acEnabled.add(ac);
								}

								if (ac.isFirewalled()) {
									acFirewalledOn.add(ac);
								} else {
									acFirewalledOff.add(ac);
								}
							}
						}
					}

					// ----------- Actions ---------------------
					manager.add(new RefreshTableAction());
					manager.add(new Separator());

					// Select-in-tree and related host info act on the top card only, so they stay
					// visible but disabled when more than one row is selected.
					if (firstSelectedAC != null) {
						SelectAgentInTreeAction selectAgent = new SelectAgentInTreeAction(
								firstSelectedAC.getAgentID());
						manager.add(selectAgent);
						if (ssel.size() > 1) {
							selectAgent.setEnabled(false);
						}
					}

					if (firstSelectedAC != null) {
						ShowRelatedHostInfosAction showRelGroups = new ShowRelatedHostInfosAction(
								m_tableViewer, firstSelectedAC,
								m_folder.getShell());
						manager.add(showRelGroups);
						if (ssel.size() > 1) {
							showRelGroups.setEnabled(false);
						}
					}
					// The remaining actions are added for any selection, including an empty one,
					// and receive the full selection.
					manager.add(new OpenMessageBrowserAction(selectedACs));
					manager.add(new Separator());

					manager.add(new ShowAssignedPoliciesAction(selectedACs));
					manager.add(new ApproveAgentAction(selectedACs));

					manager.add(new RedeployAgentAction(selectedACs));
					manager.add(new SyncAgentsAction(ssel));

					// An enable, disable or firewall entry is added only when its list holds at
					// least one internal card.
					if (acDisabled.size() > 0) {
						manager.add(new EnableDisableHostAction(acDisabled,
								ENABLE));
					}
					if (acEnabled.size() > 0) {
						manager.add(new EnableDisableHostAction(acEnabled,
								DISABLE));
					}

					manager.add(new UndeployFromAll(selectedAC_Ids));

					if (acFirewalledOn.size() > 0) {
						manager.add(new SetFirewallAction(acFirewalledOn,
								SET_FIREWALLED_OFF));
					}
					if (acFirewalledOff.size() > 0) {
						manager.add(new SetFirewallAction(acFirewalledOff,
								SET_FIREWALLED_ON));
					}

					manager.add(new Separator());

					// Two maintenance entries that differ only in their numeric argument.
					manager.add(new StartAdHocMaintenanceAction(selectedACs, 3));
					manager.add(new StartAdHocMaintenanceAction(selectedACs, 1));
					manager.add(new Separator());

					manager.add(new TriggerInventoryAction(selectedACs));

					// Encapsulate the actions for executing fast or remote
					// agent statuscall
					FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(
							manager, m_folder.getShell(), m_tableViewer);
					// The fast and remote status entries appear only when the helper finds
					// runnable agents in the selection, and addActions adds them to the manager
					// given to the helper.
					if (fastAndRemoteActions
							.selectionContainsRunnableAgents(ssel)) {
						fastAndRemoteActions.addActions();
					}

					manager.add(new Separator());
					manager.add(new AddNewAgent());
					manager.add(new AddVirtAgentAction());

					manager.add(new RestartAgentAction(selectedACs));
					manager.add(new DeleteAgentAction(m_tableViewer));

					// Clipboard
					manager.add(new Separator());
					manager.add(new ClipboardAgents("Copy as text", ssel));
					manager.add(new ExportAgentOverviewAction(m_tableViewer));

				} catch (java.lang.RuntimeException e) {
				}
			}
		});
	}


	//
	// Build counter-section beneath the table: "Selected (x) Total(y)
	// Online(z) Offline(w)"
	//
	public void createCounterSection(Composite parent) {
		// A one-column footer that holds the counter text created by updateCounters.
		m_compCounter = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_compCounter.setLayout(gl);
		m_compCounter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false));

		// Make statistics-counter adaptable (long/short)
		m_compCounter.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				// Saves the old mode so that the text is rebuilt only when the long/short decision
				// flips, not on every resize.
				boolean displayLongFooter = m_displayLongFooter;
				checkCounterSectionWidth();

				if (displayLongFooter != m_displayLongFooter) {
					updateCounters();
				}
			}

			public void controlMoved(ControlEvent e) {
			}
		});
		// The first call creates the counter text and writes counts into the combo items.
		updateCounters();
	}

	/**
	 * Decides whether the long counter footer fits into the available width.
	 * 
	 **/
	public void checkCounterSectionWidth() {

		// The parent of a CTabItem is its CTabFolder, so the folder's width is what decides the
		// footer mode.
		int CTabFolderWidth = this.getParent().getBounds().width;

		// 10 = scrollbar
		int widthAvailable = CTabFolderWidth - 10;

		// approximation of the necessary width if the label is not available
		int widthNeeded = m_longFooterWidth;
		// The label is measured only while it shows the long footer, as the short one is no
		// measure of it. If reading the label throws, for instance while m_counter_label is still
		// null, the last width (700 px at first) stays in effect.
		try {
			// 10 = magic number because function does return 10 px
			// less
			if (m_displayLongFooter)
				widthNeeded = m_longFooterWidth = m_counter_label.getClientArea().width + 10;
		} catch (Throwable e) {
			// Can be ignored. The counter label may not exist yet
			// while initializing the application.
		}

		// For example, a folder 800 px wide leaves 790 px. A long footer measured at 730 px still
		// fits, but a 700 px folder leaves 690 px and switches to the short footer. Because the
		// short text is never measured, widening the folder past 740 px restores the long one.
		m_displayLongFooter = true;
		if (widthAvailable < widthNeeded) {
			m_displayLongFooter = false;
		}
	}

	//
	// Update the filter combo entries and the counter label
	//
	public void updateCounters() {

		// Sum over respective agents
		m_agentOverviewTableProvider.recalculateCounters(m_agentOverviewTableProvider.getElements(null));

		// The row count after the viewer's filters, against the provider's total. For example, 120
		// agents with 30 shown gives "Total (120/30)".
		int filtered = m_tableViewer.getTable().getItemCount();
		int total = m_agentOverviewTableProvider.getNumberOfAgents();

		int disabled = m_agentOverviewTableProvider.getNumberOfDisabled();
		int online = m_agentOverviewTableProvider.getNumberOfOnline();
		int offline = m_agentOverviewTableProvider.getNumberOfOffline();
		int notApproved = m_agentOverviewTableProvider.getNumberOfNotApproved();
		int firewalled = m_agentOverviewTableProvider.getNumberOfFirewalled();

		int normal = m_agentOverviewTableProvider.getNumberOfNormalNodes();
		int external = m_agentOverviewTableProvider.getNumberOfExternalNodes();

		// Selected rows
		int selected = m_table.getSelectionCount();
		int maintenanced = m_agentOverviewTableProvider.getNumberMaintenanceHosts();
		
		// The combo items are rewritten in m_filterList order. "Not Firewalled" is derived as
		// total minus firewalled, not read from the provider.
		m_filter_combo.setItem(0, SHOW_ALL + " (" + total + ")");
		m_filter_combo.setItem(1, SHOW_ONLINE + " (" + online + ")");
		m_filter_combo.setItem(2, SHOW_OFFLINE + " (" + offline + ")");
		m_filter_combo.setItem(3, SHOW_DISABLED + " (" + disabled + ")");
		m_filter_combo.setItem(4, SHOW_MAINTENANCED + " (" + maintenanced + ")");
		m_filter_combo.setItem(5, SHOW_NOT_APPROVED + " (" + notApproved + ")");
		m_filter_combo.setItem(6, SHOW_FIREWALLED + " (" + firewalled + ")");
		m_filter_combo.setItem(7, SHOW_NOT_FIREWALLED + " (" + 
				(total - firewalled) + ")");
		
		// Adjust displayed item in drop down accordingly
		int selIndex = getDisplayTypeMode(m_displayType);
		String currentlyDisplayedText = m_filter_combo.getText();
		String textInDropDownList = m_filter_combo.getItem(selIndex);

		if(!currentlyDisplayedText.equals(textInDropDownList)){			
			m_filter_combo.setText(textInDropDownList);
		}

		// Recalc total if some agents where filtered
		StringBuffer sb = new StringBuffer();
		sb.append("Selected (").append(selected);
		sb.append(") Total (").append(total);
		// The filtered count is appended only when filters hide rows. When nothing is hidden, only
		// the total is shown.
		if (filtered < total) {
			sb.append("/").append(filtered);
		}
		sb.append(")   Online (").append(online).append(")   Offline (").append(offline);

		// The long footer adds the remaining counters; checkCounterSectionWidth decides which
		// footer is used.
		if (m_displayLongFooter) {
			sb.append(")   Disabled (").append(disabled);
			sb.append(")   Maintenanced (").append(maintenanced);
			sb.append(")   NOT Approved (").append(notApproved);
			sb.append(")   Firewalled (").append(firewalled);
			sb.append(")   Normal (").append(normal);
			sb.append(")   External (").append(external).append(")");
		}

		// Created on first use, or again after disposal, inside the footer composite.
		if (m_counter_label == null || m_counter_label.isDisposed()) {
			m_counter_label = m_gui.addTextReadOnlyNoBorder(m_compCounter,
					null, sb.toString(), 1, 1, 0, 0, null);
		}

		m_counter_label.setText(sb.toString());
		// Packing sizes the text to its content, which checkCounterSectionWidth later measures as
		// the long footer width.
		m_counter_label.pack();
	}

	/**
	 * Replaces any filter stored under the same name. A filter is installed for both checkbox
	 * states, and the display flag tells it what to keep.
	 */
	public void filterTableOnExternal(String filterName, boolean display) {
		m_tableFilters.remove(filterName);
		AgentTableFilterOnExternal filter = new AgentTableFilterOnExternal(
				filterName, display);
		m_tableFilters.put(filterName, filter);
		updateTable();
	}

	/**
	 * SHOW_ALL leaves no status filter. Any other label installs a filter with its mode index, for
	 * example "Offline" with mode 2.
	 */
	public void filterTableByStatus() {
		
		// Remove possible other filter
		m_tableFilters.remove(FILTER_BY_STATUS);

		if (!m_displayType.equals(SHOW_ALL)) {
			AgentTableFilterOnStatus filterOnType = new AgentTableFilterOnStatus(
					getDisplayTypeMode(m_displayType));
			m_tableFilters.put(FILTER_BY_STATUS, filterOnType);
		}
		updateTable();
	}

	/**
	 * Null or empty text removes the text filter. Otherwise one filter carries the text and all
	 * five field flags.
	 */
	public void filterTable(String filterText,
			boolean byName, boolean byIP, boolean byHost, boolean byAgentID, boolean byBOOMSever) {

		// Clear old filter
		m_tableFilters.remove(FILTER_BY_NAME);

		if (filterText == null || filterText.length() == 0) {
			// do not set any filter
		} else {
			AgentTableFilter filterOnName = new AgentTableFilter(filterText,
					byName, byIP, byHost, byAgentID, byBOOMSever);
			m_tableFilters.put(FILTER_BY_NAME, filterOnName);
		}
		updateTable();
	}

	public void updateTable() {
		// The viewer shows a row only if every installed filter selects it. The HashMap gives no
		// order, which does not change the result.
		if (m_tableFilters.size() == 0) {
			m_tableViewer.resetFilters();
		} else {			
			// collect the filters
			ViewerFilter[] filters = m_tableFilters.values().toArray(new ViewerFilter[0]);
			m_tableViewer.resetFilters();
			m_tableViewer.setFilters(filters);
		}
		// Counters follow each filter change, so the "Total (x/y)" part matches the visible rows.
		updateCounters();
	}

	// GUI-specific method for updating the filter-combo by using
	// currently displayed ones..
	public int getDisplayTypeMode(String displayType) {
		// Any text not matched maps to 0 (All). The argument must not be null, since contains is
		// called on it.
		int mode = 0; // default
		if(displayType.contains("("))	{
			// For example, "Offline (12)" splits at "(", giving "Offline " and then "Offline",
			// which maps to mode 2.
			String [] arr = displayType.split("\\(");
			displayType = arr[0].trim();
		}
		
		if (displayType.equals(SHOW_ALL)) {
			mode = 0;
		} else if (displayType.equals(SHOW_ONLINE)) {
			mode = 1;
		} else if (displayType.equals(SHOW_OFFLINE)) {
			mode = 2;
		} else if (displayType.equals(SHOW_DISABLED)) {
			mode = 3;
		} else if (displayType.equals(SHOW_MAINTENANCED)) {
			mode = 4;
		} else if (displayType.equals(SHOW_NOT_APPROVED)) {
			mode = 5;
		} else if (displayType.equals(SHOW_FIREWALLED)) {
			mode = 6;
		} else if (displayType.equals(SHOW_NOT_FIREWALLED)) {
			mode = 7;
		}
		return mode;
	}

	/**
	 * The inverse of getDisplayTypeMode. An index outside 0–7, such as the -1 a combo reports with
	 * no selection, yields SHOW_ALL.
	 */
	public String getDisplayTypeText(int mode) {
		String type = SHOW_ALL;
		switch (mode) {
		case 0:
			type = SHOW_ALL;
			break;
		case 1:
			type = SHOW_ONLINE;
			break;
		case 2:
			type = SHOW_OFFLINE;
			break;
		case 3:
			type = SHOW_DISABLED;
			break;
		case 4:
			type = SHOW_MAINTENANCED;
			break;
		case 5:
			type = SHOW_NOT_APPROVED;
			break;
		case 6:
			type = SHOW_FIREWALLED;
			break;
		case 7:
			type = SHOW_NOT_FIREWALLED;
			break;
		}
		return type;
	}	
	
	public TableViewer getTableViewer() {
		return m_tableViewer;
	}

	/**
	 * Context-menu and button refresh. It is disabled when getRights(UserRight.RIGHT_POLICIES) is below 3.
	 */
	private class RefreshTableAction extends Action {
		/**
		 * Enablement is decided once at construction. A new instance is built for each menu
		 * opening and each button click, so the rights are read again each time.
		 */
		public RefreshTableAction() {
			super("refreshtable");
			this.setId("refreshtable");
			setText("Refresh");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);

			// check right
			Repository rep = Repository.getInstance();
			int rights = rep.getRights(UserRight.RIGHT_POLICIES);
			if (rights < UserRight.OWNER) {
				setEnabled(false);
			}
		}

		/**
		 * Schedules a UI job that redraws the table, then jobs that fetch agent cards and agent
		 * versions, each with the repository as post-processor. It then schedules a status refresh
		 * over the cards the repository holds at this moment.
		 */
		public void run() {
			// reset table to get fresh data
			Repository.getUIJobManager().schedule(new UIJob("AgentOverviewRefresh") {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					refresh();
					return null;
				}
			});

			ScGetAgentCards scga = new ScGetAgentCards(Repository.getInstance(), AgentCard.class);
			scga.addCmdPostProcess(Repository.getInstance());
			Repository.getJobManager().schedule(scga);

			ScGetAgentVersions sc = new ScGetAgentVersions(Repository.getInstance());
			sc.addCmdPostProcess(Repository.getInstance());
			Repository.getJobManager().schedule(sc);

			// also refresh messages
			EventStatusRefreshJob errj = new EventStatusRefreshJob(Repository
					.getInstance().getAgentCards());
			JobManager.getInstance().schedule(errj);
		}
	}

	/**
	 * 
	 * Gets top-element. Can be used on single-select only.
	 */
	public AgentCard getFirstSelectedAgentCard() {
		// Returns null on an empty selection. With several rows selected, it returns the first
		// element of the selection and casts it to AgentCard.
		AgentCard selAC = null;
		StructuredSelection ssel = (StructuredSelection) m_tableViewer
				.getSelection();
		if (!ssel.isEmpty()) {
			selAC = (AgentCard) ssel.getFirstElement();
		}
		return selAC;
	}

	/**
	 * Gets all selected agentcards
	 * 
	 */
	public List<AgentCard> getSelectedAgentCards() {
		// Returns an empty list, never null, when nothing is selected; non-AgentCard elements are
		// skipped.
		List<AgentCard> selAgentCards = new ArrayList<AgentCard>();
		StructuredSelection ssel = (StructuredSelection) m_tableViewer
				.getSelection();
		if (ssel.isEmpty())
			return selAgentCards;

		Iterator<?> it = ssel.iterator();
		Object o = null;
		while (it.hasNext()) {
			o = it.next();
			if (o instanceof AgentCard) {
				AgentCard ac = (AgentCard) o;
				selAgentCards.add(ac);
			}
		}
		return selAgentCards;
	}

	@Override
	public void dispose() {
		// Called if the tab is closed
		super.dispose();
	}

	// -----------------------------
	// from IRefreshable
	// -----------------------------
	public void refresh() {
		// The guard checks the static instance, not this object, and skips work while the tab is
		// not showing. Refreshing the viewer first and recounting last keeps the counters in line
		// with the refreshed rows.
		try {
			// Only refresh while the tab is alive and visible
			if (m_tab == null || m_tab.isDisposed() || !m_tab.isShowing())
				return;
			m_tableViewer.refresh();
			m_compTable.layout(true);
			m_compCounter.layout(true);
			updateCounters();
		} catch (Throwable e) {
			// ignore, can be SWTExceptions if widgets are disposed
		}
	}

	// -----------------------------
	// from SelectionListener
	// -----------------------------
	public void widgetDefaultSelected(SelectionEvent e) {
		// no doubleclick support
	}

	/**
	 * Buttons are dispatched by the string in their data, so each button passed here needs a
	 * non-null data string.
	 */
	public void widgetSelected(SelectionEvent e) {
		// called for button and combo widgets
		Object obj = e.getSource();
		if (obj instanceof Button) {
			Button b = (Button) obj;
			String name = (String) b.getData();

			if (name.equals(REFRESH_BTN)) {
				// action refresh
				RefreshTableAction action = new RefreshTableAction();
				// The refresh button runs a fresh action directly, the same one the context menu
				// offers.
				action.run();
			} else if (name.equals(DISPLAY_NORMAL_NODES)) {
				filterTableOnExternal(DISPLAY_NORMAL_NODES, b.getSelection());
			} else if (name.equals(DISPLAY_EXTERNAL_NODES)) {
				filterTableOnExternal(DISPLAY_EXTERNAL_NODES, b.getSelection());
			}
		} else if (obj instanceof CCombo) {
			CCombo combo = (CCombo) obj;
			String name = (String) combo.getData();
			if (name.equals(FILTER_COMBO)) {
				// The selection index is turned into the label through getDisplayTypeText, then
				// the status filter is rebuilt and focus goes back to the table.
				int selIndex = combo.getSelectionIndex();
				m_displayType = getDisplayTypeText(selIndex);
				filterTableByStatus();
				m_tableViewer.getTable().setFocus();
			}
		}
	}

	public void doubleClick(DoubleClickEvent event) {		
		// A double-click shows the assigned policies for all selected cards, not only the clicked
		// row.
		ShowAssignedPoliciesAction sa = new ShowAssignedPoliciesAction(getSelectedAgentCards());
		sa.run();
	}

}
