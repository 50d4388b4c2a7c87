/*
 * Builds the "Policy Overview" tab: a sortable, multi-select table of policies with two optional
 * columns ("Related Assignments", "Related Agents"), a name filter, search and refresh buttons,
 * and a counter line below the table. Each row element is a String[] supplied by
 * PolicyOverviewTableProvider, which is also the content provider, sorter and comparer.
 * Checkboxes, buttons and context-menu actions change the column flags or reload the data, and all
 * of them go through reloadTable. reloadTable either rebuilds the table or resets its input, then
 * restores the sort column and the selected policy names. The column name/index maps are static
 * and are rebuilt on every createTable call.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyOverviewTableProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.DeletePolicyAction;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.PolicyObjectTestingAction;
import com.britevio.boom.gui.views.actions.PolicyRenamingAction;
import com.britevio.boom.gui.views.actions.PolicySearchTextTestingAction;
import com.britevio.boom.gui.views.actions.RedeployAction;
import com.britevio.boom.gui.views.actions.SearchPolicyAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.actions.ShowMessagesForSource;
import com.britevio.boom.gui.views.actions.ShowRelatedPolicyInfosAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.UserRight;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * The tab listens to its own buttons and checkboxes through widgetSelected and to table
 * double-clicks through doubleClick.
 */
public class PolicyOverviewTab extends CTabItem implements IDoubleClickListener, SelectionListener
{
  /**
   * Holds the most recently constructed tab, which the context menu passes to the rename and
   * delete actions.
   */
  private static PolicyOverviewTab       m_tab                    = null;
  private CTabFolder                     m_folder                 = null;
  /**
   * Both default to true and are cleared in the constructor when the repository reports the right
   * at or below DISABLED; they gate the column checkboxes and the show/hide column actions.
   */
  private boolean                        m_hasAsnRights           = true;
  private boolean                        m_hasAgentRights         = true;
  /**
   * POLICY_OVERVIEW is stored under the VIEWER_TYPE key on the viewer, and DIRTY_STATUS is set to
   * false on the tab item.
   */
  public static String                   POLICY_TYPE             = "policy_type";
  public static String                   POLICY_OVERVIEW         = "POLICY_OVERVIEW";
  public static String                   VIEWER_TYPE             = "VIEWER_TYPE";
  public static String                   TAB_NAME                = "Policy Overview";
  public static String                   DIRTY_STATUS            = "dirty_Status";
  
  private GUIDisplayElements             m_gui                   = null;
  private Composite                      m_sc                    = null;
  private Table                          m_table                 = null;
  private TableViewer                    m_tableViewer           = null;
  public PolicyOverviewTableProvider     m_policyTableProvider   = null;
  
  private Composite                      m_compositeInView       = null;
  private Composite                      m_compMain              = null;
  private Composite                      m_compTable             = null;
  private Composite                      m_compLabel             = null;
  
  private Button                         m_showAsn_chk           = null;
  private Button                         m_showAgent_chk         = null;
  private Button                         m_refresh_btn           = null;
  private Button                         m_searchPol_btn         = null;
  private Text                           m_counter_label         = null;
  
  /**
   * Names attached to the controls at creation; widgetSelected compares the control's data string
   * with them to tell which control fired.
   */
  private static String                  SHOW_ASN_CHK            = "DISPLAY_ASN_CHK";
  private static String                  SHOW_AGENTS_CHK         = "DISPLAY_AGENT_CHK";
  private static String                  REFRESH_BTN             = "REFRESH_BTN";
  private static String                  SEARCH_POL_BTN          = "SEARCH_POL_BTN";
  
  /**
   * Both start false, so a freshly built table has only the seven fixed columns;
   * ShowHideColumnAction toggles them and reloadTable rebuilds the table to match.
   */
  private boolean                        m_showColumn_agent      = false;
  private boolean                        m_showColumn_asn        = false;
  
  /**
   * Map each column title to its current index and back. The indices shift with the optional
   * columns: "Related Agents" is index 7 when assignments are hidden and index 8 when they are
   * shown.
   */
  public static HashMap<String,Integer>  m_colIndices            = null;
  public static HashMap<Integer, String> m_colNames              = null;
  
  /**
   * Initial pixel widths keyed by exact column title. createTable reads each width with
   * Integer.parseInt(value + ""), so a title missing from this map yields "null" and a
   * NumberFormatException.
   */
  public static HashMap<String,Integer>   m_columnWidth            = new HashMap<String, Integer>();
  
  static
  {
    m_columnWidth.put("Policy Type",        28);
    m_columnWidth.put("Name",              200);
    m_columnWidth.put("Version",            60);
    m_columnWidth.put("Group",              80);
    m_columnWidth.put("Application",        80);
    m_columnWidth.put("Call Type",          80);
    m_columnWidth.put("Path",              100);
    m_columnWidth.put("Related Assignments", 120);
    m_columnWidth.put("Related Agents",      120);
  }
    
  /**
   * Inserts the tab at position 0 of the folder, reads the user's rights, and only then builds the
   * widgets, because createMainArea and createTable read the rights flags.
   */
  public PolicyOverviewTab(CTabFolder parent)
  {
    // Index 0 places this item first among the folder's tabs.
    super(parent, SWT.NONE, 0);
    
    // Overwritten by each new instance.
    m_tab       = this;
    m_folder    = parent;        
    setText(TAB_NAME);
    setImage(BMUI.IMAGE_POLICY_OVERVIEW);
    setData(DIRTY_STATUS, Boolean.valueOf(false));        
    
    // The rights are read once here, so a later change in rights only takes effect in a newly
    // created tab.
    if(Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED)
      m_hasAsnRights = false;
    
    if(Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED)
      m_hasAgentRights = false; 
    
    createMainArea();
  }
  
  /**
   * Lays out, top to bottom, a row holding the column group, filter group, search button and
   * refresh button, then the table spanning all three grid cells, then the counter row. Ends by
   * making the outer composite this tab's control.
   */
  public void createMainArea()
  {                
    m_gui           = new GUIDisplayElements();    
    
    // The same zero-margin GridLayout object is reused for m_sc before gl is replaced by new
    // layouts.
    m_compositeInView = new Composite(m_folder, SWT.NONE);    
    GridLayout gl = new GridLayout(1, false);
    gl.verticalSpacing      = 0;
    gl.horizontalSpacing    = 0;
    gl.marginWidth          = 0;
    gl.marginHeight         = 0;
    m_compositeInView.setLayout(gl);
    
    // The extra composite lets the bordered main area fill the tab without margins.
    m_sc = new Composite(m_compositeInView, SWT.NONE);    
    m_sc.setLayout(gl);    
    m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true)); 
    
    m_compMain = new Composite(m_sc, SWT.BORDER);
    gl = new GridLayout(3, false);
    gl.verticalSpacing        = 0;
    m_compMain.setLayout(gl);
    m_compMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true)); 
    
    // Holds the two checkboxes; their initial state comes from the column flags, and each is
    // disabled when the matching right is missing.
    Group showColGroup = new Group(m_compMain, SWT.NONE);
    showColGroup.setText("Additional Columns");
    gl = new GridLayout(4, false);
    gl.horizontalSpacing    = 0;
    showColGroup.setLayout(gl);
    showColGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        
    // The checkbox's GridData is adjusted after creation to centre it vertically with a 3-pixel
    // indent.
    m_showAsn_chk = m_gui.addCheckbox(showColGroup, SHOW_ASN_CHK, "Related Assignments", m_showColumn_asn, 1, 1, 0, this);
    ((GridData)m_showAsn_chk.getLayoutData()).verticalAlignment     = SWT.CENTER;
    ((GridData)m_showAsn_chk.getLayoutData()).verticalIndent        = 3;
    m_showAsn_chk.setEnabled(m_hasAsnRights);
    
    m_showAgent_chk = m_gui.addCheckbox(showColGroup, SHOW_AGENTS_CHK, "Related Agents", m_showColumn_agent, 1, 1, 0, this);
    ((GridData)m_showAgent_chk.getLayoutData()).verticalAlignment   = SWT.CENTER;
    ((GridData)m_showAgent_chk.getLayoutData()).horizontalIndent    = 10;    
    ((GridData)m_showAgent_chk.getLayoutData()).verticalIndent      = 3;
    m_showAgent_chk.setEnabled(m_hasAgentRights);
    
    // grabs horizontal space so the filter takes the width the buttons and checkbox group leave,
    // down to a 100-pixel minimum.
    Group filterGroup = new Group(m_compMain, SWT.NONE);
    filterGroup.setText("Filter on Name");
    gl = new GridLayout(3, false);
    gl.verticalSpacing        = 0;
    gl.horizontalSpacing      = 0;
    gl.marginWidth             = 0;
    gl.marginHeight           = 0;
    filterGroup.setLayout(gl);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    gd.minimumWidth = 100;
    filterGroup.setLayoutData(gd);     
    // The filter composite receives this tab as its owner.
    FilterComposite filterComp = new FilterComposite(filterGroup, this);
    filterComp.setCompositeLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        
    // Search and refresh buttons take the second and third cells of the three-column main grid;
    // the table and the label composite span all three.
    m_searchPol_btn = m_gui.addButton(m_compMain, SEARCH_POL_BTN, "Search Policy", true,  60, 0, 0, this);
    m_searchPol_btn.setImage(BMUI.IMAGE_SEARCH);
    ((GridData)m_searchPol_btn.getLayoutData()).horizontalIndent  = 10;   
    ((GridData)m_searchPol_btn.getLayoutData()).verticalIndent    =  5;
    ((GridData)m_searchPol_btn.getLayoutData()).verticalAlignment = SWT.CENTER;
    
    m_refresh_btn = m_gui.addButton(m_compMain, REFRESH_BTN, "Refresh ", true,  60, 0, 10, this);
    m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);
        
    // This GridLayout is replaced by a TableColumnLayout inside createTable.
    m_compTable = new Composite(m_compMain, SWT.NONE);    
    gl = new GridLayout(1, false);
    gl.verticalSpacing        = 0;   
    gl.horizontalSpacing      = 0;
    gl.marginWidth             = 0;
    gl.marginHeight           = 0;
    m_compTable.setLayout(gl);    
    m_compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        
    // The initial sort indicator is set on column 1 ("Name"), ascending.
    createTable();    
    m_table.setSortColumn(m_table.getColumn(1));
    m_table.setSortDirection(SWT.UP);
    
    // Bottom-aligned composite that holds only the counter text, which updateCounters replaces
    // each time.
    m_compLabel = new Composite(m_compMain, SWT.NONE);        
    gl = new GridLayout(1, false);
    gl.verticalSpacing        = 0;   
    gl.horizontalSpacing      = 0;
    gl.marginWidth             = 0;
    gl.marginHeight           = 0;
    m_compLabel.setLayout(gl);
    m_compLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 3, 1));
    
    // The counter label must be created after m_compLabel and m_table exist, since updateCounters
    // reads the table's selection count.
    updateCounters();
    setControl(m_compositeInView);
  }
  
  /**
   * Creates the table and viewer inside m_compTable, with seven fixed columns plus the optional
   * ones the flags request, and rebuilds the static name/index maps. It also installs the column
   * layout, content provider, sorter, tooltips, listeners and context menu. reloadTable calls it
   * again after disposing the old table, so each call creates a new provider and new listeners.
   */
  public void createTable()
  {
    GridData gd                    = null;
    GridLayout gl                  = null;    
    
    // SWT.MULTI allows several rows to be selected, which the selection counter, double-click and
    // the selection-restore code all rely on.
    m_table                        = new Table(m_compTable, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    m_table.setHeaderVisible(true);
    m_table.setLinesVisible(true);
    gl = new GridLayout();
    gl.verticalSpacing        = 0;
    m_table.setLayout(gl);
    // heightHint 50 keeps the table's preferred height small so it fills the space the layout
    // gives it instead of demanding height for every row.
    gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
    gd.verticalIndent = 5;
    gd.heightHint   = 50;
    m_table.setLayoutData(gd);    
    
    // The viewer is tagged with VIEWER_TYPE = POLICY_OVERVIEW on the viewer object.
    m_tableViewer               = new TableViewer(m_table);
    m_tableViewer.setData(VIEWER_TYPE, POLICY_OVERVIEW);
    
    // The provider gets the rights flags and supplies labels, content, sorting and element
    // comparison.
    m_policyTableProvider       = new PolicyOverviewTableProvider(m_tableViewer, m_hasAsnRights, m_hasAgentRights);
        
    // Every column shares the provider's label provider and the sortListener; the column's header
    // text is what sortListener passes to the provider as the sort key.
    TableViewerColumn tv_col0   = new TableViewerColumn(m_tableViewer, SWT.LEFT);
    tv_col0.setLabelProvider(m_policyTableProvider.labelProvider);
    TableColumn col0            = tv_col0.getColumn();
    col0.setText("Policy Type");                                            //0
    // Integer.parseInt(value + "") turns the Integer from the map into an int through its string
    // form; "Policy Type" gives 28.
    col0.setWidth(Integer.parseInt(m_columnWidth.get("Policy Type")+""));
    col0.addListener(SWT.Selection, sortListener);
    
    TableViewerColumn tv_col1   = new TableViewerColumn(m_tableViewer, SWT.LEFT);
    tv_col1.setLabelProvider(m_policyTableProvider.labelProvider);
    TableColumn col1            = tv_col1.getColumn();
    col1.setText("Name");                                                   //1
    col1.setWidth(Integer.parseInt(m_columnWidth.get("Name")+""));
    col1.addListener(SWT.Selection, sortListener);
    
    TableViewerColumn tv_col2   = new TableViewerColumn(m_tableViewer, SWT.LEFT);
    tv_col2.setLabelProvider(m_policyTableProvider.labelProvider);        
    TableColumn col2            = tv_col2.getColumn();
    col2.setText("Version");                                                //2
    col2.setWidth(Integer.parseInt(m_columnWidth.get("Version")+""));
    col2.addListener(SWT.Selection, sortListener);
    
    TableViewerColumn tv_col3   = new TableViewerColumn(m_tableViewer, SWT.LEFT);  
    tv_col3.setLabelProvider(m_policyTableProvider.labelProvider);
    TableColumn col3            = tv_col3.getColumn();
    col3.setText("Group");                                                  //3
    col3.setWidth(Integer.parseInt(m_columnWidth.get("Group")+""));
    col3.addListener(SWT.Selection, sortListener);
    
    TableViewerColumn tv_col4   = new TableViewerColumn(m_tableViewer, SWT.LEFT);  
    tv_col4.setLabelProvider(m_policyTableProvider.labelProvider);
    TableColumn col4            = tv_col4.getColumn();
    col4.setText("Application");                                            //4
    col4.setWidth(Integer.parseInt(m_columnWidth.get("Application")+""));
    col4.addListener(SWT.Selection, sortListener);
    
    TableViewerColumn tv_col5   = new TableViewerColumn(m_tableViewer, SWT.LEFT);
    tv_col5.setLabelProvider(m_policyTableProvider.labelProvider);
    TableColumn col5            = tv_col5.getColumn();
    col5.setText("Call Type");                                              //5
    col5.setWidth(Integer.parseInt(m_columnWidth.get("Call Type")+""));
    col5.addListener(SWT.Selection, sortListener);
    
    TableViewerColumn tv_col6   = new TableViewerColumn(m_tableViewer, SWT.LEFT);
    tv_col6.setLabelProvider(m_policyTableProvider.labelProvider);
    TableColumn col6            = tv_col6.getColumn();
    col6.setText("Path");                                                   //6
    col6.setWidth(Integer.parseInt(m_columnWidth.get("Path")+""));
    col6.addListener(SWT.Selection, sortListener);
         
    // The optional columns stay null when hidden; the null checks below pick the weight layout
    // from them.
    TableColumn col7            = null;
    TableColumn col8            = null;
    if(m_showColumn_asn)
    {
      TableViewerColumn tv_col7 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
      tv_col7.setLabelProvider(m_policyTableProvider.labelProvider);
      col7                      = tv_col7.getColumn();
      col7.setText("Related Assignments");
      col7.setWidth(Integer.parseInt(m_columnWidth.get("Related Assignments")+""));
      col7.addListener(SWT.Selection, sortListener);
    }
    if(m_showColumn_agent)
    {      
      TableViewerColumn tv_col8 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
      tv_col8.setLabelProvider(m_policyTableProvider.labelProvider);
      col8                      = tv_col8.getColumn();
      col8.setText("Related Agents");
      col8.setWidth(Integer.parseInt(m_columnWidth.get("Related Agents")+""));
      col8.addListener(SWT.Selection, sortListener);
    }
    
    // map column names to their indices and back
		m_colIndices  = new HashMap<String, Integer>();
		m_colNames    = new HashMap<Integer, String>();
		// Built from the columns actually present, so the maps always match the current column
		// set.
		TableColumn[] cols = m_table.getColumns();
		for(int i = 0;i < cols.length;i++)
		{
		  TableColumn col = cols[i];
		  m_colIndices.put(col.getText(), i);
		  m_colNames.put(i, col.getText());
		}
		// TableColumnLayout replaces the GridLayout on m_compTable and distributes width by the
		// ColumnWeightData values below.
		TableColumnLayout tableLayout = new TableColumnLayout();
		m_compTable.setLayout(tableLayout);
			
    // Weight 0 with the current width as the minimum keeps columns 0 to 5 at their fixed widths;
    // only the trailing columns get extra space.
    tableLayout.setColumnData(col0,  new ColumnWeightData(0, col0.getWidth()));
    tableLayout.setColumnData(col1,  new ColumnWeightData(0, col1.getWidth()));
    tableLayout.setColumnData(col2,  new ColumnWeightData(0, col2.getWidth()));
    tableLayout.setColumnData(col3,  new ColumnWeightData(0, col3.getWidth()));
    tableLayout.setColumnData(col4,  new ColumnWeightData(0, col4.getWidth()));
    tableLayout.setColumnData(col5,  new ColumnWeightData(0, col5.getWidth()));    
		    
    // Path alone takes all spare width (weight 100).
    if(col7 == null && col8 == null)    
      tableLayout.setColumnData(col6,  new ColumnWeightData(100, col6.getWidth()));
    else if(col7 != null && col8 == null)
    { 
      // With one optional column, Path gets 30% of the spare width and the optional column gets
      // 70%; for example, 300 spare pixels add 90 to Path and 210 to the other column.
      tableLayout.setColumnData(col6,  new ColumnWeightData(30, col6.getWidth()));
      tableLayout.setColumnData(col7,  new ColumnWeightData(70, col7.getWidth()));
    }
    else if(col7 == null && col8 != null)
    {
      tableLayout.setColumnData(col6,  new ColumnWeightData(30, col6.getWidth()));
      tableLayout.setColumnData(col8,  new ColumnWeightData(70, col8.getWidth()));
    }
    else if(col7 != null && col8 != null)
    {
    	// With both optional columns, the spare width is split 40/30/30 among Path, assignments
    	// and agents.
    	tableLayout.setColumnData(col6,  new ColumnWeightData(40, col6.getWidth()));
      tableLayout.setColumnData(col7,  new ColumnWeightData(30, col7.getWidth()));
      tableLayout.setColumnData(col8,  new ColumnWeightData(30, col8.getWidth()));
    }
    
    // The content provider must be set before setInput.
    m_tableViewer.setContentProvider(m_policyTableProvider);
    
    FancyToolTipSupport.enableFor(m_tableViewer, ToolTip.NO_RECREATE);
    
    // The provider also serves as the sorter and the comparer, so sortListener only changes its
    // config and refreshes.
    m_tableViewer.setSorter(m_policyTableProvider);
        
    m_tableViewer.setComparer(m_policyTableProvider);
    // getElements(null) gives the initial rows; reloadTable passes "REFRESH" instead when only the
    // data changes.
    m_tableViewer.setInput(m_policyTableProvider.getElements(null));
    
    m_tableViewer.addDoubleClickListener(this);
            
    // Each selection change recreates the counter text, so the label composite must be laid out
    // again to show it.
    m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() 
    {
      public void selectionChanged(SelectionChangedEvent event) 
      {
        updateCounters();
                        
        m_compLabel.layout(true);
      }      
    });
    
    // An empty native tooltip leaves the FancyToolTipSupport tooltip enabled for the viewer on the
    // previous lines.
    m_table.setToolTipText("");
    
    addListenersToTable();
    
    createPolicyTable_CM();   
  }  
    
  /**
   * Attaches a context menu to the table and registers it with the PolicyView site for
   * contributions. The listener fills the menu each time it opens, so the entries reflect the
   * current selection.
   */
  public void createPolicyTable_CM()
  {
    // Create the menu manager
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    // Remove-all is off while the menu is created and registered, then switched on so every
    // showing starts empty and menuAboutToShow fills it again.
    menuMgr.setRemoveAllWhenShown(false);
    Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
    m_tableViewer.getControl().setMenu(menu);           
    IWorkbenchPartSite site = PolicyView.getInstance().getSite();
    site.registerContextMenu(menuMgr, m_tableViewer);
    
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() 
    {
      public void menuAboutToShow(IMenuManager manager) 
      {        
         try
         {
           // Refresh comes first, then column toggles and related info, testing, messages and
           // search, open, select, rename and delete, then deploy and undeploy in immediate and
           // delayed forms.
           manager.add(new RefreshTableAction());           
           manager.add(new Separator());
           manager.add(new ShowHideColumnAction(m_tableViewer, "Related Assignments"));
           manager.add(new ShowHideColumnAction(m_tableViewer, "Related Agents"));
           manager.add(new ShowRelatedPolicyInfosAction(m_tableViewer, m_folder.getShell()));
           manager.add(new Separator());
           
           manager.add(new PolicySearchTextTestingAction(m_tableViewer));
           
           // if the currently selected policy is a SNMP trap filter object, then the menu option
           // for testing the SNMP trap filter object should be presented
           IStructuredSelection        ssel     = (IStructuredSelection)m_tableViewer.getSelection();
           Object                      o        = ssel.getFirstElement();
           // Only a String[] row element is looked up; for any other selection, or none, no policy
           // file is fetched.
           String[]                    polInfo  = (o instanceof String[]) ? (String[]) o : null;
           // The file is looked up with row elements 1 and 0; if the repository returns null, the
           // object-testing entry is skipped.
           File                        policyFile = (polInfo != null) ? Repository.getInstance().fetchFile(polInfo[1], polInfo[0]) : null;
           MsgPolicy                   mp         = null;
           PolicyManager               pm         = null;

           if(policyFile != null)
           {
             pm            = PolicyManager.getInstance();
             mp            = pm.getMessagePolicy(policyFile);
             if(mp != null)
             {  
               // only the first condition is checked
               Iterator<MsgCondition> it = mp.getConditions().getConditionList().iterator();
               // Only the policy's first condition is inspected; an empty condition list gives
               // null and no testing entry.
               MsgCondition mc = it.hasNext() ? it.next() : null;
                             
               if(mc != null && "SNMPTrapd".equals(mc.getApplicationFilter()))
               {
                 manager.add(new PolicyObjectTestingAction(m_tableViewer));
               }
             }
           }

           // The entries from here on are added for every selection.
           manager.add(new Separator());
           manager.add(new ShowMessagesForSource(m_tableViewer));           
           manager.add(new SearchPolicyAction());
           manager.add(new Separator());
           manager.add(new OpenPolicyAction(m_tableViewer, true));
           manager.add(new SelectPolicyInTreeAction(m_tableViewer));           
           manager.add(new PolicyRenamingAction(m_folder.getShell(), m_tableViewer, PolicyRenamingDialog.RENAME_POLICY, m_tab));
           manager.add(new DeletePolicyAction(m_tableViewer, m_tab));
           manager.add(new Separator());           
           manager.add(new AssignToNodeAction(m_tableViewer, "DEPLOY")); 
           manager.add(new RedeployAction(m_tableViewer, "DEPLOY"));
           manager.add(new AssignToNodeAction(m_tableViewer, "UNDEPLOY")); 
           manager.add(new RedeployAction(m_tableViewer, "UNDEPLOY"));
           manager.add(new AssignToNodeAction(m_tableViewer, "DEPLOY_VIRTUAL"));
           manager.add(new Separator());
           manager.add(new AssignToNodeAction(m_tableViewer, "DEPLOY_DELAYED"));
           manager.add(new RedeployAction(m_tableViewer, "DEPLOY_DELAYED"));
           manager.add(new AssignToNodeAction(m_tableViewer, "UNDEPLOY_DELAYED"));
           manager.add(new RedeployAction(m_tableViewer, "UNDEPLOY_DELAYED"));
         }
         catch (RuntimeException e)
         {
           // A runtime failure is logged at level 5; entries added before the failure stay in the
           // menu that opens.
           RTLogger.print(5, "Error creating context menu", e);
         }
      }
    });
  }
  
  /**
   * Installs owner-draw handlers so cell text is measured and drawn by this code. MeasureItem
   * sizes each cell from its text, EraseItem turns off native foreground drawing, and PaintItem
   * draws the image and text vertically centred.
   */
  public void addListenersToTable()
  {
    Listener multiLineListener = new Listener() 
    {   
      public void handleEvent(Event event) 
      {
        // A column index with no entry in m_colNames leaves the event to the default drawing.
        int           colIndex  = event.index;        
        String        colName   = m_colNames.get(colIndex);
        
        if(colName == null)
          return;
        
        switch (event.type) 
        {
          // The cell width becomes the text width plus 4; the row height only grows, to the text
          // height plus 2. A 14-pixel-high text in a 16-pixel row keeps height 16.
          case SWT.MeasureItem: 
          {
            TableItem item  = (TableItem) event.item;
            String text     = getText(item, event.index);
            if (text != null) 
            {
              Point size    = event.gc.textExtent(text);
              event.width   = size.x + 4;
              event.height  = Math.max(event.height, size.y + 2);
            }
            break;
          }
          
          // Both image and text are drawn 4 pixels in from the cell's left edge and offset
          // downward to centre them.
          case SWT.PaintItem: 
          {
            TableItem item  = (TableItem) event.item;
            Image image     = item.getImage(event.index);
            if (image != null) 
            {
              Rectangle rect      = image.getBounds();
              // For a 20-pixel row and a 14-pixel text, the offset is (20 - 14) / 2 = 3, so
              // drawing starts at y + 5; a negative difference is clamped to 0.
              int offset          = Math.max(0, (event.height - rect.height) / 2);
              event.gc.drawImage(image, event.x + 4, event.y + 2 + offset);
            }
            String text     = getText(item, event.index);
            if (text != null) 
            {
              Point size    = event.gc.textExtent(text);
              int offset    = Math.max(0, (event.height - size.y) / 2);
              event.gc.drawText(text, event.x + 4, event.y + 2 + offset, true);
            }                     
            break;
          }
          
          // Without clearing SWT.FOREGROUND the platform would draw the text as well, and it would
          // overlap the text drawn in PaintItem.
          case SWT.EraseItem: 
          {      
            // the foreground is drawn in PaintItem
            event.detail &= ~SWT.FOREGROUND;
            break;
          }
        }
      }
      
      // Treats empty text the same as null, so empty cells are neither measured nor drawn.
      String getText(TableItem item, int column) 
      {
        String text = item.getText(column);
        if (text == null || text.length() == 0)
          return null;
        return text;
      }
    };
    
    // All three event types must be registered for owner drawing; EraseItem alone would leave
    // cells blank.
    m_table.addListener(SWT.MeasureItem, multiLineListener);
    m_table.addListener(SWT.PaintItem, multiLineListener);
    m_table.addListener(SWT.EraseItem, multiLineListener);
  }
  
  /**
   * Shared header-click handler for every column. Clicking the current sort column flips the
   * direction; clicking another column makes it the sort column in ascending order. The provider
   * is configured with the clicked column's title and the direction.
   */
  public Listener sortListener = new Listener() 
  {
    public void handleEvent(Event e) 
    {
      if(e.type == SWT.Selection)
      {
        TableColumn sortColumn    = m_tableViewer.getTable().getSortColumn();
        TableColumn currentColumn = (TableColumn) e.widget;
        int dir                   = m_tableViewer.getTable().getSortDirection();
        
        // SWT.UP becomes SWT.DOWN and back; any other value becomes SWT.UP.
        if (sortColumn == currentColumn) 
          dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;         
        else 
        {
          m_tableViewer.getTable().setSortColumn(currentColumn);          
          dir = SWT.UP;
        }
        
        String sortIdentifier     = currentColumn.getText();        
        m_policyTableProvider.setConfig(sortIdentifier, dir);
        m_tableViewer.getTable().setSortDirection(dir);
        
        // The selection is saved before resorting and restored afterwards without revealing it, so
        // re-ordering the rows keeps the same elements selected.
        ISelection sel            = m_tableViewer.getSelection();
        // Setting the sorter refreshes the viewer itself; when the provider is already the sorter,
        // an explicit refresh applies the new config.
        if(m_tableViewer.getSorter() != m_policyTableProvider)
          m_tableViewer.setSorter(m_policyTableProvider);
        else
          m_tableViewer.refresh(true, false);
        m_tableViewer.setSelection(sel, false);
      }
    }
  };
  
  /**
   * Reloads the table while keeping the sort column, sort direction and selected policy names. If
   * the column set no longer matches the flags, the table is disposed and rebuilt; otherwise only
   * the input is replaced. Sorting is then reapplied by column title, because the column's index
   * may have changed.
   */
  public void reloadTable()
  {
    String              sortColName = null;
    int                 sortDir     = -1;
    boolean             doSorting   = false;
    
    // The title and direction are captured before a rebuild, which would dispose the column
    // object.
    TableColumn sortCol             = m_table.getSortColumn();
    if(sortCol != null)
    {
      sortColName   = sortCol.getText();
      sortDir       = m_table.getSortDirection();
      
      // Sorting is restored only when the old sort column's title was in the index map.
      if(m_colIndices.containsKey(sortColName) && sortDir != -1)
        doSorting = true;
    }
   
    // store currently selected elements
    ArrayList<String> selection = getTableSelection(); //list of polnames
    
    // A change in columns needs a new table, because createTable is where columns are created and
    // their weights set.
    if(doesColNumberChange()) // new entry table... to adjust width of cols
    {
      // The viewer, columns and listeners tied to this table go with it; createTable makes new
      // ones, including a new provider.
      m_table.dispose();
      
      createTable();
      updateCounters();
      m_compTable.layout(true);
      m_compLabel.layout(true);
    }
    else
    {
      // "REFRESH" asks the provider for fresh elements instead of the null used at creation.
      m_tableViewer.setInput(m_policyTableProvider.getElements("REFRESH"));
      updateCounters();
      m_compTable.layout(true);
      m_compLabel.layout(true);
    }
       
    // restore sorting:    
    if(doSorting == false)
      return;
    
    // Looks the title up in the maps createTable may just have rebuilt. If "Related Agents" was
    // the sort column and the assignments column was added, its index changes from 7 to 8.
    if(m_colIndices.containsKey(sortColName) == true)
    {
      int colIndex = m_colIndices.get(sortColName);
      sortCol       = m_table.getColumn(colIndex);      
      
      // The direction is restored as it was, not flipped the way a header click flips it.
      m_policyTableProvider.setConfig(sortColName, sortDir);
      m_tableViewer.getTable().setSortDirection(sortDir);
      m_tableViewer.getTable().setSortColumn(sortCol);
      if(m_tableViewer.getSorter() != m_policyTableProvider)
        m_tableViewer.setSorter(m_policyTableProvider);
      else
        m_tableViewer.refresh(true, false);
    }
    
    // restore selection
    setTableSelection(selection);
  }
  
  /**
   * Reports whether the optional columns present in the table differ from the current flags,
   * judged only by the column header titles.
   */
  public boolean doesColNumberChange()
  {
    boolean doChange        = false;
    boolean isAgentColActiv = false;
    boolean isAsnColActive  = false;
    
    TableColumn[] cols      = m_table.getColumns();
    for(int i = 0;i < cols.length;i++)
    {
      TableColumn col = cols[i];
      if(col.getText().equals("Related Agents"))
        isAgentColActiv = true;
      else if(col.getText().equals("Related Assignments"))
        isAsnColActive  = true;
    }
    
    // Any mismatch, such as the agents column being present while its flag is now false, means
    // reloadTable must rebuild.
    if(isAgentColActiv != m_showColumn_agent ||
       isAsnColActive  != m_showColumn_asn)
      doChange = true;
    
    return doChange;
  }
  
  /**
   * Shows the selected, total, indication and monitor counts. The old label is disposed and a new
   * one created on each call, so callers lay out m_compLabel afterwards.
   */
  private void updateCounters()
  {
    int pCount    = m_policyTableProvider.getElements(null).length;
    int monCount  = m_policyTableProvider.getMonCount();
    int msgCount  = m_policyTableProvider.getMsgCount();
    
    int selected  = m_table.getSelectionCount();
 
    // The disposed check avoids disposing a label twice, for example when a table rebuild has
    // already taken it down.
    if(m_counter_label != null && m_counter_label.isDisposed() == false)
      m_counter_label.dispose();
    m_counter_label  = m_gui.addTextReadOnlyNoBorder(m_compLabel, null, "", 1, 1, 0, 5, null);
    
    // The total is the length of the provider's element array; the other two counts come from the
    // provider.
    String txtStr = "Selected (" + selected + ")   " +
                    "Total Policies (" + pCount + ")   " +
                    "Indications (" + msgCount + ")   " +
                    "Monitors (" + monCount + ")";
    
    m_counter_label.setText(txtStr);
  }
  
  /** return ArrayList of polnames of the currently selected elements of the table */
  private ArrayList<String> getTableSelection()
  {
    ArrayList<String> list = new ArrayList<String>();
    
    // Each selected item's data is cast to String[] and its element 1, the policy name, is kept.
    TableItem [] tableItems = m_table.getSelection();
    for(int i=0;i < tableItems.length;i++)
    {
      TableItem   ti          = tableItems[i];      
      String[]    item        = (String[]) ti.getData();
      
      list.add(item[1]);
    }
    
    return list;
  }
  
  /**
   * Re-selects the rows whose policy name is in the list; names with no matching row are skipped,
   * and if none match, the current selection is left unchanged.
   */
  private void setTableSelection(ArrayList<String> list)
  {
    if(list.size() == 0)
      return;
    
    String polName                  = "";
    ArrayList<TableItem> tableItem  = new ArrayList<TableItem>();
    
    for(int i = 0;i < list.size();i++)
    {
      polName       = list.get(i);      
      TableItem item  =  getTableItem(polName);
      if(item != null)
        tableItem.add(item);
    }
    
    // Also guards against calling setSelection with an empty array.
    if(tableItem.size() == 0)
      return;
    
    TableItem [] newTI  = new TableItem[tableItem.size()];
    for(int i = 0;i < tableItem.size();i++)
      newTI[i] = tableItem.get(i);
    
    m_table.setSelection(newTI);
  }
  
  /**
   * Linear search over all items by element 1; returns the first match, or null if none matches.
   */
  private TableItem getTableItem(String polName)
  {
    TableItem [] tableItems = m_table.getItems();
    
    for(int i=0;i < tableItems.length;i++)
    {
      TableItem ti          = tableItems[i];
      String[] item         = (String[]) ti.getData();
      if(item[1].equals(polName))
        return ti;
    }
    
    return null;
  }
  
  /**
   * Toggles one optional column, chosen by its title. The menu label says Show or Hide from the
   * current flag, and the action is enabled only when the matching right is present.
   */
  private class ShowHideColumnAction extends Action 
  {
    private String m_colName = null;    
    
    public ShowHideColumnAction(TableViewer tableViewer, String colName) 
    {
      super("showhidecolumnAction");
      setId("showhidecolumnAction");
      m_tableViewer = tableViewer;
      m_colName     = colName;
         
      // A title other than these two leaves the action's default text and makes run do nothing.
      if(m_colName.equals("Related Agents"))
      {
        if(m_showColumn_agent)
          setText("Hide Column Agents");
        else
          setText("Show Column Agents");
        
        setEnabled(m_hasAgentRights);
      }
      else if(m_colName.equals("Related Assignments"))
      {
        if(m_showColumn_asn)
          setText("Hide Column Assignments");
        else
          setText("Show Column Assignments");
        
        setEnabled(m_hasAsnRights);
      }
    }

    /**
     * Toggling the flag, then syncing the checkbox, then calling reloadTable keeps the menu, the
     * checkbox and the table's columns in step; reloadTable rebuilds because doesColNumberChange
     * now reports a difference.
     */
    public void run()
    {
      if(m_colName.equals("Related Agents"))
      {
        m_showColumn_agent = !m_showColumn_agent;
        m_showAgent_chk.setSelection(m_showColumn_agent);
        reloadTable();
      }
      else if(m_colName.equals("Related Assignments"))
      {
        m_showColumn_asn = !m_showColumn_asn;
        m_showAsn_chk.setSelection(m_showColumn_asn);
        reloadTable();
      }
    }
  }
  
  /**
   * Context-menu entry and refresh-button handler that simply reloads the table.
   */
  private class RefreshTableAction extends Action 
  {
    public RefreshTableAction() 
    {
      super("refreshtable");
      setId("refreshtable");
      setText("Refresh");
      setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);

      // The menu entry is disabled for users whose policy right is below OWNER.
      if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)
        setEnabled(false);
    }

    public void run() 
    {
      reloadTable();
    }
  }
  
  /**
   * The content composite is disposed along with the tab item so the widgets created in
   * createMainArea do not outlive it.
   */
  public void dispose()
  {    
    super.dispose();
    if(m_compositeInView != null && !m_compositeInView.isDisposed())
      m_compositeInView.dispose();
  }
  
  public void widgetDefaultSelected(SelectionEvent e){}

  /**
   * Table events are ignored here; for buttons, the data string picks which action to create and
   * run directly.
   */
  public void widgetSelected(SelectionEvent e)
  {
    Object obj = e.getSource();
    if(obj instanceof Table)
    {      
    }
    else if(obj instanceof Button)
    {
      Button b = (Button)obj;
      // The checkbox branches run a new ShowHideColumnAction, which toggles the flag and sets the
      // checkbox to the toggled value, matching the click.
      String name = (String) b.getData();                
      if(name.equals(REFRESH_BTN))
      {
        RefreshTableAction action = new RefreshTableAction();
        action.run();
      }
      else if(name.equals(SEARCH_POL_BTN))
      {
        SearchPolicyAction action = new SearchPolicyAction();
        action.run();
      }
      else if(name.equals(SHOW_ASN_CHK))
      {
        ShowHideColumnAction action = new ShowHideColumnAction(m_tableViewer, "Related Assignments");
        action.run();
      }
      else if(name.equals(SHOW_AGENTS_CHK))
      {
        ShowHideColumnAction action = new ShowHideColumnAction(m_tableViewer, "Related Agents");
        action.run();
      }
      else if(name.equals("STATISTICS"))
      {        
      }        
    } 
  }

  /**
   * One selected row opens that policy; 2 to 50 selected rows open each one; more than 50 open
   * nothing. Elements 1, 0 and 6 of each row are passed to PolicyView.displayPolicy.
   */
  public void doubleClick(DoubleClickEvent event)
  {
    IStructuredSelection ssel = (IStructuredSelection) m_tableViewer.getSelection();
    if(!ssel.isEmpty())
    {
      if(ssel.size() == 1)
      {
        Object o = ssel.getFirstElement();
        if(o instanceof String[])
        {
          String[] pol = (String[]) o;
          PolicyView.displayPolicy(pol[1], pol[0], pol[6], null);
        }
      }
      else if(ssel.size() > 1)
      {
        if(ssel.size() > 50) // don't open too many elements
          return;
        
        for(Iterator it = ssel.iterator();it.hasNext();)
        {
          Object o = it.next();
          if(o instanceof String[])
          {
            String[] pol = (String[]) o;
            PolicyView.displayPolicy(pol[1], pol[0], pol[6], null);
          }
        }
      }
    }
  }
  
  public TableViewer getTableViewer()
  {
    return m_tableViewer;
  }
  
  /**
   * Maps an x position to a column index by summing column widths from the left; returns -1 when
   * the position lies beyond the last column.
   */
  public int getColumnIndex(Table t, int position)
  {
    int                         colIndex  = -1;
    int                         start     = 0;
    int                         end       = 0;
   
    Map<Integer, Integer>       widths    = new LinkedHashMap<Integer, Integer>();
    
    TableColumn[]               colList   = t.getColumns();
    
    // The widths are copied in column-creation order, so the result follows creation order, not
    // any reordering the user has done on screen.
    for(int index = 0;index < t.getColumnCount();index++)
    {
      widths.put(index, colList[index].getWidth());
    }
    
    // start is the sum of the widths before index, and end is start plus this column's width. With
    // widths 28, 200 and 60, position 100 falls in 28 to 228 and gives index 1.
    for(int index = 0; index < widths.size();index++)
    {
      if (index > 0)
        start = start + Integer.valueOf(widths.get(index - 1).toString()).intValue();
      
      end = start + Integer.valueOf(widths.get(index).toString()).intValue();
      // Both bounds are inclusive, so a position exactly on a boundary, such as 28, goes to the
      // left column (index 0).
      if (position >= start && position <= end)
      {
        colIndex = index;
        break;
      }
    }
    
    return colIndex;
  }
  
}
