/*
 * Builds and runs a non-modal SWT shell for editing the event filters attached to one message
 * TableViewer. The shell holds a checkable table of current filters, a history list kept in
 * filterHistory.xml in the user directory, and a details form for a single filter. Selecting a
 * table row or a history entry sets m_selectedFilter, and updateFilterDetails copies that filter's
 * column, condition, pattern and flags into the form, enabling only the sections that fit the
 * column. saveFilter reads the form back, validates it and builds a new EventFilter that addFilter
 * hands to ViewFilterAction, while removeFilter and deleteFilter take filters away by their
 * toString name. The constructor only creates the shell; open must be called to build the widgets,
 * and closing the shell disposes them and clears m_shell.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterAgentAndHost;
import com.britevio.boom.engine.IEventsSummary;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.settings.BrowserLabelManager;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.calendar.CalendarDialog;
import com.britevio.boom.gui.utils.calendar.SWTCalListener;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.boom.gui.views.actions.OpenFilterAction;
import com.britevio.boom.gui.views.actions.SaveFilterAction;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog is itself the selection, modify, shell and mouse listener for most of its widgets, so
 * each handler tells sources apart by widget type and by the string key stored on the widget with
 * setData.
 */
public class EventFilterDialog2 implements SelectionListener, ModifyListener,ShellListener, MouseListener{
	/**
	 * Modal picker for a value to match. In LIST mode it shows a flat list of strings, and in TREE
	 * mode the node group tree; the caller reads the choice with getSelection after open returns
	 * OK. As an inner class it toggles its OK button through the enclosing dialog's m_gde, so it
	 * can only be opened after createContents has created that object.
	 */
	public class ExistingValuesDialog extends StatusDialog {
		/**
		 * LIST and TREE are compared with equals against m_type to choose which widget
		 * createDialogArea builds.
		 */
		private final String LIST = "LIST";
		private final String TREE = "TREE";
		private ArrayList<String> m_values = null;
		/**
		 * Stays null until the user picks a usable entry, and the OK button stays disabled until
		 * then.
		 */
		private String m_selection=null;
		private String m_colName = null;	
		private String m_type = null;

		/**
		 * LIST mode: the caller's list is kept as given, and empty strings are skipped when the
		 * list is shown.
		 */
		public ExistingValuesDialog(Shell parentShell, ArrayList<String> values) {
			super(parentShell);
		    setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
			setImage(BMUI.IMAGE_PRODUCT);
			setTitle("Existing Values");
			m_type = LIST;
			m_values = values;
		}

		/**
		 * TREE mode: only the column name is kept, and createDialogArea builds the tree only when
		 * that name equals "Node group".
		 */
		public ExistingValuesDialog(Shell parentShell, String colName) {
			super(parentShell);
		    setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
			setImage(BMUI.IMAGE_PRODUCT);
			setTitle("Existing Values");
			m_colName = colName;
			m_type = TREE;
		}

		/**
		 * Builds a composite with a 350 by 450 size hint and fills it according to m_type; in TREE
		 * mode with any other column name the area stays empty.
		 */
		protected Control createDialogArea(Composite parent) {
	        Composite m_comp = new Composite(parent, SWT.NONE);
	        m_comp.addDisposeListener(new DisposeListener(){

				public void widgetDisposed(DisposeEvent e) {
					try{
						((Composite)e.getSource()).dispose();
					}catch(Throwable e1){
						
					}
				}
	        });
	        
	        m_comp.setLayout(new GridLayout(1, false));
	        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
			gd.widthHint = 350;
			gd.heightHint = 450;
			m_comp.setLayoutData(gd);	        
	        
	        // LIST is tested first, so m_colName is only read in TREE mode, where the second
	        // constructor has set it.
	        if (m_type.equals(LIST))
	        	createExistingValuesList(m_comp);
	        else if(m_colName.equals("Node group")){
	        	createExistingValuesNodeGroupTree(m_comp);
	        }
	        return m_comp;
		}
		
		
		/**
		 * Adds each non-empty value in list order. A selection stores the selected string and
		 * enables OK, which is button id 0 because createButtonsForButtonBar registers it under
		 * Window.OK.
		 */
		protected void createExistingValuesList(Composite parent){
			List list = new List(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
			list.setLayoutData(gd);
			for(int i=0;i<m_values.size();i++)
				if(!m_values.get(i).isEmpty())
					list.add(m_values.get(i));
			
			list.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e) {
					List list = (List)e.getSource();
					String[] selection = list.getSelection();
					// The list has no SWT.MULTI style, so the first selected string is the only
					// one.
					m_selection = selection[0];
					m_gde.enableField(ExistingValuesDialog.this.getButton(0), true);
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}	
			});		
		}

	    /**
	     * Shows the repository's node group tree fully expanded. Selecting or double-clicking a
	     * GroupTreeObject stores its path and enables OK. A GroupTreeObjectLast entry disables OK
	     * and leaves any earlier m_selection as it was.
	     */
	    protected void createExistingValuesNodeGroupTree(Composite parent){
	    	final STreeViewer treeViewer = new STreeViewer(parent, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	    	treeViewer.setUseHashlookup(true);
	        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
	        gd.widthHint = 250;
	        gd.heightHint = 250;
	        treeViewer.getTree().setLayoutData(gd);
	        treeViewer.setContentProvider(new ViewContentProvider());
	        treeViewer.setLabelProvider(new StyledTreeLabelProvider());
	        treeViewer.setInput(Repository.getInstance().getNodeGroupTree());
	        treeViewer.expandAll();
	        treeViewer.addSelectionChangedListener(new ISelectionChangedListener(){
				public void selectionChanged(SelectionChangedEvent event) {
					StructuredSelection sel = (StructuredSelection)treeViewer.getSelection();
					if(!sel.isEmpty()){
						Object o = sel.getFirstElement();
						if(!(o instanceof GroupTreeObjectLast)){
							// The full path is stored, and the outer dialog strips the
							// "/root/_Groups/" prefix before it shows the value.
							m_selection = ((GroupTreeObject)o).getPath();
							m_gde.enableField(ExistingValuesDialog.this.getButton(0), true);
						}
						else
							m_gde.enableField(ExistingValuesDialog.this.getButton(0), false);
					}
				}	        	
	        });
	        treeViewer.addDoubleClickListener(new IDoubleClickListener(){

				public void doubleClick(DoubleClickEvent event) {
					// The double-click path repeats the selection logic through a fresh
					// GUIDisplayElements instead of the outer m_gde.
					GUIDisplayElements gui = new GUIDisplayElements();
					StructuredSelection sel = (StructuredSelection)event.getViewer().getSelection();
					if(!sel.isEmpty()){
						Object o = sel.getFirstElement();
						if(!(o instanceof GroupTreeObjectLast)){
							m_selection = ((GroupTreeObject)o).getPath();
							gui.enableField(ExistingValuesDialog.this.getButton(0), true);
						}
						else
							gui.enableField(ExistingValuesDialog.this.getButton(0), false);
					}
				}
	        });
	    }		
		/**
		 * OK starts disabled and only the selection handlers enable it; Cancel is enabled from the
		 * start.
		 */
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OK, IDialogConstants.OK_LABEL, false);
			createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
			getButton(0).setEnabled(false);
			getButton(1).setEnabled(true);
		}		
		
		protected void okPressed() {
			super.okPressed();
		}
		
		protected void cancelPressed() {
			super.cancelPressed();
		}

		/**
		 * Returns null when no selectable entry was chosen.
		 */
		public String getSelection(){
			return m_selection;
		}
	}

	/**
	 * Refers back to this instance so it can be passed to FilterTableProvider.
	 */
	public EventFilterDialog2 evDialog = null;
	public Shell m_shell = null;

	/**
	 * The filter the details form shows; null means the form describes a new filter. Table and
	 * history selection, addFilter and saveFilter set it, and newFilterDetails clears it.
	 */
	public EventFilter m_selectedFilter = null;

	/**
	 * The message viewer whose filters this dialog edits; every ViewFilterAction call is made
	 * against it.
	 */
	public TableViewer m_message_tv = null;

	public TableViewer m_filter_tv = null;
	public TreeViewer  m_treeViewer= null;
	public FilterTableProvider m_tableProvider = null;

	private FilterFactory m_filterFactory = null;
	
	private CTabItem m_tab = null;
	
	/**
	 * History filters keyed by getLabelOrName, read from and written back to filterHistory.xml as
	 * a whole.
	 */
	public Map<String, EventFilter> m_historyFilters = null;
	
	public GUIDisplayElements m_gde = null;
	/**
	 * Availability and KPI flags with values 0 or 1. They are copied from the loaded filter or set
	 * by the TYPE_A and TYPE_K checkboxes, and passed into each EventFilter that saveFilter
	 * builds.
	 */
	private int m_type_a = 0;
	private int m_type_k = 0;
	
	public Composite m_compMain = null;
	private Table m_filter_table = null;
	public List m_history_list = null;
	
	public CCombo m_column_Combo = null;
	private CCombo m_condition_Combo = null;
	
	private Label m_textMatch_label = null;
	private Label  m_filterName = null;
	private Text m_label=null; 
	private Text  m_matchExisting_field = null;
	private Text m_match_field = null;

	private Button m_unknown_check = null;
	private Button m_normal_check = null;
	private Button m_warning_check = null;
	private Button m_minor_check = null;
	private Button m_major_check = null;
	private Button m_critical_check = null;
	/**
	 * Every checkbox, icon and label of the severity group, in creation order, so
	 * enableTextMatching can enable or disable them together.
	 */
	private java.util.List<Object> m_sev_elems = null;
	
	private Text m_year_field = null;
	private Text m_month_field = null;
	private Text m_day_field = null;
	private Text m_hrs_field = null;
	private Text m_min_field = null;
	private Text m_sec_field = null;

	private Label m_date_label = null;	
	private Label m_dateFormat_label = null;	
	private Label m_time_label = null;	
	private Label m_timeFormat_label = null;	
	
	private Button m_isNot_check = null;
	private Button m_match_check = null;
	private Button m_selectExisting_btn = null;
	private Button m_caseSensitive_check = null;
	private Button m_typeA_check = null;
	private Button m_typeK_check = null;
	
	public Button m_addAsNew_button = null;
	public Button m_delFilter_button = null;
	public Button m_delFilterHistory_button = null;
	public Button m_loadFromFile_button = null;
	public Button m_saveToFile_button = null;
	public Button m_moveToHistory_button = null;
	public Button m_moveToCurrent_button = null;
	private Button m_close_button = null;
	public Button m_apply_button = null;
	
	private Group m_grp_condition = null;
	private Group m_grp_textMatch = null;
	public Group m_grp_severity = null;
	public Group m_grp_dateMatch = null;
	private Label m_calendar_icon = null;

	/**
	 * Text for the filter name label whenever no existing filter is loaded into the form.
	 */
	public static final String NEW_FILTER = "*** New Filter ***";

	/**
	 * Keys stored as widget data. widgetSelected, modifyText and mouseUp compare getData against
	 * them to find out which control fired.
	 */
	private static final String LABEL = "LABEL";
	private static final String FILTER_TABLE = "FILTER_TABLE";
	private static final String HISTORY_LIST = "HISTOREY_LIST";
	private static final String COLUMN_COMBO = "COLUMNS_COMBO";
	private static final String CONDITION_COMBO = "CONDITION_COMBO";
	private static final String SELECT_EXISTING_VALUES_BTN="SELECT_EXISTING_VALUES_BTN";
	private static final String MATCH_CHECK="MATCH_CHECK";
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
	
	/**
	 * Keys of the action buttons, matched one by one in widgetSelected.
	 */
	public static final String ADD_AS_NEW = "ADD_AS_NEW";
	public static final String DEL_FILTER = "DEL_FILTER";
	public static final String LOAD_FROM_FILE = "LOAD_FROM_FILE";
	public static final String SAVE_TO_FILE = "SAVE_TO_FILE";
	private static final String MOVE_TO_HISTORY = "MOVE_TO_HISTORY";
	private static final String MOVE_TO_CURRENT = "ADD_TO_CURRENT";
	private static final String DEL_FROM_HISTORY = "DEL_FROM_HISTORY";
	public static final String APPLY = "APPLY";
	private static final String CLOSE = "CLOSE";
	
	/**
	 * Condition texts shown in the condition combo. saveFilter maps them to mode numbers, and
	 * getCondition maps the modes back to these texts.
	 */
	private static final String LESS = "<";
	private static final String BIGGER = ">";
	private static final String EXACTLY = "EXACTLY";
	private static final String ENDS_WITH = "ENDS WITH";
	private static final String STARTS_WITH = "STARTS WITH";
	private static final String CONTAINS = "CONTAINS";
	
	/**
	 * Maps from display text to combo index. Each map's insertion order becomes the list built
	 * from it below, so the index stored for a key equals its position in the combo once
	 * fillConditionCombo has loaded that list.
	 */
	public static Map<String, Integer> m_colIndices = new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condTextIndices = new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condDupIndices = new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condSevIndices = new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_sevIndices = new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condTimeIndices = new LinkedHashMap<String, Integer>();
	private static Map<String, Integer> m_condOwnerIndices = new LinkedHashMap<String, Integer>();
	
	/**
	 * Lists built from the map key sets in the static block; m_colList fills the column combo in
	 * the same order as m_colIndices.
	 */
	public static java.util.List<String> m_colList = null;
	private static java.util.List<String> m_condText_List = null;
	private static java.util.List<String> m_condDup_List = null;
	private static java.util.List<String> m_condSev_List = null;
	private static java.util.List<String> m_condTime_List = null;
	private static java.util.List<String> m_condOwner_List = null;
	
	private static BrowserLabelManager m_browserLabelManager = null;
	
	static{
		// Column keys are display labels from the repository's BrowserLabelManager, resolved once
		// when the class loads. Code that needs the internal column name maps a label back with
		// getName.
		m_browserLabelManager = Repository.getInstance().getBrowserLabelManager();
		m_colIndices.put(m_browserLabelManager.getLabel("Agent"), 0);
		m_colIndices.put(m_browserLabelManager.getLabel("Application"), 1);
		m_colIndices.put(m_browserLabelManager.getLabel("Duplicates"), 2);
		m_colIndices.put(m_browserLabelManager.getLabel("Group"), 3);
		m_colIndices.put(m_browserLabelManager.getLabel("Host"), 4);
		m_colIndices.put(m_browserLabelManager.getLabel("Object"), 5);
		m_colIndices.put(m_browserLabelManager.getLabel("Severity"), 6);
		m_colIndices.put(m_browserLabelManager.getLabel("Text"), 7);
		m_colIndices.put(m_browserLabelManager.getLabel("Time"), 8);
		m_colIndices.put(m_browserLabelManager.getLabel("SrvTime"), 9);
		m_colIndices.put(m_browserLabelManager.getLabel("Source"), 10);

		m_colIndices.put(m_browserLabelManager.getLabel("CA name"), 11);
		m_colIndices.put(m_browserLabelManager.getLabel("CA value"), 12);
		m_colIndices.put(m_browserLabelManager.getLabel("SlaveServerName"), 13);
		m_colIndices.put(m_browserLabelManager.getLabel("ID"), 14);
		m_colIndices.put(m_browserLabelManager.getLabel("Owned"), 15);
		m_colIndices.put(m_browserLabelManager.getLabel("Node group"), 16);
		m_colIndices.put(m_browserLabelManager.getLabel("AgentID"), 17);
		m_colIndices.put(m_browserLabelManager.getLabel("Node group [Hosts]"), 18);
		m_colIndices.put(m_browserLabelManager.getLabel("Key"), 19);
		
		// Text columns offer CONTAINS, STARTS WITH, ENDS WITH and EXACTLY at indices 0 to 3, their
		// positions in the combo.
		m_condTextIndices.put(CONTAINS, 0);
		m_condTextIndices.put(STARTS_WITH, 1);
		m_condTextIndices.put(ENDS_WITH, 2);
		m_condTextIndices.put(EXACTLY, 3);

		// Duplicates offer EXACTLY, < and >; Owned offers only EXACTLY; Time offers < and >;
		// Severity offers CONTAINS and EXACTLY.
		m_condDupIndices.put(EXACTLY, 0);
		m_condDupIndices.put(LESS, 1);
		m_condDupIndices.put(BIGGER, 2);
		
		m_condOwnerIndices.put(EXACTLY, 0);
		
		m_condTimeIndices.put(LESS, 0);
		m_condTimeIndices.put(BIGGER, 1);
		
		m_condSevIndices.put(CONTAINS, 0);
		m_condSevIndices.put(EXACTLY, 1);
		
		m_sevIndices.put("unknown", 0);
		m_sevIndices.put("normal", 1);
		m_sevIndices.put("warning", 2);
		m_sevIndices.put("minor", 3);
		m_sevIndices.put("major", 4);
		m_sevIndices.put("critical", 5);
		
		// ArrayList copies of the key sets keep the LinkedHashMap insertion order.
		m_colList = new ArrayList<String>(m_colIndices.keySet());
		m_condText_List = new ArrayList<String>(m_condTextIndices.keySet());
		m_condDup_List = new ArrayList<String>(m_condDupIndices.keySet());
		m_condSev_List = new ArrayList<String>(m_condSevIndices.keySet());
		m_condTime_List = new ArrayList<String>(m_condTimeIndices.keySet());
		m_condOwner_List = new ArrayList<String>(m_condOwnerIndices.keySet());
	}
	
	/**
	 * Fixed choices offered as existing values for the Owned column; the TreeSet keeps them sorted
	 * as Me, Me+Nobody, Nobody, Other.
	 */
	private Set<String> m_owners = new TreeSet<String>();
	
	/**
	 * Separator inside the host keys of the event summary; getExistingValuesList keeps only the
	 * text before it.
	 */
	public static final char SEPARATOR_DEFAULT = '\u25BA';
	private IEventsSummary m_eventStorageSummary = null;
	
	/**
	 * Creates the shell as a child of the current display's active shell, so it must be called on
	 * the UI thread. No widgets inside the shell exist until open runs createContents.
	 */
	public EventFilterDialog2(TableViewer tv, String title, CTabItem tab, IEventsSummary eventStorage) {
		m_eventStorageSummary = eventStorage;
		this.evDialog = this;
		this.m_message_tv = tv;
		this.m_tab = tab;
		this.m_historyFilters = new HashMap<String, EventFilter>();
		this.m_filterFactory = new FilterFactory();
		
		m_owners.add("Me");
		m_owners.add("Me+Nobody");
		m_owners.add("Nobody");
		m_owners.add("Other");
		
		int style = SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE| SWT.TITLE | SWT.DRAG;
		m_shell = new Shell(Display.getCurrent().getActiveShell(), style);

		m_shell.setLayout(new GridLayout(1, false));
		m_shell.setText(title);
		setImage();
		// Registers shellClosed, which disposes the contents when the user closes the window.
		m_shell.addShellListener(this);
	}
	
	public void setImage(){
		m_shell.setImage(BMUI.IMAGE_FILTERED);		
	}
	
	/**
	 * construct GUI components
	 * @param parent
	 */
	protected void createContents(Composite parent) {
		// m_gde must exist before any section is built, because every section creates its widgets
		// through it and ExistingValuesDialog uses it as well.
		m_gde = new GUIDisplayElements();
		
		// Two columns: current filters, move buttons and history on the left; filter details and
		// action buttons on the right.
		m_compMain = new Composite(parent, SWT.NONE);
		GridLayout gdl = new GridLayout(2, false);
		gdl.marginBottom=2;
		gdl.marginTop=2;
		gdl.marginLeft=2;
		gdl.marginRight=2;
		
		m_compMain.setLayout(gdl);	
		m_compMain.setLayoutData(new GridData(GridData.FILL,GridData.FILL, true, true, 1,1));	
		Composite compLeft = new Composite(m_compMain, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight=0;
		compLeft.setLayout(gl);		
		compLeft.setLayoutData(new GridData(GridData.FILL,GridData.FILL, true, true, 1,1));

		createFilterListSection(compLeft); 
		
		Composite compUpDownBtn = new Composite(compLeft, SWT.NONE);
		gl = new GridLayout(3, true);
		gl.marginHeight=0;
		compUpDownBtn.setLayout(gl);		
		compUpDownBtn.setLayoutData(new GridData(SWT.CENTER,SWT.TOP, false,false));
		
		// Both move buttons start disabled; the table and history selection handlers enable them.
		m_moveToHistory_button = m_gde.addButton(compUpDownBtn, MOVE_TO_HISTORY, " DOWN ", false, 120, 10, 1, EventFilterDialog2.this);				
		m_moveToCurrent_button = m_gde.addButton(compUpDownBtn, MOVE_TO_CURRENT, " UP ", false, 120, 10, 1, EventFilterDialog2.this);	
		
		createHistoryList(compLeft);		

		Composite compRight = new Composite(m_compMain, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight=0;
		compRight.setLayout(gl);		
		compRight.setLayoutData(new GridData(GridData.FILL,GridData.FILL, false, true, 1,1));	

		createFilterDetails(compRight);

		createButtonBar(compRight);
		
		// History is loaded before the list is filled, and the form is filled last because
		// updateFilterDetails needs the form widgets and the m_selectedFilter chosen in
		// createFilterListSection.
		loadHistory();

		updateHistoryList(null);
		
		updateFilterDetails();
	}	
	
	/**
	 * Builds the current-filter table over FilterTableProvider, with its Delete, Import and Export
	 * buttons. Column 0 is the 20 pixel check column and column 1 the 248 pixel name column;
	 * getColumnIndex uses these widths to tell a click on the check box from a click on the name.
	 */
	public void createFilterListSection(Composite parent){
		Group grp_filterList = new Group(parent, SWT.SHADOW_NONE);
		grp_filterList.setText("Current Filters ");
		grp_filterList.setLayout(new GridLayout(2, false));
		grp_filterList.setLayoutData(new GridData(GridData.FILL,GridData.FILL, true, true, 2,1));
		
		m_filter_table = new Table(grp_filterList, SWT.VIRTUAL|SWT.FULL_SELECTION|SWT.BORDER |SWT.V_SCROLL|SWT.H_SCROLL|SWT.CHECK|SWT.MULTI);
		m_filter_table.setHeaderVisible(false);
		m_filter_table.setLinesVisible(false);
		m_filter_table.setData(FILTER_TABLE);
		m_filter_table.addMouseListener(this);

		GridData gdData = new GridData(GridData.FILL_BOTH);
		gdData.verticalSpan = 3;
		gdData.widthHint  = 250;
		gdData.heightHint = 130;
		
		m_filter_table.setLayoutData(gdData);
		
		TableColumn col1 = new TableColumn(m_filter_table,SWT.CENTER);
		col1.setWidth(20);
		TableColumn col2 = new TableColumn(m_filter_table,SWT.LEFT);
		col2.setWidth(248);
		
		m_filter_tv = new TableViewer(m_filter_table);
		// The provider serves as both content and label provider and receives the message viewer,
		// the filter viewer and this dialog.
		m_tableProvider = new FilterTableProvider(m_message_tv, m_filter_tv, evDialog);
		
		m_filter_tv.setContentProvider(m_tableProvider);
		m_filter_tv.setLabelProvider(m_tableProvider);
		m_filter_tv.setInput(m_tableProvider.getElements(null));

		// A table selection loads the first selected filter into the form and clears the history
		// selection, so only one of the two lists drives the form at a time.
		m_filter_tv.addSelectionChangedListener(new ISelectionChangedListener(){
			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSource() instanceof TableViewer){
					TableItem itemList[] = m_filter_tv.getTable().getSelection();
					if(itemList.length > 0){
						m_selectedFilter = (EventFilter)itemList[0].getData();
						updateFilterDetails();
					}
					
					// m_delFilter_button is created further down in this method, after the
					// listener is registered but before any selection event can reach it.
					m_gde.enableField(m_moveToHistory_button, true);
					m_delFilter_button.setEnabled(true);
					deactivateFilterHistorySection();		
				}
			}
		});	
		
		// select the first element by default
		if(m_filter_tv.getTable().getItemCount() > 0){
			// Only the selection and m_selectedFilter are set here; createContents calls
			// updateFilterDetails once the form exists.
			m_filter_tv.getTable().select(0);
			m_selectedFilter = (EventFilter)m_filter_tv.getTable().getItem(0).getData();
		}
			
        // Delete takes the extra vertical space, which pushes Import and Export below it.
        m_delFilter_button = m_gde.addButton(grp_filterList, DEL_FILTER, " Delete ", true, 120, 10, 1, EventFilterDialog2.this);
        ((GridData)m_delFilter_button.getLayoutData()).grabExcessVerticalSpace = true;
        
        m_loadFromFile_button =  m_gde.addButton(grp_filterList, LOAD_FROM_FILE, " Import ", true, 120, 10, 1, EventFilterDialog2.this);
		((GridData)m_loadFromFile_button.getLayoutData()).horizontalAlignment = GridData.GRAB_VERTICAL;
        
		m_saveToFile_button =  m_gde.addButton(grp_filterList, SAVE_TO_FILE, " Export ", true, 120, 10, 1, EventFilterDialog2.this);
		((GridData)m_saveToFile_button.getLayoutData()).horizontalAlignment = GridData.GRAB_VERTICAL;			
	}
	
	/**
	 * Create History filter list. 
	 * Filters are loaded from history file and are updated when MOVE_TO_HISTORY 
	 * or DEL_FROM_HISTORY is done.
	 * @param parent
	 */
	public void createHistoryList(Composite parent){
		Group grp_history = new Group(parent, SWT.SHADOW_NONE);
		grp_history.setText("Filter History: ");
		grp_history.setLayout(new GridLayout(2, false));
		grp_history.setLayoutData(new GridData(GridData.FILL,SWT.TOP, true, false, 2,1));
		
		m_history_list = new List(grp_history, SWT.MULTI| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		m_history_list.setData(HISTORY_LIST);
		GridData gd = new GridData(250, 100);
		gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;

		m_history_list.setLayoutData(gd);
		
		m_history_list.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Selecting a history label also selects the current-filter row with the same label or
			// name, and loads the history filter into the form when the label is a key of
			// m_historyFilters.
			public void widgetSelected(SelectionEvent e) {
				if(e.getSource() instanceof List){
					List list = (List)e.getSource();
					// Selection events can still arrive while the dialog is being torn down.
					if(list.isDisposed())
						return;
					String[] selection = list.getSelection();
					if(selection.length > 0){
						String fLabel = selection[0];
						setFilterListSelection(selection);
						if(m_historyFilters.containsKey(fLabel)){
							m_selectedFilter = m_historyFilters.get(fLabel);
							updateFilterDetails();
						}
					}	
					// Runs even when the selection is empty, enabling history Delete and UP and
					// disabling DOWN.
					activateFilterHistorySection();
				}
			}			
		});		

        // Starts disabled until a history entry is selected.
        m_delFilterHistory_button = m_gde.addButton(grp_history, DEL_FROM_HISTORY, " Delete ", false, 120, 10, 1, EventFilterDialog2.this);	
	}
	
	/**
	 * Create GUI for editing filter details.
	 * @param parent
	 */
	public void createFilterDetails(Composite parent){
		Group grp_filterDetails = new Group(parent, SWT.SHADOW_NONE);
		grp_filterDetails.setText("Filter Details");
		grp_filterDetails.setLayout(new GridLayout(2, false));
		grp_filterDetails.setLayoutData(new GridData(GridData.FILL,SWT.TOP,true, false, 2,1));
		
        // Shows the loaded filter's toString in black, or NEW_FILTER in the critical colour while
        // the form describes a new filter.
        m_filterName = m_gde.addTextField(grp_filterDetails, null, NEW_FILTER, 2,1,0,0,BMUI.font_arial8_bold);
        ((GridData)m_filterName.getLayoutData()).widthHint=40;
        ((GridData)m_filterName.getLayoutData()).horizontalAlignment = GridData.FILL;
        m_filterName.setForeground(BMUI.color_critical);
        
        // The label typed here is trimmed and becomes the first EventFilter argument in
        // saveFilter.
        m_label = m_gde.addInputFieldSingle(grp_filterDetails, LABEL, "Label: ", "", 1,1,0,0,120, this);       
        ((GridData)m_label.getLayoutData()).horizontalAlignment = GridData.FILL;
        
        Group grpCol = new Group(grp_filterDetails, SWT.SHADOW_NONE);
		grpCol.setText("Select Column");
		grpCol.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL,SWT.TOP,true, false, 2,1);
		gd.verticalIndent=5;
		grpCol.setLayoutData(gd);
        
		// Select Column
		m_column_Combo = m_gde.addDropDown(grpCol, COLUMN_COMBO, 
				null, m_colList.toArray(new String[0]), m_colList.get(0), 
				null, 2, 1, 1, 1, this);      
		((GridData)(m_column_Combo.getLayoutData())).widthHint=40;
		
		((GridData)(m_column_Combo.getLayoutData())).horizontalAlignment = SWT.FILL;		
		((GridData)(m_column_Combo.getLayoutData())).grabExcessHorizontalSpace = true;
		// The column combo starts on the first label of m_colList, and its selections reach
		// widgetSelected as CCombo events.
		m_column_Combo.setVisibleItemCount(15);		
		
        // Select Condition
        m_grp_condition = new Group(grp_filterDetails, SWT.SHADOW_NONE);
        m_grp_condition.setText("Select Condition");
        m_grp_condition.setLayout(new GridLayout(1, false));
        m_grp_condition.setLayoutData(new GridData(GridData.FILL,SWT.TOP,true, false, 2,1));
        
        // enableCondSection unchecks this box on every call, so updateFilterDetails sets it from
        // the filter only after that call.
        m_isNot_check = m_gde.addCheckbox(m_grp_condition, ISNOT, "NOT", false, 1, 1, 1, this);
        // Starts with the text conditions; fillConditionCombo replaces the items whenever the
        // column changes.
        m_condition_Combo = m_gde.addDropDown(m_grp_condition, CONDITION_COMBO, 
        		null, m_condText_List.toArray(new String[0]), m_condText_List.get(0), 
        		null, 1, 1, 1, 1, this);
        ((GridData)(m_condition_Combo.getLayoutData())).horizontalAlignment = SWT.FILL;
        ((GridData)(m_condition_Combo.getLayoutData())).grabExcessHorizontalSpace = true;
        m_condition_Combo.setVisibleItemCount(30);

        // Text Match methods
        m_grp_textMatch = new Group(grp_filterDetails, SWT.SHADOW_NONE);
        m_grp_textMatch.setText("Text Matching");
        GridLayout gl = new GridLayout(3, false);
        gl.verticalSpacing=0;
        m_grp_textMatch.setLayout(gl);
        m_grp_textMatch.setLayoutData(new GridData(GridData.FILL,SWT.TOP,true, false, 2,1));	
        
        // Existing Values row: a read-only field that is filled only from ExistingValuesDialog
        // through the "..." button.
        m_textMatch_label = m_gde.addTextField(m_grp_textMatch, null, "Existing Values: ",1, 1, 1, 1, null);
        m_matchExisting_field = m_gde.addTextReadOnly(m_grp_textMatch, null, "", 1, 1, 1, 1, null, null);	 
        m_matchExisting_field.setBackground(BMUI.color_white);
    	((GridData)m_matchExisting_field.getLayoutData()).grabExcessHorizontalSpace = true;
    	((GridData)m_matchExisting_field.getLayoutData()).horizontalAlignment = SWT.FILL;
    	
		m_selectExisting_btn = m_gde.addButton(m_grp_textMatch, SELECT_EXISTING_VALUES_BTN, "...", true, 120, 60, 1, EventFilterDialog2.this);
        
        // Free Text row: the checkbox switches between typing a pattern and using the existing
        // value above it.
        m_match_check = m_gde.addCheckbox(m_grp_textMatch, MATCH_CHECK, "Free Text:", false, 1, 1, 1, this);
        m_match_field = m_gde.addInputFieldSingle(m_grp_textMatch, MATCH_FIELD, null, "", 2, 1, 1, 1, 150, this);
        ((GridData)m_match_field.getLayoutData()).grabExcessHorizontalSpace = true;
        ((GridData)m_match_field.getLayoutData()).horizontalAlignment = SWT.FILL;
    	m_gde.enableField(m_match_field, false);

    	// The empty label fills the first grid cell so Case Sensitive lines up under the text
    	// field.
    	m_gde.addTextField(m_grp_textMatch, null, "", 1, 1, 1, 1, null);
    	m_caseSensitive_check = m_gde.addCheckbox(m_grp_textMatch, CASE_SENSITIVE_CHECK, "Case Sensitive", false, 2, 1, 1, this);	
			
		// Severity
        m_sev_elems = new ArrayList<Object>();
        // Nine columns hold three severities per row, each as checkbox, icon and label. The 30
        // pixel indent spaces entries within a row, and minor, which has none, starts the second
        // row.
        m_grp_severity = new Group(grp_filterDetails, SWT.SHADOW_NONE);
        m_grp_severity.setText("Severity");
        gl = new GridLayout(9, false);
        gl.verticalSpacing=0;
        m_grp_severity.setLayout(gl);
        m_grp_severity.setLayoutData(new GridData(GridData.FILL,SWT.TOP,true, false, 2,1));	
        	
		// The severity checkboxes carry an empty key, so widgetSelected takes no action for them;
		// saveFilter reads their state directly.
		m_unknown_check = m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, EventFilterDialog2.this);
		Label unknown_icon = new Label(m_grp_severity, SWT.NONE);
		unknown_icon.setImage(BMUI.IMAGE_UNKNOWN);		
		Label unknown_label = new Label(m_grp_severity, SWT.NONE);
		unknown_label.setText("unknown");	
    	m_sev_elems.add(m_unknown_check);
    	m_sev_elems.add(unknown_icon);
    	m_sev_elems.add(unknown_label);		
		
		m_normal_check = m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, EventFilterDialog2.this);
    	((GridData)(m_normal_check.getLayoutData())).horizontalIndent = 30;         
		Label normal_icon = new Label(m_grp_severity, SWT.NONE);
		normal_icon.setImage(BMUI.IMAGE_NORMAL);		
		Label normal_label = new Label(m_grp_severity, SWT.NONE);
		normal_label.setText("normal");
		
    	m_sev_elems.add(m_normal_check);
    	m_sev_elems.add(normal_icon);
    	m_sev_elems.add(normal_label);		
		
		m_warning_check = m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, EventFilterDialog2.this);
    	((GridData)(m_warning_check.getLayoutData())).horizontalIndent = 30;         
		Label warning_icon = new Label(m_grp_severity, SWT.NONE);
		warning_icon.setImage(BMUI.IMAGE_WARNING);		
		Label warning_label = new Label(m_grp_severity, SWT.NONE);
		warning_label.setText("warning");
		
    	m_sev_elems.add(m_warning_check);
    	m_sev_elems.add(warning_icon);
    	m_sev_elems.add(warning_label);	
		
		m_minor_check = m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, EventFilterDialog2.this);
		Label minor_icon = new Label(m_grp_severity, SWT.NONE);
		minor_icon.setImage(BMUI.IMAGE_MINOR);		
		Label minor_label = new Label(m_grp_severity, SWT.NONE);
		minor_label.setText("minor");
		
    	m_sev_elems.add(m_minor_check);
    	m_sev_elems.add(minor_icon);
    	m_sev_elems.add(minor_label);	
		
		m_major_check = m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, EventFilterDialog2.this);
    	((GridData)(m_major_check.getLayoutData())).horizontalIndent = 30;         
		Label major_icon = new Label(m_grp_severity, SWT.NONE);
		major_icon.setImage(BMUI.IMAGE_MAJOR);		
		Label major_label = new Label(m_grp_severity, SWT.NONE);
		major_label.setText("major");
		
    	m_sev_elems.add(m_major_check);
    	m_sev_elems.add(major_icon);
    	m_sev_elems.add(major_label);	
		
		m_critical_check = m_gde.addCheckbox(m_grp_severity, "", null, false, 1, 1, 1, EventFilterDialog2.this);
    	((GridData)(m_critical_check.getLayoutData())).horizontalIndent = 30;         
		Label critical_icon = new Label(m_grp_severity, SWT.NONE);
		critical_icon.setImage(BMUI.IMAGE_CRITICAL);		
		Label critical_label = new Label(m_grp_severity, SWT.NONE);
		critical_label.setText("critical");
		
    	m_sev_elems.add(m_critical_check);
    	m_sev_elems.add(critical_icon);
    	m_sev_elems.add(critical_label);	
		
		// Initial state: free text enabled and severity group disabled.
		enableTextMatching(true, false, true, false);

		// Date Matching GUI
        m_grp_dateMatch = new Group(grp_filterDetails, SWT.SHADOW_NONE);
        m_grp_dateMatch.setText("Time Matching");
        m_grp_dateMatch.setLayout(new GridLayout(12, false));
        m_grp_dateMatch.setLayoutData(new GridData(GridData.FILL,SWT.TOP,true, false, 2,1));	
		
        // Date fields default to the local calendar's current day; Calendar.MONTH is zero-based,
        // hence the +1.
        Calendar cal = Calendar.getInstance();

        m_date_label = m_gde.addTextField(m_grp_dateMatch, null, "Date: ",1, 1, 1, 1, null);
        ((GridData)m_date_label.getLayoutData()).verticalAlignment=SWT.CENTER;

        m_year_field = m_gde.addInputFieldSingle(m_grp_dateMatch, YEAR_FIELD, null, cal.get(Calendar.YEAR)+"", 1, 1, 1, 1, 30, this);
        m_year_field.setTextLimit(4);

        m_month_field = m_gde.addInputFieldSingle(m_grp_dateMatch, MONTH_FIELD, null, (cal.get(Calendar.MONTH)+1)+"", 1, 1, 1, 1, 15, this);
        m_month_field.setTextLimit(2);
        
        m_day_field = m_gde.addInputFieldSingle(m_grp_dateMatch, DAY_FIELD, null, cal.get(Calendar.DAY_OF_MONTH)+"", 1, 1, 1, 1, 15, this);
        m_day_field.setTextLimit(2);

        m_calendar_icon = new Label(m_grp_dateMatch, SWT.NONE);
        m_calendar_icon.setImage(BMUI.IMAGE_CALENDAR);
        // Opens a blocking calendar picker on mouse up and copies the chosen year, month and day
        // into the fields. setText fires modify events, so these values are colour-checked by
        // modifyText like typed ones.
        m_calendar_icon.addListener (SWT.MouseUp, new Listener(){
        	public void handleEvent(Event event) {
        		CalendarDialog cd = new CalendarDialog(m_shell);
        		SWTCalListener calendar2 = new SWTCalListener(); 
        		cd.addDateChangedListener (calendar2);
        		cd.setBlockOnOpen (true);
        		cd.open();
        		
        		m_year_field.setText(calendar2.getYear());
        		m_month_field.setText(calendar2.getMonth());
        		m_day_field.setText(calendar2.getDay());
        	}
        });		

        m_dateFormat_label = m_gde.addTextField(m_grp_dateMatch, null, "yyyy/mm/dd  ",1, 1, 1, 1, null);
        ((GridData)m_dateFormat_label.getLayoutData()).verticalAlignment=SWT.CENTER;
	
        m_time_label = m_gde.addTextField(m_grp_dateMatch, null, "Time: ",1, 1, 1, 20, null);
        ((GridData)m_time_label.getLayoutData()).verticalAlignment=SWT.CENTER;

        // Time fields default to 00:00:00.
        m_hrs_field = m_gde.addInputFieldSingle(m_grp_dateMatch, HRS_FIELD, null, "00", 1, 1, 1, 1, 15, this);
        m_hrs_field.setTextLimit(2);

        m_min_field = m_gde.addInputFieldSingle(m_grp_dateMatch, MIN_FIELD, null, "00", 1, 1, 1, 1, 15, this);
        m_min_field.setTextLimit(2);
        
        m_sec_field = m_gde.addInputFieldSingle(m_grp_dateMatch, SEC_FIELD, null, "00", 1, 1, 1, 1, 15, this);
        m_sec_field.setTextLimit(2);

        m_timeFormat_label = m_gde.addTextField(m_grp_dateMatch, null, "h/m/s",1, 1, 1, 1, null);
        ((GridData)m_timeFormat_label.getLayoutData()).verticalAlignment=SWT.CENTER;
        
        // add check boxes
        Composite comp = new Composite(grp_filterDetails, SWT.NONE);
        gl = new GridLayout(2,false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
		comp.setLayout(gl);		
		comp.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true, false, 2,1));
        
        // Extra AND conditions whose state is kept in m_type_a and m_type_k as 0 or 1.
        m_typeA_check = m_gde.addCheckbox(comp, TYPE_A, "AND +Availability", false, 1, 1, 5, EventFilterDialog2.this);
        m_typeK_check = m_gde.addCheckbox(comp, TYPE_K, "AND +KPI", false, 1, 1, 5, EventFilterDialog2.this);
	}
	
	/**
	 * Create GUI for Buttons to apply/delete filter
	 * @param parent
	 */
	public void createButtonBar(Composite parent){
		Composite compButton = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compButton.setLayout(gl);
		GridData gd = new GridData(GridData.END,SWT.TOP,true, true, 2,1);
		gd.verticalIndent=10;
		compButton.setLayoutData(gd);	
        
        // Add As New calls saveFilter(true), Apply calls saveFilter(false) to replace the selected
        // filter, and Close disposes the shell.
        m_addAsNew_button = m_gde.addButton(compButton, ADD_AS_NEW, " Add As New ", true, 120, 60, 1, EventFilterDialog2.this);	
    	m_addAsNew_button.setLayoutData(new GridData(GridData.FILL, SWT.TOP,true, false, 1,1));
        
        m_apply_button = m_gde.addButton(compButton, APPLY, " Apply ", true, 120, 60, 1, EventFilterDialog2.this);	
    	m_apply_button.setLayoutData(new GridData(GridData.FILL, SWT.TOP,true, false, 1,1));
    	
        m_close_button = m_gde.addButton(compButton, CLOSE, " Close ", true, 120, 60, 1, EventFilterDialog2.this);	
    	m_close_button.setLayoutData(new GridData(GridData.FILL, SWT.TOP,true, false, 1,1));
	}
	
	/**
	 * Replaces the condition choices for an internal column name and selects the first one. Time
	 * and SrvTime share the < and > list, unlisted names get the text conditions, and null leaves
	 * the combo empty.
	 */
	public void fillConditionCombo(String colType){
		m_condition_Combo.removeAll();
		
		if(colType == null){
			return;
		}
		if(colType.equals("Duplicates")){
			m_condition_Combo.setItems(m_condDup_List.toArray(new String[0]));
		}else if(colType.equals("Severity")){
			m_condition_Combo.setItems(m_condSev_List.toArray(new String[0]));
		}else if(colType.equals("Time") || colType.equals("SrvTime")){
			m_condition_Combo.setItems(m_condTime_List.toArray(new String[0]));
		}else if(colType.equals("Owned")){
			m_condition_Combo.setItems(m_condOwner_List.toArray(new String[0]));
		}else{
			m_condition_Combo.setItems(m_condText_List.toArray(new String[0]));
		}
		
		if(m_condition_Combo.getItemCount()>0)
			m_condition_Combo.select(0);
	}

	/**
	 * Enables the form sections for an internal column name and clears the existing-value field;
	 * the name must not be null. Time columns get the date fields and conditions without NOT, and
	 * Severity gets only the checkboxes. Duplicates and Text get free text with conditions without
	 * NOT, Owned gets the picker with conditions without NOT, and any other column gets the picker
	 * with NOT.
	 */
	public void updateTextMatchSection(String colType){
		m_matchExisting_field.setText("");
		// update Text matching GUI
		if(colType.equals("Time") || colType.equals("SrvTime")){
			enableTimeMatching(true);
			enableCondSection(true, false, true);
			enableTextMatching(false, false, false, false);
		}else if(colType.equals("Severity")){
			enableTimeMatching(false);
			enableCondSection(false, false, false);
			enableTextMatching(false, false, false, true);
		}else if(colType.equals("Duplicates") || colType.equals("Text")){
			enableTimeMatching(false);
			enableCondSection(true, false, true);
			enableTextMatching(true, false, true, false);
		}else if(colType.equals("Owned")){
			enableTimeMatching(false);
			enableCondSection(true, false, true);
			enableTextMatching(true, true, false, false);
		}else{
			enableTimeMatching(false);
			enableCondSection(true, true, true);
			enableTextMatching(true, true, false, false);
		}
	}
	
	/**
	 * Collects sorted, de-duplicated candidate values for an internal column name. The event
	 * summary keys supply Application, Group, Host and Object, the repository's agent cards supply
	 * Agent, the owner set supplies Owned, and node group paths minus "/root/_Groups/" supply Node
	 * group. Other columns yield an empty list, and null also resets the form sections.
	 */
	private ArrayList<String> getExistingValuesList(String colType){
		ArrayList<String> existingValues = new ArrayList<String>();
		
		if(colType == null){
			enableTextMatching(true, false, true, false);
			enableTimeMatching(false);
			enableCondSection(true, true, true);		
			return existingValues;
		}
		Set<String> keySet = new TreeSet<String>();
		if(colType.equals("Application")){
			keySet = new TreeSet<String>(m_eventStorageSummary.getApplications().keySet());
		}else if(colType.equals("Group")){
			keySet = new TreeSet<String>(m_eventStorageSummary.getMsgGrps().keySet());
			
		}else if(colType.equals("Host")){
			// Only the text before the first SEPARATOR_DEFAULT in each key is kept (the whole key
			// if there is none), and the TreeSet merges keys that share that part.
			keySet = new TreeSet<String>();
			for(String hostAgent : m_eventStorageSummary.getHosts().keySet())
				keySet.add(hostAgent.split(SEPARATOR_DEFAULT+"")[0]);
			
		}else if(colType.equals("Object")){
			keySet = new TreeSet<String>(m_eventStorageSummary.getObjects().keySet());
			
		}else if(colType.equals("Agent")){
			keySet = new TreeSet<String>();
			for(AgentCard ac :  Repository.getInstance().getAgentCards())
				keySet.add(ac.getAgentHost());
			
		}else if(colType.equals("Owned")){
			// The owner set itself is used here, but the result is the copy that addAll makes
			// below.
			keySet = m_owners;	

		}else if(colType.equals("Node group")){
			GroupTreeObject nodeGroups = Repository.getInstance().getNodeGroupTree();
			Iterator<GroupTreeObject> it = nodeGroups.getAllGroups().iterator();
			while(it.hasNext()){
				GroupTreeObject nodeGroup = it.next();
				// The prefix is stripped so these values compare equal to what the tree picker
				// writes into the existing-value field.
				keySet.add(nodeGroup.getPath().replace("/root/_Groups/", ""));
			}
		}
		existingValues.addAll(keySet);
		return existingValues;
	}
	
	/**
	 * Update list of filters in History.
	 * @param selection - filter labels or names to be selected
	 */
	public void updateHistoryList(java.util.List <String> selection){
		if (m_history_list.getItemCount() > 0)
			m_history_list.removeAll();
		
		// Keys come from a HashMap, so the list order is not the order in which filters were
		// added.
		Iterator<String> iter = m_historyFilters.keySet().iterator();
		while(iter.hasNext()){
			String fLabel = iter.next();
			m_history_list.add(fLabel);
		}
		// A null or empty selection leaves nothing selected.
		setHistoryListSelection(selection);
	}
	
	/**
	 * Converts the labels to an array for List.setSelection, which replaces the current selection
	 * with the matching items.
	 */
	public void setHistoryListSelection(java.util.List <String> selection){
		if(selection==null || selection.size()<1)
			return;
		String[] items = new String[selection.size()];
		for(int i=0;i<selection.size();i++){
			items[i]=selection.get(i);
		}
		m_history_list.setSelection(items);	
	}
	
	/**
	 * Update filter detailed GUI. 
	 */
	public void updateFilterDetails(){
		// Agent-and-host filters and service dashboards are not edited here: like no selection,
		// they reset the form to a new filter and disable Apply.
		if(m_selectedFilter == null 
				|| m_selectedFilter instanceof EventFilterAgentAndHost 
				|| m_selectedFilter instanceof ServiceDashBoard){
			newFilterDetails();
			m_gde.enableField(m_apply_button, false);
			return;
		}	
		
		EventFilter ef =m_selectedFilter;
		
		// Combo items are display labels while ef.m_column is an internal name, so each label is
		// mapped back with getName before comparing.
		boolean columnFound = false;
		String[] labels = m_column_Combo.getItems();
		for(int i=0;i< labels.length;i++){
			String name = m_browserLabelManager.getName(labels[i]);
			if(name.equals(ef.m_column)){
				m_column_Combo.select(i);
				columnFound = true;
				break;
			}
		}

		String colName = ef.m_column;
		String colLabel = m_browserLabelManager.getLabel(colName);	
		// A column missing from the combo is appended and selected, and the filter is shown as
		// free text with its pattern, case flag and label. The name label, condition and type
		// flags keep their previous values in this case.
		if(!columnFound){
			m_column_Combo.add(colLabel);
			m_column_Combo.select(m_column_Combo.getItems().length-1);
			enableTextMatching(true, false, true, false);
			m_match_field.setText(ef.m_pattern);
			m_caseSensitive_check.setSelection(ef.m_caseSensitive);
			m_label.setText(ef.getLabel());
			m_gde.enableField(m_apply_button, true);
			return;
		}

		m_gde.enableField(m_apply_button, true);

		// The name label shows toString, and its tooltip shows the same text with each | replaced
		// by a line break.
		String efStr = ef.toString();
		m_filterName.setText(efStr);
		m_filterName.setForeground(BMUI.color_black);
		if(efStr.indexOf("|")!=-1)
			efStr = efStr.replaceAll("\\|", "\n");        
		m_filterName.setToolTipText(efStr);
		m_label.setText(ef.getLabel());    
		// The condition items must be refilled before the stored mode becomes an index, because
		// each index map refers to the list for its column type.
		fillConditionCombo(colName);

		// enable condition section
		if(colName.equals("Time") || colName.equals("SrvTime")){
			enableCondSection(true, false, true);
			m_isNot_check.setSelection(ef.m_isNOT);
			// getCondition turns the stored mode into combo text, and the map gives its position:
			// mode 6 gives "<", which is index 0 in the Time list.
			m_condition_Combo.select(m_condTimeIndices.get(getCondition(ef.m_mode)));
		}else {
			boolean isNotEnabled = true;
			if(colName.equals("Duplicates")){
				m_condition_Combo.select(m_condDupIndices.get(getCondition(ef.m_mode)));
			}else if(colName.equals("Severity")){
				m_condition_Combo.select(m_condSevIndices.get(getCondition(ef.m_mode)));
			}else if(colName.equals("Owned")){
				m_condition_Combo.select(m_condOwnerIndices.get(getCondition(ef.m_mode)));
				isNotEnabled = false;
			}else {
				m_condition_Combo.select(m_condTextIndices.get(getCondition(ef.m_mode)));
			}
			// Set after enableCondSection, which clears the NOT box; for Owned the box stays
			// disabled.
			enableCondSection(true, isNotEnabled, true);
			m_isNot_check.setSelection(ef.m_isNOT);
		}

		// Boxes are ticked after enableTextMatching, which unticks all six. A pattern of
		// "minor|critical" ticks those two, and unknown words are ignored.
		if(colName.equals("Severity")){
			enableTextMatching(false, false, false, true);
			enableTimeMatching(false);
			try{
				String[] sList = ef.m_pattern.split("\\|");
				for(int i=0;i<sList.length;i++){
					if(sList[i].equals("unknown")){
						m_unknown_check.setSelection(true);
					}else if(sList[i].equals("normal")){
						m_normal_check.setSelection(true);
					}else if(sList[i].equals("warning")){
						m_warning_check.setSelection(true);	
					}else if(sList[i].equals("minor")){
						m_minor_check.setSelection(true);	
					}else if(sList[i].equals("major")){
						m_major_check.setSelection(true);
					}else if(sList[i].equals("critical")){
						m_critical_check.setSelection(true);	
					}
				}
			}catch(PatternSyntaxException e){
				RTLogger.print(1,"Error splitting filter severity pattern="+ef.m_pattern+"  "+e.getMessage());
				RTLogger.print(2, "", e);
			}
		}else if(colName.equals("Time") || colName.equals("SrvTime")){
			// The pattern is read as date and time separated by a space. The date is split on -
			// into year, month and day, and the time on : into hours, minutes and seconds, the
			// shape saveFilter writes; a fourth time part such as the trailing 000 is not used.
			enableTextMatching(false, false, false, false);
			enableTimeMatching(true);
			String[] list = ef.m_pattern.split(" ");
			String date = list[0];
			String time = list[1];
			String[] dateList = date.split("-");
			String[] timeLIst = time.split(":");

			m_year_field.setText(dateList[0]);
			m_month_field.setText(dateList[1]);
			m_day_field.setText(dateList[2]);
			m_hrs_field.setText(timeLIst[0]);
			m_min_field.setText(timeLIst[1]);
			m_sec_field.setText(timeLIst[2]);
		}else {
			enableTimeMatching(false);
			// A pattern equal to one of the column's existing values goes into the read-only
			// picker field. Any other non-empty pattern, or a column without existing values, goes
			// into the free-text field with its case flag.
			ArrayList<String> existingValues = getExistingValuesList(colName);
			if(!existingValues.isEmpty() && ef.m_pattern!=null && ef.m_pattern.length()>0){
				if(existingValues.contains(ef.m_pattern)){
					enableTextMatching(true, true, false, false);
					m_gde.enableField(m_matchExisting_field, true);
					m_gde.enableField(m_selectExisting_btn, true);
					m_matchExisting_field.setText(ef.m_pattern);
				}else{
					enableTextMatching(true, false, true, false);
					m_match_field.setText(ef.m_pattern);
					m_caseSensitive_check.setSelection(ef.m_caseSensitive);
				}
			}else{
				enableTextMatching(true, false, true, false);
				m_match_field.setText((ef.m_pattern == null)?"":ef.m_pattern);
				m_caseSensitive_check.setSelection(ef.m_caseSensitive);	
			}
		}
		
		// The type flags are copied into m_type_a and m_type_k, so a later save keeps them even if
		// the checkboxes are never clicked.
		m_typeA_check.setSelection(ef.m_Availability == 1);
		m_typeK_check.setSelection(ef.m_KPIs == 1);
		m_type_a = ef.m_Availability;
		m_type_k = ef.m_KPIs;
	}
	
	/**
	 * Clears m_selectedFilter and resets the form to the first column, refilling its conditions
	 * and section states. m_type_a, m_type_k, their checkboxes and the date fields are not touched
	 * and keep their previous values.
	 */
	public void newFilterDetails(){
		m_selectedFilter = null;
		m_filterName.setText(NEW_FILTER);
		m_filterName.setForeground(BMUI.color_critical);

		m_label.setText(""); 
		
		int selIndex = 0;
		m_column_Combo.select(selIndex);

		String colName = m_browserLabelManager.getName(m_column_Combo.getItem(selIndex));
		fillConditionCombo(colName);	  	
		updateTextMatchSection(colName);
	}
	
	/**
	 * Enables the condition group and, inside it, the NOT box and the condition combo; a disabled
	 * group forces both off. The NOT box is unchecked on every call, so callers set it afterwards.
	 */
	public void enableCondSection(boolean group, boolean checkbox, boolean combo){
		if(!group)
			combo = checkbox = false;
		
		m_grp_condition.setEnabled(group);
		
		m_gde.enableField(m_isNot_check, checkbox);
		m_isNot_check.setSelection(false);
		
		m_gde.enableField(m_condition_Combo, combo);
	}
	
	/**
	 * Configures the text-matching and severity sections. A disabled group forces the
	 * existing-value and free-text controls off. Turning free text off clears the pattern and the
	 * case flag, and the Free Text checkbox mirrors the text flag but stays clickable while the
	 * group is on and severity is off. All six severity boxes are unticked on every call.
	 */
	public void enableTextMatching(boolean group, 
			boolean existingValues, boolean text, boolean severity){
		
		if(!group)
			existingValues = text = false;

		m_grp_textMatch.setEnabled(group);
		
		m_textMatch_label.setEnabled(existingValues);
		m_gde.enableField(m_matchExisting_field, existingValues);
		
		m_gde.enableField(m_selectExisting_btn, existingValues);
		
		m_gde.enableField(m_match_check, text);
		m_match_check.setSelection(text);
		
		m_gde.enableField(m_caseSensitive_check, text);
		if(!text){
			m_match_field.setText("");
			m_caseSensitive_check.setSelection(false);
		}
		m_gde.enableField(m_match_field, text);
		if(group && !severity)
			m_gde.enableField(m_match_check, true);		

		// Stops before the severity widgets once the group is disposed.
		if(m_grp_severity.isDisposed())
			return;
		
		m_grp_severity.setEnabled(severity);
		m_unknown_check.setSelection(false);
		m_normal_check.setSelection(false);
		m_warning_check.setSelection(false);
		m_minor_check.setSelection(false);
		m_major_check.setSelection(false);
		m_critical_check.setSelection(false);
		
		for(int i=0;i<m_sev_elems.size();i++)
			m_gde.enableField(m_sev_elems.get(i), severity);		
	}

	/**
	 * Enables or disables every label, field and the calendar icon of the date and time row
	 * together; a disposed group is left alone.
	 */
	public void enableTimeMatching(boolean group){
		if(m_grp_dateMatch.isDisposed())
			return;
		m_grp_dateMatch.setEnabled(group);
		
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
	
	/**
	 * remove selected filter(s) from current filter list
	 */
	public int deleteFilter(){
		// Removes the selected unlocked filters from the message viewer by their toString names,
		// refreshes the table and the form, and returns the number of rows left.
		int selCount = m_filter_tv.getTable().getSelectionCount();
		if(selCount>0){
			java.util.List<String> list= new ArrayList<String>();
			TableItem itemList[] = m_filter_tv.getTable().getSelection();
			for(int i=0;i<itemList.length;i++){
				TableItem item = itemList[i];
				EventFilter ef = (EventFilter)item.getData();
				// Locked filters stay in place even when selected.
				if(!ef.m_isLocked){
					String name = ef.toString();
					list.add(name);
				}
			}
			
			// remove selected filter(s)
			ViewFilterAction.removeFilter(m_tab, m_message_tv, list.toArray(new String[0]));
			
			// select next filter
			Iterator<EventFilter> remain = ViewFilterAction.getActiveFiltersIterator(m_message_tv);
			// The table provider is refreshed with the first remaining active filter, or with null
			// when none remain.
			if(remain.hasNext()){
				EventFilter ef = remain.next();
				m_tableProvider.updateTable(ef);
			}else{
				m_tableProvider.updateTable(null);
			}
			
			updateFilterDetails();
			deactivateFilterHistorySection();
		}
		// widgetSelected disables Delete and DOWN when this count is zero.
		return m_filter_tv.getTable().getItemCount();
	}
	
	/**
	 * Replaces m_historyFilters with the filters read from filterHistory.xml in the user
	 * directory, keyed by label or name, so a later filter with the same key overwrites an earlier
	 * one. A missing or unreadable file is only logged, and the map keeps its contents.
	 */
	public void loadHistory() {
		File file = new File(Repository.getUserDirectory()+File.separator+"filterHistory.xml");
		
		if(file.exists() && file.canRead()){
			HashMapArray<TableViewer, EventFilter> hma= m_filterFactory.loadFilter(file,null);

			m_historyFilters.clear();

			java.util.List<EventFilter> list = hma.getArray(null);
			Iterator<EventFilter> it = list.iterator();
			while (it.hasNext()) {
				EventFilter ef = it.next();
				m_historyFilters.put(ef.getLabelOrName(), ef);
			}
		}else{
			RTLogger.print(1,
					"Required file: " +file.getPath()+" not found. Exit.");		
		}
	}
	
	/**
	 * copy selected filter(s) from current list to History
	 */
	public void moveToHistory(){
		// Copies the selected table filters into history, saves the file and refreshes the list
		// with only the newly added labels selected.
		java.util.List<String> list= new ArrayList<String>();
		TableItem itemList[] = m_filter_tv.getTable().getSelection();
		for(int i=0;i<itemList.length;i++){
			EventFilter ef = (EventFilter)itemList[i].getData();
			String fLabel = ef.getLabelOrName();
			// A filter whose label or name is already in history is skipped, so the existing
			// history entry is kept. The table's filter object itself is stored, not a copy.
			if(!m_historyFilters.containsKey(fLabel)){
				m_historyFilters.put(fLabel, ef);
				list.add(fLabel);
			}
		}

		// The whole map is rewritten to the file on each change.
		saveHistory();
		updateHistoryList(list);
	}

	/**
	 * Store History filters to file
	 */
	public void saveHistory(){
		// Deletes the old file first. If that fails nothing is written and a log line is all that
		// remains; runtime errors while storing are logged and not rethrown.
		boolean success = true;
		String path = Repository.getUserDirectory()+File.separator+"filterHistory.xml";

		try{		
			File file = new File(path);
	
			if(file.exists())
				success = file.delete();
	
			if(success){
				Collection<EventFilter> c = m_historyFilters.values();
				m_filterFactory.storeFilter(file, c.iterator());
			}else
				RTLogger.print(4, "File exists, error deleting file");
		}
		catch(RuntimeException e){
			RTLogger.print(5, "Error saving file"+path, e);
		}
	}

	/**
	 * Remove selected filter(s) from History.
	 */
	public int deleteFromHistory(){	
		String selection[] = m_history_list.getSelection();
		
		for(int i=0;i<selection.length;i++){
			String fLabel = (selection[i]);
			// An entry is removed under the name its label maps to, or else under the label
			// itself.
			String fName = m_browserLabelManager.getName(fLabel);
			if(m_historyFilters.containsKey(fName))
				m_historyFilters.remove(fName);		
			else if(m_historyFilters.containsKey(fLabel))
				m_historyFilters.remove(fLabel);	
		}

		saveHistory();
		updateHistoryList(null);
		// After the refresh the first remaining entry is selected, and the returned count lets the
		// caller disable the history buttons at zero.
		if(m_history_list.getItemCount() > 0)
			m_history_list.setSelection(0);
		
		return m_history_list.getItemCount();
	}
	
	/**
	 * Move Selected filter from HISTORY to current list
	 */
	public void moveToCurrent(){
		// Adds each selected history filter to the message viewer and refreshes the table and the
		// form.
		EventFilter selected = null;
		EventFilter ef = null;
		String selection[] = m_history_list.getSelection();
		
		for(int i=0;i<selection.length;i++){
			String fLabel = (selection[i]);
			ef = m_historyFilters.get(fLabel);

			// Labels not in the map are skipped. Each filter found is pointed at the message
			// viewer and added with a null tab.
			if(ef != null){
				ef.m_tv = m_message_tv;
				ViewFilterAction.addFilter(null, m_message_tv, ef);
				if(selected == null){
					selected = ef;
				}
			}
		}
		// select the first one of the added items
		m_tableProvider.updateTable(selected);
		m_filter_tv.getTable().deselectAll();
		updateFilterDetails();
	}
	
	/**
	 * @param addAsNew - true = new filter; false = modify selected filter
	 */	
	public EventFilter saveFilter(boolean addAsNew){
		String matchText = null;
		String severityStr = null;
		String time1Str = null;

		// Editing a locked filter is refused: the form is reloaded from it and null is returned.
		// Adding as new starting from a locked filter is allowed.
		if(m_selectedFilter != null && m_filter_tv != null){
			EventFilter currentFilter = ViewFilterAction.getFilterByName(m_message_tv, m_selectedFilter.toString());
			
			if(currentFilter != null){	
				if(!addAsNew && currentFilter.m_isLocked){
					updateFilterDetails();
					return null;			
					}
				}
		}
		// Every early return below happens before the old filter is removed, so a rejected form
		// leaves the filter list as it was.
		if(m_column_Combo.getText() == null || m_column_Combo.getText().trim().length() <=0)
			return null;

		// The pattern comes from an enabled section, checked in the order text, severity, date.
		if(m_grp_textMatch.isEnabled()){
			// get pattern to be matched
			if(m_match_check.getSelection()){
				if( m_match_field.getText() == null || m_match_field.getText().trim().length() <= 0)
					return null;
				// Free text is trimmed, while an existing value is taken exactly as shown.
				matchText = m_match_field.getText().trim();
			}else if (!m_match_check.getSelection() && m_matchExisting_field.isEnabled()){
				if( m_matchExisting_field.getText() == null || m_matchExisting_field.getText().trim().length() <= 0)
					return null;
				matchText = m_matchExisting_field.getText();
			}
		}else if(!m_grp_severity.isDisposed() && m_grp_severity.isEnabled()){
			// create severity pattern
			java.util.List<String> list= new ArrayList<String>();
			if(this.m_unknown_check.getSelection())
				list.add("unknown");
			if(this.m_normal_check.getSelection())
				list.add("normal");
			if(this.m_warning_check.getSelection())
				list.add("warning");
			if(this.m_minor_check.getSelection())
				list.add("minor");
			if(this.m_major_check.getSelection())
				list.add("major");
			if(this.m_critical_check.getSelection())
				list.add("critical");		 

			// Ticked severities are joined with |: minor and critical give "minor|critical|", and
			// cutting the trailing | leaves "minor|critical". With none ticked the buffer is empty
			// and null is returned.
			StringBuffer tmpStr= new StringBuffer();
			for(int i=0;i<list.size();i++){
				tmpStr.append(list.get(i)).append("|");
			}

			// no severity selected
			if(tmpStr.length() == 0)
				return null;

			// remove the last '|'
			if(tmpStr.charAt(tmpStr.length()-1)=='|')
				severityStr = tmpStr.substring(0, tmpStr.length()-1);
		}else if(!m_grp_dateMatch.isDisposed() && m_grp_dateMatch.isEnabled()){
			// creates a date|time string if values are valid
			try{
				// Empty fields count as 0, which the range checks then reject; non-numeric text
				// ends the save through the NumberFormatException handler without a message.
				int year = Integer.parseInt((m_year_field.getText().trim().isEmpty())?"0":m_year_field.getText().trim());
				int month = Integer.parseInt((m_month_field.getText().trim().isEmpty())?"0":m_month_field.getText().trim());
				int day = Integer.parseInt((m_day_field.getText().trim().isEmpty())?"0":m_day_field.getText().trim());
				int hrs = Integer.parseInt((m_hrs_field.getText().trim().isEmpty())?"0":m_hrs_field.getText().trim());
				int min = Integer.parseInt((m_min_field.getText().trim().isEmpty())?"0":m_min_field.getText().trim());
				int sec = Integer.parseInt((m_sec_field.getText().trim().isEmpty())?"0":m_sec_field.getText().trim());

				// Accepts years 2000 to 2099, months 1 to 12 and days up to the month's length,
				// with February limited to 29 days in leap years and 28 otherwise.
				if (year < 2000 || year > 2099  ||
						month < 1 || month > 12 || 
						day < 1 || day > 31 ||
						((month == 2 || month == 4 || 
								month == 6 || month == 9 || 
								month == 11) && day > 30) ||
								(month == 2 && new GregorianCalendar().isLeapYear(year) && day > 29) ||
								(month == 2 && !new GregorianCalendar().isLeapYear(year) && day > 28)) {

					new ShowMessageBox("Date Validation", "   Invalid Date!            ", SWT.ICON_ERROR);
					return null;
				}

				if (hrs < 0 || hrs > 23 || min < 0 || min > 59 || sec < 0 || sec > 59){
					new ShowMessageBox("Time Validation", "   Invalid time!            ", SWT.ICON_ERROR);
					return null;
				}

				// Builds year-MM-dd HH:mm:ss:000 with single digits zero-padded; 5 hours, 30
				// minutes and 0 seconds give 05:30:00:000.
				time1Str = checkLeadingZeros(year)+"-"+
				checkLeadingZeros(month)+"-"+checkLeadingZeros(day) +" "+
				checkLeadingZeros(hrs)+":"+
				checkLeadingZeros(min)+":"+
				checkLeadingZeros(sec)+":"+"000";
			}catch(NumberFormatException e){
				return null;
			}
		}

		// update Condition settings
		int mode = 0;
		// Mode stays 0 and NOT false when the condition group or its controls are disabled.
		// CONTAINS maps to 3, STARTS WITH to 1, ENDS WITH to 2, EXACTLY to 4, > to 5 and < to 6,
		// the inverse of getCondition.
		boolean isNot = false;
		if(m_grp_condition.isEnabled()){
			if(m_condition_Combo.isEnabled()){
				String text = m_condition_Combo.getText();
				if(text.equals(CONTAINS))
					mode = 3;
				else if(text.equals(STARTS_WITH))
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
			if(m_isNot_check.isEnabled()){
				isNot = m_isNot_check.getSelection();
			}
		}

		// remove filter 
		if(!addAsNew)
			removeFilter(m_selectedFilter);

		// Apply removes the selected filter before building its replacement; otherwise addFilter
		// would find the old filter under the same name and keep it instead.
		EventFilter ef = null;

		// create filter
		String colLabel = m_column_Combo.getText();
		// The combo shows a display label, while the filter stores the internal name.
		String colName = m_browserLabelManager.getName(colLabel);

		if(!m_grp_dateMatch.isDisposed() && m_grp_dateMatch.isEnabled()){
			if(time1Str != null)
				ef =  new EventFilter(
						m_label.getText().trim(),
						colName, time1Str, m_caseSensitive_check.getSelection(), mode, 
						m_message_tv, false, m_type_a, m_type_k, isNot);	

		}else if(!m_grp_severity.isDisposed() && m_grp_severity.isEnabled()){
			// Severity filters always use mode 3 (CONTAINS), whatever the condition combo shows.
			ef =  new EventFilter(
					m_label.getText().trim(),
					colName, severityStr, m_caseSensitive_check.getSelection(), 
					3, m_message_tv, false, m_type_a, m_type_k, isNot);

		}else {
			ef =  new EventFilter(m_label.getText().trim(),
					colName, matchText, m_caseSensitive_check.getSelection(), mode, 
					m_message_tv, false, m_type_a, m_type_k, isNot);
		}

		// ef stays null when the date section is enabled but no time string was built.
		if(ef != null){
			addFilter(ef);
			updateFilterDetails();	
		}
		return ef;
	}	
	
	/**
	 * Removes a filter from the message viewer by its toString name; null, or a name the viewer
	 * does not hold, does nothing.
	 */
	public void removeFilter(EventFilter ef){
		if(ef==null)
			return;

		EventFilter oldFilter = ViewFilterAction.getFilterByName(m_message_tv, ef.toString());
		
		if(oldFilter != null){
			ViewFilterAction.removeFilter(m_tab, m_message_tv, new String[]{ef.toString()});
		}
	}
	
	/**
	 * Adds a filter unless one with the same toString already exists; in that case the existing
	 * filter becomes m_selectedFilter and its table row is selected. A new filter is added with
	 * the dialog's tab and becomes m_selectedFilter.
	 */
	public void addFilter(EventFilter ef){
		EventFilter oldFilter = ViewFilterAction.getFilterByName(m_message_tv, ef.toString());
		if(oldFilter != null){
			m_selectedFilter = oldFilter;
			
			for(int ii = 0 ; ii < m_filter_tv.getTable().getItemCount();ii++){
				TableItem ti = m_filter_tv.getTable().getItem(ii);
				EventFilter filter = (EventFilter)ti.getData();
				if(filter.toString().equals(oldFilter.toString())){
					m_filter_tv.getTable().setSelection(ii);
					break;
				}
		    }
			return;
		}
		
		// add filter
		ViewFilterAction.addFilter(m_tab, m_message_tv, ef);
		m_tableProvider.updateTable(ef);
		
		m_selectedFilter = ef;
	}

	/**
	 * Pads values below 10 with one zero: 7 gives "07", while 12 and 123 stay as they are.
	 */
	public String checkLeadingZeros(int value){
    	String newValue = null;
		newValue = value+"";
		if(value<10)
			newValue = "0"+value;
		return newValue;
	}	

	/**
	 * Maps a stored filter mode to the condition text used as a key in the index maps; modes other
	 * than 1 to 6 give an empty string.
	 */
	public static String getCondition(int mode){
		String condition="";
		
		switch(mode){
		case 5 :
			condition = ">";
			break;
		case 3 :
			condition = "CONTAINS";
			break;
		case 2 :
			condition = "ENDS WITH";
			break;
		case 4 :
			condition = "EXACTLY";
			break;
		case 6 :
			condition = "<";
			break;
		case 1 :
			condition = "STARTS WITH";
			break;
		}
		return condition;
	}	

	/**
	 * Clears the history selection and disables history Delete and UP; called whenever the
	 * current-filter table takes over the form.
	 */
	public void deactivateFilterHistorySection(){
		m_history_list.deselectAll();
        m_delFilterHistory_button.setEnabled(false);
        m_moveToCurrent_button.setEnabled(false);
	}

	/**
	 * Selects the first history entry if there is one, enables history Delete and UP, and disables
	 * DOWN, which works only on current filters.
	 */
	public void activateFilterHistorySection(){
		if(m_history_list.getItemCount() > 0)
			m_history_list.select(0);
		
		m_delFilterHistory_button.setEnabled(true);
		m_moveToCurrent_button.setEnabled(true);
		m_moveToHistory_button.setEnabled(false);

	}
	
	/**
	 * A default selection (double-click or Enter) on a List that reports to this object moves the
	 * selected history entries into the current filters.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		Object obj = e.getSource();
		if(obj instanceof List){
			moveToCurrent();
		}
	}
	
	/**
	 * Handle following user events:
	 * - click on any button
	 * - selection of an item in the column combo box
	 * - any of the check boxes switched on/off 
	 */
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		if(obj instanceof Button){
			Button button = (Button)obj;
			if(button.isDisposed())
				return;
			// Each button here was created with a string key as its data; the severity checkboxes
			// carry an empty key and match no branch.
			String fieldName = (String)button.getData();
			// The Availability and KPI checkboxes only update the flags, which take effect on the
			// next save.
			if(fieldName.equals(TYPE_A)){
				if(button.getSelection())
					m_type_a = 1;
				else
					m_type_a = 0;
			}else if(fieldName.equals(TYPE_K)){
				if(button.getSelection())
					m_type_k = 1;
				else
					m_type_k = 0;
			}else if(fieldName.equals(SELECT_EXISTING_VALUES_BTN)){
				String colName = m_browserLabelManager.getName(m_column_Combo.getText());		
				ExistingValuesDialog dialog = null;
				// Node group uses the tree picker, and other columns use the list from
				// getExistingValuesList. An OK result is copied into the read-only field without
				// the node group path prefix, and a null result as an empty string.
				if(colName.equals("Node group"))
					dialog = new ExistingValuesDialog(m_shell, colName);
				else
					dialog = new ExistingValuesDialog(m_shell, getExistingValuesList(colName));
				dialog.setBlockOnOpen(true);
				dialog.open();		
				if(dialog.getReturnCode() == Window.OK){
					String value = dialog.getSelection();
					m_matchExisting_field.setText((value==null)?"":value.replace("/root/_Groups/", ""));	
				}
			}else if(fieldName.equals(MATCH_CHECK)){
				String colName = m_browserLabelManager.getName(m_column_Combo.getText());
				// For Duplicates and Text the box is forced back on, so free text stays the only
				// mode. For other columns its state swaps the existing-value controls against the
				// free-text controls.
				if(colName.equals("Duplicates") || colName.equals("Text"))
					m_match_check.setSelection(true);
							
				m_textMatch_label.setEnabled(!m_match_check.getSelection());
				m_gde.enableField(m_matchExisting_field, !m_match_check.getSelection());
				m_gde.enableField(m_selectExisting_btn, !m_match_check.getSelection());
				m_gde.enableField(m_match_field, m_match_check.getSelection());
				m_gde.enableField(m_caseSensitive_check, m_match_check.getSelection());
			}else if (fieldName.equals(ADD_AS_NEW)){
				// Adding, applying and deleting are each followed by UISettings storeAndReload.
				saveFilter(true);
		        UISettings.getInstance().storeAndReload();	        
			}else if (fieldName.equals(APPLY)){
				saveFilter(false);
		        UISettings.getInstance().storeAndReload();  
			}else if (fieldName.equals(DEL_FILTER)){
				int count = deleteFilter();
				
				// With no rows left there is nothing to delete or move down.
				if (count == 0){
					m_delFilter_button.setEnabled(false);
					m_moveToHistory_button.setEnabled(false);
				}				
		        UISettings.getInstance().storeAndReload();
			}else if (fieldName.equals(MOVE_TO_HISTORY)){
				moveToHistory();	
				activateFilterHistorySection();
			}else if(fieldName.equals(LOAD_FROM_FILE)){
				// After an import the first row is selected and the table and form are refreshed.
				OpenFilterAction action = new OpenFilterAction(m_tab, m_message_tv);
				action.run();
				
				// select the first element by default
				m_filter_tv.getTable().setSelection(0);
				m_tableProvider.updateTable(null);
				updateFilterDetails();
			}else if(fieldName.equals(SAVE_TO_FILE)){
				SaveFilterAction action = new SaveFilterAction(m_message_tv);
				action.run();
			}else if (fieldName.equals(MOVE_TO_CURRENT)){
				// After moving up nothing is selected in either list, so the move and delete
				// buttons of both lists are disabled.
				moveToCurrent();
				deactivateFilterHistorySection();
				m_moveToHistory_button.setEnabled(false);	
				m_delFilter_button.setEnabled(false);
			}else if (fieldName.equals(DEL_FROM_HISTORY)){
				int num = deleteFromHistory();	
				if(num == 0)
					deactivateFilterHistorySection();
			}else if (fieldName.equals(CLOSE)){
				m_shell.dispose();
			}
		}else if(obj instanceof CCombo){
			CCombo combo = (CCombo)obj;
			String value = combo.getText(); 
			// Only the column combo reacts: a new column refills the conditions and reconfigures
			// the sections for its internal name.
			if(combo.getData().equals(COLUMN_COMBO)){
				String colName = m_browserLabelManager.getName(value); 
				fillConditionCombo(colName);
				updateTextMatchSection(colName);
			}
		}
	}

	/**
	 * Selects the first current-filter row whose label or name equals the first given label,
	 * clearing other selections; with no match the table is left as it was.
	 */
	public void setFilterListSelection(String[] selection){
		if(selection == null || selection.length<1)
			return;
		
		String fLabel = selection[0];
		// set selected filter 
		for(int ii = 0 ; ii < m_filter_tv.getTable().getItemCount();ii++){
			TableItem ti = m_filter_tv.getTable().getItem(ii);
			EventFilter filter = (EventFilter)ti.getData();
			if(filter.getLabelOrName().equals(fLabel)){
				m_filter_tv.getTable().deselectAll();
				m_filter_tv.getTable().setSelection(ii);
				break;
			}
		}
	}
	
	/**
	 * Colours date and time fields critical while their text is not an integer, and the year field
	 * also while it has one to three characters; an empty field returns to the default background.
	 * Ranges are checked only by saveFilter.
	 */
	public void modifyText(ModifyEvent e) {
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text text = (Text) obj;
			String name = (String) text.getData();
			String value = text.getText();			
			if (YEAR_FIELD.equals(name)) {
				m_year_field.setBackground(BMUI.defaultBackground);
				if (value.length() > 0 && value.length() < 4){
					m_year_field.setBackground(BMUI.color_critical);
				}else if(value.length() == 4){
					try{
						Integer.parseInt(m_year_field.getText().trim());
					}catch(NumberFormatException e1){
						m_year_field.setBackground(BMUI.color_critical);	
					}			
				}
			}else if (MONTH_FIELD.equals(name)) {
				m_month_field.setBackground(BMUI.defaultBackground);
				if (value.length() > 0){
					try{
						Integer.parseInt(m_month_field.getText().trim());
					}catch(NumberFormatException e1){
						m_month_field.setBackground(BMUI.color_critical);	
					}			
				}
			}else if (DAY_FIELD.equals(name)) {
				m_day_field.setBackground(BMUI.defaultBackground);
				if (value.length() > 0){
					try{
						Integer.parseInt(m_day_field.getText().trim());
					}catch(NumberFormatException e1){
						m_day_field.setBackground(BMUI.color_critical);	
					}			
				}
			}else if (HRS_FIELD.equals(name)) {
				m_hrs_field.setBackground(BMUI.defaultBackground);
				if (value.length() > 0){
					try{
						Integer.parseInt(m_hrs_field.getText().trim());
					}catch(NumberFormatException e1){
						m_hrs_field.setBackground(BMUI.color_critical);	
					}			
				}
			}else if (MIN_FIELD.equals(name)) {
				m_min_field.setBackground(BMUI.defaultBackground);
				if (value.length() > 0){
					try{
						Integer.parseInt(m_min_field.getText().trim());
					}catch(NumberFormatException e1){
						m_min_field.setBackground(BMUI.color_critical);	
					}			
				}
			}else if (SEC_FIELD.equals(name)) {
				m_sec_field.setBackground(BMUI.defaultBackground);
				if (value.length() > 0){
					try{
						Integer.parseInt(m_sec_field.getText().trim());
					}catch(NumberFormatException e1){
						m_sec_field.setBackground(BMUI.color_critical);	
					}			
				}
			}
		}
	}

	/**
	 * Builds the widgets into the existing shell and shows it; pack then resizes the shell to the
	 * layout's preferred size, replacing the 760 by 460 set first.
	 */
	public void open() {
		m_shell.setSize(760, 460);
		
			createContents(m_shell);
			m_shell.open();		    
		m_shell.pack();
	}

	/**
	 * When the user closes the window, disposes the contents and the shell and clears m_shell, so
	 * this instance no longer has a shell to open; any error is logged.
	 */
	public void shellClosed(ShellEvent e) {
		try{
			Control[] controls = m_compMain.getChildren();
			for(int i=0;i<controls.length;i++) {
				if(!controls[i].isDisposed())
					controls[i].dispose();
			}
			m_compMain.dispose();		
			m_shell.dispose();
			m_shell = null;
		}catch(Throwable e1){
			RTLogger.print(4, "", e1);
		}
	}

	public void shellActivated(ShellEvent e) {
	}

	public void shellDeactivated(ShellEvent e) {
	}

	public void shellDeiconified(ShellEvent e) {	
	}

	public void shellIconified(ShellEvent e) {
	}

	/**
	 * Current Filterlist table section
	 */
	public void mouseDoubleClick(MouseEvent e) {
	}
	
	public void mouseDown(MouseEvent e) {
	}

	/**
	 * Handles left clicks on the current-filter table. The row is looked up at x = 5 on the
	 * click's y, so a click anywhere along a row finds it, and getColumnIndex then decides whether
	 * the x lies in the check column.
	 */
	public void mouseUp(MouseEvent e) {
		if( e.getSource() instanceof Table && e.button==1 )
		{
			Table t = (Table)e.getSource();
			if( t.getData().equals(FILTER_TABLE) ){
				EventFilter ef = null;
				//get clicked item
				try{
					TableItem item = t.getItem(new Point(5,e.y));					
					if(item == null)
						return;

					ef = (EventFilter)item.getData();

					int columnIndex = getColumnIndex(e.x);
		
					if( columnIndex != 0) 
						return;

					// An unlocked filter flips m_isActive and its check mark, and then the full
					// filter list from ViewFilterAction is set on the message viewer so it filters
					// again.
					if(!ef.m_isLocked){
						ef.m_isActive = !ef.m_isActive;
						item.setChecked(ef.m_isActive);
						ViewerFilter filters[] = ViewFilterAction.getFilters(m_message_tv).toArray(new EventFilter[0]);	
						m_message_tv.setFilters(filters);
					}else{
						// A locked filter keeps m_isActive, and its check mark is inverted to undo
						// the toggle the click made.
						item.setChecked(!item.getChecked());
						return;
					}
				}catch(Throwable e1){
					e1.printStackTrace();
				}
			}
		}
	}	

	/**
	 * get column index when a table cell is clicked 
	 * @param position - x position of mouse click
	 * @return column index
	 */
	public int getColumnIndex(int position){
		// Walks the column widths from left to right and returns the first column whose span from
		// start to end, both inclusive, holds the position, or -1. With widths 20 and 248, x = 10
		// and x = 20 give 0, x = 100 gives 1 and x = 300 gives -1.
		int colIndex = -1;
		int start=0;
		int end=0;
		
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		
		TableColumn colList[] = m_filter_tv.getTable().getColumns();
		for (int index = 0, n = colList.length; index < n; index++) {
			m.put(index, colList[index].getWidth());
		}
		
		for (int index = 0, n = m.size(); index < n; index++) {
			if (index > 0) {
				// start adds up the widths of all columns before this one.
				start += Integer.valueOf(m.get(index-1).toString());
			}
			end = (start + Integer.valueOf(m.get(index).toString()));
			if(position < start || position>end)
				continue;
		
			colIndex = index;
			break;
		}
		
		return colIndex;
	}
}
