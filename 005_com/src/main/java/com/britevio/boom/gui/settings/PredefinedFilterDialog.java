/*
 * Builds and runs a modal-style SWT window for editing the predefined event filters, and keeps a
 * separate filter history stored as filterHistory.xml in the user directory. The constructor
 * copies the caller's filters into m_predefFilters_local, and open() then creates the widgets,
 * loads the history and shows the first filter. Choosing a row in the current table or the history
 * list loads that EventFilter into the detail widgets through updateFilterDetails. The column
 * chosen in the column combo decides which one of the text, severity or time sections is enabled,
 * and saveFilter reads only that section back into a new EventFilter that addFilter puts into the
 * working map. Only close() writes the working map back to the caller, while cancel and the
 * window's close button restore the recorded active flags. All filters are keyed by their
 * toString(), so two filters with equal strings count as the same filter everywhere.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.IEventsSummary;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.calendar.CalendarDialog;
import com.britevio.boom.gui.utils.calendar.SWTCalListener;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.HashMapArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PredefinedFilterDialog implements SelectionListener, ModifyListener,ShellListener ,MouseListener{

    /**
     * Refers back to this dialog; the constructor sets it and passes it to the table provider so
     * the provider can set m_selectedFilter.
     */
    public PredefinedFilterDialog evDialog=null;
	public Shell m_shell=null;
	/**
	 * Filter whose values the detail widgets show. Null means a new filter is being entered. The
	 * table selection, the history selection, addFilter and deleteFilter all set it.
	 */
	public EventFilter m_selectedFilter=null;
	public TableViewer m_filter_tv=null;
	public TreeViewer m_treeViewer=null;
	public  PredefFilterTableProvider m_tableProvider=null;
	private FilterFactory m_filterFactory=null;
	/**
	 * History filters keyed by toString(). loadHistory fills it from filterHistory.xml, and
	 * saveHistory writes all of it back after every move or delete.
	 */
	public HashMap<String,EventFilter> m_historyFilters=null;
	public GUIDisplayElements m_gde=null;
	/**
	 * Holds 0 or 1, copied from the availability checkbox by widgetSelected and from the shown
	 * filter by updateFilterDetails; saveFilter passes it unchanged to the new EventFilter.
	 * m_type_k does the same for the KPI checkbox.
	 */
	private int m_type_a=0;
	private int m_type_k=0;
	public Composite m_compMain=null;
	private Table m_filter_table=null;
	public List m_history_list=null;
	public CCombo m_column_Combo=null;
	
	private CCombo m_condition_Combo=null;
	private CCombo m_match_combo=null;
	private Label m_textMatch_label=null;
	private Label m_filterName=null;
	private Text m_label=null;
	private Text m_match_field=null;
	private Button m_unknown_check=null;
	private Button m_normal_check=null;
	private Button m_warning_check=null;
	private Button m_minor_check=null;
	private Button m_major_check=null;
	private Button m_critical_check=null;
	/* array containing widget of severity section*/
	private java.util.List<Object> m_sev_elems=null;
	private Text m_year_field=null;
	private Text m_month_field=null;
	private Text m_day_field=null;
	private Text m_hrs_field=null;
	private Text m_min_field = null;
	private Text m_sec_field=null;
	private Label m_date_label=null;
	private Label m_dateFormat_label=null;
	private Label m_time_label=null;
	private Label m_timeFormat_label=null;
	private Button m_isNot_check=null;
	private Button m_match_check=null;
	private Button m_caseSensitive_check=null;
	private Button m_typeA_check=null;
	private Button m_typeK_check=null;
	
	public Button m_addAsNew_button=null;
	public Button m_delFilter_button=null;
	public Button m_loadFromFile_button=null;
	public Button m_saveToFile_button=null;
	public Button m_moveToHistory_button=null;
	public Button m_moveToCurrent_button=null;
	private Button m_close_button=null;
	public Button m_cancel_button=null;
	public Button m_apply_button=null;
	private Group m_grp_condition=null;
	private Group m_grp_textMatch=null;
	public Group m_grp_severity=null;
	public Group m_grp_dateMatch=null;
	private Label m_calendar_icon=null;
	
	/* GUI identifier*/
	private static final String LABEL="LABEL";
	public static final String NEW_FILTER="*** New Filter ***";
	/**
	 * Data keys that widgets carry through setData or the GUIDisplayElements helpers;
	 * widgetSelected, modifyText and mouseUp dispatch on these strings, so a key must stay unique
	 * among the widgets that share a listener.
	 */
	private static final String FILTER_TABLE="FILTER_TABLE";
	private static final String HISTORY_LIST="HISTOREY_LIST";
	private static final String COLUMN_COMBO  = "COLUMNS_COMBO";
	private static final String CONDITION_COMBO = "CONDITION_COMBO";
	private static final String MATCH_COMBO = "MATCH_COMBO";
	private static final String MATCH_CHECK = "MATCH_CHECK";
	private static final String MATCH_FIELD = "MATCH_FIELD";
	private static final String CASE_SENSITIVE_CHECK = "CASE_SENSITIVE_CHECK";
	private static final String YEAR_FIELD = "YEAR_FIELD";
	private static final String MONTH_FIELD = "MONTH_FIELD";
	private static final String DAY_FIELD = "DAY_FIELD";
	private static final String HRS_FIELD = "HRS_FIELD";
	private static final String MIN_FIELD = "MIN_FIELD";
	private static final String SEC_FIELD = "SEC_FIELD";
	private static final String ISNOT = "ISNOT";
	private static final String TYPE_A = "TYPE_A";
	private static final String TYPE_K = "TYPE_K";
	/* dialog buttons data-keys like add new, delete, apply etc*/
	public static final String ADD_AS_NEW = "ADD_AS_NEW";
	/**
	 * Widget data keys for the dialog buttons, matched by string in widgetSelected.
	 */
	public static final String DEL_FILTER = "DEL_FILTER";
	public static final String LOAD_FROM_FILE = "LOAD_FROM_FILE";
	public static final String SAVE_TO_FILE = "SAVE_TO_FILE";
	private static final String MOVE_TO_HISTORY = "MOVE_TO_HISTORY";
	private static final String MOVE_TO_CURRENT = "ADD_TO_CURRENT";
	private static final String DEL_FROM_HISTORY = "DEL_FROM_HISTORY";
	public static final String APPLY = "APPLY";
	private static final String CLOSE = "CLOSE";
	private static final String CANCEL = "CANCEL";
	/**
	 * Condition texts act both as combo items and as map keys. saveFilter turns them into mode
	 * numbers 1 to 6, and getCondition turns a mode back into the text.
	 */
	private static final String LESS = "<";
	private static final String BIGGER = ">";
	private static final String EXACTLY = "EXACTLY";
	private static final String ENDS_WITH="ENDS WITH";
	private static final String STARTS_WITH="STARTS WITH";
	private static final String CONTAINS="CONTAINS";
	/* indices for each combo box list  e.g. pulldown menu of column*/
	public static Map<String, Integer> m_colIndices=new LinkedHashMap<String, Integer>();
	/**
	 * Each map lists its keys in combo order, and its value is that key's position.
	 * updateFilterDetails uses the value as the index for select().
	 */
	private static Map<String, Integer> m_condTextIndices=new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condDupIndices=new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condSevIndices=new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_sevIndices=new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condTimeIndices=new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condOwnerIndices=new LinkedHashMap<String, Integer>();

	/**
	 * Insertion order of these LinkedHashMaps sets the order of the combo items built in the next
	 * static block.
	 */
	static
	{
		/* mapping between combo box and internal indices*/
		m_colIndices.put("Agent",new Integer(0));
		m_colIndices.put("Application",new Integer(1));
		m_colIndices.put("Duplicates",new Integer(2));
		m_colIndices.put("Group",new Integer(3));
		m_colIndices.put("Host",new Integer(4));
		m_colIndices.put("Object",new Integer(5));
		m_colIndices.put("Severity",new Integer(6));
		m_colIndices.put("Text",new Integer(7));
		m_colIndices.put("Time",new Integer(8));
		m_colIndices.put("SrvTime",new Integer(9));
		m_colIndices.put("Source",new Integer(10));
		m_colIndices.put("CA name",new Integer(11));
		m_colIndices.put("CA value",new Integer(12));
		m_colIndices.put("SlaveServerName",new Integer(13));
		m_colIndices.put("ID",new Integer(14));
		m_colIndices.put("Owned",new Integer(15));
		m_colIndices.put("Node group",new Integer(16));
		m_colIndices.put("AgentID",new Integer(17));
		m_colIndices.put("Node group [Hosts]",new Integer(18));
		/* Mapping for column text*/
		m_condTextIndices.put(CONTAINS,new Integer(0));
		m_condTextIndices.put(STARTS_WITH,new Integer(1));
		m_condTextIndices.put(ENDS_WITH,new Integer(2));
		m_condTextIndices.put(EXACTLY,new Integer(3));
		/* Mapping fo column duplicate*/
		m_condDupIndices.put(EXACTLY,new Integer(0));
		m_condDupIndices.put(LESS,new Integer(1));
		m_condDupIndices.put(BIGGER,new Integer(2));
		/* Mapping for column owner*/
		m_condOwnerIndices.put(EXACTLY,new Integer(0));
		/* Mapping for column time and server time*/
		m_condTimeIndices.put(LESS,new Integer(0));
		m_condTimeIndices.put(BIGGER,new Integer(1));
		/* Mapping for column severity*/
		m_condSevIndices.put(CONTAINS,new Integer(0));
		m_condSevIndices.put(EXACTLY,new Integer(1));
		/* Mapping for severity; between internal list and combo box */
		m_sevIndices.put("unknown",new Integer(0));
		m_sevIndices.put("normal",new Integer(1));
		m_sevIndices.put("warning",new Integer(2));
		m_sevIndices.put("minor",new Integer(3));
		m_sevIndices.put("major",new Integer(4));
		m_sevIndices.put("critical",new Integer(5));

	}
	 
	/**
	 * Combo item arrays built from the key sets above; because the maps keep insertion order, item
	 * i of each list is the key whose index value is i, e.g. m_condDup_List is EXACTLY, <, > with
	 * indices 0, 1, 2.
	 */
	public static java.util.List<String> m_colList=null;
	private static java.util.List<String> m_condText_List=null;
	private static java.util.List<String> m_condDup_List=null;
	private static java.util.List<String> m_condSev_List=null;
	private static java.util.List<String> m_condTime_List=null;
	private static java.util.List<String> m_condOwner_List=null;
	/**
	 * Must run after the first static block, since it reads the maps that block filled.
	 */
	static
	{
		m_colList=new ArrayList<String>(m_colIndices.keySet());
		m_condText_List=new ArrayList<String>(m_condTextIndices.keySet());
		m_condDup_List=new ArrayList<String>(m_condDupIndices.keySet());
		m_condSev_List=new ArrayList<String>(m_condSevIndices.keySet());
		m_condTime_List=new ArrayList<String>(m_condTimeIndices.keySet());
		m_condOwner_List=new ArrayList<String>(m_condOwnerIndices.keySet());
	}
	/**
	 * Value caches for the text-match combo, built on first use of the column by
	 * fillTextMatchCombo. Once a cache is set it is used again as it is, so later changes in the
	 * event summary do not reach this dialog.
	 */
	private ArrayList<String> m_applications=null;
	private ArrayList<String> m_groups=null;
	private ArrayList<String> m_hosts=null;
	private ArrayList<String> m_objects=null;
	private ArrayList<String> m_agents=null;
	/**
	 * Fixed choices for the Owned column, added in the constructor.
	 */
	private ArrayList<String> m_owners=new ArrayList<String>();
	
	/**
	 * The character that fillTextMatchCombo splits summary keys at when they hold no '='.
	 */
	public static final char SEPARATOR_DEFAULT = '\u25BA';

	
	/**
	 * Supplies the applications, groups, hosts and objects that fill the text-match combo.
	 */
	private IEventsSummary m_eventStorageSummary=null;
	/**
	 * Working copy keyed by toString(); every edit, import, delete and move goes here and reaches
	 * the caller only through close().
	 */
	private Map<String, EventFilter> m_predefFilters_local= new HashMap<String, EventFilter>();
	/**
	 * Caller's map; the constructor only reads it, and close() clears and refills it.
	 */
	private Map<String, EventFilter> m_predefFilters= new HashMap<String, EventFilter>();
	/**
	 * Caller's list of filter labels, rebuilt in close() from getLabelOrName() of each working
	 * filter.
	 */
	private List m_list_IB_PF=null;
	/**
	 * Keyed by object identity so that each filter object keeps its own recorded state, whatever
	 * EventFilter's equals and hashCode do.
	 */
	private Map<EventFilter, Boolean> m_activeStates=new IdentityHashMap<EventFilter, Boolean>();
	/**
	 * The dialog works on a copy of the caller's map, and only close() writes it back. The copy is
	 * shallow, so the EventFilter objects are shared. Their activation states are recorded here and
	 * restored when the dialog is cancelled.
	 */
	public PredefinedFilterDialog(IEventsSummary eventStorage, Map<String, EventFilter> predefFilters, List list_IB_PF)
	{

		// Keeps a reference to the caller's map, not a copy, so close() can write results back
		// into the same object.
		this.m_eventStorageSummary=eventStorage;
		this.m_predefFilters=predefFilters;
		this.m_predefFilters_local.putAll(m_predefFilters);
		// Records each filter's active flag before the user can toggle it, so restoreActiveStates
		// can put it back.
		for(EventFilter f : m_predefFilters.values())
			m_activeStates.put(f, Boolean.valueOf(f.m_isActive));
		m_list_IB_PF=list_IB_PF;
		evDialog= this;		
			
		m_historyFilters=new HashMap<String, EventFilter>();
		m_filterFactory=new FilterFactory();
		m_owners.add("Me");
		m_owners.add("Me+Nobody");
		m_owners.add("Nobody");
		m_owners.add("Other");
		m_agents=new ArrayList<String>();
		// Agent names come from the repository, not from the event summary: one host per agent
		// card, sorted so the combo lists them alphabetically.
		Collection<AgentCard> list=Repository.getInstance().getAgentCards();
		Iterator<AgentCard> it=list.iterator();
		while(it.hasNext())		
		{
			AgentCard ac=it.next();
			m_agents.add(ac.getAgentHost());
		}
		Collections.sort(m_agents);
		/*create dialog box (resizable shell trim)*/
		int style=1265;
		// Display.getCurrent() is null off the UI thread, so the dialog must be built on the SWT
		// UI thread; its parent is whatever shell is active at that moment.
		m_shell=new Shell(Display.getCurrent().getActiveShell(), style );			
		m_shell.setLayout(new GridLayout(1, false));
		m_shell.setText("  Predefined Filter Dialog" );
		setImage();
		// Registers shellClosed so that closing the window from its title bar also restores the
		// recorded active flags.
		m_shell.addShellListener(this);
		
	}
	/**
	 * Sets the shell's window icon.
	 */
	public void setImage()
	{
		
		m_shell.setImage(BMUI.IMAGE_FILTERED);
	}
	
	/**
	 * Builds all widgets. The order matters: the history list must exist before loadHistory and
	 * updateHistoryList fill it, and every detail widget must exist before updateFilterDetails
	 * writes to it.
	 */
	protected void createContents(Composite parent) {

		/*  GUIDisplayElements() contains help constants for GUI design */
		m_gde=new GUIDisplayElements();		
		/* composite containing all other sub-composites  */
		m_compMain= new Composite(parent, SWT.NONE);
		// Two columns: the filter table and history on the left, details and buttons on the right.
		GridLayout gdl = new GridLayout(2, false);
		gdl.marginBottom=2;
		gdl.marginTop=2;
		gdl.marginLeft=2;
		gdl.marginRight=2;
		m_compMain.setLayout(gdl);
		m_compMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Left column holds the current filter table, the arrow buttons and the history list,
		// stacked vertically.
		Composite compLeft = new Composite(m_compMain,SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight=0;
		compLeft.setLayout(gl);	
		compLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		/*  List of active filters */
		createFilterListSection(compLeft);
		
		/* Arrow buttons to move filters between current list and history */
		Composite compUpDownBtn = new Composite(compLeft, SWT.NONE);
		gl = new GridLayout(3, true);
		gl.marginHeight=0;
		compUpDownBtn.setLayout(gl);	
		compUpDownBtn.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		
		// Down arrow moves the selected table rows into the history; up arrow copies the selected
		// history entries into the current table.
		m_moveToHistory_button=m_gde.addButton(compUpDownBtn, MOVE_TO_HISTORY,"", false, 120, 10, 1, SWT.ARROW|SWT.DOWN, this);
		m_moveToCurrent_button=m_gde.addButton(compUpDownBtn, MOVE_TO_CURRENT,"", false, 120, 10, 1, SWT.ARROW|SWT.UP, this);
		((GridData)m_moveToCurrent_button.getLayoutData()).horizontalIndent=5;
		
		/* History list of filters */
		createHistoryList(compLeft);
		
		// Right column is not given extra width, so the left lists take any space gained when the
		// window is resized.
		Composite compRight = new Composite(m_compMain,SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight=0;
		compRight.setLayout(gl);	
		compRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));	
		
		/* filter details ( depending on the column and the require condition)*/
		createFilterDetails(compRight);		
		/* button bar containing buttons like close, apply etc.  */
		createButtonBar(compRight);
	
		// History is loaded only after both lists exist; updateFilterDetails then shows the filter
		// that createFilterListSection selected, or new-filter defaults if the table was empty.
		loadHistory();
		/* showing history saved previously */
		updateHistoryList(null);
		/* current filter details */
		updateFilterDetails();	
		
	}
	


	/* Section for list of current filters */
	public void createFilterListSection(Composite parent)
	{
		// Group holding the current filter table and its Delete, Import and Export buttons.
		Group grp_filterList = new Group(parent, SWT.SHADOW_NONE);
		grp_filterList.setText("Current Filters: ");
		grp_filterList.setLayout(new GridLayout(2, false));	
		grp_filterList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		
		/* table for displaying the registered filters */
		m_filter_table=new Table(grp_filterList, SWT.VIRTUAL|SWT.FULL_SELECTION|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL|SWT.CHECK|SWT.MULTI);
		// The CHECK style gives each row the box mouseUp uses to toggle a filter's active flag;
		// MULTI lets Delete and the down arrow act on several rows.
		m_filter_table.setHeaderVisible(false);
		m_filter_table.setLinesVisible(false);
		m_filter_table.setData(FILTER_TABLE);
		m_filter_table.addMouseListener(this);
		GridData gdData = new GridData(GridData.FILL_BOTH);
		gdData.verticalSpan=3;
		gdData.widthHint=250;
		gdData.heightHint=130;
		m_filter_table.setLayoutData(gdData);
		
		/* column containing the active check box of the filter */
		TableColumn col1 = new TableColumn(m_filter_table, SWT.CENTER);
		// getColumnIndex adds up these widths, so a click at x from 0 to 20 counts as the checkbox
		// column.
		col1.setWidth(20);
		
		/* column to contain labels of filter if provided, otherwise filter names */
		TableColumn col2 = new TableColumn(m_filter_table, SWT.LEFT);
		col2.setWidth(248);
		
		/* table viewer for translating filter objects into readable string representation*/
		m_filter_tv=new TableViewer(m_filter_table);
		// One object serves as both content and label provider and keeps its own list built from
		// the working map.
		m_tableProvider=new PredefFilterTableProvider(m_filter_tv, this.evDialog, m_predefFilters_local);
		m_filter_tv.setContentProvider(m_tableProvider);
        m_filter_tv.setLabelProvider(m_tableProvider);           
        // The provider ignores the input object and always returns its own list, so this only
        // starts the first fill.
        m_filter_tv.setInput(m_tableProvider.getElements(null));      
        
        // The first selected row drives the detail view. The up arrow is disabled and the history
        // selection is cleared, so only one list at a time is the source of the shown filter.
        m_filter_tv.addSelectionChangedListener(new ISelectionChangedListener()
        {
			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSource() instanceof TableViewer)
				{
					TableItem[] itemList=m_filter_tv.getTable().getSelection();
					if(itemList.length > 0)
					{
						m_selectedFilter=(EventFilter)itemList[0].getData();
						updateFilterDetails();
					}
					m_gde.enableField(m_moveToCurrent_button, false);
					m_gde.enableField(m_moveToHistory_button, true);
					m_history_list.deselectAll();
				}
				
			}
        	
        });
        
        // Preselects the first row so createContents opens with a filter shown instead of
        // new-filter defaults.
        if(m_filter_tv.getTable().getItemCount()  > 0)
        {
        	m_filter_tv.getTable().select(0);
        	m_selectedFilter=(EventFilter)m_filter_tv.getTable().getItem(0).getData();
        }
		/* buttons for delete, import and export located beside the list */
		m_delFilter_button = m_gde.addButton(grp_filterList, DEL_FILTER," Delete ", true, 120, 10, 1, this);
		((GridData)m_delFilter_button.getLayoutData()).grabExcessVerticalSpace=true;
		// Import and Export read and write filter files through FilterFactory in widgetSelected.
		m_loadFromFile_button = m_gde.addButton(grp_filterList, LOAD_FROM_FILE," Import ", true, 120, 10, 1, this);
		((GridData)m_loadFromFile_button.getLayoutData()).horizontalAlignment=SWT.BOTTOM;		
		m_saveToFile_button = m_gde.addButton(grp_filterList, SAVE_TO_FILE," Export ", true, 120, 10, 1, this);
		((GridData)m_saveToFile_button.getLayoutData()).horizontalAlignment=SWT.BOTTOM;		
	
	}
	/**
	 * History group: a multi-select list of history filter names with a Delete button below it.
	 */
	public void createHistoryList(Composite parent)
	{
		
		Group grp_history = new Group(parent, SWT.SHADOW_NONE);
		grp_history.setText("Filter History: ");
		grp_history.setLayout(new GridLayout(2, false));	
		grp_history.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		// Selecting an entry shows it in the details; the default selection event moves it to the
		// current table through widgetDefaultSelected.
		m_history_list=new List(grp_history, SWT.V_SCROLL|SWT.H_SCROLL|SWT.MULTI|SWT.BORDER);
		m_history_list.setData(HISTORY_LIST);
		GridData gd=new GridData(250, 100);
		gd.horizontalAlignment=SWT.FILL;
		gd.verticalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace=true;
		gd.grabExcessVerticalSpace=true;
		m_history_list.setLayoutData(gd);
		m_history_list.addSelectionListener(this);
		/* delete button located below history list */
		m_gde.addButton(grp_history, DEL_FROM_HISTORY," Delete ", true, 120, 10, 1, this);				
	}
	
	/* Section showing details of selected filter */
	public void createFilterDetails(Composite parent)
	{
		
		// Detail area: filter name, label, column, condition, then the text, severity and time
		// sections and the type checkboxes.
		Group grp_filterDetails = new Group(parent, SWT.SHADOW_NONE);
		grp_filterDetails.setText("Filter Details");
		grp_filterDetails.setLayout(new GridLayout(2, false));	
		grp_filterDetails.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		// Shows the filter's toString() in black, or NEW_FILTER in the critical colour when no
		// filter is selected.
		m_filterName=m_gde.addTextField(grp_filterDetails, null, NEW_FILTER, 2, 1, SWT.NONE,SWT.NONE,BMUI.font_arial8_bold);
		((GridData)m_filterName.getLayoutData()).widthHint=40;
		/* filter name fills all other space if possible */
		((GridData)m_filterName.getLayoutData()).horizontalAlignment=SWT.FILL;		
		m_filterName.setForeground(BMUI.color_critical);
				
		/* label of the filter */
		m_label=m_gde.addInputFieldSingle(grp_filterDetails,LABEL, "Label: ", "", 1, 1, SWT.NONE,SWT.NONE,120,this);
		((GridData)m_label.getLayoutData()).horizontalAlignment=SWT.FILL;
		
		/* group containing column pull down menu; */
		Group grpCol = new Group(grp_filterDetails, SWT.SHADOW_NONE);
		grpCol.setText("Select Column");
		grpCol.setLayout(new GridLayout(2, false));	
		GridData gd=new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent=5;
		grpCol.setLayoutData(gd);			
		// Column combo starts at the first column key; each change goes through widgetSelected to
		// refill the match and condition combos.
		m_column_Combo= m_gde.addDropDown(grpCol, COLUMN_COMBO, null, m_colList.toArray(new String[0]), m_colList.get(0), null, 2, 1, 1, 1, this);		
		((GridData)m_column_Combo.getLayoutData()).widthHint=40;
		((GridData)m_column_Combo.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_column_Combo.getLayoutData()).grabExcessHorizontalSpace=true;
		
		/* group containing NOT checkbox and relation pull down menu; */
		m_grp_condition = new Group(grp_filterDetails, SWT.SHADOW_NONE);
		m_grp_condition.setText("Select Condition");
		m_grp_condition.setLayout(new GridLayout(2, false));	
		m_grp_condition.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		/* checkbox to negate condition in filter */
		m_isNot_check=m_gde.addCheckbox(m_grp_condition, ISNOT, "NOT", false, 1, 1, 1, this);
		
		// Starts with the text conditions; fillConditionCombo swaps the items when the column
		// changes.
		m_condition_Combo=m_gde.addDropDown(m_grp_condition, CONDITION_COMBO, null, m_condText_List.toArray(new String[0]), m_condText_List.get(0), null, 1, 1, 1, 1, this);
		((GridData)m_condition_Combo.getLayoutData()).horizontalAlignment=SWT.FILL;		
		((GridData)m_condition_Combo.getLayoutData()).grabExcessHorizontalSpace=true;
		
		m_grp_textMatch = new Group(grp_filterDetails, SWT.SHADOW_NONE);
		m_grp_textMatch.setText("Text Matching");
		GridLayout gl=new GridLayout(2, false);
		gl.verticalSpacing=0;
		m_grp_textMatch.setLayout(gl);	
		m_grp_textMatch.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		m_textMatch_label=m_gde.addTextField(m_grp_textMatch, null, "Existing values: ", 1, 1,1,1,null);
		// Starts empty and is filled by fillTextMatchCombo with known values for the chosen
		// column.
		m_match_combo=m_gde.addDropDown(m_grp_textMatch, MATCH_COMBO, null, new String[0], "",null, 1, 1, 1, 1,this);	
		((GridData)m_match_combo.getLayoutData()).widthHint=40;
		((GridData)m_match_combo.getLayoutData()).horizontalAlignment=SWT.FILL;		
		((GridData)m_match_combo.getLayoutData()).grabExcessHorizontalSpace=true;
		m_match_combo.setVisibleItemCount(35);
		
		/* checkbox + text field needed to allow to type user given pattern for filter; alternative to choose existing pattern from combo */
		m_match_check=m_gde.addCheckbox(m_grp_textMatch, MATCH_CHECK, "Free Text:", false, 1, 1, 1, this);
		// Free-text pattern field, enabled only while the Free Text box is ticked.
		m_match_field=m_gde.addInputFieldSingle(m_grp_textMatch, MATCH_FIELD, null, "", 1, 1, 1, 1,150,this);
		((GridData)m_match_field.getLayoutData()).grabExcessHorizontalSpace=true;
		((GridData)m_match_field.getLayoutData()).horizontalAlignment=SWT.FILL;
		m_gde.enableField(m_match_field, false);
		/* dummy text field for correct re-sizing/appearance*/
		m_gde.addTextField(m_grp_textMatch, null, "", 1, 1,1,1,null);
		// The case flag is saved with every filter but only shown again when the filter's pattern
		// is free text.
		m_caseSensitive_check=m_gde.addCheckbox(m_grp_textMatch, CASE_SENSITIVE_CHECK, "Case Sensitive", false, 1, 1, 1, this);
	
		
		/* severity section; can be used in combination with availability/kpi type */
		m_sev_elems = new ArrayList<Object>();
		
		// Nine grid columns hold one checkbox, icon and label for each of three severities per
		// row.
		m_grp_severity = new Group(grp_filterDetails, SWT.SHADOW_NONE);
		m_grp_severity.setText("Severity");
		gl=new GridLayout(9, false);
		gl.verticalSpacing=0;
		m_grp_severity.setLayout(gl);	
		m_grp_severity.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		/* for each severity a checkbox, the severity image and a label are created */
		m_unknown_check=m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, this);		
		// The severity checkboxes carry an empty data key that matches no branch in
		// widgetSelected; only saveFilter reads their state.
		Label unknown_icon = new Label(m_grp_severity, SWT.NONE);
		unknown_icon.setImage(BMUI.IMAGE_UNKNOWN);		
		Label unknown_label=new Label(m_grp_severity, SWT.NONE);
		unknown_label.setText("unknown");		
		m_sev_elems.add(m_unknown_check);
		m_sev_elems.add(unknown_icon);
		m_sev_elems.add(unknown_label);
		
		
		m_normal_check=m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, this);		
		((GridData)m_normal_check.getLayoutData()).horizontalIndent=30;		
		Label normal_icon = new Label(m_grp_severity, SWT.NONE);
		normal_icon.setImage(BMUI.IMAGE_NORMAL);		
		Label normal_label=new Label(m_grp_severity, SWT.NONE);
		normal_label.setText("normal");		
		m_sev_elems.add(m_normal_check);
		m_sev_elems.add(normal_icon);
		m_sev_elems.add(normal_label);
		
		
		
		m_warning_check=m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, this);		
		((GridData)m_warning_check.getLayoutData()).horizontalIndent=30;		
		Label warning_icon = new Label(m_grp_severity, SWT.NONE);
		warning_icon.setImage(BMUI.IMAGE_WARNING);		
		Label warning_label=new Label(m_grp_severity, SWT.NONE);
		warning_label.setText("warning");		
		m_sev_elems.add(m_warning_check);
		m_sev_elems.add(warning_icon);
		m_sev_elems.add(warning_label);
		
		
		
		m_minor_check=m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, this);		
		Label minor_icon = new Label(m_grp_severity, SWT.NONE);
		minor_icon.setImage(BMUI.IMAGE_MINOR);		
		Label minor_label=new Label(m_grp_severity, SWT.NONE);
		minor_label.setText("minor");		
		m_sev_elems.add(m_minor_check);
		m_sev_elems.add(minor_icon);
		m_sev_elems.add(minor_label);
		
		
		
		
		m_major_check=m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, this);		
		((GridData)m_major_check.getLayoutData()).horizontalIndent=30;		
		Label major_icon = new Label(m_grp_severity, SWT.NONE);
		major_icon.setImage(BMUI.IMAGE_MAJOR);		
		Label major_label=new Label(m_grp_severity, SWT.NONE);
		major_label.setText("major");		
		m_sev_elems.add(m_major_check);
		m_sev_elems.add(major_icon);
		m_sev_elems.add(major_label);
		
		
		
		m_critical_check=m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, this);		
		((GridData)m_critical_check.getLayoutData()).horizontalIndent=30;		
		Label critical_icon = new Label(m_grp_severity, SWT.NONE);
		critical_icon.setImage(BMUI.IMAGE_CRITICAL);		
		Label critical_label=new Label(m_grp_severity, SWT.NONE);
		critical_label.setText("critical");		
		m_sev_elems.add(m_critical_check);
		m_sev_elems.add(critical_icon);
		m_sev_elems.add(critical_label);
		
		// Starts in combo-based text mode; this also clears and disables all severity boxes. The
		// date group does not exist yet and this call does not touch it.
		enableTextMatching(true, true, false, false);
		
		/* date match section, containing date and time and calendar */
		
		m_grp_dateMatch = new Group(grp_filterDetails, SWT.SHADOW_NONE);
		// Twelve grid columns: date label, three date fields, calendar icon, format label, time
		// label, three time fields, format label, and one spare column.
		m_grp_dateMatch.setText("Time Matching");
		m_grp_dateMatch.setLayout(new GridLayout(12, false));	
		m_grp_dateMatch.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		m_date_label=m_gde.addTextField(m_grp_dateMatch, null, "Date: ", 1, 1,1,1,null);
		((GridData)m_date_label.getLayoutData()).verticalAlignment=SWT.CENTER;	
		
		// Text limits of 4 and 2 characters match the zero-padded parts that saveFilter writes.
		m_year_field=m_gde.addInputFieldSingle(m_grp_dateMatch, YEAR_FIELD, null, "",1, 1, 1, 1, 30,this);
		m_year_field.setTextLimit(4);
		m_month_field=m_gde.addInputFieldSingle(m_grp_dateMatch, MONTH_FIELD, null, "",1, 1, 1, 1, 15,this);
		m_month_field.setTextLimit(2);
		m_day_field=m_gde.addInputFieldSingle(m_grp_dateMatch, DAY_FIELD, null, "",1, 1, 1, 1, 15,this);
		m_day_field.setTextLimit(2);
		
		m_calendar_icon = new Label(m_grp_dateMatch, SWT.NONE);
		m_calendar_icon.setImage(BMUI.IMAGE_CALENDAR);
		// Clicking the calendar icon opens a blocking date picker; once it closes, the chosen
		// year, month and day strings are copied into the fields, and modifyText checks them.
		m_calendar_icon.addListener(SWT.MouseUp, new Listener()
						{
							public void handleEvent(Event event)
							{
								// With setBlockOnOpen(true), open() returns only after the
								// calendar closes, so the listener holds the final date when the
								// fields are set.
								CalendarDialog cd=new CalendarDialog(m_shell);	
								SWTCalListener calendar2=new SWTCalListener();
								cd.addDateChangedListener(calendar2);								
								cd.setBlockOnOpen(true);
					            cd.open();
					            m_year_field.setText(calendar2.getYear());
					            m_month_field.setText(calendar2.getMonth());
					            m_day_field.setText(calendar2.getDay());
							}
						}
						);
		
		// Format hints only; the fields are parsed separately in saveFilter.
		m_dateFormat_label=m_gde.addTextField(m_grp_dateMatch, null, "yyyy/mm/dd  ", 1, 1,1,1,null);
		((GridData)m_dateFormat_label.getLayoutData()).verticalAlignment=SWT.CENTER;
		
		m_time_label=m_gde.addTextField(m_grp_dateMatch, null, "Time: ", 1, 1,1,20,null);
		((GridData)m_time_label.getLayoutData()).verticalAlignment=SWT.CENTER;	
		m_hrs_field=m_gde.addInputFieldSingle(m_grp_dateMatch, HRS_FIELD, null, "",1, 1, 1, 1, 15,this);
		m_hrs_field.setTextLimit(2);
		m_min_field=m_gde.addInputFieldSingle(m_grp_dateMatch, MIN_FIELD, null, "",1, 1, 1, 1, 15,this);
		m_min_field.setTextLimit(2);
		m_sec_field=m_gde.addInputFieldSingle(m_grp_dateMatch, SEC_FIELD, null, "",1, 1, 1, 1, 15,this);
		m_sec_field.setTextLimit(2);
		
		m_timeFormat_label=m_gde.addTextField(m_grp_dateMatch, null, "h/m/s", 1, 1,1,1,null);
		((GridData)m_timeFormat_label.getLayoutData()).verticalAlignment=SWT.CENTER;
	
		
		Composite comp = new Composite(grp_filterDetails,SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginWidth=0;
		gl.marginHeight=0;
		comp.setLayout(gl);	
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		/* checkboxes for the availability and KPI type of the filter */
		m_typeA_check=m_gde.addCheckbox(comp, TYPE_A, "AND +Availability", false,1, 1, 5, this);
		// Ticking either box sets m_type_a or m_type_k to 1, which saveFilter passes into the new
		// filter.
		m_typeK_check=m_gde.addCheckbox(comp, TYPE_K, "AND +KPI", false,1, 1, 5, this);
		
	}
	
	/* buttons on the right of dialog below the filter details*/
	public void createButtonBar(Composite parent)
	{
		// Four equal columns for Add As New, Apply, Close and Cancel.
		Composite compButton = new Composite(parent,SWT.NONE);
		GridLayout gl = new GridLayout(4, true);
		gl.marginWidth=0;
		gl.marginHeight=0;
		compButton.setLayout(gl);	
		GridData gd=new GridData(SWT.RIGHT, SWT.TOP, true, true, 2, 1);
		gd.verticalIndent=10;
		compButton.setLayoutData(gd);
		
		m_addAsNew_button = m_gde.addButton(compButton, ADD_AS_NEW," Add As New ", true, 120, 60, 1, this);
		m_addAsNew_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_apply_button = m_gde.addButton(compButton, APPLY," Apply ", true, 120, 60, 1, this);
		m_apply_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_close_button = m_gde.addButton(compButton, CLOSE," Close ", true, 120, 60, 1, this);
		m_close_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));	
		m_cancel_button= m_gde.addButton(compButton, CANCEL," Cancel ", true, 120, 60, 1, this);
		m_cancel_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));	
		
	}
	
	/* condition items combo box */
	public void fillConditionCombo(String colType)
	{
		
		// Chooses condition items by column name; a null column leaves the combo empty. For
		// example "SrvTime" gets "<" and ">", and any column without its own list, such as Host,
		// gets the four text conditions.
		m_condition_Combo.removeAll();
		if(colType == null)
			return;
		if(colType.equals("Duplicates"))
			m_condition_Combo.setItems(m_condDup_List.toArray(new String[0]));
		else if(colType.equals("Severity"))
			m_condition_Combo.setItems(m_condSev_List.toArray(new String[0]));
		else if(colType.equals("Time") || colType.equals("SrvTime"))
			m_condition_Combo.setItems(m_condTime_List.toArray(new String[0]));
		else if(colType.equals("Owned"))
			m_condition_Combo.setItems(m_condOwner_List.toArray(new String[0]));
		else
		{
			m_condition_Combo.setItems(m_condText_List.toArray(new String[0]));
		}
		// Selects the first condition, so a column change always starts from index 0, e.g.
		// CONTAINS for text columns.
		if(m_condition_Combo.getItemCount()>0)
			m_condition_Combo.select(0);
		
	}

	/*  fill text match combo with data from the event summary */
	public void fillTextMatchCombo(String colType) 
	{
		
		// Fills the value combo for a column and switches on the matching input section. Four
		// cases: a value list (Agent, Owned, and Application, Group, Host, Object from the event
		// summary), free text only, a time section for Time and SrvTime, and severity boxes for
		// Severity.
		java.util.Set<String> keySet= null;
		// With no column only free text remains possible.
		if(colType == null)
		{
			m_match_combo.removeAll();
			enableTextMatching(true, false, true, false);
			enableTimeMatching(false);
			enableCondSection(true, true, true);
			return;
		}
		
		ArrayList<String> tmpList=null;
		if(colType.equals("Application"))
		{
			keySet= m_eventStorageSummary.getApplications().keySet();
			tmpList=m_applications;
		}
		else if(colType.equals("Group"))
		{
			keySet= m_eventStorageSummary.getMsgGrps().keySet();
			tmpList=m_groups;
		}
		else if(colType.equals("Host"))
		{
			keySet= m_eventStorageSummary.getHosts().keySet();
			tmpList=m_hosts;
		}
		else if(colType.equals("Object"))
			{
				keySet=m_eventStorageSummary.getObjects().keySet();
				tmpList=m_objects;
			}
		else if(colType.equals("Agent"))
		{
			// Agent and Owned use lists built in the constructor, so they skip the summary lookup.
			tmpList=m_agents;
		}
		else if(colType.equals("Owned"))
			tmpList=m_owners;
		
		// A null tmpList means either the column has no list yet or it takes no list at all; only
		// the four summary columns have a keySet here.
		if(tmpList == null)
		{
			HashMap<String, Object> tmpMap=null;
			if(keySet!=null)
			{
				java.util.List<String> keys=new ArrayList<String>(keySet);
				// retrieving only distinct values without the part after a separator
				tmpMap= new 	HashMap<String, Object>();				
				// Keeps the part of each key before the first '=', or else before the separator,
				// so distinct prefixes become one combo entry. For example keys "a=1" and "a=2"
				// both give "a"; a key with neither character is kept whole.
				for (int i=0;i< keys.size(); i++)
				{
					String keyStr=keys.get(i).toString();
					String [] split= keyStr.split("=");
					if(split.length > 1)
						tmpMap.put(split[0], null);
					else
					{
						// Only reached when the key has no '='.
						split=keyStr.split("\\u25BA");
				
						if(split.length > 1)
							tmpMap.put(split[0], null);
						else
							tmpMap.put(keyStr,null);
					}
				}
				// Duplicates collapse in the map keys; the result is sorted and cached for the
				// next call with the same column.
				tmpList= new ArrayList<String>(tmpMap.keySet());
				Collections.sort(tmpList);
				if(colType.equals("Application"))
				{
					m_applications=tmpList;
				}
				else if(colType.equals("Group"))
				{
					m_groups=tmpList;
				}
				else if(colType.equals("Host"))
				{
					m_hosts=tmpList;
				}
				else if(colType.equals("Object"))
					{
						m_objects=tmpList;
					}

			}
		}
		// Any column with a value list uses the combo, which starts on its first value.
		if(tmpList != null)
		{
			m_match_combo.removeAll();
			m_match_combo.setItems(tmpList.toArray(new String[0]));
			m_match_combo.select(0);
			enableTextMatching(true, true, false, false);
			enableTimeMatching(false);
			enableCondSection(true, true, true);
		}
		else if(colType.equals("Time") || colType.equals("SrvTime"))
		{
			// Time columns use only the date and time fields; text matching is switched off and
			// its fields are cleared.
			enableTimeMatching(true);
			enableTextMatching(false, false, false, false);
			enableCondSection(true, true, true);
		}
		else if(colType.equals("Severity"))
		{
			// Severity turns text matching off and enables the six severity boxes, all cleared.
			enableTextMatching(false, false, false, true);
			enableTimeMatching(false);
			enableCondSection(true, true, true);
			// Leaves the condition combo editable for the Severity column.
			m_condition_Combo.setEditable(true);
		}
		else
		{
			// Columns such as Text, Duplicates or ID have no list, so only the free-text field is
			// enabled and the combo is emptied.
			m_match_combo.removeAll();		
			enableTextMatching(true, false, true, false);
			enableTimeMatching(false);
			enableCondSection(true, true, true);
		}

	
	}

	
	/**
	 * Rebuilds the history list from the map keys, whose order follows HashMap iteration, then
	 * reselects the given names.
	 */
	public void updateHistoryList(java.util.List<String> selection)
	{

		if(m_history_list.getItemCount() > 0)
		{
			m_history_list.removeAll();
		}
		Iterator<String> iter = m_historyFilters.keySet().iterator();
		while(iter.hasNext())
		{
			String fName=iter.next();
			m_history_list.add(fName);
		}
		setHistoryListSelection(selection);
	}
	
	public void setHistoryListSelection(java.util.List<String> selection)
	{
		// Null or empty selection leaves nothing selected after the rebuild.
		if(selection==null || selection.size() < 1)
			return;
		String []items=new String[selection.size()];
		for(int i=0; i< selection.size(); i++)
			items[i]= selection.get(i);
		// Selects every history item whose text equals one of the given names.
		m_history_list.setSelection(items);
		
	}
	
	/**
	 * Loads m_selectedFilter into the detail widgets. The combos are refilled before any select()
	 * call, because refilling replaces their items and resets the enabled state and selections
	 * that the later steps then set.
	 */
	public void updateFilterDetails()
	{		
		EventFilter ef=m_selectedFilter;
		// With no filter the defaults are shown and Apply is disabled, since Apply replaces the
		// selected filter.
		if(ef == null)
		{
			newFilterDetails();
			m_gde.enableField(m_apply_button, false);	
			return;
		}
		// The filter's column must be one of the combo items; otherwise the first column is shown
		// with its defaults, Apply stays disabled and no other filter values are loaded.
		boolean columnFound=false;
		String[] values = m_column_Combo.getItems();
		for (int i=0;i<values.length; i++)
		{
			if(values[i].equals(ef.m_column))
			{
				m_column_Combo.select(i);
				columnFound=true;
				break;
			}
		}
		if(!columnFound)
		{
			m_column_Combo.select(0);
			fillTextMatchCombo(m_column_Combo.getText());
			fillConditionCombo(m_column_Combo.getText());
			m_gde.enableField(m_apply_button, false);	
			return;
		}
		m_gde.enableField(m_apply_button, true);	
		
		// Both combos are refilled for the filter's column so that the index lookups below find
		// matching items.
		fillTextMatchCombo(ef.m_column);
		fillConditionCombo(ef.m_column);

		/* tooltips needs a line break*/
		String efStr=ef.toString();
		m_filterName.setText(efStr);
		m_filterName.setForeground(BMUI.color_black);
		// Each '|' in the name becomes a line break in the tooltip.
		if(efStr.indexOf("|") != -1)
		{
			efStr=efStr.replaceAll("\\|", "\n");
		}
		m_filterName.setToolTipText(efStr);
		m_label.setText(ef.getLabel());
		// The NOT box stays enabled for every non-time column except Owned.
		boolean isNotEnabled=true;
		if(!ef.m_column.equals("Time") && !ef.m_column.equals("SrvTime"))
		{
			if(ef.m_column.equals("Duplicates"))
			{
				// getCondition turns the stored mode into its text and the column's index map
				// gives the combo position; e.g. mode 6 gives "<", which is index 1 for
				// Duplicates.
				m_condition_Combo.select(m_condDupIndices.get(getCondition(ef.m_mode)).intValue());
			}
			else if(ef.m_column.equals("Severity"))
				m_condition_Combo.select(m_condSevIndices.get(getCondition(ef.m_mode)).intValue());
			else if(ef.m_column.equals("Owned"))
				{
					m_condition_Combo.select(m_condOwnerIndices.get(getCondition(ef.m_mode)).intValue());
					// Owned has only the EXACTLY condition, and its NOT box is disabled.
					isNotEnabled=false;
				}
				
			else
				m_condition_Combo.select(m_condTextIndices.get(getCondition(ef.m_mode)).intValue());
			
			// enableCondSection always clears the NOT box, so the filter's NOT flag must be set
			// after it.
			enableCondSection(true, isNotEnabled, true);
			m_isNot_check.setSelection(ef.m_isNOT);
		}
		else
		{
			// For time columns the NOT box is shown with the filter's flag but is disabled.
			enableCondSection(true, false, true);
			m_isNot_check.setSelection(ef.m_isNOT);
			m_condition_Combo.select(m_condTimeIndices.get(getCondition(ef.m_mode)).intValue());
		}
		// A severity pattern lists names joined by '|'. fillTextMatchCombo has already cleared all
		// boxes, so only the listed names end up ticked; e.g. "minor|critical" ticks two boxes,
		// and unknown names are ignored.
		if(ef.m_column.equals("Severity"))
		{
			try		
			{
				String [] sList=ef.m_pattern.split("\\|");			
				for(int i=0;i < sList.length; i++)
				{
					if(sList[i].equals("unknown"))
						m_unknown_check.setSelection(true);
					else if(sList[i].equals("normal"))
						m_normal_check.setSelection(true);
					else if(sList[i].equals("warning"))
						m_warning_check.setSelection(true);
					else if(sList[i].equals("minor"))
						m_minor_check.setSelection(true);
					else if(sList[i].equals("major"))
						m_major_check.setSelection(true);
					else if(sList[i].equals("critical"))
						m_critical_check.setSelection(true);
				}
			}
			catch(PatternSyntaxException e)
			{
				RTLogger.print(1, "Error splitting filter severity pattern="+ef.m_pattern+"  "+e.getMessage());
				RTLogger.print(2, "", e);
			}
		}
		else if(ef.m_column.equals("Time") || ef.m_column.equals("SrvTime"))
		{				
			// A time pattern has the shape saveFilter writes, "yyyy-mm-dd hh:mm:ss:000". It is
			// split at the space, then at '-' and ':'; only the first three time parts fill the
			// fields, so the trailing millisecond part is not shown.
			String [] list=ef.m_pattern.split(" ");
			String date=list[0];
			String time=list[1];
			String[] dateList=date.split("-");
			String[] timeLIst=time.split(":");
			m_year_field.setText(dateList[0]);
			m_month_field.setText(dateList[1]);
			m_day_field.setText(dateList[2]);
			m_hrs_field.setText(timeLIst[0]);
			m_min_field.setText(timeLIst[1]);
			m_sec_field.setText(timeLIst[2]);				
		}
		else
		{
			// A pattern found among the combo values is shown as a combo selection; any other
			// pattern, or an empty list or pattern, goes into the free-text field together with
			// its case flag.
			String [] list=m_match_combo.getItems();
			if(list != null && list.length > 0 && ef.m_pattern != null && ef.m_pattern.length() > 0)				
			{
				ArrayList<String> al=new ArrayList<String>(Arrays.asList(list));
				// Exact, case-sensitive match against the combo items.
				if(al.contains(ef.m_pattern))
				{
					m_gde.enableField(m_match_combo, true);
					for(int i=0 ; i < list.length; i++)
					{
						if(list[i].equals(ef.m_pattern))
						{
							m_match_combo.select(i);
						}
					}
				}
				else
				{
					enableTextMatching(true, false, true, false);
					m_match_field.setText(ef.m_pattern);
					m_caseSensitive_check.setSelection(ef.m_caseSensitive);
				}
			}
			else
			{
				enableTextMatching(true, false, true, false);
				m_match_field.setText(ef.m_pattern);
				m_caseSensitive_check.setSelection(ef.m_caseSensitive);
			}
		}
		// Both type checkboxes and their mirror fields are set from the filter, so saving without
		// touching them keeps the filter's types.
		m_typeA_check.setSelection((ef.m_Availability==1)?true:false);
		m_typeK_check.setSelection((ef.m_KPIs==1)?true:false);

		m_type_a= ef.m_Availability;
		m_type_k= ef.m_KPIs;

	}

	/* sets values to default selection for a new filter */
	public void newFilterDetails()
	{		
		// Clears the selection first, so a later Apply has no filter to replace;
		// updateFilterDetails disables Apply for this state.
		m_selectedFilter=null;
		m_filterName.setText(NEW_FILTER);
		m_filterName.setForeground(BMUI.color_critical);
		m_label.setText("");
		m_column_Combo.select(0);
		m_isNot_check.setSelection(false);	
		m_condition_Combo.select(0);
		
		// These enable states are provisional: the fillTextMatchCombo call at the end applies the
		// first column's section rules and overrides them.
		m_gde.enableField(m_match_combo, true);
		m_match_combo.select(0);		
		
		m_gde.enableField(m_match_check, true);	
		m_match_check.setSelection(false);
		
		m_gde.enableField(m_caseSensitive_check, false);	
		m_caseSensitive_check.setSelection(false);
		
		m_gde.enableField(m_match_field, true);
		m_match_field.setText("");
		m_typeA_check.setSelection(false);		
		m_typeK_check.setSelection(false);		
		// Refills both combos for the first column, which also sets the enabled sections for that
		// column.
		fillTextMatchCombo(m_column_Combo.getItem(0));
		fillConditionCombo(m_column_Combo.getItem(0));
	}
	
	/**
	 * group false forces the NOT box and condition combo off, whatever was passed in.
	 */
	public void enableCondSection(boolean group, boolean checkbox, boolean combo)
	{
		if(!group)
		{
			combo=false;
			checkbox=false;
		}
		m_grp_condition.setEnabled(group);
		m_gde.enableField(m_isNot_check, checkbox);
		// Always clears NOT; callers that show a stored filter set it again afterwards.
		m_isNot_check.setSelection(false);			
		m_gde.enableField(m_condition_Combo, combo);
		
		
	}
	/**
	 * Switches the text-match and severity sections. Callers use four patterns:
	 * (true,true,false,false) for value lists, (true,false,true,false) for free text,
	 * (false,false,false,false) for time, and (false,false,false,true) for severity.
	 */
	public void enableTextMatching(boolean group, boolean combo, boolean text, boolean severity)
	{
		// A disabled group forces both the combo and the free text off.
		if(!group)
		{
			text=false;
			combo=false;
		}
		m_grp_textMatch.setEnabled(group);
		m_textMatch_label.setEnabled(combo);
		m_gde.enableField(m_match_combo, combo);		
		m_gde.enableField(m_match_check,(!group || !text)? false:true);
		// The Free Text box is ticked exactly when free text is the active input.
		m_match_check.setSelection(text);
		m_gde.enableField(m_caseSensitive_check, (!group || !text)? false:true);
		// Leaving free-text mode clears the field and the case flag, so old text cannot be saved
		// by mistake.
		if(!text)
		{
			m_match_field.setText("");
			m_caseSensitive_check.setSelection(false);
		}
		m_gde.enableField(m_match_field, (!group || !text)? false:true);
		// Whenever the text group is on outside severity mode, the Free Text box stays clickable,
		// so the user can switch from the value list to typed text.
		if(group && !severity)
			m_gde.enableField(m_match_check, true);
		// Every call clears all six severity boxes; updateFilterDetails ticks them again
		// afterwards from the pattern.
		if(!m_grp_severity.isDisposed())
		{
				m_grp_severity.setEnabled(severity);
				m_unknown_check.setSelection(false);
				m_normal_check.setSelection(false);
				m_warning_check.setSelection(false);
				m_minor_check.setSelection(false);
				m_major_check.setSelection(false);
				m_critical_check.setSelection(false);
				for(int i=0; i < m_sev_elems.size(); i++)
				 m_gde.enableField(m_sev_elems.get(i), severity);
		}
	}
	
	/**
	 * Turns the date and time section on or off. Turning it off clears all six fields, and each
	 * cleared field then fires modifyText, which resets its background.
	 */
	public void enableTimeMatching(boolean group)
	{
		// Returns early once the date group has been disposed.
		if(m_grp_dateMatch.isDisposed())
			return;
		
		m_grp_dateMatch.setEnabled(group);
		if(!group)
		{
			m_year_field.setText("");
			m_month_field.setText("");
			m_day_field.setText("");
			m_hrs_field.setText("");
			m_min_field.setText("");
			m_sec_field.setText("");
		}
		
		m_date_label.setEnabled(group);
		m_calendar_icon.setEnabled(group);
		m_dateFormat_label.setEnabled(group);
		m_time_label.setEnabled(group);
		m_timeFormat_label.setEnabled(group);
		m_gde.enableField(m_year_field, group);
		m_gde.enableField(m_month_field, group);
		m_gde.enableField(m_day_field, group);
		m_gde.enableField(m_hrs_field, group);
		m_gde.enableField(m_min_field, group);
		m_gde.enableField(m_sec_field, group);
		
	}
	 
	/* Delete selected filters */
	public void deleteFilter()
	{
		
		// Does nothing when no row is selected.
		int selCount=m_filter_tv.getTable().getSelectionCount();
		if(selCount > 0 )
		{
			
			TableItem[] itemList=m_filter_tv.getTable().getSelection();
			for(int i=0;i < itemList.length ;i++)
			{
				TableItem item=itemList[i];
				EventFilter ef=(EventFilter)item.getData();
				// Filters are removed by their toString() key, so any working filter with an equal
				// string goes with it.
				m_predefFilters_local.remove(ef.toString());
			}
			// Rebuilds the provider's list and refreshes the table from the working map.
			m_tableProvider.updateTable(m_predefFilters_local);
		
			// After deleting, the first remaining row is shown, or the new-filter defaults if the
			// table is empty.
			TableItem[] items =m_filter_tv.getTable().getItems();
			if(items.length > 0)
			{
			
				m_selectedFilter=(EventFilter)items[0].getData();
				m_filter_tv.getTable().setSelection(0);
			}
			else
				m_selectedFilter=null;
			updateFilterDetails();
			m_history_list.deselectAll();
		}
	}
	/* loads all history filters from xml*/
	public void loadHistory()
	{
		// History lives at a fixed file name in the user directory; loadHistory and saveHistory
		// both use this path.
		File file = new File(Repository.getUserDirectory()+ File.separator+"filterHistory.xml");
		// Logs and returns, leaving the history map as it was.
		if (!file.exists() && !file.canRead())
		{
			RTLogger.print(1,  "Required file: " + file.getPath() + " not found. Exit.");
			return;
		}
		// FilterFactory returns the filters in a HashMapArray; getArray(null) is the list read
		// here.
		HashMapArray<TableViewer, EventFilter> hma=m_filterFactory.loadFilter(file, null);
		// The map is cleared only after the file has been read, and entries with equal toString()
		// collapse into one, the last one winning.
		m_historyFilters.clear();
		Iterator<EventFilter> it = hma.getArray(null).iterator();
		while(it.hasNext())
		{
			EventFilter ef=it.next();
			m_historyFilters.put(ef.toString(), ef);
		}
	}
	/* moves selected filters to the history and saves it */
	public void moveToHistory()
	{
		// Adds only filters not yet in the history, and the returned names become the history
		// selection; names already present are skipped and not selected.
		java.util.List<String> list=new ArrayList<String>();
		TableItem [] itemList=m_filter_tv.getTable().getSelection();
		for(int i=0; i< itemList.length ;i++)
		{
			EventFilter ef=(EventFilter)itemList[i].getData();
			String fName=ef.toString();
			if(!m_historyFilters.containsKey(fName))
			{
				// The same EventFilter object now sits in both the working map and the history
				// map.
				m_historyFilters.put(fName, ef);
				list.add(fName);
			}
		}
		
		// Rewrites the whole history file even if nothing new was added.
		saveHistory();
		updateHistoryList(list);
	}
	 
    
	/* saving current history to xml */
	public void saveHistory()
	{
		// The old file is deleted before writing; if the delete fails, the old file stays and the
		// history is not saved.
		boolean success=true;
		String path= Repository.getUserDirectory()+ File.separator+ "filterHistory.xml";
		/* save to file */
		try
		{
			/* delete if exists */
			File file = new File(path);
			if (file.exists())
				success=file.delete();
			if(success)
			{				
		        Collection<EventFilter> c=m_historyFilters.values();
				// Writes every history filter in map iteration order.
				m_filterFactory.storeFilter(file, c.iterator());			
		    }
			else
				RTLogger.print(4, "File exists, error deleting file");
		}
		catch(RuntimeException e)
		{
			// A RuntimeException while writing is logged, and the in-memory history stays as it
			// is.
			RTLogger.print(5, "Error saving file"+ path,e);
		}
	}
	
	/* removing selected filters from history */
	public void deleteFromHistory()
	{
		// Removes each selected name from the history map; names not in the map are skipped.
		String[] selection = m_history_list.getSelection();
		for(int i=0;i < selection.length ;i++)
		{
			String filterName=selection[i];
			if(m_historyFilters.containsKey(filterName))
					m_historyFilters.remove(filterName);			
		}
		
		// Saves first, then rebuilds the list and selects its first item so Delete can be pressed
		// again at once.
		saveHistory();
		/* updates filter list as well as selection in list */
		updateHistoryList(null);	
		if(m_history_list.getItemCount() > 0)
			m_history_list.setSelection(0);
	}
	
	/* move from history to current / for applying to predefined filter list */
	public void moveToCurrent()
	{	
		
		// Each selected history filter is passed to addFilter. An entry whose string already
		// matches a working filter adds nothing and selects the existing one instead.
		EventFilter ef=null;
		EventFilter selected=null;
		String[] selection = m_history_list.getSelection();
		for(int i=0;i< selection.length; i++)
		{		
			String fName=selection[i];
			ef=m_historyFilters.get(fName);
			if(ef != null)
			{
				addFilter(ef);
				if(selected == null)
					selected=ef;
			}
		}
		// Shows whichever filter the last addFilter call selected.
		updateFilterDetails();
	}
	
	/* adding a new filter or updating an existing one 
	 * addAsNew - if false, the selected filter in the list is replaced by the new one */
	public EventFilter saveFilter(boolean addAsNew)
	{
		// Which section to read is decided by checking, in order, whether the text, severity or
		// time group is enabled; fillTextMatchCombo enables only one of them. Null is returned,
		// and nothing changes, for a blank column, empty free text or combo text, no severity
		// ticked, or a date or time that fails checking.
		String matchText=null;		
		String severityStr=null;
		String time1Str=null;
		
		// A blank column aborts before any map changes.
		if(m_column_Combo.getText() == null || m_column_Combo.getText().trim().length() <= 0)			
			return null;
		
		if(m_grp_textMatch.isEnabled())
		{
			if(m_match_check.getSelection())
			{
				if(m_match_field.getText() == null || m_match_field.getText().trim().length() <= 0) 
					return null;
				// Free text is trimmed; a combo value is used as shown.
				matchText=m_match_field.getText().trim();
			}
			else if(!m_match_check.getSelection() && m_match_combo.isEnabled())
			{
				if(m_match_combo.getText() == null || m_match_combo.getText().trim().length() <= 0) 
					return null;
				matchText=m_match_combo.getText();
			}
			
			
		}
		else if(!m_grp_severity.isDisposed() && m_grp_severity.isEnabled())
		{
		
			ArrayList<String> list=new ArrayList<String>();
			if(m_unknown_check.getSelection())
				list.add("unknown");
			if(m_normal_check.getSelection())
				list.add("normal");
			if(m_warning_check.getSelection())
				list.add("warning");
			if(m_minor_check.getSelection())
				list.add("minor");
			if(m_major_check.getSelection())
				list.add("major");
			if(m_critical_check.getSelection())
				list.add("critical");
			/* no severity selected */
			if(list.isEmpty())
				return null;
			// Joins the ticked names with '|' in fixed order; e.g. minor and critical give
			// "minor|critical". The buffer always ends in '|' here, so the trailing one is always
			// removed.
			StringBuffer tmpStr=new StringBuffer();
			for(int i=0; i < list.size(); i++)
				tmpStr.append(list.get(i)).append("|");
			if(tmpStr.charAt(tmpStr.length()-1)=='|')
				severityStr=tmpStr.substring(0,tmpStr.length()-1);
			
		}
		else if(!m_grp_dateMatch.isDisposed() && m_grp_dateMatch.isEnabled())
		{
		
			try
			{
				// Blank fields count as 0, so a blank year, month or day fails the checks below,
				// while blank time parts mean 0.
				int year=Integer.parseInt((m_year_field.getText().trim().length()==0)? "0": m_year_field.getText().trim());
				int month=Integer.parseInt((m_month_field.getText().trim().length()==0)? "0": m_month_field.getText().trim());
				int day=Integer.parseInt((m_day_field.getText().trim().length()==0)? "0": m_day_field.getText().trim());
				int hrs=Integer.parseInt((m_hrs_field.getText().trim().length()==0)? "0": m_hrs_field.getText().trim());
				int min = Integer.parseInt((m_min_field.getText().trim().length()==0)? "0": m_min_field.getText().trim());
				int sec= Integer.parseInt((m_sec_field.getText().trim().length()==0)? "0": m_sec_field.getText().trim());
								
				// Years 2000 to 2099 only. Day limits: 30 for February, April, June, September and
				// November, then 29 for February in a leap year and 28 in other years; e.g.
				// February 29 in a non-leap year is refused.
				if(year < 2000 || year > 2099 || month <1 || month > 12 || day < 1 || day > 31 ||
					   ((month== 2 || month == 4 ||month == 6 || month == 9 || month== 11) && day > 30) ||
					   (month== 2 && new GregorianCalendar().isLeapYear(year) && day > 29) || 
					   (month== 2 && !new GregorianCalendar().isLeapYear(year) && day > 28))
				{
					new ShowMessageBox("Date Validation", "   Invalid Date!            ", 1);
					return null;
				}
				// Both failures show a message box and return without changing any filter.
				if(hrs < 0 || hrs > 23 || min < 0 || min > 59 || sec <0 || sec > 59)
				{
					new ShowMessageBox("Time Validation", "   Invalid time!            ", 1);
					return null;
				}
				// Builds "yyyy-mm-dd hh:mm:ss:000" with two-digit parts; e.g. hour 7, minute 5 and
				// second 30 give "07:05:30:000".
				time1Str=checkLeadingZeros(year) +"-" +checkLeadingZeros(month)+"-"+checkLeadingZeros(day)+" "+checkLeadingZeros(hrs)+":"+checkLeadingZeros(min)+":"+checkLeadingZeros(sec)+":000";
			}
			catch(NumberFormatException e)
			{
				return null;
			}
		}
		
		// Mode stays 0 when the condition combo is disabled or its text is not one of the known
		// conditions.
		int mode=0;
		boolean isNot = false;
		// The NOT flag is read only when both the condition group and its box are enabled, so
		// Owned and time columns save isNot as false.
		if(m_grp_condition.isEnabled())
		{
			if(m_condition_Combo.isEnabled())
			{
				String text=m_condition_Combo.getText();
				// Mapping is CONTAINS 3, STARTS WITH 1, ENDS WITH 2, EXACTLY 4, > 5, < 6, the
				// inverse of getCondition.
				if (text.equals(CONTAINS))
					mode = 3;
				else if (text.equals(STARTS_WITH))
					mode = 1;
				else if (text.equals(ENDS_WITH))
					mode = 2;
				else if (text.equals(EXACTLY))
					mode = 4;
				else if (text.equals(BIGGER))
					mode = 5;
				else if (text.equals(LESS))
					mode = 6;	
			}
			if(m_isNot_check.isEnabled())
				isNot=m_isNot_check.getSelection();
		}
		
		// Apply first removes the selected filter from the working map and table, then adds the
		// rebuilt one below; Add As New keeps it.
		if(!addAsNew)
		{
			m_predefFilters_local.remove(m_selectedFilter.toString());
			m_tableProvider.updateTable(m_predefFilters_local);
		}
		EventFilter ef = null;
		// The new filter is built from the same section test used above.
		if(!m_grp_dateMatch.isDisposed() && m_grp_dateMatch.isEnabled())
		{
			if(time1Str != null  )
				ef=new EventFilter(m_label.getText(),m_column_Combo.getText(),time1Str,m_caseSensitive_check.getSelection(),mode,null, false,m_type_a, m_type_k,isNot);				
		}
		else if(!m_grp_severity.isDisposed() && m_grp_severity.isEnabled())
		{
			// Severity filters are always built with mode 3 (CONTAINS), whatever the condition
			// combo shows.
			ef=new EventFilter(m_label.getText(),m_column_Combo.getText(),severityStr,m_caseSensitive_check.getSelection(),3,null, false,m_type_a, m_type_k,isNot);			
		}
		else
			ef=new EventFilter(m_label.getText(),m_column_Combo.getText(),matchText,m_caseSensitive_check.getSelection(),mode,null, false,m_type_a, m_type_k,isNot);
		// addFilter either inserts the filter or selects an existing one with the same string, and
		// the details are then reloaded from that selection.
		if(ef != null)
		{
			addFilter(ef);
			updateFilterDetails();			
		}
		return ef;
	}

	/**
	 * An existing working filter with the same toString() is kept and selected, and the passed
	 * object is dropped; otherwise the new filter is inserted and the table rebuilt.
	 */
	public void addFilter(EventFilter ef)
	{
		
		if(m_predefFilters_local.containsKey(ef.toString()))
			m_selectedFilter=m_predefFilters_local.get(ef.toString());
		else
		{
			m_predefFilters_local.put(ef.toString(), ef);
			m_tableProvider.updateTable(m_predefFilters_local);
			m_selectedFilter=ef;
		}
		
		// Finds the table row whose filter has the selected filter's string and selects it, so
		// table and details agree.
		for(int ii=0; ii<m_filter_tv.getTable().getItemCount(); ii++)
		{
			TableItem ti = m_filter_tv.getTable().getItem(ii);
			EventFilter filter = (EventFilter) ti.getData();
			if(filter!=null)
			{
				if(m_selectedFilter != null && filter.toString().equals(m_selectedFilter.toString()))
				{
					m_filter_tv.getTable().setSelection(ii);
					break;
				}
			}
			
		}
	}
	
	/**
	 * Pads with one zero below 10; e.g. 5 gives "05", and 12 or 2024 stay as they are.
	 */
	public String checkLeadingZeros(int value)
	{
		String newValue=null;
		newValue= "" + value;
		if(value < 10)
			newValue="0"+value;
		
		return newValue;
	}
	
	/**
	 * Inverse of the mapping in saveFilter; a mode outside 1 to 6 gives the empty string.
	 */
	public static String getCondition(int mode)
	{
		String condition="";
		switch(mode)
		{
			case 1:
				condition=STARTS_WITH;
			break;
			case 2:
				condition=ENDS_WITH;
			break;
			case 3:
				condition=CONTAINS;
			break;
			case 4:
				condition=EXACTLY;
			break;
			case 5:
				condition=BIGGER;
			break;
			case 6:
				condition=LESS;
			break;
			default:
			break;
		}
		
		return condition;
	}
	
	/**
	 * Only the history list is a List that reports to this listener, so a default selection on it
	 * (such as a double-click) copies the chosen entries into the current table.
	 */
	public void widgetDefaultSelected(SelectionEvent e) 
	{	
		Object obj=e.getSource();
		if(obj instanceof List)
		{
			moveToCurrent();
		}
		
	}

	/**
	 * Dispatches on the widget's data key: buttons, the column combo and the history list each
	 * have a branch; other sources are ignored.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object obj=e.getSource();
		if(obj instanceof Button)
		{
			
			Button button= (Button)obj;
			if(button.isDisposed())
				return;
			// Severity boxes carry "" and match none of the branches below, so ticking them only
			// changes their own state.
			String name=(String)button.getData();
			
			if(name.equals(TYPE_A))
			{
				if(button.getSelection())
					m_type_a=1;
				else
					m_type_a=0;
			}
			else if(name.equals(TYPE_K))
			{
				if(button.getSelection())
					m_type_k=1;
				else
					m_type_k=0;
			}
			else if(name.equals(MATCH_CHECK))
			{
				// Duplicates and Text columns have no value list, so the Free Text box is forced
				// back on.
				if(m_column_Combo.getText().equals("Duplicates") || m_column_Combo.getText().equals("Text"))
				{
					m_match_check.setSelection(true); 
				} 
				
				// Switches the inputs to follow the Free Text box: combo when it is off, free text
				// and case flag when it is on.
				m_textMatch_label.setEnabled(!m_match_check.getSelection());
				m_gde.enableField(m_match_combo, !m_match_check.getSelection());
				m_gde.enableField(m_match_field, m_match_check.getSelection());
				m_gde.enableField(m_caseSensitive_check, m_match_check.getSelection());
			}
			else if(name.equals(ADD_AS_NEW))			
			{
				saveFilter(true);				
			}
			else if(name.equals(APPLY))
			{
				saveFilter(false);
			}
			else if(name.equals(DEL_FILTER))
			{
				deleteFilter();
			}
			else if(name.equals(MOVE_TO_HISTORY))
			{
				moveToHistory();
			}
			else if(name.equals(LOAD_FROM_FILE))
			{
				
				// A throwaway shell parents the file dialog and is disposed afterwards.
				Shell shell = new Shell(Display.getCurrent().getActiveShell());
				String fileName=null;
				try {
			            FileDialog fd = new FileDialog(shell , SWT.OPEN);
			            fd.setText("Select File");
			             fileName = fd.open();
			            if(fileName != null)
			            {
							File file = new File(fileName);
							// A missing file is only logged; the table is still refreshed below.
							if (!file.exists() && !file.canRead())
							{
								RTLogger.print(1,  "Required file: " + file.getPath() + " not found. Exit.");
							}
							else
							{
								HashMapArray<TableViewer, EventFilter> m_filters=m_filterFactory.loadFilter(file,null);
								EventFilter[] filters= m_filters.getArray(null).toArray(new EventFilter[0]);
								if(filters != null && filters.length > 0)
								{
									for(int i=0; i<filters.length;i++)
									{
										EventFilter ef= filters[i];						
										// Imported filters are added by toString() key, replacing
										// any working filter with the same string.
										m_predefFilters_local.put(ef.toString(), ef);
									}	
								}
							}
			            }
					}
					catch(RuntimeException e1)
					{
						RTLogger.print(4, "Error uploading file " + fileName ,e1);
					}
				// The temporary shell is disposed whether or not loading failed.
				try {
					shell.dispose();
				}
				catch(Exception e1)
				{}
				
				// Runs even when the file dialog was cancelled, so the table is rebuilt and the
				// first row selected either way.
				m_tableProvider.updateTable(m_predefFilters_local);
				m_filter_tv.getTable().setSelection(0);
				Object[] elements=m_tableProvider.getElements(null);
				if(elements.length > 0)
					m_selectedFilter=(EventFilter)elements[0];
				updateFilterDetails();
			}
			else if(name.equals(SAVE_TO_FILE))
			{
				
				// Exports every working filter, including ones added in this session but not yet
				// passed back through close().
				Shell shell = new Shell(Display.getCurrent().getActiveShell());
				String path=null;
				boolean success=true;
				try
				{
				      FileDialog fd = new FileDialog(shell , SWT.SAVE);
				      fd.setText("  Export Filter");
				      path = fd.open();
				      if(path != null)
				      {
				      		/* delete if exists */
							File file = new File(path);
							// As in saveHistory, an existing file is deleted first, and a failed
							// delete skips the export.
							if (file.exists())
								success=file.delete();
							if(success)
							{				
						        Iterator<EventFilter> it=m_predefFilters_local.values().iterator();						        						        
								m_filterFactory.storeFilter(file, it);
						    }
							else
								RTLogger.print(4, "File exists, error deleting file");
				      
				      }
				}
				catch(RuntimeException e1)
				{
					RTLogger.print(5, "Error saving file"+ path,e1);
				}
				try {
					shell.dispose();
				}
				catch(Exception e1)
				{}
					
			}
			else if(name.equals(MOVE_TO_CURRENT))
			{				
				moveToCurrent();
			}
			else if(name.equals(DEL_FROM_HISTORY))
			{
				deleteFromHistory();
			}
			else if(name.equals(CLOSE))
			{
				// Close keeps the edits; Cancel only restores the active flags and drops the
				// working map.
				close();
			}
			else if(name.endsWith(CANCEL))
			{
				cancel();
			}
			
		}
		else if(obj instanceof CCombo)
		{
			CCombo combo=(CCombo)obj;
			String name=(String)combo.getData();
			String value=combo.getText();
			 
			// Any change of column refills the value combo and the condition combo, which resets
			// the input sections.
			if(name.equals(COLUMN_COMBO))
			{
				fillTextMatchCombo(value);
				fillConditionCombo(value);
			}
			
		}
		else if(obj instanceof List)
		{
				List list=(List)obj;
				if(list.isDisposed())
					return;
				String name=(String)list.getData();
				// Shows the first selected history filter, and selects the current-table row with
				// the same name if one exists.
				if(name.equals(HISTORY_LIST))
				{
					String[] selection = m_history_list.getSelection();
					if(selection.length > 0)
					{
						String fName=selection[0];
						setFilterListSelection(selection);
						if(m_historyFilters.containsKey(fName))
						{
							m_selectedFilter=m_historyFilters.get(fName);
							updateFilterDetails();
						}
					}
					// The up arrow is enabled only while something is selected in the history.
					if(selection.length > 0)
						m_gde.enableField(m_moveToCurrent_button, true);
					else
						m_gde.enableField(m_moveToCurrent_button, false);
					
					m_gde.enableField(m_moveToHistory_button, false);
					// Apply is disabled while a history entry is shown, since it is not a working
					// filter that could be replaced.
					m_gde.enableField(m_apply_button, false);
				}
				
			
		}

		
	
		
	}
	
	/**
	 * Selects the first current-table row whose filter string equals the first given name; other
	 * names are ignored and no match leaves the table selection unchanged.
	 */
	public void setFilterListSelection(String[] selection)
	{
		if(selection ==null || selection.length <= 0)
			return;
		String efName=selection[0];
		for(int ii=0; ii<m_filter_tv.getTable().getItemCount(); ii++)
		{
			TableItem ti = m_filter_tv.getTable().getItem(ii);
			EventFilter ef = (EventFilter) ti.getData();						
			if(ef != null && ef.toString().equals(efName))
			{	
				m_filter_tv.getTable().deselectAll();
				m_filter_tv.getTable().setSelection(ii);
				break;
			}
		}
	}

	/**
	 * Flags bad date and time input with the critical background colour while the user types. Year
	 * must be 4 digits that parse as a number; the other fields only need to parse. Range checks
	 * are left to saveFilter, e.g. month "13" stays uncoloured here but is refused on save.
	 */
	public void modifyText(ModifyEvent e) {
		Object obj=e.getSource();
		if(obj instanceof Text)
		{
			Text text=(Text)obj;
			String value=text.getText();
						
			// Text fields with other data keys, such as the label and free-text fields, match none
			// of the branches and are not checked.
			if(text.getData().equals(YEAR_FIELD))
			{
				m_year_field.setBackground(BMUI.defaultBackground);
				// A partly typed year such as "20" is marked, and so is a 4-character value that
				// does not parse.
				if(value.length() > 0 && value.length() < 4)
					m_year_field.setBackground(BMUI.color_critical);
				else  if(value.length() == 4)
				{		
					try
					{
						Integer.parseInt(m_year_field.getText().trim());		
					}
					catch(NumberFormatException e1)
					{			
						m_year_field.setBackground(BMUI.color_critical);	
					}
				}
			}
			else if(text.getData().equals(MONTH_FIELD))
			{
				// Each field is reset to the default background first, so fixing the text clears
				// the mark.
				m_month_field.setBackground(BMUI.defaultBackground);
				if(value.length() > 0)
				{		
					try
					{
						Integer.parseInt(m_month_field.getText().trim());		
					}
					catch(NumberFormatException e1)
					{			
						m_month_field.setBackground(BMUI.color_critical);	
					}
				}
				
			}
			else if(text.getData().equals(DAY_FIELD))
			{
				m_day_field.setBackground(BMUI.defaultBackground);
				if(value.length() > 0 )
				{		
					try
					{
						Integer.parseInt(m_day_field.getText().trim());		
					}
					catch(NumberFormatException e1)
					{			
						m_day_field.setBackground(BMUI.color_critical);	
					}
				}
				
			}
			else if(text.getData().equals(HRS_FIELD))
			{
				m_hrs_field.setBackground(BMUI.defaultBackground);
				if(value.length() > 0 )
				{		
					try
					{
						Integer.parseInt(m_hrs_field.getText().trim());		
					}
					catch(NumberFormatException e1)
					{			
						m_hrs_field.setBackground(BMUI.color_critical);	
					}
				}
				
			}
			else if(text.getData().equals(MIN_FIELD))
			{
				m_min_field.setBackground(BMUI.defaultBackground);
				if(value.length() > 0 )
				{		
					try
					{
						Integer.parseInt(m_min_field.getText().trim());		
					}
					catch(NumberFormatException e1)
					{			
						m_min_field.setBackground(BMUI.color_critical);	
					}
				}
				
			}
			else if(text.getData().equals(SEC_FIELD))
			{
				m_sec_field.setBackground(BMUI.defaultBackground);
				if(value.length() > 0 )
				{		
					try
					{
						Integer.parseInt(m_sec_field.getText().trim());		
					}
					catch(NumberFormatException e1)
					{			
						m_sec_field.setBackground(BMUI.color_critical);	
					}
				}
				
			}
		}
		
	}
	
	/**
	 * createContents runs only here, so every widget-based method needs open() to have been called
	 * first.
	 */
	public void open()
	{
		m_shell.setSize(760, 460);
		createContents(m_shell); 
		m_shell.open();
		// pack() after open sizes the shell to its preferred size, replacing the 760 by 460 set
		// above.
		m_shell.pack();
	}

	
	/**
	 * Replaces the caller's list and map with the working filters, keeping any toggled active
	 * flags.
	 */
	public void close()
	{
		
		// Both caller collections are cleared first, so filters deleted in the dialog disappear
		// from them.
		m_list_IB_PF.removeAll();
		m_predefFilters.clear();
		
		if(m_predefFilters_local != null && m_predefFilters_local.size() > 0)
		{
			Iterator<String> it=m_predefFilters_local.keySet().iterator();
			while(it.hasNext())
			{
				String filterName=it.next();
				EventFilter ef=m_predefFilters_local.get(filterName);
				// The list shows label-or-name, while the map is keyed by toString().
				m_list_IB_PF.add(ef.getLabelOrName());
				m_predefFilters.put(ef.toString(), ef);
			}
			
      	}
		// Shell.dispose() does not raise the SWT close event, so shellClosed does not run here and
		// the active flags are not reset.
		try {
				m_shell.dispose();
				
			}
			catch(Exception e1)
			{}
	}
	public void cancel()
	{
		// The caller's map was never touched, so restoring the flags is enough to drop this
		// session's edits.
		restoreActiveStates();
		try {
				m_shell.dispose();
				
			}
			catch(Exception e1)
			{}
	}
	 
	/**
	 * Runs when the window is closed from its title bar: the active flags are restored like
	 * Cancel, and the widgets are disposed.
	 */
	public void shellClosed(ShellEvent e) {
		restoreActiveStates();
		try
		{
			// Children are disposed one by one, skipping any already disposed, before the main
			// composite and the shell.
			Control[] controls=this.m_compMain.getChildren();
			for(int i=0; i<controls.length;i++)
			{
				if(!controls[i].isDisposed())
					controls[i].dispose();
			}
			this.m_compMain.dispose();
			this.m_shell.dispose();
			// Any Throwable during teardown is logged and not rethrown.
			this.m_shell=null;
		
		}
		catch(Throwable e1)
		{
			RTLogger.print(4, "",e1);
		}
		
	}
	/**
	 * Only filters present when the dialog was created are restored; filters added later were
	 * never recorded.
	 */
	private void restoreActiveStates()
	{
		for(Map.Entry<EventFilter, Boolean> entry : m_activeStates.entrySet())
			entry.getKey().m_isActive=entry.getValue().booleanValue();
	}
	/**
	 * Remaining shell and mouse events need no handling.
	 */
	public void shellActivated(ShellEvent e) {
		
	}
	public void shellDeactivated(ShellEvent e) {
		
	}
	 
	public void shellDeiconified(ShellEvent e) {
		
	}
	public void shellIconified(ShellEvent e) {
		
	}
	public void mouseDoubleClick(MouseEvent e) {
		
	}
	
	
	public void mouseDown(MouseEvent e) {
		
	}
	/* allow user to activate/inactivate filter by click */
	public void mouseUp(MouseEvent e) {
		// Toggles a filter's active flag on a left-button release in the checkbox column of the
		// current table.
		Object obj=e.getSource();
				
		if(obj instanceof Table)
		{
			
			// Only button 1, the left button, reacts.
			if(e.button == 1)
			{
				Table t=(Table)obj;
				if(t.getData().equals(FILTER_TABLE))
				{							
					EventFilter ef=null;
					TableItem item=null;	
					try {						
						// The row is looked up at x = 5, so a click anywhere along a row finds it;
						// the click's own x is used only to find the column.
						item = t.getItem(new Point( 5, e.y ));
						if(item == null) 
							return;
						ef=(EventFilter)item.getData();
						// Clicks outside column 0 do nothing, so clicking a filter's text selects
						// it without toggling it.
						int columnIndex=getColumnIndex(e.x);
						if(columnIndex != 0)
							return;
						// A locked filter keeps its flag, and only the row's check mark is
						// inverted.
						if(!ef.m_isLocked)
						{
							ef.m_isActive=!ef.m_isActive;
							item.setChecked(ef.m_isActive);
						}
						else
							item.setChecked(!item.getChecked());				
							
					}
					catch(Throwable e1 )
					{
						return;
					}					
				}
			}
		}
	}
	
	/**
	 * Maps an x position to a column by adding up widths. With the widths 20 and 248, x = 10 gives
	 * 0, x = 100 gives 1 (range 20 to 268) and x = 300 gives -1. A position on a boundary, such as
	 * x = 20, goes to the left column because columns are tested from the left.
	 */
	public int getColumnIndex(int position)
	{
		int colIndex=-1;
		int start=0;
		int end=0;
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		TableColumn[] colList = m_filter_tv.getTable().getColumns();
		for (int index = 0; index < m_filter_tv.getTable().getColumnCount(); index++) {
			m.put(index, colList[index].getWidth());
		}
		
		for (int index = 0; index < m.size(); index++) {
			if(index > 0)
			{
				// start moves right by the previous column's width; end is start plus this
				// column's width.
				start += Integer.valueOf(m.get(index-1).toString());
			}
			end = start + Integer.valueOf(m.get(index).toString());
			if((position >= start) && (position <= end))
			{
				colIndex=index;
				break;
			}
		}
		return colIndex;
	}

	
	/**
	 * Feeds the current filter table from a flat list of filter objects; updateTable replaces that
	 * list from a map, and the label side reports each filter's active flag and its label-or-name.
	 */
	public class PredefFilterTableProvider implements IStructuredContentProvider, ITableLabelProvider
	{
		/**
		 * Row order follows the iteration order of the map last passed in.
		 */
		private java.util.List<EventFilter> m_elements=null;
		private TableViewer m_filter_tv=null;
		private PredefinedFilterDialog m_evDialog=null;
		/**
		 * Fills the list from the given map once; later changes arrive only through updateTable or
		 * addFilter.
		 */
		public PredefFilterTableProvider(TableViewer filter_tv, PredefinedFilterDialog evDialog , Map<String, EventFilter> predefinedFilters)
		{
			this.m_filter_tv=filter_tv;
			m_elements=new ArrayList<EventFilter>();
			m_evDialog= evDialog;
			Iterator<String> it=predefinedFilters.keySet().iterator();
			while(it.hasNext())
			{
				String filterName=it.next();
				EventFilter ef=predefinedFilters.get(filterName);
				m_elements.add(ef);
			}
		}

		/**
		 * The input argument is ignored; the provider's own list is the content.
		 */
		public Object[] getElements(Object inputElement) {
			return m_elements.toArray();
		}		
		
		/**
		 * Clears and refills the list from the map, then refreshes the viewer so the rows and
		 * their check marks are rebuilt.
		 */
		public void updateTable(Map<String, EventFilter> predefinedFilters)
		{
			this.m_elements.clear();		
			Iterator<String> it=predefinedFilters.keySet().iterator();
			while(it.hasNext())
			{
				String filterName=it.next();
				EventFilter ef=predefinedFilters.get(filterName);
				m_elements.add(ef);
			}
			m_filter_tv.refresh(true);
		}
		/**
		 * Removes any table row whose column-1 text equals the filter's toString(), along with the
		 * filter from the list.
		 */
		public void removeFilter(EventFilter ef)
		{
			 TableItem [] itemList=m_filter_tv.getTable().getItems();
			 if(ef != null)
			 {
				 for(int i=0; i< itemList.length; i++)
				 {
					 if(itemList[i].getText(1).equals(ef.toString()))
					 {					 					
						 m_filter_tv.getTable().remove(i);
						 m_elements.remove(ef);
					 }
				 }				 
			 }
		}
		
		/**
		 * Appends the filter and marks it selected in the dialog without refreshing the viewer.
		 */
		public void addFilter(EventFilter ef)
		{
			m_evDialog.m_selectedFilter=ef;
			m_elements.add(ef);
		}

		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}

		public void addListener(ILabelProviderListener listener) {
			
		}

		/**
		 * No property change needs a relabel, so the viewer refreshes only on explicit refresh
		 * calls.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
			
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 has no text; asking for it syncs the check mark of the row holding this exact
		 * object with the filter's active flag, so each refresh shows the current flags. Column 1
		 * shows the label or name.
		 */
		public String getColumnText(Object element, int columnIndex) {
			
			EventFilter ef=(EventFilter)element;
					
			switch(columnIndex)
			{
			case 0:{			
					TableItem [] items=m_filter_tv.getTable().getItems(); 
					for(int i=0; i< items.length; i++)
					{
						// Compares by identity, so only the row bound to this filter object is
						// changed.
						if(items[i].getData() == ef)
						{				
							items[i].setChecked(ef.m_isActive);
							break;
						}
					}
					
					}
					break;
			case 1: return ef.getLabelOrName();
			}
			return "";
		}


	}

  



}
