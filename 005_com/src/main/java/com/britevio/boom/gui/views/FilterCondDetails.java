/*
 * Builds and drives the editor panel for one message condition of a filter policy. init lays out
 * SWT widgets under the parent composite, and refreshFields copies the condition's values into
 * them. The ModifyListener, SelectionListener and MouseListener callbacks write user edits back
 * into the same MsgCondition and mark the policy tab dirty when a value changes. The m_init flag
 * stays true while widgets are first built and filled, so the callbacks ignore those programmatic
 * changes. Validators parse the numeric and pattern fields, store good values in the condition and
 * turn bad fields red, while inner Action classes add, edit, delete and check the match-variable
 * rows held by a CondVFilterTableProvider.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.CondVFilterDialog;
import com.britevio.boom.gui.dialogs.CustomerAttributesDialog;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.PatternValidationDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ImageCombo;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.log.RTLogger;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.PatternB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Serves as the listener for most of its own widgets: the callbacks read each widget's data as a
 * key string and branch on it to decide which condition attribute to update.
 */
public class FilterCondDetails implements ModifyListener, SelectionListener, MouseListener {

	/**
	 * Variable placeholders offered by Ctrl+Space content assist. refreshProposals starts from a
	 * copy of this list and adds pattern-derived names, so changing it changes the proposals of
	 * every field that uses the shared set-text provider.
	 */
	public static final String[] PROPOSALS_DEFAULT =

	new String[] {

	"<$AGENT_HOST>",

	"<$AGENT_ID>",

	"<$AGENT_IP>",

	"<$APPLICATION>",

	"<$GROUP>",

	"<$HOST>",

	"<$OBJECT>",

	"<$OPTIONS>",

	"<$ORIG_APPLICATION>",

	"<$ORIG_GROUP>",

	"<$ORIG_OBJECT>",

	"<$ORIG_TEXT>",

	"<$SEVERITY>",

	"<$TIME>",

	};

	/**
	 * Sorted variable names taken from the search-text pattern, rebuilt by refreshProposals and
	 * handed to CondVFilterDialog as proposals; it is null before the first successful pass
	 * through refreshProposals.
	 */
	private List<String> m_toVfilter = null;

	/**
	 * Holds the most recently built editor; the empty constructor leaves it unchanged.
	 */
	private static FilterCondDetails m_instance = null;
	public static FilterCondDetails getInstance() {
		return m_instance;
	}

	public MsgPolicy m_policy = null;
	public FilterPolicyTab m_policyTab;
	/**
	 * Same instance as m_instance. setFieldToGlobalValue is static and uses it to detach and
	 * reattach the modify listener, so it must be set before any focus-lost handler runs.
	 */
	public static FilterCondDetails m_filterCondDetails = null;
	public FilterCondList m_conditionList;
	public MsgCondition m_condition;
	public GUIDisplayElements m_guiElements;
	/**
	 * True until the end of the full constructor; listeners return early or skip dirty marking
	 * while it is set, so building and first filling the widgets never marks the policy dirty.
	 * Nothing here sets it back to true, so later refreshFields calls do reach modifyText.
	 */
	public boolean m_init = true;
	public Composite m_parent = null;
	public boolean m_dataChanged = true;
	public TableViewer m_condVFilter_tv = null;
	public CondVFilterTableProvider m_condVFilter_tableProvider = null;

	// key names
	public static String COND_DESCRIPTION = "c_description";
	/**
	 * Each key is given to the widget factory when a field is created and comes back from getData
	 * in modifyText and widgetSelected, so a key must stay unique among the fields of this panel.
	 */
	public static String COND_ADVICE = "advice";
	public static String COND_INSTRUCTION = "c_instruction";
	public static String COND_OBJKEY = "objkey";
	public static String COND_CLOSE_MASK = "close_mask";
	public static String COND_INDICATION_GRP = "indication_grp";
	public static String COND_APPLICATION = "application";
	public static String COND_HOST = "host";
	public static String COND_OBJECT = "OBJECT";
	public static String COND_TEXT = "text";
	public static String COND_VFILTER = "VFILTER";
	public static String COND_NEGATION = "negation";
	public static String COND_ACTIONTYPE= "actiontype";

	public static String COND_SET_APPLICATION = "set_application";
	public static String COND_SET_INDICATION_GRP = "set_indication_grp";
	public static String COND_SET_SEVERITY = "set_severity";
	public static String COND_SET_TEXT = "set_text";
	public static String COND_SET_OBJECT = "set_object";
	public static String COND_SET_HOST = "set_host";

	public static String COND_SILENCE_TIME = "silence_time";
	public static String COND_SILENCE_COUNT = "silence_count";
	public static String COND_AUTOACTION = "autoaction";

	public static String COND_AUTOACTION_HOST = "autoactionHost";
	public static String COND_AUTOACTION_TIMEOUT = "autoactionTimeout";
	public static String COND_OPERATORACTION_HOST = "operatoractionHost";
	public static String COND_OPACTION = "opaction";

	public static String BUTTON_VALIDATE = "validate";
	public static String BUTTON_DISPLAY_CA = "Customer Attributes";

	/**
	 * Data keys of the Add, Edit and Delete buttons beside the match-variable table;
	 * widgetSelected maps each to the matching inner Action.
	 */
	public static String BTN_COND_VFILTER_EDIT = "BTN_COND_VFILTER_EDIT";
	public static String BTN_COND_VFILTER_ADD = "BTN_COND_VFILTER_ADD";
	public static String BTN_COND_VFILTER_DEL = "BTN_COND_VFILTER_DEL";

	
	/**
	 * Checkbox keys. widgetSelected treats SELECT_TYPE_A with SELECT_TYPE_K, and SELECT_DEDUPL
	 * with SELECT_DEDUPL_KEYONLY, as pairs where turning one on turns the other off.
	 */
	public static final String SELECT_TYPE_A = "type_a";
	public static final String SELECT_TYPE_K = "type_k";
	public static final String SELECT_DEDUPL = "dedupl";
	public static final String SELECT_DEDUPL_KEYONLY = "deduplKeyOnly";
	public static final String SELECT_INSERT_CLOSED = "insert_closed";

	/**
	 * Keys of the six severity checkboxes; a click on any of them rebuilds the whole severity
	 * filter string from all six boxes.
	 */
	public static final String SELECT_CRITICAL = "SELECT_CRITICAL";
	public static final String SELECT_MAJOR = "SELECT_MAJOR";
	public static final String SELECT_MINOR = "SELECT_MINOR";
	public static final String SELECT_WARNING = "SELECT_WARNING";
	public static final String SELECT_NORMAL = "SELECT_NORMAL";
	public static final String SELECT_UNKNOWN = "SELECT_UNKNOWN";

	// text fields
	public Text m_condDescription_Field;
	public Text m_condAdvice_Field;
	public Text m_condInstruction_Field;

	public Text m_condIndicationKey_Field;
	public Text m_condCloseMask_Field;
	public Text m_condIndicationGroup_Field;

	public Text m_condApplicaton_Field;
	public Text m_condHost_Field;
	public Text m_condObject_Field;
	public Text m_condText_Field;
	public Table m_condVFilter_table;

	public Text m_condSeverity_Text;

	public Button m_chUn;
	public Button m_chNo;
	public Button m_chWa;
	public Button m_chMi;
	public Button m_chMa;
	public Button m_chCr;
	public Button m_chType_a;
	public Button m_chType_k;
	public Button m_chDedupl;
	public Button m_chDeduplKeyOnly;
	public Button m_chInsertClosed;
	public Button m_validate_Button;
	public Button m_cAttributes_Button;
	public 	Button m_condVFilter_add_btn = null;
	public 	Button m_condVFilter_del_btn = null;
	public 	Button m_condVFilter_edit_btn = null;
	public 	Button m_condVFilter_validate_btn = null;


	public ImageCombo m_condActionType_Combo;

	public Text m_condSetApplication_Field;
	public Text m_condSetIndicationGroup_Field;
	public ImageCombo m_condSetSeverity_Combo;
	public Text m_condSetText_Field;
	public Text m_condSetObject_Field;
	public Text m_condSetHost_Field;

	public Text m_condSilenceTime_Field;
	public Text m_condSilenceCount_Field;
	public Text m_condAutoaction_Field;
	public Text m_condOpaction_Field;
	public Text m_condAutoactionTimeOut_Field;
	private Text m_condID;
	
	public CCombo m_condAutoaction_CC;
	public Text m_condAAStartOnDuplicate;

	// validation state of the input fields
	public boolean m_isSilenceTimeValid = false;
	/**
	 * Each flag is reset to false at the start of its validator and set true only after a
	 * successful parse; validateAll needs all five.
	 */
	public boolean m_isSilenceCountValid = false;
	public boolean m_isTimeoutValid = false;
	public boolean m_isStartOnDupValid = false;
	public boolean m_isSearchTextValid = false;

	/**
	 * Keys of the set-application and set-group fields that have already had their one select-all
	 * click; a key is removed again when its field loses focus.
	 */
	private List<String> m_registerMouseClick = new ArrayList<String>();

	/**
	 * Icon per severity name for the Set Severity drop-down; "<*>" and the empty string map to no
	 * icon.
	 */
	private static HashMap<String, Image> m_severityList = new HashMap<String, Image>();
	static {
		m_severityList.put("<*>", null);
		m_severityList.put("", null);
		m_severityList.put("critical", BMUI.IMAGE_CRITICAL);
		m_severityList.put("major", BMUI.IMAGE_MAJOR);
		m_severityList.put("minor", BMUI.IMAGE_MINOR);
		m_severityList.put("warning", BMUI.IMAGE_WARNING);
		m_severityList.put("normal", BMUI.IMAGE_NORMAL);
		m_severityList.put("unknown", BMUI.IMAGE_UNKNOWN);
	}

	/**
	 * Display labels of the four condition types. Each combines the action type SEND or STOP with
	 * whether the condition expects a match; refreshFields and the COND_ACTIONTYPE branch of
	 * widgetSelected hold the mapping in both directions.
	 */
	public static final String DROP_UNMATCHED = "DROP unmatched";
	public static final String DROP_MATCHED = "DROP matched";
	public static final String SEND_UNMATCHED = "SEND unmatched";
	public static final String SEND_MATCHED = "SEND matched";
	
	private static final String[] m_typeList;
	private static final List<String> TYPES_AS_LIST;
	static {
		// The array order fixes the combo item indices, and refreshFields looks labels up through
		// TYPES_AS_LIST.indexOf, e.g. DROP_MATCHED at index 2.
		m_typeList = new String[] { SEND_MATCHED, SEND_UNMATCHED, DROP_MATCHED, DROP_UNMATCHED, };
		TYPES_AS_LIST = Arrays.asList(m_typeList);
	}
	
	/**
	 * Green accept icon for both SEND labels and stop icon for both DROP labels in the Condition
	 * Type combo.
	 */
	private static HashMap<String, Image> m_condTypeList_ICONS = new HashMap<String, Image>();
	static {
		m_condTypeList_ICONS.put(SEND_MATCHED, BMUI.IMAGE_ACCEPT_GREEN);
		m_condTypeList_ICONS.put(SEND_UNMATCHED, BMUI.IMAGE_ACCEPT_GREEN);
		m_condTypeList_ICONS.put(DROP_MATCHED, BMUI.IMAGE_STOP);
		m_condTypeList_ICONS.put(DROP_UNMATCHED, BMUI.IMAGE_STOP);
	};

	/**
	 * Shared by the key, close mask, set, auto action and operator action fields; refreshProposals
	 * replaces its proposals in place, so every attached field sees the new list without
	 * registering again.
	 */
	private SimpleContentProposalProvider m_Proposals4setText;
	/**
	 * Filled by refreshProposals with the search-pattern variables only.
	 */
	private SimpleContentProposalProvider m_Proposals4VFilter;

	/**
	 * Custom-attribute dialog kept between clicks, so a second click reactivates the open dialog
	 * instead of opening another.
	 */
	public CustomerAttributesDialog m_cad;

	/**
	 * Builds no widgets and sets neither static instance field.
	 */
	public FilterCondDetails() {
		// empty constructor
	}

	/**
	 * Builds the panel for condition c, or for a fresh condition when c is null. Widget
	 * construction and the first fill run in a try block whose RuntimeException is only logged, so
	 * a failing step leaves a partly built panel instead of aborting. m_init is cleared only
	 * afterwards, and the five validators then run; they set the validity flags and also push the
	 * parsed field values back into the condition.
	 */
	public FilterCondDetails(MsgPolicy mp, FilterPolicyTab policyTab, Composite parent, FilterCondList cList, MsgCondition c) {
		m_instance = this;
		m_parent = parent;
		m_policy = mp;
		m_policyTab = policyTab;
		m_conditionList = cList;
		m_condition = c;
		// A null condition is replaced by MsgCondition.getNew(1), and addCondition(null) is called
		// on the condition list; what the list does with null is up to FilterCondList.
		if (m_condition == null) {
			// it's a new condition:
			m_condition = MsgCondition.getNew(1);
			m_conditionList.addCondition(null);
		}
		m_filterCondDetails = this;
		m_guiElements = new GUIDisplayElements();
		try {
			init();
			refreshFields();
		} catch (RuntimeException e) {
			e.printStackTrace();
			RTLogger.print(5, "Error opening IndicationConditionDetails", e);
		}
		m_init = false;
		validateSilenceCount();
		validateSilenceTime();
		validateTimeout();
		validateStartOnDup();
		// Validates the condition's stored text filter rather than the field text; after
		// refreshFields both hold the same value.
		validateSearchText(m_condition.getTextFilter());
	}

	/**
	 * Lays out four composites under m_parent: the header (description, ID, advice, instruction
	 * URL, metric, de-duplication, silence, condition type), the key and close mask row, the
	 * Filter and Overwrite Attributes groups side by side, and the search text, match variables,
	 * set text and action rows. It only creates widgets and registers listeners; refreshFields
	 * fills the values later, except the severity checkboxes, which are seeded here from the
	 * condition's severity filter.
	 */
	public void init() {
		Composite comp = new Composite(m_parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		comp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		comp.setLayoutData(gd);
		// description
		m_condDescription_Field = m_guiElements.addInputFieldSingle(comp, COND_DESCRIPTION, "Description: ", "", 1, 1, 1, 0, 80, this);

		// add condition ID
		m_condID = m_guiElements.addTextReadOnly(comp, "ID: ", null, 1, 1, 1, 3, null, null);

		// add info for advice action
		m_condAdvice_Field = m_guiElements.addInputFieldMultiLineWrap(comp, COND_ADVICE, "Advice: ", "", 1, 1, 87, 80, 1, 3, this);

		// instruction url
		m_condInstruction_Field = m_guiElements.addInputFieldSingle(comp, COND_INSTRUCTION, "Instruction URL: ", "", 1, 1, 1, 6, 80, this);
		// The instruction URL field gets its own fixed proposal list, not the shared set-text
		// provider, so refreshProposals never changes it.
		SimpleContentProposalProvider instructionsMonitorProvider = new SimpleContentProposalProvider(Proposals.SERVER_INSTRUCTIONS_MONITOR);
		setContentAssist(m_condInstruction_Field, instructionsMonitorProvider);
		// type display
		m_guiElements.addTextField(comp, null, "", 1, 1, 1, 0, null);
		// ======= type =========================
		Composite comp5 = new Composite(comp, SWT.NONE);
		comp5.setLayout(new GridLayout(4, false));
		GridData gd5 = new GridData(SWT.FILL, SWT.FILL, false, false);
		comp5.setLayoutData(gd5);

		Group radioBtnGroup = new Group(comp5, SWT.NONE);
		radioBtnGroup.setText("Metric");
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		radioBtnGroup.setLayout(gl);
		radioBtnGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		m_chType_a = m_guiElements.addCheckbox(radioBtnGroup, SELECT_TYPE_A, "Availability Metric", false, 1, 1, 5, this);
		((GridData) m_chType_a.getLayoutData()).verticalAlignment = SWT.TOP;
		m_chType_k = m_guiElements.addCheckbox(radioBtnGroup, SELECT_TYPE_K, "KPI Metric", false, 1, 1, 5, this);
		((GridData) m_chType_k.getLayoutData()).verticalAlignment = SWT.TOP;

		// de-duplication group
		Group deduplGR = new Group(comp5, SWT.NONE);
		deduplGR.setText("De-duplication");
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		deduplGR.setLayout(gl);
		deduplGR.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		// The tooltip states the rule kept by refreshFields and by the de-duplication branches of
		// widgetSelected: while a close mask is set, de-duplication cannot be switched off.
		deduplGR.setToolTipText("De-duplication can be disabled\nonly for conditions without Close Mask");
		m_chDedupl = m_guiElements.addCheckbox(deduplGR, SELECT_DEDUPL, "Detect Duplicates", true, 1, 1, 5, null, this);
		m_chDeduplKeyOnly = m_guiElements.addCheckbox(deduplGR, SELECT_DEDUPL_KEYONLY, "De-Duplicate KeyOnly", true, 1, 1, 5, null, this);

		Composite comp0 = new Composite(comp5, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		comp0.setLayout(gl);
		comp0.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		m_chInsertClosed = m_guiElements.addCheckbox(comp0, SELECT_INSERT_CLOSED, "Add As Closed", false, 1, 1, 0, this);
		((GridData) m_chInsertClosed.getLayoutData()).verticalIndent = 10;
		m_cAttributes_Button = m_guiElements.addButton(comp0, BUTTON_DISPLAY_CA, "", true, 95, 20, 11, this);
		((GridData) m_cAttributes_Button.getLayoutData()).horizontalIndent = 0;
		((GridData) m_cAttributes_Button.getLayoutData()).verticalIndent = 5;
		((GridData) m_cAttributes_Button.getLayoutData()).verticalAlignment = SWT.TOP;

		Group silenceGR = new Group(comp5, SWT.NONE);
		silenceGR.setText("");
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		silenceGR.setLayout(gl);
		silenceGR.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		m_condSilenceTime_Field = m_guiElements.addInputFieldSingle(silenceGR, COND_SILENCE_TIME, "Silence Time: ", "", 1, 1, 1, 1, 50, this);
		m_condSilenceCount_Field = m_guiElements.addInputFieldSingle(silenceGR, COND_SILENCE_COUNT, "Silence Count: ", "", 1, 1, 1, 1, 50, this);

		// The listener is attached after creation, as for the Set Severity combo, so selections
		// reach the ImageCombo branch of widgetSelected.
		m_condActionType_Combo = m_guiElements.addDropDownWithImage(comp, COND_ACTIONTYPE, "Condition Type: ", m_condTypeList_ICONS, m_typeList, null, null, 1, 1, 1, 6, null);
		m_condActionType_Combo.addSelectionListener(this);
		((GridData) m_condActionType_Combo.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData) m_condActionType_Combo.getLayoutData()).widthHint = 200;

		Composite comp1 = new Composite(m_parent, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		comp1.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		comp1.setLayoutData(gd);

		m_condIndicationKey_Field = m_guiElements.addInputFieldSingle(comp1, COND_OBJKEY, "Indication Key: ", "", 1, 1, 1, 1, 80, this);
		// 255 characters is the limit applied to the key, close mask, set and action fields.
		m_condIndicationKey_Field.setTextLimit(255);
		// One provider instance serves many fields, so refreshProposals can update all of them at
		// once.
		m_Proposals4setText = new SimpleContentProposalProvider(PROPOSALS_DEFAULT);
		m_Proposals4VFilter = new SimpleContentProposalProvider(new String[] {});
		setContentAssist(m_condIndicationKey_Field, m_Proposals4setText);

		// closemask
		m_condCloseMask_Field = m_guiElements.addInputFieldSingle(comp1, COND_CLOSE_MASK, "Close Mask: ", "", 1, 1, 1, 1, 80, this);
		m_condCloseMask_Field.setTextLimit(255);
		setContentAssist(m_condCloseMask_Field, m_Proposals4setText);

		// ======================
		Composite compGroups = new Composite(m_parent, SWT.NONE);
		compGroups.setLayout(new GridLayout(2, true));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		compGroups.setLayoutData(gd);

		// ---- filter
		Group filterGroup = new Group(compGroups, 64);
		gl = new GridLayout(6, false);
		gl.marginBottom = 5;
		gl.marginRight = 5;
		gl.verticalSpacing = 2;
		filterGroup.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd.verticalIndent = 5;
		gd.widthHint = 365;
		filterGroup.setText("Filter");
		filterGroup.setLayoutData(gd);

		m_condApplicaton_Field = m_guiElements.addInputFieldSingle(filterGroup, COND_APPLICATION, "Application: ", "", 5, 1, 1, 1, 55, this);
		m_condIndicationGroup_Field = m_guiElements.addInputFieldSingle(filterGroup, COND_INDICATION_GRP, "Indication Group: ", "", 5, 1, 1, 1, 60, this);
		m_condObject_Field = m_guiElements.addInputFieldSingle(filterGroup, COND_OBJECT, "Object: ", "", 5, 1, 1, 1, 60, this);
		// host
		m_condHost_Field = m_guiElements.addInputFieldSingle(filterGroup, COND_HOST, "Host: ", "", 5, 1, 1, 1, 60, this);

		// severity
		m_condSeverity_Text = m_guiElements.addTextReadOnly(filterGroup, "Severity: ", "", 5, 1, 1, 1, null, null);
		// The checkboxes are seeded by substring search in the severity filter: "<[minor|major]>"
		// checks minor and major, and "<*>" checks all six.
		String sevText = m_condition.getSeverityFilter();
		boolean isAll = sevText.equals("<*>");
		m_guiElements.addTextField(filterGroup, null, "", 1, 1, 1, 0, null);
		// 1. row
		m_chUn = m_guiElements.addCheckbox(filterGroup, SELECT_UNKNOWN, "unknown", sevText.indexOf("unknown") != -1 | isAll, 1, 1, 5, BMUI.IMAGE_UNKNOWN, this);
		m_chNo = m_guiElements.addCheckbox(filterGroup, SELECT_NORMAL, "normal", sevText.indexOf("normal") != -1 | isAll, 1, 1, 5, BMUI.IMAGE_NORMAL, this);
		m_chWa = m_guiElements.addCheckbox(filterGroup, SELECT_WARNING, "warning", sevText.indexOf("warning") != -1 | isAll, 3, 1, 5, BMUI.IMAGE_WARNING, this);

		// 2. row
		m_guiElements.addTextField(filterGroup, null, "", 1, 1, 1, 1, null);
		m_chMi = m_guiElements.addCheckbox(filterGroup, SELECT_MINOR, "minor", sevText.indexOf("minor") != -1 | isAll, 1, 1, GridData.BEGINNING, BMUI.IMAGE_MINOR, this);
		m_chMa = m_guiElements.addCheckbox(filterGroup, SELECT_MAJOR, "major", sevText.indexOf("major") != -1 | isAll, 1, 1, GridData.BEGINNING, BMUI.IMAGE_MAJOR, this);
		m_chCr = m_guiElements.addCheckbox(filterGroup, SELECT_CRITICAL, "critical", sevText.indexOf("critical") != -1 | isAll, 3, 1, GridData.BEGINNING, BMUI.IMAGE_CRITICAL, this);

		// --------- overwrite attributes
		Group overwriteGroup = new Group(compGroups, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginRight = 5;
		gl.verticalSpacing = 0;
		overwriteGroup.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd.verticalIndent = 5;
		gd.horizontalIndent = 10;
		gd.widthHint = 100;

		overwriteGroup.setText("Overwrite Attributes");
		overwriteGroup.setLayoutData(gd);

		m_condSetApplication_Field = m_guiElements.addInputFieldSingle(overwriteGroup, COND_SET_APPLICATION, "Set Application: ", "", 1, 1, 1, 3, 80, this);
		m_condSetApplication_Field.setTextLimit(255);
		// cont assist
		String[] def = new String[] {};
		// get pattern = search text && valid = patternB then:
		try {
			// Builds "<$name>" entries from the search pattern's variables; any failure while
			// parsing leaves def empty.
			PatternB filter = PatternB.getPattern(m_condition.getTextFilter());
			List<String> values = new LinkedList<String>();
			for (Iterator<String> iterator = filter.getOvVariables().iterator(); iterator.hasNext();) {
				String name = iterator.next();
				values.add(new StringBuilder("<$").append(name).append(">").toString());
			}
			def = values.toArray(def);
		} catch (Throwable e) {
			;
		}

		m_condSetApplication_Field.addMouseListener(this);
		// When the set-application field is left blank, losing focus refills it with the policy's
		// global value in grey through setFieldToGlobalValue, which detaches the modify listener
		// so the condition keeps its empty value.
		m_condSetApplication_Field.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				m_registerMouseClick.remove(COND_SET_APPLICATION);
				if (m_condSetApplication_Field.getText().trim().equals("")) {
					setFieldToGlobalValue(m_condSetApplication_Field, m_policy.getSetApplication());
				}
			}

			public void focusGained(FocusEvent e) {
			}
		});
		setContentAssist(m_condSetApplication_Field, m_Proposals4setText);

		m_condSetIndicationGroup_Field = m_guiElements.addInputFieldSingle(overwriteGroup, COND_SET_INDICATION_GRP, "Set Group: ", "", 1, 1, 1, 3, 80, this);
		m_condSetIndicationGroup_Field.setTextLimit(255);
		m_condSetIndicationGroup_Field.addMouseListener(this);

		m_condSetIndicationGroup_Field.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {

				m_registerMouseClick.remove(COND_SET_INDICATION_GRP);
				if (m_condSetIndicationGroup_Field.getText().trim().equals("")) {
					setFieldToGlobalValue(m_condSetIndicationGroup_Field, m_policy.getSetGroup());
				}
			}

			public void focusGained(FocusEvent e) {
			}
		});
		setContentAssist(m_condSetIndicationGroup_Field, m_Proposals4setText);

		m_condSetObject_Field = m_guiElements.addInputFieldSingle(overwriteGroup, COND_SET_OBJECT, "Set Object: ", "", 1, 1, 1, 3, 80, this);
		m_condSetObject_Field.setTextLimit(255);
		setContentAssist(m_condSetObject_Field, m_Proposals4setText);
		m_condSetHost_Field = m_guiElements.addInputFieldSingle(overwriteGroup, COND_SET_HOST, "Set Host: ", "", 1, 1, 1, 3, 80, this);
		m_condSetHost_Field.setTextLimit(255);

		setContentAssist(m_condSetHost_Field, m_Proposals4setText);

		// Items come from FilterPolicyTab.SEVERITY_LIST with icons from m_severityList;
		// refreshFields selects an item through getSeverityTestListPosition.
		m_condSetSeverity_Combo = m_guiElements.addDropDownWithImage(overwriteGroup, COND_SET_SEVERITY, "Set Severity: ", getSeverityImageList(), getSeverityTextList(), null, null, 1, 1, 1, 1, null);
		m_condSetSeverity_Combo.addSelectionListener(this);
		((GridData) m_condSetSeverity_Combo.getLayoutData()).horizontalAlignment = SWT.LEFT;
		((GridData) m_condSetSeverity_Combo.getLayoutData()).widthHint = 100;
		
		Composite comp2 = new Composite(m_parent, SWT.NONE);
		gl = new GridLayout(6, false);
		gl.verticalSpacing = 0;
		comp2.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		comp2.setLayoutData(gd);
		m_guiElements.addTextField(comp2, null, "Search Text:     ", 1, 1, 0, 0, BMUI.font_arial8);

		Composite comp4 = new Composite(comp2, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		comp4.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		comp4.setLayoutData(gd);

		// The search text field has no label and no content assist; modifyText checks each edit
		// with validateSearchText, while the Validate Pattern button beside it opens the
		// interactive dialog.
		m_condText_Field = m_guiElements.addInputFieldSingle(comp4, COND_TEXT, null, "", 1, 1, 0, 0, 80, this);
		m_validate_Button = m_guiElements.addButton(comp4, BUTTON_VALIDATE, " Validate Pattern", true, 90, 20, 1, this);
		// Built here so the match-variable table sits between the search text and the Set Text
		// field in the six-column grid of comp2.
		createCondVFilterTable(comp2);
		// set text multiline
		m_condSetText_Field = m_guiElements.addInputFieldMultiLineNoWrap(comp2, COND_SET_TEXT, "Set Text: ", "", 5, 1, 50, 60, 1, 15, this);
		setContentAssist(m_condSetText_Field, m_Proposals4setText);

		// Choices for the auto-action host: an empty entry, BOOM_SERVER, then one "host|agentID"
		// entry per agent card, all sorted together by fillArrayAndGetSelected.
		Collection<AgentCard> collection = Repository.getInstance().getAgentCards();
		String[] arr = new String[collection.size() + 2];
		arr[0] = "";
		arr[1] = "BOOM_SERVER";
		String selected = fillArrayAndGetSelected(collection, arr, 2);
		// autoaction
		m_condAutoaction_Field = m_guiElements.addInputFieldSingle(comp2, COND_AUTOACTION, "Auto Action: ", "", 1, 1, 1, 3, 20, this);
		m_condAutoaction_Field.setTextLimit(255);
		setContentAssist(m_condAutoaction_Field, m_Proposals4setText);
		// The drop-down is editable, so a node may also be typed; widgetSelected takes the text
		// after the first '|' as the node.
		m_condAutoaction_CC = m_guiElements.addDropDownEditable(comp2, COND_AUTOACTION_HOST, "AA Host: ", arr, selected, "select an Agent", 2, 1, 1, 3, null);
		m_condAutoaction_CC.addSelectionListener(this);
		((GridData) m_condAutoaction_CC.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_condAutoaction_CC.getLayoutData()).widthHint = 200;
		m_condAutoaction_CC.setVisibleItemCount(10);
		// Composite for timeout
		Composite comp3 = new Composite(comp2, SWT.NONE);
		gl = new GridLayout(4, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		comp3.setLayout(gl);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		comp3.setLayoutData(gd);

		m_condAutoactionTimeOut_Field = m_guiElements.addInputFieldSingle(comp3, COND_AUTOACTION_TIMEOUT, "AA Timeout (sec): ", "", 1, 1, 1, 0, 50, this);
		((GridData) m_condAutoactionTimeOut_Field.getLayoutData()).horizontalAlignment = SWT.RIGHT;
		// Start-on-duplicate uses the key from MonitorPolicyTab, so modifyText compares against
		// that constant rather than one of this class.
		m_condAAStartOnDuplicate = m_guiElements.addInputFieldSingle(comp3, MonitorPolicyTab.COND_AA_START_ONDUPLICATE, "AA Start on duplicate:   ", "0", 1, 1, 1, 1, 30, this);
		((GridData) m_condAAStartOnDuplicate.getLayoutData()).horizontalAlignment = SWT.LEFT;

		// operator action
		m_condOpaction_Field = m_guiElements.addInputFieldSingle(comp2, COND_OPACTION, "Operator Action: ", "", 5, 1, 1, 3, 20, this);
		m_condOpaction_Field.setTextLimit(255);
		setContentAssist(m_condOpaction_Field, m_Proposals4setText);
	}
	

	/**
	 * Builds the Match Variables group: a multi-select two-column table (variable, simplified
	 * pattern) with a TableViewer whose content and labels both come from one
	 * CondVFilterTableProvider, plus Add, Edit and Delete buttons. Edit and Delete start disabled
	 * and only the table's selection listener enables them; Add is disabled for read-only
	 * policies.
	 */
	public void createCondVFilterTable(Composite parent) {
		
		Group group = new Group(parent, SWT.SHADOW_IN);
		group.setText("Match Variables: ");
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 2;
		group.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1);
		gd.verticalIndent = 5;
		group.setLayoutData(gd);
		m_condVFilter_table = new Table(group, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_condVFilter_table.setHeaderVisible(true);
		m_condVFilter_table.setLinesVisible(true);
		
		// The table is three rows tall: the arial8 font height plus 5, times 3, e.g. height 8
		// gives 13 and a hint of 39; if reading the font fails, the fallback 12 gives 36.
		int fontHight = 12;
		try {
			fontHight = (int) (BMUI.font_arial8.getFontData()[0].height + 5f);
		} catch (Throwable e) {
			;
		}
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 3);
		gd.heightHint = fontHight * 3;
		m_condVFilter_table.setLayoutData(gd);

		TableColumn col1 = new TableColumn(m_condVFilter_table, SWT.LEFT);
		col1.setText("Variable");
		col1.setWidth(200); 

		TableColumn col2 = new TableColumn(m_condVFilter_table, SWT.LEFT);
		col2.setText("Simplified Pattern");
		col2.setWidth(500);

		m_condVFilter_table.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// read-only policies keep edit and delete disabled
				if (m_policyTab.isReadOnly()){
					return;
				}
				// Edit and Delete follow the selection: enabled for one or more selected rows,
				// disabled when the selection becomes empty.
				if (m_condVFilter_tv.getSelection().isEmpty()) {
					m_guiElements.enableField(m_condVFilter_edit_btn, false);
					m_guiElements.enableField(m_condVFilter_del_btn, false);
				} else {
					m_guiElements.enableField(m_condVFilter_edit_btn, true);
					m_guiElements.enableField(m_condVFilter_del_btn, true);
				}
			}
		});
		// Create a viewer
		m_condVFilter_tv = new TableViewer(m_condVFilter_table);
		// The provider starts with a null second argument and gets its rows later from init in
		// refreshFields.
		m_condVFilter_tableProvider = new CondVFilterTableProvider(m_condVFilter_tv, null);
		// content provider
		m_condVFilter_tv.setContentProvider(m_condVFilter_tableProvider);
		// label provider
		m_condVFilter_tv.setLabelProvider(m_condVFilter_tableProvider);
		// listeners
		m_condVFilter_tv.addDoubleClickListener(new IDoubleClickListener() {
			// A double-click runs the edit action directly, so its enabled state from the
			// constructor is not checked; run itself returns quietly when nothing is selected.
			public void doubleClick(DoubleClickEvent event) {
				EditCondVFilterAction editAction = new EditCondVFilterAction(m_policyTab.isDirty());
				editAction.run();
			}
		});
		addContentMenu_CondVFilterTable();

		// add buttons
		m_condVFilter_add_btn = m_guiElements.addButton(group, BTN_COND_VFILTER_ADD, "Add", !m_policyTab.isReadOnly(), 90, 20, 1, this);
		((GridData) m_condVFilter_add_btn.getLayoutData()).horizontalAlignment = SWT.FILL;

		m_condVFilter_edit_btn = m_guiElements.addButton(group, BTN_COND_VFILTER_EDIT, "Edit", false, 90, 20, 1, this);
		((GridData) m_condVFilter_edit_btn.getLayoutData()).horizontalAlignment = SWT.FILL;

		m_condVFilter_del_btn = m_guiElements.addButton(group, BTN_COND_VFILTER_DEL, "Delete", false, 90, 20, 1, this);
		((GridData) m_condVFilter_del_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
	}

	/**
	 * Attaches a popup menu to the table and registers it with the workbench site of PolicyView,
	 * which lets contributions from elsewhere extend it.
	 */
	public void addContentMenu_CondVFilterTable() {
		// [PopupMenu]
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// Remove-all is off while the menu is created and registered and on afterwards, so each
		// time the menu opens it is emptied and the listener below rebuilds it with new actions
		// whose enabled state reflects the current selection and dirty flag.
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(m_condVFilter_tv.getControl());
		m_condVFilter_tv.getControl().setMenu(menu);
		IWorkbenchPartSite site = PolicyView.getInstance().getSite();
		site.registerContextMenu(menuMgr, m_condVFilter_tv);

		menuMgr.setRemoveAllWhenShown(true);
		// For read-only policies no listener is added, so this class puts no items in the menu.
		if (!m_policyTab.isReadOnly()) {
			menuMgr.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					try {
						manager.add(new EditCondVFilterAction(m_policyTab.isDirty()));
						manager.add(new AddCondVFilterAction(m_policyTab.isDirty()));
						manager.add(new DeleteCondVFilterAction(m_policyTab.isDirty()));
						manager.add(new Separator());
						manager.add(new ValidatePatternAction(PatternValidator.SIMPLIFIED));
					} catch (RuntimeException e) {
						;
					}
				}
			});
		}
	}

    /**
     * Reloads the table from the provider and reapplies the previous selection by row index, not
     * by element, so after rows are inserted or removed a different row may end up selected.
     */
    public void refreshCondVFilterTable() {
		int[] selIndices = m_condVFilter_tv.getTable().getSelectionIndices();
		m_condVFilter_tv.setInput(m_condVFilter_tableProvider.getElements(null));
		m_condVFilter_tv.getTable().setSelection(selIndices);
		m_condVFilter_tv.getTable().select(selIndices);
	}

	/**
	 * Reloads the table and selects one row, clamped to the last row, then returns the index used.
	 * E.g. selIndex 5 with 3 rows selects and returns 2. With -1 the clamp is skipped and -1 is
	 * passed to the table; any value below -1 skips selection.
	 */
	public int refreshCondVFilterTable(int selIndex) {
		m_condVFilter_tv.setInput(m_condVFilter_tableProvider.getElements(null));
		if (selIndex > -1) {
			int count = m_condVFilter_tv.getTable().getItemCount();
			if (selIndex >= count) {
				selIndex = count - 1;
			}
		}
		if (selIndex >= -1) {
			m_condVFilter_tv.getTable().setSelection(selIndex);
			m_condVFilter_tv.getTable().select(selIndex);
		}
		return selIndex;
	}

	/**
	 * Registers Ctrl+Space content assist on ct with the given provider and no auto-activation
	 * characters, so proposals appear only on that key stroke; a ParseException is only printed.
	 */
	public void setContentAssist(Control ct, SimpleContentProposalProvider provider) {
		char[] autoActivationCharacters = new char[] {};
		try {
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
			new ContentProposalAdapter(ct, new TextContentAdapter(), provider, keyStroke, autoActivationCharacters);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes "host|agentID" for each agent into arr from index start onward, then sorts the whole
	 * array, including the entries before start. Returns the condition's auto-action node
	 * unchanged, or the entry of the agent whose ID equals it; e.g. node "42" with an agent at
	 * host "srv" and ID "42" gives "srv|42". arr needs start plus agents.size() slots, as both
	 * callers provide.
	 */
	public String fillArrayAndGetSelected(Collection<AgentCard> agents, String[] arr, int start) {
		// fills arr in place and returns the entry to select
		String selected = m_condition.getAutoAction_Node();
		Iterator<AgentCard> it = agents.iterator();
		int i = start;
		while (it.hasNext()) {
			AgentCard agentCard = it.next();
			// String.valueOf turns a null host into the text "null" rather than failing.
			arr[i] = new StringBuilder(String.valueOf(agentCard.getAgentHost())).append("|").append(agentCard.getAgentID()).toString();
			if (m_condition.getAutoAction_Node().equals(agentCard.getAgentID())) {
				selected = arr[i];
			}
			i++;
		}
		Arrays.sort(arr);
		return selected;
	}

	/**
	 * Copies every attribute of m_condition into the widgets. After construction m_init is false,
	 * so each setText here fires modifyText, which writes the value back; setCondition saves and
	 * restores the dirty flag around this call for that reason. Some empty attributes are stored
	 * as "" in the condition, and any exception is printed and stops the remaining fields from
	 * being filled.
	 */
	public void refreshFields() {
		try {
			m_condDescription_Field.setText(m_condition.getDescription());
			m_condAdvice_Field.setText(m_condition.getHelptext());
			if (m_condition.getInstructionAction() != null) {
				m_condInstruction_Field.setText(m_condition.getInstructionAction());
			}

			// show CAttributes size on the button:
			setCAButtonText(getCAttributesSize());

			m_chType_a.setSelection(false);
			if (m_condition.getTypeA() != 0) {
				m_chType_a.setSelection(true);
			}
			m_chType_k.setSelection(false);
			if (m_condition.getTypeK() != 0) {
				m_chType_k.setSelection(true);
			}

			m_chInsertClosed.setSelection(false);
			if (m_condition.getInsertClosed() != 0) {
				m_chInsertClosed.setSelection(true);
			}

			m_chDedupl.setSelection(m_condition.isDedupl());
			m_chDeduplKeyOnly.setSelection(m_condition.isDeduplKeyOnly());
			

			// a close mask requires de-duplication
			m_condIndicationKey_Field.setText(m_condition.getKey());
			m_condCloseMask_Field.setText(m_condition.getCloseMask());
			// Keeps the close-mask rule on load: a non-empty close mask with both de-duplication
			// modes off turns plain de-duplication on, in the checkbox and in the condition.
			if (m_condition.getCloseMask() != null && m_condition.getCloseMask().trim().length() > 0 && !m_condition.isDedupl() && !m_condition.isDeduplKeyOnly()) {
				m_chDedupl.setSelection(true);
				m_condition.setDedupl(true);
			}

			m_condIndicationGroup_Field.setText(m_condition.getGroupFilter());
			m_condApplicaton_Field.setText(m_condition.getApplicationFilter());
			m_condHost_Field.setText(m_condition.getNodeFilter());
			m_condObject_Field.setText(m_condition.getObjectFilter());
			m_condText_Field.setText(m_condition.getTextFilter());
			
			// A null vfilter is loaded into the provider as an empty string, giving an empty
			// table.
			if (m_condition.getVfilterAsInPolicy() != null) {
				m_condVFilter_tableProvider.init(m_condition.getVfilterAsInPolicy());
				refreshCondVFilterTable();
			} else {
				m_condVFilter_tableProvider.init("");
				refreshCondVFilterTable();
			}

			m_condSeverity_Text.setText(m_condition.getSeverityFilter());
			Collection<AgentCard> al = Repository.getInstance().getAgentCards();
			String[] arr = new String[al.size() + 2];
			arr[0] = "";
			arr[1] = "BOOM_SERVER";
			String selected = fillArrayAndGetSelected(al, arr, 2);
			// After sorting, the first entry that ends with the selected value is chosen; when the
			// node is empty, every entry ends with "" and the empty first entry is selected. The
			// combo text is set again to the raw node further down.
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].endsWith(selected)) {
					m_condAutoaction_CC.select(i);
					break;
				}
			}

			// SEVERITY
			String sevText = m_condition.getSeverityFilter();
			boolean isAll = sevText.equals("<*>");
			m_chUn.setSelection(sevText.indexOf("unknown") != -1 | isAll);
			m_chNo.setSelection(sevText.indexOf("normal") != -1 | isAll);
			m_chWa.setSelection(sevText.indexOf("warning") != -1 | isAll);
			m_chMi.setSelection(sevText.indexOf("minor") != -1 | isAll);
			m_chMa.setSelection(sevText.indexOf("major") != -1 | isAll);
			m_chCr.setSelection(sevText.indexOf("critical") != -1 | isAll);

// -------------- SET ------------------------------------------------
			// if empty, show the policy's global value greyed out
			String setApplication = m_condition.getSetApplication();
			if (setApplication != null && !setApplication.equals("")) {
				// set from this condition:
				m_condSetApplication_Field.setText(setApplication);
				m_condSetApplication_Field.setForeground(BMUI.color_black);
			} else {
				// An empty set-application is stored as "", and the global value is shown in grey
				// with the modify listener detached, so showing it does not copy it into the
				// condition.
				m_condition.setSetApplication("");
				// set from global:
				m_condSetApplication_Field.removeModifyListener(this);
				m_condSetApplication_Field.setText(m_policy.getSetApplication());
				m_condSetApplication_Field.setForeground(BMUI.color_darkGrey2);
				// add listener
				m_condSetApplication_Field.addModifyListener(this);
			}
			// -------------- SET GROUP------------------------------------------------
			String setGroup = m_condition.getSetGroup();
			if (setGroup != null && !setGroup.equals("")) {
				// set from this condition:
				m_condSetIndicationGroup_Field.setText(setGroup);
				m_condSetIndicationGroup_Field.setForeground(BMUI.color_black);
			} else {
				m_condition.setSetGroup("");
				// set from global:
				m_condSetIndicationGroup_Field.removeModifyListener(this);
				m_condSetIndicationGroup_Field.setText(m_policy.getSetGroup());
				m_condSetIndicationGroup_Field.setForeground(BMUI.color_darkGrey2);
				// add listener
				m_condSetIndicationGroup_Field.addModifyListener(this);
			}
			
			// severity:
			m_condSetSeverity_Combo.select(getSeverityTestListPosition(m_condition.getSetSeverity()));
			// text:
			if (m_condition.getSetText() == null) {
				// Null set text, object and host become "" before display, so the Text widgets
				// never receive null.
				m_condition.setSetText("");
			}
			if (m_condition.getSetObject() == null) {
				m_condition.setSetObject("");
			}
			if (m_condition.getSetNode() == null) {
				m_condition.setSetNode("");
			}
			m_condSetText_Field.setText(m_condition.getSetText());
			m_condSetObject_Field.setText(m_condition.getSetObject());
			m_condSetHost_Field.setText(m_condition.getSetNode());
			

			// silence time: whole minutes as "Nm", any other interval in seconds as "Ns", so that
			// validateSilenceTime reads back the same interval
			m_condSilenceTime_Field
					.setText(m_condition.getSuppressInterval() % 60 == 0 ? new StringBuilder(Integer.toString(m_condition.getSuppressInterval() / 60)).append("m").toString() : m_condition.getSuppressInterval() + "s");
			m_condSilenceCount_Field.setText(Integer.toString(m_condition.getSuppressCount()));
			m_condAutoaction_Field.setText(m_condition.getAutoAction());
			m_condAutoaction_CC.setText(m_condition.getAutoAction_Node());
			// ActionType (formerly Condition Type)
			if (m_condition.getActionType() == null || m_condition.getActionType().isEmpty()) {
				// An empty or missing action type defaults to SEND. STOP in any case picks a DROP
				// label, anything else a SEND label, and getExpected picks matched or unmatched;
				// e.g. STOP with expected false selects DROP unmatched at index 3.
				m_condition.setActionType("SEND");
			}
			if (m_condition.getActionType().equalsIgnoreCase("STOP")) {
				if (!m_condition.getExpected()) {
					m_condActionType_Combo.select(TYPES_AS_LIST.indexOf(DROP_UNMATCHED));
				} else {
					m_condActionType_Combo.select(TYPES_AS_LIST.indexOf(DROP_MATCHED));
				}
			} else {
				if (!m_condition.getExpected()) {
					m_condActionType_Combo.select(TYPES_AS_LIST.indexOf(SEND_UNMATCHED));
				} else {
					m_condActionType_Combo.select(TYPES_AS_LIST.indexOf(SEND_MATCHED));
				}
			}
			// time out
			m_condAutoactionTimeOut_Field.setText(new StringBuilder().append(m_condition.getAutoActionTimeout()).toString());
			// start on duplicate
			m_condAAStartOnDuplicate.setText(new StringBuilder().append(m_condition.getAutoActionOnDuplicate()).toString());
			
			// operator action
			m_condOpaction_Field.setText(m_condition.getOpAction());
			// set condition ID
			m_condID.setText(m_condition.getConditionId());
			// Proposals are rebuilt last, after the text filter and vfilter are in place, since
			// both feed them.
			refreshProposals();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}// refresh

	/**
	 * Rebuilds the shared proposal list from the defaults, the variables of the search pattern,
	 * the variables of the pattern part of the vfilter, and the SNMP trap placeholders when the
	 * application filter is exactly SNMPTrapd. m_toVfilter and the vfilter provider get only the
	 * search-pattern variables.
	 */
	private void refreshProposals() {
		// text
		List<String> values = new LinkedList<String>(Arrays.asList(PROPOSALS_DEFAULT));
		List<String> fromPattern = new LinkedList<String>();
		try {
			// get pattern
			String pattern = m_condition.getTextFilter();
			// get pattern = search text && valid = patternB then:
			PatternB p = PatternB.getPattern(pattern);
			// Named pattern variables become "<$name>". Without any, capture groups are counted by
			// splitting the Java pattern at each "(" not followed by "?": "a(\d+)b(x)" splits into
			// three pieces, giving <$var1> and <$var2>, while a non-capturing "(?:" is not
			// counted.
			if (p.getOvVariables().size() > 0) {
				for (Iterator<String> iterator = p.getOvVariables().iterator(); iterator.hasNext();) {
					String name = iterator.next();
					fromPattern.add(new StringBuilder("<$").append(name).append(">").toString());
				}
			} else {
				int groups = p.getJavaPattern().split("\\((?!\\?)").length;
				if (groups > 1) {
					for (int i = 1; i < groups; i++) {
						fromPattern.add(new StringBuilder("<$var").append(i).append(">").toString());
					}
				}
			}
			m_toVfilter = new LinkedList<String>();
			m_toVfilter.addAll(fromPattern);
			Collections.sort(m_toVfilter);
			m_Proposals4VFilter.setProposals(m_toVfilter.toArray(new String[] {}));
			// get vfilter and add it
			try {
				pattern = null;
				// The vfilter is split on whitespace and everything after the first token is
				// parsed as a pattern, e.g. "v1 abc" gives " abc". With a single token the pattern
				// is null; any exception here is swallowed and leaves fromPattern as it was.
				String[] aa = m_condition.getVfilterAsInPolicy().split("\\s+");
				if (aa.length > 1) {
					pattern = m_condition.getVfilterAsInPolicy().substring(aa[0].length());
				}
				p = PatternB.getPattern(pattern);
				for (Iterator<String> iterator = p.getOvVariables().iterator(); iterator.hasNext();) {
					String name = iterator.next();
					fromPattern.add(new StringBuilder("<$").append(name).append(">").toString());
				}
			} catch (Throwable e) {
				;
			}
			// SNMP trap variables
			if ("SNMPTrapd".equals(m_condition.getApplicationFilter())) {
				values.add("<$A>");
				values.add("<$e>");
				values.add("<$G>");
				values.add("<$S>");
				values.add("<$C>");
				values.add("<$o>");
				values.add("<$#>");
			}
			// Pattern variables are sorted on their own and appended after the defaults, and then
			// the whole list is sorted again.
			Collections.sort(fromPattern);
			values.addAll(fromPattern);
			Collections.sort(values);
		} catch (Throwable e) {
			// On any failure the defaults are kept and whatever pattern variables were found so
			// far are appended unsorted.
			values.addAll(fromPattern);
		}
		m_Proposals4setText.setProposals(values.toArray(new String[] {}));
	}

	/**
	 * Counts the non-blank entries of the custom-attribute list of a clone of the condition, e.g.
	 * ["a", " ", ""] counts 1.
	 */
	private Integer getCAttributesSize() {
		int size = 0;
		@SuppressWarnings("unchecked")
		List<String> caList = m_condition.clone().getCustomAttributes();
		for (int i = 0; i < caList.size(); i++) {
			if (caList.get(i).trim().length() > 0) {
				size++;
			}
		}
		return size;
	}

	/**
	 * Labels the button "Custom Attributes (n)"; called on every refresh and after the dialog
	 * hands back a list.
	 */
	private void setCAButtonText(int count) {
		m_cAttributes_Button.setText(new StringBuilder("Custom Attributes (").append(count).append(")").toString());
	}

	private HashMap<String, Image> getSeverityImageList() {
		return m_severityList;
	}

	/**
	 * Returns the index in FilterPolicyTab.SEVERITY_LIST whose text equals sev ignoring case,
	 * searching from index 1; null counts as "", and no match returns 0, so entry 0 is the
	 * fallback selection.
	 */
	private int getSeverityTestListPosition(String sev) {
		int res = 0;
		if (sev == null) {
			sev = "";
		}
		for (int i = 1; i < getSeverityTextList().length; i++) {
			if (getSeverityTextList()[i].equalsIgnoreCase(sev)) {
				return i;
			}
		}
		return res;
	}

	private String[] getSeverityTextList() {
		return FilterPolicyTab.SEVERITY_LIST;
	}

	/**
	 * Replaces the edited condition and refills the widgets while keeping the dirty flag as it
	 * was, since the setText calls in refreshFields reach modifyText and can mark the tab dirty.
	 */
	public void setCondition(MsgCondition c) {
		boolean isDirty = m_policyTab.isDirty();
		this.m_condition = c;
		refreshFields();
		m_policyTab.setDirty(isDirty);
	}

	public MsgCondition getCondition() {
		return m_condition;
	}

	// used by filter pattern
	public void setPattern(String patternNew) {
		// Setting the text fires modifyText, which stores the pattern, validates it and rebuilds
		// the proposals.
		m_condText_Field.setText(patternNew);
	}

	/**
	 * True only when the latest run of each of the five validators succeeded; it reads the flags
	 * and parses nothing again.
	 */
	public boolean validateAll() {
		if (m_isSilenceTimeValid && m_isSilenceCountValid && m_isTimeoutValid && m_isStartOnDupValid && m_isSearchTextValid) {
			return true;
		}
		return false;
	}

    /**
     * Reads the silence time field into the condition's suppress interval in seconds. A plain
     * positive integer counts as minutes, e.g. "5" stores 300. Any other text, including "0", goes
     * to Interval.parseInterval in lower case; a non-negative result is stored as is, a negative
     * one turns the field red. A NumberFormatException from that parse leaves the flag false and
     * the background unchanged.
     */
    public void validateSilenceTime() {
		m_isSilenceTimeValid = false;
		String silenceInterval = m_condSilenceTime_Field.getText().trim();
		// A negative stored interval is reset to 0 before parsing, so the condition holds a
		// non-negative value even when the new text fails.
		if (m_condition.getSuppressInterval() < 0) {
			m_condition.setSuppressInterval(0);
		}
		
        try {
            int parsed = Integer.parseInt(silenceInterval);
            if (parsed > 0) {
				m_condition.setSuppressInterval(parsed * 60);
				m_condSilenceTime_Field.setBackground(BMUI.defaultBackground);
				m_isSilenceTimeValid = true;
                return;
			}
		} catch (NumberFormatException e) {
			; // nothing to do here
		}
        try {
            int parsed = Interval.parseInterval(silenceInterval.toLowerCase(), 0).getIntervalSeconds();
            if (parsed >= 0) {
				m_condition.setSuppressInterval(parsed);
				m_condSilenceTime_Field.setBackground(BMUI.defaultBackground);
				m_isSilenceTimeValid = true;
			} else {
				m_condSilenceTime_Field.setBackground(BMUI.color_critical);
			}
		} catch (NumberFormatException e) {
			; // nothing to do here
		}
	}

	/**
	 * Any text that Integer.valueOf accepts, negative values included, is stored as the suppress
	 * count; otherwise the field turns red and the condition keeps its previous count.
	 */
	public void validateSilenceCount() {
		m_isSilenceCountValid = false;
		String silenceCount = m_condSilenceCount_Field.getText().trim();
		try {
			int sCount = Integer.valueOf(silenceCount);
			m_condition.setSuppressCount(sCount);
			m_condSilenceCount_Field.setBackground(BMUI.defaultBackground);
			m_isSilenceCountValid = true;
		} catch (Throwable e) {
			m_condSilenceCount_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Same scheme for the auto-action timeout in seconds: any integer is stored, any other text
	 * turns the field red and leaves the condition unchanged.
	 */
	public void validateTimeout() {
		m_isTimeoutValid = false;
		String value = m_condAutoactionTimeOut_Field.getText().trim();
		try {
			int timeout = Integer.parseInt(value);
			m_condition.setAutoActionTimeout(timeout);
			m_condAutoactionTimeOut_Field.setBackground(BMUI.defaultBackground);
			m_isTimeoutValid = true;
		} catch (Throwable e) {
			m_condAutoactionTimeOut_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Same scheme for the start-on-duplicate value; the field's initial text "0" parses.
	 */
	public void validateStartOnDup() {
		m_isStartOnDupValid = false;
		String value = m_condAAStartOnDuplicate.getText().trim();
		try {
			int index = Integer.parseInt(value);
			m_condition.setAutoActionOnDuplicate(index);
			m_condAAStartOnDuplicate.setBackground(BMUI.defaultBackground);
			m_isStartOnDupValid = true;
		} catch (Throwable e) {
			m_condAAStartOnDuplicate.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Checks a search pattern without storing it. Text starting with "java=" in any case must be
	 * accepted by the PatternB constructor; any other text must compile as a java.util.regex
	 * pattern with DOTALL. A RuntimeException, including one caused by a null argument, marks it
	 * invalid and turns the field red.
	 */
	public void validateSearchText(String patternStr) {
		m_isSearchTextValid = false;
		try {
			if (patternStr.toLowerCase().startsWith("java=")) {
				new PatternB(patternStr);
				m_isSearchTextValid = true;
			} else {
				Pattern.compile(patternStr, Pattern.DOTALL);
				m_isSearchTextValid = true;
			}
		} catch (RuntimeException e) {
			;
		}

		if (m_isSearchTextValid) {
			m_condText_Field.setBackground(BMUI.defaultBackground);
		} else {
			m_condText_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Opens the blocking pattern validation dialog on the trimmed search text and returns its
	 * return code; widgetSelected compares the field text before and after to tell whether the
	 * dialog changed the pattern.
	 */
	public int validateSearchPattern() {
		String pattern = m_condText_Field.getText().trim();
		PatternValidationDialog pvd = new PatternValidationDialog(Display.getCurrent().getActiveShell(), pattern, this);
		Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
		pvd.setBlockOnOpen(true);
		return pvd.open();
	}

	/**
	 * 
	 * @param customAttributes
	 */
	public void updateCustomAttributes(List<String> customAttributes) {
		// Called with the edited attribute list: marks the tab dirty in every case, replaces the
		// contents of the condition's list in place, then relabels the button with the new
		// non-blank count.
		this.m_policyTab.setDirty(true);
		this.m_condition.getCustomAttributes().clear();
		this.m_condition.getCustomAttributes().addAll(customAttributes);
		setCAButtonText(getCAttributesSize());
	}

	/**
	 * Swaps in another condition from outside: records dataChanged, refills the widgets with the
	 * dirty flag preserved and redraws the parent.
	 */
	public void reload(MsgCondition c, boolean dataChanged) {
		m_dataChanged = dataChanged;
		setCondition(c);
		m_parent.redraw();
	}

	/***********************************************************************************************
	 * LISTENERS **********************************************************************************************
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		// Ignores edits while the panel is being built and filled for the first time.
		if (m_init) {
			return;
		}

		String fieldName = "";
		String oldValue = "";
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text field = (Text) e.getSource();
			// The widget's data holds its key, which picks the condition attribute to update. Each
			// branch first keeps the old value for the dirty check at the end, then stores the
			// trimmed new value; numeric fields call their validator instead, which stores the
			// value only when it parses.
			fieldName = (String) field.getData();
			String value = field.getText().trim();
			if (fieldName.equals(COND_DESCRIPTION)) {
				oldValue = m_condition.getDescription();
				m_condition.setDescription(value);

				// refresh table - only name is changed
				m_conditionList.initList();
				// The condition list is rebuilt and its table redrawn so it picks up the new
				// description.
				m_conditionList.updateTable();

			} else if (fieldName.equals(COND_ADVICE)) {
				oldValue = m_condition.getHelptext();
				m_condition.setHelptext(value);
			} else if (fieldName.equals(COND_INSTRUCTION)) {
				oldValue = m_condition.getInstructionAction();
				m_condition.setInstructionAction(value);
			} else if (fieldName.equals(COND_OBJKEY)) {
				oldValue = m_condition.getKey();
				m_condition.setKey(value);
			} else if (fieldName.equals(COND_CLOSE_MASK)) {
				oldValue = m_condition.getCloseMask();
				m_condition.setCloseMask(value);
			} else if (fieldName.equals(COND_INDICATION_GRP)) {
				oldValue = m_condition.getGroupFilter();
				m_condition.setGroupFilter(value);
			} else if (fieldName.equals(COND_APPLICATION)) {
				oldValue = m_condition.getApplicationFilter();
				m_condition.setApplicationFilter(value);
			} else if (fieldName.equals(COND_HOST)) {
				oldValue = m_condition.getNodeFilter();
				m_condition.setNodeFilter(value);
			} else if (fieldName.equals(COND_OBJECT)) {
				oldValue = m_condition.getObjectFilter();
				m_condition.setObjectFilter(value);
			} else if (fieldName.equals(COND_TEXT)) {
				oldValue = m_condition.getTextFilter();
				m_condition.setTextFilter(value);
				// The search text is stored even when invalid; validation only colours the field
				// and sets the flag, and the proposals are rebuilt from the new pattern.
				validateSearchText(value);
				refreshProposals();
			} else if (fieldName.equals(COND_SET_APPLICATION)) {
				oldValue = m_condition.getSetApplication();
				if (value != null && !value.equals("")) {
					m_condition.setSetApplication(value);

					field.setForeground(BMUI.color_black);
				} else {
					// empty: the field shows the global value greyed out
					m_condition.setSetApplication("");
					field.setForeground(BMUI.color_darkGrey2);
				}
			} else if (fieldName.equals(COND_SET_INDICATION_GRP)) {
				oldValue = m_condition.getSetGroup();
				if (value != null && !value.equals("")) {
					m_condition.setSetGroup(value);
					field.setForeground(BMUI.color_black);
				} else {
					// empty: the field shows the global value greyed out
					m_condition.setSetGroup("");
					field.setForeground(BMUI.color_darkGrey2);
				}
			} else if (fieldName.equals(COND_SET_TEXT)) {
				oldValue = m_condition.getSetText();
				m_condition.setSetText(value);
			} else if (fieldName.equals(COND_SET_OBJECT)) {
				oldValue = m_condition.getSetObject();
				m_condition.setSetObject(value);
			} else if (fieldName.equals(COND_SET_HOST)) {
				oldValue = m_condition.getSetNode();
				m_condition.setSetNode(value);
			} else if (fieldName.equals(COND_SILENCE_TIME)) {
				value = value.trim();
				// The old value is rebuilt in the same "Nm" or "Ns" form the field displays, so an
				// unchanged entry compares equal in the dirty check below.
				oldValue = m_condition.getSuppressInterval() % 60 == 0 ? m_condition.getSuppressInterval()/60 + "m" : m_condition.getSuppressInterval() + "s";
				// validateSilenceTime reads the field itself, so value here serves only the dirty
				// check; e.g. a stored 300 gives oldValue "5m", and typing "5m" leaves the tab
				// clean.
				validateSilenceTime();
			} else if (fieldName.equals(COND_SILENCE_COUNT)) {
				value = value.trim();
				oldValue = new StringBuilder().append(m_condition.getSuppressCount()).toString();
				validateSilenceCount();
			} else if (fieldName.equals(COND_AUTOACTION)) {
				oldValue = m_condition.getAutoAction();
				m_condition.setAutoAction(value);
			} else if (fieldName.equals(COND_AUTOACTION_TIMEOUT)) {
				value = value.trim();
				oldValue = new StringBuilder().append(m_condition.getAutoActionTimeout()).toString();
				validateTimeout();
			} else if (fieldName.equals(MonitorPolicyTab.COND_AA_START_ONDUPLICATE)) {
				value = value.trim();
				oldValue = new StringBuilder().append(m_condition.getAutoActionOnDuplicate()).toString();
				validateStartOnDup();
			} else if (fieldName.equals(COND_OPACTION)) {
				oldValue = m_condition.getOpAction();
				m_condition.setOpAction(value);
			} 
		
			// The tab is marked dirty only when old and new differ after line breaks (LF with any
			// preceding CRs) are removed, null counting as ""; adding or removing line breaks
			// alone is not a change.
			if (!m_init && !((oldValue == null ? "" : oldValue).replaceAll("\r*\n", "").equals((value == null ? "" : value).replaceAll("\r*\n", "")))) {
				m_policyTab.setDirty(true);
			
			}
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Handles buttons, checkboxes, the plain CCombo and the image combos. The dirty flag at entry
	 * is captured first, so branches that open dialogs can put it back when nothing changed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		boolean origDirtyStatus = m_policyTab.isDirty();
		// buttons
		if (obj instanceof Button) {
			Button b = (Button) e.getSource();
			String buttonName = (String) b.getData();
			if (buttonName.equals(BUTTON_VALIDATE)) {
				String oldPattern = m_condText_Field.getText().trim();
				// The dialog may rewrite the search text through setPattern; the tab is marked
				// dirty only if the trimmed text differs afterwards, otherwise the flag captured
				// on entry is restored.
				validateSearchPattern();
				String newPattern = m_condText_Field.getText().trim();
				if (!m_init) {
					if (newPattern.equals(oldPattern)) {
						m_policyTab.setDirty(origDirtyStatus);
					} else {
						m_policyTab.setDirty(true);
					}
				}

			} else if (buttonName.equals(BUTTON_DISPLAY_CA)) {
				// Opening the dialog is not an edit, so the entry dirty flag is restored. The
				// dialog gets the clone's attribute list, and edits come back through
				// updateCustomAttributes.
				m_policyTab.setDirty(origDirtyStatus);

				@SuppressWarnings("unchecked")
				List<String> cAttributes = m_condition.clone().getCustomAttributes();
				// An open dialog is reactivated with a synthetic shell event instead of opening a
				// second one.
				if (m_cad != null && !m_cad.isDisposed()) {
					Event activateEvent = new Event();
					activateEvent.widget = e.widget;
					m_cad.shellActivated(new ShellEvent(activateEvent));
				} else {
					m_cad = new CustomerAttributesDialog(cAttributes, m_policyTab.isReadOnly(), this);
					m_cad.open();
				}

			} else if (buttonName.equals(SELECT_TYPE_A)) {
				// The two metric checkboxes act like radio buttons that may both be off: checking
				// A clears K in widget and condition, and unchecking A leaves K as it is; the K
				// branch mirrors this.
				m_condition.setTypeA(0);
				if (m_chType_a.getSelection()) {
					m_condition.setTypeA(1);
					m_condition.setTypeK(0);
					m_chType_k.setSelection(false);
				} else {
					m_condition.setTypeA(0);
				}
				if (!m_init) {
					m_policyTab.setDirty(true);
				}
			} else if (buttonName.equals(SELECT_TYPE_K)) {
				m_condition.setTypeK(0);
				if (m_chType_k.getSelection()) {
					m_condition.setTypeK(1);
					m_condition.setTypeA(0);
					m_chType_a.setSelection(false);
				} else {
					m_condition.setTypeK(0);
				}
				if (!m_init) {
					m_policyTab.setDirty(true);
				}
			} else if (buttonName.equals(SELECT_INSERT_CLOSED)) {
				m_condition.setInsertClosed(0);
				if (m_chInsertClosed.getSelection()) {
					m_condition.setInsertClosed(1);
				}
				if (!m_init) {
					m_conditionList.updateTable();
					m_policyTab.setDirty(true);
				}
			} else if (buttonName.equals(SELECT_DEDUPL)) {
				// While a close mask is set and plain de-duplication is on, unchecking is
				// reverted: the box is selected again and the condition keeps de-duplication.
				// Otherwise the condition follows the box, and turning it on turns key-only off.
				if (m_condition.getCloseMask() != null && m_condition.getCloseMask().trim().length() > 0 && m_condition.isDedupl()) {
					e.doit = false;
					m_chDedupl.setSelection(true);
				} else {
					m_condition.setDedupl(m_chDedupl.getSelection());
					if (m_condition.isDedupl()) {
						m_chDeduplKeyOnly.setSelection(false);
						m_condition.setDeduplKeyOnly(false);
					}
					if (!m_init) {
						m_conditionList.updateTable();
						m_policyTab.setDirty(true);
					}
				}
			} else if (buttonName.equals(SELECT_DEDUPL_KEYONLY)) {
				// Mirror of the SELECT_DEDUPL branch: key-only cannot be turned off while a close
				// mask is set, and turning it on turns plain de-duplication off.
				if (m_condition.getCloseMask() != null && m_condition.getCloseMask().trim().length() > 0 && m_condition.isDeduplKeyOnly()) {
					e.doit = false;
					m_chDeduplKeyOnly.setSelection(true);
				} else {
					m_condition.setDeduplKeyOnly(m_chDeduplKeyOnly.getSelection());
					if (m_condition.isDeduplKeyOnly()) {
						// set Deduplication off:
						m_chDedupl.setSelection(false);
						m_condition.setDedupl(false);
					}
					if (!m_init) {
						m_conditionList.updateTable();
						m_policyTab.setDirty(true);
					}
				}
			} else if (buttonName.equals(SELECT_UNKNOWN) || buttonName.equals(SELECT_NORMAL) || buttonName.equals(SELECT_WARNING) || buttonName.equals(SELECT_MINOR) || buttonName.equals(SELECT_MAJOR)
					|| buttonName.equals(SELECT_CRITICAL)) {
				// Severity filter format. If all six boxes are checked, the filter is "<*>" (all
				// severities). A single box gives its bare name, e.g. "minor". Several boxes give
				// "<[unknown|minor]>" in the fixed order unknown, normal, warning, minor, major,
				// critical. No box checked also gives "".
				boolean isAll = m_chUn.getSelection() && m_chNo.getSelection() && m_chWa.getSelection() && m_chMi.getSelection() && m_chMa.getSelection()
						&& m_chCr.getSelection();
				if (isAll) {
					// all severities selected
					m_condSeverity_Text.setText("<*>");
					m_condition.setSeverityFilter("<*>");
				} else {
					StringBuffer sb = new StringBuffer();
					if (m_chUn.getSelection()) {
						if (sb.length() != 0)
							sb.append("|");
						sb.append("unknown");
					}
					if (m_chNo.getSelection()) {
						if (sb.length() != 0)
							sb.append("|");
						sb.append("normal");
					}
					if (m_chWa.getSelection()) {
						if (sb.length() != 0)
							sb.append("|");
						sb.append("warning");
					}
					if (m_chMi.getSelection()) {
						if (sb.length() != 0)
							sb.append("|");
						sb.append("minor");
					}
					if (m_chMa.getSelection()) {
						if (sb.length() != 0)
							sb.append("|");
						sb.append("major");
					}
					if (m_chCr.getSelection()) {
						if (sb.length() != 0)
							sb.append("|");
						sb.append("critical");
					}
					if (sb.indexOf("|") != -1) {
						sb.insert(0, "<[").append("]>");
					}
					m_condSeverity_Text.setText(sb.toString());
					// The same string is shown in the read-only severity field and stored as the
					// condition's severity filter.
					m_condition.setSeverityFilter(sb.toString());

				}
				m_condSeverity_Text.redraw();
				if (!m_init) {
					m_policyTab.setDirty(true);
				}
			}
			else if (buttonName.equals(BTN_COND_VFILTER_EDIT)) {
				// The three table buttons run the same Action classes as the context menu, passing
				// the dirty flag captured on entry so that a cancelled dialog can restore it.
				EditCondVFilterAction editAction = new EditCondVFilterAction(origDirtyStatus);
				editAction.run();

			} else if (buttonName.equals(BTN_COND_VFILTER_ADD)) {
				AddCondVFilterAction addAction = new AddCondVFilterAction(origDirtyStatus);
				addAction.run();

			} else if (buttonName.equals(BTN_COND_VFILTER_DEL)) {
				DeleteCondVFilterAction delAction = new DeleteCondVFilterAction(origDirtyStatus);
				delAction.run();
			}
		}// event from button
			// COMBO-Box(Drop down)
		else if (obj instanceof CCombo) {
			CCombo combo = (CCombo) e.getSource();
			String comboName = (String) combo.getData();
			// For a combo keyed COND_NEGATION, "TRUE" means not expected and "FALSE" means
			// expected; the tab is marked dirty only when this flips the stored value.
			if (comboName.equals(COND_NEGATION)) {
				if ((combo.getText().toUpperCase().equals("TRUE"))) {
					if (m_condition.getExpected() && !m_init) {
						m_policyTab.setDirty(true);
					}
					m_condition.setExpected(false);
				} else if ((combo.getText().toUpperCase().equals("FALSE"))) {
					if (!m_condition.getExpected() && !m_init) {
						m_policyTab.setDirty(true);
					}
					m_condition.setExpected(true);
				}
			} else if (comboName.equals(COND_AUTOACTION_HOST)) {
				// Takes the agent ID after the first '|' of a "host|agentID" entry, or the whole
				// text for BOOM_SERVER, the empty entry or typed text; e.g. "srv|42" stores "42".
				// The tab is marked dirty only if the node changes.
				String text = combo.getText().trim();
				String newNode = null;
				if (text.indexOf('|') != -1) {
					newNode = text.substring(text.indexOf('|') + 1);
				} else {
					newNode = text;
				}
				if (!m_condition.getAutoAction_Node().equals(newNode)) {
					m_condition.setAutoAction_Node(newNode);
					if (!m_init) {
						m_policyTab.setDirty(true);
					}
				}
			}
		}
		// COMBO-Box(Drop down) - image combo
		else if (obj instanceof ImageCombo) {
			ImageCombo iCombo = (ImageCombo) e.getSource();
			String comboName = (String) iCombo.getData();
			// set severity
			if (comboName.equals(COND_SET_SEVERITY)) {
				// The chosen text is stored as given, and the condition list table is redrawn
				// along with the dirty mark.
				String text = iCombo.getText();
				if (m_condition.getSetSeverity() == null || !m_condition.getSetSeverity().equals(text)) {
					m_condition.setSetSeverity(text);
					if (!m_init) {
						m_policyTab.setDirty(true);
						m_conditionList.updateTable();
					}
				}

				// type
			} else if (comboName.equals(COND_ACTIONTYPE)) {
				String text = iCombo.getText();
				// Maps the label to action type and expectation: SEND matched is SEND with
				// expected true, DROP unmatched is STOP with expected false, and so on.
				if (!m_condition.getActionType().equals(text)) {
					if (SEND_MATCHED.equals(text)) {
						m_condition.setActionType("SEND");
						m_condition.setExpected(true);
					} else if (DROP_MATCHED.equals(text)) {
						m_condition.setActionType("STOP");
						m_condition.setExpected(true);
					} else if (SEND_UNMATCHED.equals(text)) {
						m_condition.setActionType("SEND");
						m_condition.setExpected(false);
					} else if (DROP_UNMATCHED.equals(text)) {
						m_condition.setActionType("STOP");
						m_condition.setExpected(false);
					}
					if (!m_init) {
						m_conditionList.updateTable();
						m_policyTab.setDirty(true);
					}
				}
			}
		}// Action type combo combo
	}

	public void mouseUp(MouseEvent e) {
		// On the first click into an empty set-application or set-group field, which then shows
		// the global value, the whole text is selected so typing replaces it; later clicks until
		// focus is lost place the caret normally.
		if (e.getSource() instanceof Text) {
			Text field = (Text) e.getSource();
			String name = (String) field.getData();

			if (name.equals(COND_SET_APPLICATION)) {
				// select the shown global value on the first click
				if (m_condition.getSetApplication() == null || m_condition.getSetApplication().equals("")) {
					// Application can be empty, we set it then to blank
					m_condition.setSetApplication("");
					if (!m_registerMouseClick.contains(COND_SET_APPLICATION)) {
						m_registerMouseClick.add(COND_SET_APPLICATION);
						field.selectAll();
					}
				}
			} else if (name.equals(COND_SET_INDICATION_GRP)) {
				// select the shown global value on the first click
				if (m_condition.getSetGroup() == null || m_condition.getSetGroup().equals("")) {
					// Group can be empty, we set it then to blank
					m_condition.setSetGroup("");
					if (!m_registerMouseClick.contains(COND_SET_INDICATION_GRP)) {
						m_registerMouseClick.add(COND_SET_INDICATION_GRP);
						field.selectAll();
					}
				}
			}
		}
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
	}

	/******************************************************************************************
	 * ACTIONS *******************************************************************************************
	 */
	public static void setFieldToGlobalValue(Text field, String value) {
		// The listener is removed around setText so the global value is only shown and not written
		// into the condition by modifyText; the grey foreground marks it as inherited.
		field.removeModifyListener(m_filterCondDetails);
		field.setText(value);
		field.addModifyListener(m_filterCondDetails);
		field.setForeground(BMUI.color_darkGrey2);
	}

	/**
	 * Context-menu action that opens a PVDialog on the simplified pattern in column 1 of the
	 * selected row, with the validator type given to the constructor.
	 */
	public class ValidatePatternAction extends Action {

		private String m_type = null;

		public ValidatePatternAction(String type) {
			super("validatepattern");
			setId("validatepattern");
			setText("Validate Pattern");
			m_type = type;
			// The enabled state is fixed at construction; the menu builds new actions each time it
			// opens, so it matches the selection at that moment.
			StructuredSelection ssel = (StructuredSelection) m_condVFilter_tv.getSelection();
			if (ssel.isEmpty()) {
				setEnabled(false);
			}
		}

		@Override
		public void run() {
			// Reads the first selected row; from the menu it runs only when enabled, that is, with
			// a selection.
			int selIndex = m_condVFilter_tv.getTable().getSelectionIndex();
			TableItem ti = m_condVFilter_tv.getTable().getItem(selIndex);
			String pattern = ti.getText(1);
			PVDialog pvd = new PVDialog(pattern, m_type);
			pvd.open();
		}
	}

	/**
	 * Deletes the selected match-variable rows after confirmation and writes the provider's new
	 * policy string back to the condition.
	 */
	public class DeleteCondVFilterAction extends Action {

		private boolean m_origDirtyStatus = false;

		public DeleteCondVFilterAction(boolean origDirtyStatus) {
			super("deletecondvfilter");
			setId("deletecondvfilter");
			setText("Delete");
			m_origDirtyStatus = origDirtyStatus;

			ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
			StructuredSelection ssel = (StructuredSelection) m_condVFilter_tv.getSelection();
			if (ssel.isEmpty()) {
				setEnabled(false);
			}
		}

		@Override
		public void run() {
			// Collects the provider's elements at the selected indices only to list them in the
			// confirmation dialog.
			List<String> elements = new LinkedList<String>();
			int[] selIndices = m_condVFilter_tv.getTable().getSelectionIndices();
			for (int i = 0; i < selIndices.length; i++) {
				String elem = m_condVFilter_tableProvider.getElement(selIndices[i]);
				if (elem != null) {
					elements.add(elem);
				}
			}

			// The dialog gets its own child shell of the active shell, disposed as soon as the
			// blocking dialog returns.
			Shell dialogShell = new Shell(Display.getCurrent().getActiveShell());
			ShowMessageDialog md = new ShowMessageDialog(dialogShell, "   Delete Variables",
					"Do you want to delete the following Variables/Patterns:", new StringBuilder().append(elements.size()).append(" Variables/Patterns to delete!")
							.toString(), true, "Delete", elements, "No Variables to delete!");
			md.setBlockOnOpen(true);
			md.open();
			dialogShell.dispose();
			// Return code 0 confirms. removeElement takes no arguments, so which rows go is
			// decided inside the provider; the table is then reloaded with the current selection
			// index clamped.
			if (md.getReturnCode() == 0) {

				m_condVFilter_tableProvider.removeElement();
				refreshCondVFilterTable(m_condVFilter_tv.getTable().getSelectionIndex());

				// The condition and dirty flag change only if the provider's policy string differs
				// from the stored vfilter.
				String newVFilter = m_condVFilter_tableProvider.getVFilterAsInPolicy();
				if (!m_condition.getVfilterAsInPolicy().equals(newVFilter)) {
					m_condition.setVfilterAsInPolicy(newVFilter);
					if (!m_init) {
						m_policyTab.setDirty(true);
					}
				}
			} else {
				// On cancel, the dirty flag from before the action is restored.
				m_policyTab.setDirty(m_origDirtyStatus);
			}
		}

	}

	/**
	 * Opens CondVFilterDialog with index -1 and no variable or pattern, offering m_toVfilter as
	 * variable names; the dialog receives this action, whose addCondVFilter and resetDirtyStatus
	 * are the callbacks it can use.
	 */
	public class AddCondVFilterAction extends Action {

		private boolean m_origDirtyStatus = false;

		public AddCondVFilterAction(boolean origDirtyStatus) {
			super("addcondvfilter");
			setId("addcondvfilter");
			setText("Add");
			m_origDirtyStatus = origDirtyStatus;
		}

		@Override
		public void run() {
			CondVFilterDialog cvfDialog = new CondVFilterDialog(m_parent.getShell(), -1, m_toVfilter, null,  null, this);
			cvfDialog.open();
		}

		public void addCondVFilter(String condVFilter) {
			m_condVFilter_tableProvider.addElement(condVFilter);
			// The new row is not yet in the table, so item count minus 1 plus 1 is the old count,
			// which is the new last index when the provider appends; e.g. 3 rows before adding
			// selects index 3. refreshCondVFilterTable clamps it in any case.
			int numOfElems = m_condVFilter_tv.getTable().getItemCount() - 1;
			refreshCondVFilterTable(numOfElems + 1);

			String newVFilter = m_condVFilter_tableProvider.getVFilterAsInPolicy();
			// A null stored vfilter also counts as changed.
			if (m_condition.getVfilterAsInPolicy() == null || !m_condition.getVfilterAsInPolicy().equals(newVFilter)) {
				m_condition.setVfilterAsInPolicy(newVFilter);
				if (!m_init) {
					m_policyTab.setDirty(true);
				}
			}
		}

		/**
		 * Puts back the dirty flag captured when the action was created, for the case where
		 * nothing is added.
		 */
		public void resetDirtyStatus() {
			m_policyTab.setDirty(m_origDirtyStatus);
		}
	}

	/**
	 * Edits one row through CondVFilterDialog, passing its index, variable and pattern;
	 * updateTable applies the result.
	 */
	public class EditCondVFilterAction extends Action {

		private int m_selIndex = 0;
		private StructuredSelection m_ssel = null;
		private boolean m_origDirtyStatus = false;

		public EditCondVFilterAction(boolean origDirtyStatus) {
			super("editcondvfilter");
			setId("editcondvfilter");
			setText("Edit");
			m_origDirtyStatus = origDirtyStatus;
			m_ssel = (StructuredSelection) m_condVFilter_tv.getSelection();
			// Disabled unless exactly one row is selected; run itself only checks that at least
			// one is and takes the first.
			if (m_ssel.isEmpty() || (m_ssel.size() > 1)) {
				setEnabled(false);
			}
		}

		@Override
		public void run() {
			int[] indices = m_condVFilter_tv.getTable().getSelectionIndices();
			if (indices.length > 0) {

				m_selIndex = indices[0];
				TableItem ti = m_condVFilter_tv.getTable().getItem(m_selIndex);
				String variable = ti.getText(0);
				String pattern = ti.getText(1);

				CondVFilterDialog cvfDialog = new CondVFilterDialog(m_parent.getShell(), m_selIndex, m_toVfilter, variable, pattern, this);
				cvfDialog.open();
			}
		}

		/**
		 * Lets the provider replace the old entry with the new one at selIndex, then reselects the
		 * row remembered by run (clamped) rather than the passed index, and stores the provider's
		 * policy string in the condition when it differs.
		 */
		public void updateTable(int selIndex, String condVFilterOLD, String condVFilterNEW) {
			m_condVFilter_tableProvider.updateElement(selIndex, condVFilterOLD, condVFilterNEW);
			m_selIndex = refreshCondVFilterTable(m_selIndex);
			m_condVFilter_tv.getTable().setSelection(m_selIndex);
			m_condVFilter_tv.getTable().select(m_selIndex);

			String newVFilter = m_condVFilter_tableProvider.getVFilterAsInPolicy();
			if (m_condition.getVfilterAsInPolicy() == null || !m_condition.getVfilterAsInPolicy().equals(newVFilter)) {
				m_condition.setVfilterAsInPolicy(newVFilter);
				if (!m_init) {
					m_policyTab.setDirty(true);
				}
			}
		}

		/**
		 * Restores the dirty flag captured when the action was created, for an edit that ends
		 * without a change.
		 */
		public void resetDirtyStatus() {
			m_policyTab.setDirty(m_origDirtyStatus);
		}

	}//EditCondVFilterAction

}
