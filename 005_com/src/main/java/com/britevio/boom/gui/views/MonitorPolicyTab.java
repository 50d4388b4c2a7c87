/*
 * Builds and runs the editor tab for one monitor policy. internalRestore assembles three sections
 * in order: a general section whose monitor program area is rebuilt for the chosen call type
 * (EXEC, EXTERNAL, JAVA, OPM, SNMP), a performance-mapping table, and a conditions section with a
 * details tab and an overview table edited through a TableCursor. Edits go into the shared Policy,
 * whose monitor program is newline-separated text that the getters and setters read and write by
 * entry index. The tab listens to its own widgets and dispatches on the String stored as each
 * widget's data, and every setDirty call reruns validate, which colours fields and switches Save.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.MonprogDialog;
import com.britevio.boom.gui.dialogs.NameValidatorPolicyName;
import com.britevio.boom.gui.dialogs.PerfMappingRowDialog;
import com.britevio.boom.gui.dialogs.PolicySchedulerDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMultilineDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.CryptUtil;
import com.britevio.boom.gui.utils.IntervalHelpListener;
import com.britevio.boom.gui.views.dnd.DNDCopyMonConditionAction;
import com.britevio.boom.gui.views.dnd.DNDPasteMonConditionsAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.boom.snmp.MIBBrowser;
import com.britevio.ctrl.sc.in.ScUpdatePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Interval;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.Severity;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Tab Monitor Policy
 * <p>
 * In this tab, a tabular view of the MonitorPolicy is shown,
 * all actions available for the tab
 * are defined here
 * <p>
 * This policy tab builds the monitor program section and listens to its own widgets' modify,
 * selection and dispose events.
 * <p>
 * Policy tab for monitor policies. It holds the monitor program table with its move, edit, add and
 * delete buttons, and the conditions section with a details tab and an overview table. It is
 * passed as the listener for the buttons it creates.
 * <p>
 * Policy tab for monitor policies: condition list, condition actions and OPM monitor actions.
 * <p>
 * Edits the monprog of a Policy: newline separated text whose first line names the monitor,
 * followed by its parameters.
 * <p>
 * Editor tab for monitor policies.
 * <p>
 * Editor tab for a monitor policy. It is its own listener for buttons, combos, the condition tab
 * folder and the disposal of its tab item. Each event is dispatched on the String stored as the
 * widget's data.
 * <p>
 * Policy tab whose conditions table (BMUI.type_mon) is edited through a TableCursor, placing a
 * Text or CCombo editor per cell.
 * */

public class MonitorPolicyTab extends AbstractPolicyTab <Policy> implements ModifyListener, SelectionListener, DisposeListener {
	/**
	 * Data key of the performance-collection checkbox. createTriggerSection and widgetSelected
	 * spell the same text as a literal, so a change here must be repeated there.
	 */
	private static final String PERFACTIVE = "PERFACTIVE";
	/**
	 * Same text as the SNMP flag entry that getSNMPCallParams and setSNMPCallParams read and write
	 * as a literal. It matches the "Single value GET" checkbox.
	 */
	public final static String NOT_TABLE = "-notTable";
	public final static String GLOBAL_VARIABLE_NAME_TOOLTIP = "Specify Agent's Global Variable Name\nI.e. CLUSTER_NAME";
	/********************************************************************************************
	 *  Other fields
	 ********************************************************************************************/
	protected final static String RESET_NO = "RESET_NO";
	/**
	 * Data keys of the policy-wide reset radio buttons. widgetSelected compares button data with
	 * the literal texts "RESET_YES" and "RESET_NO", which must stay equal to these values.
	 */
	protected final static String RESET_YES = "RESET_YES";

	// Section General
	protected Section				m_general_section				= null;
	/**
	 * Three-column client of the general section. createMonprogSection adds m_monprogComp to it,
	 * so this composite must exist before the monitor program area is first built.
	 */
	protected Composite				m_sectionClient					= null;
	/**
	 * Content of m_sc. resizeScrollable sets the scroll minimum from this composite's preferred
	 * size, so everything that grows the tab must live under it.
	 */
	protected Composite             m_parentComp                    = null;
	protected Composite				m_policyTypeComp				= null; // Composite for Monitor Type Combo, Search Path, Policy Call...
	/**
	 * Scrolled wrapper around m_parentComp. After a section is rebuilt, its minimum size has to be
	 * recomputed, or the new content is clipped without scroll bars.
	 */
	protected ScrolledComposite  	m_sc                            = null;
	/**
	 * Created once and then reused. A change of call type disposes all its children and refills
	 * it, so references to widgets of the previous call type then point to disposed controls.
	 */
	protected Composite				m_monprogComp                   = null; // Monitor Program composite with section
	protected Composite				m_searchPathComp				= null; // Composite for Search Path
	/**
	 * setOverviewTableLayoutData takes this composite's client height as the upper limit for the
	 * overview table's height.
	 */
	protected Composite             compInDetailsCTab               = null; // The Details Composite within the tab (used for the size)
	/**
	 * Holders of the OPM/SNMP table buttons. m_monprogBtnComp2 stacks the move buttons vertically,
	 * and m_monprogBtnComp lays out Edit, Add and Delete in a row. disposeElements removes both.
	 */
	protected Composite 			m_monprogBtnComp 				= null;
	protected Composite 			m_monprogBtnComp2 				= null;

	/**
	 * Created by createCondDetailsTab. validate calls its validateAll, so a validate run before
	 * the conditions section exists throws, and setDirty swallows that exception.
	 */
	protected MonitorCondDetails    m_conditionDetails              = null; // The actual details i.e. the input screen 
	/**
	 * The condition shown in the details tab. The reset radio handlers write the policy-wide reset
	 * choice into it, and it stays null when the policy has no conditions.
	 */
	protected Condition				m_selectedCond					= null;

	/**
	 * Set by checkInterval; a false value disables Save and makes save_batch rewrite the interval
	 * in minutes.
	 * interval field
	 */
	public boolean 					m_isIntervalValid 				= true;

	/**
	 * Result of the last validate run. It is true only when the checked call-type fields, the
	 * interval, the policy name, the OPM table and the condition details all passed.
	 */
	public boolean 					m_isMonprogSectionValid 		= true;
	
	/**
	 * Buttons of the OPM/SNMP monitor program table. createMonprogTable creates them,
	 * checkMonprogTableButtonStatus and refreshMonProgTable4SNMP enable them, and disposeElements
	 * disposes them. They stay null until an OPM or SNMP call type has been shown.
	 */
	protected Button 				m_editOPMObject_Button 			= null;
	protected Button	 			m_addOPMObject_Button 			= null;
	protected Button 				m_deleteOPMObject_Button 		= null;
	protected Button 				m_upOPMObject_Button 			= null;
	protected Button 				m_downOPMObject_Button 			= null;
	protected Button 				m_topOPMObject_Button 			= null;
	protected Button 				m_bottomOPMObject_Button 		= null;
	protected Button 				m_openMonCall_btn 				= null;
	/**
	 * refreshMonprogSection reuses this label while it is alive. Otherwise that method creates a
	 * new label together with a new pattern field.
	 */
	protected Label					m_patternLabel = null; //Summary or punchcard
	protected CCombo				m_monprogOPMType_combo = null;
	protected Text					m_monprogOPMExecutable = null;
	protected StyledText			m_monprogOPMPattern_Field = null; //Summary or punchcard
	/**
	 * Holds the first monitor program entry for JAVA monitors; modifyText writes changes back
	 * through setJavaMonprogName.
	 */
	private Text					m_monprogJAVAPath_Field = null;
	protected Text					m_monprogJAVACall_Field = null;
	/**
	 * Monitor call text. For EXEC it holds the whole monprog; for EXTERNAL it is shown empty and
	 * disabled.
	 */
	protected Text					m_monParameters_Field = null;
	protected Text 					m_description_Field = null;
	/**
	 * Validated by checkInterval. It is disabled for the EXTERNAL call type, whose interval
	 * widgetSelected fixes at "5m".
	 */
	protected Text 					m_interval_Field = null;
	protected Text 					m_application_Field = null;
	protected Text 					m_condIndicationGroup_Field = null;
	protected Text					m_indicationKey_Field = null;
	/**
	 * A read-only multi-line Text rather than a Label. It is hidden on every rebuild and shown
	 * again only by updateSearchPathLabel for EXEC monitors.
	 */
	protected Text					m_searchPath_Label = null;
	
	/**
	 * Threshold type. A value starting with "MAX" makes validateAllResets require reset <=
	 * threshold; other values require reset >= threshold.
	 */
	protected CCombo				m_policyType_Combo = null;
	protected CCombo				m_monitorType_Combo = null;
	
	/**
	 * Policy-wide reset choice. Selecting either button enables or disables the reset widgets of
	 * the condition details and updates the selected condition.
	 */
	protected Button 				m_reset_YesButton = null;
	protected Button 				m_reset_NoButton = null;
	
	protected Label					m_punchCard_label = null;
	/**
	 * OPM PunchCard fields
	 */
	protected Text					m_monprogOPMPunchCard_object_field = null;
	/**
	 * The punchcard object and calculation fields edit monprog entries 4 and 5. The calculation is
	 * stored behind the operator chosen in the combo.
	 */
	protected Text					m_monprogOPMPunchCard_calculation_field = null;
	/**
	 * Operator choice taken from OP_LIST_LBL. setOPMPunchCardOjcCalc writes nothing while it is
	 * empty.
	 */
	public CCombo					m_monprogOPMPunchCard_operator_combo = null;
	/**
	 * Data keys of the punchcard widgets, compared in modifyText and widgetSelected.
	 */
	public static String 			PUNCHCARD_OBJECT = "PUNCHCARD_OBJECT";
	public static String 			PUNCHCARD_CALCUATION = "PUNCHCARD_CALCUATION";
	public static String 			PUNCHCARD_OPERATOR_COMBO = "OPERATOR_COMBO";
	/**
	 * Operator prefixes recognised at the start of monprog entry 5.
	 * getOPMPunchcardObjectCalculation strips them off, and setOPMPunchCardOjcCalc puts them back
	 * as "operator calculation", so "= a+b" reads as operator "=" and calculation "a+b".
	 */
	public static String 			DELTA = "DELTA";
	public static String 			EQUAL = "=";
	
	/**
	 * Parsed SNMP options keyed by flag, rebuilt in insertion order by each getSNMPCallParams
	 * call. "-notTable" is stored with a null value as a presence flag, so callers test it with
	 * containsKey rather than get.
	 */
	private Map<String, String> 	m_snmpCallParams				= null;
	/**
	 * Monitor program entries that are neither flags nor the SNMP monitor name, kept in their
	 * original order. setSNMPCallParams appends them unchanged after the flags.
	 */
	private List<String> 			m_snmpSubmits					= null;
	// SNMP call
	protected Text					m_monprogSNMP_host_field		= null;
	/**
	 * SNMP option widgets, one per flag of m_snmpCallParams. validate copies their values into the
	 * map, and setSNMPCallParams turns the map back into monprog text.
	 */
	protected Text					m_monprogSNMP_oid_field			= null;
	protected Text					m_monprogSNMP_community_field 	= null;
	protected Text					m_monprogSNMP_retry_field 		= null;
	protected Text 					m_monprogSNMP_port_field 		= null;
	protected Text					m_monprogSNMP_timeout_field		= null;
	protected Text 					m_monprogSNMP_user_field 		= null;
	protected Text 					m_monprogSNMP_authPass_field 	= null;
	protected Text 					m_monprogSNMP_privPass_field 	= null;
	protected CCombo				m_monprogSNMP_authType_combo	= null;
	protected CCombo				m_monprogSNMP_version_combo		= null;
	protected CCombo				m_monprogSNMP_privType_combo	= null;
	
	/**
	 * "Single value GET" checkbox. Its state maps to the "-notTable" flag, and
	 * refreshMonProgTable4SNMP disables the table while it is ticked.
	 */
	protected Button				m_monprogSNMP_NoTable			= null;
	
	/**
	 * Data keys of the SNMP widgets. createMonprogSection and widgetSelected use the same texts as
	 * literals, so both must stay equal.
	 */
	private static final String 	SNMP_RETRY 						= "SNMP_RETRY";
	private static final String 	SNMP_TIMEOUT 					= "SNMP_TIMEOUT";
	private static final String 	SNMP_USER 						= "SNMP_USER";
	private static final String 	SNMP_PORT 						= "SNMP_PORT";
	private static final String 	SNMP_ENCR 						= "SNMP_ENCR";
	private static final String 	SNMP_PASS 						= "SNMP_PASS";
	private static final String 	SNMP_COMMUNITY 					= "SNMP_COMMUNITY";
	private static final String 	SNMP_OID 						= "SNMP_OID";
	private static final String 	SNMP_HOST 						= "SNMP_HOST";
	private static final String 	SNMP_AUTHTYPE 					= "SNMP_AUTHTYPE";
	private static final String 	SNMP_PASSTYPE 					= "SNMP_PASSTYPE";
	private static final String 	SNMP_VERSION 					= "SNMP_VER";
	
	private static final String		SNMP_NOTABLE 					= "SNMP_NOTABLE";
	// variables for declaring Field Ids
	protected static String MONPROG_CALL = "monprogCall";
	/**
	 * Data keys stored on the general and condition widgets. modifyText and widgetSelected
	 * dispatch by comparing widget data with these strings, so each value must differ from the
	 * other keys in use.
	 */
	protected static String INTERVAL = "INTERVAL";
	protected static String APPLICATION = "application";
	protected static String THRESHOLD_TYPE = "threshold_type";
	protected static String INDICATION_GROUP = "indication_group";
	protected static String CALLTYPE = "callType";
	protected static String MONPROG_JAVA_Name = "monprog_java_name";
	protected static String MONPROG_JAVA_CALL = "monprog_java_call";
	protected static String MONPROG_OPM_EXEC = "monprog_opm_exec";
	protected static String MONPROG_OPM_TYPE = "monprog_opm_type";
	protected static String MONPROG_OPM_PATTERN = "monprog_opm_pattern";
	protected static String MONPROG_OPM_PUNCHCARD_NAME_VALUE = "monprog_opm_punchcard_var_extraction";
	protected static String INDICATION_KEY = "indication_key";
	protected static String DESCRIPTION = "description";
	protected static String COND_NAME = "name";
	protected static String COND_RESET = "reset";
	protected static String COND_IGNORERESET_YES = "ignoreResetYes";
	protected static String COND_IGNORERESET_NO = "ignoreResetNo";
	protected static String COND_SEND_FIRST = "SendFirst";
	protected static String COND_OBJECT = "object";
	protected static String COND_SET_NODE = "SET_NODE";
	protected static String COND_SET_APPLICATON = "SET_APPLICATON";
	protected static String COND_SET_GROUP = "SET_GROUP";
	protected static String COND_SET_OBJECT = "SET_OBJECT";
	protected static String COND_SET_INDICATION_GRP  = "COND_SET_INDICATION_GRP";
	protected static String COND_SEVERITY = "severity";
	protected static String COND_AUTOACTION = "autoaction";
	protected static String COND_RESEND = "resend";
	protected static String COND_DURATION = "duration";
	protected static String COND_ADVICE = "advice";
	protected static String COND_INSTRUCTION = "instruction";
	protected static String COND_THRESHOLD = "threshold";
	protected static String COND_CLOSE_MASK = "close_mask";
	protected static String COND_KEY = "KEY";
	protected static String COND_TEXT = "text";
	protected static String COND_OPACTION = "opaction";
	protected static String COND_AUTOACTION_TIMEOUT = "autoaction_timeout";
	protected static String COND_TYPE = "cond_type";
	protected static String COND_AA_START_ONDUPLICATE = "AA_START_ONDUPLICATE";
	
	// Button text
	protected static String BUTTON_EDIT_OPM_Object = "Edit Object";
	/**
	 * Data keys of the OPM table buttons that widgetSelected matches. The visible labels are
	 * passed separately when the buttons are created.
	 */
	protected static String BUTTON_ADD_OPM_Object = "Add Object";
	protected static String BUTTON_DELETE_OPM_Object = "Delete Object";
	protected static String BUTTON_UP_OPM_Object = "Move Object Up";
	protected static String BUTTON_DOWN_OPM_Object = "Move Object Down";
	protected static String BUTTON_TOP_OPM_Object = "Move Object to Top";
	protected static String BUTTON_BOTTOM_OPM_Object = "Move Object to Bottom";
	protected static String BUTTON_OPEN_MONITOR_CALL = "BUTTON_OPEN_MONITOR_CALL";
	
	// variables for GridLayout
	protected static GridLayout gdLayoutLeft = new GridLayout(4,false);

	// Section Conditions
	protected Section m_sectionConditions; // The section composite for condition list and details
	/**
	 * Client composite of the conditions section. m_compLeft is the list-and-buttons column inside
	 * the details tab.
	 */
	protected Composite m_topCompositeCondition;
	protected Composite m_compLeft;
	
	protected Table		     			m_condListTable 			= null;
	protected TableViewer   			m_tableViewer;
	/**
	 * Provider that owns the condition list and its selection. Actions, buttons and the key
	 * listener all go through it.
	 */
	protected MonitorCondListProvider   m_condList                  = null;
	
	// Condition folder
	protected CTabFolder m_condFolder = null;
	/**
	 * The condition folder holds the details tab at index 0 and the overview tab at index 1, in
	 * creation order. setCondViewSelection selects them by these indexes.
	 */
	protected CTabItem 	m_condDetailsCTab = null;
	
	/**
	 * Holder of the overview table. createCondOverviewTab makes it the control of the overview
	 * tab.
	 */
	protected Composite m_overviewTableComp = null;
	protected TableViewer m_perfMapTable_tv = null;
	
	
	/**
	 * Choices of the monitor type combo. widgetSelected upper-cases the chosen text and compares
	 * it with these values.
	 */
	public static String [] 		CALLTYPE_LIST = {MonprogTableProvider.EXEC,MonprogTableProvider.EXTERNAL,
			MonprogTableProvider.JAVA, MonprogTableProvider.OPM, MonprogTableProvider.SNMP};
	public static String [] 		OPM_TYPE_LIST = {MonprogTableProvider.LINE_BY_LINE, MonprogTableProvider.TABLE_SUMMARY, MonprogTableProvider.PUNCHCARD};
	
	/**
	 * The cursor is created for every overview table. The ControlEditor is created only for
	 * editable tabs, and makeCellEditable places the per-cell Text or CCombo in it.
	 */
	protected TableCursor 	 		m_cursor 						= null;
	protected ControlEditor  		m_editor 						= null;
	/**
	 * Current cell editors, stored by setEditableCell. They are disposed when a cell is left, so
	 * each listener checks isDisposed before reading them.
	 */
	protected Text 			 		m_tableCellText 				= null;
	protected CCombo		 		m_tableCellCombo 				= null;
	/**
	 * Starts as an empty list, never null, so it can be used without a null check.
	 * Holds "column_conditionId" keys, for example column 7 and condition 42 give "7_42". A key is
	 * added on the first click into an empty override cell and removed when that cell loses focus.
	 */
	private List<String> 			m_registerMouseClick 			= new ArrayList <String> ();
	/**
	 * Passed to MonprogTableProvider when the table is created and again on every refresh.
	 * Call type currently chosen in the combo. It selects which block of validate runs and
	 * is used as the third value when setOPMExec creates the value array.
	 */
	protected String m_callTypeInCombo = "";
	
	
	/**
	 * The monitor program table for the OPM and SNMP call types. It is replaced on every rebuild,
	 * so these references change with it.
	 */
	protected Table		     			m_monprogTable 			= null;
	protected TableViewer   			m_monprog_tv   			= null;
	protected MonprogTableProvider   	m_monprogManager        = null;
	/**
	 * Values offered for true/false cells.
	 */
	public static String []				BOOLEAN_LIST 			= {"true","false"};
	/**
	 * The empty first entry means no operator is chosen.
	 * The empty first entry stands for no operator, which refreshMonprogSection highlights as
	 * critical.
	 */
	public static String []				OP_LIST_LBL 			= {"", "=", "DELTA"};
	/**
	 * Public, static and not final, so any code can change these column positions for every tab at
	 * once.
	 * Column indexes in the condition overview table
	 * These are compared with TableCursor.getColumn(), so they must match the column order of
	 * m_overviewTable.
	 */
	public static int 					COL_INDEX_TEXT			= 23; // 'Text' column
	public static int 					COL_INDEX_MSGKEY		= 7; // 'Indication Key' column
	public static int 					COL_INDEX_SET_APPLICATION= 16; // 'Set Application' column
	public static int 					COL_INDEX_SET_GROUP		= 18; // 'Set Group'  column
	public static int 					COL_INDEX_THRESHOLD		= 9;
	public static int 					COL_INDEX_RESET			= 10; // 'Reset' column
	public static int 					COL_INDEX_SEVERITY		= 13;
	
	private Section 			   		m_perfSubmitSection		   	= null;
	private Composite 			   		m_sectionPerfSubmitComp 	= null;
	private Table			      		m_perfMapTable 			= null;
	MonPerfSubmitProvider		      	m_perfMapProvider       = null;
	
	
	/**
	 * Standard constructor. The superclass prepares policy, folder and tree, then internalRestore
	 * builds all widgets and may preselect the given condition.
	 */
	public MonitorPolicyTab(CTabFolder parent,int style, int index, TreeViewer treeViewer, 
			Policy p, String treePath,  String selectedCondUUID, boolean _isNew) {
		super(parent, style, index, treeViewer,  p, treePath, selectedCondUUID, _isNew);
		
		internalRestore(selectedCondUUID);
		
	}
	
	/**
	 * Constructor for a policy shown from a slave server. For server "srv1" and policy "cpu" the
	 * tab text becomes "(srv1) cpu", and the server is stored under the data key "SLAVE_SERVER".
	 * processReadOnly runs before internalRestore, when this class's widget fields are still null;
	 * internalRestore runs it again, once the widgets exist, if the tab is read-only.
	 */
	public MonitorPolicyTab(String slaveServer, CTabFolder parent,int style, int index, TreeViewer treeViewer, 
			Policy p, String treePath,  String selectedCondUUID, boolean _isNew) {
		super(parent, style, index, treeViewer,  p, treePath, selectedCondUUID, _isNew);
		// change the Tab Name
		String name = "(" + slaveServer + ")" + " " + getPolicy().getName();
		this.setText(name);
		this.setData("SLAVE_SERVER", slaveServer);
		
		processReadOnly();
		internalRestore(selectedCondUUID);
		
	}

	/**
	 * Type string used for overview checkbox lookups, file extensions and PolicyManager calls.
	 */
	public String getPolicyType(){
		return BMUI.type_mon;
	}

	@SuppressWarnings("unchecked")
	public  Policy getPolicy(){
		return (Policy) m_policy;
	}
	
	/**
	 * Builds the whole tab. It keeps the requested condition UUID only when that condition still
	 * exists, lays out the sections inside a scrolled composite, installs scroll increments, and
	 * finally clears m_init so that later modify events can mark the tab dirty.
	 */
	public void internalRestore(String selectedCondUUID)
	{
		// getConditionNumber gives a negative value for an unknown UUID; in that case
		// m_selectedCondUUID keeps its earlier value.
		if( selectedCondUUID!=null && (getPolicy().getConditions().getConditionNumber(selectedCondUUID) >= 0) ) {
			m_selectedCondUUID = selectedCondUUID;
		}
		// m_compositeInCtab holds the scrolled area plus the bottom buttons, so those buttons stay
		// outside the scrolling content.
		m_compositeInCtab = new Composite(m_policyFolder, SWT.NONE);
		
		m_compositeInCtab.setLayout(new GridLayout());
		m_sc = new ScrolledComposite(m_compositeInCtab, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout(1, false));
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		
		// Single-column content composite; each section below becomes one row of it.
		m_parentComp = new Composite(m_sc, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.marginBottom=5;
		gridLayout.verticalSpacing=1;
		m_parentComp.setLayout(gridLayout);
		m_parentComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		
		
		// Order matters here. The general section creates the monitor program area, which needs
		// m_sectionClient and m_searchPath_Label from this same call.
		createGeneralSection(m_parentComp);
		// The condition buttons are cleared before createConditionSection, so afterwards they
		// refer only to the buttons created in the details tab.
		m_up_Button = null;
		m_down_Button = null;
		m_top_Button = null;
		m_bottom_Button = null;
		m_copy_Button = null;
		m_delete_Button = null;
		m_add_Button = null;
		
		createTriggerSection(m_parentComp);
		
		createConditionSection(m_parentComp);
		
		// Bottom buttons are placed in m_compositeInCtab, below the scrolled content.
		createLowButtons(m_compositeInCtab);
		
		// A new or already dirty tab is marked dirty again now that its widgets exist. setDirty
		// also runs validate, which colours invalid fields and sets the state of Save.
		if  (!isReadOnly() && (isNew() || isDirty)){
			setDirty(true);
		}
		// The content is set only after all sections exist, so the first resizeScrollable sees
		// their full preferred size.
		m_sc.setContent(m_parentComp);
		resizeScrollable();
		ControlAdapter listener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				ScrollBar sbY = m_sc.getVerticalBar();
				if (sbY != null) {
					// Page steps follow the visible size: an area 500 pixels high scrolls 400
					// pixels per page. Line steps stay fixed at 20 pixels vertically and 100
					// horizontally.
					sbY.setPageIncrement((int) (m_sc.getSize().y * .8));
					sbY.setIncrement(20);
				}
				ScrollBar sbX = m_sc.getHorizontalBar();
				if (sbX != null) {
					sbX.setPageIncrement((int) (m_sc.getSize().x * .8));
					sbX.setIncrement(100);
				}
			}
		};
		m_sc.addControlListener(listener);	
		
		setControl(m_compositeInCtab);
		
		// modifyText's final dirty check skips changes while m_init is set, so filling the widgets
		// with policy values does not mark the tab dirty.
		m_init=false;
		// Brings the condition buttons in line with the initial selection made while the list was
		// built.
		m_condList.checkButtonStatus();
		// Read-only handling runs last, so it reaches every widget created above.
		if(isReadOnly()){
			processReadOnly();
		}
	}

	/**
	 * create General Section
	 * @param parent
	 */
	protected void createGeneralSection(Composite parent) {
		// Lays out the general section in a three-column grid. The first row holds version and
		// activation fields. Next comes a left block (application, group, interval, threshold
		// type, reset) spanning two columns beside the description. Then the monitor type block
		// sits beside the monitor program area, followed by the indication key.
		m_general_section = BMUI.getFormToolkit(Display.getCurrent()).createSection(parent, ExpandableComposite.NO_TITLE);
		
		m_sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_general_section, SWT.WRAP);
		GridLayout gl = new GridLayout(3, false); // create GridLayout with 3 columns
		gl.marginHeight = 0;
		gl.marginRight = 8;
		gl.marginBottom=5;
		m_sectionClient.setLayout(gl);
		// add Fields in the first three Columns
		// Version and if Part ...
		createPolicyVersionAndActivateIfPart(m_sectionClient,BMUI.type_mon);
		// Create Composite inside this client composite for the left parts
		Composite compLeft = new Composite(m_sectionClient, SWT.NONE);
		gl = new GridLayout(3, false); // create GridLayout with 3 columns
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginRight = 5;
		gl.marginTop = 5;
		gl.marginLeft = 5;
		gl.verticalSpacing=0;
		compLeft.setLayout(gl);
		// The left block spans two of the three columns; the description composite takes the
		// third.
		compLeft.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
		
		
		// Each field is created with the tab as its modify listener and with a data key, which
		// modifyText uses to choose the policy property to write.
		m_application_Field = m_gui.addInputFieldSingle(compLeft, APPLICATION, "Set Application: ", getPolicy().getSetApplication(),
				2, 1, 1, 1, 80,  this);
		
		m_condIndicationGroup_Field = m_gui.addInputFieldSingle(compLeft, INDICATION_GROUP, "Set Group: ", getPolicy().getSetGroup(),
				2, 1, 1, 1, 80,  this);

		m_interval_Field = m_gui.addInputFieldSingle(compLeft, INTERVAL, "Interval: ", getPolicy().getIntervalStr(),
				1, 1, 1, 1, 80, this);
		// Checked at once, so a stored interval that does not parse shows red and
		// m_isIntervalValid is correct before the first validate.
		checkInterval(m_interval_Field);
		// add help icon
		Label helpIcon = new Label(compLeft, SWT.NONE);
    	helpIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
    			false, false));
    	helpIcon.setImage(BMUI.IMAGE_HELP);
		// The help icon reacts on mouse up through IntervalHelpListener.
		helpIcon.addListener(SWT.MouseUp, new IntervalHelpListener());
		
		// threshold type
		String[] list = { "MAXTHRESHOLD", "MINTHRESHOLD", "MAXONLYCHANGES", "MINONLYCHANGES", "STDDEV" };
		// The stored type preselects the combo. widgetSelected writes a changed, upper-cased value
		// back into the policy.
		m_policyType_Combo = m_gui.addDropDown(compLeft, THRESHOLD_TYPE, "Type: ", list, getPolicy().getType(), null, 2, 1, 1, 1, this);
		((GridData)m_policyType_Combo.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_policyType_Combo.getLayoutData()).grabExcessHorizontalSpace=true;
		
		// Reset property
		m_gui.addTextField(compLeft, null, "Policy with Reset: ", 1, 1, 1, 1, null);

		// Two-column holder, so the YES and NO radio buttons sit side by side in the left block's
		// remaining two columns.
		Composite c=new Composite(compLeft,SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
		gl = new GridLayout(2, false); // create GridLayout with 2 columns
		gl.verticalSpacing=0;
		c.setLayout(gl);
		// Exactly one radio starts selected, following isReset of the policy.
		m_reset_YesButton = m_gui.addRadioButton(c, RESET_YES, "YES", getPolicy().isReset(), 1, 1, 1, 1, this);
		m_reset_NoButton = m_gui.addRadioButton(c, RESET_NO, "NO", (!getPolicy().isReset()), 1, 1, 1, 1, this);
		
		// Description field
		Composite compRight1 = new Composite(m_sectionClient, SWT.NONE);
		compRight1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		gl = new GridLayout(2, false); // create GridLayout with 2 columns
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginTop = 5;
		gl.marginLeft = 5;
		
		compRight1.setLayout(gl);
		// Description field with fixed size hints inside the right column.
		m_description_Field = m_gui.addInputFieldMultiLineWrap(compRight1, DESCRIPTION, "Description:     ", getPolicy().getDescription(),
				1, 1, 95, 230, 1, 1, this);
		
		// Create Composite inside this client composite for MonProg parts
		m_policyTypeComp = new Composite(m_sectionClient, SWT.NONE);
		// Two-column block for the monitor type combo and the search path label. The monitor
		// program composite is added next to it in the third column.
		gl = new GridLayout(2, false); // create GridLayout with 2 columns
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginRight = 5;
		gl.marginLeft = 5;
		gl.verticalSpacing=0;
		m_policyTypeComp.setLayout(gl);
		m_policyTypeComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false , false , 2, 1));
		
		// Monitor Type Combo
		String[] callParams = getPolicy().getMonprog().split("\n");
		// String.split drops trailing empty strings, so a monprog made only of newlines gives no
		// elements and m_callTypeInCombo stays empty. Otherwise the combo value is derived from
		// the stored call type and the first monprog entry.
		if(callParams.length>0){
			// The first entry is passed because the stored call type alone cannot tell the monitor
			// types apart: widgetSelected stores JAVA, OPM and SNMP all as call type JAVA.
			m_callTypeInCombo = MonprogTableProvider.getCallType4Combo(BMUI.type_mon, getPolicy().getCallType(), callParams[0]);
		}
		
		// The combo spans five rows of its two-column block. Its data key CALLTYPE routes changes
		// to widgetSelected.
		m_monitorType_Combo = m_gui.addDropDown(m_policyTypeComp, CALLTYPE, "Monitor Type: ", CALLTYPE_LIST, m_callTypeInCombo, null, 1, 1, 1, 5, this);
		((GridData)m_monitorType_Combo.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_monitorType_Combo.getLayoutData()).grabExcessHorizontalSpace=true;
		// Empty filler for the second column of the combo's row.
		new Composite(m_policyTypeComp, SWT.NONE);
		
		// Search Path Composite to show SearchPath
		m_searchPathComp = new Composite(m_policyTypeComp, SWT.NONE);
		// Holds the search path label that EXEC monitors show below the combo.
		gl = new GridLayout(1, false); // create GridLayout with 1 columns
		gl.marginWidth = 0;
		m_searchPathComp.setLayout(gl);
		m_searchPathComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false , true , 1, 1));
		// Label which will be filled with Search Path if any is available..
		m_searchPath_Label = m_gui.addTextReadOnlyMulitLineNoBorder(m_searchPathComp, null, "", 1, 1, 0, 0, BMUI.font_arial7_bold);
		// The label's content and tooltip come from updateSearchPathLabel.
		m_searchPath_Label.setForeground(BMUI.color_selected);
		m_searchPath_Label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		// hidden until a search path is shown
		m_searchPath_Label.setVisible(false);
		
		// Needs m_searchPath_Label and m_callTypeInCombo, both set above.
		createMonprogSection();
		
		// Indication Key
		m_indicationKey_Field = m_gui.addInputFieldSingle(m_sectionClient, INDICATION_KEY, "Indication Key: ", getPolicy().getKey(), 2, 1, 5, 5, 100, this);
		((GridData)m_indicationKey_Field.getLayoutData()).horizontalIndent=4; // space before Key
	
		// An EXTERNAL policy gets no editable call or interval, the same state widgetSelected sets
		// when EXTERNAL is chosen. The comparison ignores case.
		if(getPolicy().getCallType().equalsIgnoreCase("EXTERNAL")){
			m_gui.enableField(m_monParameters_Field, false);
			m_gui.enableField(m_interval_Field, false);
		}
		
		// The section takes its client only after all children are in place.
		m_general_section.setClient(m_sectionClient);
		m_general_section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

    /**
     * This method ensures that a monitoring section of render, modify and
     * initialization is carried out analog to the policy type
     */
    //TODO: this might be a good place for a switch-pattern
    public void createMonprogSection() {
        // reset if required
        if ((m_monprogComp == null) || m_monprogComp.isDisposed()) {

            // create if not exists

            // need some controls in a grid-layout
            m_monprogComp = new Composite(m_sectionClient, SWT.NONE);
            // On the first call the composite is created in the general section's third column,
            // with a three-column grid that each call type fills differently.
            m_monprogComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
            GridLayout gl_callComp = new GridLayout(3, false);
            gl_callComp.marginHeight = 0;
            gl_callComp.marginWidth = 0;
            gl_callComp.marginTop = 5;
            gl_callComp.marginLeft = 5;
            gl_callComp.verticalSpacing = 1;
            m_monprogComp.setLayout(gl_callComp);
        } else {
            // dispose all sub-contents
            Control[] controls = m_monprogComp.getChildren();
            // On later calls, after a call type change, every child is disposed and the area
            // refilled, so the fields of the old call type become disposed widgets. This is why
            // validate checks isDisposed for the EXEC and JAVA fields.
            for (int i = 0; i < controls.length; i++) {
                controls[i].dispose();
            }
        }

        // The search path label applies only to EXEC and is shown again only on that branch.
        m_searchPath_Label.setVisible(false);

        // render and initialize depending on the mode

        if (m_callTypeInCombo.equals(MonprogTableProvider.EXEC)) { // EXEC
            // Shows whether the monitor call is looked up on the local or the global search path,
            // decided by a leading "#" in the monprog.
            updateSearchPathLabel();
            // For EXEC the whole monprog is edited as one text; modifyText stores each change back
            // as typed.
            m_monParameters_Field = m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MONPROG_CALL, "Monitor Call:    ", getPolicy().getMonprog(), 2, 1, 60, 80, 1, 1, this);
            AbstractPolicyTab.addContentMenu4PatternField(m_monParameters_Field, true, null);

            m_gui.addTextField(m_monprogComp, null, "", 2, 1, 0, 0, null); // placeholder
            m_openMonCall_btn = m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ", true, 60, 0, 5, this);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.EXTERNAL)) { // EXTERNAL
            // EXTERNAL starts with an empty, disabled call. Saving later clears the stored monprog
            // for this call type.
            m_monParameters_Field = m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MONPROG_CALL, "Monitor Call:    ", "", 2, 1, 60, 80, 1, 1, this);
            m_gui.enableField(m_monParameters_Field, false);

            m_gui.addTextField(m_monprogComp, null, "", 1, 1, 0, 0, null); // placeholder
            // The "More" dialog button is created disabled for EXTERNAL.
            m_openMonCall_btn = m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ", false, 60, 0, 5, this);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA)) { // JAVA
            // JAVA splits the monprog: the first entry is the monitor name and the rest is the
            // call text, edited through setJavaMonprogName and setJAVACall.
            m_monprogJAVAPath_Field = m_gui.addInputFieldSingle(m_monprogComp, MONPROG_JAVA_Name, "Monitor Name: ", getJavaMonprogName(), 2, 1, 1, 1, 60, this);
            m_monprogJAVACall_Field = m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MONPROG_JAVA_CALL, "Monitor Call: ", getJAVACall(), 2, 1, 60, 80, 1, 1, this);
            AbstractPolicyTab.addContentMenu4PatternField(m_monprogJAVACall_Field, true, null);

            m_gui.addTextField(m_monprogComp, null, "", 1, 1, 0, 0, null); // placeholder
            m_openMonCall_btn = m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ", true, 60, 0, 5, this);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.OPM)) { // OPM
            // check the OPM data
            checkOPMData();

            // Monitor Name (only for display)
            m_gui.addTextField(m_monprogComp, "Monitor Name: ", MonprogTableProvider.OPM_MONITOR_NAME, 2, 1, 1, 1, BMUI.font_arial8_bold);

            // After checkOPMData the monprog holds at least the name, the executable (entry 1) and
            // a known OPM type (entry 2), so these reads by index find data.
            String opmExec = getOPMExec();
            m_monprogOPMExecutable = m_gui.addInputFieldSingle(m_monprogComp, MONPROG_OPM_EXEC, "Executable: ", opmExec, 2, 1, 1, 5, 60, this);

            // The chosen OPM type decides which extra rows are built and which columns the result
            // table gets.
            String opmType = this.getOPMType();
            m_monprogOPMType_combo = m_gui.addDropDown(m_monprogComp, MONPROG_OPM_TYPE, "OPM Type: ", OPM_TYPE_LIST, opmType, null, 2, 1, 1, 1, this);
            ((GridData) m_monprogOPMType_combo.getLayoutData()).horizontalAlignment = SWT.BEGINNING;

            // check, where we have to split the further rendering of the opm config depending on the kind of opmType
            if (opmType.equals(MonprogTableProvider.TABLE_SUMMARY)) {
                // here add Pattern Field
                m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Pattern: ", 1, 1, 0, 0, null);
                ((GridData) (m_patternLabel.getLayoutData())).horizontalIndent = 2;

                // The pattern (monprog entry 3) uses a StyledText so that validatePattern can mark
                // its content. modifyText writes changes through setOPMPattern by matching the
                // data key.
                m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
                m_monprogOPMPattern_Field.setText(getOPMPattern());
                m_monprogOPMPattern_Field.setEditable(true);
                m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
                GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
                gd.widthHint = 60;
                m_monprogOPMPattern_Field.setLayoutData(gd);
                m_monprogOPMPattern_Field.addModifyListener(this);
                AbstractPolicyTab.addContentMenu4PatternField(m_monprogOPMPattern_Field, true, null);
                // Colours the pattern as soon as it is shown.
                AbstractPolicyTab.validatePattern(m_monprogOPMPattern_Field);
            } else if (opmType.equals(MonprogTableProvider.PUNCHCARD)) {
                // here add Pattern Field, Object, and Calculation

                // here pattern for punchcard ("separator")
                m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Split-Pattern: ", 1, 1, 0, 0, null);
                ((GridData) (m_patternLabel.getLayoutData())).horizontalIndent = 2;

                // PUNCHCARD reuses entry 3 as the split pattern and follows it with a row for
                // object, operator and calculation.
                m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
                m_monprogOPMPattern_Field.setText(getOPMPattern());
                m_monprogOPMPattern_Field.setEditable(true);
                m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
                GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
                gd.widthHint = 60;
                m_monprogOPMPattern_Field.setLayoutData(gd);
                m_monprogOPMPattern_Field.addModifyListener(this);
                AbstractPolicyTab.addContentMenu4PatternField(m_monprogOPMPattern_Field, true, null);
                AbstractPolicyTab.validatePattern(m_monprogOPMPattern_Field);
                // punchcard object
                List<String> params = getOPMPunchcardObjectCalculation();
                // The list has exactly three elements in the order object, operator, calculation;
                // each starts as an empty string when the monprog is shorter.
                String object = params.get(0);
                String operator = params.get(1);
                String calculation = params.get(2);

                // Object label, then one row with object textfield, operator dropdown and calculation textfield
                m_punchCard_label = m_gui.addTextField(m_monprogComp, null, "Object: ", 1, 1, 0, 0, null);
                ((GridData) (m_punchCard_label.getLayoutData())).horizontalIndent = 2;

                // Three-column row spanning two cells, so object, operator and calculation stay on
                // one line.
                Composite comp = new Composite(m_monprogComp, SWT.NONE);
                GridLayout gl = new GridLayout(3, false);
                gl.verticalSpacing = 0;
                gl.marginWidth = 0;
                gl.marginHeight = 0;
                comp.setLayout(gl);
                comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

                // Punchcard object
                m_monprogOPMPunchCard_object_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_OBJECT, null, object, 1, 1, 0, 0, 20, this);
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gd.widthHint = 60;
                m_monprogOPMPunchCard_object_field.setLayoutData(gd);
                // Empty values are flagged red at once; modifyText clears the colour when text is
                // entered.
                if (object == null || object.equals("")) {
                    m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_critical);
                }

                // Operator dropdown
                m_monprogOPMPunchCard_operator_combo = m_gui.addDropDown(comp, PUNCHCARD_OPERATOR_COMBO, OP_LIST_LBL, operator, 1, 1, 0, null);
                // This addDropDown overload is given no listener, so the tab registers itself for
                // selection events here.
                m_monprogOPMPunchCard_operator_combo.addSelectionListener(this);
                // The empty first entry of OP_LIST_LBL means no operator, and that case is flagged
                // as critical.
                if (operator.trim().equals("")) {
                    m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
                }

                // Punchcard calcualation
                m_monprogOPMPunchCard_calculation_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_CALCUATION, null, calculation, 1, 1, 0, 0, 60, this);
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gd.widthHint = 60;
                m_monprogOPMPunchCard_calculation_field.setLayoutData(gd);
                if (calculation == null || calculation.equals("")) {
                    m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_critical);
                }
            }

            // here create and add the ResultTable
            createMonprogTable(opmType);
        } else if (m_callTypeInCombo.equals(MonprogTableProvider.SNMP)) { // SNMP
            // SNMP shows a fixed monitor name and splits its options into a left and a right
            // column.
            m_gui.addTextField(m_monprogComp, "Monitor Name: ", MonprogTableProvider.SNMP_MONITOR_NAME, 2, 1, 1, 1, BMUI.font_arial8_bold);

            // Define main Composite
            Composite comp = new Composite(m_monprogComp, SWT.NONE);
            // Two-column holder spanning all three cells of the monitor program grid.
            GridLayout gl = new GridLayout(2, false);
            gl.marginWidth = 0;
            comp.setLayout(gl);
            comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

            // LEFT Composite
            Composite compLeft = new Composite(comp, SWT.NONE);
            gl = new GridLayout(2, false);
            gl.marginHeight = 0;
            gl.verticalSpacing = 1;
            compLeft.setLayout(gl);
            compLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            // Fetch defaults
            getSNMPCallParams();
            // getSNMPCallParams stores "-v" in every case, with "2c" when the monprog has no
            // version.
            String version = m_snmpCallParams.get("-v");
            // The options of the other SNMP version keep empty strings, so the equals checks below
            // have values to compare.
            String community = "", xu = "", xa = "", xt = "", xs = "", xp = "";
            // Version 3 reads user, auth and priv settings; other versions read only the
            // community.
            if (version.equals("3")) {
                xu = m_snmpCallParams.get("-Xu");
                xa = m_snmpCallParams.get("-Xa");
                xt = m_snmpCallParams.get("-Xt");
                xs = m_snmpCallParams.get("-Xs");
                xp = m_snmpCallParams.get("-Xp");
            } else {
                community = m_snmpCallParams.get("-c");
            }

            // Empty auth or priv types default to the first entry of the MIBBrowser lists. For
            // versions other than 3 these defaults fill combos that are then disabled.
            if (xa.equals("")) {
                xa = MIBBrowser.m_auth_types[0];
            }
            if (xt.equals("")) {
                xt = MIBBrowser.m_priv_types[0];
            }

            // Each widget's data key matches a case in modifyText or widgetSelected; the values
            // come from the parsed map.
            m_monprogSNMP_host_field = m_gui.addInputFieldSingle(compLeft, "SNMP_HOST", "Host: ",
                    m_snmpCallParams.get("-h"), 1, 1, 0, 0, 60, this);
            m_monprogSNMP_oid_field = m_gui.addInputFieldSingle(compLeft, "SNMP_OID", "OID: ", m_snmpCallParams.get("-o"),
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_community_field = m_gui.addInputFieldSingle(compLeft, "SNMP_COMMUNITY", "Community: ", community,
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_retry_field = m_gui.addInputFieldSingle(compLeft, "SNMP_RETRY", "Retry: ", m_snmpCallParams.get("-r"),
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_authType_combo = m_gui.addDropDown(compLeft, "SNMP_AUTHTYPE", "Auth Type: ",
                    MIBBrowser.m_auth_types, xa, null, 1, 1, 0, 0, this);
            m_monprogSNMP_privType_combo = m_gui.addDropDown(compLeft, "SNMP_PASSTYPE", "Priv Type: ", MIBBrowser.m_priv_types,
                    xt, null, 1, 1, 0, 0, this);


            // RIGHT Composite
            Composite compRight = new Composite(comp, SWT.NONE);
            gl = new GridLayout(2, false);
            gl.marginHeight = 0;
            gl.verticalSpacing = 1;
            compRight.setLayout(gl);
            compRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

            m_monprogSNMP_port_field = m_gui.addInputFieldSingle(compRight, "SNMP_PORT", "Port: ", m_snmpCallParams.get("-p"),
                    1, 1, 0, 0, 60, this);
            m_monprogSNMP_version_combo = m_gui.addDropDown(compRight, "SNMP_VER", "SNMP Version:",
                    MIBBrowser.m_snmp_versions, version, null, 1, 1, 0, 0, this);
            m_monprogSNMP_timeout_field = m_gui.addInputFieldSingle(compRight, "SNMP_TIMEOUT", "Timeout (sec): ",
                    m_snmpCallParams.get("-t"), 1, 1, 0, 0, 60, this);
            m_monprogSNMP_user_field = m_gui.addInputFieldSingle(compRight, "SNMP_USER", "User: ", xu, 1, 1, 0, 0, 60, this);
            m_monprogSNMP_authPass_field = m_gui.addInputFieldSingle(compRight, "SNMP_ENCR", "Auth Password: ", xs, 1, 1, 0, 0, 60, this);
            // A stored password is shown masked. modifyText switches masking on or off as the
            // field gains or loses text.
            if (xs.length() > 0) {
                // Provides *** if a password is defined
                m_monprogSNMP_authPass_field.setEchoChar('*');
            }
            m_monprogSNMP_privPass_field = m_gui.addInputFieldSingle(compRight, "SNMP_PASS", "Priv Password: ", xp, 1, 1, 0, 0, 60, this);
            if (xp.length() > 0) {
                m_monprogSNMP_privPass_field.setEchoChar('*');
            }

            // containsKey is needed because the flag is stored with a null value.
            boolean noTableFlag = m_snmpCallParams.containsKey("-notTable");
            m_monprogSNMP_NoTable = m_gui.addCheckbox(compLeft, "SNMP_NOTABLE", "Single value GET", noTableFlag, 1, 1, 5, this);

            // Deactivate 'SNMPV3' fields or 'SNMPV1/V2' fields
            if (m_monprogSNMP_version_combo.getText().equals("3")) {
                // Version 3 enables user, auth and priv widgets and disables the community; other
                // versions do the reverse. widgetSelected repeats this when the version combo
                // changes.
                m_gui.enableField(m_monprogSNMP_authType_combo, true);
                m_gui.enableField(m_monprogSNMP_authPass_field, true);
                m_gui.enableField(m_monprogSNMP_privPass_field, true);
                m_gui.enableField(m_monprogSNMP_privType_combo, true);
                m_gui.enableField(m_monprogSNMP_user_field, true);
                m_gui.enableField(m_monprogSNMP_community_field, false);
            } else {
                m_gui.enableField(m_monprogSNMP_authType_combo, false);
                m_gui.enableField(m_monprogSNMP_authPass_field, false);
                m_gui.enableField(m_monprogSNMP_privPass_field, false);
                m_gui.enableField(m_monprogSNMP_privType_combo, false);
                m_gui.enableField(m_monprogSNMP_user_field, false);
                m_gui.enableField(m_monprogSNMP_community_field, true);
            }

            // The SNMP submit table has one column, and it is switched off at once if single-value
            // GET is set.
            createMonprogTable(MonprogTableProvider.SNMP_SUBMIT);
            refreshMonProgTable4SNMP(noTableFlag);
        }
    }

    /**
     * Enables or disables the SNMP table together with Edit, Add and Delete. The move buttons are
     * left to checkMonprogTableButtonStatus.
     */
    private void refreshMonProgTable4SNMP(boolean noTableFlag) {
        // If the "No Table" option is selected, the table and its buttons are deactivated
        if (noTableFlag) {
            m_gui.enableField(m_monprogTable, false);
            m_gui.enableField(m_editOPMObject_Button, false);
            m_gui.enableField(m_addOPMObject_Button, false);
            m_gui.enableField(m_deleteOPMObject_Button, false);
        } else {
            m_gui.enableField(m_monprogTable, true);
            m_gui.enableField(m_editOPMObject_Button, true);
            m_gui.enableField(m_addOPMObject_Button, true);
            m_gui.enableField(m_deleteOPMObject_Button, true);

        }
    }


    /*
     * Monitor program table
     */
    public void createMonprogTable(String opmType) {

        // The table's holder spans two cells of the three-column monitor program grid. The
        // vertical move-button column created below takes the third cell, and the Edit/Add/Delete
        // row wraps to the next row.
        Composite compTable = new Composite(m_monprogComp, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        compTable.setLayout(gl);
        compTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1)); // occupy two cells in the section Grid Layout !

        /** MON PROGRAM TABLE **/
        m_monprogTable = new Table(compTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // The table gets a fixed hint of 200 by 100 pixels.
        m_monprogTable.setHeaderVisible(true);
        m_monprogTable.setLinesVisible(true);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.heightHint = 100;
        gd.widthHint = 200;
        gd.verticalIndent = 3;
        gd.horizontalIndent = 1;
        m_monprogTable.setLayoutData(gd);

        // Column sets per type: LINE_BY_LINE and PUNCHCARD get two columns, TABLE_SUMMARY and
        // SNMP_SUBMIT one. The names also become the viewer's column properties.
        String[] columnNames = null;

        if (opmType.equals(MonprogTableProvider.LINE_BY_LINE)) // Line-by-Line case
        {
            columnNames = new String[] { "Pattern", "Object Function Calculation" };

            // The two columns in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(350);
            col1.setText(columnNames[0]);

            TableColumn col2 = new TableColumn(m_monprogTable, SWT.LEFT);
            col2.setWidth(150);
            col2.setText(columnNames[1]);
        } else if (opmType.equals(MonprogTableProvider.TABLE_SUMMARY)) // Table Summary case
        {
            columnNames = new String[] { "Object Function Calculation" };

            // The only one column in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(550);
            col1.setText(columnNames[0]);
        } else if (opmType.equals(MonprogTableProvider.PUNCHCARD)) // Punchcard case
        {
            columnNames = new String[] { "Pattern", "Variables" };

            // The two columns in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(250);
            col1.setText(columnNames[0]);

            TableColumn col2 = new TableColumn(m_monprogTable, SWT.LEFT);
            col2.setWidth(250);
            col2.setText(columnNames[1]);
        } else if (opmType.equals(MonprogTableProvider.SNMP_SUBMIT)) // SNMP submit case
        {
            columnNames = new String[] { "Object Function Calculation" };

            // The only one column in the table
            TableColumn col1 = new TableColumn(m_monprogTable, SWT.LEFT);
            col1.setWidth(250);
            col1.setText(columnNames[0]);
        }

        // The last column is stretched to fill the table width.
        m_gui.maximizeTableColumn(compTable, m_monprogTable, m_monprogTable.getColumnCount() - 1);

        // Create table viewer
        m_monprog_tv = new TableViewer(m_monprogTable);
        // Hash lookup lets the viewer find elements by equality quickly when refreshing.
        m_monprog_tv.setUseHashlookup(true); // TableViewer Contents-dependent Properties (optional)
        m_monprog_tv.setColumnProperties(columnNames);

        // Table Manager
        m_monprogManager = new MonprogTableProvider(m_monprog_tv, m_callTypeInCombo, opmType, getPolicy());
        // MonprogTableProvider, built with call type, OPM type and policy, supplies both the rows
        // and their labels.
        m_monprog_tv.setContentProvider(m_monprogManager);
        m_monprog_tv.setLabelProvider(m_monprogManager);
        // The input is the provider's element array for the current monprog; refreshMonprogTable
        // replaces it after changes.
        m_monprog_tv.setInput(m_monprogManager.getElements(null)); // child elements of the (outer) list

        /*
         * PopUpMenu
         */
        addContentMenuMonprogTable();
        /*
         * End PopUpMenu
         */

        // Table Row selection
        m_monprogTable.addSelectionListener(new SelectionListener() {
            // Every row selection change recomputes which buttons apply.
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                MonitorPolicyTab.this.checkMonprogTableButtonStatus();
            }
        });

        // A double click opens the edit dialog. The action reads the selection when it is
        // constructed, so it is created at click time.
        m_monprog_tv.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                if (MonitorPolicyTab.this.isReadOnly())
                    return;

                // Handle the Double click event to start editing the selected object.
                EditOPMMonitorAction editAction = new EditOPMMonitorAction(MonitorPolicyTab.this.isReadOnly());
                // run does nothing when the constructor disabled the action for a missing
                // selection.
                editAction.run();
            }
        });

        /*
         * empty Composite, just to get the buttons neatly one over the other in the next Composite
         */
        m_monprogBtnComp2 = new Composite(m_monprogComp, SWT.NONE);
        // Single-column holder stacking Top, Up, Down and Bottom, which start disabled until a row
        // is selected.
        gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        m_monprogBtnComp2.setLayout(gl);
        m_monprogBtnComp2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

        m_topOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_TOP_OPM_Object, "Top", false, 35, 20, 1, this);
        m_topOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // fill the cell in both directions
        m_upOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_UP_OPM_Object, "Up", false, 35, 20, 1, this);
        m_upOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // fill the cell in both directions
        m_downOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_DOWN_OPM_Object, "Down", false, 35, 20, 1, this);
        m_downOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); // fill the cell in both directions
        m_bottomOPMObject_Button = m_gui.addButton(m_monprogBtnComp2, BUTTON_BOTTOM_OPM_Object, "Bottom", false, 35, 20, 1, this);
        m_bottomOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); // fill the cell in both directions

        /*
         * Buttons for the table
         */
        m_monprogBtnComp = new Composite(m_monprogComp, SWT.WRAP);
        // Three equal columns. Add starts enabled; Edit and Delete wait for a selection.
        gl = new GridLayout(3, true);
        gl.marginWidth = 0;
        m_monprogBtnComp.setLayout(gl);
        m_monprogBtnComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1)); // fill horizontally, 2 for occupying all cells

        m_editOPMObject_Button = m_gui.addButton(m_monprogBtnComp, BUTTON_EDIT_OPM_Object, "  Edit  ", false, 35, 20, 1, this);
        m_editOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1)); // fill the cell horizontally
        m_addOPMObject_Button = m_gui.addButton(m_monprogBtnComp, BUTTON_ADD_OPM_Object, "  Add  ", true, 35, 20, 1, this);
        m_addOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1)); // fill the cell horizontally
        m_deleteOPMObject_Button = m_gui.addButton(m_monprogBtnComp, BUTTON_DELETE_OPM_Object, " Delete  ", false, 35, 20, 1, this);
        m_deleteOPMObject_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1)); // fill the cell horizontally
    }

    /*
     * Context menu for Table
     */
    public void addContentMenuMonprogTable() {
        // Builds the table's context menu; its actions are created anew each time it opens.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu(m_monprog_tv.getControl());
        m_monprog_tv.getControl().setMenu(menu);
        IWorkbenchPartSite site = PolicyView.getInstance().getSite();
        site.registerContextMenu(menuMgr, m_monprog_tv);
        // With remove-all set, menuAboutToShow adds fresh actions on every opening, and their
        // constructors read the current selection and read-only state.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // A RuntimeException while building the actions is swallowed, leaving whatever
                // items were added before it.
                try {
                    manager.add(new EditOPMMonitorAction(MonitorPolicyTab.this.isReadOnly()));
                    manager.add(new AddOPMMonitorAction(MonitorPolicyTab.this.isReadOnly()));
                    manager.add(new DeleteOPMMonitorAction(MonitorPolicyTab.this.isReadOnly()));
                } catch (java.lang.RuntimeException e) {
                }
            }
        });
    }

    /**
     * Re-reads the monprog after a change. The provider gets the current call type and policy, the
     * input is rebuilt, and all labels are refreshed.
     */
    public void refreshMonprogTable() {
        m_monprogManager.setConfig(m_callTypeInCombo, getPolicy());
        m_monprog_tv.setInput(m_monprogManager.getElements(null)); // child elements of the (outer) list
        m_monprog_tv.refresh(true, true);
    }

    /**
     * Sets the OPM/SNMP table buttons from the current selection; on read-only tabs they are left
     * untouched.
     */
    public void checkMonprogTableButtonStatus() {
        if (isReadOnly())
            return;

        int itemCount = m_monprog_tv.getTable().getItemCount();
        // No rows or no selection disables every button except Add.
        if (itemCount == 0 || m_monprog_tv.getSelection().isEmpty()) // No row or Nothing selected
        {
            m_gui.enableField(m_editOPMObject_Button, false);
            m_gui.enableField(m_deleteOPMObject_Button, false);
            m_gui.enableField(m_topOPMObject_Button, false);
            m_gui.enableField(m_upOPMObject_Button, false);
            m_gui.enableField(m_downOPMObject_Button, false);
            m_gui.enableField(m_bottomOPMObject_Button, false);
        } else // One row selected
        {
            m_gui.enableField(m_editOPMObject_Button, true);
            m_gui.enableField(m_deleteOPMObject_Button, true);

            // Example with five rows: index 0 disables Top and Up, index 4 disables Down and
            // Bottom, and index 2 enables all four. A single row matches the first case, and
            // MoveOPMMonitorAction then disables itself because the count is 1.
            int selIndex = m_monprog_tv.getTable().getSelectionIndex();
            if (selIndex == 0) {
                m_gui.enableField(m_topOPMObject_Button, false);
                m_gui.enableField(m_upOPMObject_Button, false);
                m_gui.enableField(m_downOPMObject_Button, true);
                m_gui.enableField(m_bottomOPMObject_Button, true);
            } else if (selIndex == m_monprog_tv.getTable().getItemCount() - 1) {
                m_gui.enableField(m_topOPMObject_Button, true);
                m_gui.enableField(m_upOPMObject_Button, true);
                m_gui.enableField(m_downOPMObject_Button, false);
                m_gui.enableField(m_bottomOPMObject_Button, false);
            } else {
                m_gui.enableField(m_topOPMObject_Button, true);
                m_gui.enableField(m_upOPMObject_Button, true);
                m_gui.enableField(m_downOPMObject_Button, true);
                m_gui.enableField(m_bottomOPMObject_Button, true);
            }
        }
    }

    /**
     * Condition section: Conditional statements, severity to objects
     */
    protected Section createConditionSection(Composite parent) {
        // The conditions section comes from the shared form toolkit; its two-column client holds
        // the condition tab folder.
        m_sectionConditions = BMUI.getFormToolkit(Display.getCurrent()).createSection(parent, 576);

        m_sectionConditions.setText("Conditions");

        m_topCompositeCondition = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_sectionConditions, SWT.WRAP);
        GridLayout gdLayout = new GridLayout(2, false);
        gdLayout.marginHeight = 0;
        gdLayout.marginWidth = 0;
        m_topCompositeCondition.setLayout(gdLayout);

        // Folder for the details and overview tabs; scrolling lets it shrink below its content
        // size.
        m_condFolder = new CTabFolder(m_topCompositeCondition, SWT.H_SCROLL | SWT.V_SCROLL);
        m_condFolder.setSimple(true);
        m_condFolder.setBorderVisible(true);
        m_condFolder.setBackground(BMUI.color_unknown);
        m_condFolder.setLayout(new GridLayout(1, false));
        m_condFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Tab switches reach widgetSelected, which refreshes the tab being shown.
        m_condFolder.addSelectionListener(this);

        // Creation order fixes the tab indexes: details 0, overview 1.
        createCondDetailsTab();
        createCondOverviewTab();
        // Null selects the tab remembered in m_selectedCondTab.
        setCondViewSelection(null);

        m_sectionConditions.setClient(m_topCompositeCondition);
        m_sectionConditions.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return m_sectionConditions;
    }

    /**
     * Builds the details tab: the condition list with its move and add/duplicate/delete buttons on
     * the left, then the MonitorCondDetails input screen for the selected condition.
     */
    public void createCondDetailsTab() {
        m_condDetailsCTab = new CTabItem(m_condFolder, SWT.NONE);
        m_condDetailsCTab.setText(DETAILS);
        // The data value DETAILS identifies this tab in widgetSelected and modifyText.
        m_condDetailsCTab.setData(DETAILS);

        compInDetailsCTab = new Composite(m_condFolder, SWT.NONE);
        // Eight columns; the list block takes two and leaves the rest to the details screen.
        GridLayout gdLayout = new GridLayout(8, false);
        gdLayout.horizontalSpacing = 2;
        gdLayout.marginHeight = 0;
        gdLayout.marginWidth = 0;
        gdLayout.marginRight = 5;
        gdLayout.verticalSpacing = 0;
        compInDetailsCTab.setLayout(gdLayout);
        compInDetailsCTab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        m_condDetailsCTab.setControl(compInDetailsCTab);

        m_compLeft = new Composite(compInDetailsCTab, SWT.NONE);
        // gdLayoutLeft is one static GridLayout shared by every tab instance, so these margin
        // settings apply to all of them.
        gdLayoutLeft.marginTop = 1;
        gdLayoutLeft.marginBottom = 10;
        gdLayoutLeft.marginRight = 15;
        m_compLeft.setLayout(gdLayoutLeft);
        m_compLeft.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 2, 1));

        Conditions cs = getPolicy().getConditions();
        // Creates m_condList and m_tableViewer, which the buttons and the details screen below
        // rely on.
        createConditionList(m_compLeft, cs);

        // The list spans three columns and four rows of the four-column grid, so these four
        // buttons stack in the fourth column beside it.
        m_top_Button = m_gui.addButton(m_compLeft, BUTTON_TOP, BUTTON_TOP, !isReadOnly(), 35, 20, 1, this);
        m_top_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        m_up_Button = m_gui.addButton(m_compLeft, BUTTON_UP, BUTTON_UP, !isReadOnly(), 35, 20, 1, this);
        m_up_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        m_down_Button = m_gui.addButton(m_compLeft, BUTTON_DOWN, BUTTON_DOWN, !isReadOnly(), 35, 20, 1, this);
        m_down_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        m_bottom_Button = m_gui.addButton(m_compLeft, BUTTON_BOTTOM, BUTTON_BOTTOM, !isReadOnly(), 35, 20, 1, this);
        m_bottom_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally

        /*
         * Sub composite for alignment
         */
        Composite comp = new Composite(m_compLeft, SWT.NONE);
        // Three equal cells below the list, for Add, Duplicate and Delete.
        GridLayout gl = new GridLayout(3, true);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.horizontalSpacing = 3;
        comp.setLayout(gl);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1)); // fill/grab the cell horizontally

        // Buttons start enabled only when the tab is editable; m_condList.checkButtonStatus later
        // matches them to the selection.
        m_add_Button = m_gui.addButton(comp, BUTTON_ADD, " Add ", !isReadOnly(), 53, 20, 1, this);
        m_add_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally
        m_copy_Button = m_gui.addButton(comp, BUTTON_COPY, "Duplicate", !isReadOnly(), 53, 20, 1, this);
        m_copy_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally
        m_delete_Button = m_gui.addButton(comp, BUTTON_DELETE, " Delete ", !isReadOnly(), 53, 20, 1, this);
        m_delete_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1)); // fill/grab the cell horizontally
        /*
         * End sub composite
         */

        m_gui.addTextField(m_compLeft, null, "", 1, 1, 1, 0, null); // spacing to separate from the details

        // Resolves the condition to show. With nothing known, the first condition is used; a known
        // condition supplies its UUID; a known UUID is looked up by position. With an empty policy
        // both stay null, and the details screen gets null.
        if (m_selectedCond == null && m_selectedCondUUID == null) {
            if (m_condList.getCondList().size() > 0) {
                m_selectedCond = m_condList.getCondList().get(0);
                m_selectedCondUUID = m_selectedCond.getConditionId();
            }
        } else if (m_selectedCond != null) {
            m_selectedCondUUID = m_selectedCond.getConditionId();
        } else if (m_selectedCondUUID != null) {
            // createConditionList has already matched the UUID against the list, so its position
            // is expected to exist here.
            int pos = getPolicy().getConditions().getConditionNumber(m_selectedCondUUID);
            m_selectedCond = getPolicy().getConditions().getConditionList().get(pos);
        }
        // The details are created after the list so that the list provider can be linked to them
        // next.
        m_conditionDetails = new MonitorCondDetails(getPolicy(), this, compInDetailsCTab, m_condList, m_selectedCond);
        // The list provider reloads the details screen through this link when the selection
        // changes.
        m_condList.setConditionDetails(m_conditionDetails);
    }

    /**
     * Overview tab: a holder composite with the overview table inside it.
     */
    public void createCondOverviewTab() {
        CTabItem tab = new CTabItem(m_condFolder, SWT.NONE);
        tab.setText(OVERVIEW);
        // The data value OVERVIEW identifies this tab in widgetSelected and modifyText.
        tab.setData(OVERVIEW);

        m_overviewTableComp = new Composite(m_condFolder, SWT.NONE);
        m_overviewTableComp.setLayout(new GridLayout(1, false));
        m_overviewTableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tab.setControl(m_overviewTableComp);

        createCondOverviewTable();
    }

    /**
     * Builds the overview of all conditions: one row per condition and 25 columns. On editable
     * tabs the cells are edited through a TableCursor.
     */
    public void createCondOverviewTable() {
        m_overviewTable = new Table(m_overviewTableComp, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        m_overviewTable.setHeaderVisible(true);
        m_overviewTable.setLinesVisible(true);

        // Positions here must match the COL_INDEX constants: 7 Indication Key, 9 Threshold, 10
        // Reset, 13 Severity, 16 Set Application, 18 Set Group, 23 Text.
        String[] columnNames = new String[] { "Type", "Name", "AV", "KPI", "Duplicates", "De-Dup KeyOnly", "Closed", "Indication Key", "Close Mask", "Threshold",
                "Reset", "Ignore Reset", "Silence Count", "Severity", "Object", "Set Host", "Set Application", "Set Object", "Set Group", "Auto Action", "AA Host",
                "AA Timeout", "Operator Action", "Text", "CondType"
        };

        ArrayList<TableColumn> columns = new ArrayList<TableColumn>();
        TableColumn col = null;

        for (int i = 0; i < columnNames.length; i++) {
            col = new TableColumn(m_overviewTable, SWT.LEFT);
            col.setText(columnNames[i]);
            // Each column is first packed to its header, then the widths below override chosen
            // ones. The rest, for example Threshold, Severity and CondType, keep the packed width.
            col.pack();
            columns.add(col);
        }

        columns.get(0).setWidth(20);
        columns.get(1).setWidth(150);
        columns.get(2).setWidth(28);
        columns.get(3).setWidth(28);
        columns.get(4).setWidth(28);
        columns.get(5).setWidth(28);
        columns.get(6).setWidth(28);
        columns.get(COL_INDEX_MSGKEY).setWidth(300);
        columns.get(8).setWidth(100);
        columns.get(COL_INDEX_RESET).setWidth(55);
        columns.get(14).setWidth(65);
        columns.get(15).setWidth(65);
        columns.get(COL_INDEX_SET_APPLICATION).setWidth(65);
        columns.get(17).setWidth(65);
        columns.get(COL_INDEX_SET_GROUP).setWidth(65);
        columns.get(COL_INDEX_TEXT).setWidth(300);

        // Create table viewer
        m_overview_tv = new TableViewer(m_overviewTable);
        // Hash lookup speeds up element lookups during refresh.
        m_overview_tv.setUseHashlookup(true); // TableViewer Contents-dependent Properties (optional)
        m_overview_tv.setColumnProperties(columnNames);

        // Table Manager
        m_condManager = new ConditionOverviewManager(m_overview_tv, getPolicy().getConditions(), this);
        // ConditionOverviewManager, built over the policy's conditions and this tab, supplies
        // rows, labels, and the cell update and navigation logic used by the cursor listeners.
        m_overview_tv.setContentProvider(m_condManager);
        m_overview_tv.setLabelProvider(m_condManager);
        m_overview_tv.setInput(m_condManager.getElements(null)); // child elements of the (outer) list

        // The height depends on the row count, so it is set after the input.
        setOverviewTableLayoutData();

        // The cursor is created for every tab. The editor and the editing listeners are added only
        // for editable tabs.
        m_cursor = new TableCursor(m_overviewTable, SWT.NONE);
        if (!isReadOnly()) {
            m_editor = new ControlEditor(m_cursor);
            m_editor.grabHorizontal = true;
            m_editor.grabVertical = true;

            addListenersToTable();
            addListenersToCursor();
        }
    }

    /**
     * Sizes the overview table between 150 pixels and the details tab height, using 600 when that
     * height is not yet known. The wanted height is the header plus all rows.
     */
    public void setOverviewTableLayoutData() {
        int m = 0;
        try {
            m = compInDetailsCTab.getClientArea().height;
        } catch (Exception e) {
        }
        int min = 150;
        // With no client height yet, for example before the first layout, the maximum is 600.
        int max = m > 0 ? m : 600;

        int hight = 0;
        try {
            // Example: a header of 25 and 10 rows of 20 give 225, which is used as is. Forty rows
            // give 825, which is cut to the maximum. Two rows give 65, which is raised to 150.
            // Errors leave 0, which also ends at 150.
            hight = m_overviewTable.getHeaderHeight() + m_overviewTable.getItemCount() * m_overviewTable.getItemHeight();
        } catch (Throwable e) {
        }

        int tableHight = min;
        if (hight > min && hight <= max)
            tableHight = hight;
        else if (hight > max)
            tableHight = max;

        // The width hint is fixed at 500, and the composite is laid out again so the new height
        // applies at once.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.heightHint = tableHight;
        gd.widthHint = 500;
        m_overviewTable.setLayoutData(gd);
        m_overviewTableComp.layout(true);
    }

    /**
     * Selects in the overview the row of the condition selected in the list; the row index comes
     * from the list provider.
     */
    public void setOverviewTableSelection() {
        int selIndex = m_condList.getRowIndex(m_selectedCondUUID);
        m_overviewTable.setSelection(selIndex);
    }

    /**
     * Refreshes all labels, resizes for the current row count and restores the selection. It runs
     * on tab switches and on changes of policy-wide values.
     */
    public void reloadOverviewTable() {
        m_overview_tv.refresh(true);
        setOverviewTableLayoutData();
        setOverviewTableSelection();
    }

  //---
  /**
   * Creates the condition list table with its viewer, listeners and context menu.
   * @param parent
   * @param cs
   */
  public void createConditionList(Composite parent, Conditions cs) {
    // Multi-selection is allowed for copy and delete; the selection listener loads details only
    // for a single selected row.
    m_condListTable = new Table(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL |SWT.MULTI | SWT.FULL_SELECTION);
    m_condListTable.setHeaderVisible(false);
    m_condListTable.setLinesVisible(false);
    
    GridData gdData = new GridData(GridData.FILL_BOTH);
    gdData.horizontalSpan = 3;
    gdData.verticalSpan = 4;
    gdData.widthHint = 200;
    gdData.heightHint = 140;
    m_condListTable.setLayoutData(gdData);

    // Four fixed-width columns without headers; the provider decides their content.
    TableColumn col0 = new TableColumn(m_condListTable, SWT.LEFT);
    col0.setText("");
    col0.setWidth(5);

    TableColumn col1 = new TableColumn(m_condListTable, SWT.LEFT);
    col1.setWidth(20);

    TableColumn col2 = new TableColumn(m_condListTable, SWT.LEFT);
    col2.setText("");
    col2.setWidth(75);

    TableColumn col3 = new TableColumn(m_condListTable, SWT.LEFT);
    col3.setText("");
    col3.setWidth(200);
    
    //create viewer
    m_tableViewer = new TableViewer(m_condListTable);
    // MonitorCondListProvider gets viewer, conditions, policy and this tab, and serves as both
    // content and label provider.
    m_condList = new MonitorCondListProvider(m_tableViewer, cs, getPolicy(), this);
    m_tableViewer.setContentProvider(m_condList);
    m_tableViewer.setLabelProvider(m_condList);
    // The initial input is the provider's element array.
    m_tableViewer.setInput(m_condList.getElements(null));//initial input
    
    /* selection listener per cond list */
    m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        if (event.getSource() instanceof TableViewer) {
          int[] sIndices = ((TableViewer)event.getSource()).getTable().getSelectionIndices();
          
          if (sIndices.length == 1) {
            //one item is selected
            int sIndex = sIndices[0];
            // Selecting a row can change the dirty state as a side effect. The state before is
            // therefore kept and set again through setDirty if it changed, which also reruns
            // validate.
            boolean wasDirty = isDirty();
            m_condList.setTableSelection(sIndex, true);
            // -1 means nothing selected; the details are reloaded only for a real row.
            if (sIndex != -1) {
              m_conditionDetails.reload(m_selectedCond, false);
              RTLogger.print(4, "selected condition=" + m_selectedCond.getDescription());
            }
            if (wasDirty != isDirty) {
              setDirty(wasDirty); //schedule dirty routine now for handling maybe modified name
            }
          } else {
            //multiple items are selected or nothing provided (length=0) here
          }
          /* enable/disable buttons */
          m_condList.checkButtonStatus();
        }
      }
    });
    
    /* KeyListener per cond list */
    m_condListTable.addKeyListener(new KeyListener() {
      @Override
      public void keyReleased(KeyEvent e) {
        // The stateMask must equal the Ctrl mask alone, so Ctrl with another modifier does nothing
        // here. Copy and paste go through m_systemClipboard.
        if (e.stateMask == 262144) { //strg Win32 262144
          if (e.keyCode == 99) { //copy
            DNDCopyMonConditionAction copyAction = new DNDCopyMonConditionAction(DNDShare.DND_COPY_MON_CONDITION_INTERN, m_tableViewer, m_systemClipboard);
            copyAction.run();
          } else if (e.keyCode == 118) { //paste
            // Paste needs the tab, the list provider and the read-only state; the action itself
            // handles read-only tabs.
            DNDPasteMonConditionsAction pasteAction = new DNDPasteMonConditionsAction(m_tab, m_condList, isReadOnly(), m_systemClipboard);
            pasteAction.run();
          }
        } else if (e.stateMask == 0) {
          // Delete acts only without modifiers. The action disables itself when nothing is
          // selected or the tab is read-only.
          if (e.keyCode == 127) { //DEL
            DeleteConditionAction delAction = new DeleteConditionAction(isReadOnly());
            delAction.run();
          }
        }
      }
      @Override
      public void keyPressed(KeyEvent e) {
      }
    });
    /* mouse listener per cond list */
    m_condListTable.addMouseListener(new MouseListener() {
      @Override
      public void mouseUp(MouseEvent e) {
        Table table = (Table)e.getSource();
        // Releasing the mouse on empty space below the rows clears the selection.
        TableItem item = table.getItem(new Point(e.x, e.y));
        if (item == null) {
          //if selected item now is null, make sure that nothing is selected: reset 
          table.deselectAll();
        }
      }
      @Override
      public void mouseDown(MouseEvent e) {
      }
      @Override
      public void mouseDoubleClick(MouseEvent e) {
      }
    });
    
    /* select the remembered condition, or the first one by default */
    List<Condition> list = m_condList.getCondList();
    // Initial selection: the remembered condition when a UUID is set, otherwise the first row, or
    // -1 for an empty list.
    if (list != null && list.size() > 0) {
      if (m_selectedCondUUID != null) {
        m_selectedCond = cs.getCondition(m_selectedCondUUID);
        m_condList.setTableSelection(cs.getConditionNumber(m_selectedCondUUID), true);
      } else {
        m_condList.setTableSelection(0, true);        
      }
    } else {
      m_condList.setTableSelection(-1, true);
    }
    
    // Context menu with add, duplicate, copy, paste, delete and move actions.
    addContentMenuToCondList();
  } 
  
  /**
   * Context menu per endpoint Monitor Condition list table control.
   */
  public void addContentMenuToCondList() {
    // Menu for the condition list. It is rebuilt on each opening, so item states follow the
    // current selection.
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(false);
    Menu menu = menuMgr.createContextMenu(m_tableViewer.getControl());
    m_tableViewer.getControl().setMenu(menu);
    // Registering with the view site lets other menu contributions add items to this menu.
    PolicyView.getInstance().getSite().registerContextMenu(menuMgr, m_tableViewer);
    //create for any move the appropriate actions - including enable/disable
    menuMgr.setRemoveAllWhenShown(true);
    
    /* Action items */
    menuMgr.addMenuListener(new IMenuListener() {
      // Add and paste are added on every opening; duplicate, copy, delete and the moves only with
      // a selection.
      public void menuAboutToShow(IMenuManager manager) {
        // A RuntimeException while building items is swallowed, and the menu shows the items added
        // so far.
        try {
          manager.add(new AddConditionAction(isReadOnly()));
          manager.add(new Separator());
          // The selection is read once and used for both groups below.
          StructuredSelection ssel = (StructuredSelection) m_tableViewer.getSelection();
          if (!ssel.isEmpty()) {
            manager.add(new DuplicateConditionAction(isReadOnly()));
            manager.add(new DNDCopyMonConditionAction(DNDShare.DND_COPY_MON_CONDITION_INTERN, m_tableViewer, m_systemClipboard));
          }
          //paste
          manager.add(new DNDPasteMonConditionsAction(m_tab, m_condList, isReadOnly(), m_systemClipboard));
          manager.add(new Separator());
          //delete and move actions only with a selection
          if (!ssel.isEmpty()) {
            manager.add(new DeleteConditionAction(isReadOnly()));
            manager.add(new Separator());
            manager.add(new MoveConditionAction(MOVE_TOP, m_condList, isReadOnly()));
            manager.add(new MoveConditionAction(MOVE_UP, m_condList, isReadOnly()));
            manager.add(new MoveConditionAction(MOVE_DOWN, m_condList, isReadOnly()));
            manager.add(new MoveConditionAction(MOVE_BOTTOM, m_condList, isReadOnly()));
          }
        } catch(RuntimeException re) {
        }
      }
    });
  }
  
  /**
   * Selects a condition by UUID from outside the list and loads it into the details. Null, or the
   * UUID already selected, does nothing.
   */
  public void setConditionListSelection(String conditionUUID) {
    Conditions cs = null;
    
    if (conditionUUID != null && !conditionUUID.equals(m_selectedCondUUID)) {
      cs = getPolicy().getConditions();
      m_condList.setTableSelection(cs.getConditionNumber(conditionUUID), true);
      // Loads the details through the list provider's link, which holds the same screen as
      // m_conditionDetails.
      m_condList.m_conditionDetails.reload(cs.getCondition(conditionUUID), false);
    }
  }  
  
  /**
   * Switches the condition folder to details or overview; any other name is ignored. Both cases
   * reload the overview table so it is current when shown.
   */
  public void setCondViewSelection(String view) {
    if (view == null) {
      view = m_selectedCondTab;
    }
    
    if (view.equals(DETAILS)) {
      m_selectedCondTab = DETAILS;
      m_condFolder.setSelection(0);
      reloadOverviewTable();
     
    } else if (view.equals(OVERVIEW)) {
      m_selectedCondTab = OVERVIEW;
      m_condFolder.setSelection(1);
      reloadOverviewTable();
    }
  }
  
  /**
   * Add a new condition to the condition list.
   */
  public class AddConditionAction extends Action {
    /**
     * Enabled unless the tab is read-only. run adds a condition with null input, leaving the
     * defaults to the list provider, and marks the tab dirty.
     */
    public AddConditionAction(boolean isReadOnly) {
      super("addcondition");
      setId("addcondition");
      setText("New Condition");
      if (isReadOnly) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      // A disabled action does nothing, so buttons and key handlers can call run without their own
      // checks.
      if (!isEnabled()) {
        return; 
      }
      m_condList.addCondition(null);
      setDirty(true);
    }
  }
  
  /**
   * Delete one condition list item.
   */
  public class DeleteConditionAction extends Action {
    /**
     * Enabled only on an editable tab with at least one selected row; run deletes through the list
     * provider.
     */
    public DeleteConditionAction(boolean isReadOnly) {
      super("deletecondition");
      setId("deletecondition");
      setText("Delete Condition");      
      
      // Workbench shared images give the menu item the standard delete icons.
      ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
      setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
      
      if (isReadOnly) {
        setEnabled(false);
      }
      
      int itemCount = m_tableViewer.getTable().getItemCount();
      int selCount =  m_tableViewer.getTable().getSelectionIndices().length;
      // An empty list or no selection disables the action.
      if (itemCount == 0 || selCount == 0) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      m_condList.deleteCondition();
      setDirty(true);
    }
  }
  
  /**
   * Duplicate one condition list item.
   */
  public class DuplicateConditionAction extends Action {
    /**
     * Duplicates the selected condition through the list provider; it needs an editable tab and a
     * selection.
     */
    public DuplicateConditionAction(boolean isReadOnly) {
      super("duplicatecondition");
      setId("duplicatecondition");
      setText("Duplicate Condition");
      
      ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
      setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
      
      int selCount =  m_tableViewer.getTable().getSelectionIndices().length;
      if (isReadOnly || selCount == 0) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      m_condList.duplicateCondition();
      setDirty(true);
    }
  }

  /**
   * Move one condition list item.
   */
  public class MoveConditionAction extends Action {
    /**
     * Moves the selected condition one step or to an end. The constructor checks the selection, so
     * a move that cannot happen is disabled.
     */
    private String m_type = null;
    private MonitorCondListProvider m_conditionList = null;
    public MoveConditionAction(String type, MonitorCondListProvider conditionList, boolean isReadOnly) {
      super("movecondition");
      setId("movecondition");
      setText("Move");
      m_type = type;
      m_conditionList = conditionList;
      
      TableViewer tv = m_conditionList.m_tableViewer;
      if (m_type == null || m_conditionList == null || tv == null) {
        setEnabled(false);
      } else {
        // The label shows the move type constant itself.
        setText(type);
        int[] selIndices = tv.getTable().getSelectionIndices();
        // A move needs exactly one selected row on an editable tab; several selected rows disable
        // the action.
        if (selIndices.length > 1 || isReadOnly) {
          setEnabled(false);
        } else {
          // Example with three conditions: index 0 disables Up and Top, index 2 disables Down and
          // Bottom, and index 1 allows all four.
          if (m_type.equals(MOVE_UP) || m_type.equals(MOVE_TOP)) {
            if (selIndices.length == 1 && selIndices[0] == 0) {
              //disable for first items
              setEnabled(false);
            }
            
          } else if (m_type.equals(MOVE_DOWN) || m_type.equals(MOVE_BOTTOM)) {
            int count = conditionList.getCondList().size();
            if (selIndices.length == 1 && selIndices[0] == count - 1) {
              //disable for last items
              setEnabled(false);
            }
          }
        }
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      // The list provider performs the move and updates the table.
      if (m_type.equals(MOVE_UP)) {
        m_conditionList.moveOneUp();
      } else if (m_type.equals(MOVE_DOWN)) {
        m_conditionList.moveOneDown();
      } else if (m_type.equals(MOVE_TOP)) {
        m_conditionList.moveToTop();
      } else if (m_type.equals(MOVE_BOTTOM)) {
        m_conditionList.moveToBottom();
      } 
      setDirty(true);
    }
  }

  /**
   * Context menu action for operational code object table, copies the given text.
   * Disabled if no text is given or the policy is read only.
   */
  public class DNDCopyTextAction extends Action {
    /**
     * Copies one text to the system clipboard. Without a text, or on a read-only tab, the action
     * is disabled.
     */
    private String m_props = null;
    
    public DNDCopyTextAction(String value, boolean isReadOnly) {
      super("DNDCopyTextAction");
      IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
      ISharedImages sharedImages = window.getWorkbench().getSharedImages();
      setText("Copy");
      setId("dndcopytextaction");
      setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
      setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
      if (value == null || isReadOnly) {
        setEnabled(false);
      } else {
        m_props = value;
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled() || m_props == null) {
        return; 
      }    
      // The clipboard is cleared first; if setContents fails, the error is logged and the
      // clipboard stays empty.
      m_systemClipboard.clearContents();
      try {
        m_systemClipboard.setContents(new Object[]{m_props}, new Transfer[]{TextTransfer.getInstance()});
      } catch (Exception e) {
        RTLogger.print(5, "Error: cannot add text to the system clipboard", e);
      }
    }
  }
  
  /**
   * Context menu action for operational code object table, paste text.
   *  - m_value is the string, which can be parsed
   *  - cell's column is selected for modification.
   */
  public class DNDPasteTextAction extends Action {
    /**
     * Pastes the clipboard text into one overview cell. Row, column and text are fixed when the
     * action is built.
     */
    private String m_value = null;
    private int m_colIndex = -1;
    private TableItem m_row = null;
    
    public DNDPasteTextAction(TableItem row, int colIndex, boolean isReadOnly) {
      super("DNDPasteTextAction");
      setText("Paste");
      setId("dndpastetextaction");
      
      // Needs an editable tab, a row and a column.
      if (isReadOnly || row == null || colIndex == -1) {
        setEnabled(false);
      } else {
        m_row = row;
        m_colIndex = colIndex;
        
        // Only clipboard text without a ";" separator is accepted. "abc" and "abc;" both give
        // "abc" because split drops trailing empty parts, while "a;b" gives two parts and disables
        // the action.
        String props = (String)m_systemClipboard.getContents(TextTransfer.getInstance());
        String[] arr = null;
        if (props != null) {
          arr = props.split(";");
          if (arr != null && arr.length == 1) {
            m_value = arr[0];
          }
        }  
        if (m_value == null) {
          setEnabled(false); 
        }
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled() || m_value == null || m_colIndex == -1) {
        return; 
      }
      // updateCondition decides whether the value is accepted; only then are the cell text, both
      // dirty flags and the viewer updated.
      boolean modified = m_condManager.updateCondition(m_row.getData(), m_colIndex, m_value, null, m_row);
      if (modified) {
        m_row.setText(m_colIndex, m_value);
        m_condManager.setDirty(true);
        setDirty(true);
        m_overview_tv.refresh(true);
        RTLogger.print(5, "DNDPaste text to FilterConditionOverviewTable " + m_value);
      }
    }
  }

  
  /**
   * OPM monitor action - edit selected monitor.
   */
  public class EditOPMMonitorAction extends Action {
    /**
     * Opens MonprogDialog to edit the selected monitor program row; the row index is taken when
     * the action is built.
     */
    int m_selIndex = -1;
    public EditOPMMonitorAction(boolean isReadOnly) {
      super("editopmmonitor");
      setId("editopmmonitor");
      setText("Edit OPM Monitor");  
      if (isReadOnly) {
        setEnabled(false);
        return;
      }
      m_selIndex = m_monprog_tv.getTable().getSelectionIndex();
      // Without a selection the action is disabled, and the Edit button is switched off as well.
      if (m_selIndex == -1) {
        m_gui.enableField(m_editOPMObject_Button, false);
        setEnabled(false);
        return;
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      
      // The dialog gets the OPM type, all monprog entries and the row index, with false marking an
      // edit rather than an add.
      MonprogDialog dialog = new MonprogDialog(Display.getCurrent().getActiveShell(), getOPMType(), getMonprogValues(), m_selIndex, false, isReadOnly());
      dialog.setBlockOnOpen(true);
      int res =  dialog.open();
      // Only OK stores the dialog's new entries, rebuilds the table, selects the same row again
      // and marks the tab dirty.
      if (res == IDialogConstants.OK_ID) {
        setPolicyMonProg(dialog.getMonProg());
        refreshMonprogTable();
        m_monprog_tv.getTable().select(m_selIndex);
        checkMonprogTableButtonStatus();        
        setDirty(true);
      }
    }
  }
 
  /**
   * OPM monitor action - add monitor to policy.
   */
  public class AddOPMMonitorAction extends Action {
    
    /**
     * Adds a row through MonprogDialog; only a read-only tab disables it.
     */
    public AddOPMMonitorAction(boolean isReadOnly) {
      super("addopmmonitor");
      setId("addopmmonitor");
      setText("Add OPM Monitor");  
      if (isReadOnly) {
        setEnabled(false);
      }
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      // Index -1 and true mark a new row.
      MonprogDialog dialog = new MonprogDialog(Display.getCurrent().getActiveShell(), getOPMType(), getMonprogValues(), -1, true, isReadOnly());
      dialog.setBlockOnOpen(true);
      int res =  dialog.open();
      if (res == IDialogConstants.OK_ID) {
        setPolicyMonProg(dialog.getMonProg());
        refreshMonprogTable();
        // The new row is expected at the end, so the last row is selected.
        m_monprog_tv.getTable().select(m_monprog_tv.getTable().getItemCount()-1);
        checkMonprogTableButtonStatus();        
        setDirty(true);
      }
    }
  }

  /**
   * OPM monitor action - delete selected monitor.
   */
  public class DeleteOPMMonitorAction extends Action {
    /**
     * Deletes the selected monitor program row. Without a selection, both the action and the
     * Delete button are disabled.
     */
    int selIndex = -1;
    public DeleteOPMMonitorAction(boolean isReadOnly) {
      super("deleteopmmonitor");
      setId("deleteopmmonitor");
      setText("Delete OPM Monitor");  
      if (isReadOnly) {
        setEnabled(false);
        return;
      }
      
      selIndex = m_monprog_tv.getTable().getSelectionIndex();
      if (selIndex == -1) {
        m_gui.enableField(m_deleteOPMObject_Button, false);
        setEnabled(false);
      }     
    }

    //Running the action
    public void run() {
      if (!isEnabled()) {
        return; 
      }
      
      // deleteOPMMonitor returns the remaining entries, or null when nothing changed, in which
      // case the table is left as it is.
      String[] monprog_new = m_monprogManager.deleteOPMMonitor(selIndex, getOPMType());
      if (monprog_new != null) {
        setPolicyMonProg(monprog_new);
        refreshMonprogTable();
        // After a delete the first row is selected.
        m_monprog_tv.getTable().select(0);
        checkMonprogTableButtonStatus();
        setDirty(true);
      }
    }
  }
	
    /**
	 * This class is used to move OPM monitor entries in the table
	 *
	 */
	public class MoveOPMMonitorAction extends Action
	{
		/**
		 * Moves the selected monitor program row; the row index and the move type are fixed when
		 * the action is built.
		 */
		private String m_type = null;
		int selIndex = -1;

		public MoveOPMMonitorAction(String type,boolean isReadOnly)
		{
			super("moveopmmonitor");
			setId("moveopmmonitor");
			setText("Move");
			m_type=type;

			selIndex = m_monprog_tv.getTable().getSelectionIndex();
			// Disabled on a read-only tab, without a type, or without a selection.
			if(isReadOnly || type == null || selIndex == -1) setEnabled(false);
			else
			{
				setText(type);
				// Up and Top are disabled on the first row; Down and Bottom on the last row, or
				// when there is only one row.
				if(type.equals(MonitorPolicyTab.MOVE_UP) || type.equals(MonitorPolicyTab.MOVE_TOP))
				{
					if(selIndex == 0) setEnabled(false);
				}else if(type.equals(MonitorPolicyTab.MOVE_DOWN) || type.equals(MonitorPolicyTab.MOVE_BOTTOM))
				{
					int count = m_monprog_tv.getTable().getItemCount();
					if(count == 1 ||selIndex == (count - 1)) setEnabled(false);
				}
			}
		}


		public void run()
		{
			if(! isEnabled()) return;
			// Example with four rows and selection 1: Top gives 0, Up gives 0, Down gives 2 and
			// Bottom gives 3.
			int newIndex = 0;
			if(m_type.equals(MonitorPolicyTab.MOVE_TOP))
			{
				newIndex = 0;
			}else if(m_type.equals(MonitorPolicyTab.MOVE_UP))
			{
				newIndex = selIndex -1 ;
			}else if(m_type.equals(MonitorPolicyTab.MOVE_DOWN))
			{
				newIndex = selIndex + 1 ;
			}else if(m_type.equals(MonitorPolicyTab.MOVE_BOTTOM))
			{
				newIndex = m_monprog_tv.getTable().getItemCount() -1 ;
			}
			// moveOPMMonitor returns the reordered entries or null. Only a result is stored, shown
			// and selected at its new index.
			String[] monprog_changed = m_monprogManager.moveOPMMonitor(getOPMType(),getMonprogValues(), selIndex, newIndex);
			if(monprog_changed != null)
			{
				setPolicyMonProg(monprog_changed);
				refreshMonprogTable();
				m_monprog_tv.getTable().select(newIndex);
				checkMonprogTableButtonStatus();
				setDirty(true);
			}
		}
	}

	
	
	
	/**
	 * Refreshes the monprog section.
     * parameter is a string that determines the part to refresh
	 */
	public void refreshMonprogSection(String type)
	{
		// Rebuilds the monitor program area after a combo change. CALLTYPE rebuilds it completely;
		// MONPROG_OPM_TYPE keeps the executable and type widgets and replaces only the parts that
		// depend on the OPM type.
		if(type.equals(CALLTYPE))
		{
			// A full rebuild changes the content size, so the scroll content is set again and
			// resized.
			createMonprogSection();
			m_sc.setContent(m_parentComp);
			resizeScrollable();
		}else if(type.equals(MONPROG_OPM_TYPE))
		{

            // OPM monitors do not show the search path.
            m_searchPath_Label.setVisible(false);
            // 	Check the policy elements, for good format
            checkOPMData();
        	// widgetSelected stores the new type before calling, so this reads the new OPM type.
        	// disposeElements reads it too, and removes what the new type does not use.
        	String opmType = getOPMType();
        	// Check for table summary
        	if(opmType.equals(MonprogTableProvider.TABLE_SUMMARY))
        	{
        		// Coming from PUNCHCARD, the punchcard row is removed and the pattern widgets are
        		// kept. New widgets are added at the end of the grid, after the kept ones.
        		disposeElements();

        		// A surviving pattern label is relabelled. Otherwise label and field are created
        		// anew, ahead of the table that is rebuilt below.
        		if(m_patternLabel != null && ! m_patternLabel.isDisposed()) m_patternLabel.setText("Pattern: ");
        		else
        		{
    				m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Pattern: ", 1, 1, 0, 0, null);
    				((GridData) m_patternLabel.getLayoutData()).horizontalIndent = 2;
    				
    	            m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
    				m_monprogOPMPattern_Field.setText(getOPMPattern());
    				m_monprogOPMPattern_Field.setEditable(true);
    				m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
    				GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    				gd.widthHint = 60;
    				m_monprogOPMPattern_Field.setLayoutData(gd);
    				m_monprogOPMPattern_Field.addModifyListener(this);
                    addContentMenu4PatternField(m_monprogOPMPattern_Field,true,null);
                    validatePattern(m_monprogOPMPattern_Field);
        		}
        	}else if(opmType.equals(MonprogTableProvider.LINE_BY_LINE))
        	{
        		// LINE_BY_LINE has no pattern or punchcard widgets, so all of them are removed.
        		disposeElements();
        	}else if(opmType.equals(MonprogTableProvider.PUNCHCARD))
        	{
        		// For PUNCHCARD only the table and its buttons are removed. An existing pattern
        		// label is kept and renamed, and the punchcard row is added after it.
        		disposeElements();
        		if(m_patternLabel != null && ! m_patternLabel.isDisposed()) m_patternLabel.setText("Split Pattern: ");
        		else
        		{
    				m_patternLabel = m_gui.addTextField(m_monprogComp, null, "Split Pattern: ", 1, 1, 0, 0, null);
    				((GridData) m_patternLabel.getLayoutData()).horizontalIndent = 2;
    				
    	            m_monprogOPMPattern_Field = new StyledText(m_monprogComp, SWT.BORDER | SWT.SINGLE);
    				m_monprogOPMPattern_Field.setText(getOPMPattern());
    				m_monprogOPMPattern_Field.setEditable(true);
    				m_monprogOPMPattern_Field.setData(MONPROG_OPM_PATTERN);
    				GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    				m_monprogOPMPattern_Field.setLayoutData(gd);
    				m_monprogOPMPattern_Field.addModifyListener(this);
                    addContentMenu4PatternField(m_monprogOPMPattern_Field,true,null);
                    validatePattern(m_monprogOPMPattern_Field);
        		}

				// Same three values and the same critical marks as in createMonprogSection.
				List<String> params = getOPMPunchcardObjectCalculation();
				String object = params.get(0);
				String operator = params.get(1);
				String calculation = params.get(2);
				
				m_punchCard_label = m_gui.addTextField(m_monprogComp, null, "Object: ", 1, 1, 0, 0, null);
				((GridData) m_punchCard_label.getLayoutData()).horizontalIndent = 2;

				Composite comp = new Composite(m_monprogComp, SWT.NONE);
				GridLayout gl = new GridLayout(3,false); //columns
				gl.verticalSpacing = 0;
				gl.marginWidth = 0;
				gl.marginHeight = 0;
				comp.setLayout(gl);
				comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2,1));

				m_monprogOPMPunchCard_object_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_OBJECT, null, object, 1, 1, 0, 0, 20, this);

				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.widthHint = 60;
				m_monprogOPMPunchCard_object_field.setLayoutData(gd);
				if(object == null || object.equals("")) m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_critical);

				m_monprogOPMPunchCard_operator_combo = m_gui.addDropDown(comp, PUNCHCARD_OPERATOR_COMBO, OP_LIST_LBL, operator, 1, 1, 0, null);
				m_monprogOPMPunchCard_operator_combo.addSelectionListener(this);
				if(operator.trim().equals("")) m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
				
				m_monprogOPMPunchCard_calculation_field = m_gui.addInputFieldSingle(comp, PUNCHCARD_CALCUATION, null, calculation, 1, 1, 0, 0, 60, this);
				gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
				gd.widthHint = 60;
				m_monprogOPMPunchCard_calculation_field.setLayoutData(gd);
				if(calculation == null || calculation.equals("")) m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_critical);
        	}
        	// The table and its buttons were disposed above and are recreated for the new type at
        	// the end of the grid.
        	createMonprogTable(opmType);
        	resizeScrollable();
		}
	}
	
	public void disposeElements()
	{
			// Disposes the widgets that the stored OPM type does not use, plus the monitor program
			// table and all its buttons. Each dispose is wrapped, so a null or broken widget does
			// not stop the rest.
			String opmType = getOPMType();
			// LINE_BY_LINE removes the punchcard row and the pattern widgets, TABLE_SUMMARY
			// removes only the punchcard row, and PUNCHCARD keeps both.
			if(opmType.equals(MonprogTableProvider.LINE_BY_LINE))
			{

				try
				{
					m_punchCard_label.dispose();
				}catch(Exception e){}
				// The parent is read before its child is disposed, because SWT throws when
				// getParent is called on a disposed widget.
				Composite c = null;
				try
				{
					c = m_monprogOPMPunchCard_object_field.getParent();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_object_field.dispose();
				}catch(Exception e){}
				try
				{
					c.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_operator_combo.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_calculation_field.dispose();
				}catch(Exception e){}
				
				
				try
				{
					m_patternLabel.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPattern_Field.dispose();
				}catch(Exception e){}


			}else if(opmType.equals(MonprogTableProvider.TABLE_SUMMARY))
			{
				try
				{
					m_punchCard_label.dispose();
				}catch(Exception e){}
				Composite c = null;
				try
				{
					c = m_monprogOPMPunchCard_object_field.getParent();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_object_field.dispose();
				}catch(Exception e){}
				try
				{
					c.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_operator_combo.dispose();
				}catch(Exception e){}
				try
				{
					m_monprogOPMPunchCard_calculation_field.dispose();
				}catch(Exception e){}
			}
			// Dispose the Monprog tab elements (Table,toolBar, buttons)
			Composite comp = null;
			// Same order for the table: read its holder first, then dispose the table and then the
			// holder.
			try{comp = m_monprogTable.getParent();}catch(Exception e){}
			
			try{m_monprogTable.dispose();}catch(Exception e){}
			try{comp.dispose();}catch(Exception e){}
			
			
			
			// Buttons are disposed before their holders; disposing a holder also disposes its
			// children.
			try{m_editOPMObject_Button.dispose();}catch(Exception e){}
			try{m_addOPMObject_Button.dispose();}catch(Exception e){}
			try{m_deleteOPMObject_Button.dispose();}catch(Exception e){}
			try{m_monprogBtnComp.dispose();}catch(Exception e){}
			try{m_topOPMObject_Button.dispose();}catch(Exception e){}
			try{m_upOPMObject_Button.dispose();}catch(Exception e){}
			try{m_downOPMObject_Button.dispose();}catch(Exception e){}
			try{m_bottomOPMObject_Button.dispose();}catch(Exception e){}
			try{m_monprogBtnComp2.dispose();}catch(Exception e){}
			
	}
	
	
	
	/**
	 * Makes sure the monprog starts with the OPM monitor name followed by a known OPM type,
	 * inserting the missing lines (defaulting to line by line) otherwise.
	 */
	public void checkOPMData()
	{
		// Normalises the monprog for OPM. Entry 0 must be the OPM monitor name and entry 2 a known
		// OPM type; missing parts are inserted, with LINE_BY_LINE as the type.
		String[] params = getMonprogValues();
		boolean dataCorrect = false;
		// Fewer than three entries cannot hold name, executable and type, so such data counts as
		// not yet OPM.
		if(params.length >=3)
		{
			String name = params[0];
			name = MonprogTableProvider.removeLineBreak(name);
			if(name.equals(MonprogTableProvider.OPM_MONITOR_NAME))
			{
				String opmType = params[2];
				opmType = MonprogTableProvider.removeLineBreak(opmType);
				// With the name in place and a known type, nothing changes.
				if(
						opmType.equals(MonprogTableProvider.LINE_BY_LINE) ||
						opmType.equals(MonprogTableProvider.TABLE_SUMMARY) ||
						opmType.equals(MonprogTableProvider.PUNCHCARD)
				  )
					dataCorrect = true;
				else
				{
					// Known name but unknown entry 2: LINE_BY_LINE is inserted before it, so
					// [name, "exe", "x"] becomes [name, "exe", "LINE_BY_LINE", "x"].
					String[] elem = new String[params.length + 1];
					elem[0] = params[0];
					elem[1] = params[1];
					elem[2] = MonprogTableProvider.LINE_BY_LINE;
					for (int i = 2; i < params.length; i++) elem[i+1] = params[i];
					setPolicyMonProg(elem);
					dataCorrect = true;
				}
			}
		}
		// Otherwise the monitor name, an empty executable and LINE_BY_LINE are put in front of all
		// existing entries, so ["foo"] becomes [name, "", "LINE_BY_LINE", "foo"].
		if(! dataCorrect)
		{
			int size = 3 + params.length;
			String[] elem = new String[size];
			elem[0] = MonprogTableProvider.OPM_MONITOR_NAME;
			elem[1] = "";
			elem[2] = MonprogTableProvider.LINE_BY_LINE;
			for (int i = 0; i < params.length; i++) elem[i+3] = params[i];
			setPolicyMonProg(elem);
		}
	}

	
	/**
	 * This method retrieves the lines of the current policy monprog
	 */
	public String[] getMonprogValues() { return getPolicy().getMonprog().split("\n");	}
	
	/**
	 * This method takes a string array of the monprog parameters and builds the monprog string.
	 */
	public void setPolicyMonProg(String[] params)
	{
		// Joins the entries into the monprog text; a null array is ignored.
		if(params == null) return;
		String monprog = "";
		for (int i = 0; i < params.length; i++)
		{
			String line = params[i];
			// getMonprogValues splits only on "\n", so entries can keep a trailing "\r"; each
			// entry is cleaned before joining.
			line = MonprogTableProvider.removeLineBreak(line);
			monprog += ("\n"+line);
		}
		// Each entry was given a leading "\n", so only the first one has to be stripped. ["a","b"]
		// gives "a\nb", and an empty array gives "".
		if(monprog.startsWith("\n")) monprog = monprog.substring(1);
		getPolicy().setMonprog(monprog);
	}
	
	/**
	 * This method returns the monprog name (first line)
	 */
	public String getJavaMonprogName() {
		// The first monprog entry without its line break, or empty when splitting gave no entries.
		String[] params = getMonprogValues();
		String name = "";
		try {
			name = params[0];
			name = MonprogTableProvider.removeLineBreak(name);
		} catch (Exception e) {	}
		return name;
	}
	/**
	 * This method returns the call for the JAVA monprog class (all lines after the name)
	 */
	public String getJAVACall()
	{
		// Everything after the first entry, joined with "\n". "Name\nx\ny" gives "x\ny", and a
		// single-entry monprog gives "".
		String[] params = getMonprogValues();
		String call = "";
		for (int i = 1; i < params.length; i++) call += ("\n"+ params[i]);
		if(call.startsWith("\n")) call = call.substring(1);
		return call;
	}
	
	
	
	// SNMP
	/**
	 * Put the call parameters into a new hashMap "m_snmpCallParams". It is necessary, because we have to parse some parameters.
	 */
	public void getSNMPCallParams()
	{
		// Parses the monprog into m_snmpCallParams and m_snmpSubmits, replacing both. validate and
		// createMonprogSection call this before reading the map.
		m_snmpCallParams = new LinkedHashMap<String,String>();
		m_snmpSubmits = new LinkedList<String>();
		String host="";
		String port="";
		String oid="";
		String version="";
		String community="";
		String timeout="";
		String retry="";
		String xu = "";
		String xa = "";
		String xt = "";
		String xs = "";
		String xp = "";
		boolean noTable = false;

		// Each entry is matched by its flag prefix, and the value is the rest of the entry,
		// trimmed and cleaned, so "-h host1" gives "host1".
		String[] monprog=getMonprogValues();

		for (int i = 0; i < monprog.length; i++)
		{
			String param = monprog[i];
			// replaceFirst treats the flag as a regular expression; these flags hold no special
			// characters, so only the flag text is removed.
			if (param.startsWith("-h"))
			{
				host=param.replaceFirst("-h", "").trim();
				host = MonprogTableProvider.removeLineBreak(host);
			} else if (param.startsWith("-p"))
			{
				port=param.replaceFirst("-p", "").trim();
				port = MonprogTableProvider.removeLineBreak(port);
			} else if (param.startsWith("-o"))
			{
				oid=param.replaceFirst("-o", "").trim();
				oid = MonprogTableProvider.removeLineBreak(oid);
			} else if (param.startsWith("-v"))
			{
				version=param.replaceFirst("-v", "").trim();
				version = MonprogTableProvider.removeLineBreak(version);
			} else if (param.startsWith("-c"))
			{
				community=param.replaceFirst("-c", "").trim();
				community = MonprogTableProvider.removeLineBreak(community);
			} else if (param.startsWith("-t"))
			{
				timeout=param.replaceFirst("-t", "").trim();
				timeout = MonprogTableProvider.removeLineBreak(timeout);
			} else if (param.startsWith("-r"))
			{
				retry=param.replaceFirst("-r", "").trim();
				retry = MonprogTableProvider.removeLineBreak(retry);
			} else if (param.startsWith("-Xu"))
			{
				xu=param.replaceFirst("-Xu", "").trim();
				xu = MonprogTableProvider.removeLineBreak(xu);
			} else if (param.startsWith("-Xa"))
			{
				xa=param.replaceFirst("-Xa", "").trim();
				xa = MonprogTableProvider.removeLineBreak(xa);
			} else if (param.startsWith("-Xs"))
			{
				xs=param.replaceFirst("-Xs", "").trim();
				xs = MonprogTableProvider.removeLineBreak(xs);
				// Passwords are kept encrypted in the monprog and decrypted here for display;
				// setSNMPCallParams encrypts them again.
				xs = new CryptUtil().decrypt(xs);
			} else if (param.startsWith("-Xt"))
			{
				xt=param.replaceFirst("-Xt", "").trim();
				xt = MonprogTableProvider.removeLineBreak(xt);
			} else if (param.startsWith("-Xp"))
			{
				xp=param.replaceFirst("-Xp", "").trim();
				xp = MonprogTableProvider.removeLineBreak(xp);
				xp = new CryptUtil().decrypt(xp);
			} else if (param.equalsIgnoreCase("-notTable"))
			{
				// The flag comparison ignores case.
				noTable = true;
			}else if(!param.startsWith("-") && !param.equals(MonprogTableProvider.SNMP_MONITOR_NAME))
			{
				// Any other entry that does not start with "-" and is not the monitor name is kept
				// as a submit row.
				m_snmpSubmits.add(param);
			}
		}

		// A missing version defaults to "2c".
		if(version.equals("")) version="2c";

		// Host, port, OID, version, timeout and retry are stored in every case, empty when absent,
		// so later reads of these keys get strings.
		m_snmpCallParams.put("-h",host);
		m_snmpCallParams.put("-p",port);
		m_snmpCallParams.put("-o",oid);
		m_snmpCallParams.put("-v",version);
		m_snmpCallParams.put("-t",timeout);
		m_snmpCallParams.put("-r",retry);
		// Version 3 stores user, auth type, auth password, priv type and priv password; other
		// versions store only the community.
		if(version.equals("3"))
		{
			m_snmpCallParams.put("-Xu",xu);
			m_snmpCallParams.put("-Xa",xa);
			m_snmpCallParams.put("-Xs",xs);
			m_snmpCallParams.put("-Xt",xt);
			m_snmpCallParams.put("-Xp",xp);

		}else m_snmpCallParams.put("-c",community);

		// The null value marks presence only.
		if(noTable) m_snmpCallParams.put("-notTable",null);
	}

	/**
	 * This method sets the policy monprog from the SNMP call parameters.
	 */
	public void setSNMPCallParams()
	{
		// Writes m_snmpCallParams and m_snmpSubmits back as monprog text. It reads "-p", "-t" and
		// "-r" directly, so getSNMPCallParams must have filled the map first, as validate does.
		StringBuffer sb = new StringBuffer();
		String port = m_snmpCallParams.get("-p");
		String timeout = m_snmpCallParams.get("-t");
		String retry = m_snmpCallParams.get("-r");

		// Fixed order: name, then host and OID in every case, then optional port, timeout and
		// retry, the version, the version-specific options, the flag and the submit rows.
		sb.append(MonprogTableProvider.SNMP_MONITOR_NAME).append("\n");
		sb.append("-h ").append(m_snmpCallParams.get("-h")).append("\n");
		sb.append("-o ").append(m_snmpCallParams.get("-o")).append("\n");
		// Empty port, timeout or retry values are left out entirely.
		if(port.length()>0) sb.append("-p ").append(m_snmpCallParams.get("-p")).append("\n");
		if(timeout.length()>0) sb.append("-t ").append(m_snmpCallParams.get("-t")).append("\n");
		if(retry.length()>0) sb.append("-r ").append(m_snmpCallParams.get("-r")).append("\n");

		String version = "";
		if(m_snmpCallParams.containsKey("-v")) version = m_snmpCallParams.get("-v");
		// An empty or missing version is written as "2c".
		if(version.equals("")) version="2c";
		sb.append("-v ").append(version).append("\n");

		if(version.equals("3"))
		{
			String xu = "";
			String xa = "";
			String xt = "";
			String xs = "";
			String xp = "";
			
			if(m_snmpCallParams.containsKey("-Xu")) xu = m_snmpCallParams.get("-Xu");
			if(m_snmpCallParams.containsKey("-Xa")) xa = m_snmpCallParams.get("-Xa");
			if(m_snmpCallParams.containsKey("-Xt")) xt = m_snmpCallParams.get("-Xt");
			if(m_snmpCallParams.containsKey("-Xs")) xs = m_snmpCallParams.get("-Xs");
			if(m_snmpCallParams.containsKey("-Xp")) xp = m_snmpCallParams.get("-Xp");
		
			if(xu.length()>0) sb.append("-Xu ").append(xu).append("\n");
			if(xa.length()>0) sb.append("-Xa ").append(xa).append("\n");
			// Passwords are written encrypted with Cryptor inside a fixed wrapper, which is the
			// form getSNMPCallParams decrypts.
			if(xs.length()>0)
			{
				if(xs.contains("$BOOMMON_ONINIT($$")) System.out.println("ERR");
				sb.append("-Xs <$BOOMMON_ONINIT($$").append(Cryptor.encrypt(xs)).append(")>\n");
			}
			// For version 3 the priv type entry is written even when empty; the other version 3
			// options are written only when set.
			sb.append("-Xt ").append(xt).append("\n");
			if(xp.length()>0) sb.append("-Xp <$BOOMMON_ONINIT($$").append(Cryptor.encrypt(xp)).append(")>\n");
			
		}else
		{
			// For other versions only a non-empty community is written.
			String community = "";
			if(m_snmpCallParams.containsKey("-c")) community = m_snmpCallParams.get("-c");
			if(community.length()>0) sb.append("-c ").append(community).append("\n");
		}

		// The flag is written as a bare entry when present.
		if(m_snmpCallParams.containsKey("-notTable")) sb.append("-notTable").append("\n");
		// Submit rows keep their parsed order.
		if(m_snmpSubmits!=null)for(String triada : m_snmpSubmits) sb.append(triada).append("\n");

		// trim drops the final newline. Example: host "h", OID "1.3", version "2c" and community
		// "public" give the name, "-h h", "-o 1.3", "-v 2c" and "-c public" as separate entries.
		getPolicy().setMonprog(sb.toString().trim());
	}
    
    // PUBLIC GETTER/SETTER 

        public String getOPMExec()
        {
            // Monprog entry 1 is the OPM executable; it is empty when the monprog has fewer
            // entries.
            String[] params=getMonprogValues();
            String exec="";
            try { exec = params[1]; exec = MonprogTableProvider.removeLineBreak(exec); } catch (Exception e) {}

            return exec;
        }
        
        public String getOPMType()
        {
            // Entry 2 is the OPM type. A missing or unknown value is reported as LINE_BY_LINE, so
            // callers get one of the three known types.
            String[] params=getMonprogValues();
            String type="";
            try { type = params[2]; type = MonprogTableProvider.removeLineBreak(type); } catch (Exception e) {}
            if (!type.equals(MonprogTableProvider.LINE_BY_LINE) &&
                !type.equals(MonprogTableProvider.TABLE_SUMMARY) &&
                !type.equals(MonprogTableProvider.PUNCHCARD))
            	
            	type=MonprogTableProvider.LINE_BY_LINE;

            return type;
        }
        
        public String getOPMPattern()
        {
            // Entry 3 is the pattern, used as the split pattern for PUNCHCARD; it is empty when
            // absent.
            String[] params=getMonprogValues();
            String pattern="";
            try { pattern = params[3]; pattern = MonprogTableProvider.removeLineBreak(pattern); } catch (Exception e) {}

            return pattern;
        }
        
        public List<String> getOPMPunchcardObjectCalculation() 
        {
            // Entry 4 is the punchcard object, and entry 5 the calculation with an optional
            // leading operator; missing entries leave empty strings.
            String[] params=getMonprogValues();
            String object="";
            String calculation="";
            String operator="";
            
            try { object = params[4]; object = MonprogTableProvider.removeLineBreak(object.trim()); } catch (Exception e) {}
            try { calculation = params[5]; calculation = MonprogTableProvider.removeLineBreak(calculation.trim()); 
            		// Example: "DELTA x*2" gives operator "DELTA" and calculation "x*2", and "=5"
            		// gives "=" and "5". Text with neither prefix gives an empty operator and the
            		// whole text as the calculation.
            		if (calculation.startsWith(EQUAL))
            		{
            			operator=calculation.substring(0, EQUAL.length());
            			calculation=calculation.substring(EQUAL.length()).trim();
            		}
            		if (calculation.startsWith(DELTA))
            		{
            			operator=calculation.substring(0, DELTA.length());
            			calculation=calculation.substring(DELTA.length()).trim();
            		}
            		
            } catch (Exception e) {}

            // Order of the result: object, operator, calculation.
            List<String> param=new ArrayList<String>();
            param.add(object);
            param.add(operator);
            param.add(calculation);
            
            return param;
        }
        
        public void setJavaMonprogName(String name)
        {
            // Replaces only the first entry and rejoins. A monprog with no entries stays
            // unchanged, because the index write throws and the method returns.
            String[] params=getMonprogValues();
            try { params[0] = name;
            } catch (Exception e) { return; }
            setPolicyMonProg(params);
        }

        public void setJAVACall(String call)
        {
        	// Keeps the first entry as the name and replaces everything after it with the given
        	// call text.
        	String[] params=getMonprogValues();
        	if (params.length==0) return;
        	String name=params[0];
            if (name.endsWith("\r\n"))
            	getPolicy().setMonprog(name+call);
            else
            {
	            // Both helpers strip line break characters from the name before the "\r\n"
	            // separator is added, so name "MyMon" and call "a\nb" give "MyMon\r\na\nb".
	            // getMonprogValues later leaves a "\r" on the name, which getJavaMonprogName
	            // removes.
	            name=MonprogTableProvider.removeLineBreak2(name);
	            name=MonprogTableProvider.removeLineBreak(name);
            	
            	getPolicy().setMonprog(name+"\r\n"+call);
            }
        }
        
        public void setOPMExec(String exec)
        {
            // Sets the executable (entry 1). With fewer than three entries, the OPM monitor name,
            // the executable and the current combo value are put in front of the old entries.
            String[] params=getMonprogValues();
            if (params.length < 3)
            {
                int size=3+params.length;
                String[] elem=new String[size];
                elem[0]=MonprogTableProvider.OPM_MONITOR_NAME;
                elem[1]=exec;
                elem[2]=m_callTypeInCombo;
                for (int i=0; i<params.length; i++)
                    elem[i+3]=params[i];                
                
                // The new array simply replaces params.
                params=new String[elem.length];
                params=elem;
            }
            else
                params[1]=exec;
            
            setPolicyMonProg(params);
        }
        public void setOPMType(String type)
        {
            // Sets entry 2. With fewer than three entries the index write throws, and nothing is
            // stored.
            String[] params=getMonprogValues();
            try { params[2] = type; } catch (Exception e) { return; }
            setPolicyMonProg(params);
        }   
        
        public void setOPMPattern(String pattern)
        {
            // Sets entry 3, first padding a shorter monprog up to four entries.
            String[] params=getMonprogValues();
            
            int min=4;
            if (params.length < min)
            {
                String[] tmp=new String[min];
                for (int i=0; i<params.length; i++)
                    tmp[i]=params[i];
                params=tmp;
            }
            
            try { params[3] = pattern; } catch (Exception e) { return; } 
            setPolicyMonProg(params);
        }


        
        public void updateSearchPathLabel()
        {
            // A monprog starting with "#" shows the global search path text and tooltip; any other
            // shows the local one.
            String msg=SEARCH_LOCAL_PATH;
            String tooltip=SEARCH_LOCAL_PATH_TOOLTIP;
            if (getPolicy().getMonprog().startsWith("#"))
            {
                msg=SEARCH_GLOBAL_PATH;
                tooltip=SEARCH_GLOBAL_PATH_TOOLTIP;
            }
            
            m_searchPath_Label.setText(msg);
            // The layout data is replaced so the now visible label fills its cell.
            m_searchPath_Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            m_searchPath_Label.setToolTipText(tooltip);
            m_searchPath_Label.setVisible(true);
        }        
    
    
    @Override
    protected void processReadOnly() {
        // Base class settings first, then every widget of this tab and of the condition details is
        // made non-editable.
        super.processReadOnly();
        
        // Many of these widgets are still null when the slave constructor calls this before
        // internalRestore; the call after the build reaches them.
        setEditableFalse(m_interval_Field);
        
        setEditableFalse(m_editOPMObject_Button);
        setEditableFalse(m_addOPMObject_Button);
        setEditableFalse(m_deleteOPMObject_Button);
        setEditableFalse(m_openMonCall_btn);
        setEditableFalse(m_saveWithNewerVersion_check);
        setEditableFalse(m_up_Button);
        setEditableFalse(m_down_Button);
        setEditableFalse(m_top_Button);
        setEditableFalse(m_bottom_Button);
        setEditableFalse(m_add_Button);
        setEditableFalse(m_copy_Button);
        setEditableFalse(m_delete_Button);

        setEditableFalse(m_policyName_Field);
        setEditableFalse(m_activateIFVarName_Field);
        setEditableFalse(m_activateIFPattern_Field);
        setEditableFalse(m_interval_Field);
        setEditableFalse(m_application_Field);
        setEditableFalse(m_condIndicationGroup_Field);
        setEditableFalse(m_indicationKey_Field);
        setEditableFalse(m_description_Field);
        setEditableFalse(m_monParameters_Field);
        setEditableFalse(m_openMonCall_btn);

        setEditableFalse(m_policyType_Combo);
        setEditableFalse(m_monitorType_Combo);
        setEditableFalse(m_monprogOPMType_combo);
        setEditableFalse(m_monprogOPMExecutable);
        setEditableFalse(m_monprogJAVAPath_Field);
        setEditableFalse(m_monprogJAVACall_Field);
        setEditableFalse(m_monprogOPMPattern_Field);
        
        setEditableFalse(m_monprogOPMPunchCard_object_field);
        setEditableFalse(m_monprogOPMPunchCard_operator_combo);        
        setEditableFalse(m_monprogOPMPunchCard_calculation_field);
        
        setEditableFalse(m_reset_YesButton);
        setEditableFalse(m_reset_NoButton);
        
        // The condition details exist only after the conditions section has been built.
        if (m_conditionDetails!=null)
        {
            setEditableFalse(m_conditionDetails.m_condKey_Field);
            setEditableFalse(m_conditionDetails.m_condName_Field);
            setEditableFalse(m_conditionDetails.m_condAdvice_Field);
            setEditableFalse(m_conditionDetails.m_condInstruction_Field);

            setEditableFalse(m_conditionDetails.m_condReset_Field);
           	setEditableFalse(m_conditionDetails.m_condIgnoreReset_YesButton);
           	setEditableFalse(m_conditionDetails.m_condIgnoreReset_NoButton);
           	setEditableFalse(m_conditionDetails.m_condSendFirst);
           	
           	
            setEditableFalse(m_conditionDetails.m_condObject_Field);
            setEditableFalse(m_conditionDetails.m_condSeverity_Combo);

            setEditableFalse(m_conditionDetails.m_condAutoaction_Field);
            setEditableFalse(m_conditionDetails.m_condOpaction_Field);

            setEditableFalse(m_conditionDetails.m_condResend_Field);
            setEditableFalse(m_conditionDetails.m_condSilenceCount_Field);
            setEditableFalse(m_conditionDetails.m_condThreshold_Field);
            setEditableFalse(m_conditionDetails.m_condCloseMask_Field);            
            setEditableFalse(m_conditionDetails.m_condText_Field);

            setEditableFalse(m_conditionDetails.m_condAutoaction_CC);
            setEditableFalse(m_conditionDetails.m_condAA_TIMEOUT_Field);
            setEditableFalse(m_conditionDetails.m_condAAStartOnDuplicate);
            setEditableFalse(m_conditionDetails.m_cond_chType_a);
           	setEditableFalse(m_conditionDetails.m_cond_chType_k);
            setEditableFalse(m_conditionDetails.m_chDedupl);
            setEditableFalse(m_conditionDetails.m_chDeduplKeyOnly);
            setEditableFalse(m_conditionDetails.m_cond_chInsertClosed);
            setEditableFalse(m_conditionDetails.m_condSetApplication_Field);
            setEditableFalse(m_conditionDetails.m_condSetGroup_Field);
            setEditableFalse(m_conditionDetails.m_condSetNode_Field);
            setEditableFalse(m_conditionDetails.m_condSetObject_Field);

            setEditableFalse(m_conditionDetails.m_condType_Combo);
        }
    }
    
    
    public void validate()
    {
        // Checks the fields of the current call type, the interval, the policy name, the OPM table
        // and the condition details, and colours each checked field. Save is enabled only when
        // everything passes and the tab is dirty. Every setDirty call runs this.
        boolean isMonprogTableValid=true;
        // Number of call-type fields that failed.
        int countFalse=0;
        
        if (m_callTypeInCombo != null  &&
            m_callTypeInCombo.length() > 0)
        {
            
            if (m_callTypeInCombo.equals(MonprogTableProvider.EXEC))
            {
                // Fields of another call type may be disposed after a rebuild, hence the
                // isDisposed checks.
                if (m_monParameters_Field != null &&
                    !m_monParameters_Field.isDisposed())
                {
                    if (m_monParameters_Field.getText().trim().equals(""))
                    {
                        m_monParameters_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monParameters_Field.setBackground(BMUI.color_white);
                }
            }
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.EXTERNAL))
            {
                // nothing to validate for external monitors
            }
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA))
            {
                // JAVA needs both the monitor name and the call text.
                if (m_monprogJAVAPath_Field != null &&
                    !m_monprogJAVAPath_Field.isDisposed())
                {
                    if (m_monprogJAVAPath_Field.getText().trim().equals(""))
                    {
                        m_monprogJAVAPath_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monprogJAVAPath_Field.setBackground(BMUI.color_white);
                }
                if (m_monprogJAVACall_Field != null &&
                    !m_monprogJAVACall_Field.isDisposed())
                {
                    if (m_monprogJAVACall_Field.getText().trim().equals(""))
                    {
                        m_monprogJAVACall_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monprogJAVACall_Field.setBackground(BMUI.color_white);
                }
            }                    
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.OPM))
            {
                // OPM needs an executable; the pattern checks depend on the OPM type.
                if (m_monprogOPMExecutable != null)
                {
                    if (m_monprogOPMExecutable.getText().trim().equals(""))
                    {
                        m_monprogOPMExecutable.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    else
                        m_monprogOPMExecutable.setBackground(BMUI.color_white);                        
                }

                String opmType = getOPMType();
                if (opmType.equals(MonprogTableProvider.TABLE_SUMMARY) ||
                	opmType.equals(MonprogTableProvider.PUNCHCARD)) 
                {                        
                    // TABLE_SUMMARY and PUNCHCARD both need a valid pattern field.
                    if (m_gui.validateStyledTextField(m_monprogOPMPattern_Field))
                        m_monprogOPMPattern_Field.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPattern_Field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                }  
                
                // PUNCHCARD additionally needs object, operator and calculation.
                if (opmType.equals(MonprogTableProvider.PUNCHCARD)) 
                {
                	// Object
                    if (m_gui.validateTextField(m_monprogOPMPunchCard_object_field, false))
                        m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPunchCard_object_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                	// Operator
                    if (m_gui.validateCombo(m_monprogOPMPunchCard_operator_combo))
                        m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                	// Calculation
                    if (m_gui.validateTextField(m_monprogOPMPunchCard_calculation_field, false))
                        m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_white);
                    else
                    {
                        m_monprogOPMPunchCard_calculation_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                } 
                
                // The OPM row table is checked by its provider.
                if (m_monprogManager!=null)                    
                    isMonprogTableValid=m_monprogManager.isMonprogValid();
            }
            else
            if (m_callTypeInCombo.equals(MonprogTableProvider.SNMP))
            {
                    // SNMP validation also saves. The stored options are parsed first, valid or
                    // enabled widget values are written over them, and the result becomes the new
                    // monprog. A widget that fails keeps its previously stored value in the
                    // monprog.
                    getSNMPCallParams();
                    // The version is taken from the combo as shown.
                    m_snmpCallParams.put("-v", m_monprogSNMP_version_combo.getText().trim());
                    
                    String host=m_monprogSNMP_host_field.getText().trim();
                    if (host!=null && host.length() > 0)
                    {
                        m_monprogSNMP_host_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-h", host);
                    }
                    else
                    {
                        m_monprogSNMP_host_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    String oid=m_monprogSNMP_oid_field.getText().trim();
                    if (oid!=null && oid.length() > 0)
                    {
                        m_monprogSNMP_oid_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-o", oid);
                    }
                    else
                    {
                        m_monprogSNMP_oid_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    // Disabled widgets belong to the other SNMP version, so their values are not
                    // copied.
                    if (m_monprogSNMP_community_field.isEnabled())
                        m_snmpCallParams.put("-c", m_monprogSNMP_community_field.getText().trim());
                    
                    // Retry, port and timeout must pass validateIntegerField before they are
                    // copied.
                    if (m_gui.validateIntegerField(m_monprogSNMP_retry_field, true))
                    {
                        m_monprogSNMP_retry_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-r", m_monprogSNMP_retry_field.getText().trim());
                    }
                    else
                    {
                        m_monprogSNMP_retry_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    if (m_gui.validateIntegerField(m_monprogSNMP_port_field, true))
                    {
                        m_snmpCallParams.put("-p", m_monprogSNMP_port_field.getText().trim());
                        m_monprogSNMP_port_field.setBackground(BMUI.color_white);
                    }
                    else
                    {
                        m_monprogSNMP_port_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    if (m_gui.validateIntegerField(m_monprogSNMP_timeout_field, true))
                    {
                        m_monprogSNMP_timeout_field.setBackground(BMUI.color_white);
                        m_snmpCallParams.put("-t", m_monprogSNMP_timeout_field.getText().trim());
                    }
                    else
                    {
                        m_monprogSNMP_timeout_field.setBackground(BMUI.color_critical);
                        countFalse++;
                    }
                    
                    // With version 3 fields enabled, the user name must not be empty.
                    if (m_monprogSNMP_user_field.isEnabled())
                    {
                        String user=m_monprogSNMP_user_field.getText().trim();
                        if (user!=null && user.length() > 0)
                        {
                            m_monprogSNMP_user_field.setBackground(BMUI.color_white);
                            m_snmpCallParams.put("-Xu", m_monprogSNMP_user_field.getText().trim());
                        }
                        else
                        {
                            m_monprogSNMP_user_field.setBackground(BMUI.color_critical);
                            countFalse++;
                        }
                    }
                    
                    // The auth password is accepted when a user name is present.
                    if (m_monprogSNMP_authPass_field.isEnabled())
                    {
                        String user=m_monprogSNMP_user_field.getText().trim();
                        if (user!=null && user.length() > 0)
                        {
                            m_monprogSNMP_authPass_field.setBackground(BMUI.color_white);
                            m_snmpCallParams.put("-Xs", m_monprogSNMP_authPass_field.getText().trim());                        
                        }
                        else
                        {
                            m_monprogSNMP_authPass_field.setBackground(BMUI.color_critical);
                            countFalse++;
                        }
                    }
                    
                    if (m_monprogSNMP_privPass_field.isEnabled())
                        m_snmpCallParams.put("-Xp", m_monprogSNMP_privPass_field.getText().trim());

                    if (m_monprogSNMP_authType_combo.isEnabled())
                        m_snmpCallParams.put("-Xa", m_monprogSNMP_authType_combo.getText().trim());
                    
                    if (m_monprogSNMP_privType_combo.isEnabled())
                        m_snmpCallParams.put("-Xt", m_monprogSNMP_privType_combo.getText().trim());
                    
                    
                    // The checkbox sets or removes the flag.
                    if (m_monprogSNMP_NoTable.getSelection())
                    	m_snmpCallParams.put("-notTable", null);
                    else
                    	m_snmpCallParams.remove("-notTable");
                    
                    // Writes the merged options back into the policy monprog.
                    setSNMPCallParams();
            }
        
        }
        
    
        // This also stores a valid interval in the policy.
        checkInterval(m_interval_Field);
        

        // Runs the checks of the condition details screen.
        boolean isCondDetailsValid=m_conditionDetails.validateAll();
        
        
        // Any failure disables Save. Success enables it only while the tab is dirty; otherwise
        // Save is left in its current state.
        if (countFalse > 0 ||
            !m_isIntervalValid ||
            !m_isPolicyNameValid ||
            !isMonprogTableValid ||
            !isCondDetailsValid)
        {
            m_isMonprogSectionValid=false;
            m_gui.enableField(m_save_Button, false);
        }
        else
        {
            m_isMonprogSectionValid=true;
            if (isDirty)
                m_gui.enableField(m_save_Button, true);            
        }        
    }

    /**
     * Result of the last validate.
     */
    public boolean isMonprogSectionValid()
    {
        return m_isMonprogSectionValid;
    }


    /**
     * Prepares the policy for a batch save without writing it. It returns null for read-only tabs,
     * an invalid name or a failed version check, and the unchanged policy when nothing was edited.
     * Otherwise it returns the policy after fixing the interval and clearing an EXTERNAL monprog.
     */
    public Policy save_batch(boolean closeTab)
    {
        if (isReadOnly())
            return null;

        // When a name field exists, an invalid name stops the save and marks the field.
        if (m_policyName_Field!=null && !m_policyName_Field.isDisposed())
        	if (!m_isPolicyNameValid) 
        	{
	            new ShowMessageBox("Save Monitor Policy", "Invalid Policy Name!", 1);
	            m_policyName_Field.setBackground(BMUI.color_critical);
	        
	            return null;
	        }
        
        
        
        // Checks every condition's reset against its threshold.
        validateAllResets();
            
        // An unchanged policy is returned as is, after closing the tab if asked to.
        if (!isDirty)
        {
            if (closeTab &&
                !m_tab.isDisposed()
                )
                m_tab.dispose();
            
            return getPolicy();
        }
        
        if (!m_isIntervalValid)
        {
            // An invalid interval is replaced by whole minutes parsed from the stored text.
            // Integer division drops the remaining seconds, so 90 seconds becomes "1m".
            int interval=Interval.parseInterval(getPolicy().getIntervalStr(), 60).getIntervalSeconds();
            getPolicy().setIntervalStr((interval/60)+"m");
            if ( !closeTab && 
                 !m_interval_Field.isDisposed() )
            {
                m_interval_Field.setText(getPolicy().getIntervalStr());
            }
        }
        
            
            
        // EXTERNAL monitors keep no monitor program.
        if (getPolicy().getCallType().equals(MonprogTableProvider.EXTERNAL))
            getPolicy().setMonprog("");

        String policyType=BMUI.type_mon;
        
        // A failed version check aborts the save.
        if (!checkPolicyVersion(policyType))
        	return null;
        
        // The activation condition is written into the policy before it is returned.
        setActivateIF();            
            
        return getPolicy();
    }

	/**
	 * Saves the policy. It checks rights and name, repairs the interval if needed, writes the
	 * policy file to the user policies directory, and starts an asynchronous server update whose
	 * result goes to this tab and to PolicyManager.
	 */
	public void save(boolean closeTab) {
		// Read-only tabs only get an error message.
		if (isReadOnly()) {
			new ShowMessageBox("Insufficient rights", "Not enough permissions to change this Policy!", SWT.ICON_ERROR);
			return;
		}
		if (m_policyName_Field != null && !m_policyName_Field.isDisposed()) {
			if(!m_isPolicyNameValid){
				new ShowMessageBox("Save Monitor Policy", "Invalid Policy Name!", SWT.ICON_ERROR);
				m_policyName_Field.setBackground(BMUI.color_critical);
				return;
			}
		}

		// Resets are checked before anything is written.
		validateAllResets();
		RTLogger.print(4, "Save MonitorPolicy " + getPolicy().getName());

		boolean isOk = true;
		// Check interval and save file
		if (isDirty()) {
			// Only an edited policy is written; an unchanged one is just closed when requested.
			Policy curPolicy = getPolicy();
			// Same interval repair as save_batch: 90 seconds becomes "1m".
			if (!m_isIntervalValid) {
				int interval = Interval.parseInterval(curPolicy.getIntervalStr(), 60).getIntervalSeconds();
				getPolicy().setIntervalStr((interval / 60) + "m");
				if(!closeTab && !m_interval_Field.isDisposed()){
					m_interval_Field.setText(getPolicy().getIntervalStr());
				}
			}
			if(getPolicy().getCallType().equals(MonprogTableProvider.EXTERNAL)){
				getPolicy().setMonprog("");
			}
			String policyType = BMUI.type_mon;
			// The file name is the policy name plus the monitor extension, resolved in the user
			// policies directory.
			String fileName = getPolicy().getName() + BMUI.file_extension_mon;
			// The version from before checkPolicyVersion is kept and handed to the update command
			// as OLDVERSION.
			String oldPolicyVersion = getPolicy().getVersion();
			isOk = checkPolicyVersion(policyType);
			if (isOk) {
				setActivateIF();
				// The performance mapping is applied to the policy before it is stored.
				getPolicy().applyPerfMap();
				final PolicyFactory pf = new PolicyFactory();
				pf.storePolicy(Repository.getUserPoliciesDirectory(), getPolicy());
				// update policy
				final String filePath = Repository.getUserPoliciesDirectory() + fileName;
				// The update command gets repository, name, type, file path and tree path; CLOSE
				// tells its post-processing whether to close the tab.
				ScUpdatePolicy sc = new ScUpdatePolicy(Repository.getInstance(), getPolicy().getName(), policyType, filePath, m_treePath);
				sc.setData("CLOSE", closeTab);
				sc.setData("OLDVERSION", oldPolicyVersion);
				sc.addCmdPostProcess(this);
				sc.addCmdPostProcess(PolicyManager.getInstance());
				// The update runs asynchronously, and this method returns before its result
				// arrives.
				sc.start();
			}
		} else if(closeTab && !m_tab.isDisposed()){
			// close tab without reply for file update result ("file not changed")
			m_tab.dispose();
		}
	}

	/**
	 * check that all conditions have valid reset values
	 *
	 * @return false = not all resets are valid
	 */
	public boolean validateAllResets() {
		// Returns false if any condition's reset lies on the wrong side of its threshold. For
		// types starting with "MAX" the reset must be <= threshold, for all others >= threshold.
		// With MAXTHRESHOLD and threshold 90, reset 80 passes and 95 fails.
		boolean isValid = true;
		Iterator<Condition> it = getPolicy().getConditions().getConditionList().iterator();
		while (it.hasNext()) {
			Condition c = it.next();
			Double threshold = c.getThreshold();
			Double reset = c.getReset();
			if (getPolicy().getType().startsWith("MAX")) {
				if (reset <= threshold)
					c.setReset(reset);
				else {
					isValid = false;
				}
			}
			else {
				if (reset >= threshold)
					c.setReset(reset);
				else {
					isValid = false;
				}
			}
		}
		return isValid;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Handles text changes of every field registered with this tab. It dispatches on the
		// widget's data key, writes the value into the policy, and marks the tab dirty when the
		// value changed apart from line breaks.
		if (isReadOnly()) {
			return;
		}
		Object obj = e.getSource();
		String newValue = null;
		String oldValue = null;
		// The StyledText fields are the OPM pattern and the activation pattern; any change in them
		// marks the tab dirty.
		if (obj instanceof StyledText) {
			StyledText styledText = (StyledText) obj;
			String fieldName = (String) styledText.getData();
			newValue = styledText.getText().trim();
			// The pattern is stored as monprog entry 3 and then re-checked for colouring; errors
			// are swallowed.
			if(fieldName.equals(MONPROG_OPM_PATTERN)){
				try {
					setOPMPattern(newValue);
					styledText.setBackground(BMUI.defaultBackground);
					AbstractPolicyTab.validatePattern(styledText);
				}
				catch (Throwable temp) {
				}
			}
			else if(fieldName.equals("ENABLED_IF_PATTERN")){
				// The activation pattern is checked and written into the policy; a failure marks
				// it critical.
				try {
					styledText.setBackground(BMUI.defaultBackground);
					AbstractPolicyTab.validatePattern(styledText);
					setActivateIF();
				}
				catch (Throwable temp) {
					styledText.setBackground(BMUI.color_critical);
				}
			}
			setDirty(true);
		}
		else if (obj instanceof Text) {
			Text field = (Text) obj;
			String fieldName = (String) field.getData();
			newValue = field.getText().trim();
			// The name can change only on a new policy; the tab title and the policy follow each
			// keystroke.
			if (fieldName.equals(POLICYNAME) && isNew()) {
				oldValue = getPolicy().getName();
				m_tab.setText(newValue);
				getPolicy().setName(newValue);
				NameValidatorPolicyName validation = new NameValidatorPolicyName();
				String validatorError = validation.isValid(m_policyName_Field.getText().trim());
				// A null validator error means valid. An invalid name that equals the unsubmitted
				// placeholder name is still accepted.
				m_isPolicyNameValid = validatorError == null;

				if(m_isPolicyNameValid){
					m_policyName_Field.setBackground(BMUI.defaultBackground);
				}
				else if(newValue.equals(getPolicyNameUnsubmitted())){
					m_isPolicyNameValid = true;
					m_policyName_Field.setBackground(BMUI.defaultBackground);
				}
				else{
					m_policyName_Field.setBackground(BMUI.color_critical);
				}
				m_policyName_Field.setToolTipText(validatorError);
				// The unsubmitted entry kept by PolicyManager is renamed to the new text.
				PolicyManager.getInstance().updateUnsubmitted(m_pNameUnsubmitted_orig, newValue, BMUI.type_mon);
			}
			else if (fieldName.equals(MONPROG_CALL)) {
				// For EXEC the call field is the whole monprog, stored as typed.
				oldValue = getPolicy().getMonprog();
				getPolicy().setMonprog(newValue);
				// Adding or removing the leading "#" switches the search path text.
				if(m_callTypeInCombo.equals(MonprogTableProvider.EXEC)){
					updateSearchPathLabel();
				}
			}
			else if (fieldName.equals(INTERVAL)) {
				// The raw text is stored. When the change marks the tab dirty, setDirty runs
				// validate, whose checkInterval turns a plain "5" into "5m".
				oldValue = getPolicy().getIntervalStr();
				getPolicy().setIntervalStr(newValue);
			}
			else if (fieldName.equals(APPLICATION)) {
				// Application, group and key are policy defaults shown for conditions without
				// their own value, so the visible condition tab is refreshed.
				oldValue = getPolicy().getSetApplication();
				getPolicy().setSetApplication(newValue);
				String sel = (String) m_condFolder.getSelection().getData();
				if(sel.equals(DETAILS)){
					m_conditionDetails.refreshFields(false);
				}
				else if(sel.equals(OVERVIEW)){
					reloadOverviewTable();
				}
			}
			else if (fieldName.equals(INDICATION_GROUP)) {
				oldValue = getPolicy().getSetGroup();
				getPolicy().setSetGroup(newValue);
				String sel = (String) m_condFolder.getSelection().getData();
				if(sel.equals(DETAILS)){
					m_conditionDetails.refreshFields(false);
				}
				else if(sel.equals(OVERVIEW)){
					reloadOverviewTable();
				}
			}
			else if (fieldName.equals(INDICATION_KEY)) {
				oldValue = getPolicy().getKey();
				getPolicy().setKey(newValue);
				String sel = (String) m_condFolder.getSelection().getData();
				if(sel.equals(DETAILS)){
					m_conditionDetails.refreshFields(false);
				}
				else if(sel.equals(OVERVIEW)){
					reloadOverviewTable();
				}
			}
			else if (fieldName.equals(DESCRIPTION)) {
				oldValue = getPolicy().getDescription();
				getPolicy().setDescription(newValue);
			}
			else if (fieldName.equals(MONPROG_JAVA_Name)) {
				oldValue = getJavaMonprogName();
				setJavaMonprogName(newValue);
			}
			else if (fieldName.equals(MONPROG_JAVA_CALL)) {
				oldValue = getJAVACall();
				setJAVACall(newValue);
			}
			else if (fieldName.equals(MONPROG_OPM_EXEC)) {
				oldValue = getOPMExec();
				setOPMExec(newValue);
			}
			else if(fieldName.equals("ENABLED_IF_VAR")){
				// The pattern field is enabled only while a variable name is entered.
				oldValue = getPolicy().getEnabledIfVariable();
				if(oldValue!=null && newValue.length()>0){
					m_gui.enableField(m_activateIFPattern_Field, true);
					AbstractPolicyTab.validatePattern(m_activateIFPattern_Field);
				}
				else{
					m_gui.enableField(m_activateIFPattern_Field, false);
				}
				setActivateIF();
			}
			else if(fieldName.equals(PUNCHCARD_OBJECT) || fieldName.equals(PUNCHCARD_CALCUATION)){
				// An empty object or calculation is flagged. Otherwise entries 4 and 5 are
				// rewritten, which happens only once all three punchcard parts are filled.
				try {
					if(newValue.equals("")){
						field.setBackground(BMUI.color_critical);
					}
					else{
						field.setBackground(BMUI.defaultBackground);
						setOPMPunchCardOjcCalc();
					}
					// With oldValue null, any non-empty text marks the tab dirty in the check
					// below.
					oldValue = null;
				}
				catch (Throwable temp) {
				}
			}
			else if(fieldName.equals("SNMP_ENCR")){
				// An empty password field shows plain text; once text is present it is masked.
				if(newValue.isEmpty()){
					field.setEchoChar('\0');
				}
				else{
					field.setEchoChar('*');
				}
			}
			else if(fieldName.equals("SNMP_PASS")){
				if(newValue.isEmpty()){
					field.setEchoChar('\0');
				}
				else{
					field.setEchoChar('*');
				}
			}
			// Old and new are compared with line breaks removed, so "a\r\nb" and "a\nb" count as
			// equal. While m_init is set, nothing is marked.
			if (!m_init && !(oldValue == null ? "" : oldValue).replaceAll("\r*\n", "").equals((newValue==null? "" : newValue).replaceAll("\r*\n", ""))) {
				setDirty(true);
			}
		}
	}

    /**
     * Checks the text of the name field and colours it; newName is only compared with the
     * unsubmitted placeholder name. The tab is marked dirty whatever the result.
     */
    public void validatePolicyName(String newName) {
        NameValidatorPolicyName validation = new NameValidatorPolicyName();
        String validatorError = validation.isValid(m_policyName_Field.getText().trim());
        m_isPolicyNameValid = validatorError == null;
        if(m_isPolicyNameValid){
        	m_policyName_Field.setBackground(BMUI.defaultBackground);
        }
        else if(newName.equals(getPolicyNameUnsubmitted())){
        	m_isPolicyNameValid = true;
        	m_policyName_Field.setBackground(BMUI.defaultBackground);
        }
        else{
        	m_policyName_Field.setBackground(BMUI.color_critical);
        }
        m_policyName_Field.setToolTipText(validatorError);
        setDirty(true);
    }

    /**
     * Writes the punchcard object and "operator calculation" into entries 4 and 5 once all three
     * parts are non-empty; otherwise nothing changes.
     */
    public void setOPMPunchCardOjcCalc() {
        String obj_regex = m_monprogOPMPunchCard_object_field.getText().trim();
        String operator = m_monprogOPMPunchCard_operator_combo.getText();
        String calc = m_monprogOPMPunchCard_calculation_field.getText().trim();
        if(obj_regex.equals("") || operator.equals("") || calc.equals("")){
        	// do nothing
        }
        else{
            String params[] = getMonprogValues();
            // A shorter monprog is padded to six entries first.
            int maxIndex = 6;
            if(params.length < maxIndex){
            	String tmp[] = new String[maxIndex];
            	for(int i=0; i<params.length; i++){
            		tmp[i] = params[i];
            	}
            	params = tmp;
            }
        	try{
		        params[4] = obj_regex;
		        // Example: object "cpu.*", operator "=" and calculation "a+b" give entry 5 "=
		        // a+b". getOPMPunchcardObjectCalculation reads that back as "=" and "a+b".
		        params[5] = operator + " " + calc;
        	}
            catch (Exception e) {
			}
        	setPolicyMonProg(params);
        }
    }
	/**
	 * Validates the interval in the given field and stores it in the policy when valid.
	 */
	public void checkInterval(Text field) {
		// Accepts a positive whole number as minutes, or any text that Interval.checkInterval
		// accepts, and stores a valid value in the policy.
		String interval = field.getText().trim();
		boolean isValid = false;
		try {
			// "5" becomes "5m"; "0" and negative numbers fall through to the second check.
			int i = Integer.parseInt(interval);
			if (i > 0) {
				interval += "m";
				isValid = true;
			}
		} catch (NumberFormatException nfe) {
		}
		try {
			// Text that is not a plain positive number must pass Interval.checkInterval. The
			// second form is allowed only for text starting with "sec:", ignoring case, and
			// exceptions count as invalid.
			if (!isValid && (Interval.checkInterval(interval, 60) || 
					      (Interval.checkInterval(interval, 0) && interval.toLowerCase().startsWith("sec:"))) )
				isValid = true;
		} catch (Throwable temp) {
		}
		// This flag drives Save through validate, and the interval repair in save and save_batch.
		m_isIntervalValid = isValid;
		if (isValid)
		{
			getPolicy().setIntervalStr(interval);
			field.setBackground(BMUI.defaultBackground);
		} else {
			field.setBackground(BMUI.color_light_red);
		}
	}
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Dispatches selections from buttons, combos and the condition folder on the data string of
	 * the source widget.
	 */
	public void widgetSelected(SelectionEvent e) {
		final Object obj = e.getSource();
		String name = "";
		if (obj instanceof Button) {
			Button b = (Button) obj;
			name = (String) b.getData();
			// Saves without closing the tab.
			if (name.equals(BUTTON_SAVE)) {
				save(false);
			} else if (name.equalsIgnoreCase(BUTTON_UNDO)) {
				// Undo clears dirty first, then reopens the tab through PolicyView, passing the
				// current condition tab.
				setDirty(false);
				PolicyView.reOpenTab(getText(), getText(), BMUI.type_mon, (String) getData(TREE_PATH), m_selectedCondTab);
			} else if (name.equalsIgnoreCase(BUTTON_UP)) {
				// The condition move buttons go through MoveConditionAction, so the same enable
				// rules as in the menu apply.
				MoveConditionAction move = new MoveConditionAction(MOVE_UP, m_condList, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_DOWN)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_DOWN, m_condList, isReadOnly());
				move.run();
			} else if (name.equalsIgnoreCase(BUTTON_TOP)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_TOP, m_condList, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_BOTTOM)) {
				MoveConditionAction move = new MoveConditionAction(MOVE_BOTTOM, m_condList, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_ADD)) {
				// Add and delete call the list provider directly and mark the tab dirty.
				m_condList.addCondition(null);
				setDirty(true);
			} else if (name.equals(BUTTON_COPY)) {
				DuplicateConditionAction dupAction = new DuplicateConditionAction(isReadOnly());
				dupAction.run();
			} else if (name.equals(BUTTON_DELETE)) {
				m_condList.deleteCondition();
				setDirty(true);
			} else if (name.equals("POLICY_VERSIONS_ACTION")) {
				// Version compare: the current editor state is stored in a temporary file next to
				// the policy file, the chosen version is fetched from the server, and both are
				// opened in a compare tab.
				String dir = Repository.getUserPoliciesDirectory();
				String file = dir + getPolicy().getName() + BMUI.file_extension_mon;
				File tmpPolicy = new File(file + BMUI.file_extension_tmp);
				PolicyFactory pf = new PolicyFactory();
				pf.storePolicy(getPolicy(), tmpPolicy);
				// The entry selected in the version drop-down.
				String version = m_policyVersion_FieldDD.getItem(m_policyVersion_FieldDD.getSelectionIndex());
				String ext = null;
				// The newest version is fetched by the plain type extension, others by appending
				// "." and the version, so version "3" gives type plus xml extension plus ".3".
				if (version.equals(NEWER_VERSION_AVAILABLE)) {
					ext = BMUI.type_mon + BMUI.file_extension_xml;
				} else {
					ext = BMUI.type_mon + BMUI.file_extension_xml + "." + version;
				}
				File fileP = Repository.getInstance().fetchFile(getPolicy().getName(), ext);
				if (fileP == null) {
					new ShowMessageBox("Fetching file Error",
							"Failed getting policy version from the server: " + getPolicy().getName(), 1);
					return;
				}
				Policy verP = null;
				// The fetched file is parsed and rewritten; failures are swallowed, and the file
				// is compared as fetched.
				try {
					verP = pf.initPolicy(fileP);
					pf.storePolicy(verP, fileP);
				} catch (Throwable e1) {
				}
				PolicyCompareTab compare = new PolicyCompareTab(getPolicy(), m_policyFolder.getShell(), tmpPolicy,
						fileP, getPolicy().getName(), getPolicy().getVersion(), version, isReadOnly());
				try {
					compare.open();
				} catch (RuntimeException e1) {
				}
			} else if (name.equals("RESET_YES")) {
				// The tab becomes dirty only if the flag actually changes.
				if (getPolicy().isReset() == false) {
					setDirty(true);
				}
				getPolicy().setReset(true);
				// Turning reset on makes the condition's reset value and ignore-reset choice
				// editable.
				m_gui.enableField(m_conditionDetails.m_condReset_Field, true);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_NoButton, true);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_YesButton, true);
				// The selected condition takes the reset field value; a value that does not parse
				// falls back to its threshold.
				if (this.m_selectedCond != null) {
					try {
						this.m_selectedCond.setReset(Double
								.valueOf(m_conditionDetails.m_condReset_Field.getText().trim()).doubleValue());
					} catch (NumberFormatException e1) {
						this.m_selectedCond.setReset(this.m_selectedCond.getThreshold());
					}
					if (m_conditionDetails.m_condIgnoreReset_YesButton.getSelection()) {
						this.m_selectedCond.setIgnoreReset(true);
					} else {
						this.m_selectedCond.setIgnoreReset(false);
					}
				}
				m_overview_tv.refresh();
			} else if (name.equals("RESET_NO")) {
				// Turning reset off disables the fields, copies the threshold text into the reset
				// field, and sets the selected condition's reset to its threshold with
				// ignore-reset off.
				if (getPolicy().isReset() == true) {
					setDirty(true);
				}
				getPolicy().setReset(false);
				m_gui.enableField(m_conditionDetails.m_condReset_Field, false);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_NoButton, false);
				m_gui.enableField(m_conditionDetails.m_condIgnoreReset_YesButton, false);
				m_conditionDetails.m_condReset_Field.setText(m_conditionDetails.m_condThreshold_Field.getText()
						.trim());
				if (this.m_selectedCond != null) {
					this.m_selectedCond.setReset(this.m_selectedCond.getThreshold());
					this.m_selectedCond.setIgnoreReset(false);
				}
			} else if (name.equals(BUTTON_EDIT_OPM_Object)) {
				// The OPM table buttons run the same actions as the context menu, so the same
				// enable rules apply.
				EditOPMMonitorAction editAction = new EditOPMMonitorAction(isReadOnly());
				editAction.run();
			} else if (name.equals(BUTTON_ADD_OPM_Object)) {
				AddOPMMonitorAction addAction = new AddOPMMonitorAction(isReadOnly());
				addAction.run();
			} else if (name.equals(BUTTON_DELETE_OPM_Object)) {
				DeleteOPMMonitorAction deleteAction = new DeleteOPMMonitorAction(isReadOnly());
				deleteAction.run();
			} else if (name.equals(BUTTON_TOP_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_TOP, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_UP_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_UP, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_DOWN_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_DOWN, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_BOTTOM_OPM_Object)) {
				MoveOPMMonitorAction move = new MoveOPMMonitorAction(MOVE_BOTTOM, isReadOnly());
				move.run();
			} else if (name.equals(BUTTON_SCHEDULER)) {
				// Scheduler dialog; return code 0 stores the deactivation times and marks the tab
				// dirty.
				PolicySchedulerDialog dialog = new PolicySchedulerDialog(Display.getCurrent().getActiveShell(),
						getPolicy(), isReadOnly());
				dialog.setBlockOnOpen(true);
				dialog.open();
				if (dialog.getReturnCode() == 0) {
					setDirty(true);
					getPolicy().setDeactivationTimes(dialog.m_deactivation_str);
				}
			} else if (name.equals(BUTTON_OPEN_MONITOR_CALL)) {
				// For EXEC and JAVA the call text is edited in a larger dialog. Setting the field
				// text fires modifyText, which stores it.
				if (this.m_callTypeInCombo.equals(MonprogTableProvider.EXEC) && m_monParameters_Field != null) {
					ShowMultilineDialog dialog = new ShowMultilineDialog(
							Display.getCurrent().getActiveShell(),
							"  Monitor Call", null, m_monParameters_Field.getText(), BMUI.text_save,
							BMUI.text_cancel);
					int value = dialog.open();

					if (value == 0) {
						m_monParameters_Field.setText(dialog.getResult());
					}
				} else if (this.m_callTypeInCombo.equals(MonprogTableProvider.JAVA) && m_monprogJAVACall_Field != null) {
					ShowMultilineDialog dialog = new ShowMultilineDialog(
							Display.getCurrent().getActiveShell(),
							getPolicy().getName() + ":  Monitor Call", null, m_monprogJAVACall_Field.getText(),
							BMUI.text_save, BMUI.text_cancel);
					int value = dialog.open();
					// The JAVA field may have been disposed while the dialog was open.
					if (value == 0 && !m_monprogJAVACall_Field.isDisposed()) {
						m_monprogJAVACall_Field.setText(dialog.getResult());
					}
				}
			} else if (name.equals("SNMP_NOTABLE")) {
				// The checkbox only switches the table here; the flag itself is written by the
				// next validate.
				this.refreshMonProgTable4SNMP(b.getSelection());
				setDirty(true);
			} else if ("PERFACTIVE".equals(name)) {
				// The performance flag is stored at once.
				getPolicy().setPerfActive(b.getSelection());
				setDirty(true);
			}
			// After any button, the condition buttons and the overview are brought up to date.
			m_condList.checkButtonStatus();
			if (!m_overviewTable.isDisposed())
				m_overview_tv.refresh();
		} else if (obj instanceof CCombo) {
			CCombo combo = (CCombo) obj;
			name = (String) combo.getData();
			// OPM type change, ignored when unchanged. The type is stored before
			// refreshMonprogSection, because disposeElements decides by the stored type.
			if (name.equals(MONPROG_OPM_TYPE)) {
				String type = combo.getText();
				if (type.equals(getOPMType()))
					return;
				setOPMType(type);
				refreshMonprogSection(MONPROG_OPM_TYPE);
				if (m_init == false) {
					setDirty(true);
				}
			} else if (name.equals(CALLTYPE)) {
				// Call type change. JAVA, OPM and SNMP are all stored as call type JAVA; EXTERNAL
				// gets a fixed "5m" interval and a disabled interval field; any other type is
				// stored as chosen.
				String type = combo.getText().toUpperCase();
				if (type.equals(this.m_callTypeInCombo))
					return;
				// A null stored call type is replaced by an empty string.
				if (getPolicy().getCallType() == null) {
					getPolicy().setCallType("");
				}
				this.m_callTypeInCombo = type;
				if (type.equals(MonprogTableProvider.JAVA) || type.equals(MonprogTableProvider.OPM)
						|| type.equals(MonprogTableProvider.SNMP)) {
					getPolicy().setCallType(MonprogTableProvider.JAVA);
					m_gui.enableField(m_interval_Field, true);
				} else if (type.equals(MonprogTableProvider.EXTERNAL)) {
					getPolicy().setCallType(type);
					m_gui.enableField(m_interval_Field, false);
					getPolicy().setIntervalStr("5m");
				} else {
					getPolicy().setCallType(type);
					m_gui.enableField(m_interval_Field, true);
				}
				// The monitor program area is rebuilt for the new type.
				refreshMonprogSection(CALLTYPE);
				if (m_init == false) {
					setDirty(true);
				}
			} else if (name.equals(THRESHOLD_TYPE)) {
				// A threshold type change refreshes the details, whose reset rules depend on it.
				String type = combo.getText().toUpperCase();
				if (getPolicy().getType().equals(type) == false) {
					getPolicy().setType(type);
					if (m_init == false) {
						setDirty(true);
						m_conditionDetails.refreshFields(true);
					}
				}
			} else if (name.equals(PUNCHCARD_OPERATOR_COMBO)) {
				// An operator change rewrites the punchcard entries when the operator is
				// non-empty, and otherwise flags the combo.
				String operator = combo.getText().trim();
				if (operator.trim().equals("")) {
					this.m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_critical);
				} else {
					setOPMPunchCardOjcCalc();
					this.m_monprogOPMPunchCard_operator_combo.setBackground(BMUI.color_white);
				}
				setDirty(true);
			} else if (name.equals("SNMP_VER")) {
				// Version 3 enables its widgets; the priv password is enabled only when a priv
				// type is chosen.
				String version = combo.getText();
				if (version.equals("3")) {
					m_gui.enableField(this.m_monprogSNMP_authType_combo, true);
					m_gui.enableField(this.m_monprogSNMP_authPass_field, true);
					m_gui.enableField(this.m_monprogSNMP_privType_combo, true);
					if (this.m_monprogSNMP_privType_combo.getText().trim().equals("")) {
						m_gui.enableField(this.m_monprogSNMP_privPass_field, false);
					} else {
						m_gui.enableField(this.m_monprogSNMP_privPass_field, true);
					}
					m_gui.enableField(this.m_monprogSNMP_user_field, true);
					m_gui.enableField(this.m_monprogSNMP_community_field, false);
				} else {
					m_gui.enableField(this.m_monprogSNMP_authType_combo, false);
					m_gui.enableField(this.m_monprogSNMP_authPass_field, false);
					m_gui.enableField(this.m_monprogSNMP_privPass_field, false);
					m_gui.enableField(this.m_monprogSNMP_privType_combo, false);
					m_gui.enableField(this.m_monprogSNMP_user_field, false);
					m_gui.enableField(this.m_monprogSNMP_community_field, true);
				}
				setDirty(true);
			} else if (name.equals("SNMP_AUTHTYPE")) {
				setDirty(true);
			} else if (name.equals("SNMP_PASSTYPE")) {
				// The priv password applies only when a priv type is chosen.
				String privType = combo.getText();
				if (privType.equals("")) {
					m_gui.enableField(this.m_monprogSNMP_privPass_field, false);
				} else {
					m_gui.enableField(this.m_monprogSNMP_privPass_field, true);
				}
				setDirty(true);
			}
		} else if (obj instanceof CTabFolder) {
			// Condition tab switch. The details refresh their fields and take over a dirty flag
			// set by overview edits; the overview clears that flag and reloads.
			CTabFolder folder = (CTabFolder) obj;
			CTabItem cTabItem = folder.getSelection();
			name = (String) cTabItem.getData();
			if (name.equals(DETAILS)) {
				this.m_selectedCondTab = DETAILS;
				m_conditionDetails.refreshFields(false);
				// Overview cell edits set m_condManager's dirty flag, and it is carried over to
				// the tab here.
				if (m_condManager.isDirty())
					setDirty(true);
				resizeScrollable();
			} else if (name.equals(OVERVIEW)) {
				this.m_selectedCondTab = OVERVIEW;
				m_condManager.setDirty(false);
				reloadOverviewTable();
				resizeScrollable();
			}
		}
	}

	/**
	 * Runs when the tab item is disposed. It saves and closes a dirty policy, removes the tab from
	 * the view's list, and for a new policy removes its tree node and unsubmitted entry. Then it
	 * disposes the control and the tab, swallowing errors.
	 */
	public void widgetDisposed(DisposeEvent e) {
		CTabItem cti = (CTabItem) e.getSource();
		if (cti != null && !cti.isDisposed()) {
			String name = (String) cti.getData("POLICY_NAME");
			// The dirty state is read from the item's data under DIRTY_STATUS.
			if (((Boolean) cti.getData(DIRTY_STATUS)).booleanValue()) {
				save(true);
			}
			this.m_pView.getTabList().remove(name);
			// A new policy that was never submitted leaves a tree node behind, which is removed
			// here.
			if (isNew()) {
				try {
					String path = (String) cti.getData(TREE_PATH);
					GroupTreeObject root = (GroupTreeObject) this.m_treeViewer.getInput();
					GroupTreeObject parent = root.searchPath(path, BMUI.type_folder);
					GroupTreeObjectLast removedEl = (GroupTreeObjectLast) parent.getChild(name, BMUI.type_mon);
					parent.removeElement(removedEl);
					PolicyManager.getInstance().removeUnsubmitted(this.m_pNameUnsubmitted_orig,
							BMUI.type_mon);
					// Expanded nodes are recorded before the tree refresh and expanded again after
					// it.
					Object[] expanded = this.m_treeViewer.getExpandedElements();
					this.m_treeViewer.refresh();
					for (int index = 0; index < expanded.length; index++) {
						this.m_treeViewer.setExpandedState(expanded[index], true);
					}
				} catch (Throwable e1) {
				}
			}
		}
		// Each dispose is wrapped, so a failure in the first still lets the second run.
		try {
			getControl().dispose();
		} catch (Throwable e1) {
		}
		try {
			dispose();
		} catch (Throwable e1) {
		}
	}

	// Returns the index of the column under the given x position, or -1 if none.
	public int getColumnIndex(Table t, int position) {
		// Finds the column at horizontal position x by adding up column widths; boundaries are
		// inclusive and the first match wins. With widths 20, 150 and 28: x 10 gives 0, x 100
		// gives 1, x 170 gives 1, and x 500 gives -1.
		int colIndex = -1;
		int start = 0;
		int end = 0;
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		TableColumn[] colList = t.getColumns();
		for (int index = 0; index < t.getColumnCount(); index++) {
			m.put(Integer.valueOf(index), Integer.valueOf(colList[index].getWidth()));
		}
		for (int index = 0; index < m.size(); index++) {
			if (index > 0) {
				start += Integer.valueOf(m.get(Integer.valueOf(index - 1)).toString()).intValue();
			}
			end = start + Integer.valueOf(m.get(Integer.valueOf(index)).toString()).intValue();
			if ((position >= start) && (position <= end)) {
				colIndex = index;
				break;
			}
		}
		return colIndex;
	}

	/**
	 * Host choices: an empty entry, a fixed server entry, then one "host|id" per known agent. Two
	 * agents give four entries.
	 */
	public String[] getHostList() {
		Collection<AgentCard> agents = Repository.getInstance().getAgentCards();
		String[] hostList = new String[agents.size() + 2];
		hostList[0] = "";
		hostList[1] = "BOOM_SERVER";
		Iterator<AgentCard> it = agents.iterator();
		int i = 2;
		while (it.hasNext()) {
			AgentCard agentCard = it.next();
			hostList[i] = agentCard.getAgentHost() + "|" + agentCard.getAgentID();
			i++;
		}
		return hostList;
	}

	/**
	 * Returns "host|id" for the agent whose ID equals the condition's node, and otherwise the
	 * stored node unchanged.
	 */
	public String getSelectedHost(Condition condition) {
		Collection<AgentCard> agents = Repository.getInstance().getAgentCards();
		String selected = condition.getAutoAction_Node();
		Iterator<AgentCard> it = agents.iterator();
		while (it.hasNext()) {
			AgentCard agentCard = it.next();
			if (condition.getAutoAction_Node().equals(agentCard.getAgentID())) {
				selected = agentCard.getAgentHost() + "|" + agentCard.getAgentID();
				break;
			}
		}
		return selected;
	}

	public void addListenersToTable() {
		// A left mouse button press on the overview table toggles checkbox cells in the cursor's
		// column.
		this.m_overviewTable.addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
				if (m_cursor == null || MonitorPolicyTab.this.m_condManager == null)
					return;
				if (e.button == 1) {
					TableItem[] selection = m_overviewTable.getSelection();
					// Uses the selected row, or the row at the click height when nothing is
					// selected; the probe at x 5 lies inside the 20-pixel first column.
					TableItem item = selection.length > 0 ? selection[0] : null;
					if (item == null) {
						item = m_overviewTable.getItem(new Point(5, e.y));
					}
					if (item == null)
						return;
					int column = m_cursor.getColumn();
					if (MonitorPolicyTab.this.m_condManager.hasCheckbox(BMUI.type_mon, column)) {
						MonitorPolicyTab.this.m_condManager.changeTableCheckboxSelection(m_cursor, column, item);
					}
				}
			}

			public void mouseUp(MouseEvent e) {
			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}
    

	/** Create all listeners necessary to deal with the table cursor. */
	public void addListenersToCursor()
	{   
		// MouseListener for setting checkboxes
		m_cursor.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {}
			// A left click on the cursor toggles a checkbox cell.
			public void mouseDown(MouseEvent e) {
				if (e.button == 1) {
					// user clicked on a checkbox
					if (m_cursor == null) { return; } 
					int column = m_cursor.getColumn();
					TableItem item = m_cursor.getRow();
					if (item == null) { return; }
					if (m_condManager.hasCheckbox(BMUI.type_mon, column)) {
						m_condManager.changeTableCheckboxSelection(
								m_cursor, column, item);
					}
				}
			}
			public void mouseUp(MouseEvent e) {}
		});
		
		// SelectionListener for moving from one cell to another
		m_cursor.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {}
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Moving the cursor: in the type column and checkbox columns the cursor is kept on
				// the selected table row; in other columns the row is selected and an editor is
				// opened.
				if ((m_cursor == null) || (m_condManager == null)) { return; }
				int column = m_cursor.getColumn();
				TableItem cRow = m_cursor.getRow();
				int tRowIndex = m_overviewTable.getSelectionIndex();
				// Without a selected table row nothing happens.
				TableItem tRow = (tRowIndex < 0) ? null : m_overviewTable.getItem(tRowIndex);
				if (tRow == null) { return; }
				
				if ((column == 0) || (m_condManager.hasCheckbox(BMUI.type_mon, column))) {
					// move selection to the currently selected row
					if (!(cRow.equals(tRow))){
						m_cursor.setSelection(tRow, column);
					}
				} else {
					// make value editable
					m_overviewTable.setSelection(new TableItem[] { cRow });
					// makeCellEditable places a Text or CCombo editor in the cell.
					m_condManager.makeCellEditable(
							m_cursor, m_editor, cRow, tRowIndex, column);
				}
			}
		});
		
		
		m_cursor.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				// Tab and Shift+Tab move to the next or previous cell, and doit is cleared only
				// when the move happened, so at the row's edge focus leaves the table. Enter
				// toggles checkboxes, and the arrow keys move to the same column in the
				// neighbouring row.
				if ((m_cursor == null) || (m_condManager == null)) { return; }
				TableItem row = m_cursor.getRow();
				int currColumn = m_cursor.getColumn();
				
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					// first, try to move to next cell in row
					boolean moved = m_condManager.moveToNextCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }					
				} else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					// first, try to move to previous cell in row
					boolean moved = m_condManager.moveToPreviousCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }					
				} else if (e.character == SWT.CR) {
					// ENTER key was pressed
					// first, determine whether we clicked on a checkbox
					if (m_condManager.hasCheckbox(
							BMUI.type_mon, currColumn)) {
						// toggle checkbox state
						m_condManager.changeTableCheckboxSelection(
								m_cursor, currColumn, row);
					}
				} else if ((e.keyCode == SWT.ARROW_DOWN)
						|| (e.keyCode == SWT.ARROW_UP)) {
					// move to the same column in the next or previous row
					int nextRowIndex = -1;
					if (e.keyCode == SWT.ARROW_DOWN) {
						nextRowIndex = m_condManager.getNextRow();
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextRowIndex = m_condManager.getPreviousRow();
					}
					// -1 means there is no row in that direction.
					if (nextRowIndex != -1) {
						m_condManager.moveToCell(m_cursor, nextRowIndex, currColumn);
						e.doit = false;
					}
				}
			}
		});
		
		// Key press listener
		m_cursor.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			// Ctrl+C and Ctrl+V in the Text column copy or paste the cell text; other columns and
			// modifiers are ignored.
			public void keyReleased(KeyEvent e) {	
				if (m_cursor == null) { return; }
				int colIndex = m_cursor.getColumn();
				TableItem row = m_cursor.getRow();
				if ((colIndex == COL_INDEX_TEXT) &&
					(e.stateMask == SWT.CTRL)) {
					// CTRL+C or CTRL+V had been pressed in the TEXT column
					if (e.keyCode == 99) {
						// CTRL+C was pressed - copy to clipboard
						DNDCopyTextAction copyAction =
							new DNDCopyTextAction(
									row.getText(colIndex),
									isReadOnly());
						copyAction.run();
						
					} else if (e.keyCode == 118) {
						// CTRL+V was pressed - paste from clipboard
						// clear text field, first
						row.setText(colIndex, "");
						// paste clipboard contents
						DNDPasteTextAction pasteAction =
							new DNDPasteTextAction(
									row, colIndex, isReadOnly());
						// Paste clears the cell first and updates the condition only when the
						// clipboard text is accepted.
						pasteAction.run();
					}
				}
			}
		});
	}
	
	
	/** Add event listeners to the combo cell editor. */
	public void addListenersToCellCombo() 
	{	
		// FocusLostEvent makes sure we update the list values
		// when the user does not have a chance to press enter:
		m_tableCellCombo.addFocusListener(new FocusAdapter() {
			// Commits the combo value when focus leaves it, then disposes the editor.
			@Override
			public void focusLost(FocusEvent e) {
				if ((m_tableCellCombo == null) ||
						(m_tableCellCombo.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) { return; }
				
				int column = m_cursor.getColumn();
				TableItem row = m_cursor.getRow();
				Condition condition = (Condition)row.getData();
				
				// update condition object
				boolean modified = m_condManager.updateCondition(
						condition, column, m_tableCellCombo.getText(),
						m_tableCellCombo, row);
				// Only an accepted value is shown and marks both dirty flags.
				if (modified == true) { 
					row.setText(column, m_tableCellCombo.getText());
					m_condManager.setDirty(true); 
					setDirty(true); 
				}
				m_tableCellCombo.dispose();
			}
		 });
		
		// TraverseEvent allows us to switch from one cell to another:
		m_tableCellCombo.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Commits the value, then navigates like the cursor's traverse listener: Tab and
				// Shift+Tab to the next or previous cell, Enter and Down to the next row, Up to
				// the previous row.
				if ((m_tableCellCombo == null) ||
						(m_tableCellCombo.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) {
					return;
				}
				
				// read the current cell state and the edited value
				int column = m_cursor.getColumn();
				TableItem row = m_cursor.getRow();
				Condition condition = (Condition)row.getData();
				String newValue = m_tableCellCombo.getText();
				
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					// update condition object
					boolean modified = m_condManager.updateCondition(
							condition, column, newValue, m_tableCellCombo, row);
					if (modified == true) { 
						row.setText(column, m_tableCellCombo.getText());
						m_condManager.setDirty(true); 
						setDirty(true); 
					}
					m_tableCellCombo.dispose();
					
					// now move selection to next cell
					boolean moved = m_condManager.moveToNextCell(
							m_cursor, m_editor, column);
					// prevent default action if we moved to the next column
					if (moved == true) { e.doit = false; }
					m_tableCellCombo.dispose();
					
				} else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					// update condition object
					boolean modified = m_condManager.updateCondition(
							condition, column, newValue, m_tableCellCombo, row);
					if (modified == true) {
						row.setText(column, m_tableCellCombo.getText());
						m_condManager.setDirty(true); 
						setDirty(true); 
					}
					m_tableCellCombo.dispose();
					
					// now move selection to previous cell
					boolean moved = m_condManager.moveToPreviousCell(
							m_cursor, m_editor, column);
					// prevent default action if we moved to the previous column
					if (moved == true) { e.doit = false; }
					m_tableCellCombo.dispose();
					
				// handle ENTER key, and UP/DOWN arrow keys:
				} else if ((e.character == SWT.CR)
					|| (e.keyCode == SWT.ARROW_DOWN)
					|| (e.keyCode == SWT.ARROW_UP)) {
					// get index in m_overviewTable of the row to move to
					int nextRowIndex = -1;
					if ((e.keyCode == SWT.ARROW_DOWN)
					|| (e.character == SWT.CR)) {
						nextRowIndex = m_condManager.getNextRow();
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextRowIndex = m_condManager.getPreviousRow();
					}
					// At the first or last row nothing is committed, and the editor stays open.
					if (nextRowIndex != -1) {
						// update condition object
						boolean modified = m_condManager.updateCondition(
								condition, column, newValue, m_tableCellCombo, row);
						if (modified == true) { 
							row.setText(column, m_tableCellCombo.getText());
							m_condManager.setDirty(true); 
							setDirty(true);
						}
						m_tableCellCombo.dispose();
						
						// move selection to next cell
						TableItem nextRow = m_condManager.moveToCell(
								m_cursor, nextRowIndex, column);
						// make cell editable
						m_condManager.makeCellEditable(
								m_cursor, m_editor, nextRow, nextRowIndex, column);
					}
				}
			}
		 });
	}
	
	
	/** Add event listeners to the text cell editor. */
	public void addListenersToCellText() 
	{	
		// FocusLostEvent makes sure we update the list values
		// when the user does not have a chance to press enter:
		m_tableCellText.addFocusListener(new FocusAdapter() {
			// focusGained does nothing.
			@Override
			public void focusGained(FocusEvent e) {}

			@Override
			public void focusLost(FocusEvent e) {
				// On focus loss the cell display is updated from the editor text and the editor is
				// disposed; the modify listener has already updated the condition itself.
				if ((m_tableCellText == null) ||
						(m_tableCellText.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) { return; }
				
				int column = m_cursor.getColumn();
				// The type column and checkbox columns have no text editor.
				if ((column == 0) ||
					(m_condManager.hasCheckbox(BMUI.type_mon, column))) { return; 
				}
				// first, stop editing and write text field content back
				TableItem row = m_cursor.getRow();
				Condition condition = (Condition)row.getData();
				String newValue = m_tableCellText.getText().trim();

				// The reset cell keeps the colour the modify listener gave the editor.
				if (column ==  COL_INDEX_RESET) { 
					row.setText(column, newValue);
					row.setBackground(column, m_tableCellText.getBackground());
				} else if (column == COL_INDEX_MSGKEY) {
					// Override columns (key, set application, set group) first drop their click
					// registration. A condition with its own value shows it in black; one without
					// shows the policy default in grey.
					m_registerMouseClick.remove(column + "_" + condition.getConditionId());
					if (condition.getKey() != null && !condition.getKey().equals("")) {
						row.setText(column, newValue);
						row.setForeground(column,BMUI.color_black);
					} else {
						condition.setKey("");
						row.setText(column, getPolicy().getKey());
						row.setForeground(column,BMUI.color_darkGrey2);
					}
				} else if (column == COL_INDEX_SET_APPLICATION) {
					m_registerMouseClick.remove(column + "_" + condition.getConditionId());
					if (condition.getSetApplication() != null && !condition.getSetApplication().equals("")) {
						row.setText(column, newValue);
						row.setForeground(column,BMUI.color_black);
					} else {
						condition.setSetApplication("");
						row.setText(column, getPolicy().getSetApplication());
						row.setForeground(column,BMUI.color_darkGrey2);
					}
				} else if (column == COL_INDEX_SET_GROUP) {
					m_registerMouseClick.remove(column + "_" + condition.getConditionId());
					if (condition.getSetGroup() != null && !condition.getSetGroup().equals("")) {
						row.setText(column, newValue);
						row.setForeground(column,BMUI.color_black);
					} else {
						condition.setSetGroup("");
						row.setText(column, getPolicy().getSetGroup());
						row.setForeground(column,BMUI.color_darkGrey2);
					}
				} else if (column ==  COL_INDEX_SEVERITY) {
					// The severity text is parsed to a number, stored, and shown under its
					// canonical name; column 1 is coloured with the severity colour.
					int severity = Severity.getSeverity(newValue);
					condition.setSetSeverity(severity);
					row.setText(column, Severity.getSeverity(severity));
					row.setBackground(1, BMUI.getColor(severity));
				} else { row.setText(column, newValue); }
				m_tableCellText.dispose();
			}
		});
		
		// Mouse click selects all text
		m_tableCellText.addMouseListener((new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {}
			public void mouseDown(MouseEvent e) {}
			// The first click into an empty override cell selects the shown default once, so
			// typing replaces it; the registration is removed when the cell is left. In other
			// columns every click selects all text.
			public void mouseUp(MouseEvent e) {
				if ((m_cursor == null) ||
					(m_tableCellText == null) || (m_tableCellText.isDisposed())) { 
					return;
				} 
				
				int column = m_cursor.getColumn();
				if (column == COL_INDEX_MSGKEY) {
					TableItem row = m_cursor.getRow();
					Condition condition = (Condition)row.getData();
					if (condition.getKey() == null || condition.getKey().equals("")) {
						condition.setKey("");
						String id = column + "_" + condition.getConditionId();
						if (!m_registerMouseClick.contains(id)) {
							m_registerMouseClick.add(id);
							m_tableCellText.selectAll();	
						}
					}
				} else if (column == COL_INDEX_SET_APPLICATION) {
					TableItem row = m_cursor.getRow();
					Condition condition = (Condition)row.getData();
					if (condition.getSetApplication() == null || condition.getSetApplication().equals("")) {
						condition.setSetApplication("");
						String id = column + "_" + condition.getConditionId();
						if (!m_registerMouseClick.contains(id)) {
							m_registerMouseClick.add(id);
							m_tableCellText.selectAll();	
						}
					}
				} else if (column == COL_INDEX_SET_GROUP) {
					TableItem row = m_cursor.getRow();
					Condition condition = (Condition)row.getData();
					if (condition.getSetGroup() == null || condition.getSetGroup().equals("")) {
						condition.setSetGroup("");
						String id = column + "_" + condition.getConditionId();
						if (!m_registerMouseClick.contains(id)) {
							m_registerMouseClick.add(id);
							m_tableCellText.selectAll();	
						}
					}
				} else {
					m_tableCellText.selectAll();
				}
			}
		}));
		
		// TextEvent makes sure we update the list values
		// whenever the user changes the text content:
		m_tableCellText.addModifyListener(new ModifyListener() {
			// Every keystroke is applied to the condition through updateCondition, and an accepted
			// change marks both dirty flags.
			@Override
			public void modifyText(ModifyEvent e) {
				if ((m_tableCellText == null) ||
						(m_tableCellText.isDisposed()) ||
						(m_cursor == null) ||
						(m_condManager == null)) { return; }
				
				int column = m_cursor.getColumn();
				if ((column == 0) ||
					(m_condManager.hasCheckbox(BMUI.type_mon, column))) { return; }
				
				TableItem row = m_cursor.getRow();
				Condition condition = 
					(Condition)row.getData();
				String newValue = m_tableCellText.getText().trim();
				
				// update condition object
				boolean modified = m_condManager.updateCondition(
						condition, column, newValue, m_tableCellText, row);
				if (modified == true) {
					// validate the reset value against the threshold
					if (column == COL_INDEX_RESET) {
						boolean isValid = false;
						try {
							double val = Double.parseDouble(newValue);
							// Reset validation: for types containing "MIN" the reset must be >=
							// threshold, otherwise <=. With MAXTHRESHOLD and threshold 90, typing
							// 95 marks the cell critical and 80 does not.
							if (!getPolicy().getType().contains("MIN")) {
								condition.setReset(val);
								if (val <= condition.getThreshold()) { isValid = true; }
							} else {
								condition.setReset(val);
								if (val >= condition.getThreshold()) { isValid = true; }
							}
						} catch (NumberFormatException e1) {
							// Empty text sets the reset back to the threshold, but the cell stays
							// coloured critical until valid text is typed.
							if (newValue.isEmpty()) { condition.setReset(condition.getThreshold());  }
						}
						if (isValid) {
							m_tableCellText.setBackground(BMUI.defaultBackground); 
						} else {
							m_tableCellText.setBackground(BMUI.color_critical); 
						}
					} else if (column == COL_INDEX_MSGKEY
						|| column == COL_INDEX_SET_APPLICATION
						|| column == COL_INDEX_SET_GROUP){
						// Once an override value is typed, it is shown in black instead of the
						// grey default.
						m_tableCellText.setForeground(BMUI.color_black);
					} 
					m_condManager.setDirty(true);
					setDirty(true); 
				}
			}
		});
		
		// TraverseEvent allows us to switch from one cell to another:
		m_tableCellText.addTraverseListener(new TraverseListener() {
			// Works like the combo editor's listener, but leaveCell commits the display before
			// moving, so the following focus loss finds a disposed editor and returns.
			public void keyTraversed(TraverseEvent e) {
				if ((m_cursor == null) || (m_condManager == null)) { return; }
				int currColumn = m_cursor.getColumn();
				
				if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					leaveCell();
					
					// first, try to move to next cell in row
					boolean moved = m_condManager.moveToNextCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }

				} else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					leaveCell();
					
					// try to move to previous cell in row
					boolean moved = m_condManager.moveToPreviousCell(
							m_cursor, m_editor, currColumn);
					if (moved == true) { e.doit = false; }
				
				// handle ENTER key, and UP/DOWN arrow keys:
				} else if ((e.character == SWT.CR)
						|| (e.keyCode == SWT.ARROW_DOWN)
						|| (e.keyCode == SWT.ARROW_UP)) {
					// get index in m_overviewTable of the row to move to
					int nextRowIndex = -1;
					if ((e.keyCode == SWT.ARROW_DOWN)
					|| (e.character == SWT.CR)) {
						nextRowIndex = m_condManager.getNextRow();
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextRowIndex = m_condManager.getPreviousRow();
					}
					if (nextRowIndex != -1) {
						leaveCell();
						
						// move selection to next cell
						TableItem nextRow = m_condManager.moveToCell(
								m_cursor, nextRowIndex, currColumn);
						// make cell editable
						m_condManager.makeCellEditable(
								m_cursor, m_editor, nextRow, nextRowIndex, currColumn);
					}
				}
			}
		 });
	}

	/**
	 * Writes the editor text into the current cell's display and disposes the editor; it runs
	 * before keyboard moves. The modify listener has already updated the condition value.
	 */
	public void leaveCell() {
		if (m_cursor == null || m_condManager == null)
			return;
		int column = m_cursor.getColumn();
		if (column == 0 || m_condManager.hasCheckbox(BMUI.type_mon, column))
			return;
		// Nothing to do without a live text editor.
		if (m_tableCellText==null || m_tableCellText.isDisposed())
			return;
		TableItem row = m_cursor.getRow();
		Condition condition = (Condition) row.getData();
		String newValue = m_tableCellText.getText().trim();
		if (column == COL_INDEX_RESET)
			{
			row.setText(column, newValue);
			row.setBackground(column, m_tableCellText.getBackground());
			}
		else if (column == COL_INDEX_MSGKEY)
			{
			m_registerMouseClick.remove(column + "_" + condition.getConditionId());
			if (condition.getKey()!=null && !condition.getKey().equals(""))
				{
				row.setText(column, newValue);
				row.setForeground(column, BMUI.color_black);
				}
			else 
				{
				// Without a condition key, the policy key is shown in grey.
				row.setText(column, getPolicy().getKey());
				row.setForeground(column, BMUI.color_darkGrey2);
				}
			}
		else if (column == COL_INDEX_SET_APPLICATION)
			{
			m_registerMouseClick.remove(column + "_" + condition.getConditionId());
			if (condition.getSetApplication()!=null && !condition.getSetApplication().equals(""))
				{
				row.setText(column, newValue);
				row.setForeground(column, BMUI.color_black);
				}
			else
				{
				condition.setSetApplication("");
				row.setText(column, getPolicy().getSetApplication());
				row.setForeground(column, BMUI.color_darkGrey2);
				}

			}
		else if (column == COL_INDEX_SET_GROUP)
			{
			m_registerMouseClick.remove(column + "_" + condition.getConditionId());
			if (condition.getSetGroup()!=null && !condition.getSetGroup().equals(""))
				{
				row.setText(column, newValue);
				row.setForeground(column, BMUI.color_black);
				}
			else
				{
				condition.setSetGroup("");
				row.setText(column, getPolicy().getSetGroup());
				row.setForeground(column, BMUI.color_darkGrey2);
				}
			}
		else if (column == COL_INDEX_SEVERITY)
			{
			int severity = Severity.getSeverity(newValue);
			condition.setSetSeverity(severity);
			row.setText(column, Severity.getSeverity(severity));
			row.setBackground(1, BMUI.getColor(severity));
			}
		else
			row.setText(column, newValue);
		// Disposing ends editing; the focus listener then sees a disposed editor.
		m_tableCellText.dispose();
	}
	
	public void setEditableCell(Object newEditableTableCell) {
		// A CCombo becomes the combo editor; anything else is cast to Text.
		if (newEditableTableCell instanceof CCombo)
			m_tableCellCombo = (CCombo) newEditableTableCell;
		else m_tableCellText = (Text) newEditableTableCell;
	}
	
	@Override
	public void setDirty(boolean b) { 
		// On a read-only tab setDirty changes nothing. Otherwise validate runs after the flag
		// changes, and any exception from it, for example before the condition details exist, is
		// swallowed.
		if (this.isReadOnly()) return;
		super.setDirty(b); 
		try {
		validate();
		} catch (Exception e) {}
	}
	
	public void resizeScrollable() {
		// The minimum size is the preferred size of all content, so scroll bars appear when the
		// tab is smaller. Call it after every change of content size.
		m_sc.setMinSize(m_parentComp.computeSize(-1, -1, true));
	}

	/**
	 * Builds the performance section: a checkbox for performance collection and a four-column
	 * table of mapping rows from MonPerfSubmitProvider, edited through a context menu.
	 */
	protected void createTriggerSection(Composite parent) {
		int expanded = 32;
		m_perfSubmitSection = BMUI.getFormToolkit(Display.getCurrent()).createSection(parent, expanded | 2 | 0x200);
		m_perfSubmitSection.setText("Collect as performance data ");

		m_sectionPerfSubmitComp = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_perfSubmitSection, 64);
		GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginHeight = 0;
		gdLayout.marginWidth = 0;
		gdLayout.marginBottom = 5;
		gdLayout.marginTop = 5;
		gdLayout.verticalSpacing = 0;
		m_sectionPerfSubmitComp.setLayout(gdLayout);

		// The checkbox's data key "PERFACTIVE" is handled in widgetSelected.
		m_gui.addCheckbox(m_sectionPerfSubmitComp, "PERFACTIVE", "Performance collection activated", getPolicy().isPerfActive(), this);

		m_perfMapTable = new Table(m_sectionPerfSubmitComp, 68352);
		m_perfMapTable.setHeaderVisible(true);
		m_perfMapTable.setLinesVisible(true);
		GridData gd;
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalIndent = 5;
		m_perfMapTable.setLayoutData(gd);

		String[] columnNames = new String[] { "Perf Class table", "Table column", "Interval", "Object pattern" };
		TableColumn col1 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col1.setWidth(180);
		col1.setText(columnNames[0]);

		TableColumn col2 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col2.setWidth(180);
		col2.setText(columnNames[1]);
		TableColumn col3 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col3.setWidth(180);
		col3.setText(columnNames[2]);
		TableColumn col4 = new TableColumn(m_perfMapTable, SWT.LEFT);
		col4.setWidth(250);
		col4.setText(columnNames[3]);

		m_perfMapTable_tv = new TableViewer(m_perfMapTable);
		m_perfMapTable_tv.setUseHashlookup(true);
		m_perfMapTable_tv.setColumnProperties(columnNames);
		// The provider keeps a cache of rows, and the actions write it to the policy with
		// applyCacheToPolicy after each change.
		m_perfMapProvider = new MonPerfSubmitProvider(getPolicy());
		m_perfMapTable_tv.setContentProvider(m_perfMapProvider);
		m_perfMapTable_tv.setLabelProvider(m_perfMapProvider);
		// The policy itself is the input; the provider derives the rows from it.
		m_perfMapTable_tv.setInput(getPolicy());
		addContentMenuPerfSubmitTable(m_perfMapTable_tv);
		
		m_perfSubmitSection.setClient(m_sectionPerfSubmitComp);
		m_perfSubmitSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Context menu for the performance table, rebuilt on each opening so the actions see the
	 * current selection.
	 */
	public void addContentMenuPerfSubmitTable(TableViewer tv) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tv.getControl());
		tv.getControl().setMenu(menu);
		IWorkbenchPartSite site = PolicyView.getInstance().getSite();
		site.registerContextMenu(menuMgr, tv);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new EditPerfRowAction(isReadOnly()));
					manager.add(new AddPerfRowAction(isReadOnly()));
					manager.add(new DeletePerfRowAction(isReadOnly()));
				} catch (RuntimeException rte) {
				}
			}
		});
	}
	
	/**
	 * Edits the selected mapping row in PerfMappingRowDialog; it is disabled on read-only tabs or
	 * without a selection.
	 */
	public class EditPerfRowAction extends Action {
		private int m_selIndex=-1;
		
		public EditPerfRowAction(boolean isReadOnly) {
			super("editperfrow");
			setId("editperfrow");
			setText("Edit");
			if (isReadOnly) { setEnabled(false); return; }
			m_selIndex = m_perfMapTable_tv.getTable().getSelectionIndex();
			if (m_selIndex==-1) {
				setEnabled(false);
				return;
			}
		}

		public void run() {
			if (!isEnabled())
				return;
			PerfMappingRowDialog dialog = new 
				PerfMappingRowDialog( 
						Display.getCurrent().getActiveShell(),
						m_perfMapProvider.getPerfMappingRow(m_selIndex)); 
			dialog.setBlockOnOpen(true);
			int res = dialog.open();
			if (res == Window.OK) {
				// OK replaces the row in the cache, writes the cache to the policy and keeps the
				// row selected.
				m_perfMapProvider.setRow(m_selIndex, dialog.getPerfMappingRow());
				m_perfMapProvider.applyCacheToPolicy();
				m_perfMapTable_tv.getTable().select(m_selIndex);
				m_perfMapTable_tv.getTable().setSelection(m_selIndex);
				setDirty(true);
			}
			// The viewer is refreshed whether or not the dialog was confirmed.
			m_perfMapTable_tv.refresh(true, true);
		}

	}

	/**
	 * Adds a row through the dialog opened without a row; the new row is selected at the end of
	 * the table.
	 */
	public class AddPerfRowAction extends Action {
		
		public AddPerfRowAction(boolean isReadOnly) {
			super("addperfrow");
			setId("addperfrow");
			setText("Add");
			if (isReadOnly) { setEnabled(false); return; }
		}

		public void run() {
			if (!isEnabled())
				return;
			PerfMappingRowDialog dialog = new 
				PerfMappingRowDialog( 
						Display.getCurrent().getActiveShell(),
						null); 
			dialog.setBlockOnOpen(true);
			int res = dialog.open();
			if (res == Window.OK) {
				m_perfMapProvider.addRow(dialog.getPerfMappingRow());
				m_perfMapProvider.applyCacheToPolicy();
				m_perfMapTable_tv.getTable().setSelection(m_perfMapTable_tv.getTable().getItemCount()-1);
				setDirty(true);
			}
			m_perfMapTable_tv.refresh(true, true);
		}

	}

	/**
	 * Deletes the selected row; a null result from deleteRow means nothing was removed.
	 */
	public class DeletePerfRowAction extends Action {
		private int m_selIndex=-1;

		public DeletePerfRowAction(boolean isReadOnly) {
			super("deleteperfrow");
			setId("deleteperfrow");
			setText("Delete");
			if (isReadOnly) { setEnabled(false); return; }
			m_selIndex = m_perfMapTable_tv.getTable().getSelectionIndex();
			if (m_selIndex==-1) {
				setEnabled(false);
				return;
			}
		}

		public void run() {
			if (!isEnabled())
				return;
			if (m_perfMapProvider.deleteRow(m_selIndex)!=null) {
				m_perfMapProvider.applyCacheToPolicy();
				// After a delete the first row is selected.
				m_perfMapTable_tv.getTable().setSelection(0);
				setDirty(true);
			}
			m_perfMapTable_tv.refresh(true, true);
		}

	}

}
