package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.IntervalHelpListener;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Tab Monitor Policy
 * <p>
 * In this tab, a tabular view of the MonitorPolicy is shown,
 * all actions available for the tab
 * are defined here
 * */

public class MonitorPolicyTab extends AbstractPolicyTab <Policy> implements ModifyListener, SelectionListener, DisposeListener {
	private static final String PERFACTIVE = "PERFACTIVE";
	public final static String NOT_TABLE = "-notTable";
	/**
	 * The newline splits the tooltip into two lines.
	 */
	public final static String GLOBAL_VARIABLE_NAME_TOOLTIP = "Specify Agent's Global Variable Name\nI.e. CLUSTER_NAME";
	/********************************************************************************************
	 *  Other fields
	 ********************************************************************************************/
	protected final static String RESET_NO = "RESET_NO";
	protected final static String RESET_YES = "RESET_YES";

	// Section General
	protected Section				m_general_section				= null;
	protected Composite				m_sectionClient					= null;
	protected Composite             m_parentComp                    = null;
	protected Composite				m_policyTypeComp				= null; // Composite for Monitor Type Combo, Search Path, Policy Call...
	protected ScrolledComposite  	m_sc                            = null;
	protected Composite				m_monprogComp                   = null;
	protected Composite				m_searchPathComp				= null; // Composite for Search Path
	protected Composite             compInDetailsCTab               = null;
	protected Composite 			m_monprogBtnComp 				= null;
	protected Composite 			m_monprogBtnComp2 				= null;

	protected MonitorCondDetails    m_conditionDetails              = null; 
	protected Condition				m_selectedCond					= null;

	public boolean 					m_isIntervalValid 				= true;

	public boolean 					m_isMonprogSectionValid 		= true;
	
	protected Button 				m_editOPMObject_Button 			= null;
	protected Button	 			m_addOPMObject_Button 			= null;
	protected Button 				m_deleteOPMObject_Button 		= null;
	protected Button 				m_upOPMObject_Button 			= null;
	protected Button 				m_downOPMObject_Button 			= null;
	protected Button 				m_topOPMObject_Button 			= null;
	protected Button 				m_bottomOPMObject_Button 		= null;
	protected Button 				m_openMonCall_btn 				= null;
	protected Label					m_patternLabel = null;
	protected CCombo				m_monprogOPMType_combo = null;
	protected Text					m_monprogOPMExecutable = null;
	protected StyledText			m_monprogOPMPattern_Field = null;
	private Text					m_monprogJAVAPath_Field = null;
	protected Text					m_monprogJAVACall_Field = null;
	protected Text					m_monParameters_Field = null;
	protected Text 					m_description_Field = null;
	protected Text 					m_interval_Field = null;
	protected Text 					m_application_Field = null;
	protected Text 					m_condIndicationGroup_Field = null;
	protected Text					m_indicationKey_Field = null;
	protected Text					m_searchPath_Label = null;
	
	protected CCombo				m_policyType_Combo = null;
	protected CCombo				m_monitorType_Combo = null;
	
	protected Button 				m_reset_YesButton = null;
	protected Button 				m_reset_NoButton = null;
	
	protected Label					m_punchCard_label = null;
	protected Text					m_monprogOPMPunchCard_object_field = null;
	protected Text					m_monprogOPMPunchCard_calculation_field = null;
	public CCombo					m_monprogOPMPunchCard_operator_combo = null;
	/**
	 * Not final, so these keys can be reassigned from outside and the change affects all tabs.
	 */
	public static String 			PUNCHCARD_OBJECT = "PUNCHCARD_OBJECT";
	public static String 			PUNCHCARD_CALCUATION = "PUNCHCARD_CALCUATION";
	public static String 			PUNCHCARD_OPERATOR_COMBO = "OPERATOR_COMBO";
	public static String 			DELTA = "DELTA";
	public static String 			EQUAL = "=";
	
	/**
	 * Both SNMP holders start as null.
	 */
	private Map<String, String> 	m_snmpCallParams				= null;
	private List<String> 			m_snmpSubmits					= null;
	// SNMP call
	protected Text					m_monprogSNMP_host_field		= null;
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
	
	protected Button				m_monprogSNMP_NoTable			= null;
	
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
	protected Section m_sectionConditions;
	protected Composite m_topCompositeCondition;
	protected Composite m_compLeft;
	
	protected Table		     			m_condListTable 			= null;
	protected TableViewer   			m_tableViewer;
	protected MonitorCondListProvider   m_condList                  = null;
	
	// Condition folder
	protected CTabFolder m_condFolder = null;
	protected CTabItem 	m_condDetailsCTab = null;
	
	protected Composite m_overviewTableComp = null;
	protected TableViewer m_perfMapTable_tv = null;
	
	
	/**
	 * The order of these entries is the order offered in the Monitor Type combo.
	 */
	public static String [] 		CALLTYPE_LIST = {MonprogTableProvider.EXEC,MonprogTableProvider.EXTERNAL,
			MonprogTableProvider.JAVA, MonprogTableProvider.OPM, MonprogTableProvider.SNMP};
	public static String [] 		OPM_TYPE_LIST = {MonprogTableProvider.LINE_BY_LINE, MonprogTableProvider.TABLE_SUMMARY, MonprogTableProvider.PUNCHCARD};
	
	protected TableCursor 	 		m_cursor 						= null;
	protected ControlEditor  		m_editor 						= null;
	protected Text 			 		m_tableCellText 				= null;
	protected CCombo		 		m_tableCellCombo 				= null;
	/**
	 * Starts as an empty list, never null, so it can be used without a null check.
	 */
	private List<String> 			m_registerMouseClick 			= new ArrayList <String> ();
	protected String m_callTypeInCombo = "";
	
	
	protected Table		     			m_monprogTable 			= null;
	protected TableViewer   			m_monprog_tv   			= null;
	protected MonprogTableProvider   	m_monprogManager        = null;
	public static String []				BOOLEAN_LIST 			= {"true","false"};
	public static String []				OP_LIST_LBL 			= {"", "=", "DELTA"};
	/**
	 * Public, static and not final, so any code can change these column positions for every tab at
	 * once.
	 */
	public static int 					COL_INDEX_TEXT			= 23;
	public static int 					COL_INDEX_MSGKEY		= 7;
	public static int 					COL_INDEX_SET_APPLICATION= 16;
	public static int 					COL_INDEX_SET_GROUP		= 18;
	public static int 					COL_INDEX_THRESHOLD		= 9;
	public static int 					COL_INDEX_RESET			= 10;
	public static int 					COL_INDEX_SEVERITY		= 13;
	
	private Section 			   		m_perfSubmitSection		   	= null;
	private Composite 			   		m_sectionPerfSubmitComp 	= null;
	private Table			      		m_perfMapTable 			= null;
	MonPerfSubmitProvider		      	m_perfMapProvider       = null;
	
	
	public MonitorPolicyTab(CTabFolder parent,int style, int index, TreeViewer treeViewer, 
			Policy p, String treePath,  String selectedCondUUID, boolean _isNew) {
		super(parent, style, index, treeViewer,  p, treePath, selectedCondUUID, _isNew);
		
		internalRestore(selectedCondUUID);
		
	}
	
	public MonitorPolicyTab(String slaveServer, CTabFolder parent,int style, int index, TreeViewer treeViewer, 
			Policy p, String treePath,  String selectedCondUUID, boolean _isNew) {
		super(parent, style, index, treeViewer,  p, treePath, selectedCondUUID, _isNew);
		// change the Tab Name
		String name = "(" + slaveServer + ")" + " " + getPolicy().getName();
		this.setText(name);
		this.setData("SLAVE_SERVER", slaveServer);
		
		// Read-only handling runs before internalRestore builds the widgets; internalRestore
		// repeats it at its end when the tab is read-only.
		processReadOnly();
		internalRestore(selectedCondUUID);
		
	}

	public String getPolicyType(){
		return BMUI.type_mon;
	}

	@SuppressWarnings("unchecked")
	public  Policy getPolicy(){
		return (Policy) m_policy;
	}
	
	public void internalRestore(String selectedCondUUID)
	{
		// A requested condition is kept only if it is non-null and the policy really contains it
		// (index 0 or above); otherwise m_selectedCondUUID keeps the value it already had.
		if( selectedCondUUID!=null && (getPolicy().getConditions().getConditionNumber(selectedCondUUID) >= 0) ) {
			m_selectedCondUUID = selectedCondUUID;
		}
		m_compositeInCtab = new Composite(m_policyFolder, SWT.NONE);
		
		m_compositeInCtab.setLayout(new GridLayout());
		m_sc = new ScrolledComposite(m_compositeInCtab, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// The bars appear only when the content does not fit; expanding both ways lets smaller
		// content fill the view.
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout(1, false));
		m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		
		m_parentComp = new Composite(m_sc, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 1;
		gridLayout.marginHeight = 1;
		gridLayout.marginBottom=5;
		gridLayout.verticalSpacing=1;
		m_parentComp.setLayout(gridLayout);
		m_parentComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));
		
		
		createGeneralSection(m_parentComp);
		// The inherited list buttons are cleared after the general section and before the trigger
		// and condition sections, so any button the later sections do not assign stays null.
		m_up_Button = null;
		m_down_Button = null;
		m_top_Button = null;
		m_bottom_Button = null;
		m_copy_Button = null;
		m_delete_Button = null;
		m_add_Button = null;
		
		createTriggerSection(m_parentComp);
		
		createConditionSection(m_parentComp);
		
		createLowButtons(m_compositeInCtab);
		
		// A read-only tab is never marked dirty here; an editable one is marked dirty when it is
		// new or already dirty.
		if  (!isReadOnly() && (isNew() || isDirty)){
			setDirty(true);
		}
		// The content is attached only after all sections are added, so the scrolled area covers
		// all of them.
		m_sc.setContent(m_parentComp);
		resizeScrollable();
		ControlAdapter listener = new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				ScrollBar sbY = m_sc.getVerticalBar();
				// SWT returns null for a scroll bar the composite has no style bit for, hence the
				// null checks on both bars.
				if (sbY != null) {
					// Paging moves 80% of the visible size so part of the old view stays on
					// screen. With a 500 pixel high view a page step is 400 pixels and a line step
					// 20; horizontally a line step is 100 pixels.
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
		
		// The tab shows m_compositeInCtab, which holds the scrolled sections and the low buttons
		// below them.
		setControl(m_compositeInCtab);
		
		// m_init is cleared only once every section exists, and the button states are checked only
		// after that.
		m_init=false;
		m_condList.checkButtonStatus();
		// Read-only handling runs again here, once the whole widget tree of this tab has been
		// built.
		if(isReadOnly()){
			processReadOnly();
		}
	}

	/**
	 * create General Section
	 * @param parent
	 */
	protected void createGeneralSection(Composite parent) {
		// Display.getCurrent() is null off the UI thread, so the general section must be built on
		// the SWT UI thread.
		m_general_section = BMUI.getFormToolkit(Display.getCurrent()).createSection(parent, ExpandableComposite.NO_TITLE);
		
		m_sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(m_general_section, SWT.WRAP);
		// Three columns: the version and if part come first, then the left and right composites.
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
		// This composite spans two of the three columns of the section client.
		compLeft.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
		
		
		m_application_Field = m_gui.addInputFieldSingle(compLeft, APPLICATION, "Set Application: ", getPolicy().getSetApplication(),
				2, 1, 1, 1, 80,  this);
		
		m_condIndicationGroup_Field = m_gui.addInputFieldSingle(compLeft, INDICATION_GROUP, "Set Group: ", getPolicy().getSetGroup(),
				2, 1, 1, 1, 80,  this);

		m_interval_Field = m_gui.addInputFieldSingle(compLeft, INTERVAL, "Interval: ", getPolicy().getIntervalStr(),
				1, 1, 1, 1, 80, this);
		// The interval is checked once at creation, so the stored value is validated before any
		// edit.
		checkInterval(m_interval_Field);
		// add help icon
		Label helpIcon = new Label(compLeft, SWT.NONE);
    	helpIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
    			false, false));
    	helpIcon.setImage(BMUI.IMAGE_HELP);
		helpIcon.addListener(SWT.MouseUp, new IntervalHelpListener());
		
		// threshold type
		String[] list = { "MAXTHRESHOLD", "MINTHRESHOLD", "MAXONLYCHANGES", "MINONLYCHANGES", "STDDEV" };
		// The selected entry is the policy's stored type, one of the five threshold types listed.
		m_policyType_Combo = m_gui.addDropDown(compLeft, THRESHOLD_TYPE, "Type: ", list, getPolicy().getType(), null, 2, 1, 1, 1, this);
		((GridData)m_policyType_Combo.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_policyType_Combo.getLayoutData()).grabExcessHorizontalSpace=true;
		
		// Reset property
		m_gui.addTextField(compLeft, null, "Policy with Reset: ", 1, 1, 1, 1, null);

		Composite c=new Composite(compLeft,SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
		gl = new GridLayout(2, false); // create GridLayout with 2 columns
		gl.verticalSpacing=0;
		c.setLayout(gl);
		// Exactly one of YES and NO starts selected, taken from the policy's reset flag.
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
		m_description_Field = m_gui.addInputFieldMultiLineWrap(compRight1, DESCRIPTION, "Description:     ", getPolicy().getDescription(),
				1, 1, 95, 230, 1, 1, this);
		
		// Create Composite inside this client composite for MonProg parts
		m_policyTypeComp = new Composite(m_sectionClient, SWT.NONE);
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
		if(callParams.length>0){
			m_callTypeInCombo = MonprogTableProvider.getCallType4Combo(BMUI.type_mon, getPolicy().getCallType(), callParams[0]);
		}
		
		m_monitorType_Combo = m_gui.addDropDown(m_policyTypeComp, CALLTYPE, "Monitor Type: ", CALLTYPE_LIST, m_callTypeInCombo, null, 1, 1, 1, 5, this);
		((GridData)m_monitorType_Combo.getLayoutData()).horizontalAlignment=SWT.FILL;
		((GridData)m_monitorType_Combo.getLayoutData()).grabExcessHorizontalSpace=true;
		// Empty placeholder cell in the two-column grid of m_policyTypeComp.
		new Composite(m_policyTypeComp, SWT.NONE);
		
		// Search Path Composite to show SearchPath
		m_searchPathComp = new Composite(m_policyTypeComp, SWT.NONE);
		gl = new GridLayout(1, false); // create GridLayout with 1 columns
		gl.marginWidth = 0;
		m_searchPathComp.setLayout(gl);
		m_searchPathComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false , true , 1, 1));
		// Label which will be filled with Search Path if any is available..
		m_searchPath_Label = m_gui.addTextReadOnlyMulitLineNoBorder(m_searchPathComp, null, "", 1, 1, 0, 0, BMUI.font_arial7_bold);
		m_searchPath_Label.setForeground(BMUI.color_selected);
		m_searchPath_Label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		// hidden until a search path is shown
		m_searchPath_Label.setVisible(false);
		
		createMonprogSection();
		
		// Indication Key
		m_indicationKey_Field = m_gui.addInputFieldSingle(m_sectionClient, INDICATION_KEY, "Indication Key: ", getPolicy().getKey(), 2, 1, 5, 5, 100, this);
		((GridData)m_indicationKey_Field.getLayoutData()).horizontalIndent=4; // space before Key
	
		// For the EXTERNAL call type, matched without regard to case, the parameters and interval
		// fields are disabled.
		if(getPolicy().getCallType().equalsIgnoreCase("EXTERNAL")){
			m_gui.enableField(m_monParameters_Field, false);
			m_gui.enableField(m_interval_Field, false);
		}
		
		m_general_section.setClient(m_sectionClient);
		m_general_section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

}
