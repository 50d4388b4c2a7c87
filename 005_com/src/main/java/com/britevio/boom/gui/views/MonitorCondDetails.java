/*
 * Builds the SWT detail form for one monitor condition of a policy and keeps the form and a
 * Condition object in step in both directions. refreshFields copies the condition into the
 * widgets. The listener methods (modifyText, widgetSelected, mouseUp) write each user edit back
 * into the same Condition and mark the owning MonitorPolicyTab dirty. They also refresh the
 * MonitorCondListProvider table when a shown column changes. Five numeric fields keep validity
 * flags that validateAll combines. The m_init and m_dataChanged flags, together with temporarily
 * detached modify listeners, stop programmatic refills from writing placeholder text back or
 * marking the policy dirty.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.CustomerAttributesDialog;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ImageCombo;
import com.britevio.boom.gui.utils.IntervalHelpListener2;
import com.britevio.log.RTLogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Interval;
import com.britevio.shared.Policy;
import com.britevio.shared.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MonitorCondDetails implements ModifyListener, SelectionListener, MouseListener
{
	/**
	 * Placeholder tokens offered by Ctrl+Space content assist in the key, close mask, text, action
	 * and overwrite fields; refreshProposals adds four more for STDDEV-type policies.
	 */
	public static final String[] PROPOSALS_DEFAULT = new String[]{"<$AGENT_HOST>", "<$AGENT_ID>",
			"<$AGENT_IP>", "<$APPLICATION>", "<$GROUP>", "<$HOST>", "<$OBJECT>", "<$OPTIONS>",
			"<$ORIG_OBJECT>", "<$SEVERITY>", "<$TIME>", "<$THRESHOLD>", "<$VALUE>"};
	public Policy m_policy = null;
	public MonitorPolicyTab m_policyTab = null;
	/**
	 * Holds the most recently constructed instance; the static setFieldToGlobalValue uses it as
	 * the modify listener to detach and reattach.
	 */
	public static MonitorCondDetails m_monCondDetails = null;
	/**
	 * True from construction until the constructor has filled every field. While set, modifyText
	 * ignores every event and the selection handlers skip table updates and dirty marking.
	 */
	public boolean m_init = true;
	/**
	 * When false, the next text modification only sets this back to true and skips the dirty
	 * check. reload sets it from its dataChanged argument.
	 */
	public boolean m_dataChanged = true;
	public Composite m_parent = null;
	public MonitorCondListProvider m_condList = null;
	public Condition m_conditionClass;
	public GUIDisplayElements m_guiElements = null;

	public Text m_condName_Field;
	public Text m_condReset_Field;
	public Button m_condIgnoreReset_YesButton;
	public Button m_condIgnoreReset_NoButton;
	public Button m_condSendFirst;
	public Text m_condObject_Field;
	public Text m_condSetNode_Field;
	public Text m_condSetApplication_Field;
	public Text m_condSetObject_Field;
	public Text m_condSetGroup_Field;
	public ImageCombo m_condSeverity_Combo;
	public Text m_condAutoaction_Field;
	public Text m_condOpaction_Field;
	public Text m_condResend_Field;
	public Text m_condSilenceCount_Field;
	public Text m_condAdvice_Field;
	public Text m_condInstruction_Field;
	public Text m_condThreshold_Field;
	public Text m_condCloseMask_Field;
	public Text m_condKey_Field;
	public Text m_condText_Field;
	public CCombo m_condAutoaction_CC;
	public ImageCombo m_condType_Combo;
	public Text m_condAA_TIMEOUT_Field;
	public Button m_cond_chType_a;
	public Button m_cond_chType_k;
	public Button m_chDedupl;
	public Button m_chDeduplKeyOnly;
	public Button m_cond_chInsertClosed;
	public Button m_cond_displayCA;
	private Text m_condID;
	/**
	 * Validity flags written by the validate* methods and combined in validateAll; each is reset
	 * to false at the start of its validator.
	 */
	public boolean m_isThresholdValid = false;
	public boolean m_isResetValid = false;
	public boolean m_isSilenceCountValid = false;
	public boolean m_isTimeoutValid = false;
	public boolean m_isStartOnDupValid = false;

	public static String COND_AUTOACTION_HOST = "autoactionHost";
	public static final String SELECT_TYPE_A = "type_a";
	public static final String SELECT_TYPE_K = "type_k";
	public static final String SELECT_DEDUPL = "dedupl";
	public static final String SELECT_DEDUPL_KEYONLY = "deduplKeyOnly";
	public static final String SELECT_INSERT_CLOSED = "insert_closed";
	public static final String BUTTON_DISPLAY_CA = "display_customer_attributes";

	/**
	 * Names of fallback-showing fields (key, set application, set group) whose text has already
	 * been auto-selected on the first click since they gained focus; focusLost removes the name
	 * again.
	 */
	private List<String> m_registerMouseClick = new ArrayList<String>();

	/**
	 * Maps severity names to their combo icons; "unknown" is shown without an image.
	 */
	private static HashMap<String, Image> m_severityList = new HashMap<String, Image>();
	static
	{
		m_severityList.put("critical", BMUI.IMAGE_CRITICAL);
		m_severityList.put("major", BMUI.IMAGE_MAJOR);
		m_severityList.put("minor", BMUI.IMAGE_MINOR);
		m_severityList.put("warning", BMUI.IMAGE_WARNING);
		m_severityList.put("normal", BMUI.IMAGE_NORMAL);
		m_severityList.put("unknown", null);
	}

	/**
	 * Condition type choices. Their order matters: refreshFields selects index 1 for STOP and
	 * index 0 for anything else.
	 */
	private static String[] m_condTypeList_TXT = new String[]{"SEND", "STOP"};
	private static HashMap<String, Image> m_condTypeList_ICONS = new HashMap<String, Image>();
	static
	{
		m_condTypeList_ICONS.put("SEND", null);
		m_condTypeList_ICONS.put("STOP", BMUI.IMAGE_STOP);
	}

	/**
	 * One provider shared by several fields, so a single setProposals call in refreshProposals
	 * updates the suggestions of all of them at once.
	 */
	private SimpleContentProposalProvider m_Proposals4setText;
	public CustomerAttributesDialog m_cad;

	public Text m_condAAStartOnDuplicate;
	private Text resetStateInterval;

	/**
	 * Builds the widgets under parent and fills them from c. When c is null, a fresh condition
	 * from Condition.getNew(0) is edited instead, and the list provider's addCondition is called
	 * with null.
	 */
	public MonitorCondDetails(
			Policy p,
			MonitorPolicyTab policyTab,
			Composite parent,
			MonitorCondListProvider cList,
			Condition c)
	{
		m_parent = parent;
		m_policy = p;
		m_policyTab = policyTab;
		m_condList = cList;
		m_conditionClass = c;

		if (m_conditionClass == null)
		{
			m_conditionClass = Condition.getNew(0);

			this.m_condList.addCondition(null);
		}

		// Registered before init so that focus handlers calling setFieldToGlobalValue detach the
		// listener of this instance.
		m_monCondDetails = this;
		m_guiElements = new GUIDisplayElements();

		// refreshFields(true) leaves the modify listeners attached, but m_init is still true here,
		// so the text set during filling does not reach the condition through modifyText.
		try
		{
			init();
			refreshFields(true);
		}
		catch (RuntimeException e)
		{
			RTLogger.print(5, "Error opening MonitorConditionDetails", e);
		}

		// m_init must be cleared only after all fields have been filled
		m_init = false;
		// Run once after m_init is cleared so that the five validity flags and background colours
		// match the freshly filled values. Each valid number is also written back into the
		// condition.
		validateThreshold();
		validateReset();
		validateSilenceCount();
		validateTimeout();
		validateStartOnDup();
	}

	/**
	 * Lays out four stacked composites under m_parent: name/ID/advice/instruction with the metric,
	 * de-duplication and custom-attribute controls; key and close mask; the numeric and action
	 * fields on the left beside object and overwrite fields on the right; and finally the
	 * multi-line text editor. Each input is tagged with a field name (for example
	 * MonitorPolicyTab.COND_KEY) that the listeners read back through getData to decide which
	 * condition property to change.
	 */
	public void init()
	{
		Composite compRight = new Composite(m_parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;

		compRight.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1);
		compRight.setLayoutData(gd);

		this.m_condName_Field = this.m_guiElements.addInputFieldSingle(
			compRight,
			MonitorPolicyTab.COND_NAME,
			"Name: ",
			null,
			1,
			1,
			1,
			1,
			80,
			this);

		this.m_condID = this.m_guiElements.addTextReadOnly(compRight, "ID: ", null, 1, 1, 1, 1, null, null);

		this.m_condAdvice_Field = this.m_guiElements.addInputFieldMultiLineWrap(compRight,
			MonitorPolicyTab.COND_ADVICE,
			"Advice:   ",
			null,
			1,
			1,
			90,
			80,
			1,
			1,
			this);

		this.m_condInstruction_Field = this.m_guiElements.addInputFieldSingle(
			compRight,
			MonitorPolicyTab.COND_INSTRUCTION,
			"Instruction URL: ",
			"",
			1,
			1,
			1,
			6,
			80,
			this);

		/* Auto Completion especial for Instructions  */
		SimpleContentProposalProvider instructionsMonitorProvider = new SimpleContentProposalProvider(Proposals.SERVER_INSTRUCTIONS_MONITOR);
		// The instruction field gets its own provider, so refreshProposals does not change its
		// suggestions.
		this.setContentAssist(this.m_condInstruction_Field, instructionsMonitorProvider);

		this.m_guiElements.addTextField(compRight, null, "", 1, 1, 1, 0, null);

		Composite comp5 = new Composite(compRight, SWT.NONE);
		comp5.setLayout(new GridLayout(3, false));
		comp5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// The same value is passed as vertical alignment to the three groups in this row, to the
		// metric checkboxes and to the custom attributes button.
		int height = 128;

		Group radioBtnGroup = new Group(comp5, SWT.NONE);
		radioBtnGroup.setText("Metric");
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		radioBtnGroup.setLayout(gl);
		gd = new GridData(SWT.BEGINNING, height, false, false);
		radioBtnGroup.setLayoutData(gd);

		this.m_cond_chType_a = this.m_guiElements.addCheckbox(
			radioBtnGroup,
			SELECT_TYPE_A,
			"Availability Metric",
			false,
			1,
			1,
			5,
			this);

		gd = (GridData)this.m_cond_chType_a.getLayoutData();
		gd.verticalAlignment = height;

		this.m_cond_chType_k =
				this.m_guiElements.addCheckbox(radioBtnGroup, SELECT_TYPE_K, "KPI Metric", false, 1, 1, 5, this);

		gd = (GridData)this.m_cond_chType_k.getLayoutData();
		gd.verticalAlignment = height;

		Group deduplGR = new Group(comp5, SWT.NONE);
		deduplGR.setText("De-duplication");
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;

		deduplGR.setLayout(gl);
		gd = new GridData(SWT.BEGINNING, height, false, false);
		deduplGR.setLayoutData(gd);
		// widgetSelected enforces this rule: while a close mask is set, the active de-duplication
		// checkbox cannot be switched off.
		deduplGR.setToolTipText("De-duplication can be disabled\nonly for conditions without Close Mask");
		this.m_chDedupl =
			this.m_guiElements.addCheckbox(deduplGR,
				SELECT_DEDUPL,
				"Detect Duplicates",
				true,
				1,
				1,
				5,
				null,
				this);
		this.m_chDeduplKeyOnly = this.m_guiElements.addCheckbox(
			deduplGR,
			SELECT_DEDUPL_KEYONLY,
			"De-Duplicate KeyOnly",
			true,
			1,
			1,
			5,
			null,
			this);

		Composite comp0 = new Composite(comp5, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		comp0.setLayout(gl);
		gd = new GridData(SWT.BEGINNING, height, false, false);
		comp0.setLayoutData(gd);

		this.m_cond_chInsertClosed = this.m_guiElements.addCheckbox(
			comp0,
			SELECT_INSERT_CLOSED,
			"Add As Closed",
			false,
			1,
			1,
			0,
			this);

		((GridData)this.m_cond_chInsertClosed.getLayoutData()).verticalIndent = 10;

		// Created with empty text; refreshFields labels it with the count of non-blank custom
		// attributes.
		this.m_cond_displayCA = this.m_guiElements.addButton(
				comp0,
				BUTTON_DISPLAY_CA,
				"",
				true,
				95,
				20,
				11,
				this);
		((GridData)this.m_cond_displayCA.getLayoutData()).horizontalIndent = 0;
		((GridData)this.m_cond_displayCA.getLayoutData()).verticalIndent = 0;
		((GridData)this.m_cond_displayCA.getLayoutData()).verticalAlignment = height;

		Composite compCloseMask = new Composite(m_parent, SWT.WRAP);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 5;
		gl.marginLeft = 5;
		gl.verticalSpacing = 0;
		compCloseMask.setLayout(gl);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 8;
		compCloseMask.setLayoutData(gd);

		this.m_condKey_Field = this.m_guiElements.addInputFieldSingle(
			compCloseMask,
			MonitorPolicyTab.COND_KEY,
			"Indication Key:  ",
			null,
			1,
			1,
			6,
			5,
			80,
			this);
		((GridData)this.m_condKey_Field.getLayoutData()).horizontalIndent = 21;
		// The key field shows the policy key in grey when the condition has none; mouseUp and the
		// focus listener below handle selecting and restoring that fallback.
		this.m_condKey_Field.addMouseListener(this);
		this.m_condKey_Field.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Clearing the registration lets the next click, after focus returns, select the
				// fallback text again.
				m_registerMouseClick.remove(MonitorPolicyTab.COND_KEY);

				// A field left blank shows the policy value again in grey without writing it into
				// the condition, because setFieldToGlobalValue detaches the modify listener while
				// setting the text.
				if (m_condKey_Field.getText().trim().equals(""))
					setFieldToGlobalValue(m_condKey_Field, m_policy.getKey());
			}

			@Override
			public void focusGained(FocusEvent e)
			{
			}
		});

		/* Auto Completion especial for Key  */
		this.m_Proposals4setText = new SimpleContentProposalProvider(PROPOSALS_DEFAULT);
		this.setContentAssist(this.m_condKey_Field, this.m_Proposals4setText);

		this.m_condCloseMask_Field = this.m_guiElements.addInputFieldSingle(
			compCloseMask,
			MonitorPolicyTab.COND_CLOSE_MASK,
			"Close Mask:  ",
			null,
			1,
			1,
			6,
			5,
			80,
			this);
		((GridData)this.m_condCloseMask_Field.getLayoutData()).horizontalIndent = 21;

		/* Auto Completion especial for CloseMask  */
		this.setContentAssist(this.m_condCloseMask_Field, this.m_Proposals4setText);

		Composite comp1 = new Composite(m_parent, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 5;
		gl.marginLeft = 5;
		comp1.setLayout(gl);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 8;
		comp1.setLayoutData(gd);

		Composite compLeft = new Composite(comp1, SWT.NONE);
		gl = new GridLayout(5, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginLeft = 10;
		gl.marginTop = 10;
		gl.marginRight = 15;
		gl.verticalSpacing = 1;
		compLeft.setLayout(gl);
		gd = new GridData(SWT.FILL, height, false, false, 1, 3);
		compLeft.setLayoutData(gd);

		this.m_condThreshold_Field = this.m_guiElements.addInputFieldSingle(
			compLeft,
			MonitorPolicyTab.COND_THRESHOLD,
			"Threshold:  ",
			null,
			4,
			1,
			1,
			1,
			210,
			this);

		this.m_condReset_Field = this.m_guiElements.addInputFieldSingle(
			compLeft,
			MonitorPolicyTab.COND_RESET,
			"Reset:  ",
			null,
			4,
			1,
			1,
			0,
			80,
			this);

		Label l = this.m_guiElements.addTextField(compLeft, null, "Ignore Reset:  ", 1, 1, 0, 0, null);
		GridData gd_RST_IGNORE = (GridData)l.getLayoutData();
		gd_RST_IGNORE.verticalAlignment = SWT.CENTER;

		Composite compReset = new Composite(compLeft, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 3;
		gl.marginTop = 3;
		gl.marginHeight = 1;
		compReset.setLayout(gl);
		gd = new GridData(SWT.FILL, height, false, false, 4, 1);
		compReset.setLayoutData(gd);

		this.m_condIgnoreReset_YesButton = this.m_guiElements.addRadioButton(
			compReset,
			MonitorPolicyTab.COND_IGNORERESET_YES,
			"YES",
			false,
			1,
			1,
			1,
			3,
			this);

		this.m_condIgnoreReset_NoButton = this.m_guiElements.addRadioButton(
			compReset,
			MonitorPolicyTab.COND_IGNORERESET_NO,
			"NO",
			false,
			1,
			1,
			1,
			3,
			this);

		this.m_condSilenceCount_Field =
			this.m_guiElements.addInputFieldSingle(
				compLeft,
				MonitorPolicyTab.COND_DURATION,
				"Silence Count:     ",
				null,
				1,
				1,
				1,
				1,
				60,
				this);
		((GridData)m_condSilenceCount_Field.getLayoutData()).horizontalAlignment = SWT.LEFT;

		// This field's tag is COND_RESEND; modifyText parses its text as an interval and stores it
		// as reset-state minutes.
		this.resetStateInterval = this.m_guiElements.addInputFieldSingle(
				compLeft,
				MonitorPolicyTab.COND_RESEND,
				"   Reset Condition State: ",
				null,
				1,
				1,
				1,
				1,
				60,
				this);

		l = new Label(compLeft, SWT.NONE);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = 3;
		l.setLayoutData(gd);
		l.setImage(BMUI.IMAGE_HELP);

		l.addListener(SWT.MouseUp, new IntervalHelpListener2());
		resetStateInterval.setToolTipText(
				"Reset state of condition after defined interval\n" +
				"if threshold remains unchanged will send new indication or reset silence count\n" +
				"NOTE: Works on boom Agents v5.7 and higher.");

		// The severity combo is not editable, so its text is always one of getSeverityTextList;
		// selection events go to widgetSelected.
		this.m_condSeverity_Combo = this.m_guiElements.addDropDownWithImage(
			compLeft,
			MonitorPolicyTab.COND_SEVERITY,
			"Severity: ",
			getSeverityImageList(),
			getSeverityTextList(),
			null,
			null,
			4,
			1,
			1,
			1,
			null);
		this.m_condSeverity_Combo.addSelectionListener(this);
		((GridData)this.m_condSeverity_Combo.getLayoutData()).widthHint = 100;
		((GridData)this.m_condSeverity_Combo.getLayoutData()).horizontalAlignment = SWT.LEFT;
		this.m_condSeverity_Combo.setEditable(false);


		this.m_condType_Combo = this.m_guiElements.addDropDownWithImage(
				compLeft,
				MonitorPolicyTab.COND_TYPE,
				"Condition Type: ",
				m_condTypeList_ICONS,
				m_condTypeList_TXT,
				null,
				null,
				4,
				1,
				1,
				1,
				null);
			this.m_condType_Combo.addSelectionListener(this);
			((GridData)this.m_condType_Combo.getLayoutData()).widthHint = 100;
			((GridData)this.m_condType_Combo.getLayoutData()).horizontalAlignment = SWT.LEFT;
			this.m_condType_Combo.setEditable(false);

		this.m_condOpaction_Field =
			this.m_guiElements.addInputFieldSingle(
				compLeft,
				MonitorPolicyTab.COND_OPACTION,
				"Operator Action:   ",
				null,
				4,
				1,
				1,
				1,
				60,
				this);
		this.setContentAssist(this.m_condOpaction_Field, this.m_Proposals4setText);


		this.m_condAA_TIMEOUT_Field =
			this.m_guiElements.addInputFieldSingle(
				compLeft,
				MonitorPolicyTab.COND_AUTOACTION_TIMEOUT,
				"AA Timeout (sec):   ",
				null,
				1,
				1,
				1,
				1,
				60,
				this);
		((GridData)this.m_condAA_TIMEOUT_Field.getLayoutData()).horizontalAlignment = SWT.LEFT;

		this.m_condAAStartOnDuplicate =
			this.m_guiElements.addInputFieldSingle(
				compLeft,
				MonitorPolicyTab.COND_AA_START_ONDUPLICATE,
				"AA Start on duplicate:   ",
				"0",
				2,
				1,
				1,
				1,
				30,
				this);
		((GridData)this.m_condAAStartOnDuplicate.getLayoutData()).horizontalAlignment = SWT.FILL;

		Composite compRight2 = new Composite(comp1, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 1;
		compRight2.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		compRight2.setLayoutData(gd);

		this.m_condObject_Field = this.m_guiElements.addInputFieldSingle(
			compRight2,
			MonitorPolicyTab.COND_OBJECT,
			"Object: ",
			null,
			1,
			1,
			5,
			10,
			60,
			this);
		((GridData)this.m_condObject_Field.getLayoutData()).verticalIndent = 10;

		Group overwrite_grp = new Group(compRight2, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginRight = 5;
		gl.verticalSpacing = 0;

		overwrite_grp.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.verticalIndent = 5;
		overwrite_grp.setText("Overwrite Attributes");
		overwrite_grp.setLayoutData(gd);

		this.m_condSetApplication_Field =
			this.m_guiElements.addInputFieldSingle(
				overwrite_grp,
				MonitorPolicyTab.COND_SET_APPLICATON,
				"Set Application: ",
				null,
				1,
				1,
				1,
				1,
				60,
				this);

		this.m_condSetApplication_Field.setTextLimit(255);
		this.m_condSetApplication_Field.addMouseListener(this);
		// Same fallback behaviour as the key field, using the policy's set application.
		this.m_condSetApplication_Field.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				m_registerMouseClick.remove(MonitorPolicyTab.COND_SET_APPLICATON);

				if (m_condSetApplication_Field.getText().trim().equals(""))
					setFieldToGlobalValue(m_condSetApplication_Field, m_policy.getSetApplication());
			}

			@Override
			public void focusGained(FocusEvent e)
			{
			}
		});
		/* Auto Completion especial for m_condSetApplication_Field  */
		this.setContentAssist(this.m_condSetApplication_Field, this.m_Proposals4setText);

		this.m_condSetGroup_Field =
			this.m_guiElements.addInputFieldSingle(overwrite_grp, MonitorPolicyTab.COND_SET_GROUP, "Set Group: ", null, 1, 1, 1, 1, 60, this);
		this.m_condSetGroup_Field.setTextLimit(255);
		this.m_condSetGroup_Field.addMouseListener(this);
		// Same fallback behaviour as the key field, using the policy's set group.
		this.m_condSetGroup_Field.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				m_registerMouseClick.remove(MonitorPolicyTab.COND_SET_GROUP);

				if (m_condSetGroup_Field.getText().trim().equals(""))
					setFieldToGlobalValue(m_condSetGroup_Field, m_policy.getSetGroup());
			}

			@Override
			public void focusGained(FocusEvent e)
			{
			}
		});
		/* Auto Completion especial for m_condSetGroup_Field  */
		this.setContentAssist(this.m_condSetGroup_Field, this.m_Proposals4setText);

		this.m_condSetObject_Field =
			this.m_guiElements.addInputFieldSingle(overwrite_grp, MonitorPolicyTab.COND_SET_OBJECT, "Set Object: ", null, 1, 1, 1, 1, 60, this);
		this.m_condSetObject_Field.setTextLimit(255);
		/* Auto Completion especial for m_condSetObject_Field  */
		this.setContentAssist(this.m_condSetObject_Field, this.m_Proposals4setText);

		this.m_condSetNode_Field =
			this.m_guiElements.addInputFieldSingle(
				overwrite_grp,
				MonitorPolicyTab.COND_SET_NODE,
				"Set Host: ",
				null,
				1,
				1,
				1,
				0,
				60,
				this);
		this.m_condSetNode_Field.setTextLimit(255);
		/* Auto Completion especial for m_condSetNode_Field  */
		this.setContentAssist(this.m_condSetNode_Field, this.m_Proposals4setText);

		this.m_condAutoaction_Field =
			this.m_guiElements.addInputFieldSingle(
				compRight2,
				MonitorPolicyTab.COND_AUTOACTION,
				"Auto Action:   ",
				null,
				1,
				1,
				5,
				5,
				80,
				this);
		this.m_condAutoaction_Field.setTextLimit(255);
		/* Auto Completion especial for m_condAutoaction_Field  */
		setContentAssist(this.m_condAutoaction_Field, this.m_Proposals4setText);

		// Entries come from the policy tab's host list. modifyText stores only the part after the
		// first '|' of the chosen text as the condition's auto action node.
		this.m_condAutoaction_CC = this.m_guiElements.addDropDownEditable(
			compRight2,
			COND_AUTOACTION_HOST,
			"AA Host: ",
			this.m_policyTab.getHostList(),
			this.m_policyTab.getSelectedHost(this.m_conditionClass),
			"Select Agent",
			1,
			1,
			5,
			1,
			this);
		this.m_condAutoaction_CC.setVisibleItemCount(10);
		((GridData)this.m_condAutoaction_CC.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData)this.m_condAutoaction_CC.getLayoutData()).widthHint = 40;

		Composite compText = new Composite(m_parent, SWT.WRAP);
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginLeft = 10;
		gl.marginBottom = 10;
		gl.verticalSpacing = 0;
		compText.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 8, 1);
		compText.setLayoutData(gd);

		//editor
		this.m_condText_Field = this.m_guiElements.addInputFieldMultiLineNoWrap(compText,
			MonitorPolicyTab.COND_TEXT,
			"Text: ",
			null,
			1,
			1,
			40,
			300,
			5,
			1,
			this);
		/* Auto Completion especial for m_condText_Field  */
		this.setContentAssist(this.m_condText_Field, this.m_Proposals4setText);


		// Must run after m_Proposals4setText is created above, because refreshProposals writes
		// into it.
		refreshProposals();
	}

	/**
	 * Copies every condition property into the widgets. With autoValidation false (the reload
	 * path), the six numeric fields lose their modify listener during the refill, the proposals
	 * are refreshed, and all five validators run before the listeners are reattached. With true
	 * (the constructor), nothing is detached and the constructor validates afterwards.
	 */
	public void refreshFields(boolean autoValidation)
	{
		// Detaching avoids validating fields one at a time while others still hold the previous
		// condition's values, for example a new threshold checked against an old reset.
		if (!autoValidation)
		{
			m_condReset_Field.removeModifyListener(this);
			m_condThreshold_Field.removeModifyListener(this);
			m_condSilenceCount_Field.removeModifyListener(this);
			resetStateInterval.removeModifyListener(this);
			m_condAA_TIMEOUT_Field.removeModifyListener(this);
			m_condAAStartOnDuplicate.removeModifyListener(this);

			refreshProposals();
		}

		m_condName_Field.setText(m_conditionClass.getDescription());

		if (m_conditionClass.isIgnoreReset())
		{
			m_condIgnoreReset_YesButton.setSelection(true);
			m_condIgnoreReset_NoButton.setSelection(false);
		}
		else
		{
			m_condIgnoreReset_YesButton.setSelection(false);
			m_condIgnoreReset_NoButton.setSelection(true);
		}

		this.m_cond_chType_a.setSelection(false);

		if (m_conditionClass.getTypeA() > 0)
			this.m_cond_chType_a.setSelection(true);

		this.m_cond_chType_k.setSelection(false);

		if (m_conditionClass.getTypeK() > 0)
			this.m_cond_chType_k.setSelection(true);

		this.m_cond_chInsertClosed.setSelection(false);

		if (m_conditionClass.getInsertClosed() > 0)
			this.m_cond_chInsertClosed.setSelection(true);

		this.m_chDedupl.setSelection(m_conditionClass.isDedupl());

		this.m_chDeduplKeyOnly.setSelection(m_conditionClass.isDeduplKeyOnly());

		this.m_condSeverity_Combo.setText(Severity.getSeverity(m_conditionClass.getSetSeverity()));

		this.m_condAdvice_Field.setText(m_conditionClass.getHelptext());

		if (m_conditionClass.getInstructionAction() != null)
			this.m_condInstruction_Field.setText(m_conditionClass.getInstructionAction());
		else
		{
			// The listener is detached so that clearing the field does not store an empty string
			// in place of the condition's null instruction.
			this.m_condInstruction_Field.removeModifyListener(this);
			this.m_condInstruction_Field.setText("");
			this.m_condInstruction_Field.addModifyListener(this);
		}

		setCAButtonText(getCAttributesSize());

		String sa = null;
		Text field = null;
		String msg = null;

		msg = m_conditionClass.getKey();

		// A condition without its own key shows the policy key in dark grey as a fallback. Its key
		// is normalised to "", and the listener is detached so that the grey text is not stored as
		// the condition's key.
		if (msg != null && !msg.equals(""))
		{
			field = this.m_condKey_Field;
			field.setText(msg);
			field.setForeground(BMUI.color_black);
		}
		else
		{
			m_conditionClass.setKey("");

			field = this.m_condKey_Field;
			field.removeModifyListener(this);
			field.setText(m_policy.getKey());
			field.setForeground(BMUI.color_darkGrey2);
			field.addModifyListener(this);
		}

		this.m_condCloseMask_Field.setText(m_conditionClass.getCloseMask());

		// With a close mask present, de-duplication may not be fully off, so plain de-duplication
		// is switched on. Example: close mask "x" with both flags false ends with isDedupl() true.
		if (m_conditionClass.getCloseMask() != null &&
				m_conditionClass.getCloseMask().trim().length() > 0 &&
				!m_conditionClass.isDedupl() &&
				!m_conditionClass.isDeduplKeyOnly())
		{
			m_chDedupl.setSelection(true);
			m_conditionClass.setDedupl(true);
		}

		// When reset is ignored, the reset field mirrors the threshold and cannot be edited;
		// otherwise it shows the stored reset value.
		if (!m_conditionClass.isIgnoreReset())
		{
			this.m_condReset_Field.setText(String.valueOf(m_conditionClass.getReset()));
			this.m_condReset_Field.setEnabled(true);
		}
		else
		{
			this.m_condReset_Field.setText(String.valueOf(m_conditionClass.getThreshold()));
			this.m_condReset_Field.setEnabled(false);

		}

		this.m_condObject_Field.setText(m_conditionClass.getObjectFilter());

		this.m_condSetNode_Field.setText(m_conditionClass.getSetNode());
		this.m_condSetNode_Field.setTextLimit(255);
		sa = m_conditionClass.getSetApplication();
		if (sa != null && !sa.equals(""))
		{
			this.m_condSetApplication_Field.setText(sa);
			this.m_condSetApplication_Field.setForeground(BMUI.color_black);
		}
		else
		{
			m_conditionClass.setSetApplication("");
			this.m_condSetApplication_Field.removeModifyListener(this);
			this.m_condSetApplication_Field.setText(m_policy.getSetApplication());
			this.m_condSetApplication_Field.setForeground(BMUI.color_darkGrey2);
			this.m_condSetApplication_Field.addModifyListener(this);
		}

		this.m_condSetObject_Field.setText(m_conditionClass.getSetObject());
		sa = m_conditionClass.getSetGroup();
		if (sa != null && !sa.equals(""))
		{
			this.m_condSetGroup_Field.setText(sa);
			this.m_condSetGroup_Field.setForeground(BMUI.color_black);
		}
		else
		{
			m_conditionClass.setSetGroup("");
			this.m_condSetGroup_Field.removeModifyListener(this);
			this.m_condSetGroup_Field.setText(m_policy.getSetGroup());
			this.m_condSetGroup_Field.setForeground(BMUI.color_darkGrey2);
			this.m_condSetGroup_Field.addModifyListener(this);
		}

		this.m_condAutoaction_Field.setText(m_conditionClass.getAutoAction());
		this.m_condAutoaction_Field.setTextLimit(255);
		this.m_condAutoaction_CC.setText(m_conditionClass.getAutoAction_Node());
		this.m_condOpaction_Field.setText(m_conditionClass.getOpAction());
		this.m_condOpaction_Field.setTextLimit(255);
		this.m_condAA_TIMEOUT_Field.setText(m_conditionClass.getAutoActionTimeout() + "");
		this.m_condAAStartOnDuplicate.setText(m_conditionClass.getAutoActionOnDuplicate() + "");
		this.m_condSilenceCount_Field.setText(String.valueOf(m_conditionClass.getSilenceCount()));
		// Reset-state minutes are converted to seconds for Interval. Example: 90 minutes becomes
		// getSimpleInterval(5400).
		Interval resetInterval = Interval.getSimpleInterval(m_conditionClass.getResetStateMinutes() * 60);
		this.resetStateInterval.setText(resetInterval.toString());
		this.m_condThreshold_Field.setText(String.valueOf(m_conditionClass.getThreshold()));
		this.m_condText_Field.setText(m_conditionClass.getSetText());
		this.m_condID.setText(m_conditionClass.getConditionId());

		String[] arr = this.m_policyTab.getHostList();
		String selected = this.m_policyTab.getSelectedHost(this.m_conditionClass);

		// Selects the first host entry whose text ends with the selected host string. Example:
		// "x|node1" matches "node1". An empty selected string matches the first entry.
		for (int i = 0; i < arr.length; i++)
			if (arr[i].endsWith(selected))
			{
				this.m_condAutoaction_CC.select(i);
				break;
			}

		// For policies without reset, the reset field copies the threshold text and both
		// ignore-reset radio buttons are disabled.
		if (!this.m_policy.isReset())
		{
			this.m_guiElements.enableField(this.m_condReset_Field, false);
			this.m_condReset_Field.setText(this.m_condThreshold_Field.getText());
			this.m_guiElements.enableField(this.m_condIgnoreReset_NoButton, false);
			this.m_guiElements.enableField(this.m_condIgnoreReset_YesButton, false);
		}

		if (m_conditionClass.getActionType().equalsIgnoreCase("STOP"))
			this.m_condType_Combo.select(1);
		else
			this.m_condType_Combo.select(0);

		// The reset-related validators run before the listeners come back, so the flags reflect
		// the new condition before any user edit.
		if (!autoValidation)
		{
			validateReset();
			validateThreshold();
			validateSilenceCount();
			validateTimeout();
			validateStartOnDup();

			m_condReset_Field.addModifyListener(this);
			m_condThreshold_Field.addModifyListener(this);
			m_condSilenceCount_Field.addModifyListener(this);
			resetStateInterval.addModifyListener(this);
			m_condAA_TIMEOUT_Field.addModifyListener(this);
			m_condAAStartOnDuplicate.addModifyListener(this);
		}
	}

	public Condition getCondition()
	{
		return this.m_conditionClass;
	}

	/**
	 * Switches the form to condition c. m_dataChanged is set first because refreshFields itself
	 * raises modify events that modifyText compares against it.
	 */
	public void reload(Condition c, boolean dataChanged)
	{
		m_dataChanged = dataChanged;
		this.m_conditionClass = c;
		refreshFields(false);
		this.m_parent.redraw();
	}

	/**
	 * Counts only entries that are not blank after trimming. Example: ["a", " ", ""] gives 1. A
	 * clone of the condition is read, so the condition's own list is not touched.
	 */
	private Integer getCAttributesSize()
	{
		int size = 0;
		List<String> caList = m_conditionClass.clone().getCustomAttributes();
		for (int i = 0; i < caList.size(); i++)
			if (caList.get(i).trim().length() > 0)
				size += 1;

		return size;
	}

	private void setCAButtonText(int count)
	{
		m_cond_displayCA.setText("Custom Attributes (" + count + ")");
	}

	public static String[] getSeverityTextList()
	{
		return MonitorPolicyTab.SEVERITY_LIST;
	}

	public static HashMap<String, Image> getSeverityImageList()
	{
		return m_severityList;
	}

	/**
	 * The condition's list is cleared and refilled in place rather than replaced, so any holder of
	 * that list sees the new contents. The policy is marked dirty and the button count is updated.
	 */
	public void updateCustomAttributes(List<String> customAttributes)
	{
		this.m_policyTab.setDirty(true);
		this.m_conditionClass.getCustomAttributes().clear();
		this.m_conditionClass.getCustomAttributes().addAll(customAttributes);
		setCAButtonText(getCAttributesSize());
	}

	/**
	 * Returns true if all numeric fields of the condition hold valid values.
	 */
	public boolean validateAll()
	{
		// The reset-state interval field has no flag and does not take part in this check.
		if (this.m_isThresholdValid && this.m_isResetValid && this.m_isSilenceCountValid && this.m_isTimeoutValid && this.m_isStartOnDupValid)
			return true;
		return false;
	}

	/**
	 * Validates the threshold field and stores its value in the condition.
	 */
	public void validateThreshold()
	{
		// Parses as a double after trimming. An empty field stores 0.0 and is still marked
		// invalid; other unparseable text leaves the previous threshold in the condition.
		m_isThresholdValid = false;

		String value = this.m_condThreshold_Field.getText().trim();

		try
		{
			double val = Double.parseDouble(value);
			m_conditionClass.setThreshold(val);

			this.m_condThreshold_Field.setBackground(BMUI.defaultBackground);
			this.m_isThresholdValid = true;
		}
		catch (NumberFormatException e1)
		{
			//if threshold field is empty set threshold value to 0
			if (value.isEmpty())
				m_conditionClass.setThreshold(0.0);

			this.m_condThreshold_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Validates the reset field against the threshold and stores its value in the condition.
	 */
	public void validateReset()
	{
		// The reset value is stored in the condition even when it fails the range check; only the
		// flag and background show the problem.
		m_isResetValid = false;
		String value = this.m_condReset_Field.getText().trim();

		try
		{
			double reset = Double.parseDouble(value);

			// Policies whose type does not contain "MIN" need reset <= threshold, for example
			// threshold 90 with reset 80. MIN types need reset >= threshold, so the same 80 fails
			// there.
			if (!m_policy.getType().contains("MIN"))
			{
				m_conditionClass.setReset(reset);

				if (reset <= m_conditionClass.getThreshold())
				{
					this.m_condReset_Field.setBackground(BMUI.defaultBackground);
					this.m_isResetValid = true;
				}
				else
					this.m_condReset_Field.setBackground(BMUI.color_critical);
			}
			else
			{
				m_conditionClass.setReset(reset);

				if (reset >= m_conditionClass.getThreshold())
				{
					this.m_condReset_Field.setBackground(BMUI.defaultBackground);
					this.m_isResetValid = true;
				}
				else
					this.m_condReset_Field.setBackground(BMUI.color_critical);
			}
		}
		catch (NumberFormatException e)
		{
			//if reset field is empty set reset value to Thresold
			if (value.isEmpty())
				m_conditionClass.setReset(m_conditionClass.getThreshold());

			// An empty reset field stores the threshold as reset but is still marked invalid, like
			// any other unparseable text.
			this.m_condReset_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Validates the silence count field and stores its value in the condition.
	 */
	public void validateSilenceCount()
	{
		// Parsed with Long.parseLong, so a decimal such as "2.5" is invalid and leaves the stored
		// silence count unchanged.
		m_isSilenceCountValid = false;
		String value = this.m_condSilenceCount_Field.getText().trim();

		try
		{
			long silenceCount = Long.parseLong(value);
			m_conditionClass.setSilenceCount(silenceCount);
			this.m_condSilenceCount_Field.setBackground(BMUI.defaultBackground);
			this.m_isSilenceCountValid = true;
		}
		catch (NumberFormatException e)
		{
			this.m_condSilenceCount_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Validates the auto action timeout field and stores its value in the condition.
	 */
	public void validateTimeout()
	{
		// Accepts any int, including negative values; on failure the condition keeps its previous
		// timeout.
		m_isTimeoutValid = false;
		String value = this.m_condAA_TIMEOUT_Field.getText().trim();

		try
		{
			int timeout = Integer.parseInt(value);
			m_conditionClass.setAutoActionTimeout(timeout);

			this.m_condAA_TIMEOUT_Field.setBackground(BMUI.defaultBackground);
			m_isTimeoutValid = true;
		}
		catch (NumberFormatException e)
		{
			this.m_condAA_TIMEOUT_Field.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * validate "Start on duplicate" field
	 */
	public void validateStartOnDup()
	{
		// Same handling as validateTimeout: parse as int, store on success, otherwise only mark
		// the field red.
		m_isStartOnDupValid = false;
		String value = this.m_condAAStartOnDuplicate.getText().trim();

		try
		{
			int index = Integer.parseInt(value);
			m_conditionClass.setAutoActionOnDuplicate(index);

			this.m_condAAStartOnDuplicate.setBackground(BMUI.defaultBackground);
			this.m_isStartOnDupValid = true;
		}
		catch (NumberFormatException e)
		{
			this.m_condAAStartOnDuplicate.setBackground(BMUI.color_critical);
		}
	}

	/**
	 * Routes each edit by the widget's data tag to the matching condition setter or validator,
	 * then decides whether the policy becomes dirty by comparing the old and new value.
	 */
	@Override
	public void modifyText(ModifyEvent e)
	{
		// Ignores every event during construction, so filling the fields does not modify the
		// condition.
		if (this.m_init)
			return;

		Object obj = e.getSource();
		String fieldName = "";
		String oldValue = null;

		if (obj instanceof Text)
		{
			Text field = (Text)obj;

			try
			{
				fieldName =(String)field.getData();
			}
			catch (Exception e1)
			{
			}

			String value = field.getText();

			// Name edits rebuild the condition list as well as updating the table, so the list
			// reflects the new description at once.
			if (fieldName.equals(MonitorPolicyTab.COND_NAME))
			{
				oldValue = m_conditionClass.getDescription();
				m_conditionClass.setDescription(value);

				this.m_condList.initList();
				this.m_condList.updateTable();
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_OBJECT))
			{
				oldValue = m_conditionClass.getObjectFilter();
				m_conditionClass.setObjectFilter(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_SET_NODE))
			{
				oldValue = m_conditionClass.getSetNode();
				m_conditionClass.setSetNode(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_SET_APPLICATON))
			{
				// An emptied field stores "" and turns grey; the policy fallback text only returns
				// through the focus listener when focus is lost.
				oldValue = m_conditionClass.getSetApplication();
				if (value != null && !value.equals(""))
				{
					m_conditionClass.setSetApplication(value);
					field.setForeground(BMUI.color_black);
				}
				else
				{
					m_conditionClass.setSetApplication("");
					field.setForeground(BMUI.color_darkGrey2);
				}
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_SET_OBJECT))
			{
				oldValue = m_conditionClass.getSetObject();
				m_conditionClass.setSetObject(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_SET_GROUP))
			{
				oldValue = m_conditionClass.getSetGroup();
				if (value != null && !value.equals(""))
				{
					m_conditionClass.setSetGroup(value);
					field.setForeground(BMUI.color_black);
				}
				else
				{
					m_conditionClass.setSetGroup("");
					field.setForeground(BMUI.color_darkGrey2);
				}
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_AUTOACTION))
			{
				oldValue = m_conditionClass.getAutoAction();
				m_conditionClass.setAutoAction(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_OPACTION))
			{
				oldValue = m_conditionClass.getOpAction();
				m_conditionClass.setOpAction(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_AUTOACTION_TIMEOUT))
			{
				// For the numeric fields, the validator both checks the text and writes the parsed
				// value into the condition.
				value = value.trim();
				oldValue = m_conditionClass.getAutoActionTimeout() + "";
				this.validateTimeout();
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_AA_START_ONDUPLICATE))
			{
				value = value.trim();
				oldValue = m_conditionClass.getAutoActionOnDuplicate() + "";
				this.validateStartOnDup();
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_RESEND))
			{
				// An empty field sets 0 minutes. Otherwise parseInterval is given -1 as the value
				// to report on failure, and a -1 result is turned into an exception so that the
				// field turns red. oldValue stays null here, so any non-empty text counts as a
				// change below.
				try
				{
					if (value != null && !value.isEmpty())
					{
						value = value.trim();
						Interval resetInterval = Interval.parseInterval(value, -1);
						if (resetInterval.getIntervalSeconds() != -1)
							m_conditionClass.setResetStateMinutes(resetInterval.getIntervalMinutes());
						else
							throw new Exception("Invalid reset state interval " + value);
					}
					else
						m_conditionClass.setResetStateMinutes(0);
					
					resetStateInterval.setBackground(BMUI.defaultBackground);
				}
				catch (Exception e1)
				{
					resetStateInterval.setBackground(BMUI.color_critical);
				}

			}
			else if (fieldName.equals(MonitorPolicyTab.COND_DURATION))
			{
				value = value.trim();
				oldValue = m_conditionClass.getSilenceCount() + "";
				this.validateSilenceCount();
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_ADVICE))
			{
				oldValue = m_conditionClass.getHelptext();
				m_conditionClass.setHelptext(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_INSTRUCTION))
			{
				oldValue = m_conditionClass.getInstructionAction();
				m_conditionClass.setInstructionAction(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_THRESHOLD))
			{
				// The reset range depends on the threshold, so reset is revalidated too; the list
				// is rebuilt as for name edits.
				value = value.trim();
				oldValue = m_conditionClass.getThreshold() + "";

				validateThreshold();
				validateReset();
				this.m_condList.initList();
				this.m_condList.updateTable();
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_KEY))
			{
				// An emptied key stores "" and turns grey; the policy key fallback is restored on
				// focus loss.
				oldValue = m_conditionClass.getKey();

				if (value != null && !value.equals(""))
				{
					m_conditionClass.setKey(value);
					field.setForeground(BMUI.color_black);
				}
				else
				{
					m_conditionClass.setKey("");
					field.setForeground(BMUI.color_darkGrey2);
				}
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_CLOSE_MASK))
			{
				oldValue = m_conditionClass.getCloseMask();
				m_conditionClass.setCloseMask(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_TEXT))
			{
				oldValue = m_conditionClass.getSetText();
				m_conditionClass.setSetText(value);
			}
			else if (fieldName.equals(MonitorPolicyTab.COND_RESET))
			{
				// The threshold is revalidated after reset so that both flags are current after a
				// reset edit.
				oldValue = m_conditionClass.getReset() + "";
				validateReset();
				validateThreshold();

			}

			// The first event after reload with dataChanged false only re-arms the flag. Later
			// events mark the policy dirty only when the text really differs from the previous
			// stored value.
			if (!this.m_dataChanged)
				this.m_dataChanged = true;
			else if (!this.m_init)
			{
				if (oldValue == null)
					oldValue = "";

				if (value == null)
					value = "";

				// Line breaks are removed before comparing, so "a\r\nb" and "a\nb" both become
				// "ab" and count as equal. Numbers compare as text, so a stored threshold 90.0
				// gives "90.0", which differs from a typed "90".
				oldValue = oldValue.replaceAll("\r*\n", "");
				value = value.replaceAll("\r*\n", "");

				if (oldValue.equals(value))
					return;

				this.m_policyTab.setDirty(true);
			}
		}
		else if (obj instanceof CCombo)
		{
			// The auto action host combo is handled here; its text is trimmed before the node is
			// extracted.
			CCombo combo = (CCombo)obj;
			String comboName = (String)combo.getData();
			String value = combo.getText().trim();

			if (comboName.equals(COND_AUTOACTION_HOST))
			{
				String newNode = null;
				// Example: "Agent|node1" stores "node1"; text without '|' is stored whole.
				if (value.indexOf('|') != -1)
					newNode = value.substring(value.indexOf('|') + 1);
				else
					newNode = value;

				if (!m_conditionClass.getAutoAction_Node().equals(newNode))
				{
					m_conditionClass.setAutoAction_Node(newNode);

					if (!this.m_init)
						this.m_policyTab.setDirty(true);
				}
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{}

	/**
	 * Handles buttons by their data tag and image combos by name. Every change is written to the
	 * condition at once; the table update and dirty marking happen only when m_init is false.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		String buttonName = "";
		Object obj = e.getSource();

		if (obj instanceof Button)
		{
			Button b = (Button)obj;
			buttonName = (String)b.getData();

			// Both radio buttons raise an event when the choice changes, so each branch acts only
			// for the button that became selected.
			if (buttonName.equals(MonitorPolicyTab.COND_IGNORERESET_YES) &&
					b.getSelection())
			{
				// The table and dirty flag are touched only when the ignore-reset state actually
				// changes, but the reset is realigned every time.
				if (!m_conditionClass.isIgnoreReset())
					if (!this.m_init)
					{
						this.m_condList.updateTable();
						this.m_policyTab.setDirty(true);
					}

				m_conditionClass.setIgnoreReset(true);

				// Setting the reset field's text fires modifyText, which revalidates reset equal
				// to threshold; that passes for both MIN and non-MIN policies.
				m_conditionClass.setReset(m_conditionClass.getThreshold());
				this.m_condReset_Field.setText(m_conditionClass.getReset() + "");

				this.m_condReset_Field.setEnabled(false);

				return;
			}
			else if (buttonName.equals(MonitorPolicyTab.COND_IGNORERESET_NO) &&
					b.getSelection())
			{
				if (m_conditionClass.isIgnoreReset())
					if (!this.m_init)
					{
						this.m_condList.updateTable();
						this.m_policyTab.setDirty(true);
					}

				m_conditionClass.setIgnoreReset(false);

				this.m_condReset_Field.setEnabled(true);

				return;
			}
			else if (buttonName.equals(SELECT_TYPE_A))
			{
				// Availability and KPI metric exclude each other: checking one clears the other in
				// both the condition and the UI. Both may be unchecked.
				m_conditionClass.setTypeA(0);
				if (this.m_cond_chType_a.getSelection())
				{
					m_conditionClass.setTypeA(1);
					m_conditionClass.setTypeK(0);
					this.m_cond_chType_k.setSelection(false);
				}
				else
					m_conditionClass.setTypeA(0);

				if (!this.m_init)
				{
					m_condList.updateTable();
					this.m_policyTab.setDirty(true);
				}
			}
			else if (buttonName.equals(SELECT_TYPE_K))
			{
				// Mirror of the availability branch with the roles swapped.
				m_conditionClass.setTypeK(0);
				if (this.m_cond_chType_k.getSelection())
				{
					m_conditionClass.setTypeK(1);
					m_conditionClass.setTypeA(0);
					this.m_cond_chType_a.setSelection(false);
				}
				else
					m_conditionClass.setTypeK(0);

				if (!this.m_init)
				{
					m_condList.updateTable();
					this.m_policyTab.setDirty(true);
				}
			}
			else if (buttonName.equals(SELECT_INSERT_CLOSED))
			{
				// Stored as 1 or 0 from the checkbox state.
				m_conditionClass.setInsertClosed(0);
				if (this.m_cond_chInsertClosed.getSelection())
					m_conditionClass.setInsertClosed(1);

				if (!this.m_init)
				{
					m_condList.updateTable();
					this.m_policyTab.setDirty(true);
				}
			}

			else if (buttonName.equals(SELECT_DEDUPL))
			{
				// With a close mask and de-duplication already on, the click is reverted by
				// re-checking the box, so de-duplication stays on.
				if (m_conditionClass.getCloseMask() != null && m_conditionClass.getCloseMask().trim().length() > 0 && m_conditionClass.isDedupl())
				{
					e.doit = false;
					this.m_chDedupl.setSelection(true);
				}
				else
				{
					// Plain and key-only de-duplication exclude each other. Example: with a close
					// mask and plain de-duplication on, checking key-only takes the else branch
					// below, turns key-only on and plain off, so one of the two remains active.
					m_conditionClass.setDedupl(this.m_chDedupl.getSelection());

					if (m_conditionClass.isDedupl())
					{
						this.m_chDeduplKeyOnly.setSelection(false);
						m_conditionClass.setDeduplKeyOnly(false);
					}

					if (!this.m_init)
					{
						m_condList.updateTable();
						this.m_policyTab.setDirty(true);
					}
				}
			}
			else if (buttonName.equals(SELECT_DEDUPL_KEYONLY))
			{
				// Same close-mask guard as above, for key-only de-duplication.
				if (m_conditionClass.getCloseMask() != null && m_conditionClass.getCloseMask().trim().length() > 0 && m_conditionClass.isDeduplKeyOnly())
				{
					e.doit = false;
					this.m_chDeduplKeyOnly.setSelection(true);
				}
				else
				{
					m_conditionClass.setDeduplKeyOnly(this.m_chDeduplKeyOnly.getSelection());

					if (m_conditionClass.isDeduplKeyOnly())
					{
						this.m_chDedupl.setSelection(false);
						m_conditionClass.setDedupl(false);
					}

					if (!this.m_init)
					{
						m_condList.updateTable();
						this.m_policyTab.setDirty(true);
					}
				}
			}
			else if (buttonName.equals(BUTTON_DISPLAY_CA))
			{
				// The dialog is handed a copy of the list; its result comes back through
				// updateCustomAttributes.
				List<String> cAttributes = m_conditionClass.clone().getCustomAttributes();

				// Only one dialog per form: an open dialog is reactivated with a synthetic shell
				// event instead of opening a second one.
				if (m_cad != null && !m_cad.isDisposed())
				{
					Event activateEvent = new Event();
					activateEvent.widget = e.widget;
					m_cad.shellActivated(new ShellEvent(activateEvent));
				}
				else
				{
					m_cad = new CustomerAttributesDialog(cAttributes,
							m_policyTab.isReadOnly(),
							this);
					m_cad.open();
				}
			}
			else if (buttonName.equals(MonitorPolicyTab.COND_SEND_FIRST))
			{
				// Copies the send-first checkbox state into the condition.
				m_conditionClass.setSendFirst(this.m_condSendFirst.getSelection());

				if (!this.m_init)
				{
					this.m_condList.updateTable();
					this.m_policyTab.setDirty(true);
				}
			}
		}
		else if (obj instanceof ImageCombo)
		{
			ImageCombo combo = (ImageCombo)obj;
			String comboName = (String)combo.getData();
			String value = combo.getText().trim();

			if (comboName.equals(MonitorPolicyTab.COND_SEVERITY))
			{
				// Severity names map to integer levels; the list is rebuilt only when the level
				// actually changes.
				int newSev = Severity.getSeverity(value);
				if (m_conditionClass.getSetSeverity() != newSev)
				{
					m_conditionClass.setSetSeverity(newSev);
					if (!this.m_init)
					{
						this.m_policyTab.setDirty(true);
						this.m_condList.initList();
						this.m_condList.updateTable();
					}
				}
			}
			else if (comboName.equals(MonitorPolicyTab.COND_TYPE))
			{
				// The text is SEND or STOP from m_condTypeList_TXT; it is stored only when it
				// differs from the current action type.
				if (!m_conditionClass.getActionType().equals(value))
				{
					m_conditionClass.setActionType(value);

					if (!this.m_init)
					{
						this.m_condList.updateTable();
						this.m_policyTab.setDirty(true);
					}
				}
			}
		}
	}

	/**
	 * For the three fallback fields, the first click while the condition has no own value selects
	 * all of the grey policy text so that typing replaces it. The registration list stops later
	 * clicks from reselecting it until focus is lost.
	 */
	@Override
	public void mouseUp(MouseEvent e)
	{
		if (e.getSource() instanceof Text)
		{
			Text field = (Text)e.getSource();
			String name = (String)field.getData();

			if (name.equals(MonitorPolicyTab.COND_KEY))
			{
				if (m_conditionClass.getKey() == null || m_conditionClass.getKey().equals(""))
				{
					m_conditionClass.setKey("");

					if (!m_registerMouseClick.contains(MonitorPolicyTab.COND_KEY))
					{
						m_registerMouseClick.add(MonitorPolicyTab.COND_KEY);
						field.selectAll();
					}
				}
			}
			else if (name.equals(MonitorPolicyTab.COND_SET_APPLICATON))
			{
				if (m_conditionClass.getSetApplication() == null || m_conditionClass.getSetApplication().equals(""))
				{
					m_conditionClass.setSetApplication("");

					if (!m_registerMouseClick.contains(MonitorPolicyTab.COND_SET_APPLICATON))
					{
						m_registerMouseClick.add(MonitorPolicyTab.COND_SET_APPLICATON);
						field.selectAll();
					}
				}
			}
			else if (name.equals(MonitorPolicyTab.COND_SET_GROUP))
			{
				if (m_conditionClass.getSetGroup() == null || m_conditionClass.getSetGroup().equals(""))
				{
					m_conditionClass.setSetGroup("");

					if (!m_registerMouseClick.contains(MonitorPolicyTab.COND_SET_GROUP))
					{
						m_registerMouseClick.add(MonitorPolicyTab.COND_SET_GROUP);
						field.selectAll();
					}
				}
			}
		}

	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{}

	@Override
	public void mouseDown(MouseEvent e)
	{}

	/**
	 * Shows value in grey as a policy fallback without storing it. The modify listener of the
	 * latest instance is detached around setText, so modifyText never sees this text.
	 */
	public static void setFieldToGlobalValue(Text field, String value)
	{
		field.removeModifyListener(m_monCondDetails);
		field.setText(value);
		field.addModifyListener(m_monCondDetails);
		field.setForeground(BMUI.color_darkGrey2);
	}

	/**
	 * Suggestions open only on Ctrl+Space, because the list of auto-activation characters is
	 * empty.
	 */
	public void setContentAssist(Control ct, SimpleContentProposalProvider provider)
	{
		char[] autoActivationCharacters = new char[] {};

		try
		{
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
			new ContentProposalAdapter(ct, new TextContentAdapter(), provider, keyStroke, autoActivationCharacters);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For STDDEV and STDDEVMIN policies, four extra tokens are added. The TreeSet merges them with
	 * the defaults in sorted order without duplicates. Other policy types, or no policy, get the
	 * default list.
	 */
	private void refreshProposals()
	{
		String[] props = PROPOSALS_DEFAULT;

		if (m_policy != null && ("STDDEV".equals(m_policy.getType()) || "STDDEVMIN".equals(m_policy.getType())))
		{
			Set<String> defaultProposals = new TreeSet<String>(Arrays.asList(props));
            defaultProposals.add("<$DA_AVERAGE>");
            defaultProposals.add("<$DA_COUNT>");
            defaultProposals.add("<$DA_STDDEV>");
            defaultProposals.add("<$ORIG_VALUE>");
            props = defaultProposals.toArray(new String[0]);
		}

		// Updates the shared provider, and with it the suggestions of every field that uses
		// m_Proposals4setText.
		this.m_Proposals4setText.setProposals(props);
	}
}
