/*
 * Builds a tab that lists scheduled maintenance policies in a filterable, reorderable table and
 * lets the user open, create, enable, disable and delete them according to their outage-policy
 * rights. The constructor lays out the filters, table and buttons, and createTable wires one
 * AgentMaintenanceTableProvider as content provider, as label provider of every column and as the
 * source of per-policy status, so nearly every action reads or changes state through m_provider.
 * Button clicks arrive in widgetSelected, which dispatches on the button's data string and then
 * calls checkButtons to work out enablement again. The context menu is rebuilt from the current
 * selection each time it opens. While registered, any command delivered for
 * GET_SERVER_POLICIES_STATUS reloads the provider, and dispose unregisters it.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ICommandListener;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.FancyToolTipSupport;
import com.britevio.boom.gui.views.MaintenanceView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.OutagePolicy;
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
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

/**
 * Acts as selection listener for its own buttons and radio buttons, as double-click listener for
 * the table viewer and as command listener for status updates, so one object handles all three
 * event kinds.
 */
public class ScheduledMaintenanceOverviewTab extends AbstractMaintenanceOverviewTab implements SelectionListener,
        IDoubleClickListener , ICommandListener {
    /**
     * Ids of the three status radio buttons; widgetSelected matches the clicked button's data
     * against them to decide which StatusViewFilter, if any, to install.
     */
    public static final String SHOWDISABLED = "SHOWDISABLED";
    public static final String SHOWENABLED = "SHOWENABLED";
    public static final String SHOWALL = "SHOWALL";

    // tool bar button ids/images
    private static String REFRESH_BTN = "REFRESH_BTN";

    /**
     * Marker stored on the table viewer under the VIEWER_TYPE key; doubleClick opens policies only
     * when the viewer carries VIEWER_TYPE_OVERVIEW.
     */
    public static String VIEWER_TYPE_OVERVIEW = "OVERVIEW";
    public static String VIEWER_TYPE_NONE = "NONE";
    public static String VIEWER_TYPE = "VIEWER_TYPE";

    /**
     * Ids handed to m_gui.addButton for the order and footer buttons and compared in
     * widgetSelected; BUTTON_TOP and BUTTON_BOTTOM also serve as those buttons' captions.
     */
    public static String BUTTON_SAVE_ORDER = "save";
    public static String BUTTON_UNDO_ORDER = "undo";
    public static String BUTTON_UP = "Up";
    public static String BUTTON_DOWN = "Down";
    public static String BUTTON_TOP = "Top";
    public static String BUTTON_BOTTOM = "Bottom";
    public static String BUTTON_CREATE = "create";
    public static String BUTTON_COPY = "copy";
    public static String BUTTON_DELETE = "delete";
    /**
     * Holds this tab so the inner action classes and the anonymous menu listener can pass it on,
     * since a bare this inside them denotes the inner object.
     */
    private ScheduledMaintenanceOverviewTab m_overviewTab = null;
    // members
    private CTabFolder m_folder = null;
    private Composite m_compositeInView = null;
    private Composite m_compMain = null;
    private Composite m_compTable = null;
    private GUIDisplayElements m_gui = null;
    private Composite m_sc = null;
    private Table m_table = null;
    private TableViewer m_tableViewer = null;
    // buttons
    private Button m_refresh_btn = null;
    /**
     * Public fields whose enabled state checkButtons recomputes after each button event in
     * widgetSelected and after each table selection change.
     */
    public Button m_save_Button = null;
    public Button m_undo_Button =null;
    public Button m_up_Button =null;
    public Button m_down_Button =null;
    public Button m_top_Button=null;
    public Button m_bottom_Button=null;
    public Button m_add_btn =null;
    public Button m_copy_Button = null;
    public Button m_del_btn = null;

    /**
     * Map column header text to column creation index and back. They are static, so each tab
     * instance that runs createTable replaces the maps that all instances share.
     */
    public static HashMap<String,Integer> m_colIndices = null;
    public static HashMap<Integer,String> m_colNames = null;
    /**
     * Initial pixel width for each column, keyed by header text. createTable looks each width up
     * by its header string, so a new column needs an entry here; without one the lookup yields
     * null, the string "null" reaches Integer.parseInt and it throws NumberFormatException.
     */
    public static HashMap<String,Integer> m_columnWidth = new HashMap<String, Integer>();
    static {
      m_columnWidth.put("ID", 36);
      m_columnWidth.put("Name", 80);
      m_columnWidth.put("Enabled", 20);
      m_columnWidth.put("Enabled by", 80);
      m_columnWidth.put("Disabled by", 80);
      m_columnWidth.put("Active", 20);
      m_columnWidth.put("Action", 50);
      m_columnWidth.put("PostAction", 50);
      m_columnWidth.put("Filters", 200);
      m_columnWidth.put("Start Time", 80);
      m_columnWidth.put("Interval", 40);
      m_columnWidth.put("Expected End", 40);
      m_columnWidth.put("End Time", 80);
      m_columnWidth.put("Enabled Time", 80);      
      m_columnWidth.put("Schedule", 200);
      m_columnWidth.put("Description", 100); 
    }
    /**
     * Shared model of the tab: content provider, label provider of all sixteen columns, source of
     * ServerPolicyStatus by policy id and holder of the pending row order.
     */
    public AgentMaintenanceTableProvider m_provider =null;
    /**
     * Server this tab is bound to. It stays empty when the constructor gets null or an empty name,
     * and it is passed to the provider and to the maintenance editor tabs.
     */
    public String m_server = "";

    public ScheduledMaintenanceOverviewTab(CTabFolder parent, int style, String serverName) {
        super(parent, style);
        m_overviewTab = this;

        m_folder = parent;

        // set title, image, tab id
        String tabID = "OVERVIEW";
        if (serverName == null || serverName.length()==0) {
            setText("Overview"); //$NON-NLS-1$
        }
        else {
            // Must be set before createMainArea, because createTable hands m_server to the
            // provider's constructor.
            m_server = serverName;
            setText("Overview" + "@@" + serverName);
            tabID = "OVERVIEW"+"@@"+serverName; //$NON-NLS-1$
        }
        setImage(BMUI.IMAGE_OUTAGE);
        setData("TABID", tabID);

        // create the main area
        createMainArea();

        // Only users whose outage-policy rights are above DISABLED receive status-command
        // callbacks; dispose removes the listener in either case.
        if(Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES)>UserRight.DISABLED)
          Repository.getInstance().getCmdRouter().addCmdListener("GET_SERVER_POLICIES_STATUS",this);

    }

    /**
     * Ignores the command name and payload and reloads the whole table from the provider.
     */
    public void onCommand(String command, String data) {
      m_provider.reloadData();

    }

    /**
     * Builds a three-column grid. The first row holds the status filter, the name filter and the
     * refresh button; the second holds the table, spanning two columns, beside the order buttons;
     * the last holds the add/delete footer, spanning two columns. GridLayout fills cells in the
     * order children are created, so the calls below must keep this sequence.
     */
    public void createMainArea() {
        // create GUIDisplayElements class
        m_gui = new GUIDisplayElements();

        // composite in view
        m_compositeInView = new Composite(m_folder, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_compositeInView.setLayout(gl);

        m_sc = new Composite(m_compositeInView,SWT.NONE);
        m_sc.setLayout(gl);
        m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        m_compMain = new Composite(m_sc, SWT.BORDER);
        gl = new GridLayout(3, false);
        gl.verticalSpacing = 0;
        m_compMain.setLayout(gl);
        m_compMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Group for "Filter on Status"
        Group filterGroupOnStatus = new Group(m_compMain, SWT.NONE);
        filterGroupOnStatus.setText("Filter on Status");
        filterGroupOnStatus.setLayout(new GridLayout(3, false));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.minimumWidth = 100;
        filterGroupOnStatus.setLayoutData(gd);

        // Radio buttons in one group exclude each other; All starts selected, which matches having
        // no StatusViewFilter installed at first.
        Button showAll = m_gui.addRadioButton(filterGroupOnStatus, SHOWALL,
                "All", true, 1, 1, 0, 0, this);

        showAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
        Button showEnabled = m_gui.addRadioButton(filterGroupOnStatus, SHOWENABLED, "Enabled", false, 1, 1, 0, 0,
                this);

        showEnabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
        Button showDisabled = m_gui.addRadioButton(filterGroupOnStatus, SHOWDISABLED, "Disabled", false, 1, 1, 0, 0,
                this);

        showDisabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
        // Group for "Filter on Name"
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
        filterComp.setCompositeLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        // composite for buttons
        Composite compBtn_refresh = new Composite(m_compMain, SWT.NONE);
        compBtn_refresh.setLayout(new GridLayout(1, false));
        compBtn_refresh.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        m_refresh_btn = m_gui.addButton(compBtn_refresh, REFRESH_BTN, "Refresh ", true, 35, 20,
                0, this);
        m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);
        ((GridData) m_refresh_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
        ((GridData) m_refresh_btn.getLayoutData()).verticalAlignment = SWT.CENTER;
        ((GridData) m_refresh_btn.getLayoutData()).grabExcessHorizontalSpace = true;
        ((GridData) m_refresh_btn.getLayoutData()).verticalIndent = 7;


        // main composite for tables
        m_compTable = new Composite(m_compMain, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_compTable.setLayout(gl);
        // Spans two columns so that the order-button column created next lands in the third cell
        // of the same row.
        m_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // create table
        createTable();

          // right composite (buttons) for table
        Composite compBtn_right = new Composite(m_compMain, SWT.NONE);
        gl = new GridLayout(1, true);
        gl.verticalSpacing = 3;
        compBtn_right.setLayout(gl);
        GridData gdB = new GridData(SWT.FILL, SWT.FILL, false, true);

        compBtn_right.setLayoutData(gdB);
        // Separator
        new Label(compBtn_right,SWT.NONE);
        //Top Button
        m_top_Button = m_gui.addButton(compBtn_right, BUTTON_TOP, BUTTON_TOP, false, 35, 20, 1,this);
        m_top_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        //Up Button
        m_up_Button = m_gui.addButton(compBtn_right, BUTTON_UP, " Up ", false, 35, 20, 1,this);
        m_up_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        m_down_Button = m_gui.addButton(compBtn_right, BUTTON_DOWN, " Down ", false, 35, 20, 1,this);
        m_down_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        m_bottom_Button = m_gui.addButton(compBtn_right, BUTTON_BOTTOM, BUTTON_BOTTOM, false, 35, 20, 1,this);
        m_bottom_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        // Separator
        new Label(compBtn_right,SWT.NONE);
        // Undo Order Button
        m_undo_Button = m_gui.addButton(compBtn_right, BUTTON_UNDO_ORDER, "Undo Order", false, 35, 20, 1,this);
        m_undo_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        //Save Order Button
        m_save_Button = m_gui.addButton(compBtn_right, BUTTON_SAVE_ORDER, "Save Order", false, 35, 20, 1,this);
        m_save_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

        // Resolved through the active workbench window, so a workbench window must be active when
        // the tab is built.
        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
               getWorkbench().getSharedImages();

        Composite compBtn_footer = new Composite(m_compMain, SWT.NONE);
        gl = new GridLayout(3, true);
        gl.marginWidth=0;
        compBtn_footer.setLayout(gl);
        // Left-aligned and spanning two columns so that the footer sits under the table.
        compBtn_footer.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
        m_add_btn = m_gui.addButton(compBtn_footer, BUTTON_CREATE , "Add Maintenance", !isReadOnly(), 35, 20,
                0, this);
        m_add_btn.setImage(sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
        m_del_btn = m_gui.addButton(compBtn_footer, BUTTON_DELETE, "Delete Maintenance", false, 35, 20, 0,this);
        m_del_btn.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
        // set read only message
        if (isReadOnly()) {
            // Read-only users also get a bold notice in the footer's next cell.
            Text readOnly = m_gui.addTextReadOnlyNoBorder(compBtn_footer, null, "Read Only!", 1, 1, 0, 0, null);
            ((GridData) readOnly.getLayoutData()).horizontalAlignment = SWT.FILL;
            readOnly.setFont(BMUI.font_arial8_bold);
            readOnly.setForeground(BMUI.color_critical);
        }

        // Makes the outer composite the content shown by this tab.
        setControl(m_compositeInView);
    }

    /**
     * check rights
     *
     * @return true if no modifying is allowed
     */
    public boolean isReadOnly() {

        // Any rights value below OWNER counts as read-only; the same threshold gates the create,
        // enable, disable and delete actions.
        int rights = Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES);

        // i.e. no modifying allowed
        if (rights <UserRight.OWNER) {
            return true;
        }

        return false;
    }

    /**
     * create table
     */
    protected void createTable() {

        // one table
        // create table columns
        m_table = new Table(m_compTable,  SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        // MULTI lets several rows be selected for enable, disable, delete and open, while the
        // order buttons act only on the first selected index.
        m_table.setHeaderVisible(true);
        m_table.setLinesVisible(true);
        GridLayout gl = new GridLayout();
        gl.verticalSpacing=0;
        m_table.setLayout(gl);
        GridData gd;
        {
            // The 50-pixel height hint keeps the preferred height small; the fill and grab flags
            // then stretch the table over the space available.
            gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            gd.verticalIndent=5;
            gd.heightHint=50;
        }
        m_table.setLayoutData(gd);
        m_tableViewer = new TableViewer(m_table);
        // Tagged so that doubleClick recognises this viewer as the overview table.
        m_tableViewer.setData(VIEWER_TYPE, VIEWER_TYPE_OVERVIEW);
        // Permanent filter that hides policies whose status access is at or below
        // ACCESS_INVISIBLE. A policy with no status yet, or an element that is not a
        // ServerPolicyTemplate, stays visible. The filter survives the status radio buttons,
        // because only StatusViewFilter instances are removed there.
        m_tableViewer.addFilter( new ViewerFilter()
        {
           public boolean select(  Viewer viewer,
                   Object parentElement,
                   Object element )
           {
              if (element instanceof ServerPolicyTemplate )
              {
                 ServerPolicyTemplate spt = (ServerPolicyTemplate) element;
                 String id = spt.getID();
                 // m_provider is assigned after this filter is added. That works because select
                 // only runs once the viewer has input, and the input is set after m_provider
                 // exists.
                 ServerPolicyStatus st = m_provider.getServerPolicyStatus(id);
                 if(st != null && st.m_access <= ServerPolicyStatus.ACCESS_INVISIBLE)
                   return false;
              }
              return true;
           }
        } );

        // Created after the filter but before the columns, since each column needs it as its label
        // provider.
        m_provider = new AgentMaintenanceTableProvider( m_tableViewer, this, m_server);
        // Column creation order fixes the model indices 0 to 15 that m_colIndices and
        // setColumnOrder below rely on.
        TableViewerColumn col0 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col0.getColumn().setText( "ID");
        col0.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("ID")));
        col0.setLabelProvider(m_provider);

        TableViewerColumn col1 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col1.getColumn().setText( "Name");
        col1.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("Name")));
        col1.setLabelProvider(m_provider);

        TableViewerColumn col2 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col2.getColumn().setText("Enabled");
        col2.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("Enabled")) );
        col2.setLabelProvider(m_provider);

        TableViewerColumn col3 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col3.getColumn().setText( "Enabled by");
        col3.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("Enabled by")));
        col3.setLabelProvider(m_provider);

        TableViewerColumn col4 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col4.getColumn().setText( "Disabled by");
        col4.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("Disabled by")));
        col4.setLabelProvider(m_provider);

        TableViewerColumn col5 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col5.getColumn().setText( "Active");
        col5.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("Active")));
        col5.setLabelProvider(m_provider);

        TableViewerColumn col6 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col6.getColumn().setText( "Action");
        col6.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("Action")));
        col6.setLabelProvider(m_provider);

        TableViewerColumn col7 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col7.getColumn().setText( "PostAction");
        col7.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("PostAction")));
        col7.setLabelProvider(m_provider);

        TableViewerColumn col8 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col8.getColumn().setText( "Start Time");
        col8.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Start Time")));
        col8.setLabelProvider(m_provider);

        TableViewerColumn col9 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col9.getColumn().setText( "Interval");
        col9.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Interval")));
        col9.setLabelProvider(m_provider);

        TableViewerColumn col10 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col10.getColumn().setText( "Expected End");
        col10.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Expected End")));
        col10.setLabelProvider(m_provider);

        TableViewerColumn col11 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col11.getColumn().setText( "End Time");
        col11.getColumn().setWidth(Integer.parseInt(""+m_columnWidth.get("End Time")));
        col11.setLabelProvider(m_provider);

        TableViewerColumn col12 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col12.getColumn().setText("Schedule");
        col12.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Schedule")));
        col12.setLabelProvider(m_provider);
        
        TableViewerColumn col13 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col13.getColumn().setText("Description");
        col13.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Description")));
        col13.setLabelProvider(m_provider);
        
        TableViewerColumn col14 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col14.getColumn().setText("Filters");
        col14.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Filters")));
        col14.setLabelProvider(m_provider);
        
        TableViewerColumn col15 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
        col15.getColumn().setText("Enabled Time");
        col15.getColumn().setWidth( Integer.parseInt(""+m_columnWidth.get("Enabled Time")));
        col15.setLabelProvider(m_provider);
        
        
        // Rebuilt from the live columns so that the maps follow creation order; for example, "ID"
        // maps to 0, "Filters" to 14 and "Enabled Time" to 15.
        m_colIndices = new HashMap<String, Integer>();// a map of column names to their index
        m_colNames = new HashMap<Integer, String>();// a map of column indices to their name
        
        TableColumn[] cols=m_table.getColumns();
        for(int i = 0; i < cols.length;i++){
          TableColumn col = cols[i];
          m_colIndices.put(col.getText(), i);
          m_colNames.put(i, col.getText());
        }

        //set initial order
        Table table = m_tableViewer.getTable();
        // Display order of the sixteen columns, given as model indices. Slot 0 keeps its default
        // 0, so ID stays first. Together with 0, the provider constants in slots 1 to 15 must form
        // a permutation of 0 to 15, or SWT's setColumnOrder rejects the array.
        int[] columnOrder = new int[16];
        columnOrder[1] = AgentMaintenanceTableProvider.COL_POLICY_NAME_INT;
        columnOrder[2] = AgentMaintenanceTableProvider.COL_ENABLED_INT;
        columnOrder[3] = AgentMaintenanceTableProvider.COL_ACTIVE_INT;
        columnOrder[4] = AgentMaintenanceTableProvider.COL_ENABLEDBY_INT;
        columnOrder[5] = AgentMaintenanceTableProvider.COL_DISABLEDBY_INT;
        columnOrder[6] = AgentMaintenanceTableProvider.COL_ACTION_INT;
        columnOrder[7] = AgentMaintenanceTableProvider.COL_POSTACTION_INT;
        columnOrder[8] = AgentMaintenanceTableProvider.COL_START_INT;
        columnOrder[9] = AgentMaintenanceTableProvider.COL_IS_ENABLE_TIME_INT;
        columnOrder[10] = AgentMaintenanceTableProvider.COL_INTERVAL_INT;
        columnOrder[11] = AgentMaintenanceTableProvider.COL_EXPEXTED_END_INT;
        columnOrder[12] = AgentMaintenanceTableProvider.COL_IS_END_TIME_INT;
        columnOrder[13] = AgentMaintenanceTableProvider.COL_SCHEDULE_INT;
        columnOrder[14] = AgentMaintenanceTableProvider.COL_DESCRIPTION_INT;
        columnOrder[15] = AgentMaintenanceTableProvider.COL_FILTERS_INT;
        table.setColumnOrder(columnOrder);

       // The content provider must be in place before setInput, because the viewer uses it to turn
       // the input into rows.
       m_tableViewer.setContentProvider(m_provider);

       m_tableViewer.setInput(m_provider.getElements(null));

       m_tableViewer.addDoubleClickListener(this);
       // Each selection change works out button enablement again, so selecting or clearing rows at
       // once enables or disables Delete and the order buttons.
       m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                    checkButtons();
            }
         });

        // NO_RECREATE lets the tooltip be reused while the pointer moves within the same area,
        // rather than being rebuilt on every move.
        FancyToolTipSupport.enableFor(m_tableViewer ,ToolTip.NO_RECREATE);

        m_table.setToolTipText("");

        // fill them
        m_provider.reloadData();
        // Data is loaded once the viewer is fully wired, and then the context menu is attached.
        createPolicyTable_CM();
   }

    /**
     * Attaches a popup menu whose items are rebuilt from the current selection each time it opens.
     */
    public void createPolicyTable_CM()
    {
        MenuManager menuMgr = new MenuManager( "#PopupMenu");
        // The menu is created with remove-all switched off. Switching it on afterwards makes the
        // manager empty itself before every show, so the listener adds a fresh set of actions
        // instead of piling up duplicates.
        menuMgr.setRemoveAllWhenShown( false);
       // Create menu.
        Menu menu = menuMgr.createContextMenu( m_tableViewer.getControl() );
        m_tableViewer.getControl().setMenu( menu );
        menuMgr.setRemoveAllWhenShown( true);

        menuMgr.addMenuListener(new IMenuListener()
        {
           public void menuAboutToShow(IMenuManager manager)
           {
             try
             {
               // Starts at ACCESS_EDIT_DELETE and drops to the lowest access among selected
               // policies that have a known status; policies without a status do not lower it. If
               // it falls below ACCESS_EDIT_DELETE, Delete is disabled; if it falls below
               // ACCESS_ENABLE_DISABLE, the enable and disable items are disabled too.
               int minAccess = ServerPolicyStatus.ACCESS_EDIT_DELETE;
               boolean activateEnable  =false;
               boolean activateDisable =false;

               IStructuredSelection ss = (IStructuredSelection) m_tableViewer.getSelection();
               Iterator it = ss.iterator();
               while ( it.hasNext() )
               {
                 // An element that is not a ServerPolicyTemplate makes this cast throw
                 // ClassCastException before any item is added; the outer catch then logs it.
                 ServerPolicyTemplate object = (ServerPolicyTemplate)it.next();
                 String id = object.getID();
                 object.getAction();
                 ServerPolicyStatus sp = m_provider.getServerPolicyStatus(id);
                 if(sp!=null)
                 {
                   minAccess = Math.min(sp.m_access,minAccess);
                   // A mixed selection sets both flags, so Enable and the Disable variants appear
                   // together; an empty selection sets neither.
                   if(sp.m_enabled)
                     activateDisable = true;
                   else
                     activateEnable = true;
                 }
               }

               //create
               manager.add(new RefreshTableAction());
               manager.add(new Separator());
               // Open, Create and Delete each check rights and the selection in their own
               // constructors; Delete is also disabled here when the access level is too low.
               manager.add(new OpenMaintenanceAction(m_overviewTab));
               manager.add(new CreateMaintenanceAction());

               DeleteMaintenanceAction delete = new DeleteMaintenanceAction(m_tableViewer);
               if (minAccess < ServerPolicyStatus.ACCESS_EDIT_DELETE )
                 delete.setEnabled(false);
               manager.add(delete);

               manager.add(new Separator());

               if(activateEnable)
               {
                 EnableMaintenanceAction enable= new EnableMaintenanceAction();
                 if (minAccess < ServerPolicyStatus.ACCESS_ENABLE_DISABLE )
                   enable.setEnabled(false);
                 manager.add(enable);
               }
               if(activateDisable)
               {
                 // The three disable variants differ only in the post-action passed to the
                 // provider: none, publish or drop the indications.
                 DisableMaintenanceAction disable= new DisableMaintenanceAction(ServerPolicyTemplate.ACTION_NONE_INT);
                 if (minAccess < ServerPolicyStatus.ACCESS_ENABLE_DISABLE )
                   disable.setEnabled(false);
                 manager.add(disable);
                 DisableMaintenanceAction disable_publish= new DisableMaintenanceAction(ServerPolicyTemplate.ACTION_PUBLISH_INT);
                 if (minAccess < ServerPolicyStatus.ACCESS_ENABLE_DISABLE )
                   disable_publish.setEnabled(false);
                 manager.add(disable_publish);
                 DisableMaintenanceAction disable_drop= new DisableMaintenanceAction(ServerPolicyTemplate.ACTION_DROP_INT);
                 if (minAccess < ServerPolicyStatus.ACCESS_ENABLE_DISABLE )
                   disable_drop.setEnabled(false);
                 manager.add(disable_drop);
               }

             manager.add(new Separator());

             // The first selected element is cast to OutagePolicy. If anything in this block
             // throws, the Show Indications item is left off and the items added before it remain.
             try
             {
               OutagePolicy sp = (OutagePolicy)ss.getFirstElement();
               manager.add(new Action()
               {
                 public String getText()
                 {
                   return "Show Indications";
                 }

                 public void run()
                 {

                   // sp is null for an empty selection, and isEnabled then reports the item as
                   // disabled.
                   if(sp!=null)
                     MaintenanceView.showMaintenanceTab(sp.getID(), sp.getName(), sp.getName());
                 }
                 public boolean isEnabled()
                 {
                   if(sp==null)
                     return false;
                   return true;
                 }
                 public ImageDescriptor getImageDescriptor()
                 {
                   return BMUI.IMAGE_DESC_INDICATIONS;
                 }
               });
             }
             catch(Throwable e)
             {}
           }
           catch(RuntimeException e)
           {
             // Logged at level 5; the items added before the failure stay in the menu.
             RTLogger.print(5,"Error creating context menu",e);
           }
         }
       });
    }

    /**
     * Context-menu item that reloads the table, doing the same as the Refresh button.
     */
    private class RefreshTableAction extends Action
    {

        public RefreshTableAction()
        {
          super("refreshtableSP");
          setId("refreshtableSP");
          setText("Refresh");
          setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
        }

        public void run()
        {
          refresh();
       }
    }

    /**
     * Opens AgentScheduledMaintenanceView with no policy and this tab's server; disabled below
     * OWNER rights.
     */
    private class CreateMaintenanceAction extends Action {

        public CreateMaintenanceAction() {
            super("AddScheduledMaintenance");
            setId("addscheduledmaintenance");
            setText("Add Maintenance");
            if (Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES) < UserRight.OWNER) {
               setEnabled(false);
            }
        }

        public void run() {

            // Guards direct calls from widgetSelected, which invokes run without going through the
            // menu's enablement.
            if(!isEnabled())
              return;

            AgentScheduledMaintenanceView.displayTab(null, m_server);
        }
    }

    /**
     * Captures the selection when it is constructed, which happens each time the menu opens, and
     * enables all selected policies through a single provider call.
     */
    private class EnableMaintenanceAction extends Action
    {
        private IStructuredSelection ssel=null;

        public EnableMaintenanceAction()
        {
          super("EnableScheduledMaintenance");
          setId("enablescheduledmaintenance");
          setText("Enable");
          ssel = (IStructuredSelection) m_tableViewer.getSelection();
          if (Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES) < UserRight.OWNER || ssel==null || ssel.isEmpty() ) {
             setEnabled(false);
          }
       }

       public void run()
       {
         if(!isEnabled())
           return;

         List<String> ids = new LinkedList<String>();
         Iterator it = ssel.iterator();
         while ( it.hasNext() )
         {
           ServerPolicyTemplate object = (ServerPolicyTemplate)it.next();
           ids.add(object.getID());
         }
         m_provider.enablePolicies(ids);
      }
    }

    /**
     * The post-action is appended to the action id so that the three variants built for one menu
     * have distinct ids.
     */
    private class DisableMaintenanceAction extends Action
    {
       private int m_overridePostAction=0;
       private IStructuredSelection ssel=null;

       public DisableMaintenanceAction(int overridePostAction)
       {
         super("disableScheduledMaintenance"+overridePostAction);
         setId("disablescheduledmaintenance"+overridePostAction);
         switch(overridePostAction)
         {
           case ServerPolicyTemplate.ACTION_DROP_INT:
             setText("Disable + Drop Indications");break;
           case ServerPolicyTemplate.ACTION_PUBLISH_INT:
             setText("Disable + Publish Indications");break;
           default:
             setText("Disable");break;
         }
         m_overridePostAction = overridePostAction;
         ssel = (IStructuredSelection) m_tableViewer.getSelection();
         if (Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES) < UserRight.OWNER || ssel==null || ssel.isEmpty()) {
            setEnabled(false);
         }
      }

      public void run()
      {
        if(!isEnabled())
          return;

        List<String> ids = new LinkedList<String>();
        Iterator it = ssel.iterator();
        while ( it.hasNext() )
        {
          ServerPolicyTemplate object = (ServerPolicyTemplate)it.next();
          ids.add(object.getID());
        }
        m_provider.disablePolicies(ids,m_overridePostAction);
     }
    }

    /**
     * Deletes the selected policies after a confirmation dialog and closes any editor tabs open
     * for them. ssel is assigned only when the action is enabled, and run returns early otherwise,
     * so run never iterates a null selection.
     */
    private class DeleteMaintenanceAction extends Action
    {
        private IStructuredSelection ssel=null;

        public DeleteMaintenanceAction(TableViewer tv)
        {
          super("DeleteScheduledMaintenance");
          setId("deletescheduledmaintenance");
          setText("Delete Maintenance");
          ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
                 getWorkbench().getSharedImages();
          setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
          setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
          if (Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES) < UserRight.OWNER || tv==null || tv.getSelection()==null || tv.getSelection().isEmpty() ) {
             setEnabled(false);
          }
          else
            ssel = (IStructuredSelection) tv.getSelection();
       }

       public void run()
       {
          if(!isEnabled())
            return;

          List<String> ids = new LinkedList<String>();
          List<ServerPolicyTemplate> elements = new LinkedList<ServerPolicyTemplate>();
          Iterator it = ssel.iterator();
          while ( it.hasNext() )
          {
            ServerPolicyTemplate object = (ServerPolicyTemplate)it.next();
            ids.add(object.getID());
            elements.add(object);
          }
          String header = "Do you want to delete the following Scheduled Maintenance:";
          String footer = elements.size()+" Scheduled Maintenance to delete!";
          String title = "   Delete Scheduled Maintenance";
          String noElementsText = "No Scheduled Maintenance to delete!";
          // A temporary child shell is the parent of the modal dialog and is disposed in finally,
          // even if open throws. Display.getCurrent needs this to run on the UI thread.
          Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
          ShowMessageDialog md = new ShowMessageDialog(parentShell,title,header,footer,true,"Delete",elements,noElementsText);
          // Blocking makes open return only after the dialog closes, so the return code read below
          // is final.
          md.setBlockOnOpen(true);
          try
          {
            md.open();
          }
          finally
          {
            parentShell.dispose();
          }
          // Only return code 0, JFace's Window.OK value, deletes. Provider deletion runs first,
          // then the editor tab of each deleted id is closed.
          if(md.getReturnCode()==0)
          {
            m_provider.deletePolicy(ids);
            for(int i=0;i<ids.size();i++)
            {
              String id = ids.get(i);
              AgentScheduledMaintenanceView.closeTab(id);
            }
          }
      }
    }

    /**
     * Opens an editor tab for each selected policy that the user may at least read. The selection
     * iterator is taken once at construction and used up by run, so a second run on the same
     * instance opens nothing; the menu and doubleClick build a new instance each time.
     */
    private class OpenMaintenanceAction extends Action
    {
      private ScheduledMaintenanceOverviewTab tab=null;
      private Iterator iterator = null;

      public OpenMaintenanceAction(ScheduledMaintenanceOverviewTab overviewTab)
      {
          super("openScheduledMaintenance"); //$NON-NLS-1$
          setId("openscheduledMaintenance");
          setText("Open Maintenance");
          // Needs GUEST rights or higher, whereas the modifying actions need OWNER.
          if (Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES) < UserRight.GUEST  ||overviewTab==null) {
            setEnabled(false);
          }
          else
          {
            StructuredSelection ssel=null;
            // A selection that is not a StructuredSelection makes the cast throw; ssel then stays
            // null and the action is disabled.
            try
            {
              ssel = (StructuredSelection) overviewTab.getTableViewer().getSelection();
            }
            catch(Exception e)
            {

            }
            if(ssel!=null && !ssel.isEmpty())
            {
              tab = overviewTab;
              iterator= ssel.iterator();
            }
            else
              setEnabled(false);
          }
      }

      public void run()
      {
        if(!isEnabled())
          return;

        while ( iterator.hasNext() )
        {
          OutagePolicy op = (OutagePolicy)iterator.next();
          ServerPolicyStatus sps = tab.m_provider.getServerPolicyStatus(op.getID());
          // Policies with no status, or with access below ACCESS_READONLY, are skipped without
          // notice.
          if(sps!=null && sps.m_access >= ServerPolicyStatus.ACCESS_READONLY)
            AgentScheduledMaintenanceView.displayTab(op,tab.m_server);
        }
    }
  }

    /**
     * Reloads the table from the provider; the Refresh button and the Refresh menu item both come
     * here.
     */
    public void refresh() {
       m_provider.reloadData();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Dispatches on the id stored as data on the clicked button, and handles only Button sources.
     * Whatever the source, button enablement is recomputed at the end.
     */
    public void widgetSelected(SelectionEvent e) {
        // handle button events
        String name="";
        if (!(e.getSource() instanceof Table) && e.getSource() instanceof Button) {
            Button b = (Button) e.getSource();
            name = (String) b.getData();

            // refresh
            if (name.equals(REFRESH_BTN))
            {
                refresh();
            }
            else if(name.equals(BUTTON_TOP))
            {
              // getSelectionIndex gives the first selected row, or -1 when none is selected. Top
              // and Up need a row past index 0, since the first row cannot move up.
              int selected = m_table.getSelectionIndex();
              if(selected>0)
              {
                OutagePolicy op= (OutagePolicy)m_table.getItem(selected).getData();
                // Top passes Integer.MIN_VALUE as the offset and Bottom passes Integer.MAX_VALUE,
                // while Up and Down pass -1 and +1 for the same provider call.
                m_provider.order(op.getID(), Integer.MIN_VALUE);
              }
            }
            else if(name.equals(BUTTON_BOTTOM))
            {
              int selected = m_table.getSelectionIndex();
              // Bottom and Down need a row before the last index. With 5 policies the last row is
              // 4, and 4 < 5 - 1 is false, so nothing moves; -1 (no selection) is excluded as
              // well.
              if(selected>-1 && selected<m_provider.getOutagePoliciesCount()-1)
              {
                OutagePolicy op= (OutagePolicy)m_table.getItem(selected).getData();
                m_provider.order(op.getID(), Integer.MAX_VALUE);
              }
            }
            else if(name.equals(BUTTON_UP))
            {
              int selected = m_table.getSelectionIndex();
              if(selected>0)
              {
                OutagePolicy op= (OutagePolicy)m_table.getItem(selected).getData();
                m_provider.order(op.getID(), -1);
              }
            }
            else if(name.equals(BUTTON_DOWN))
            {
              int selected = m_table.getSelectionIndex();
              if(selected>-1 && selected<m_provider.getOutagePoliciesCount()-1)
              {
                OutagePolicy op= (OutagePolicy)m_table.getItem(selected).getData();
                m_provider.order(op.getID(), +1);
              }
            }
            else if(name.equals(BUTTON_SAVE_ORDER))
              m_provider.saveOrder();
            else if(name.equals(BUTTON_UNDO_ORDER))
            {
              // Undo drops the pending order entries and reloads, so the table shows the order the
              // provider loads.
              m_provider.m_newOrder.clear();
              m_provider.reloadData();
            }
            else if(name.equals(BUTTON_DELETE))
            {
              // Reuses the menu actions, whose constructors check rights and the current selection
              // again before run.
              DeleteMaintenanceAction del = new DeleteMaintenanceAction(m_tableViewer);
              del.run();
            }
            else if(name.equals(BUTTON_CREATE))
            {
              CreateMaintenanceAction cn = new CreateMaintenanceAction();
              cn.run();
            }
            else if(name.equals(SHOWALL))
            {

              // Status filters are swapped, not stacked: each StatusViewFilter is removed and all
              // other filters, such as the access filter from createTable, are kept. All then
              // installs no status filter.
              List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
              for(ViewerFilter vf:m_tableViewer.getFilters())
              {
                if(!(vf instanceof StatusViewFilter))
                  toAdd.add(vf);
              }
              m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
            }
            else if(name.equals(SHOWENABLED))
            {
              List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
              for(ViewerFilter vf:m_tableViewer.getFilters())
              {
                if(!(vf instanceof StatusViewFilter))
                  toAdd.add(vf);
              }
              ViewerFilter svf = new StatusViewFilter(m_provider,true);
              toAdd.add(svf);
              m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
            }
            else if(name.equals(SHOWDISABLED))
            {
              List<ViewerFilter> toAdd = new LinkedList<ViewerFilter>();
              for(ViewerFilter vf:m_tableViewer.getFilters())
              {
                if(!(vf instanceof StatusViewFilter))
                  toAdd.add(vf);
              }
              ViewerFilter svf = new StatusViewFilter(m_provider,false);
              toAdd.add(svf);
              m_tableViewer.setFilters(toAdd.toArray(new ViewerFilter[0]));
            }

        }
        // update button state
        checkButtons();
    }

    /**
     * Save and Undo need an unsaved new order, and Delete and the four move buttons need at least
     * one selected row. All of these, and Add, also need rights of OWNER or higher.
     */
    protected void checkButtons() {
        // enable buttons according to rights, order state and table selection
        m_gui.enableField(m_save_Button,  !isReadOnly() && !m_provider.isNewOrderSaved());
        m_gui.enableField(m_undo_Button,  (!isReadOnly() && !m_provider.isNewOrderSaved()));
        m_gui.enableField(m_add_btn,  (!isReadOnly()));
        m_gui.enableField(m_del_btn,  (!isReadOnly() && m_table.getSelectionCount()>0));
        m_gui.enableField(m_top_Button,  (!isReadOnly() && m_table.getSelectionCount()>0));
        m_gui.enableField(m_up_Button,  (!isReadOnly() && m_table.getSelectionCount()>0));
        m_gui.enableField(m_bottom_Button,  (!isReadOnly() && m_table.getSelectionCount()>0));
        m_gui.enableField(m_down_Button,  (!isReadOnly() && m_table.getSelectionCount()>0));
    }

  /**
   * A double-click on the overview viewer opens each selected policy the user can read, through a
   * fresh OpenMaintenanceAction built from the current selection.
   */
  public void doubleClick(DoubleClickEvent event)
  {
    Object obj = event.getSource();

    if (obj instanceof TableViewer)
    {
      final TableViewer tv = (TableViewer)obj;
      String type = (String)tv.getData(VIEWER_TYPE);
      // Only the viewer tagged VIEWER_TYPE_OVERVIEW in createTable opens policies.
      if (type.equals(VIEWER_TYPE_OVERVIEW)) {
        final OpenMaintenanceAction openAction = new OpenMaintenanceAction(m_overviewTab);
        openAction.run();
      }
    }
  }
  /**
   * Unregisters the command listener even when the constructor skipped registering it, so status
   * commands no longer reload this tab once it is disposed.
   */
  public void dispose(){
    Repository.getInstance().getCmdRouter().removeCmdListener("GET_SERVER_POLICIES_STATUS",this);
    super.dispose();
  }

    /**
     * @return the m_tableViewer
     */
    public TableViewer getTableViewer() {
        return m_tableViewer;
    }

    /**
     * @return the m_provider
     */
    public AgentMaintenanceTableProvider getTableProvider() {
        return m_provider;
    }

    /**
     * @param tableViewer the m_tableViewer to set
     */
    public void setTableViewer(TableViewer tableViewer) {
        // Replaces only the field. The provider, filters and listeners from createTable stay
        // attached to the original viewer, while OpenMaintenanceAction will read the selection of
        // the new one.
        m_tableViewer = tableViewer;
    }
}
