/*
 * Extends the server policy editor with listener (await) settings, node group filters, key, close
 * mask, AutoAction, metric and de-duplication overrides, and up to fifteen custom attributes. init
 * builds the widgets on top of the superclass layout, update copies the current policy m_sp into
 * them, and saveServerPolicy reads them back into a new policy object and sends it through a
 * ServerClient. widgetSelected and modifyText react to edits by marking the editor dirty and
 * toggling dependent sections. checkButtons combines the validity flags set by checkAwaitInterval
 * and checkAATimeout to decide whether saving is allowed.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.IntervalHelpListener2;
import com.britevio.boom.gui.utils.TableComparator;
import com.britevio.boom.gui.views.FilterProvider;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScSaveExtendedPolicies;
import com.britevio.ctrl.sc.in.ScSaveExtendedServerPoliciesSlave;
import com.britevio.ctrl.sc.in.ScSaveModifyServerPolicies;
import com.britevio.ctrl.sc.in.ScSaveModifyServerPoliciesSlave;
import com.britevio.shared.Interval;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

public class ExtendedPolicyDetailsComposite extends ServerPolicyDetailsComposite {

	/**
	 * Widget data strings: each control is tagged with one of these names and widgetSelected or
	 * modifyText matches on them to find which control fired.
	 */
	public static final String	SELECT_KPI				     = "SELECT_KPI";
	public static final String	SELECT_AV				     = "SELECT_AV";

	public static final String	SELECT_OVERWRITE_AVKPI		 = "SELECT_OVERWRITE_AVKPI";
	public static final String	SELECT_OVERWRITE_DEDUPL		 = "OVERWRITE_DEDUPL";
	public static final String	SELECT_DEDUPL_OFF			 = "DEDUPL_OFF";
	/**
	 * Holds the same string as SELECT_DEDUPL_OFF, so selecting either Off radio reaches the same
	 * branch in widgetSelected.
	 */
	public static final String	SELECT_AVKPI_OFF			 = "DEDUPL_OFF";

	public static final String	SELECT_DEDUPL				 = "dedupl";
	public static final String	SELECT_DEDUPL_KEYONLY		 = "deduplKeyOnly";

	public static final String	TEXT_SET_AA_NODE			 = "SET_AA_NODE";
	public static final String	TEXT_SET_AA_TIMEOUT			 = "SET_AA_INTERVAL";

	public static final String	TEXT_SET_AA					 = "SET_AA";
	public static final String	BTN_INSERT_AS_CLOSED		 = "INSERT_AS_CLOSED";
	public static final String	TXT_SET_CLOSE_MASK			 = "SET_CLOSE_MASK";
	public static final String	TXT_SET_KEY					 = "SET_KEY";

	public static final String	BTN_AWAIT_NEW_INDI			 = "AWAIT_NEW_INDI";
	public static final String	BTN_AWAIT_DROP_ORIGINAL 	 = "AWAIT_DROP_ORIGINAL";
	public static final String	BTN_AWAIT_DO_ACKNOWLEDGE 	 = "BTN_AWAIT_DO_ACKNOWLEDGE";
	public static final String	TXT_AWAIT_INTERVAL 			 = "AWAIT_INTERVAL";
	public static final String	TXT_AWAIT_SET_TEXT 			 = "AWAIT_SET_TEXT";
	public static final String	BTN_AWAIT_INSERT_AS_CLOSED 	 = "AWAIT_INSERT_AS_CLOSED";
	public static final String	BTN_AWAIT_NG_FILTER_DEL 	 = "AWAIT_NG_FILTER_DEL";
	public static final String	BTN_AWAIT_NG_FILTER_NEW 	 = "AWAIT_NG_FILTER_NEW";
	public static final String	BTN_AWAIT_NG_FILTER_EDIT 	 = "AWAIT_NG_FILTER_EDIT";
	
	protected Text m_mSetAutoAction;
	protected Text m_mSetAutoActionNode;
	protected Text m_mSetAutoActionTimeout;
	protected Text m_mSetKey;
	protected Text m_mSetCloseMask;
	protected Button m_mInsertAsClosed;

	protected Group m_mAVKPIOverwrite_group;
	protected Button m_mMAVKPIOverwrite_btn;
	protected Button m_mAVKPI_Off;
	protected Button m_mAV_radio;
	protected Button m_mMKPI_radio;

	protected Button m_mDeduplOverwrite_btn;
	protected Group m_mDedupOverwrite_group;
	protected Button m_mDedupl_Off;
	protected Button m_mDedupl;
	protected Button m_mDeduplKeyOnly;

	/**
	 * Parallel arrays of the fifteen custom attribute rows; index i is stored on the policy under
	 * key "CA" + (i + 1).
	 */
	private Text [] m_CAname;
	private Text [] m_CAvalue;

	protected Section m_CA_Section;

	protected Group m_mAwait_group;
	protected Composite m_listener_group;
	protected Composite m_sendCloseIndi_group;
	protected Button m_mAwait_Listener;
	protected Label m_sev_readOnly;
	protected Button m_mAwait_dropOriginal;
	protected Composite m_mAwait_Ackn_section;
	protected Button m_mAwait_doAcknowlede;
	protected Text m_mAwait_setText;
	protected Text m_mAwait_interval;
	protected Button m_mAwait_insertAsClosed;
	/**
	 * Filled in init with the listener checkbox.
	 */
	protected List<Control> m_ignore;
	
	protected Group m_mAwait_NGF_group;
	private Table m_mAwait_NGF_table;
	private TableViewer m_mAwait_NGF_tv;
	protected FilterProvider m_mAwait_NGF_filterProvider;
	protected Composite m_Await_NGF_btnComp;
	protected Button m_mAwait_EditNGF_btn;
	protected Button m_mAwait_NewNGF_btn;
	protected Button m_mAwait_DelNGF_btn;

	/**
	 * Validity flags that checkButtons uses to disable Save; each starts true and is recomputed by
	 * checkAwaitInterval and checkAATimeout.
	 */
	protected boolean m_isExpectedIntervalValid = true;
	protected boolean m_isAATimeoutValid = true;
	
	public ExtendedPolicyDetailsComposite(CTabItem cTab, Composite parent, int style, String server) {
		super(cTab, parent, style, server);
	}

	@Override
	public void init() {
		// The superclass builds m_compLeft, m_compRight and the scrolled composite m_sc, all of
		// which must exist before the extra widgets below are added to them.
		super.init();
		/*
		 *  START creates the listener group (await) and all its fields
		 */
		m_mAwait_group = new Group(m_compLeft, SWT.NONE);
		m_mAwait_group.setText(" Listener ");
		m_mAwait_group.setLayout(new GridLayout(2, false));
		
		// Spans four columns of the left composite so the listener group sits on its own full row.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1);
		gd.verticalIndent = 10;
		m_mAwait_group.setLayoutData(gd);
		
		m_mAwait_Listener = m_gui.addCheckbox(m_mAwait_group, BTN_AWAIT_NEW_INDI, " Activate Listener ", false, 2, 1, 0, this);
		
		// Holds every listener control except the activation checkbox, so
		// enableAwaitListener_section can switch them all while the checkbox stays usable.
		m_listener_group = new Composite(m_mAwait_group, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_listener_group.setLayout(gl);

		m_listener_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		//Await interval
		Composite c1 = new Composite(m_listener_group, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		c1.setLayout(gl);
		c1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));	
		m_mAwait_interval = m_gui.addInputFieldSingle(c1, TXT_AWAIT_INTERVAL, "Expected Interval: ", "", 1, 1, 20, 0, 60, this);
		((GridData)m_mAwait_interval.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData)m_mAwait_interval.getLayoutData()).horizontalAlignment = SWT.LEFT;
		
		//Help Icon for interval
		final Label helpIcon = new Label(c1, SWT.NONE);
		final GridData gd_helpIcon = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_helpIcon.horizontalIndent = 3;
		helpIcon.setLayoutData(gd_helpIcon);
		helpIcon.setImage(BMUI.IMAGE_HELP);
		// Clicking the help icon opens interval syntax help through IntervalHelpListener2.
		helpIcon.addListener(SWT.MouseUp, new IntervalHelpListener2());

		// table for node group filters
		createNodeGroupFilterTable(m_listener_group);

		//check boxes
		m_mAwait_dropOriginal = m_gui.addCheckbox(m_listener_group, BTN_AWAIT_DROP_ORIGINAL,
				" Drop all original Indications", false, 2, 1, 0, this);
		((GridData)m_mAwait_dropOriginal.getLayoutData()).horizontalIndent = 20;
		((GridData)m_mAwait_dropOriginal.getLayoutData()).verticalIndent = 10;
		
		m_mAwait_doAcknowlede = m_gui.addCheckbox(m_listener_group, BTN_AWAIT_DO_ACKNOWLEDGE,
				" Send 'GOOD' Indication (to close 'BAD' Indication)", false, 2, 1, 5, this);
		((GridData)m_mAwait_doAcknowlede.getLayoutData()).horizontalIndent = 20;

		//Indication to close an outage section
		m_sendCloseIndi_group = new Composite(m_mAwait_group, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_sendCloseIndi_group.setLayout(gl);
		m_sendCloseIndi_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		m_mAwait_Ackn_section = new Composite(m_sendCloseIndi_group, SWT.NONE);
		gl = new GridLayout(4, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		m_mAwait_Ackn_section.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalIndent = 20;
		m_mAwait_Ackn_section.setLayoutData(gd);
		m_sev_readOnly = new Label(m_mAwait_Ackn_section, SWT.NONE);
		m_sev_readOnly.setText("Severity: ");
		gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalIndent = 20;
		m_sev_readOnly.setLayoutData(gd);
		
		//sample severity
		Label sev_icon = new Label(m_mAwait_Ackn_section, SWT.NONE);
		sev_icon.setImage(BMUI.IMAGE_NORMAL);
		Label l1 = new Label(m_mAwait_Ackn_section, SWT.NONE);
		l1.setText("normal");
		gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		l1.setLayoutData(gd);
		
		m_mAwait_setText = m_gui.addInputFieldSingle(m_mAwait_Ackn_section, TXT_AWAIT_SET_TEXT, "Set Text: ", "", 3, 1, 20, 0, 100, this);

		m_mAwait_insertAsClosed = m_gui.addCheckbox(m_mAwait_Ackn_section, BTN_AWAIT_INSERT_AS_CLOSED,
				" Force Insert As Closed", false, 4, 1, 0, this);
		((GridData)m_mAwait_insertAsClosed.getLayoutData()).horizontalIndent = 20;
		
		m_ignore = new ArrayList<Control>();
		m_ignore.add(m_mAwait_Listener);

		//disable the GUI elements of the listener (await) section if listener checkbox is unchecked
		enableAwaitListener_section(false, false);

		//END listener (await)

		//START - the middle right side
		m_mSetKey = m_gui.addInputFieldSingle(m_compRight, TXT_SET_KEY, "Set Key: ", "", 1, 1, 0, 0, 100, this);
		m_mSetCloseMask = m_gui.addInputFieldSingle(m_compRight, TXT_SET_CLOSE_MASK, "Set Close Mask: ", "", 1, 1, 0, 0, 100, this);

		//set AutoAction
		m_mSetAutoAction = m_gui.addInputFieldSingle(m_compRight, TEXT_SET_AA, "Set AutoAction: ", "", 1, 1, 0, 0, 100, this);
		m_mSetAutoActionNode = m_gui.addInputFieldSingle(m_compRight, TEXT_SET_AA_NODE, "Set AutoAction Node: ", "", 1, 1, 0, 0, 100, this);

		Label l3 = new Label(m_compRight, SWT.NONE);
		l3.setText("Set AutoAction Timeout:");
		Composite c = new Composite(m_compRight, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		c.setLayout(gl);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));	
		m_mSetAutoActionTimeout = m_gui.addInputFieldSingle(c, TEXT_SET_AA_TIMEOUT, null, "", 1, 1, 0, 0, 50, this);
		((GridData)m_mSetAutoActionTimeout.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData)m_mSetAutoActionTimeout.getLayoutData()).horizontalAlignment = SWT.LEFT;
		Label l4 = new Label(c, SWT.NONE);
		l4.setText("  sec");

		m_mInsertAsClosed = m_gui.addCheckbox(m_compRight, BTN_INSERT_AS_CLOSED, " Force Insert As Closed", false, 2, 1, 10, this);

		//group for overwrite settings
		Composite groupsComp = new Composite(m_compRight, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 15;
		gl.marginWidth = 0;
		gl.marginHeight = 5;
		groupsComp.setLayout(gl);
		groupsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		GridLayout gl_groups = new GridLayout(1, false);
		gl_groups.verticalSpacing = 0;
		gl_groups.marginHeight = 5;
		// One GridData instance is shared by both override groups, so changing it affects both.
		GridData gd_groups = new GridData(GridData.BEGINNING, 128, false, false);
		gd_groups.verticalIndent = 10;

		m_mAVKPIOverwrite_group = new Group(groupsComp, SWT.NONE);
		m_mAVKPIOverwrite_group.setText(" Metric ");
		m_mAVKPIOverwrite_group.setLayout(gl_groups);
		m_mAVKPIOverwrite_group.setLayoutData(gd_groups);

		m_mMAVKPIOverwrite_btn = m_gui.addCheckbox(m_mAVKPIOverwrite_group, SELECT_OVERWRITE_AVKPI, " Overwrite Metric Flags", false, this);

		m_mAVKPI_Off = m_gui.addRadioButton(m_mAVKPIOverwrite_group, SELECT_AVKPI_OFF, " Off", false, 1, 1, 0, 5, this);
		((GridData)m_mAVKPI_Off.getLayoutData()).horizontalIndent = 20;
		m_mAV_radio = m_gui.addRadioButton(m_mAVKPIOverwrite_group, SELECT_AV, " Availability", true, 1, 1, 0, 0, this);
		((GridData)m_mAV_radio.getLayoutData()).horizontalIndent = 20;
		m_mMKPI_radio = m_gui.addRadioButton(m_mAVKPIOverwrite_group, SELECT_KPI, " KPI", false, 1, 1, 0, 0, this);
		((GridData)m_mMKPI_radio.getLayoutData()).horizontalIndent = 20;

		// Radios stay disabled until the overwrite checkbox is ticked; the same holds for the
		// de-duplication radios below.
		enableOverwriteAVKPI_section(false);

		//deduplication
		m_mDedupOverwrite_group = new Group(groupsComp, SWT.NONE);
		m_mDedupOverwrite_group.setText(" Duplicates ");
		m_mDedupOverwrite_group.setLayout(gl_groups);
		m_mDedupOverwrite_group.setLayoutData(gd_groups);
		m_mDedupOverwrite_group.setToolTipText("De-duplication can be disabled\nonly for conditions without Close Mask");

		m_mDeduplOverwrite_btn = m_gui.addCheckbox(m_mDedupOverwrite_group, SELECT_OVERWRITE_DEDUPL, " Overwrite De-Duplication Settings", false, this);
		m_mDedupl_Off = m_gui.addRadioButton(m_mDedupOverwrite_group, SELECT_DEDUPL_OFF, " Off", false, 1, 1, 0, 5, this);
		((GridData)m_mDedupl_Off.getLayoutData()).horizontalIndent = 20;
		m_mDedupl = m_gui.addRadioButton(m_mDedupOverwrite_group, SELECT_DEDUPL, " Detect Duplicates", true, 1, 1, 0, 0, this);
		((GridData)m_mDedupl.getLayoutData()).horizontalIndent = 20;
		m_mDeduplKeyOnly = m_gui.addRadioButton(m_mDedupOverwrite_group, SELECT_DEDUPL_KEYONLY, " De-Duplicate KeyOnly", false, 1, 1, 0, 0, this);
		((GridData)m_mDeduplKeyOnly.getLayoutData()).horizontalIndent = 20;

		enableOverwriteDedup_section(false);

		//section for custom attributes
		m_CA_Section = BMUI.getFormToolkit(Display.getCurrent()).createSection(m_compRight, Section.SHORT_TITLE_BAR|Section.TWISTIE|Section.EXPANDED);

		m_CA_Section.setLayout(new GridLayout(1, false));
		m_CA_Section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		m_CA_Section.setText("Custom Attributes");

		Composite section_comp = new Composite(m_CA_Section, SWT.NONE);
		GridLayout gl2 = new GridLayout(3, false);
		gl2.marginHeight=0;
		gl2.marginWidth=0;
		section_comp.setLayout(gl2);
		section_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,false));

		m_gui.addTextField(section_comp, null, "", 1, 1, 0, 0, null);
		m_gui.addTextField(section_comp, null, " Attribute Name", 1, 1, 0, 0, null);
		m_gui.addTextField(section_comp, null, " Attribute Value", 1, 1, 0, 0, null);

		// Builds fifteen name/value input rows tagged "CAN1".."CAN15" and "CAV1".."CAV15"; on a
		// read-only policy each field is disabled as it is created.
		m_CAname  = new Text[15];
		m_CAvalue = new Text[15];
		for (int i=0; i<15; i++) {
			m_CAname[i] = m_gui.addInputFieldSingle(section_comp, "CAN"+(i+1), "CA "+(i+1)+": ", "", 1, 1, 1, 1, 140, this);
			m_CAvalue[i] = m_gui.addInputFieldSingle(section_comp, "CAV"+(i+1), null, "", 1, 1, 1, 1, 180, this);

			if (m_isReadOnly) {
				m_gui.enableField(m_CAname[i], false);
				m_gui.enableField(m_CAvalue[i], false);
			}
		}

		m_CA_Section.setClient(section_comp);

		m_CA_Section.addExpansionListener(new IExpansionListener () {
			public void expansionStateChanged(ExpansionEvent e) {
				// Resetting content and minimum size makes the scrolled composite recompute its
				// scroll range after the section grows or shrinks.
				m_sc.setContent(m_sc.getContent());
				m_sc.setMinSize(m_sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			}
			public void expansionStateChanging(ExpansionEvent e) {
			}
		});
		// Same recalculation once all extra widgets exist, so the initial scroll area covers them.
		m_sc.setContent(m_sc.getContent());
		m_sc.setMinSize(m_sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		// disable everything if the policy is read-only
		if (this.isReadOnly()) {
			// A read-only policy gets every control under the scrolled composite disabled
			// recursively.
			for (Control ctrl : m_sc.getChildren()) {
				m_gui.enableFieldRecursive(ctrl, false,null);
			}
			return;
		}
	}

	@Override
	public void update() {
		// Suppresses modifyText while fields are filled programmatically, so loading a policy does
		// not run validation-driven dirty marking; the finally block always restores it.
		m_ignoreModifyTextEvents = true;
		try {
			// No policy selected: every extended widget is reset to its default (radios back to
			// Availability and Detect Duplicates, custom attributes emptied, count 0).
			if (m_sp == null) {
				m_mSpID.setText("");
				m_mSetKey.setText("");
				m_mSetCloseMask.setText("");
				m_mInsertAsClosed.setSelection(false);
				
				m_mAwait_Listener.setSelection(false);
				m_mAwait_dropOriginal.setSelection(false);
				m_mAwait_doAcknowlede.setSelection(false);
				m_mAwait_setText.setText("");
				m_mAwait_interval.setText("");
				m_mAwait_insertAsClosed.setSelection(false);
				m_mAwait_NGF_filterProvider.setFilters(null);

				m_mSetAutoAction.setText("");
				m_mSetAutoActionNode.setText("");
				m_mSetAutoActionTimeout.setText("");
				m_mAVKPI_Off.setSelection(false);
				m_mAV_radio.setSelection(true);
				m_mMKPI_radio.setSelection(false);

				m_mDedupl_Off.setSelection(false);
				m_mDedupl.setSelection(true);
				m_mDeduplKeyOnly.setSelection(false);

				for (int i=0; i<15; i++) {
					m_CAname[i].setText("");
					m_CAvalue[i].setText("");
				}
				m_CA_Section.setText("Custom Attributes (0)");
			}
			else {
				// A policy that is not an ExtendedServerPolicy only gets its ID written here;
				// checkButtons disables the extended-only controls for it.
				m_mSpID.setText(m_sp.getID());
				if (m_sp instanceof ExtendedServerPolicy) {
					ExtendedServerPolicy ep = (ExtendedServerPolicy) m_sp;
					m_mAwait_Listener.setSelection(ep.isAwait());

					if (ep.isAwait()) {
						// The section is enabled before the interval text is set so that
						// checkAwaitInterval sees an enabled field and actually validates it.
						enableAwaitListener_section(true, false);
						m_mAwait_NGF_filterProvider.setFilters(ep.getNodeGroupFilters());
						String awaitInterval = ep.getAwaitInterval().trim();
			        	// A bare positive integer is shown with an "m" suffix, e.g. "15" becomes
			        	// "15m"; anything else is shown as stored, lowercased.
			        	if (isIntegerBiggerThan0(awaitInterval)) {
			        		awaitInterval = awaitInterval + "m";
			        	}
						m_mAwait_interval.setText(awaitInterval.toLowerCase());
						checkAwaitInterval();
						m_mAwait_dropOriginal.setSelection(ep.isAwaitDropOriginal());
						m_mAwait_doAcknowlede.setSelection(ep.isAwaitAcknowlede());
						// Called after the acknowledge checkbox is set because the helper enables
						// the GOOD indication fields only when that checkbox is ticked.
						enableAwaitAcknowledge_section(true);	
						m_mAwait_setText.setText(ep.getAwaitSetText());
						m_mAwait_insertAsClosed.setSelection(ep.isAwaitInsertAsClosed());
					}
					else {
						m_mAwait_NGF_filterProvider.setFilters(null);
						m_mAwait_interval.setText("");
						m_mAwait_dropOriginal.setSelection(false);
						m_mAwait_doAcknowlede.setSelection(false);
						m_mAwait_setText.setText("");
						m_mAwait_insertAsClosed.setSelection(false);
						// Fields are disabled before checkAwaitInterval, which then treats the
						// disabled interval as valid and clears the Save block.
						enableAwaitListener_section(false, false);
						checkAwaitInterval();
					}
					
					m_mSetKey.setText(ep.getSetKey());
					m_mSetCloseMask.setText(ep.getSetCloseMask());

					m_mSetAutoAction.setText(ep.getSetAutoAction());
					m_mSetAutoActionNode.setText(ep.getSetAutoActionNode());
					// The timeout is an int on the policy and is shown as its decimal string, so a
					// stored 0 appears as "0".
					m_mSetAutoActionTimeout.setText(((Integer)ep.getSetAutoActionTimeoutSec()).toString());

					m_mInsertAsClosed.setSelection(ep.isInsertAsClosed());
					
					boolean overwriteAVKPI = ep.isOverwriteAV_KPI();
					enableOverwriteAVKPI_section(overwriteAVKPI);
					m_mMAVKPIOverwrite_btn.setSelection(overwriteAVKPI);
					// When overriding is off the radio selections are left untouched and only
					// disabled.
					if (overwriteAVKPI) {
						m_mAVKPI_Off.setSelection(!ep.isAV() && !ep.isKPI());
						m_mAV_radio.setSelection(ep.isAV());
						m_mMKPI_radio.setSelection(ep.isKPI());
					}

					boolean overwriteDedup = ep.isOverwriteDeDuplication();
					enableOverwriteDedup_section(overwriteDedup);
					m_mDeduplOverwrite_btn.setSelection(overwriteDedup);
					if (overwriteDedup) {
						m_mDedupl_Off.setSelection(!ep.isDeduplicate() && !ep.isDeduplicateKeyOnly());
						m_mDedupl.setSelection(ep.isDeduplicate());						
						m_mDeduplKeyOnly.setSelection(ep.isDeduplicateKeyOnly());
					}

					// Each stored value has the form "name=value" and is split at the first '='
					// only, e.g. "Owner=ops=team" gives name "Owner" and value "ops=team"; entries
					// that are null or lack '=' leave the row blank and are not counted.
					int countCAs = 0;
					for (int i=0; i<15; i++) {
						m_CAname[i].setText("");
						m_CAvalue[i].setText("");
						String caNameValueStr = ep.getCA("CA"+(i+1));
						if ((caNameValueStr != null) && (caNameValueStr.indexOf('=') != -1)) {
							try {
								String [] nv = caNameValueStr.split("=", 2);
								m_CAname[i].setText(nv[0]);
								m_CAvalue[i].setText(nv[1]);
								countCAs++;
							} catch (Throwable e) {}
						}
					}
					// Title shows how many rows were filled, e.g. "Custom Attributes (3)", and the
					// section is expanded to display them.
					m_CA_Section.setText("Custom Attributes ("+countCAs+")");
					m_CA_Section.setExpanded(true);
				}
			}
		}
		finally {
			m_ignoreModifyTextEvents = false;
		}

		// Refreshes the node group filter table from whatever filters update placed in the
		// provider, including the empty case.
		m_mAwait_NGF_tv.setInput(m_mAwait_NGF_filterProvider.getElements(null));
	
	    computeSize(SWT.DEFAULT, SWT.DEFAULT);
		super.update();
		// Cleared last so that loading a policy, including the superclass update, leaves the
		// editor marked unchanged.
		m_dirty.set(false);
	}

	@Override
	public boolean saveServerPolicy(String server) {

		// The object saved has the same kind as the loaded policy: ExtendedServerPolicy stays
		// extended, anything else is saved as a plain ModifyServerPolicy.
		ModifyServerPolicy toSave;
		try {
			if (!(m_sp instanceof ExtendedServerPolicy))
				toSave = new ModifyServerPolicy(m_sp.getID(), m_sp.getName());
			else
				toSave = new ExtendedServerPolicy(m_sp.getID(), m_sp.getName());
			toSave.setName(m_mSpName.getText());
			toSave.setDescription(m_mSpDescr.getText());
			// Action and post action are fixed to these values on every save regardless of the
			// widgets.
			toSave.setAction(4);
			toSave.setPostAction(0);

			toSave.setSetApplication(m_mSetApp.getText());
			toSave.setSetGroup(m_mSetGrp.getText());
			toSave.setSetObject(m_mSetObj.getText());
			toSave.setSetHost(m_mSetHost.getText());
			toSave.setSetText(m_mSetTxt.getText());
			toSave.setSetSeverity(m_condSeverity_Combo.getText());

			toSave.setFilters(m_fp.getFilters());

			// Extended fields are written only for an extended policy; for a plain one the
			// extended widgets are ignored.
			if (toSave instanceof ExtendedServerPolicy) {
				ExtendedServerPolicy ep = (ExtendedServerPolicy) toSave;

				ep.setAwait(m_mAwait_Listener.getSelection());
				ep.setAwaitDropOriginal(m_mAwait_dropOriginal.getSelection());
				ep.setAwaitAcknowledge(m_mAwait_doAcknowlede.getSelection());
				// Stored lowercased, matching how update displays it.
				ep.setAwaitInterval(m_mAwait_interval.getText().toLowerCase());
				ep.setAwaitSetText(m_mAwait_setText.getText());
				ep.setAwaitInsertAsClosed(m_mAwait_insertAsClosed.getSelection());
				ep.setNodeGroupFilters(m_mAwait_NGF_filterProvider.getFilters());
				
				ep.setSetKey(m_mSetKey.getText());
				ep.setSetCloseMask(m_mSetCloseMask.getText());

				ep.setSetAutoAction(m_mSetAutoAction.getText());
				ep.setSetAutoActionNode(m_mSetAutoActionNode.getText());

				try
				{
					// A timeout that does not parse leaves the setter uncalled, so the new policy
					// keeps its own default; checkButtons normally blocks Save in that case.
					int timeout = Integer.parseInt(m_mSetAutoActionTimeout.getText());
					ep.setSetAutoActionTimeoutSec(timeout );
				}
				catch (Exception e) {}

				ep.setInsertAsClosed(m_mInsertAsClosed.getSelection());

				boolean overwriteAVKPI = m_mMAVKPIOverwrite_btn.getSelection();
				ep.setOverwriteAV_KPI(overwriteAVKPI);
				// Off clears both flags, otherwise the selected radio sets exactly one of AV or
				// KPI; if no radio is selected neither setter runs.
				if (overwriteAVKPI) {
					if (m_mAVKPI_Off.getSelection()) {
						ep.setAV(false);
						ep.setKPI(false);
					}
					else {
						if (m_mAV_radio.getSelection()) {
							ep.setAV(true);
							ep.setKPI(false);
						}
						else {
							if (m_mMKPI_radio.getSelection()) {
								ep.setAV(false);
								ep.setKPI(true);
							}
						}
					}
				}

				boolean overwriteDeDuplication = m_mDeduplOverwrite_btn.getSelection();
				ep.setOverwriteDeDuplication(overwriteDeDuplication);
				// Same three-way mapping for de-duplication: Off clears both, Detect sets dedupl
				// only, KeyOnly sets the key-only flag only.
				if (overwriteDeDuplication) {
					if (m_mDedupl_Off.getSelection()) {
						ep.setDeduplicate(false);
						ep.setDeduplicateKeyOnly(false);
					}
					else {
						if (m_mDedupl.getSelection()) {
							ep.setDeduplicate(true);
							ep.setDeduplicateKeyOnly(false);
						}
						else {
							if (m_mDeduplKeyOnly.getSelection()) {
								ep.setDeduplicate(false);
								ep.setDeduplicateKeyOnly(true);
							}
						}
					}
				}

				// Only rows with a non-empty name are saved, as "CAn" -> "name=value"; an empty
				// value gives "name=", and rows with only a value are dropped.
				for (int i=0; i<15; i++) {
					String name = m_CAname[i].getText();
					String value = m_CAvalue[i].getText();

					if ((name != null) && (name.length() > 0)) {
						if (value == null)
							value = "";
						ep.addCAs("CA"+(i+1), name+'='+value);
					}
				}
			}
		}
		catch (Throwable e) {
			// Any failure while building the policy is shown to the user and aborts the save
			// before any server call.
			new ShowMessageBox("Error saving Server Policy", e.getMessage(), SWT.ICON_ERROR);
			return false;
		}

		List<ServerPolicyTemplate> policyListToSave = new ArrayList<ServerPolicyTemplate>(1);
		policyListToSave.add(toSave);

		ServerClient sc = null;
		
		if (toSave instanceof ExtendedServerPolicy) {
			// An empty or null server selects the non-slave client; a named server selects the
			// slave variant that takes the server name.
			if ((server == null) || (server.length() == 0))
				sc = new ScSaveExtendedPolicies(Repository.getInstance(), policyListToSave);
			else
				sc = new ScSaveExtendedServerPoliciesSlave(Repository.getInstance(), policyListToSave, server);
		}
		else {
			if ((server == null) || (server.length() == 0))
				sc = new ScSaveModifyServerPolicies(Repository.getInstance(), policyListToSave);
			else
				sc = new ScSaveModifyServerPoliciesSlave(Repository.getInstance(), policyListToSave, server);
		}

		// run is treated as finished when it returns, since its result is read right away via
		// isSuccess and getLastException.
		sc.run();
		boolean success = sc.isSuccess();
		if (!success)
			new ShowMessageBox("Error saving Server Policy", sc.getLastException().getMessage(), SWT.ICON_ERROR);
		else {
			// On success the saved object becomes the current policy, the dirty flag is cleared
			// and the overview tab is refreshed to show the change.
			m_sp = toSave;
			setDirty(false);
			ServerPolicyView.m_overviewCTab.refresh();
		}
		return success;
	}
	
	/**
	 * Builds the node group filter group inside the listener area and wires the TableViewer, the
	 * FilterProvider and the Edit/Add/Delete buttons; returns the group.
	 */
	public Composite createNodeGroupFilterTable(Composite parent)
	{
		m_mAwait_NGF_group = new Group(parent, SWT.NONE);
		m_mAwait_NGF_group.setText(" Node Group Filters ");
		m_mAwait_NGF_group.setLayout(new GridLayout(1, false));
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.horizontalIndent = 20;
		gd.verticalIndent = 10;
		m_mAwait_NGF_group.setLayoutData(gd);
		
		m_mAwait_NGF_table = new Table(m_mAwait_NGF_group, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 80;
		m_mAwait_NGF_table.setLayoutData(gd);
		m_mAwait_NGF_table.setHeaderVisible(true);
		m_mAwait_NGF_table.setLinesVisible(true);
		
		TableColumn col2 = new TableColumn(m_mAwait_NGF_table, SWT.LEFT);
		col2.setText("Name");
		col2.setWidth(120);

		TableColumn col3 = new TableColumn(m_mAwait_NGF_table, SWT.LEFT);
		col3.setText("Attribute");
		// A width of 1 keeps the Attribute column practically invisible while still present in the
		// table.
		col3.setWidth(1);

		TableColumn col4 = new TableColumn(m_mAwait_NGF_table, SWT.LEFT);
		col4.setText("Node Group");
		col4.setWidth(300);

		// One FilterProvider serves as both content and label provider, and is the object update
		// and saveServerPolicy use to read and write the filters.
		m_mAwait_NGF_filterProvider = new FilterProvider(null);
		
		m_mAwait_NGF_tv = new TableViewer(m_mAwait_NGF_table);
		m_mAwait_NGF_tv.setContentProvider(m_mAwait_NGF_filterProvider);
		m_mAwait_NGF_tv.setLabelProvider(m_mAwait_NGF_filterProvider);
		
		m_mAwait_NGF_tv.setComparator(new TableComparator(m_mAwait_NGF_table));
		m_mAwait_NGF_tv.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Edit and Delete availability depends on how many rows are selected, so every
				// selection change re-runs checkButtons.
				checkButtons();
			}
		});
		// Double-clicks are routed to doubleClick, which tells this table apart from the
		// superclass filter table by source.
		m_mAwait_NGF_tv.addDoubleClickListener(this);
		m_mAwait_NGF_tv.getTable().select(0);
		
		final IWorkbench workbench = Activator.getDefault().getWorkbench();
		ISharedImages sharedImages = workbench.getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		
		//buttons
		m_Await_NGF_btnComp = new Composite(m_mAwait_NGF_group, SWT.NONE);
		GridLayout gl= new GridLayout(3, true);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_Await_NGF_btnComp.setLayout(gl);
		m_Await_NGF_btnComp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));

		m_mAwait_EditNGF_btn = m_gui.addButton(m_Await_NGF_btnComp, BTN_AWAIT_NG_FILTER_EDIT, "Edit", false, 60, 10, 1, 8, this);
		
		((GridData)m_mAwait_EditNGF_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_mAwait_EditNGF_btn.setImage(BMUI.IMAGE_EDIT);
	
		m_mAwait_NewNGF_btn = m_gui.addButton(m_Await_NGF_btnComp, BTN_AWAIT_NG_FILTER_NEW, "Add", true, 10, 60, 1, 8, this);
		((GridData)m_mAwait_NewNGF_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_mAwait_NewNGF_btn.setImage(sharedImages.getImage(ISharedImages.IMG_OBJ_ADD));
		
		m_mAwait_DelNGF_btn = m_gui.addButton(m_Await_NGF_btnComp, BTN_AWAIT_NG_FILTER_DEL, "Delete", false, 60, 10, 1, 8, this);
		((GridData)m_mAwait_DelNGF_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
		m_mAwait_DelNGF_btn.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		
		return m_mAwait_NGF_group;
	}

	/**
	 * @param enable set weather to enable or disable content fields
	 * @param checkInterval set weather to check interval and not just reenable all fields
	 */
	public void enableAwaitListener_section(boolean enable, boolean checkInterval) {
		for (Control control : m_listener_group.getChildren()) {
			m_gui.enableFieldRecursive(control, enable, null);
		}
		// Validation runs only when enabling with checkInterval true, as when the user ticks the
		// listener checkbox; update passes false and validates itself.
		if(checkInterval && enable) checkAwaitInterval();
		if(enable) {
			// Edit and Delete start disabled because they need a selection; checkButtons turns
			// them on once rows are selected.
			m_gui.enableField(m_mAwait_EditNGF_btn, false);
			m_gui.enableField(m_mAwait_DelNGF_btn, false);
		}
		
		// The GOOD indication fields follow the same switch, but see
		// enableAwaitAcknowledge_section for the extra condition.
		enableAwaitAcknowledge_section(enable);
	}

	/**
	 * @param enable set weather to enable or disable content fields
	 */
	public void enableAwaitAcknowledge_section(boolean enable) {
		// Fields are enabled only when enable is true and the GOOD indication checkbox is ticked;
		// e.g. enable true with the box unticked still disables them.
		boolean sendGoodMessage = m_mAwait_doAcknowlede.getSelection();
		for (Control control : m_sendCloseIndi_group.getChildren()) {
			m_gui.enableFieldRecursive(control, enable && sendGoodMessage, null);
		}
	}
	
	/**
	 * Enables or disables only the three metric radios; the overwrite checkbox itself stays as it
	 * is.
	 */
	public void enableOverwriteAVKPI_section(boolean enable) {
		m_gui.enableField(m_mAVKPI_Off, enable);
		m_gui.enableField(m_mAV_radio, enable);
		m_gui.enableField(m_mMKPI_radio, enable);
	}

	/**
	 * Enables or disables only the three de-duplication radios; the overwrite checkbox itself
	 * stays as it is.
	 */
	public void enableOverwriteDedup_section(boolean enable) {
		m_gui.enableField(m_mDedupl_Off, enable);
		m_gui.enableField(m_mDedupl, enable);
		m_gui.enableField(m_mDeduplKeyOnly, enable);
	}

	@Override
	public void checkButtons() {
		// Superclass rules run first, and the extended rules below may then override its
		// enablement, including of Save.
		super.checkButtons();

		// Listener, custom attributes, key, close mask and insert-as-closed are usable only for an
		// ExtendedServerPolicy.
		if (!(m_sp instanceof ExtendedServerPolicy)) {
			m_gui.enableField(m_mAwait_Listener, false);
			m_gui.enableField(m_CA_Section, false);
			m_gui.enableField(m_mSetKey, false);
			m_gui.enableField(m_mSetCloseMask, false);
			m_gui.enableField(m_mInsertAsClosed, false);
		}
		else {
			m_gui.enableField(m_mAwait_Listener, true);
			m_gui.enableField(m_CA_Section, true);
			m_gui.enableField(m_mSetKey, true);
			m_gui.enableField(m_mSetCloseMask, true);
			m_gui.enableField(m_mInsertAsClosed, true);
		}

		// Node group filter buttons follow the selection count only while the listener is active:
		// one row enables Edit and Delete, several rows enable Delete only, none disables both.
		if (m_mAwait_Listener.getEnabled() && m_mAwait_Listener.getSelection()) {
			int selCount = m_mAwait_NGF_tv.getTable().getSelectionCount();
			if(selCount == 1) {
				m_gui.enableField(m_mAwait_EditNGF_btn, true);
				m_gui.enableField(m_mAwait_DelNGF_btn, true);
			}
			else if(selCount > 1) {
				m_gui.enableField(m_mAwait_EditNGF_btn, false);
				m_gui.enableField(m_mAwait_DelNGF_btn, true);
			}
			else {
				m_gui.enableField(m_mAwait_EditNGF_btn, false);
				m_gui.enableField(m_mAwait_DelNGF_btn, false);
			}
			m_gui.enableField(m_newF, true);
		}
		
		// The timeout flag is refreshed here on every call, while the interval flag keeps the
		// value from the last checkAwaitInterval call.
		checkAATimeout();

		// Save is forced off if either field is invalid, overriding whatever the superclass
		// decided.
		if(!m_isExpectedIntervalValid || !m_isAATimeoutValid) {
			m_gui.enableField(m_save, false);
		}
	}
	
	@Override
	public void doubleClick(DoubleClickEvent event) {
		Object tableViewer = event.getSource();
		// The superclass filter table keeps its own double-click handling; the node group table
		// opens the edit action for its selection.
		if(tableViewer == m_table_filters) {
			super.doubleClick(event);
		}
		else if(tableViewer == m_mAwait_NGF_tv) {
			AbstractMaintenanceDetailsComposite.NodeGroupFilterAction filerAction = new AbstractMaintenanceDetailsComposite.NodeGroupFilterAction(m_parent.getShell(), m_mAwait_NGF_tv, m_mAwait_NGF_filterProvider, "FILTER_EDIT");
			filerAction.run();
		}
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Superclass handling runs first for its own controls; the branches below match only this
		// class's data strings.
		super.widgetSelected(e);

		if (e.getSource() instanceof Button) {
			Button btn = (Button) e.getSource();
			if (btn.getData() != null) {
				String name = (String) btn.getData();
				
				// The three node group buttons each run NodeGroupFilterAction against the same
				// viewer and provider, differing only in the command string.
				if(BTN_AWAIT_NG_FILTER_DEL.equals(name) ) {
					AbstractMaintenanceDetailsComposite.NodeGroupFilterAction filerAction = new AbstractMaintenanceDetailsComposite.NodeGroupFilterAction(m_parent.getShell(), m_mAwait_NGF_tv, m_mAwait_NGF_filterProvider, "FILTER_DELETE");
					filerAction.run();
				}
				else if(BTN_AWAIT_NG_FILTER_EDIT.equals(name) ) {
					AbstractMaintenanceDetailsComposite.NodeGroupFilterAction filerAction = new AbstractMaintenanceDetailsComposite.NodeGroupFilterAction(m_parent.getShell(), m_mAwait_NGF_tv, m_mAwait_NGF_filterProvider, "FILTER_EDIT");
					filerAction.run();
				}
				else if(BTN_AWAIT_NG_FILTER_NEW.equals(name) ) {
					AbstractMaintenanceDetailsComposite.NodeGroupFilterAction filerAction = new AbstractMaintenanceDetailsComposite.NodeGroupFilterAction(m_parent.getShell(), m_mAwait_NGF_tv, m_mAwait_NGF_filterProvider, "FILTER_NEW");
					filerAction.run();
				}
				else if (name.equals(SELECT_DEDUPL_OFF)) {
					setDirty(true);
				}
				else if (name.equals(SELECT_AV) || name.equals(SELECT_KPI)) {
					setDirty(true);
				}
				else if (name.equals(SELECT_DEDUPL)) {
					setDirty(true);
				}
				else if (name.equals(SELECT_DEDUPL_KEYONLY)) {
					setDirty(true);
				}
				else if (BTN_AWAIT_NEW_INDI.equals(name)) {
                    // Ticking the listener enables the section and validates the interval;
                    // unticking disables everything except the checkbox itself.
                    boolean enable = btn.getSelection();
					enableAwaitListener_section(enable, enable);
					setDirty(true);
				}
				else if (name.equals(BTN_AWAIT_DROP_ORIGINAL)) {
					setDirty(true);
				}
				else if (BTN_AWAIT_DO_ACKNOWLEDGE.equals(name)) {
					enableAwaitAcknowledge_section(btn.getSelection());
					// Re-validates the interval when GOOD indications are switched on.
					if(btn.getSelection()) checkAwaitInterval();
					setDirty(true);
				}
				else if (name.equals(BTN_AWAIT_INSERT_AS_CLOSED)) {
					setDirty(true);
				}
				else if (name.equals(BTN_INSERT_AS_CLOSED)) {
					setDirty(true);
				}
				else if (SELECT_OVERWRITE_AVKPI.equals(name)) {
					// The overwrite checkboxes enable or disable their radios to match the new
					// checked state.
					enableOverwriteAVKPI_section(btn.getSelection());
					setDirty(true);

				}
				else if (SELECT_OVERWRITE_DEDUPL.equals(name)) {
					enableOverwriteDedup_section(btn.getSelection());
					setDirty(true);
				}
			}
		}
	}

	/**
	 * Validates the expected interval and colours the field; a disposed or disabled field is
	 * always treated as valid so it never blocks Save.
	 */
	public void checkAwaitInterval() {
		if(m_mAwait_interval.isDisposed() || !m_mAwait_interval.isEnabled()) {
			m_isExpectedIntervalValid = true;
			return;
		}

		String interval = m_mAwait_interval.getText().trim();
		boolean isValid = false;
		try
		{
			// A plain positive integer such as "30" is valid; "0" or "-5" fail this test and fall
			// through to the check below.
			int i = Integer.parseInt(interval);
			if (i > 0)
				isValid = true;
		}
		catch (NumberFormatException e)	{ }
		
		try {
			// Non-empty text not accepted above is checked by Interval.checkInterval with 60; an
			// empty field stays invalid and turns red.
			if (!isValid && interval.length() > 0 ) {
				if(Interval.checkInterval(interval, 60))
					isValid = true;
			}
		} catch (Throwable e) { }

		if (isValid) {
			m_mAwait_interval.setBackground(BMUI.defaultBackground);
		}
		else {
			// The red background is only applied while the field is enabled.
			if(m_mAwait_interval.isEnabled()) m_mAwait_interval.setBackground(BMUI.color_light_red);
		}
		m_isExpectedIntervalValid = isValid;
	}

	/**
	 * True only for text that parses as an int above zero, e.g. " 15 " is true, "0", "15m" and ""
	 * are false.
	 */
	public boolean isIntegerBiggerThan0(String interval) {
		try {
			int i = Integer.parseInt(interval.trim());
			if (i <= 0)
				return false;
		}
		catch (NumberFormatException e)	{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Accepts any text that parses as an int, so "0" and "-5" pass while "" or "10s" mark the
	 * field red and invalid; disabled or disposed fields count as valid.
	 */
	public void checkAATimeout() {
		if(m_mSetAutoActionTimeout.isDisposed() || !m_mSetAutoActionTimeout.isEnabled()) {
			m_isAATimeoutValid = true;
			return;
		}

		try {
    		Integer.parseInt(m_mSetAutoActionTimeout.getText());
    		m_mSetAutoActionTimeout.setBackground(BMUI.defaultBackground);
    		m_isAATimeoutValid = true;
		}
		catch (Throwable e) {
    		m_mSetAutoActionTimeout.setBackground(BMUI.color_light_red);
    		m_isAATimeoutValid = false;
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {

		// Set by update while it fills fields, so programmatic changes neither validate nor mark
		// the editor dirty.
		if (m_ignoreModifyTextEvents)
			return;

		super.modifyText(e);

		if (e.getSource() instanceof Text) {
			Text field = (Text) e.getSource();
			String fieldName = (String) field.getData();
			// The name comes from the widget data set when the field was created; "SPName" is
			// matched as a literal string.
			String value = field.getText().trim();
			
			if (fieldName.equals(TXT_AWAIT_INTERVAL)) {
				checkAwaitInterval();
			}
			else if (fieldName.equals(TEXT_SET_AA_TIMEOUT)) {
				checkAATimeout();
			}
			else if ( fieldName.equals("SPName")) {
				// An empty policy name is coloured red but does not set either validity flag, so
				// it does not block Save here.
				boolean isValid = (value != null && value.length() > 0);
				if(isValid) {
					field.setBackground(BMUI.defaultBackground);
				}
				else {
					field.setBackground(BMUI.color_light_red);
				}
			}
			
			// Any text change in a Text field marks the editor dirty, including fields handled
			// only by the superclass.
			setDirty(true);
		}
	}
}
