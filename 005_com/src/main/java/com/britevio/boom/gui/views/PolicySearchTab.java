/*
 * Builds a closable "Policy Search" tab that offers a global text search and an advanced
 * per-property search over policies, and shows the hits in a sortable table. The constructor
 * builds the widgets, and this same object listens to them all, telling widgets apart by the
 * string each one holds in getData(). A search turns the inputs into an array of strings, runs
 * SearchPolicyAction, stores its map in m_result and the kind of search in m_searchType, then
 * calls refreshResultSection. That method creates, refills or removes the table and updates the
 * header and footer labels. m_searchType lets reRunSearch repeat the last search after the results
 * change.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.policies.PolicySearchTableProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ImageCombo;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.DeletePolicyAction;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.PolicyRenamingAction;
import com.britevio.boom.gui.views.actions.RedeployAction;
import com.britevio.boom.gui.views.actions.SearchPolicyAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.actions.ShowMessagesForSource;
import com.britevio.boom.gui.views.actions.ShowRelatedPolicyInfosAction;
import com.britevio.log.RTLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Is both the tab item and the listener for its own widgets; widgetSelected, modifyText and
 * keyReleased route events by the data name of the source widget.
 */
public class PolicySearchTab 
	extends CTabItem
	implements IDoubleClickListener, SelectionListener, ModifyListener, DisposeListener, KeyListener
{

	/**
	 * Holds this tab so the anonymous menu listener can pass it to the rename and delete actions.
	 */
	private PolicySearchTab m_tab = null;
	private CTabFolder m_folder = null;
	private PolicyView m_pView = null;
	/**
	 * Maps each specific input widget to the field name used in search strings; the keys are the
	 * widgets themselves, so the map is only valid once the fields exist.
	 */
	private HashMap<Object, String> m_mainPropsFields = null;
	private HashMap<Object, String> m_condPropsFields = null;

	// GUI Utils
	private GUIDisplayElements m_gui = null;

	// effective search tab
	private ScrolledComposite m_sc = null;
	private Composite m_mainComp = null;


	// Policy Type Selection
	private ImageCombo m_polTypes_imgCbo = null;
	/**
	 * Data key set to false in the constructor.
	 */
	public static String DIRTY_STATUS = 		"dirty_Status";
	public static String POLICY_SEARCH =		"POLICY_SEARCH";
	public static String VIEWER_TYPE = 			"VIEWER_TYPE";
	public static String TAB_NAME = 			"Policy Search";

	public static String POLICY_TYPES =			"POLICY_TYPES";
	/**
	 * The order must match the switch in getPolicyTypes: index 0 is all types, 1 monitor only, 2
	 * indication only.
	 */
	private static String[] m_policyTypes =	{ "all Policies", "Monitor Policies", "Indication Policies" };
	/**
	 * Keyed by the same labels as m_policyTypes; the "all Policies" entry maps to null, so it
	 * shows no image.
	 */
	private static HashMap<String, Image> m_polImageList = new HashMap<String, Image>();
	static {
		m_polImageList.put(m_policyTypes[0], 	null);
		m_polImageList.put(m_policyTypes[1], 	BMUI.IMAGE_MON);
		m_polImageList.put(m_policyTypes[2], 	BMUI.IMAGE_MSG);
	}

	/**
	 * Also used as the value of m_searchType and as the argument to checkButtonStatus.
	 */
	private static String	GLOBAL_SEARCH = 	"GLOBAL_SEARCH";
	private static String	GLOBAL_SEARCH_FIELD =	"GLOBAL_SEARCH_FIELD";
	private static String	START_GLOBAL_SEARCH_BTN = "GLOBAL_SEARCH_BTN";
	// GlobalSearch: text field and button
	private Text m_gloablSearch_field =	null;
	private Button m_globalSearch_btn =	null;

	public static String	PROPERTY_TYPE =		"PROPERTY_TYPE";
	/**
	 * POL and COND form the first segment of each advanced-search property string and select the
	 * branch in addProperties.
	 */
	public static String	POL = 				"p";
	public static String	COND =				"c";
	private static String	ADVANCED_SEARCH = 				"ADVANCED_SEARCH";
	private static String	START_ADVANCED_SEARCH_BTN =  	"START_ADVANCED_SEARCH_BTN";
	private static String	CLEAR_SEARCH_BTN =  	"CLEAR_SEARCH_BTN";
	/**
	 * Field name used in place of a real property when a "search all" radio button is chosen.
	 */
	private static String	ANY_ATTRIBUTES = "ANY_ATTRIBUTES";
	
	private static String	SEARCH_POLNAME_RBTN = "SEARCH_POLNAME_RBTN";
	private static String	SEARCH_ALL_MAINPROPS_RBTN = "SEARCH_ALL_MAINPROPS_RBTN";
	private static String	SEARCH_COND_ID_RBTN = "SEARCH_COND_ID_RBTN";
	private static String	SEARCH_ALL_CONDPROPS_RBTN = "SEARCH_ALL_CONDPROPS_RBTN";

// AdvancedSearch: buttons
private Button m_advancedSearch_btn =	null;
private Button m_clearSearch_btn =	null;
// AdvancedSearch: radiobuttons
private Button m_searchPolName_rBtn = null;
private Button m_searchAllMainProps_rBtn = null;
private Button m_searchCondID_rBtn = null;
private Button m_searchAllCondProps_rBtn = null;
// AdvancedSearch: text fields
private Text m_polName_field = null;
private Text m_searchAllMainProps_field = null;
private Text m_condID_field = null;
private Text m_searchAllCond_field = null;
// AdvancedSearch: values for data field from text fields
private static String POL_NAME_FIELD = 	"NAME";
private static String COND_ID_FIELD = 	"CONDITION_ID";


// Result Area
	private Label m_resultHeader_label = null;
	private Label m_resultFooter_label = null;
	private Composite m_TableComp = null;	
	private Table 	m_table = null;
	private TableViewer m_tableViewer = null;
	private PolicySearchTableProvider m_tableProvider = null;
	/**
	 * Hits from the last search; null or empty makes refreshResultSection remove the table.
	 */
	private Map<String, String> m_result = null;
	/**
	 * Stays null until the first search, so reRunSearch does nothing before that.
	 */
	private String m_searchType = null;


	
	/**
	 * Fields used by createMainArea, such as m_folder and m_gui, are set before it is called.
	 */
	public PolicySearchTab(CTabFolder parent)
	{
		// SWT.CLOSE gives the tab a close button; the last argument is the index in the folder.
		super (parent, SWT.CLOSE, 1);
		this.setText(TAB_NAME);
		this.setImage(BMUI.IMAGE_SEARCH);
		this.setData(DIRTY_STATUS, Boolean.valueOf(false));
		// On close, widgetDisposed removes this tab's entry from the view's tab list.
		this.addDisposeListener(this);

		m_tab = this;
		m_folder = parent;
		m_pView = PolicyView.getInstance();
		m_gui = new GUIDisplayElements();
		
		this.createMainArea();
	}


	public void createMainArea()
	{
	    // This scrolled composite becomes the tab's control at the end of the method.
	    m_sc = new ScrolledComposite(m_folder, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	    m_sc.setAlwaysShowScrollBars(false);
	    m_sc.setExpandHorizontal(true);
	    m_sc.setExpandVertical(true);
	    m_sc.setLayout(new GridLayout(1, false));
	    m_sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
	    m_sc.addListener(SWT.MouseWheel, new Listener()
		{
	      public void handleEvent(Event event)
	      {
	        ScrolledComposite sc = (ScrolledComposite)event.widget;
	        // Sets the vertical scroll increment to four times the wheel count, so a count of 3
	        // gives an increment of 12.
	        sc.getVerticalBar().setIncrement(event.count * 4);
	      }

	    });	    
		// main composite
		m_mainComp = new Composite(m_sc, SWT.NONE);
		// Two columns, so the combo's label and the combo share a row and the sections below span
		// both.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false) );

		// Policy Types Combo - all Pols - Mon - Msg
		m_polTypes_imgCbo = m_gui.addDropDownWithImage(m_mainComp, POLICY_TYPES, 
				"Search in: ", m_polImageList, m_policyTypes, m_policyTypes[0], 
				null, 1, 1, 1, 10, null);
		((GridData)m_polTypes_imgCbo.getLayoutData()).verticalIndent = 10;
		((GridData)m_polTypes_imgCbo.getLayoutData()).horizontalAlignment = GridData.BEGINNING;
		((GridData)m_polTypes_imgCbo.getLayoutData()).grabExcessHorizontalSpace = false;
		// Starts on "all Policies", so getPolicyTypes returns both types until the user changes
		// it.
		m_polTypes_imgCbo.select(0);
		m_polTypes_imgCbo.addSelectionListener(this);

		// Global Search Section
		this.createGlobalSearchSection();
		
		// Advanced Search Section
		this.createAdvancedSearchSection();

		// Result Section
		this.createResultSection();

		// The minimum size is computed only after all sections exist; the same two calls are
		// repeated whenever a section expands or the results change, so the scroll range stays
		// correct.
		m_sc.setContent(m_mainComp);
		m_sc.setMinSize(m_mainComp.computeSize(-1, -1, true));

		this.setControl(m_sc);
	}

	/**
	 * "Global Search"-Box 
	 * 	header: Global Search
	 * 	content: input Field - Search Global Button
	 */
	public void createGlobalSearchSection()
	{
		// Created expanded, with a twistie the user can collapse.
		Section globalSearchSection = BMUI.getFormToolkit(Display.getCurrent())
		.createSection(m_mainComp, Section.TWISTIE | Section.SHORT_TITLE_BAR | Section.EXPANDED);
		globalSearchSection.setText("Global Search");
		globalSearchSection.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
		gd.horizontalIndent = 5;
		gd.verticalIndent = 20;
		globalSearchSection.setLayoutData(gd);
		globalSearchSection.addExpansionListener(new IExpansionListener(){
			public void expansionStateChanged(ExpansionEvent e)
			{
				// Collapsing or expanding changes the content height, so the minimum size is
				// recomputed.
				m_sc.setContent(m_mainComp);
				m_sc.setMinSize(m_mainComp.computeSize(-1, -1, true));
			}
			public void expansionStateChanging(ExpansionEvent e) { }
		});
		
		Composite globalSearchComp = BMUI.getFormToolkit(Display.getCurrent()).createComposite(
				globalSearchSection, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 10;
		globalSearchComp.setLayout(gl);
		globalSearchSection.setClient(globalSearchComp);

		// add input field for search String
		m_gloablSearch_field = m_gui.addInputFieldSingle(globalSearchComp, GLOBAL_SEARCH_FIELD,
				"Search for: ", "", 1, 1, 10, 1, 60, this);
		m_gloablSearch_field.addKeyListener(this);
		
		// add button to start Global Search
		m_globalSearch_btn = m_gui.addButton(globalSearchComp, START_GLOBAL_SEARCH_BTN,
				"Start Search", false, this);
		gd = new GridData();
		gd.horizontalIndent = 10;
		m_globalSearch_btn.setLayoutData(gd);
		
		// Spans all three columns below the field and button.
		Label label = new Label(globalSearchComp, SWT.NONE);
		label.setText("Search inside all Policy and Condition Properties!");
		gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1);
		gd.horizontalIndent = 10;
		label.setLayoutData(gd);
	}

	public void createAdvancedSearchSection()
	{
		Section advancedSearchSection = BMUI.getFormToolkit(Display.getCurrent())
		.createSection(m_mainComp, Section.TWISTIE | Section.SHORT_TITLE_BAR | Section.EXPANDED);
		advancedSearchSection.setText("Advanced Search");
		advancedSearchSection.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
		gd.horizontalIndent = 5;
		gd.verticalIndent = 20;
		advancedSearchSection.setLayoutData(gd);
		advancedSearchSection.addExpansionListener(new IExpansionListener(){
			public void expansionStateChanged(ExpansionEvent e)
			{
				m_sc.setContent(m_mainComp);
				m_sc.setMinSize(m_mainComp.computeSize(-1, -1, true));
			}
			public void expansionStateChanging(ExpansionEvent e) { }
		});
		
		Composite advancedSarchComp = BMUI.getFormToolkit(Display.getCurrent()).createComposite(
				advancedSearchSection, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 10;
		advancedSarchComp.setLayout(gl);
		advancedSearchSection.setClient(advancedSarchComp);

		// Composite to include the two property groups
		Composite leftComp = new Composite(advancedSarchComp, SWT.NONE);
		leftComp.setLayout(new GridLayout(1, false));
		leftComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		

		// Header/Policy
		Group polGrp = new Group(leftComp, SWT.NONE);
		polGrp.setText("Main Properties");
		gl = new GridLayout(2, false);
		gl.marginRight = 5;
		gl.marginBottom = 5;
		gl.marginTop = 5;
		gl.marginLeft = 5;
		polGrp.setLayout(gl);
		polGrp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		// options

		// radiobutton - search by Policy Name
		m_searchPolName_rBtn = m_gui.addRadioButton(polGrp, SEARCH_POLNAME_RBTN,
				"Policy Name: ", false, 1, 1, 1, 1, this);
		// text field for pol name
		m_polName_field = m_gui.addInputFieldSingle(polGrp, POL_NAME_FIELD,
				null, "", 1, 1, 1, 1, 60, this);
		// Starts disabled; selecting the Policy Name radio enables it and disables the search-all
		// field in widgetSelected.
		m_gui.enableField(m_polName_field, false);
		m_polName_field.addKeyListener(this);
		
		// radiobutton - search by all main properties
		m_searchAllMainProps_rBtn = m_gui.addRadioButton(polGrp, SEARCH_ALL_MAINPROPS_RBTN,
				"Search all Main Properties: ", true, 1, 1, 1, 1, this);
		// text field for searchString
		m_searchAllMainProps_field = m_gui.addInputFieldSingle(polGrp, null,
				null, "", 1, 1, 1, 1, 60, this);
		m_searchAllMainProps_field.addKeyListener(this);
		// When the field gains focus while it already holds text, Start Search is enabled without
		// waiting for a modification.
		m_searchAllMainProps_field.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e) {}
			public void focusGained(FocusEvent e)
			{
				Text field = (Text) e.getSource();
				if (field != null && !field.isDisposed() && field.getText().length() > 0)
					m_gui.enableField(m_advancedSearch_btn, true);
			}
		});
		// Body/Condition
		Group condGrp = new Group(leftComp, SWT.NONE);
		condGrp.setText("Condition Properties");
		gl = new GridLayout(2, false);
		gl.marginRight = 5;
		gl.marginBottom = 5;
		gl.marginTop = 5;
		gl.marginLeft = 5;
		condGrp.setLayout(gl);
		condGrp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		// options

		// radiobutton - search by condition ID
		m_searchCondID_rBtn = m_gui.addRadioButton(condGrp, SEARCH_COND_ID_RBTN,
				"Condition ID: ", false, 1, 1, 1, 1, this);
		// text field for condition ID
		m_condID_field = m_gui.addInputFieldSingle(condGrp, COND_ID_FIELD,
				null, "", 1, 1, 1, 1, 60, this);
		// Starts disabled, like the policy name field, until the Condition ID radio is chosen.
		m_gui.enableField(m_condID_field, false);
		m_condID_field.addKeyListener(this);
		
		// radiobutton - search by all Condition properties
		m_searchAllCondProps_rBtn = m_gui.addRadioButton(condGrp, SEARCH_ALL_CONDPROPS_RBTN,
				"Search all Condition Properties: ", true, 1, 1, 1, 1, this);
		// text field for searchString
		m_searchAllCond_field = m_gui.addInputFieldSingle(condGrp, null,
				null, "", 1, 1, 1, 1, 60, this);
		m_searchAllCond_field.addKeyListener(this);
		// Same focus rule as the main search-all field.
		m_searchAllCond_field.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e) {}
			public void focusGained(FocusEvent e)
			{
				Text field = (Text) e.getSource();
				if (field != null && !field.isDisposed() && field.getText().length() > 0)
					m_gui.enableField(m_advancedSearch_btn, true);
			}
		});

		// Composite to include the two buttons
		Composite rightComp = new Composite(advancedSarchComp, SWT.NONE);
		rightComp.setLayout(new GridLayout(1, false));
		rightComp.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
		
		// search button
		m_advancedSearch_btn = m_gui.addButton(rightComp, START_ADVANCED_SEARCH_BTN,
				"Start Search", false, this);
		m_advancedSearch_btn.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		// clear Button
		m_clearSearch_btn = m_gui.addButton(rightComp, CLEAR_SEARCH_BTN,
				"Clear", false, this);
		m_clearSearch_btn.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		// Must follow the creation of the fields, because the maps use the widget references as
		// keys; setFieldData then reads those maps, so it must run second.
		this.initSearchFields();
		this.setFieldData();
	}
	
	/**
	 * "Result"-Section
	 * 	header Title. values depending on search type
	 * 	content table w/ PolInfos
	 * 
	 */
	public void createResultSection()
	{
		// result header = value depending on search type
		m_resultHeader_label = new Label(m_mainComp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1);
		gd.verticalIndent = 20;
		m_resultHeader_label.setLayoutData(gd);
		m_resultHeader_label.setFont(BMUI.font_arial8_bold);

		// result content = PolInfoTable
		m_TableComp = new Composite(m_mainComp, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_TableComp.setLayout(gl);
		m_TableComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
	}
	
	
	// builds the result table on first hits, refills it later and removes it if nothing was found
	public void refreshResultSection()
	{
		// Three cases: hits with no live table build one, hits with a table refill it, and no hits
		// remove the table and show only the footer.
		if ( m_result != null && m_result.size() != 0)
		{
			if (m_table == null || m_table.isDisposed())
			{
				// Disposes earlier children, such as a footer left from an empty search, before
				// the table is added, so the footer ends up below the table.
				Control[] controls = m_TableComp.getChildren();
				for (int i=0; i<controls.length; i++) controls[i].dispose();

				m_table = new Table(m_TableComp, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
				m_table.setHeaderVisible(true);
				m_table.setLinesVisible(true);
				GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
				gd.verticalIndent = 5;
				// Fixed height hint of 200 so large results scroll inside the table.
				gd.heightHint = 200;
				m_table.setLayoutData(gd);	
				
				
				m_tableViewer = new TableViewer(m_table);
				m_tableViewer.setData(VIEWER_TYPE, POLICY_SEARCH);
				// The provider keeps the result map and serves as content provider, sorter and
				// label provider for every column.
				m_tableProvider = new PolicySearchTableProvider(m_result);

				TableViewerColumn col0 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
				col0.getColumn().setText("Type");
				col0.getColumn().setWidth(28);
				// Header clicks go to sortListener, which uses the column text as the sort key, so
				// changing a header text changes which key the provider receives.
				col0.getColumn().addListener(SWT.Selection, sortListener);
				col0.setLabelProvider(m_tableProvider.labelProvider);
		
				TableViewerColumn col1 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
				col1.getColumn().setText("Name");
				col1.getColumn().setWidth(200);
				col1.getColumn().addListener(SWT.Selection, sortListener);
				col1.setLabelProvider(m_tableProvider.labelProvider);
				
				TableViewerColumn col2 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
				col2.getColumn().setText("Version");
				col2.getColumn().setWidth(60);
				col2.getColumn().addListener(SWT.Selection, sortListener);
				col2.setLabelProvider(m_tableProvider.labelProvider);
		
				TableViewerColumn col3 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
				col3.getColumn().setText("Results in Main Properties");
				col3.getColumn().setWidth(250);
				col3.getColumn().addListener(SWT.Selection, sortListener);
				col3.setLabelProvider(m_tableProvider.labelProvider);
		
				TableViewerColumn col4 = new TableViewerColumn(m_tableViewer, SWT.LEFT);
				col4.getColumn().setText("Results in Condition Properties");
				col4.getColumn().setWidth(250);
				col4.getColumn().addListener(SWT.Selection, sortListener);
				col4.setLabelProvider(m_tableProvider.labelProvider);
		
				m_tableViewer.setContentProvider(m_tableProvider);
				m_tableViewer.setSorter(m_tableProvider);
				// The input is the element array from the provider, not the raw map.
				m_tableViewer.setInput(m_tableProvider.getElements(null));
		
				m_tableViewer.addDoubleClickListener(this);
				// The context menu is created only with a new table, so it is built once per
				// table.
				this.createContentMenu();
		
				FancyToolTipSupport.enableFor(m_tableViewer, ToolTip.NO_RECREATE);
				m_table.setToolTipText("");
		
				m_resultFooter_label = new Label(m_TableComp, SWT.NONE);
				m_resultFooter_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
			}
			else
			{
				// if first list is not null and not disposed, only fill again
				m_tableProvider.setResult(m_result);
				m_tableViewer.setInput(m_tableProvider.getElements(null));
			}
		}
		else
		{
			// if list empty and last list was not null and not disposed, dispose list
			if (m_table != null && !m_table.isDisposed())
			{
				Control[] controls = m_TableComp.getChildren();
				for (int i=0; i<controls.length; i++) controls[i].dispose();				
			}
			// hand the empty search result to the provider
			if (m_tableProvider != null) m_tableProvider.setResult(m_result);
			
			// Recreated because the disposal above also removed the footer.
			if (m_resultFooter_label == null || m_resultFooter_label.isDisposed())
			{
				m_resultFooter_label = new Label(m_TableComp, SWT.NONE);
				GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
				gd.verticalIndent = 10;
				m_resultFooter_label.setLayoutData(gd);
			}
		}

		// Labels are updated before the minimum size is recomputed, so new text is measured.
		this.updateLabels();
		m_sc.setContent(m_mainComp);
		m_sc.setMinSize(m_mainComp.computeSize(-1, -1, true));
	}
	public void createContentMenu()
	{
	       // Create the menu manager
	       final MenuManager menuMgr = new MenuManager("#PopupMenu");
	       // Registration with the site happens first so other plugins can add actions; after
	       // that, every opening clears the menu and the listener below rebuilds it from the
	       // current selection.
	       menuMgr.setRemoveAllWhenShown(false);
	       Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
	       m_tableViewer.getControl().setMenu(menu);
	       m_tableViewer.getControl().addDisposeListener(new DisposeListener()
	       {
	           public void widgetDisposed(DisposeEvent e)
	           {
	               menuMgr.dispose();
	           }
	       });

	       // Register the menu with the site so that other
	       // plugins can add actions to the menu as well
	       IWorkbenchPartSite site = PolicyView.getInstance().getSite();
	       site.registerContextMenu(menuMgr, m_tableViewer);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener
		(
			new IMenuListener()
			{
				public void menuAboutToShow(IMenuManager manager)
				{
					try
					{
						// Each table element is a String[] row with the type at index 0 and the
						// name at index 1; with an empty selection the menu stays empty, and a row
						// shorter than two leaves name and type null.
						StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();
						if (!ssel.isEmpty()) 
						{
							String polName = null;
							String polType = null;
							String[] item = (String[]) ssel.getFirstElement();
							if (item != null && item.length >= 2)
							{
								polName = item[1];
								polType = item[0];
							}
							// menu 1 - open, delete, assignToNode
							manager.add(new OpenPolicyAction(m_tableViewer, true));
							manager.add(new SelectPolicyInTreeAction(m_tableViewer));
							manager.add(new PolicyRenamingAction(m_folder.getShell(), m_tableViewer, PolicyRenamingDialog.RENAME_POLICY, m_tab));
							manager.add(new DeletePolicyAction(m_tableViewer, m_tab));
							manager.add(new Separator());
							manager.add(new ShowRelatedPolicyInfosAction(polName, polType, m_folder.getShell()));
							manager.add(new ShowMessagesForSource(m_tableViewer));
							manager.add(new Separator());
							manager.add(new AssignToNodeAction (m_tableViewer, "DEPLOY"));
							manager.add(new RedeployAction (m_tableViewer, "DEPLOY"));
							manager.add(new AssignToNodeAction (m_tableViewer, "UNDEPLOY"));
							manager.add(new RedeployAction (m_tableViewer, "UNDEPLOY"));
							manager.add(new AssignToNodeAction (m_tableViewer, "DEPLOY_VIRTUAL"));
							manager.add(new Separator());
							manager.add(new AssignToNodeAction (m_tableViewer, "DEPLOY_DELAYED"));
				            manager.add (new RedeployAction (m_tableViewer, "DEPLOY_DELAYED"));
				            manager.add (new AssignToNodeAction (m_tableViewer, "UNDEPLOY_DELAYED"));
				            manager.add (new RedeployAction (m_tableViewer, "UNDEPLOY_DELAYED"));
						}
					}
					catch(RuntimeException e)
					{
						// Any runtime error while building the menu is logged at level 5, and the
						// menu keeps whatever items were added before it.
						RTLogger.print(5, "Error creating context menu", e);
					}
				}
			}
		);
	}
	/**
	 * updates labels for table 
	 * 	header: depending on search type
	 * 	footer: number of hits
	 */
	private void updateLabels()
	{
		// update textlabel depending on search type
		if (!m_resultHeader_label.isDisposed())
		{
			// Only the two known search types set a header; any other value leaves the previous
			// text.
			if (m_searchType.equals(GLOBAL_SEARCH))
			{
				m_resultHeader_label.setText("Global Search Result");
			}
			else if (m_searchType.equals(ADVANCED_SEARCH))
			{
				m_resultHeader_label.setText("Advanced Search Result");
			}

		}
		// Footer examples: count 1 gives "1 Policy found!", 3 gives "3 Policies found!", and 0 or
		// no provider gives "No Policies found!".
		if (!m_resultFooter_label.isDisposed())
		{
			int count = 0;
			if (m_tableProvider != null) count = m_tableProvider.getPolicyCount();
			
			StringBuffer resultText = new StringBuffer();
			if (count == 0)
			{
				resultText.append("No Policies found!");
			}
			else
			{
				if (count == 1)
				{
					resultText.append("").append(count).append(" Policy found!");
				}
				else
				{
					resultText.append("").append(count).append(" Policies found!");					
				}
			}
			m_resultFooter_label.setText(resultText.toString());
		}
	}
	
	/**
	 * if there was a search before and the search results were modified, 
	 * there is a possibility to rerun a search to refresh the result list.
	 */
	public void reRunSearch()
	{
		// Public so code outside this tab, such as actions given m_tab, can refresh the list; it
		// repeats the search using the inputs' current contents.
		if (m_searchType == null) return;
		if (m_searchType.equals(GLOBAL_SEARCH))
		{
			startGloabalSearch();
		}
		else if (m_searchType.equals(ADVANCED_SEARCH))
		{
			startAdvancedSearch();
		}
	}
	
	/**
	 * GlobalSearch: retrieve properties depending on PolicyTypesCombo 
	 * 	start search process with searchText and properties
	 * 	set results
	 * 	refresh tableSection
	 */
	private void startGloabalSearch()
	{
		// Blank text disables the global button and returns, leaving the previous results and
		// m_searchType unchanged.
		String searchText = m_gloablSearch_field.getText().trim();
		if ("".equals(searchText))
		{
			this.checkButtonStatus(PolicySearchTab.GLOBAL_SEARCH);
			return;
		}
		List<String> props = new LinkedList<String>();
		
		// The only property is the policy types string; the search text is passed to the action
		// separately.
		props.add(this.getPolicyTypes());
		
		String[] properties = props.toArray(new String[0]);
		SearchPolicyAction action = new SearchPolicyAction(properties, searchText);
		action.run();
		m_result = action.getResult();
		m_searchType = GLOBAL_SEARCH;
		this.refreshResultSection();
	}
	/**
	 * AdvancedSearch: add selected properties and fire search. 
	 * 	depending on m_searchAllMainProps / m_searchAllCondProps buttons, use userstring as parameter 
	 * 	or check fields to add properties to properties-list.
	 * 	retreive properties depending on PolicyTypesCombo and add them to proeprties-list
	 */
	private void startAdvancedSearch()
	{
		List<String> props = new LinkedList<String>();
		
		// The types string always comes first, followed by the main and then the condition
		// property strings.
		props.add(this.getPolicyTypes());

		// depending on buttons check fields or use userstring and add them to list
		props = addProperties(PolicySearchTab.POL, m_mainPropsFields, props);
		props = addProperties(PolicySearchTab.COND, m_condPropsFields, props);
		
		//Run search
		String[] properties = props.toArray(new String[0]);
		SearchPolicyAction action = new SearchPolicyAction(properties);
		action.run();
		m_result = action.getResult();
		m_searchType = ADVANCED_SEARCH;
		this.refreshResultSection();
	}
	/**
	 * AdvancedSearch: add properties to property-List
	 * depending on m_searchAllMainProps / m_searchAllCondProps buttons, use userstring as parameter 
	 * or check fields to add properties to properties-list.
	 * 
	 * @param type Main or Cond
	 * @param properties which properties to be checked for selection and to be added
	 * @param props properties-list for search
	 * @return the extended properties-list
	 */
	private List<String> addProperties(String type, HashMap<Object, String> properties, List<String> props)
	{
		// For each group, the search-all branch adds at most one "type►ANY_ATTRIBUTES►text" entry;
		// otherwise each filled specific field adds "type►fieldName►text", in HashMap key order.
		StringBuffer sb = new StringBuffer();
		if (type.equals(PolicySearchTab.POL) && m_searchAllMainProps_rBtn.getSelection())
		{
			// add textfield of main properties search
			String searchText = m_searchAllMainProps_field.getText().trim();
			// An empty search-all field adds nothing for that group, and the specific fields are
			// not consulted.
			if (searchText.length() > 0)
			{
				sb = new StringBuffer();
				sb.append(PolicySearchTab.POL).append('\u25BA')
				.append(ANY_ATTRIBUTES).append('\u25BA').append(searchText);
				props.add(sb.toString());				
			}
		}
		else if (type.endsWith(PolicySearchTab.COND) && m_searchAllCondProps_rBtn.getSelection())
		{
			// add textfield of condition properties search
			String searchText = m_searchAllCond_field.getText().trim();
			if (searchText.length() > 0)
			{
				sb = new StringBuffer();
				sb.append(PolicySearchTab.COND).append('\u25BA')
				.append(ANY_ATTRIBUTES).append('\u25BA').append(searchText);
				props.add(sb.toString());				
			}
		}
		else
		{
			// check specific property fields for values.
			// if any property is filled, add it to property-list
			Iterator<Object> it = properties.keySet().iterator();
			while(it.hasNext())
			{
				Object o = it.next();
				
				String searchText = "";
				String fieldName = "";

				// get reference and searchText of Widget for checking and retrieving text
				if (o instanceof Text)
				{
					Text field = (Text) o;
					fieldName = properties.get(field);
					// Disposed widgets are skipped, so they add nothing.
					if (field == null || field.isDisposed()) continue;
					searchText = field.getText().trim();
				}
				else if (o instanceof CCombo)
				{
					CCombo combo = (CCombo) o;
					fieldName = properties.get(combo);
					if (combo == null || combo.isDisposed()) continue;
					// Combo text is used without trimming, unlike text fields.
					searchText = combo.getText();
				}
				else if (o instanceof ImageCombo)
				{
					ImageCombo combo = (ImageCombo) o;				
					fieldName = properties.get(combo);
					if (combo == null || combo.isDisposed()) continue;
					searchText = combo.getText();
				}
					// if any searchtext is given, add it to the properties-list in the form:
					// [Main/Cond]►[FieldName]►[SearchText]
				if (searchText.length() > 0 && fieldName.length() > 0)
				{
					sb = new StringBuffer();
					sb.append(type).append('\u25BA').append(fieldName).append('\u25BA').append(searchText);
					props.add(sb.toString());
				}
			}
		}
		return props;
	}
	/**
	 * Sets necessary fields to delete advanced search
	 */
	private void clearAdvancedSearch()
	{
		// Only the specific fields are cleared; the search-all fields keep their text.
		clearFields(m_mainPropsFields);
		clearFields(m_condPropsFields);
		// Both buttons are disabled directly, whatever the modify events from clearing may have
		// set.
		m_gui.enableField(m_advancedSearch_btn, false);
		m_gui.enableField(m_clearSearch_btn, false);
	}
	
	/**
	 * Sets corresponding text fields in propertyList to empty and combo to 1st entry.
	 * @param fields
	 */
	private void clearFields(HashMap<Object, String> fields)
	{
		Iterator<Object> it = fields.keySet().iterator();
		while(it.hasNext())
		{
			Object o = it.next();
			if (o instanceof Text)
			{
				Text field = (Text) o;
				if (field != null && !field.isDisposed()) field.setText("");
			}
			else if (o instanceof CCombo)
			{
				CCombo combo = (CCombo) o;
				if (combo != null && !combo.isDisposed()) combo.select(0);
			}
			else if (o instanceof ImageCombo)
			{
				ImageCombo combo = (ImageCombo) o;
				if (combo != null && !combo.isDisposed()) combo.select(0);
			}
		}
	}
	
	/**
	 * initialize fields in each Map - Hashmaps should not be null.!!!
	 */
	private void initSearchFields()
	{
		// Both maps hold one entry each; addProperties, clearFields, setData and checkButtonStatus
		// iterate them without null checks, so they must be filled before any of those run.
		m_mainPropsFields = new HashMap<Object, String>();
		m_mainPropsFields.put(m_polName_field, POL_NAME_FIELD);

		m_condPropsFields = new HashMap<Object, String>();
		m_condPropsFields.put(m_condID_field, COND_ID_FIELD);
	}
	/**
	 * sets necessary data to fields.<br>
	 * this fields want to know which option is in their text/combo.
	 */
	private void setFieldData()
	{
		// main
		this.setData(m_mainPropsFields);
		this.setData(m_condPropsFields);
	}
	/**
	 * sets searchType String to search field in fields
	 * @param fields
	 */
	public void setData(HashMap<Object, String> fields)
	{
		Iterator<Object> it = fields.keySet().iterator();
		while(it.hasNext())
		{
			Object o = it.next();
			
			if (o instanceof Text)
			{
				Text field = (Text) o;
				if (field != null && !field.isDisposed()) field.setData(fields.get(field));
			}
			else if (o instanceof CCombo)
			{
				CCombo combo = (CCombo) o;
				if (combo != null && !combo.isDisposed()) combo.setData(fields.get(combo));
			}
			else if (o instanceof ImageCombo)
			{
				ImageCombo combo = (ImageCombo) o;
				if (combo != null && !combo.isDisposed()) combo.setData(fields.get(combo));
			}
		}
	}
	
	/**
	 * retrieves the selected policy types from the policy type combo
	 * @return the selected policy types, separated by '\u25BA'
	 */
	public String getPolicyTypes()
	{
		StringBuffer types = new StringBuffer();
		// Example: index 0 gives type_mon, the ► separator, then type_msg; an index outside 0 to 2
		// returns an empty string.
		int sel = m_polTypes_imgCbo.getSelectionIndex();
		switch (sel)
		{
			case 0 : // all Pol
				types.append(BMUI.type_mon).append('\u25BA').append(BMUI.type_msg);
				break;
			case 1 : // Mon
				types.append(BMUI.type_mon);
				break;
			case 2 : // msg
				types.append(BMUI.type_msg);
				break;
			default : 
		}
		return types.toString();
	}

	/**
	 * enables or disables search buttons as long as there is no text in one of the 
	 * text fields. for ComboBoxes select index is the needed information.
	 * @param type
	 */
	public void checkButtonStatus(String type)
	{
		// The global button is enabled exactly when the trimmed field text is non-empty.
		if (PolicySearchTab.GLOBAL_SEARCH.equals(type))
		{
			if ("".equals(m_gloablSearch_field.getText().trim()))
				m_gui.enableField(m_globalSearch_btn, false);
			else
				m_gui.enableField(m_globalSearch_btn, true);
		}
		else if (PolicySearchTab.ADVANCED_SEARCH.equals(type))
		{
			// With a search-all radio selected, only its own field counts for that group;
			// otherwise any filled text field or combo past index 0 counts. The condition group is
			// checked only when the main group is empty, and both buttons then get the same state;
			// for example, "abc" in the policy name field enables both.
			boolean isEmpty = true;
			
			// check fields if really contains content
			// skip fields if radiobutton is enabling "search all"
			
			// for radiobutton main properties
			if (!m_searchAllMainProps_rBtn.getSelection())
			{
				// check for all existing dropdowns and textfields if they are != ""(Text) 
				// or !=(alwaysFirstOption)(CCombo / ImageCombo)
				Iterator<Object> it = m_mainPropsFields.keySet().iterator();
				while(it.hasNext())
				{
					Object o = it.next();
					
					if (o instanceof Text)
					{
						Text field = (Text) o;
						if (field != null && !field.isDisposed() && field.getText().trim().length() > 0)
						{
							isEmpty = false;
							break;
						}
					}
					else if (o instanceof CCombo)
					{
						CCombo combo = (CCombo) o;
						if (combo != null && !combo.isDisposed() && combo.getSelectionIndex() > 0) 
						{
							isEmpty = false;
							break;
						}
					}
					else if (o instanceof ImageCombo)
					{
						ImageCombo combo = (ImageCombo) o;
						if (combo != null && !combo.isDisposed() && combo.getSelectionIndex() > 0) 
						{
							isEmpty = false;
							break;
						}
					}
				}
			}
			else if (m_searchAllMainProps_field.getText().trim().length() > 0)
				isEmpty = false;
			
			if (isEmpty) // only check the condition properties if no main property is filled
			{
				// check for all existing dropdowns and textfields if they are != "" 
				// or !=(alwaysFirstOption)(CCombo / ImageCombo)
				if (!m_searchAllCondProps_rBtn.getSelection())
				{
					Iterator<Object> it = m_condPropsFields.keySet().iterator();
					while(it.hasNext())
					{
						Object o = it.next();
						
						if (o instanceof Text)
						{
							Text field = (Text) o;
							if (field != null && !field.isDisposed() && field.getText().trim().length() > 0)
							{
								isEmpty = false;
								break;
							}
						}
						else if (o instanceof CCombo)
						{
							CCombo combo = (CCombo) o;
							if (combo != null && !combo.isDisposed() && combo.getSelectionIndex() > 0) 
							{
								isEmpty = false;
								break;
							}
						}
						else if (o instanceof ImageCombo)
						{
							ImageCombo combo = (ImageCombo) o;
							if (combo != null && !combo.isDisposed() && combo.getSelectionIndex() > 0) 
							{
								isEmpty = false;
								break;
							}
						}
					}
				}
				else if (m_searchAllCond_field.getText().trim().length() > 0)
					isEmpty = false;
			}
			// set button enabled, if there is some text in fields
			m_gui.enableField(m_advancedSearch_btn, !isEmpty);
			m_gui.enableField(m_clearSearch_btn, !isEmpty);
		}		
	}

	public void widgetDefaultSelected(SelectionEvent e) {}
	public void widgetSelected(SelectionEvent e)
	{
		String name = "";
	
		// selections in the result table are not handled here
		if (e.getSource() instanceof Table)
		{
		}
		// if button is selected -> enable/disable the different property sets
		else if (e.getSource() instanceof Button)
		{
			Button b = (Button) e.getSource();
			// Each radio handler enables its own field and disables the other field of that group,
			// then re-checks the advanced buttons.
			name = (String) b.getData();
			
			if (name.equals(PolicySearchTab.SEARCH_POLNAME_RBTN) )
			{
				m_gui.enableField(m_polName_field, m_searchPolName_rBtn.getSelection());
				m_gui.enableField(m_searchAllMainProps_field, !m_searchPolName_rBtn.getSelection());
				this.checkButtonStatus(PolicySearchTab.ADVANCED_SEARCH);
			}
			else if (name.equals(PolicySearchTab.SEARCH_ALL_MAINPROPS_RBTN))
			{
				m_gui.enableField(m_polName_field, !m_searchAllMainProps_rBtn.getSelection());
				m_gui.enableField(m_searchAllMainProps_field, m_searchAllMainProps_rBtn.getSelection());				
				this.checkButtonStatus(PolicySearchTab.ADVANCED_SEARCH);
			}

			else if (name.equals(PolicySearchTab.SEARCH_COND_ID_RBTN) )
			{
				m_gui.enableField(m_condID_field, m_searchCondID_rBtn.getSelection());
				m_gui.enableField(m_searchAllCond_field, !m_searchCondID_rBtn.getSelection());
				this.checkButtonStatus(PolicySearchTab.ADVANCED_SEARCH);
			}
			else if (name.equals(PolicySearchTab.SEARCH_ALL_CONDPROPS_RBTN))
			{
				m_gui.enableField(m_condID_field, !m_searchAllCondProps_rBtn.getSelection());
				m_gui.enableField(m_searchAllCond_field, m_searchAllCondProps_rBtn.getSelection());				
				this.checkButtonStatus(PolicySearchTab.ADVANCED_SEARCH);
			}
			else if (name.equals(PolicySearchTab.START_GLOBAL_SEARCH_BTN))
			{
				// retreive searchstring and selected properties and fire search
				this.startGloabalSearch();
			}
			else if (name.equals(PolicySearchTab.START_ADVANCED_SEARCH_BTN))
			{
				// retreive searchstring and selected properties and fire search
				this.startAdvancedSearch();
			}
			else if (name.equals(PolicySearchTab.CLEAR_SEARCH_BTN))
			{
				// set all fields not searched by back to empty
				// enable/disable fields necessary
				this.clearAdvancedSearch();
			}
		}
		else if (e.getSource() instanceof CCombo)
		{
			CCombo cbo = (CCombo) e.getSource();
			name = (String) cbo.getData();
			
			// A combo with POLICY_TYPES data does nothing here; getPolicyTypes reads the current
			// choice when the next search runs.
			if (name.equals(POLICY_TYPES))
			{
				return;
			}
		}
	}

	/**
	 * Removes the TAB_NAME entry from the view's tab list so a new search tab can be registered,
	 * then disposes the scrolled control and the tab, ignoring any error from either.
	 */
	public void widgetDisposed(DisposeEvent e)
	{
		// remove the Tab from Map
		if (m_pView.getTabList().containsKey(TAB_NAME))
			m_pView.getTabList().remove(TAB_NAME);
		try
		{
			this.getControl().dispose();
		}
		catch(Throwable e1){}
		try
		{
			this.dispose();
		}
		catch(Throwable e1){}
	}
	public void doubleClick(DoubleClickEvent event)
	{
		// Opens the selected policy, passing false where the context menu passes true.
		OpenPolicyAction openPolicyAction = new OpenPolicyAction(m_tableViewer, false);
		openPolicyAction.run();
	}
	public void modifyText(ModifyEvent e)
	{
		Object source = e.getSource();
		if (source instanceof Text)
		{
			Text field = (Text) source;
			// Any text field whose data is not GLOBAL_SEARCH_FIELD, including one with null data,
			// updates the advanced buttons.
			String name = (String)field.getData();
			if (name != null && name.equals(GLOBAL_SEARCH_FIELD) )
				this.checkButtonStatus(PolicySearchTab.GLOBAL_SEARCH);
			else
				this.checkButtonStatus(PolicySearchTab.ADVANCED_SEARCH);			
		}		
	}

	public void keyPressed(KeyEvent e) {}
	public void keyReleased(KeyEvent e)
	{
		// Enter is recognised by '\r' or key code 13, or by the other listed key code; other keys
		// do nothing.
		if (e.character == '\r' || e.keyCode == 13 || e.keyCode == 16777296)
		{
			Object o = e.getSource();
			if (o instanceof Text)
			{
				Text field = (Text) o;
				String name = (String) field.getData();
				// The global field starts a global search; every other text field with this
				// listener starts an advanced search.
				if (name != null && name.equals(GLOBAL_SEARCH_FIELD) )
					this.startGloabalSearch();
				else
					this.startAdvancedSearch();
			}
		}
	}

	
	/**
	 * Clicking the sorted column again flips the direction, while clicking a new column makes it
	 * the sort column with SWT.UP; for example, clicking "Name" twice sorts up, then down.
	 */
	public Listener sortListener = new Listener()
	{
		public void handleEvent (Event e)
		{
			if (e.type == SWT.Selection)
			{
				TableColumn sortColumn = m_tableViewer.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = m_tableViewer.getTable().getSortDirection();
				if (sortColumn == currentColumn)
				{
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				}
				else
				{
					m_tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}

				// sort the data based on column and direction
				String sortIdentifier = currentColumn.getText();
				m_tableProvider.setConfig(sortIdentifier, dir);
				m_tableViewer.getTable().setSortDirection(dir);

				// The selection is saved and restored so re-sorting does not lose it.
				ISelection sel = m_tableViewer.getSelection();
				// Sets the sorter when the provider is not yet the sorter; otherwise it refreshes
				// to apply the new config.
				if (m_tableViewer.getSorter() != m_tableProvider)
					m_tableViewer.setSorter(m_tableProvider);
				else
					m_tableViewer.refresh(true, false); // reload data but retain current sort direction
				m_tableViewer.setSelection(sel, false);
			}
		}
	};


}
