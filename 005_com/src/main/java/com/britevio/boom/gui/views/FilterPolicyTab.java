/*
 * Builds and drives the editor tab for one message-filter policy. It has a general section (set
 * application, set group, description), a collapsible trigger section whose fields depend on the
 * chosen monitor type, and a conditions section with a list-plus-details subtab and an editable
 * overview table. SWT events flow into modifyText and widgetSelected, which write straight into
 * the MsgPolicy from getPolicy and call setDirty; setDirty reruns validateMonprogValues, which
 * colours invalid fields and enables or disables Save. The monitor call is kept in the policy as
 * one newline-joined string, and the get/set helpers split it into positional entries: name at 0,
 * path at 1, split pattern at 2, further entries for the monitor table. save writes the policy
 * file and starts a background server update, while save_batch only normalizes and returns the
 * policy.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.MonprogDialog;
import com.britevio.boom.gui.dialogs.NameValidatorPolicyName;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.PolicySchedulerDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMultilineDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.IntervalHelpListener;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.boom.gui.views.actions.AddDefaultContentMenuAction;
import com.britevio.boom.gui.views.dnd.DNDCopyMsgConditionAction;
import com.britevio.boom.gui.views.dnd.DNDPasteMsgConditionsAction;
import com.britevio.boom.gui.views.dnd.DNDShare;
import com.britevio.ctrl.sc.in.ScUpdatePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Interval;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.exceptions.ConfigException;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Listens to its own widgets as ModifyListener for text fields, SelectionListener for buttons, the
 * monitor-type combo and the condition subtab folder, and DisposeListener for a closing CTabItem,
 * so most events funnel into modifyText, widgetSelected and widgetDisposed.
 */
public class FilterPolicyTab extends AbstractPolicyTab<MsgPolicy> implements ModifyListener, SelectionListener, DisposeListener {

	 /**
	  * Only child of m_sc; every resize path recomputes m_sc's minimum size from this composite's
	  * preferred size, so scroll bars appear when sections grow.
	  */
	 private Composite							m_parentComp= null;							// parent Composite
	 private Composite							m_sectionTriggerComp= null;
	 /**
	  * Holder for the monitor-type dependent trigger fields; createMonprogSection creates it once
	  * and afterwards disposes its children instead, so the rebuilt fields keep their place in the
	  * trigger layout.
	  */
	 private Composite							m_monprogComp= null;

	 // Trigger Section
	 private Section							m_triggerSection= null;

	 // Condition Section
	 private Composite							compInDetailsCTab= null;		// parent of Condition Details ..... CondConditionDetail is child
	 /**
	  * Body of the Overview subtab; setOverviewTableLayoutData lays it out again after changing
	  * the table's height hint.
	  */
	 private Composite							m_overviewTableComp= null;

	 /**
	  * Scrolled container for the whole tab; its scroll increments are recalculated on every
	  * resize by the listener added in internalRestore.
	  */
	 private ScrolledComposite					m_sc= null;
	 /**
	  * Multi-select table behind m_tv_condList; a selected row index is used directly as an index
	  * into the policy's condition list, so both must stay in the same order.
	  */
	 private Table								m_condListTable= null;
	 private TableViewer						m_tv_condList= null;
	 /**
	  * Content and label provider of the condition list; it also performs add, delete, duplicate
	  * and move, and recomputes button enablement through checkButtonStatus.
	  */
	 public FilterCondList					m_conditionList= null;
	 /**
	  * Details form for m_selectedCond; reloaded when the list selection changes and asked by
	  * validateMonprogValues whether all its fields are valid.
	  */
	 public FilterCondDetails					m_conditionDetails= null;						// Condition Detail forms
	 /**
	  * Condition currently shown in the details form; the list's selection listener,
	  * createDetailsCTab and createConditionList keep it and m_selectedCondUUID pointing at the
	  * same condition.
	  */
	 public MsgCondition							m_selectedCond= null;
	 /**
	  * Created only for logfile monitor types in createMonitorTable, with Add and Delete only for
	  * the transaction variants, so these may be null or refer to disposed buttons after the
	  * monitor type changes.
	  */
	 public Button								m_editLogfileMon_Button= null;
	 public Button								m_addLogfileMon_Button= null;
	 public Button					m_delLogfileMon_Button= null;
	 public Text									m_application_Field= null;						// Application
	 public Text									m_msgGrp_Field= null;						// Indication Group
	 public Text									m_Desc_Field= null;						// Description
	 public Text									m_policyDescritpion= null;

	 /**
	  * Monitor type chooser filled from CALLTYPE_LIST; widgetSelected reacts to it by storing the
	  * call type and rebuilding the monitor section.
	  */
	 private CCombo								m_monitorType_Combo= null;				// Monitor Type

	 /**
	  * Interval text; checkInterval validates it and, when valid, writes the normalized value back
	  * into the policy.
	  */
	 private Text									m_interval_field= null;							// Interval
	 public Button								m_compare= null;
	 /**
	  * Monitor call editor for Java and for Nagin or no type; for Java it holds everything after
	  * the monitor name, for the others the complete monprog string.
	  */
	 private Text									m_call_Field= null;
	 public Button								m_openMonCall_btn= null;
	 public Text									m_monName= null;
	 public Text									m_monPath= null;
	 /**
	  * Split-records pattern, shown only for the multi-line transaction monitor and stored as
	  * monprog entry 2.
	  */
	 public StyledText							m_splitRecords= null;

	 /**
	  * Outcome of the last validateMonprogValues run; false as soon as a trigger field, the policy
	  * name, the interval, the monitor table or the condition details failed.
	  */
	 public boolean								m_isMonprogSectionValid= true;

	 /**
	  * Keys compared with a text widget's data in modifyText to decide which policy property an
	  * edit belongs to.
	  */
	 private static String						APPLICATION= "APPLICATION";
	 private static String						MSG_GROUP= "MSG_GROUP";
	 private static String						DESCRIPTION= "description";
	 private static String						MONITOR_PATH= "monitor_path";
	 private static String						SPLIT_RECRORDS= "split_records";
	 private static String						SILENCE_TIME= "silence_time";
	 private static String						SILENCE_COUNT= "silence_count";

	 /**
	  * Button data keys; widgetSelected matches the clicked button's data against them.
	  */
	 public static String						BUTTON_EDIT_LOGFILEMONITOR= "Edit Logfile Monitor";
	 public static String						BUTTON_ADD_LOGFILE_TRANSACTION_MONITOR= "Add Logfile Monitor";
	 public static String						BUTTON_DELETE_LOGFILE_TRANSACTION_MONITOR= "Delete Logfile Monitor";

	 public static String						BUTTON_OPEN_MONITOR_CALL= "BUTTON_OPEN_MONITOR_CALL";

	 /**
	  * Written only by checkInterval; save and save_batch treat false as a signal to rewrite the
	  * stored interval in whole minutes.
	  */
	 public boolean								m_isIntervalValid= true;

	 //Tab-Fields
	 private CTabFolder							m_condFolder= null;													// Conditions sub-Tabs

	 /**
	  * Details subtab item, always created first and therefore at index 0 of m_condFolder.
	  */
	 private CTabItem							m_condDetailsCTab= null;												// sub-Tab for Details

	 /**
	  * Keyboard and mouse cursor over the overview table; the listeners read its row and column to
	  * choose between toggling a checkbox and opening a cell editor.
	  */
	 private TableCursor						m_cursor= null;
	 /**
	  * Places the cell editor widget over the cursor cell; created only for editable tabs, so
	  * read-only tabs never get an editor.
	  */
	 private ControlEditor						m_editor= null;
	 /**
	  * Current in-place editors; each widget passed to setEditableCell replaces the previous
	  * reference, and the listeners here dispose it when the edit ends.
	  */
	 private Text 								m_tableCellText= null; 
	 private CCombo							m_tableCellCombo= null;
	 /**
	  * Keys of the form column_conditionId, e.g. 14_ followed by the id for Set Application,
	  * marking inherited cells whose text has already been selected once on mouse-up; leaving the
	  * cell removes the key.
	  */
	 private List<String>						m_registerMouseClick= new ArrayList<>();

	 /**
	  * Monitor type as shown in the combo, derived from the policy's call type and first monprog
	  * line; logfile types are stored in the policy as JAVA, so this field, not the policy,
	  * decides which fields and columns appear.
	  */
	 private String								m_callTypeInCombo= "";

	 private Table								m_monprogTable= null;
	 private TableViewer						m_monprog_tv= null;
	 /**
	  * Content and label provider of the logfile monitor table; it also validates the monitor rows
	  * and removes transaction monitors.
	  */
	 private MonprogTableProvider						m_monprogManager= null;

	 public static final String					VIRTUAL_POLICYNAME= "*****";

	 public Text									m_searchPath_Label= null;
	 /**
	  * Shared by all tabs: maps each condition id to its 1-based position as of the latest
	  * mapCondPos call.
	  */
	 public static LinkedHashMap<String, Integer>			m_map= null;


	 /**
	  * Entries of the Monitor Type combo; the leading empty string means no trigger, which makes
	  * save clear both call type and interval.
	  */
	 public static String[]						CALLTYPE_LIST= new String[] { "", MonprogTableProvider.JAVA, MonprogTableProvider.NAGIN,
	          MonprogTableProvider.LOGFILE_MONITOR, MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR,
	          MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE,
	          MonprogTableProvider.LOGFILE_MONITOR_MPATH,
	          MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MPATH,
	          MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH
	 };

	 /**
	  * Positions in the overview table's header array: 14 is Set Application, 15 Set Group and 20
	  * Text; reordering the columns in createOverviewTable requires updating these.
	  */
	 public static int								COL_INDEX_SET_APPLICATION= 14;
	 public static int								COL_INDEX_SET_GROUP= 15;
	 public static int								COL_INDEX_TEXT= 20;

	 /**
	  * Opens a tab for mp; the superclass takes over policy and parent state before
	  * internalRestore builds the widgets, and a selectedCondUUID that is not in the policy is
	  * ignored.
	  */
	 public FilterPolicyTab(CTabFolder parent, int style, int index, TreeViewer treeViewer, MsgPolicy mp, String treePath,
	          String selectedCondUUID, boolean _isNew) {

		 super(parent, style, index, treeViewer, mp, treePath, selectedCondUUID, _isNew);

		 internalRestore(selectedCondUUID);

	 }

	 /**
	  * Opens the Filter Policy of a slave server (read-only)
	  * @param slaveServer
	  * @param parent
	  * @param style
	  * @param index
	  * @param treeViewer
	  * @param mp
	  * @param treePath
	  * @param selectedCondUUID
	  */
	 public FilterPolicyTab(String slaveServer, CTabFolder parent, int style, int index, TreeViewer treeViewer, MsgPolicy mp, String treePath,
	          String selectedCondUUID, boolean _isNew) {

		 // Same setup as the main constructor, but the title gets the server prefix, e.g. server
		 // srvA and policy P1 give (srvA) P1, and the server name is stored under SLAVE_SERVER.
		 super(parent, style, index, treeViewer, mp, treePath, selectedCondUUID, _isNew);

		 String name= "(" + slaveServer + ") " + this.getPolicy().getName();
		 this.setText(name);
		 setData("SLAVE_SERVER", slaveServer);
		 // Applied before the widgets exist; internalRestore applies it again at its end when
		 // isReadOnly() is true, once the controls it disables have been created.
		 processReadOnly();
		 internalRestore(selectedCondUUID);
	 }

	 @Override
	 public String getPolicyType() {
		 // Message policy type, used when building version file extensions, for the server update
		 // command and for the overview's checkbox column lookups.
		 return BMUI.type_msg;
	 }

	 @Override
	 public MsgPolicy getPolicy() {
		 return (MsgPolicy) m_policy;
	 }

	 /**
	  * restores/refreshes this view with m_policy
	  */
	 @Override
	 public void internalRestore(String selectedCondUUID) {

		 // take over the selected condition UUID only if it is found in the list
		 if (selectedCondUUID != null && (getPolicy().getConditions().getConditionNumber(
		          selectedCondUUID) >= 0)) {
			 // Only a UUID that still exists in the condition list replaces the remembered one;
			 // otherwise the previous selection stays.
			 this.m_selectedCondUUID= selectedCondUUID;

		 }

		 // Mainchild is an editor
		 // main shell will be created within ctabitem
		 this.m_compositeInCtab= new Composite(m_policyFolder, SWT.NONE);
		 // Rebuilds the tab content from m_policy: general, trigger and condition sections inside
		 // a scrolled composite, then the buttons below it.
		 this.m_compositeInCtab.setLayout(new GridLayout());

		 // Scroll bars belong to this wrapper so long condition lists and expanded sections stay
		 // reachable; m_parentComp becomes its content.
		 m_sc= new ScrolledComposite(m_compositeInCtab, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		 m_sc.setAlwaysShowScrollBars(false);
		 m_sc.setExpandHorizontal(true);
		 m_sc.setExpandVertical(true);
		 m_sc.setLayout(new GridLayout(1, false));
		 m_sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		 // Layout of the ScrolledCoposite: 1 Column - m_parentComp
		 this.m_parentComp= new Composite(m_sc, SWT.NONE);
		 GridLayout gridLayout= new GridLayout(1, false);
		 gridLayout.marginWidth= 1;
		 gridLayout.marginHeight= 1;
		 gridLayout.marginBottom= 5;
		 this.m_parentComp.setLayout(gridLayout);
		 this.m_parentComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		 // reset the buttons - they are created again below
		 this.m_up_Button= null;
		 // The navigation and edit buttons are cleared together because createDetailsCTab creates
		 // new ones; until then no widget from an earlier build is referenced.
		 this.m_down_Button= null;
		 this.m_top_Button= null;
		 this.m_bottom_Button= null;
		 this.m_copy_Button= null;
		 this.m_delete_Button= null;
		 this.m_add_Button= null;

		 // Section order fixes the order on screen; the trigger and condition sections must exist
		 // before the validation below, since validateMonprogValues reads their fields and the
		 // details form.
		 createGeneralSection(m_parentComp);

		 createTriggerSection(this.m_parentComp);

		 createConditionSection(this.m_parentComp);

		 createLowButtons(this.m_compositeInCtab);

		 // if we have only created the tab (no fields are filled) => try to validate policy name!
		 if (!this.isReadOnly() && (this.isNew() || this.isDirty)) {
			 // A new or already modified tab is marked dirty again, which through setDirty runs
			 // validateMonprogValues and so checks the policy name and sets Save's state.
			 this.setDirty(true);
		 }

		 m_sc.setContent(m_parentComp);

		 // The minimum size makes m_sc scroll instead of squeezing the content; it must be
		 // recomputed whenever the content's preferred size changes, see resizeScrollable.
		 m_sc.setMinSize(m_parentComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		 m_sc.addControlListener(new ControlAdapter() {
			 public void controlResized(ControlEvent e) {
				 if (m_sc != null) {

					 ScrollBar sbY= m_sc.getVerticalBar();
					 if (sbY != null) {
						 // Paging moves by 80% of the visible area, e.g. a 500 px high viewport
						 // pages by 400 px; arrow clicks move 20 px vertically and 100 px
						 // horizontally.
						 sbY.setPageIncrement((int) (m_sc.getSize().y * 0.8));
						 sbY.setIncrement(20);
					 }

					 ScrollBar sbX= m_sc.getHorizontalBar();
					 if (sbX != null) {
						 sbX.setPageIncrement((int) (m_sc.getSize().x * 0.8));
						 sbX.setIncrement(100);
					 }

				 }
			 }
		 });

		 setControl(m_compositeInCtab);

		 try {
			 // Initial validation colours empty required fields and sets Save's state; any
			 // exception is swallowed so a failed check does not abort building the tab.
			 validateMonprogValues();
		 } catch (Exception e1) {
			 // do nothing
		 }
		 // Clearing m_init ends the build phase; modifyText and the monitor-type handler only mark
		 // the tab dirty once it is false, so values filled in during construction do not count as
		 // edits.
		 m_init= false;
		 m_conditionList.checkButtonStatus();

		 if (isReadOnly()) {
			 processReadOnly();
		 }
	 }

	 /*********************************************************************************************/
	 /****************** General Section **********************************************************/
	 /*********************************************************************************************/

	 protected Section createGeneralSection(Composite parent) {
		 // Untitled section with two columns: the version and activate-if part from the
		 // superclass, then application and group on the left and the wrapped description on the
		 // right.
		 Section section= BMUI.getFormToolkit(Display.getCurrent()).createSection(parent,
		          Section.NO_TITLE);

		 Composite sectionClient= BMUI.getFormToolkit(Display.getCurrent()).createComposite(section, SWT.NONE);
		 // -->Layout of the composite within section: 2 columns compLeft, compRight
		 GridLayout gl= new GridLayout(2, false);
		 gl.marginHeight= 0;
		 gl.marginRight= 8;
		 gl.marginBottom= 5;
		 sectionClient.setLayout(gl);

		 // Version and Activate-If part
		 super.createPolicyVersionAndActivateIfPart(sectionClient, getPolicyType());

		 // Left Composite for Application, Indication Group
		 Composite compLeft= new Composite(sectionClient, SWT.NONE);
		 GridData ll1= new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		 ll1.widthHint= 500;
		 compLeft.setLayoutData(ll1);
		 gl= new GridLayout(2, false);
		 gl.verticalSpacing= 0;
		 gl.marginHeight= 0;
		 gl.marginBottom= 5;
		 gl.marginTop= 5;
		 compLeft.setLayout(gl);

		 // Application Field
		 this.m_application_Field= m_gui.addInputFieldSingle(compLeft, APPLICATION, "Set Application: ",
		          getPolicy().getSetApplication(), 1, 1, 1, 1, 100, this);

		 this.m_msgGrp_Field= m_gui.addInputFieldSingle(compLeft, MSG_GROUP, "Set Group: ",
		          getPolicy().getSetGroup(), 1, 1, 1, 1, 100, this);

		 // Right Composite for Description
		 Composite compRight= new Composite(sectionClient, SWT.NONE);
		 compRight.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		 gl= new GridLayout(2, false);
		 gl.verticalSpacing= 0;
		 gl.marginHeight= 0;
		 gl.marginBottom= 5;
		 gl.marginTop= 5;
		 compRight.setLayout(gl);
		 // Description Field
		 this.m_Desc_Field= m_gui.addInputFieldMultiLineWrap(compRight, DESCRIPTION, "Description: ",
		          getPolicy().getDescription(), 1, 1, 70, 40, 3, 1, this);

		 section.setClient(sectionClient);
		 section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 return section;
	 }

	 /*********************************************************************************************/
	 /****************** Trigger Section **********************************************************/
	 /*********************************************************************************************/
	 protected void createTriggerSection(Composite parent) {
		 // Starts collapsed when the policy has no call type, so filters without a trigger take
		 // little room.
		 int expanded= Section.EXPANDED; // assume it's not empty
		 if (getPolicy().getCallType() == null || getPolicy().getCallType().length() <= 0) {
			 expanded= Section.COMPACT; // collapse empty section
		 }
		 this.m_triggerSection= BMUI.getFormToolkit(Display.getCurrent()).createSection(parent,
		          expanded | Section.TWISTIE | Section.SHORT_TITLE_BAR);
		 this.m_triggerSection.setText("Nagin Trigger/LogFileMonitor Details");
		 this.m_sectionTriggerComp= BMUI.getFormToolkit(Display.getCurrent()).createComposite(this.m_triggerSection,
		          SWT.WRAP);
		 GridLayout gdLayout= new GridLayout(4, false);
		 gdLayout.marginHeight= 0;
		 gdLayout.marginWidth= 0;
		 gdLayout.marginBottom= 5;
		 gdLayout.marginTop= 5;
		 gdLayout.verticalSpacing= 0;
		 this.m_sectionTriggerComp.setLayout(gdLayout);

		 Composite compLeft= new Composite(this.m_sectionTriggerComp, SWT.WRAP);
		 gdLayout= new GridLayout(3, false);
		 gdLayout.marginHeight= 0;
		 gdLayout.marginWidth= 0;
		 gdLayout.verticalSpacing= 0;
		 gdLayout.marginRight= 10;
		 compLeft.setLayout(gdLayout);
		 compLeft.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1,
		          1));

		 // parsing monprog call
		 // type and link for linktype are on the fist index of monprog list
		 String[] callParams= getPolicy().getMonprog().split("\n");
		 // Only the first monprog line is needed to recognize the monitor type; the length check
		 // covers a monprog such as a lone newline, where split returns no element and the combo
		 // stays empty.
		 if (callParams.length > 0) {
			 m_callTypeInCombo= MonprogTableProvider.getCallType4Combo(getPolicyType(), getPolicy().getCallType(),
			          callParams[0]);
		 }

		 // Row 1: Monitor Type
		 m_monitorType_Combo= m_gui.addDropDown(compLeft, MonitorPolicyTab.CALLTYPE, "Monitor Type: ", CALLTYPE_LIST,
		          m_callTypeInCombo, "", 2, 1, 1, 1, this);

		 // Row 2: Interval Field
		 m_interval_field= m_gui.addInputFieldSingle(compLeft, MonitorPolicyTab.INTERVAL, "Interval: ",
		          getPolicy().getIntervalStr(), 1, 1, 1, 1, 40, this);
		 // Validated at once, so a stored invalid interval shows red from the start, and a valid
		 // one is written back to the policy in normalized form, e.g. 5 becomes 5m.
		 checkInterval(m_interval_field);

		 // Interval Help icon
		 Label helpIcon= new Label(compLeft, SWT.NONE);
		 helpIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		 helpIcon.setImage(BMUI.IMAGE_HELP);
		 helpIcon.addListener(SWT.MouseUp, new IntervalHelpListener());

		 // Empty placeholder cell that keeps the three-column grid aligned.
		 new Composite(compLeft, SWT.NONE);

		 // Search Path Label for Nagin
		 Composite m_searchPathComp= new Composite(compLeft, SWT.NONE);
		 GridLayout gl= new GridLayout(1, false);
		 gl.marginWidth= 0;
		 m_searchPathComp.setLayout(gl);
		 m_searchPathComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		 m_searchPath_Label= m_gui.addTextReadOnlyMulitLineNoBorder(m_searchPathComp, null, "", 1, 1, 0, 0,
		          BMUI.font_arial7_bold);
		 m_searchPath_Label.setForeground(BMUI.color_selected);
		 m_searchPath_Label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false,
		          false));
		 // Hidden until updateSearchPathLabel decides; it is shown only for the Nagin type.
		 m_searchPath_Label.setVisible(false);

		 createMonprogSection(callParams);

		 this.m_triggerSection.setClient(this.m_sectionTriggerComp);
		 this.m_triggerSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	 }

	 /**
	  * Fills m_monprogComp with the fields for m_callTypeInCombo and can be rerun after the
	  * monitor type changes. Java gets name and call fields, Nagin or no type a single call field,
	  * logfile types a name label, a path field and the monitor table, and the multi-line
	  * transaction type also a split-records pattern. The branches are tested in this order, so a
	  * type string ending with several of these suffixes takes the first one that matches.
	  */
	 public void createMonprogSection(String[] callParams) {

		 if ((m_monprogComp == null) || (m_monprogComp.isDisposed())) {
			 m_monprogComp= new Composite(this.m_sectionTriggerComp, SWT.WRAP);
			 GridLayout gl= new GridLayout(4, false);
			 gl.marginHeight= 0;
			 gl.marginWidth= 0;
			 gl.verticalSpacing= 0;
			 m_monprogComp.setLayout(gl);
			 m_monprogComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		 }
		 else {
			 // first - disposes all old children
			 Control[] controls= m_monprogComp.getChildren();
			 for (int i= 0; i < controls.length; i++) {
				 controls[i].dispose();
			 }
		 }

		 // fields depending on monitor type

		 if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA)) {

			 // Row 1 - 1 Column: Java Monitor Name
			 this.m_monName= m_gui.addInputFieldSingle(m_monprogComp, MonitorPolicyTab.MONPROG_JAVA_Name, "Monitor Name: ",
			          getMonitorName(), 3, 1, 0, 0, 60, this);

			 // Row 1 - 2 Column: Java Monitor Call
			 m_call_Field= m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MonitorPolicyTab.MONPROG_JAVA_CALL, "Monitor Call: ",
			          getJAVACall(), 3, 1, 60, 80, 0, 1, this);

			 // Context menu with encoding of the selection, pattern validation and the default
			 // content actions.
			 addContentMenuToMonitorParameters(m_call_Field, true);

			 m_gui.addTextField(m_monprogComp, null, "", 1, 1, 0, 0, null);
			 m_openMonCall_btn= m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ",
			          true, this);
		 }

		 else if (m_callTypeInCombo.equals(MonprogTableProvider.NAGIN) || m_callTypeInCombo.equals("")) {

			 // Row 1 - 1 Column: Nagin Monitor Call
			 this.m_call_Field= m_gui.addInputFieldMultiLineNoWrap(m_monprogComp, MonitorPolicyTab.MONPROG_CALL,
			          "Monitor Call: ", getPolicy().getMonprog(), 3, 1, 60, 80, 0, 1, this);

			 addContentMenuToMonitorParameters(m_call_Field, true);

			 // Row 1 - 2 Column: button to open the Monitor Call
			 m_gui.addTextField(m_monprogComp, null, "", 1, 1, 0, 0, null);
			 m_openMonCall_btn= m_gui.addButton(m_monprogComp, BUTTON_OPEN_MONITOR_CALL, " >> More ",
			          true, this);
		 }

		 else if ((m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_MONITOR))) {

			 // Row 1 - 1 Column: LogFile Monitor Name
			 m_gui.addTextField(m_monprogComp, "Monitor Name: ", getMonitorName(), 3, 1, 1, 1,
			          BMUI.font_arial8_bold);
			 // Row 1 - 3 Column: LogFile Monitor-Path
			 this.m_monPath= m_gui.addInputFieldSingle(m_monprogComp, MONITOR_PATH, "Path/File Mask: ",
			          getMonitorPath(), 3, 1, 1, 3, 40, this);

			 // The plain logfile monitor shows name and path, then the monitor table with its Edit
			 // button.
			 createMonitorTable();
		 }

		 else if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)) {

			 // Row 1 - 1 Column: LogFile Monitor Name
			 m_gui.addTextField(m_monprogComp, "Monitor Name: ", getMonitorName(), 3, 1, 1, 1,
			          BMUI.font_arial8_bold);
			 // Row 1 - 3 Column: LogFile Monitor-Path
			 this.m_monPath= m_gui.addInputFieldSingle(m_monprogComp, MONITOR_PATH, "Path/File Mask: ",
			          getMonitorPath(), 3, 1, 1, 3, 40, this);
			 createMonitorTable();
		 }

		 else if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {

			 // Row 1 - 1 Column: LogFile Monitor Name
			 m_gui.addTextField(m_monprogComp, "Monitor Name: ", getMonitorName(), 3, 1, 1, 1,
			          BMUI.font_arial8_bold);
			 // Row 1 - 3 Column: LogFile Monitor-Path
			 this.m_monPath= m_gui.addInputFieldSingle(m_monprogComp, MONITOR_PATH, "Path/File Mask: ",
			          getMonitorPath(), 3, 1, 1, 3, 40, this);

			 // Label cell for the split pattern; the pattern itself is monprog entry 2 and is
			 // checked as a pattern in validateMonprogValues.
			 m_gui.addTextField(m_monprogComp, null, "Split Records: ", 1, 1, 0, 0, null);
			 m_splitRecords= m_gui.addStyledText(m_monprogComp, null, SPLIT_RECRORDS, getSplitRecordsPattern(), 3, 1, 1,
			          3, this);
			 m_splitRecords.setToolTipText("Allows to split multi-line log records based on the specified pattern.\nA line of"
			          + " the logfile matched with this pattern will indicate a start of a record");
			 addContentMenu4PatternField(m_splitRecords, false, Display.getCurrent().getActiveShell());

			 createMonitorTable();
		 }
		 // Run last because it depends on the freshly chosen m_callTypeInCombo and the new fields.
		 updateSearchPathLabel();
	 }

	 /**
	  * Chooses the local or global search path text: a monprog starting with # selects the global
	  * variant, anything else the local one; the label is visible only for Nagin.
	  */
	 public void updateSearchPathLabel() {
		 String msg= SEARCH_LOCAL_PATH;
		 String tooltip= SEARCH_LOCAL_PATH_TOOLTIP;
		 if (this.getPolicy().getMonprog().startsWith("#")) {
			 msg= SEARCH_GLOBAL_PATH;
			 tooltip= SEARCH_GLOBAL_PATH_TOOLTIP;
		 }
		 m_searchPath_Label.setText(msg);
		 m_searchPath_Label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		 m_searchPath_Label.setToolTipText(tooltip);
		 m_searchPath_Label.setVisible(MonprogTableProvider.NAGIN.equals(m_callTypeInCombo));
	 }

	 /**
	  * Builds the monitor table and its buttons below the path field. Logfile monitors show
	  * Description and Value columns, transaction monitors one row per Start, Finish and Fail
	  * pattern with a timeout. Selecting a row enables Edit and Delete, a click on empty space
	  * clears the selection and disables them, and a double click opens the edit dialog.
	  */
	 public void createMonitorTable() {
		 Composite compTable= new Composite(m_monprogComp, SWT.NONE);
		 GridLayout gl= new GridLayout(1, false);
		 gl.verticalSpacing= 0;
		 gl.horizontalSpacing= 0;
		 gl.marginWidth= 0;
		 gl.marginHeight= 0;
		 compTable.setLayout(gl);
		 GridData gd= new GridData(GridData.FILL, GridData.FILL, true, true, 4, 1);
		 gd.heightHint= 105;
		 gd.widthHint= 200;
		 compTable.setLayoutData(gd);

		 m_monprogTable= new Table(compTable, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		 m_monprogTable.setHeaderVisible(true);
		 m_monprogTable.setLinesVisible(true);
		 gd= new GridData(GridData.FILL, GridData.FILL, true, true);
		 gd.verticalIndent= 5;
		 m_monprogTable.setLayoutData(gd);

		 String[] columnNames= (String[]) null;
		 if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_MONITOR)) {
			 columnNames= new String[] { "Description", "Value" };
			 TableColumn col1= new TableColumn(m_monprogTable, SWT.LEFT);
			 col1.setWidth(200);
			 col1.setText(columnNames[0]);
			 TableColumn col2= new TableColumn(m_monprogTable, SWT.LEFT);
			 col2.setWidth(200);
			 col2.setText(columnNames[1]);
		 }
		 else if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)
		          || m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
			 columnNames= new String[] { "Start Pattern", "Finish Pattern", "Fail Pattern", "Timeout (Sec)" };
			 TableColumn col1= new TableColumn(m_monprogTable, SWT.LEFT);
			 col1.setWidth(180);
			 col1.setText(columnNames[0]);
			 TableColumn col2= new TableColumn(m_monprogTable, SWT.LEFT);
			 col2.setWidth(180);
			 col2.setText(columnNames[1]);
			 TableColumn col3= new TableColumn(m_monprogTable, SWT.LEFT);
			 col3.setWidth(180);
			 col3.setText(columnNames[2]);
			 TableColumn col4= new TableColumn(m_monprogTable, SWT.LEFT);
			 col4.setWidth(80);
			 col4.setText(columnNames[3]);
		 }
		 // The last column stretches to fill the remaining width.
		 m_gui.maximizeTableColumn(compTable, m_monprogTable, m_monprogTable.getColumnCount() - 1);

		 m_monprog_tv= new TableViewer(m_monprogTable);
		 m_monprog_tv.setUseHashlookup(true);
		 m_monprog_tv.setColumnProperties(columnNames);

		 // A new provider is built with every table because it captures the current monitor type.
		 this.m_monprogManager= new MonprogTableProvider(m_monprog_tv, m_callTypeInCombo, null, getPolicy());
		 m_monprog_tv.setContentProvider(this.m_monprogManager);
		 m_monprog_tv.setLabelProvider(this.m_monprogManager);
		 m_monprog_tv.setInput(this.m_monprogManager.getElements(null));

		 addContentMenuMonprogTable();

		 m_monprogTable.addSelectionListener(new SelectionListener() {

			 @Override
			 public void widgetDefaultSelected(SelectionEvent e) {
			 }

			 @Override
			 public void widgetSelected(SelectionEvent e) {
				 if (isReadOnly()) {
					 return;
				 }
				 m_gui.enableField(m_editLogfileMon_Button, true);
				 m_gui.enableField(m_delLogfileMon_Button, true);
			 }
		 });

		 m_monprogTable.addListener(SWT.MouseUp, new Listener() {
			 public void handleEvent(Event e) {
				 if (isReadOnly()) {
					 return;
				 }
				 // Hit test at the click point; a miss means the click landed below the rows.
				 TableItem item= m_monprogTable.getItem(new Point(e.x, e.y));
				 if (item == null) {
					 m_monprogTable.deselectAll();
					 m_gui.enableField(m_editLogfileMon_Button, false);
					 m_gui.enableField(m_delLogfileMon_Button, false);
				 }
			 }
		 });

		 m_monprog_tv.addDoubleClickListener(new IDoubleClickListener() {
			 public void doubleClick(DoubleClickEvent event) {
				 // Created per double click because the action reads the current selection in its
				 // constructor.
				 EditLogfileMonitorAction editAction= new EditLogfileMonitorAction(isReadOnly());
				 editAction.run();
			 }
		 });

		 Composite btn_comp= new Composite(m_monprogComp, SWT.WRAP);
		 gl= new GridLayout(3, true);
		 gl.marginWidth= 0;
		 gl.marginHeight= 0;
		 gl.marginTop= 5;
		 gl.verticalSpacing= 0;
		 btn_comp.setLayout(gl);
		 btn_comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		 // Plain logfile monitors have a fixed set of values (checkLogFileMonitors keeps six), so
		 // only Edit exists, spanning three columns; transaction monitors add Add and Delete, with
		 // Edit and Delete disabled until a row is selected.
		 if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_MONITOR)) {
			 m_editLogfileMon_Button= m_gui.addButton(btn_comp, BUTTON_EDIT_LOGFILEMONITOR, "  Edit  ",
			          true, 35, 20, 1, this);
			 m_editLogfileMon_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1));
		 }
		 else if ((m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR))
		          || (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE))) {
			 m_editLogfileMon_Button= m_gui.addButton(btn_comp, BUTTON_EDIT_LOGFILEMONITOR, "  Edit  ", false,
			          35, 20, 1, this);
			 m_editLogfileMon_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
			 m_addLogfileMon_Button= m_gui.addButton(btn_comp, BUTTON_ADD_LOGFILE_TRANSACTION_MONITOR,
			          "  Add  ", true, 35, 20, 1, this);
			 m_addLogfileMon_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			 m_delLogfileMon_Button= m_gui.addButton(btn_comp, BUTTON_DELETE_LOGFILE_TRANSACTION_MONITOR,
			          " Delete  ", false, 35, 20, 1, this);
			 m_delLogfileMon_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		 }
	 }

	 /**
	  * Registers the monitor table's context menu with the workbench site. The listener rebuilds
	  * Edit, and for transaction types Add and Delete, on each showing, so their enablement comes
	  * from the selection at that moment.
	  */
	 public void addContentMenuMonprogTable() {
		 // Popup Menu
		 final MenuManager menuMgr= new MenuManager("#PopupMenu");
		 menuMgr.setRemoveAllWhenShown(false);
		 final Menu menu= menuMgr.createContextMenu(m_monprog_tv.getControl());
		 m_monprog_tv.getControl().setMenu(menu);
		 final IWorkbenchPartSite site= PolicyView.getInstance().getSite();
		 site.registerContextMenu(menuMgr, m_monprog_tv);

		 // From here on every showing starts from an empty menu, which the listener fills.
		 menuMgr.setRemoveAllWhenShown(true);
		 menuMgr.addMenuListener(new IMenuListener() {
			 public void menuAboutToShow(IMenuManager manager) {
				 try {
					 manager.add(new EditLogfileMonitorAction(isReadOnly()));
					 if ((m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR))
					          || (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE))) {
						 manager.add(new AddLogfileMonitorAction(isReadOnly()));
						 manager.add(new DeleteLogfileMonitorAction(isReadOnly()));
					 }
				 } catch (RuntimeException e) {
					 // do nothing
				 }
			 }
		 });
	 }

	 /**
	  * Rebuilds the monitor fields for the current type, reattaches the section client and
	  * recomputes the scroll size, since the new fields can change the section height.
	  */
	 public void refreshMonprogSection() {
		 createMonprogSection(null);
		 this.m_triggerSection.setClient(this.m_sectionTriggerComp);
		 m_sc.setContent(m_parentComp);
		 m_sc.setMinSize(m_parentComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	 }

	 /**
	  * Points the provider at the current type and policy and reloads the rows while keeping
	  * labels and selection; needed after every change to monprog.
	  */
	 public void refreshMonprogTable() {
		 this.m_monprogManager.setConfig(m_callTypeInCombo, getPolicy());
		 m_monprog_tv.setInput(this.m_monprogManager.getElements(null));
		 m_monprog_tv.refresh(true /* update labels */, true /* preserve selection */);
	 }

	 /**
	  * Edit and Delete are enabled only with a non-empty table and a selection.
	  */
	 public void checkMonprogButtonStatus() {

		 if ((m_monprog_tv.getTable().getItemCount() == 0) || (m_monprog_tv.getSelection().isEmpty())) {
			 m_gui.enableField(m_editLogfileMon_Button, false);
			 m_gui.enableField(m_delLogfileMon_Button, false);
		 }
		 else {
			 m_gui.enableField(m_editLogfileMon_Button, true);
			 m_gui.enableField(m_delLogfileMon_Button, true);
		 }
	 }

	 /**
	  * Attaches a context menu to a monitor call field, rebuilt on each showing. With
	  * activateEncoding the Encode entry encrypts the selected text with Cryptor and replaces the
	  * selection with the result inside the marker built below. Pattern Validation opens PVDialog
	  * on the whole field text, and the remaining entries are AddDefaultContentMenuAction items 1
	  * to 5 for this field.
	  */
	 public void addContentMenuToMonitorParameters(final Text field, final boolean activateEncoding) {
		 // Popup Menu
		 final MenuManager menuMgr= new MenuManager("#PopupMenu");
		 final Menu menu= menuMgr.createContextMenu(field);
		 field.setMenu(menu);
		 PolicyView.getInstance().getSite().registerContextMenu(menuMgr, null);
		 menuMgr.setRemoveAllWhenShown(true);
		 menuMgr.addMenuListener(new IMenuListener() {
			 public void menuAboutToShow(IMenuManager manager) {
				 try {
					 if (activateEncoding) {
						 manager.add(new Action() {
							 @Override
							 public String getText() {
								 return ("Encode");
							 }

							 @Override
							 public void run() {
								 String sel= field.getSelectionText();
								 String enc= Cryptor.encrypt(sel);
								 enc= "<$BOOMMON_ONINIT($$" + enc + ")>";
								 // cut removes the selection, copying it to the clipboard, so that
								 // insert places the encoded marker exactly where the plain text
								 // was.
								 field.cut();
								 field.insert(enc);
							 }

						 });
					 }

					 manager.add(new Action() {
						 @Override
						 public String getText() {
							 return ("Pattern Validation");
						 }

						 @Override
						 public ImageDescriptor getImageDescriptor() {
							 return BMUI.IMAGE_DESCRIPTOR_ACCEPT_GREEN;
						 }

						 @Override
						 public void run() {
							 String sel= field.getText();
							 PVDialog pvd= new PVDialog(sel, PatternValidator.JAVA);
							 pvd.open();
						 }
					 });

					 manager.add(new Separator());
					 manager.add(new AddDefaultContentMenuAction(field, 1, true));
					 manager.add(new AddDefaultContentMenuAction(field, 2, true));
					 manager.add(new AddDefaultContentMenuAction(field, 3, true));
					 manager.add(new AddDefaultContentMenuAction(field, 4, true));
					 manager.add(new Separator());
					 manager.add(new AddDefaultContentMenuAction(field, 5, true));
					 manager.add(new Separator());

				 } catch (RuntimeException e) {
					 RTLogger.print(5, "Error creating context menu", e);
				 }
			 }
		 });
	 }

	 /*********************************************************************************************/
	 /****************** Condition Section **********************************************************/
	 /*********************************************************************************************/

	 /**
	  * Creates the section Conditions
	  * 
	  * @param parent
	  * @return the section
	  */

	 protected Section createConditionSection(Composite parent) {
		 // Builds the Conditions section: a subtab folder with Details at index 0 and Overview at
		 // index 1, in that order because setCondViewSelection selects them by index; the folder's
		 // selection events go to widgetSelected.
		 Section section= BMUI.getFormToolkit(Display.getCurrent()).createSection(parent,
		          Section.SHORT_TITLE_BAR | Section.EXPANDED);

		 section.setText("Conditions");
		 Composite mainComp= BMUI.getFormToolkit(Display.getCurrent()).createComposite(section,
		          SWT.WRAP);
		 GridLayout gdLayout= new GridLayout(2, false);
		 gdLayout.horizontalSpacing= 2;
		 gdLayout.marginHeight= 0;
		 gdLayout.marginWidth= 0;
		 mainComp.setLayout(gdLayout);

		 // *********** Conditions Tab Folder

		 m_condFolder= new CTabFolder(mainComp, SWT.H_SCROLL | SWT.V_SCROLL);
		 m_condFolder.setSimple(true);
		 m_condFolder.setBorderVisible(true);
		 m_condFolder.setBackground(BMUI.color_unknown);
		 m_condFolder.setLayout(new GridLayout(1, false));
		 m_condFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		 // *********** Condition Details Tab
		 m_condFolder.addSelectionListener(this);
		 // Rebuilds the shared id-to-position map from the current condition order before the
		 // subtabs are built.
		 mapCondPos(getPolicy().getConditions().getConditionList());
		 createDetailsCTab(m_condFolder);

		 // *********** Condition Overview Tab
		 createOverviewCTab(m_condFolder);

		 // Select the last chosen sub-tab
		 setCondViewSelection(null);

		 section.setClient(mainComp);
		 section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		 return section;
	 }

	 /**
	  * Maps every condition id to its 1-based position, e.g. conditions A, B, C give A 1, B 2, C
	  * 3; a repeated id keeps its first slot but gets the later position. The result goes into the
	  * static m_map shared by all tabs, and a null list returns the previous map unchanged,
	  * possibly null.
	  */
	 public static LinkedHashMap<String, Integer> mapCondPos(List<MsgCondition> condList) {
		 if (condList != null) {
			 m_map= new LinkedHashMap<>();
			 Iterator<MsgCondition> it= condList.iterator();
			 int count= 1;
			 while (it.hasNext()) {
				 MsgCondition msgCond= it.next();
				 m_map.put(msgCond.getConditionId(), count);
				 count++;
			 }
		 }
		 return m_map;

	 }

	 /*********************************************************************************************/
	 /****************** Condition Subtab: Details ************************************************/
	 /*********************************************************************************************/

	 public void createDetailsCTab(CTabFolder parent) {

		 // Builds the Details subtab: the left column holds the condition list with its move and
		 // edit buttons, the right column the FilterCondDetails form. The form needs the selected
		 // condition, so the list is created first.
		 m_condDetailsCTab= new CTabItem(parent, SWT.NONE);
		 m_condDetailsCTab.setText(DETAILS);
		 m_condDetailsCTab.setData(DETAILS);
		 this.compInDetailsCTab= new Composite(parent, SWT.NONE);
		 GridLayout gdLayout= new GridLayout(2, false);
		 gdLayout.horizontalSpacing= 2;
		 gdLayout.marginHeight= 0;
		 gdLayout.marginWidth= 0;
		 gdLayout.marginRight= 5;
		 this.compInDetailsCTab.setLayout(gdLayout);
		 this.compInDetailsCTab.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true, 1, 1));

		 m_condDetailsCTab.setControl(this.compInDetailsCTab);

		 // *********COLUMN 1
		 Composite compLeft= new Composite(this.compInDetailsCTab, SWT.NONE);
		 gdLayout= new GridLayout(4, false);
		 gdLayout.marginTop= 1;
		 gdLayout.marginBottom= 10;
		 gdLayout.marginRight= 15;
		 compLeft.setLayout(gdLayout);
		 compLeft.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 4));

		 // Row 1: Condition List
		 this.createConditionList(compLeft);

		 // Row 2: Up, Down, Top, Bottom Buttons
		 m_top_Button= m_gui.addButton(compLeft, BUTTON_TOP, BUTTON_TOP, !isReadOnly(), 35, 20, 1, this);
		 m_top_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		 m_up_Button= m_gui.addButton(compLeft, BUTTON_UP, " Up ", !isReadOnly(), 35, 20, 1, this);
		 m_up_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		 m_down_Button= m_gui.addButton(compLeft, BUTTON_DOWN, " Down ", !isReadOnly(), 35, 20, 1, this);
		 m_down_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		 m_bottom_Button= m_gui.addButton(compLeft, BUTTON_BOTTOM, BUTTON_BOTTOM, !isReadOnly(), 35, 20, 1,
		          this);
		 m_bottom_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		 // Row 3: Add, Copy, Delete Buttons
		 Composite comp= new Composite(compLeft, SWT.NONE);
		 GridLayout gl= new GridLayout(3, true);
		 gl.marginHeight= 0;
		 gl.marginWidth= 0;
		 gl.horizontalSpacing= 3;
		 comp.setLayout(gl);
		 comp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		 m_add_Button= m_gui.addButton(comp, BUTTON_ADD, " Add ", !isReadOnly(), 53, 20, 1, this);
		 m_add_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		 m_copy_Button= m_gui.addButton(comp, BUTTON_COPY, "Duplicate", !isReadOnly(), 53, 20, 1, this);
		 m_copy_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		 m_delete_Button= m_gui.addButton(comp, BUTTON_DELETE, " Delete ", !isReadOnly(), 53, 20, 1, this);
		 m_delete_Button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		 // Row 4: Blank
		 m_gui.addTextField(compLeft, null, "", 1, 1, 1, 0, null);

		 // ******************** COLUMN2
		 if ((m_selectedCond == null) && (m_selectedCondUUID == null)) {
			 // With nothing chosen the first condition is selected; on an empty list the lookup
			 // fails and both stay null, which the form then receives.
			 try {
				 // nothing selected yet - select the first condition
				 m_selectedCond= m_conditionList.getCondList().get(0);
				 m_selectedCondUUID= m_selectedCond.getConditionId();

			 } catch (Throwable e) {
				 // do nothing
			 }
		 } // consider & correct old selectedCond (condition might have been deleted)
		 else if (m_selectedCond != null) {
			 // An existing condition object wins and its UUID is taken from it.
			 m_selectedCondUUID= m_selectedCond.getConditionId();
		 }
		 // consider & correct old selectedCondUUID (condition might have been deleted)
		 else if (m_selectedCondUUID != null) {
			 // Only a UUID is known, e.g. from the constructor, so the object is looked up in the
			 // list.
			 m_selectedCond= m_conditionList.m_conditions.getCondition(m_selectedCondUUID);
		 }
		 // The form is linked back to the list, which setConditionListSelection later uses to
		 // reload it.
		 m_conditionDetails= new FilterCondDetails(getPolicy(), this, compInDetailsCTab,
		          m_conditionList, m_selectedCond);
		 m_conditionList.setConditionDetails(m_conditionDetails);
	 }

	 /*********************************************************************************************/
	 /****************** Condition Subtab: Overview ***********************************************/
	 /*********************************************************************************************/

	 public void createOverviewCTab(CTabFolder parent) {
		 // Overview subtab; its table is built once here and refreshed later through
		 // reloadOverviewTable.
		 CTabItem cTab= new CTabItem(parent, SWT.NONE);
		 cTab.setText(OVERVIEW);
		 cTab.setData(OVERVIEW);

		 m_overviewTableComp= new Composite(parent, SWT.NONE);
		 m_overviewTableComp.setLayout(new GridLayout(1, false));
		 m_overviewTableComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		 cTab.setControl(m_overviewTableComp);

		 // create the table and set the table viewer

		 createOverviewTable();
	 }

	 /**
	  * Builds the 29-column overview of all conditions with ConditionOverviewManager as content
	  * and label provider, sized by setOverviewTableLayoutData and navigated with a TableCursor.
	  * Columns without an explicit width keep their packed header width.
	  */
	 public void createOverviewTable() {
		 this.m_overviewTable= new Table(this.m_overviewTableComp, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		 m_overviewTable.setHeaderVisible(true);
		 m_overviewTable.setLinesVisible(true);

		 String[] columnNames= new String[] { "Type", "Description", "AV",
		          "KPI", "Duplicates", "De-Dup KeyOnly", "Closed",
		          "Indication Key", "Close Mask", "Application",
		          "Group", "Object", "Host", "Severity",
		          "Set Application", "Set Group", "Set Object",
		          "Set Host", "Set Severity", "Search Text",
		          "Text", "Silence Time", "Silence Count", "Auto Action",
		          "AA Host", "AA Timeout", "OP Action", "Negation", "CondType" };

		 // create the columns and pack the columns
		 ArrayList<TableColumn> columns= new ArrayList<>();
		 TableColumn col= null;
		 for (int i= 0; i < columnNames.length; i++) {
			 col= new TableColumn(this.m_overviewTable, SWT.LEFT);
			 col.setText(columnNames[i]);
			 col.pack();
			 // collect cols
			 columns.add(col);
		 }
		 // Overview Table col.width reset
		 columns.get(0).setWidth(20); // Type CheckBox
		 columns.get(1).setWidth(150); // Description
		 columns.get(2).setWidth(28); // AV Checkbox
		 columns.get(3).setWidth(28); // KPI Checkbox
		 columns.get(4).setWidth(28); // Duplicates Checkbox
		 columns.get(5).setWidth(28); // De-Dup keyOnly Checkbox
		 columns.get(6).setWidth(28); // Closed Checkbox
		 columns.get(7).setWidth(100); // Indication Key
		 columns.get(13).setWidth(100); // Severity

		 columns.get(17).setWidth(85); // Set Host
		 columns.get(19).setWidth(100); // Search Text
		 // The Text column uses the shared index, so the width set here and the copy/paste
		 // listener on the cursor refer to the same column.
		 columns.get(COL_INDEX_TEXT).setWidth(150); // Text

		 // set the table viewer
		 this.m_overview_tv= new TableViewer(this.m_overviewTable);
		 this.m_overview_tv.setUseHashlookup(true);
		 this.m_overview_tv.setColumnProperties(columnNames);

		 // set the content provider for the table
		 m_condManager= new ConditionOverviewManager(m_overview_tv, getPolicy().getConditions(), this);
		 this.m_overview_tv.setContentProvider(m_condManager);

		 // set the label provider for the table
		 this.m_overview_tv.setLabelProvider(m_condManager);

		 // set the input for the table
		 this.m_overview_tv.setInput(m_condManager.getElements(null));
		 // Set table CTabItem size and initialze on the table
		 setOverviewTableLayoutData();

		 // add listener on table
		 this.m_cursor= new TableCursor(this.m_overviewTable, SWT.NONE);
		 // Editing and checkbox listeners exist only for writable tabs; a read-only tab gets just
		 // the cursor.
		 if (!isReadOnly()) {
			 this.m_editor= new ControlEditor(this.m_cursor);
			 m_editor.grabHorizontal= true;
			 m_editor.grabVertical= true;
			 addListenersToTable();
			 addListenersToCursor();
		 }
	 }

	 /**
	  * Sizes the overview table to its rows, clamped between 150 px and the Details tab height, or
	  * 850 px if that is unknown. Example: a 20 px header and 10 rows of 18 px give 200 px; 3 rows
	  * give 74 px, raised to 150; 60 rows give 1100 px, cut to the maximum.
	  */
	 public void setOverviewTableLayoutData() {
		 int m= 0;
		 try {
			 m= compInDetailsCTab.getClientArea().height;
		 } catch (Exception e) {
			 // do nothing
		 }
		 int min= 150;
		 int max= (m > 0) ? m : 850; // height of DetailsCTab, when table is empty
		 int hight= 0;
		 try {
			 hight= m_overviewTable.getHeaderHeight() + (m_overviewTable.getItemCount()
			          * m_overviewTable.getItemHeight());
		 } catch (Throwable e) {
			 // do nothing
		 }
		 int tableHight= min;
		 if ((hight > min) && (hight <= max)) {
			 tableHight= hight;
		 }
		 else if (hight > max) {
			 tableHight= max;
		 }
		 GridData gd= new GridData(GridData.FILL, GridData.FILL, true, false);
		 gd.heightHint= tableHight;
		 gd.widthHint= 500;
		 this.m_overviewTable.setLayoutData(gd);
		 this.m_overviewTableComp.layout(true);
	 }

	 /**
	  * Mirrors the condition-list selection in the overview by row index.
	  */
	 public void setOverviewTableSelection() {
		 // select the row
		 int selIndex= m_conditionList.getRowIndex(m_selectedCondUUID);
		 m_overviewTable.setSelection(selIndex);
	 }

	 /**
	  * Refresh first so the row count used for the height is current, then select the row again.
	  */
	 public void reloadOverviewTable() {
		 m_overview_tv.refresh(true);
		 setOverviewTableLayoutData();
		 setOverviewTableSelection();
	 }

	 /*********************************************************************************************/
	 /****************** Condition List ***********************************************************/
	 /*********************************************************************************************/

	 public void createConditionList(Composite parent)
	 {

		 // Table
		 this.m_condListTable= new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		 // Builds the three-column condition list (5, 20 and 250 px) with FilterCondList as
		 // provider, wires selection, Ctrl+C, Ctrl+V and Delete keys and a context menu, and sets
		 // the initial row.
		 this.m_condListTable.setHeaderVisible(false);
		 this.m_condListTable.setLinesVisible(false);
		 GridData gdData= new GridData(GridData.FILL_BOTH);
		 gdData.horizontalSpan= 3;
		 gdData.verticalSpan= 4;
		 gdData.widthHint= 200;
		 gdData.heightHint= 140;
		 this.m_condListTable.setLayoutData(gdData);

		 TableColumn col1= new TableColumn(this.m_condListTable, SWT.LEFT);
		 col1.setWidth(5);
		 TableColumn col2= new TableColumn(this.m_condListTable, SWT.LEFT);
		 col2.setWidth(20);
		 TableColumn col3= new TableColumn(this.m_condListTable, SWT.LEFT);
		 col3.setWidth(250);

		 this.m_tv_condList= new TableViewer(this.m_condListTable);
		 this.m_conditionList= new FilterCondList(m_tv_condList, getPolicy().getConditions(), getPolicy(), this);
		 this.m_tv_condList.setContentProvider(this.m_conditionList);
		 this.m_tv_condList.setLabelProvider(this.m_conditionList);
		 this.m_tv_condList.setInput(this.m_conditionList.getElements(null));

		 m_tv_condList.addSelectionChangedListener(new ISelectionChangedListener() {
			 @Override
			 public void selectionChanged(SelectionChangedEvent event) {
				 if (event.getSource() instanceof TableViewer) {

					 // Only a single selection changes the details form; a multi-selection just
					 // updates the button states.
					 int[] sIndices= ((TableViewer) event.getSource()).getTable().getSelectionIndices();
					 if (sIndices.length == 1) {
						 int sIndex= sIndices[0];
						 // Any change of the dirty flag caused by reloading the form is undone
						 // below, so merely browsing conditions does not dirty the tab.
						 boolean wasDirty= isDirty();
						 MsgCondition cond= null;
						 try {
							 // The row index equals the position in the policy's condition list;
							 // an index outside it leaves cond null.
							 cond= getPolicy().getConditions().getConditionList().get(sIndex);
						 } catch (Throwable e) {
							 // do nothing
						 }
						 if ((cond != null) // e.g. empty table
						          && (!cond.getConditionId().equals(m_selectedCond.getConditionId()))) {
							 m_selectedCond= cond;
							 m_selectedCondUUID= m_selectedCond.getConditionId();
							 m_conditionDetails.reload(m_selectedCond, false);
							 if (wasDirty != isDirty) {
								 setDirty(wasDirty);
							 }
						 }
					 }
					 else {
						 @SuppressWarnings("unused")
						 int length= sIndices.length;
					 }
					 m_conditionList.checkButtonStatus();
				 }
			 }
		 });

		 // Ctrl-C and Ctrl-V: Copy & Paste on Condition List
		 m_condListTable.addKeyListener(new KeyListener() {
			 @Override
			 public void keyPressed(KeyEvent e) {
			 }

			 @Override
			 public void keyReleased(KeyEvent e) {
				 // stateMask must equal CTRL exactly, so Ctrl+Shift+C or Ctrl+Shift+V do nothing
				 // here.
				 if (e.stateMask == SWT.CTRL) {
					 if (e.keyCode == 'c') {
						 DNDCopyMsgConditionAction copyAction= new DNDCopyMsgConditionAction(
						          DNDShare.DND_COPY_MSG_CONDITION_INTERN, m_tv_condList, false, m_systemClipboard);
						 copyAction.run();
					 }
					 else if (e.keyCode == 'v') {
						 DNDPasteMsgConditionsAction pasteAction= new DNDPasteMsgConditionsAction(m_tab,
						          m_conditionList, isReadOnly(), m_systemClipboard);
						 pasteAction.run();
					 }
				 }
				 else if (e.stateMask == SWT.NONE) {
					 // Delete without modifiers goes through the action, so its rules apply:
					 // disabled when read-only, with nothing selected or with only one condition
					 // left.
					 if (e.keyCode == SWT.DEL) {
						 DeleteConditionAction delAction= new DeleteConditionAction(isReadOnly());
						 delAction.run();
					 }
				 }
			 }
		 });

		 m_condListTable.addMouseListener(new MouseListener() {
			 @Override
			 public void mouseDoubleClick(MouseEvent e) {
			 }

			 @Override
			 public void mouseDown(MouseEvent e) {
				 Table table= (Table) e.getSource();
				 TableItem item= table.getItem(new Point(e.x, e.y));
				 // Clicking below the last row clears the selection.
				 if (item == null) {
					 table.deselectAll();
				 }
			 }

			 @Override
			 public void mouseUp(MouseEvent e) {
			 }

		 });

		 // Set initial Position
		 List<MsgCondition> list= m_conditionList.getCondList();
		 // Initial selection: the remembered condition, then the remembered UUID, otherwise row 0;
		 // an empty list selects -1.
		 if ((list != null) && (list.size() > 0)) {
			 MsgConditions conditions= getPolicy().getConditions();

			 // select the new Condition
			 if (m_selectedCond != null) {
				 m_conditionList.setTableSelection(conditions.getConditionNumber(m_selectedCondUUID));
			 }
			 else if (m_selectedCondUUID != null) {
				 m_selectedCond= conditions.getCondition(m_selectedCondUUID);
				 m_conditionList.setTableSelection(conditions.getConditionNumber(m_selectedCondUUID));
			 }
			 else {
				 m_conditionList.setTableSelection(0);
			 }

		 }
		 else {
			 m_conditionList.setTableSelection(-1);
		 }

		 createContentMenu();
	 } // end createConditionList

	 /**
	  * Condition list context menu, rebuilt on every showing: New and Paste always appear,
	  * Duplicate, Copy, Delete and the four moves only with a selection, and each action disables
	  * itself for read-only tabs.
	  */
	 public void createContentMenu() {
		 // Popup Menu
		 final MenuManager menuMgr= new MenuManager("#PopupMenu");
		 menuMgr.setRemoveAllWhenShown(false);
		 final Menu menu= menuMgr.createContextMenu(m_tv_condList.getControl());
		 m_tv_condList.getControl().setMenu(menu);
		 final IWorkbenchPartSite site= PolicyView.getInstance().getSite();
		 site.registerContextMenu(menuMgr, m_tv_condList);

		 menuMgr.setRemoveAllWhenShown(true);
		 menuMgr.addMenuListener(new IMenuListener() {
			 @Override
			 public void menuAboutToShow(IMenuManager manager) {
				 try {
					 StructuredSelection ssel= (StructuredSelection) m_tv_condList.getSelection();
					 manager.add(new AddConditionAction(isReadOnly()));
					 manager.add(new Separator());

					 if (!ssel.isEmpty()) {
						 manager.add(new DuplicateConditionAction(isReadOnly()));
						 manager.add(new DNDCopyMsgConditionAction(DNDShare.DND_COPY_MSG_CONDITION_INTERN, m_tv_condList, false,
						          m_systemClipboard));
					 }
					 manager.add(new DNDPasteMsgConditionsAction(m_tab, m_conditionList, isReadOnly(),
					          m_systemClipboard));
					 manager.add(new Separator());

					 if (!ssel.isEmpty()) {
						 manager.add(new DeleteConditionAction(isReadOnly()));
						 manager.add(new Separator());
						 manager.add(new MoveConditionAction(MOVE_TOP, m_conditionList, isReadOnly()));
						 manager.add(new MoveConditionAction(MOVE_UP, m_conditionList, isReadOnly()));
						 manager.add(new MoveConditionAction(MOVE_DOWN, m_conditionList, isReadOnly()));
						 manager.add(new MoveConditionAction(MOVE_BOTTOM, m_conditionList, isReadOnly()));

					 }
				 } catch (RuntimeException e) {
					 // do nothing
				 }
			 }

		 });
	 }

	 /**
	  * Show Condition Details page for referenced condition
	  * @param conditionUUID
	  */

	 public void setConditionListSelection(String conditionUUID) {

		 // Does nothing for null or for the condition already shown; otherwise loads it into the
		 // details form and selects its row, both looked up by UUID.
		 if ((conditionUUID == null) || (conditionUUID.equals(this.m_selectedCondUUID))) {
			 return;
		 }
		 MsgConditions cs= getPolicy().getConditions();
		 this.m_conditionList.m_conditionDetails.reload(cs.getCondition(conditionUUID), false);
		 this.m_conditionList.setTableSelection(cs.getConditionNumber(conditionUUID));
	 }

	 /**
	  * Show and activate Details page
	  * @param view
	  * Leave empty (null) if not known !!
	  */
	 public void setCondViewSelection(String view) {
		 // null restores the remembered subtab; indexes 0 and 1 follow the creation order in
		 // createConditionSection, and other names are ignored.
		 if (view == null) {
			 view= this.m_selectedCondTab;
		 }
		 if (view.equals(DETAILS)) {
			 this.m_selectedCondTab= DETAILS;
			 m_condFolder.setSelection(0);
		 }
		 else if (view.equals(OVERVIEW)) {
			 this.m_selectedCondTab= OVERVIEW;
			 m_condFolder.setSelection(1);
		 }
	 }

	 /****************************************************/
	 /**************** Action DEFINITION ****************/
	 /***************************************************/

	 public class AddConditionAction extends Action {

		 /**
		  * Adds a new condition through the list and marks the tab dirty; disabled for read-only
		  * tabs.
		  */
		 public AddConditionAction(boolean isReadOnly) {
			 super("addcondition");
			 this.setId("addcondition");
			 this.setText("New Condition");

			 if (isReadOnly) {
				 this.setEnabled(false);
			 }
		 }

		 @Override
		 public void run() {
			 // The enabled check is repeated in run because buttons and keys call run directly,
			 // not only menus.
			 if (!this.isEnabled()) {
				 return;
			 }
			 m_conditionList.addCondition(null);
			 setDirty(true);
		 }
	 }

	 public class DeleteConditionAction extends Action {

		 public DeleteConditionAction(boolean isReadOnly) {
			 super("deletecondition");
			 this.setId("deletecondition");
			 this.setText("Delete Condition");

			 // set image
			 ISharedImages sharedImages= Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
			          .getWorkbench().getSharedImages();
			 this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			 this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

			 if (isReadOnly) {
				 this.setEnabled(false);
			 }
			 // Disabled when only one condition exists, so this action cannot remove the last one,
			 // or when nothing is selected.
			 int itemCount= m_tv_condList.getTable().getItemCount();
			 int selCount= m_tv_condList.getTable().getSelectionIndices().length;
			 if ((itemCount == 1) || (selCount == 0)) {
				 this.setEnabled(false);
			 }
		 }

		 @Override
		 public void run() {
			 if (!this.isEnabled()) {
				 return;
			 }
			 m_conditionList.deleteCondition();
			 setDirty(true);
		 }
	 }

	 public class DuplicateConditionAction extends Action {

		 /**
		  * Duplicates the selected condition; disabled for read-only tabs or without a selection.
		  */
		 public DuplicateConditionAction(boolean isReadOnly) {
			 super("duplicatecondition");
			 this.setId("duplicatecondition");
			 this.setText("Duplicate Condition");

			 // set image
			 ISharedImages sharedImages= Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
			          .getWorkbench().getSharedImages();
			 this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
			 this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

			 int selCount= m_tv_condList.getTable().getSelectionIndices().length;
			 if (isReadOnly || selCount == 0) {
				 this.setEnabled(false);
			 }
		 }

		 @Override
		 public void run() {
			 if (!this.isEnabled()) {
				 return;
			 }
			 m_conditionList.duplicateCondition();
			 setDirty(true);
		 }
	 }

	 /**
	  * Moves the single selected condition to top, up, down or bottom. The constructor disables
	  * moves that cannot apply: more than one row selected, a read-only tab, Up or Top on row 0,
	  * Down or Bottom on the last row, e.g. row 4 of 5.
	  */
	 public class MoveConditionAction extends Action {

		 private String			m_type	= null;
		 private FilterCondList	m_condList	= null;

		 public MoveConditionAction(String type, FilterCondList condList, boolean isReadOnly) {
			 super("movecondition");
			 this.setId("movecondition");
			 this.setText("Move");

			 m_type= type;
			 m_condList= condList;
			 TableViewer tv= condList.m_tableViewer;

			 if ((m_type == null) || (m_condList == null) || (tv == null)) {
				 this.setEnabled(false);
				 return;
			 }

			 this.setText(type);
			 int[] selIndices= tv.getTable().getSelectionIndices();
			 if ((selIndices.length > 1) || (isReadOnly)) {
				 this.setEnabled(false);
			 }
			 else if ((type.equals(MOVE_UP)) || (type.equals(MOVE_TOP))) {
				 if ((selIndices.length == 1) && (selIndices[0] == 0)) {
					 this.setEnabled(false);
				 }
			 }
			 else if ((type.equals(MOVE_DOWN)) || (type.equals(MOVE_BOTTOM))) {
				 int count= condList.getCondList().size();
				 if ((selIndices.length == 1) && (selIndices[0] == count - 1)) {
					 this.setEnabled(false);
				 }
			 }
		 }

		 @Override
		 public void run() {
			 if (!this.isEnabled()) {
				 return;
			 }
			 if (m_type.equals(MOVE_UP)) {
				 this.m_condList.moveOneUp();
			 }
			 else if (m_type.equals(MOVE_DOWN)) {
				 this.m_condList.moveOneDown();
			 }
			 else if (m_type.equals(MOVE_TOP)) {
				 this.m_condList.moveToTop();
			 }
			 else if (m_type.equals(MOVE_BOTTOM)) {
				 this.m_condList.moveToBottom();
			 }

			 setDirty(true);
		 }
	 }

	 /**
	  * Puts one overview cell's text on the system clipboard as plain text; disabled when the
	  * value is null or the tab is read-only.
	  */
	 public class DNDCopyTextAction extends Action {

		 private String m_props = null;

		 public DNDCopyTextAction(String value, boolean isReadOnly) {
			 super("DNDCopyTextAction");

			 IWorkbenchWindow window= Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
			 ISharedImages sharedImages= window.getWorkbench().getSharedImages();

			 this.setText("Copy");
			 this.setId("dndcopytextaction");
			 this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
			 this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));

			 if ((value == null) || (isReadOnly)) {
				 this.setEnabled(false);
			 }
			 else {
				 m_props= value;
			 }
		 }

		 @Override
		 public void run() {
			 if (!isEnabled() || (m_props == null)) {
				 return;
			 }
			 m_systemClipboard.clearContents();
			 try {
				 m_systemClipboard.setContents(new Object[] { m_props }, new Transfer[] { TextTransfer
				          .getInstance() });
			 } catch (Exception e) {
				 RTLogger.print(5, "Error: cannot add text to the system clipboard", e);
			 }
		 }
	 }

	 /**
	  * Pastes clipboard text into one overview cell. The text is split on semicolons and only a
	  * single part is accepted, so a;b disables the action while an empty string pastes as empty.
	  * The condition is changed through the overview manager, and only a confirmed change updates
	  * the cell, sets both dirty flags and refreshes the labels.
	  */
	 public class DNDPasteTextAction extends Action {

		 private String		m_value		= null;
		 private int		m_colIndex	= -1;
		 private TableItem	m_row		= null;

		 public DNDPasteTextAction(TableItem row, int colIndex, boolean isReadOnly) {
			 super("DNDPasteTextAction");

			 this.setText("Paste");
			 this.setId("dndpastetextaction");

			 if (isReadOnly || row == null || colIndex == -1) {
				 this.setEnabled(false);
			 }
			 else {
				 m_row= row;
				 m_colIndex= colIndex;
				 String props= (String) m_systemClipboard.getContents(TextTransfer.getInstance());
				 if (props != null) {
					 String[] arr= props.split(";");
					 if ((arr != null) && (arr.length == 1)) {
						 m_value= arr[0];
					 }
				 }
				 if (m_value == null) {
					 this.setEnabled(false);
				 }
			 }
		 }

		 @Override
		 public void run() {
			 if (!isEnabled() || (m_value == null) || (m_colIndex == -1)) {
				 return;
			 }
			 boolean modified= m_condManager.updateCondition(m_row.getData(), m_colIndex,
			          m_value, null, m_row);
			 if (modified) {
				 m_row.setText(m_colIndex, m_value);
				 m_condManager.setDirty(true);
				 setDirty(true);
				 m_overview_tv.refresh(true /* update labels */);
				 RTLogger.print(5, "DNDPaste text to FilterConditionOverviewTable " + m_value);
			 }
		 }
	 }

	 /**
	  * Opens MonprogDialog on the current monprog values. Transaction monitors edit one row and
	  * need a selection; plain logfile monitors edit the whole set with index -1. On OK the
	  * dialog's values replace monprog, the table reloads, the row is selected again and the tab
	  * becomes dirty.
	  */
	 public class EditLogfileMonitorAction extends Action {

		 private int m_selIndex= -1;

		 public EditLogfileMonitorAction(boolean isReadOnly) {
			 super("editlogfilemonitor");
			 this.setId("editlogfilemonitor");
			 this.setText("Edit");

			 if (isReadOnly) {
				 this.setEnabled(false);
				 return;
			 }

			 if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)
			          || m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
				 // The selection is read at construction time; run later passes this index to the
				 // dialog.
				 this.m_selIndex= m_monprog_tv.getTable().getSelectionIndex();
				 if (m_selIndex == -1) {
					 m_gui.enableField(m_editLogfileMon_Button, false);
					 this.setEnabled(false);
					 return;
				 }
			 }
		 } // End Construtor

		 @Override
		 public void run() {
			 if (!this.isEnabled()) {
				 return;
			 }

			 MonprogDialog dialog= new MonprogDialog(Display.getCurrent().getActiveShell(), m_callTypeInCombo,
			          getMonprogValues(), this.m_selIndex, false, isReadOnly());

			 dialog.setBlockOnOpen(true);
			 int res= dialog.open();
			 if (res == IDialogConstants.OK_ID) {
				 setPolicyMonProg(dialog.getMonProg());
				 refreshMonprogTable();
				 m_monprog_tv.getTable().select(this.m_selIndex);
				 m_monprog_tv.getTable().setSelection(this.m_selIndex);
				 checkMonprogButtonStatus();
				 setDirty(true);
			 }
		 }
	 }

	 /**
	  * Opens MonprogDialog in add mode with index -1; on OK the new monprog is stored, the table
	  * reloads and its last row is selected.
	  */
	 public class AddLogfileMonitorAction extends Action {

		 public AddLogfileMonitorAction(boolean isReadOnly) {
			 super("addlogfilemonitor");
			 this.setId("addlogfilemonitor");
			 this.setText("Add");

			 if (isReadOnly) {
				 this.setEnabled(false);
				 return;
			 }
		 } // End Construtor

		 @Override
		 public void run() {
			 if (!this.isEnabled()) {
				 return;
			 }
			 MonprogDialog dialog= new MonprogDialog(Display.getCurrent().getActiveShell(), m_callTypeInCombo,
			          getMonprogValues(), -1, true,
			          isReadOnly());
			 dialog.setBlockOnOpen(true);
			 int res= dialog.open();
			 if (res == IDialogConstants.OK_ID) {

				 setPolicyMonProg(dialog.getMonProg());
				 refreshMonprogTable();
				 m_monprog_tv.getTable().setSelection(m_monprog_tv.getTable().getItemCount() - 1);
				 checkMonprogButtonStatus();
				 setDirty(true);
			 }
		 }
	 }

	 /**
	  * Removes the selected transaction monitor through the table provider; a null result leaves
	  * the policy unchanged, and without a selection Delete is disabled.
	  */
	 public class DeleteLogfileMonitorAction extends Action {

		 private int m_selIndex= -1;

		 public DeleteLogfileMonitorAction(boolean isReadOnly) {
			 super("deletelogfilemonitor");
			 this.setId("deletelogfilemonitor");
			 this.setText("Delete");

			 if (isReadOnly) {
				 this.setEnabled(false);
				 return;
			 }

			 this.m_selIndex= m_monprog_tv.getTable().getSelectionIndex();
			 if (this.m_selIndex == -1) {
				 m_gui.enableField(m_delLogfileMon_Button, false);
				 this.setEnabled(false);
				 return;
			 }
		 } // End Construtor

		 @Override
		 public void run() {
			 if (!this.isEnabled()) {
				 return;
			 }

			 String[] monprog_new= m_monprogManager.deleteOPMMonitor(this.m_selIndex, m_callTypeInCombo);

			 if (monprog_new != null) {
				 setPolicyMonProg(monprog_new);
				 refreshMonprogTable();
				 m_monprog_tv.getTable().setSelection(0);

				 checkMonprogButtonStatus();
				 setDirty(true);
			 }
		 }
	 }

	 /**
	  * Splits monprog into lines and adds back the trailing empty entries that String.split drops.
	  * Example: a\nb\n\n has two trailing newlines, split gives [a, b], and the result is [a, b,
	  * empty, empty]. An empty monprog yields one empty entry.
	  */
	 public String[] getMonprogValues() {
		 String sub= this.getPolicy().getMonprog();
		 int count= 0;
		 while (sub.endsWith("\n")) {
			 sub= sub.substring(0, sub.length() - 1);
			 count++;
		 }

		 String[] split= getPolicy().getMonprog().split("\n");
		 String[] monprogNew= new String[split.length + count];
		 for (int i= 0; i < monprogNew.length; i++) {
			 try {
				 monprogNew[i]= split[i];
			 } catch (Exception e) {
				 monprogNew[i]= "";
			 }
		 }
		 return monprogNew;
	 }

	 /**
	  * Joins the entries with \n after passing each through removeLineBreak, then drops the
	  * leading separator, e.g. [x, y] gives x\ny; null input leaves the policy unchanged.
	  */
	 public void setPolicyMonProg(String params[]) {
		 if (params == null) {
			 return;
		 }
		 String monprog= "";
		 for (int i= 0; i < params.length; i++) {
			 String value= params[i];
			 value= MonprogTableProvider.removeLineBreak(value);
			 monprog= monprog + "\n" + value;
		 }
		 if (monprog.startsWith("\n")) {
			 monprog= monprog.substring(1);
		 }
		 getPolicy().setMonprog(monprog);
	 }

	 /**
	  * Entry 0 is the monitor name; if it is missing the name stays empty.
	  */
	 public String getMonitorName() {
		 String[] params= getMonprogValues();
		 String name= "";
		 try {
			 name= params[0];
			 name= MonprogTableProvider.removeLineBreak(name);
		 } catch (Exception e) {
			 // do nothing
		 }
		 return name;
	 }

	 /**
	  * Replaces entry 0 and writes the list back; an empty list is first widened to two empty
	  * entries.
	  */
	 public void setMonitorName(String name) {
		 String[] params= getMonprogValues();
		 if (params.length == 0) {
			 params= new String[] { "", "" };
		 }
		 params[0]= name;
		 setPolicyMonProg(params);
	 }

	 /**
	  * Everything after entry 0 joined with \n, e.g. [name, a, b] gives a\nb.
	  */
	 public String getJAVACall() {
		 String[] params= getMonprogValues();
		 String call= "";
		 for (int i= 1; i < params.length; i++) {
			 call= call + "\n" + params[i];
		 }
		 if (call.startsWith("\n")) {
			 call= call.substring(1);
		 }
		 return call;
	 }

	 /**
	  * Stores the name, a CRLF separator and the call; the name is stripped of line breaks first,
	  * while the call itself is stored unchanged.
	  */
	 public void setJAVACall(String call) {
		 String[] params= getMonprogValues();
		 if (params.length == 0) {
			 params= new String[] { "", "" };
		 }
		 String name= params[0];
		 if (name.endsWith("\r\n")) {
			 getPolicy().setMonprog(name + call);
		 }
		 else {
			 name= MonprogTableProvider.removeLineBreak2(name);
			 name= MonprogTableProvider.removeLineBreak(name);
			 getPolicy().setMonprog(name + "\r\n" + call);
		 }
	 }

	 /**
	  * Default monitor name per logfile type, matched exactly; any other type gives an empty name.
	  */
	 public String getNewMonitorName() {
		 String name= "";
		 if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_MONITOR)) {
			 name= MonprogTableProvider.LOGFILE_MONITOR_NAME;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)) {
			 name= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_NAME;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
			 name= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_MONITOR_MPATH)) {
			 name= MonprogTableProvider.LOGFILE_MONITOR_NAME_MPATH;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MPATH)) {
			 name= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_NAME_MPATH;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH)) {
			 name= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME_MPATH;
		 }
		 return name;
	 }

	 /**
	  * Entry 1 is the path or file mask, cleaned by removeLineBreak; if it is missing the path is
	  * empty.
	  */
	 public String getMonitorPath() {
		 String[] params= getMonprogValues();
		 String path= "";
		 try {
			 path= params[1];
			 path= MonprogTableProvider.removeLineBreak(path);
		 } catch (Exception e) {
			 // do nothing
		 }
		 return path;
	 }

	 /**
	  * Stores the path at entry 1 with a \r appended before the join; with fewer than two entries
	  * it builds a new two-entry list of the old name, or empty, and the path.
	  */
	 public void setMonitorPath(String path) {
		 String[] params= getMonprogValues();
		 if (params.length >= 2) {
			 params[1]= path + "\r";
			 setPolicyMonProg(params);
		 }
		 else {
			 String[] newParams= { "", "" };
			 String monName= "";
			 try {
				 monName= params[0];
			 } catch (Exception ex) {
				 // do nothing
			 }
			 newParams[0]= monName;
			 newParams[1]= path + "\r";
			 setPolicyMonProg(newParams);
		 }
	 }

	 /**
	  * Entry 2 holds the split-records pattern of multi-line transaction monitors; if it is
	  * missing the pattern is empty.
	  */
	 public String getSplitRecordsPattern() {
		 String[] params= getMonprogValues();
		 String path= "";
		 try {
			 path= params[2];
			 path= MonprogTableProvider.removeLineBreak(path);
		 } catch (Exception e) {
			 path= "";
		 }
		 return path;
	 }

	 /**
	  * Sets entry 2; with fewer than three entries a new list starts with the default multi-line
	  * monitor name and keeps the old path when there is one.
	  */
	 public void setSplitRecordsPattern(String splitRecords) {

		 String[] params= getMonprogValues();
		 if (params.length >= 3) {
			 params[2]= splitRecords;
			 setPolicyMonProg(params);
		 }
		 else {
			 String[] newParams= new String[3];
			 newParams[0]= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME;
			 try {
				 newParams[1]= params[1];
			 } catch (Exception e) {
				 newParams[1]= "";
			 }
			 try {
				 newParams[2]= splitRecords;
			 } catch (Exception e) {
				 newParams[2]= "";
			 }
			 setPolicyMonProg(newParams);
		 }
	 }

	 /***********************************************************************/
	 /************** Input Validation ***************************************/
	 /***********************************************************************/

	 /**
	  * Set this tab to Read-Only
	  */
	 @Override
	 protected void processReadOnly() {
		 // Adds this tab's controls to the superclass read-only handling: general and activate-if
		 // fields, trigger fields and monitor buttons, condition buttons and, once it exists,
		 // every field of the details form.
		 super.processReadOnly();

		 // ************General Pane
		 setEditableFalse(this.m_policyName_Field);
		 setEditableFalse(this.m_policyDescritpion);
		 setEditableFalse(this.m_saveWithNewerVersion_check);
		 setEditableFalse(m_application_Field);
		 setEditableFalse(m_msgGrp_Field);
		 setEditableFalse(m_Desc_Field);
		 // ************ Activate If
		 setEditableFalse(this.m_activateIFVarName_Field);
		 setEditableFalse(this.m_activateIFPattern_Field);

		 // ************ Trigger
		 setEditableFalse(m_monitorType_Combo);
		 setEditableFalse(this.m_interval_field);
		 setEditableFalse(this.m_call_Field);
		 setEditableFalse(this.m_monName);
		 setEditableFalse(this.m_monPath);
		 setEditableFalse(this.m_splitRecords);
		 setEditableFalse(this.m_addLogfileMon_Button);
		 setEditableFalse(this.m_editLogfileMon_Button);
		 setEditableFalse(this.m_delLogfileMon_Button);

		 // ************ Conditions
		 setEditableFalse(this.m_up_Button);
		 setEditableFalse(this.m_down_Button);
		 setEditableFalse(this.m_top_Button);
		 setEditableFalse(this.m_bottom_Button);
		 setEditableFalse(this.m_add_Button);
		 setEditableFalse(this.m_copy_Button);
		 setEditableFalse(this.m_delete_Button);

		 // ************ Monitor Call Text
		 setEditableFalse(this.m_openMonCall_btn);

		 // ************ Condition Detail
		 if (m_conditionDetails != null) {
			 setEditableFalse(m_conditionDetails.m_condDescription_Field);
			 setEditableFalse(m_conditionDetails.m_condAdvice_Field);
			 setEditableFalse(m_conditionDetails.m_condInstruction_Field);
			 setEditableFalse(m_conditionDetails.m_chType_a);
			 setEditableFalse(m_conditionDetails.m_chType_k);
			 setEditableFalse(m_conditionDetails.m_chInsertClosed);
			 setEditableFalse(m_conditionDetails.m_chDedupl);
			 setEditableFalse(m_conditionDetails.m_chDeduplKeyOnly);
			 setEditableFalse(m_conditionDetails.m_condIndicationKey_Field);
			 setEditableFalse(m_conditionDetails.m_condCloseMask_Field);
			 setEditableFalse(m_conditionDetails.m_condApplicaton_Field);
			 setEditableFalse(m_conditionDetails.m_condIndicationGroup_Field);
			 setEditableFalse(m_conditionDetails.m_condObject_Field);
			 setEditableFalse(m_conditionDetails.m_condHost_Field);
			 setEditableFalse(m_conditionDetails.m_condSeverity_Text);
			 setEditableFalse(m_conditionDetails.m_chUn);
			 setEditableFalse(m_conditionDetails.m_chNo);
			 setEditableFalse(m_conditionDetails.m_chWa);
			 setEditableFalse(m_conditionDetails.m_chMi);
			 setEditableFalse(m_conditionDetails.m_chMa);
			 setEditableFalse(m_conditionDetails.m_chCr);

			 setEditableFalse(m_conditionDetails.m_condSetApplication_Field);
			 setEditableFalse(m_conditionDetails.m_condSetIndicationGroup_Field);
			 setEditableFalse(m_conditionDetails.m_condSetObject_Field);
			 setEditableFalse(m_conditionDetails.m_condSetHost_Field);
			 setEditableFalse(m_conditionDetails.m_condSetSeverity_Combo);
			 setEditableFalse(m_conditionDetails.m_condText_Field);
			 setEditableFalse(m_conditionDetails.m_validate_Button);
			 setEditableFalse(m_conditionDetails.m_condSetText_Field);
			 setEditableFalse(m_conditionDetails.m_condSilenceTime_Field);
			 setEditableFalse(m_conditionDetails.m_condSilenceCount_Field);
			 setEditableFalse(m_conditionDetails.m_condActionType_Combo);
			 setEditableFalse(m_conditionDetails.m_condAutoaction_Field);
			 setEditableFalse(m_conditionDetails.m_condAutoaction_CC);
			 setEditableFalse(m_conditionDetails.m_condAutoactionTimeOut_Field);
			 setEditableFalse(m_conditionDetails.m_condAAStartOnDuplicate);
			 setEditableFalse(m_conditionDetails.m_condOpaction_Field);
		 }

	 }

	 /**
	  * Checks all fields, if monprog fields are valid, and enables or disables the Save button.
	  */

	 public void validateMonprogValues() {
		 // Checks the trigger fields the current monitor type requires, colours empty or invalid
		 // ones light red, and combines the result with the policy name, interval, monitor table
		 // and condition-detail checks. Any failure disables Save. Example: a Java monitor with a
		 // name but an empty call gives countFalse 1, so Save is disabled.
		 boolean isMonprogValid= true;
		 int countFalse= 0;

		 // With no monitor type none of the trigger fields is required.
		 if ((m_callTypeInCombo != null) && (m_callTypeInCombo.length() > 0)) {
			 if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA)) {
				 if ((m_monName != null) && (!m_monName.isDisposed())) {
					 if (m_monName.getText().trim().equals("")) {
						 m_monName.setBackground(BMUI.color_light_red);
						 countFalse++;
					 }
					 else {
						 m_monName.setBackground(BMUI.defaultBackground);
					 }
				 }
				 if ((m_call_Field != null) && (!m_call_Field.isDisposed())) {
					 if (m_call_Field.getText().trim().equals("")) {
						 m_call_Field.setBackground(BMUI.color_light_red);
						 countFalse++;
					 }
					 else {
						 m_call_Field.setBackground(BMUI.defaultBackground);
					 }
				 }
			 }
			 else if (m_callTypeInCombo.equals(MonprogTableProvider.NAGIN)) {

				 if ((m_call_Field != null) && (!m_call_Field.isDisposed())) {
					 if (m_call_Field.getText().trim().equals("")) {
						 m_call_Field.setBackground(BMUI.color_light_red);
						 countFalse++;
					 }
					 else {
						 m_call_Field.setBackground(BMUI.defaultBackground);
					 }
				 }
			 }
			 else if ((m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_MONITOR))
			          || (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR))
			          || (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_MONITOR_MPATH))
			          || (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MPATH))) {

				 if ((m_monPath != null) && (!m_monPath.isDisposed())) {
					 if (m_monPath.getText().trim().equals("")) {
						 m_monPath.setBackground(BMUI.color_light_red);
						 countFalse++;
					 }
					 else {
						 m_monPath.setBackground(BMUI.defaultBackground);
					 }
				 }
				 if (m_monprogManager != null) {
					 isMonprogValid= m_monprogManager.isMonprogValid();
				 }
			 }
			 else if ((m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE))
			          || (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH))) {

				 if ((m_monPath != null) && (!m_monPath.isDisposed())) {
					 if (m_monPath.getText().trim().equals("")) {
						 m_monPath.setBackground(BMUI.color_light_red);
						 countFalse++;
					 }
					 else {
						 m_monPath.setBackground(BMUI.defaultBackground);
					 }
				 }

				 // The split pattern must be non-empty and pass pattern validation.
				 if ((m_splitRecords != null) && (!m_splitRecords.isDisposed())) {
					 boolean isSplitRecordsValid= validatePattern(m_splitRecords);
					 if ((m_splitRecords.getText().trim().equals("")) || (!isSplitRecordsValid)) {
						 m_splitRecords.setBackground(BMUI.color_light_red);
						 countFalse++;
					 }
					 else {
						 m_splitRecords.setBackground(BMUI.defaultBackground);
					 }
				 }
				 if (m_monprogManager != null) {
					 isMonprogValid= m_monprogManager.isMonprogValid();
				 }
			 }
		 }
		 // The interval is checked for every type; checkInterval also accepts an empty value when
		 // no call type is set.
		 checkInterval(m_interval_field);
		 // Requires m_conditionDetails, so this may only run after createDetailsCTab;
		 // internalRestore and setDirty call it inside try blocks.
		 boolean isCondDetailsValid= m_conditionDetails.validateAll();
		 if ((countFalse > 0) || (!m_isPolicyNameValid) || (!m_isIntervalValid) || (!isMonprogValid)
		          || (!isCondDetailsValid)) {
			 m_isMonprogSectionValid= false;
			 m_gui.enableField(m_save_Button, false);
		 }
		 else {
			 m_isMonprogSectionValid= true;
			 // Save is enabled only for a dirty tab, so a valid but unchanged policy keeps Save
			 // disabled.
			 if (isDirty) {
				 m_gui.enableField(m_save_Button, true);
			 }
		 }
	 }

	 public boolean isMonprogSectionValid() {
		 return m_isMonprogSectionValid;
	 }

	 /**
	  * Prepares the policy for a batch save; returns null if it cannot be saved
	  */
	 public MsgPolicy save_batch(boolean closeTab) {
		 // Batch variant of save: the same normalization, but nothing is stored or sent. Returns
		 // the prepared policy, or null when read-only, the name is invalid or the version check
		 // fails. An unchanged policy is returned as it is, closing the tab on request. Only this
		 // path runs checkLogFileMonitors.
		 if (isReadOnly()) { // check on server will be made anyhow
			 return null;
		 }

		 if (m_policyName_Field != null && !m_policyName_Field.isDisposed()
		          && !m_isPolicyNameValid) {
			 m_policyName_Field.setBackground(BMUI.color_critical);
			 new ShowMessageBox("Save Indication Policy", "Invalid Policy Name!", 1);
			 return null;
		 }
		 // Check if call type and call interval are set
		 if ((getPolicy().getCallType() == null) || (getPolicy().getCallType().equals(""))) {
			 // No call type means no trigger, so the interval is cleared too; a call type without
			 // an interval gets 1m.
			 getPolicy().setCallType("");
			 getPolicy().setIntervalStr("");
		 }
		 else if (getPolicy().getIntervalStr().isEmpty()) { // if No Interval set set default value
			 getPolicy().setIntervalStr("1m");
		 }
		 // Empty search texts are filled in before the dirty check.
		 validateSearchTextBeforeSave();
		 if (!isDirty()) {
			 if (closeTab && (!m_tab.isDisposed())) {
				 m_tab.dispose();
			 }
			 return getPolicy();
		 }
		 // If the interval was not eligible, convert it to minutes
		 if (!m_isIntervalValid) {
			 if (!getPolicy().getCallType().isEmpty()) {
				 // An invalid interval is parsed again with Interval and stored as whole minutes,
				 // e.g. 90 seconds becomes 1m through integer division.
				 int interval= Interval.parseInterval(getPolicy().getIntervalStr(),
				          60).getIntervalSeconds();
				 getPolicy().setIntervalStr((interval / 60) + "m");
				 if ((!closeTab) && (!m_interval_field.isDisposed())) { // force refresh for the interval field
					 m_interval_field.setText(this.getPolicy().getIntervalStr());
				 }
			 }
		 }
		 if (!checkPolicyVersion(getPolicyType())) {
			 return null;
		 }

		 // active if - set (based on conditions)
		 setActivateIF();

		 checkLogFileMonitors();
		 return getPolicy();
	 }

	 /**
	  * Send request to save the policy at the backend
	  */
	 public void save(boolean closeTab) {

		 // Stores the policy file in the user policies directory and starts a background
		 // ScUpdatePolicy carrying the close flag and the previous version, with this tab and
		 // PolicyManager as post-processors. Read-only tabs and invalid names are refused with a
		 // message box; an unchanged policy is not sent, and the tab is only closed when
		 // requested.
		 if (isReadOnly()) { // check on server will be made anyhow
			 new ShowMessageBox("Insufficient rights", "Not enough permissions to change this Policy!",
			          1);
			 return;
		 }

		 if (m_policyName_Field != null && !m_policyName_Field.isDisposed()
		          && !m_isPolicyNameValid) {
			 new ShowMessageBox("Save Indication Policy", "Invalid Policy Name!", 1);
			 m_policyName_Field.setBackground(BMUI.color_critical);
			 return;
		 }
		 // Check if call type and call interval are set
		 if ((getPolicy().getCallType() == null) || (getPolicy().getCallType().equals(""))) {
			 getPolicy().setCallType("");
			 getPolicy().setIntervalStr("");
		 }
		 else if (getPolicy().getIntervalStr().isEmpty()) { // if No Interval set set default value
			 getPolicy().setIntervalStr("1m");
		 }
		 validateSearchTextBeforeSave();
		 if (isDirty()) {
			 // If the interval was not eligible, convert it to minutes
			 if (!m_isIntervalValid) {
				 if (!getPolicy().getCallType().isEmpty()) {
					 int interval= Interval
					          .parseInterval(getPolicy().getIntervalStr(), 60)
					          .getIntervalSeconds();
					 getPolicy().setIntervalStr((interval / 60) + "m");
					 if ((!closeTab) && (!m_interval_field.isDisposed())) {
						 // force refresh for the interval field
						 m_interval_field.setText(this.getPolicy().getIntervalStr());
					 }
				 }
			 }
			 if (checkPolicyVersion(getPolicyType())) {
				 String fileName= getPolicy().getName() + BMUI.file_extension_msg;
				 // Version read before storing and handed to the update command as OLDVERSION.
				 String oldPolicyVersion= getPolicy().getVersion();

				 // active if - set (based on conditions)
				 setActivateIF();

				 // save in user directory
				 PolicyFactory pf= new PolicyFactory();
				 pf.storePolicy(Repository.getUserPoliciesDirectory(), getPolicy());

				 // Add Sc to Update the server regarding this policy on a background process
				 String filePath= Repository.getUserPoliciesDirectory() + fileName;
				 ScUpdatePolicy sc= new ScUpdatePolicy(Repository.getInstance(), getPolicy().getName(),
				          getPolicyType(), filePath, m_treePath);
				 sc.setData("CLOSE", closeTab);
				 sc.setData("OLDVERSION", oldPolicyVersion);
				 sc.addCmdPostProcess(this);
				 sc.addCmdPostProcess(PolicyManager.getInstance()); // that is used when an unsubmitted policy is
				 // saved

				 sc.start();
			 }
		 }
		 else if (closeTab && (!m_tab.isDisposed())) {
			 m_tab.dispose();
		 }
	 }
	 
	 /**
	  * Each condition without a text filter, null or empty, gets <*>, so every saved condition
	  * carries a search text.
	  */
	 public void validateSearchTextBeforeSave(){
		 List<MsgCondition> condList= getPolicy().getConditions().getConditionList();
			for (int i= 0; i < condList.size(); i++) {
				MsgCondition cond= condList.get(i);
				if (cond.getTextFilter() == null || cond.getTextFilter().isEmpty()) {
					cond.setTextFilter("<*>");
				}
			}	
	}
	 /**
	  * Normalizes monprog before a batch save: plain logfile monitors are padded or cut to exactly
	  * six entries, e.g. 4 entries get two empty ones and 8 keep the first six; transaction
	  * monitors go through cleanTransactionMonprog.
	  */
	 private void checkLogFileMonitors() {
		 if (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_MONITOR)) { // always six elements are allowed
			 String[] monprog= this.getMonprogValues();
			 if (monprog.length != 6) {
				 // always stored as a six elements array (even with empty values)
				 String[] monprogNew= new String[6];
				 for (int i= 0; i < monprogNew.length; i++) {
					 try {
						 monprogNew[i]= monprog[i];
					 } catch (Exception e) {
						 monprogNew[i]= "";
					 }
				 }
				 setPolicyMonProg(monprogNew);
			 }
		 }
		 else if ((m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR))
		          || (m_callTypeInCombo.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE))) {
			 cleanTransactionMonprog(); // just for safety case
		 }

	 }

	 /**
	  * Removes empty monitor rows from a transaction monitor's monprog, laid out as fixElems
	  * header entries (name, path, plus the split pattern for multi-line) followed by groups of
	  * four per monitor. Other types are left alone.
	  */
	 public void cleanTransactionMonprog() {
		 String[] monprog= this.getMonprogValues();
		 int monprogLength= monprog.length;
		 int fixElems= 0;
		 String monName= "";
		 if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR)) {
			 fixElems= 2;
			 monName= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_NAME;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE)) {
			 fixElems= 3;
			 monName= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MPATH)) {
			 fixElems= 2;
			 monName= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_NAME_MPATH;
		 }
		 else if (m_callTypeInCombo.equals(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE_MPATH)) {
			 fixElems= 3;
			 monName= MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULTILINE_NAME_MPATH;
		 }
		 else {
			 return;
		 }

		 // max is the header plus one full group, e.g. 2 + 4 = 6 for a single-line transaction
		 // monitor.
		 int max= fixElems + 4;

		 if (monprogLength == fixElems) {
			 // the monprog is OK
			 return;
		 }
		 else if (monprogLength >= fixElems) {
			 // A partial group is dropped only if every entry after the header is blank, e.g.
			 // [name, path, empty, empty] becomes [default name, path].
			 if (monprogLength < max) {
				 int emptyCount= 0;
				 for (int i= fixElems; i < monprogLength; i++) {
					 if (monprog[i].trim().isEmpty()) {
						 emptyCount++;
					 }
				 }
				 if ((monprogLength - fixElems) == emptyCount) {
					 // only empty values - so fix monprog
					 String[] monprogNew= new String[fixElems];
					 monprogNew[0]= monName;

					 try {
						 monprogNew[1]= monprog[1];
					 } catch (Exception e) {
						 monprogNew[1]= "";
					 }
					 // special case deals with multi-line transaction monitor
					 if (monprogNew.length > 2) {
						 try {
							 monprogNew[2]= monprog[2];
						 } catch (Exception e) {
							 monprogNew[2]= "";
						 }
					 }
					 setPolicyMonProg(monprogNew);
					 refreshMonprogTable();
				 }
			 }
			 else { // monprogLength == max or even greater - remove the empty groups of four entries
				 // Whole groups: each pass removes the first all-blank group, e.g. [name, path]
				 // followed by four blanks loses entries 2 to 5 and becomes [name, path]; the loop
				 // ends when detectEmptyLine finds none.
				 int startIndex= -1;
				 String[] monprogNew= (String[]) null;
				 while ((startIndex= detectEmptyLine(monprog, fixElems)) > -1) {
					 // Math.min keeps a trailing partial group from shrinking the array by more
					 // than the entries it really has.
					 monprogNew= new String[monprog.length - Math.min(4, monprog.length - startIndex)];
					 int index= 0;
					 for (int i= 0; i < monprog.length; i++) {
						 if ((i >= startIndex) && (i < startIndex + 4)) {
							 continue;
						 }
						 try {
							 monprogNew[index]= monprog[i];
						 } catch (Exception e) {
							 // do nothing
						 }
						 index++;
					 }
					 monprog= monprogNew;
				 }
				 setPolicyMonProg(monprog);
				 refreshMonprogTable();
			 }
		 }
		 else { // even if monprog calls are empty, we need at the beginning monName & path
			 // Too short for the header: rebuilt with the default name and any existing path.
			 String[] monprogNew= new String[fixElems];
			 monprogNew[0]= monName;
			 try {
				 monprogNew[1]= monprog[1];
			 } catch (Exception e) {
				 monprogNew[1]= "";
			 }

			 // special case deals with multi-line transaction monitor
			 if (monprogNew.length > 2) {
				 try {
					 monprogNew[2]= monprog[2];
				 } catch (Exception e) {
					 monprogNew[2]= "";
				 }
			 }
			 setPolicyMonProg(monprogNew);
			 refreshMonprogTable();
		 }
	 }

	 /**
	  * Scans groups of four from fixElems and returns the start of the first group whose present
	  * entries are all blank, or -1. The loop header leaves i unchanged and the inner loop
	  * advances it by up to four, so each pass reads the next group. Example: length 8, fixElems
	  * 2, entries 2 to 5 filled, 6 and 7 blank gives 6.
	  */
	 public int detectEmptyLine(String[] monprog, int fixElems) {
		 String value= null;
		 for (int i= fixElems; i < monprog.length; i--, i++) {
			 int countEmpty= 0;
			 int countElements= 0;
			 int startIndex= i;
			 for (int ii= 0; ii < 4; ii++) {
				 try {
					 value= monprog[i];
					 if (value.trim().isEmpty()) {
						 countEmpty++;
					 }
					 countElements++;
					 i++;
				 } catch (Exception e) {
					 break;
				 }
			 }
			 if (countElements == countEmpty) {
				 return startIndex;
			 }
		 }
		 return -1;
	 }

	 /**
	  * Register changes to the model
	  */
	 @Override
	 public void modifyText(ModifyEvent e) {
		 // Central text handler: the widget's data names the edited property, the trimmed text
		 // goes into the policy, and the tab becomes dirty only when the value changed and the
		 // build phase is over. StyledText edits for the split pattern and the activate-if pattern
		 // mark the tab dirty every time. Read-only tabs ignore edits.
		 if (isReadOnly()) {
			 return;
		 }

		 String fieldName= "";
		 String oldValue= "";
		 Object obj= e.getSource();

		 if (obj instanceof Text) {
			 Text field= (Text) obj;
			 fieldName= (String) field.getData();
			 String value= field.getText().trim();
			 if (fieldName.equals(POLICYNAME)) {
				 oldValue= getPolicy().getName();

				 // The tab title follows the name as typed, and the name is validated on every
				 // change.
				 m_tab.setText(value); // set the visible text
				 getPolicy().setName(value);

				 NameValidatorPolicyName validation= new NameValidatorPolicyName();
				 String validatorError= validation.isValid(m_policyName_Field.getText().trim());

				 m_isPolicyNameValid= (validatorError == null);

				 if (m_isPolicyNameValid) { // valid field - set background
					 m_policyName_Field.setBackground(BMUI.defaultBackground);
				 }
				 else if (value.equals(this.getPolicyNameUnsubmitted())) { // valid because not modified yet
					 m_isPolicyNameValid= true;
					 m_policyName_Field.setBackground(BMUI.defaultBackground);
				 }
				 else {
					 m_policyName_Field.setBackground(BMUI.color_critical);
				 }
				 m_policyName_Field.setToolTipText(validatorError);

				 // adjust nameUnsubmitted when name changes, because another new tab can be
				 // created
				 PolicyManager.getInstance().updateUnsubmitted(this.m_pNameUnsubmitted_orig, value,
				          getPolicyType());

			 }
			 else if (fieldName.equals(DESCRIPTION)) {
				 oldValue= getPolicy().getDescription();
				 getPolicy().setDescription(value);
			 }
			 // Silence Time
			 else if (fieldName.equals(SILENCE_TIME)) {
				 value= value.trim();
				 // The old value is shown in minutes, e.g. 300 seconds gives 5m; input without m,
				 // h or d is read as minutes, so 10 becomes 10m. A negative result or a
				 // ConfigException restores the old text, which fires this handler again through
				 // the modify event.
				 oldValue= (getPolicy().getSuppressTime() / 60) + "m";
				 String silenceInterval= value;
				 silenceInterval= silenceInterval.toLowerCase();
				 if ((silenceInterval.indexOf('m') == -1) && (silenceInterval.indexOf('h') == -1)
				          && (silenceInterval.indexOf('d') == -1)) {
					 silenceInterval= silenceInterval + "m";
				 }
				 try {
					 int parsed= Interval.parseInterval(silenceInterval, 0)
					          .getIntervalSeconds();
					 if (parsed >= 0) {
						 getPolicy().setSuppressTime(parsed);
					 }
					 else {
						 field.setText(oldValue);
					 }
				 } catch (ConfigException e1) {
					 field.setText(oldValue);
				 }
			 }
			 // Silence Count
			 else if (fieldName.equals(SILENCE_COUNT)) {
				 value= value.trim();
				 // Non-numeric input restores the old count; an empty field is set to 0, and that
				 // setText fires this handler again and stores 0.
				 oldValue= getPolicy().getSuppressCount() + "";
				 try { // check for a number format
					 getPolicy().setSuppressCount(Integer.valueOf(value));
				 } catch (Throwable e1) {
					 if (value.isEmpty()) { // set Default Value as zero (0)
						 field.setText("0");
					 }
					 else {
						 field.setText(oldValue);
					 }
				 }
			 }
			 else if (fieldName.equals(MonitorPolicyTab.INTERVAL)) {
				 value= value.trim();
				 oldValue= this.getPolicy().getIntervalStr();
				 // Stored raw here; checkInterval, run through setDirty and validateMonprogValues,
				 // normalizes it.
				 this.getPolicy().setIntervalStr(value);
			 }
			 else if (fieldName.equals(MONITOR_PATH)) {
				 oldValue= getMonitorPath();
				 setMonitorPath(value);
			 }
			 else if (fieldName.equals(MonitorPolicyTab.MONPROG_CALL)) {
				 oldValue= this.getPolicy().getMonprog();
				 this.getPolicy().setMonprog(value);
				 // The search-path hint follows the # prefix of the call.
				 updateSearchPathLabel();
			 }
			 else if (fieldName.equals(MonitorPolicyTab.MONPROG_JAVA_Name)) {
				 oldValue= getMonitorName();
				 setMonitorName(value);
			 }
			 else if (fieldName.equals(MonitorPolicyTab.MONPROG_JAVA_CALL)) {
				 oldValue= getJAVACall();
				 setJAVACall(value);
			 }
			 else if (fieldName.equals("ENABLED_IF_VAR")) {
				 oldValue= getPolicy().getEnabledIfVariable();
				 if (value.length() > 0) { // a variable name is given - check the pattern
					 this.m_gui.enableField(m_activateIFPattern_Field, true);
					 validatePattern(m_activateIFPattern_Field);
				 }
				 else {
					 this.m_gui.enableField(m_activateIFPattern_Field, false);
				 }
				 setActivateIF();

			 }
			 else if (fieldName.equals(APPLICATION)) {
				 oldValue= getPolicy().getSetApplication();
				 this.getPolicy().setSetApplication(value);
				 // Conditions that leave these values empty show the policy-level value, so
				 // whichever subtab is showing is refreshed.
				 String sel= (String) m_condFolder.getSelection().getData();
				 if (sel.equals(DETAILS)) {
					 m_conditionDetails.refreshFields();
				 }
				 else if (sel.equals(OVERVIEW)) {
					 reloadOverviewTable();
				 }
			 }

			 else if (fieldName.equals(MSG_GROUP)) {
				 oldValue= getPolicy().getSetGroup();
				 this.getPolicy().setSetGroup(value);
				 String sel= (String) m_condFolder.getSelection().getData();
				 if (sel.equals(DETAILS)) {
					 m_conditionDetails.refreshFields();
				 }
				 else if (sel.equals(OVERVIEW)) {
					 reloadOverviewTable();
				 }
			 }

			 // check, if really must dirty!
			 if (((oldValue == null) || (!oldValue.equals(value))) && (!m_init)) {

				 this.setDirty(true);
			 }

		 }

		 else if (obj instanceof StyledText) {
			 StyledText styledText= (StyledText) obj;
			 fieldName= (String) styledText.getData();
			 String value= styledText.getText().trim();
			 if (fieldName.equals(SPLIT_RECRORDS)) {
				 // An invalid split pattern is not stored, yet the tab still turns dirty and
				 // validation colours the field.
				 if (validatePattern(m_splitRecords)) {
					 setSplitRecordsPattern(value);
				 }
			 }
			 else if (fieldName.equals("ENABLED_IF_PATTERN")) {
				 try {
					 styledText.setBackground(BMUI.defaultBackground);
					 validatePattern(styledText);
					 setActivateIF();
				 } catch (Throwable e1) {
					 styledText.setBackground(BMUI.color_critical);
				 }

			 }

			 this.setDirty(true);
		 }

	 }

	 /**
	  * Validate the new value for Policy Name
	  * @param newName
	  */
	 public void validatePolicyName(String newName) {
		 // force validation for whole error message
		 NameValidatorPolicyName validation= new NameValidatorPolicyName();
		 // Same name check as in modifyText, for callers outside the edit flow; it then marks the
		 // tab dirty, which runs validation again.
		 String validatorError= validation.isValid(m_policyName_Field.getText().trim());

		 m_isPolicyNameValid= (validatorError == null);

		 if (m_isPolicyNameValid) { // valid field - set background
			 m_policyName_Field.setBackground(BMUI.defaultBackground);
		 }
		 else if (newName.equals(this.getPolicyNameUnsubmitted())) { // valid because not modified yet
			 m_isPolicyNameValid= true;
			 m_policyName_Field.setBackground(BMUI.defaultBackground);
		 }
		 else {
			 m_policyName_Field.setBackground(BMUI.color_critical);
		 }

		 m_policyName_Field.setToolTipText(validatorError);
		 setDirty(true);
	 }

	 /**
	  * Accepts a positive plain number as minutes (5 becomes 5m), a value Interval.checkInterval
	  * accepts with argument 60, or a sec: value it accepts with argument 0. An empty interval
	  * with no call type is valid. A valid value is written to the policy in this form; otherwise
	  * the field turns light red and the policy keeps its old interval.
	  */
	 public void checkInterval(Text field) {
		 String interval= field.getText().trim();

		 boolean isValid= false;
		 if ((this.getPolicy().getCallType() == null || this.getPolicy().getCallType().equals(""))
		          && (interval.equals(""))) {
			 field.setBackground(BMUI.defaultBackground);
			 m_isIntervalValid= true;
			 return;
		 }

		 try {
			 // 0 and negative numbers fall through to the Interval checks.
			 int i= Integer.parseInt(interval);
			 if (i > 0) { // success, was a (minutes) number
				 interval= interval + "m";
				 isValid= true;
			 }
		 } catch (NumberFormatException e) { /* proceed */
		 }

		 try {
			 if ((!isValid) && (Interval.checkInterval(interval, 60)
			          || ((Interval.checkInterval(interval, 0)
			          && interval.toLowerCase().startsWith("sec:"))))) {
				 isValid= true; // success, was a (timed) number (with leading m) or second in "sec:"
				 // format
			 }
		 } catch (Throwable e) { /* proceed */
		 }
		 m_isIntervalValid= isValid;
		 if (isValid) {
			 this.getPolicy().setIntervalStr(interval);
			 field.setBackground(BMUI.defaultBackground);
		 }
		 else {
			 field.setBackground(BMUI.color_light_red);
		 }
	 }

	 /************************ ************************/
	 /****************** EVENT HANDLER *****************/
	 /*******************************************/

	 @Override
	 public void widgetDefaultSelected(SelectionEvent e) {
		 // do nothing
	 }

	 /**
	  * Event Handler for all interactions with other objects (buttons, tabitems, combos....)
	  */
	 @Override
	 public void widgetSelected(SelectionEvent e) {
		 // Dispatches selections by widget type and data: buttons by their data key, the
		 // monitor-type combo, and the condition subtab folder. After any button the condition
		 // buttons' enablement is recomputed.
		 Object obj= e.getSource();

		 if (obj instanceof Button) { // Button
			 Button b= (Button) obj;
			 String name= (String) b.getData();

			 // more options
			 if (name.equals(BUTTON_SAVE)) {
				 save(false);
			 }
			 else if (name.equalsIgnoreCase(BUTTON_UNDO)) {
				 // Clears the dirty flag, then reopens the tab by name and tree path on the
				 // current subtab.
				 setDirty(false); // just undo
				 // reopen the tab
				 PolicyView.reOpenTab(this.getText(), this.getText(), getPolicyType(), (String) this
				          .getData(TREE_PATH), m_selectedCondTab);
			 }
			 else if (name.equals(BUTTON_EDIT_LOGFILEMONITOR)) {
				 EditLogfileMonitorAction editAction= new EditLogfileMonitorAction(isReadOnly());
				 editAction.run();
			 }
			 else if (name.equals(BUTTON_ADD_LOGFILE_TRANSACTION_MONITOR)) {
				 AddLogfileMonitorAction addAction= new AddLogfileMonitorAction(isReadOnly());
				 addAction.run();
			 }
			 else if (name.equals(BUTTON_DELETE_LOGFILE_TRANSACTION_MONITOR)) {
				 DeleteLogfileMonitorAction deleteAction= new DeleteLogfileMonitorAction(isReadOnly());
				 deleteAction.run();
			 }

			 else if (name.equals(BUTTON_UP)) {
				 this.setDirty(true);
				 // Each move button marks the tab dirty before running, even if the action turns
				 // out to be disabled.
				 MoveConditionAction moveUpAction= new MoveConditionAction(FilterPolicyTab.MOVE_UP,
				          m_conditionList, isReadOnly());
				 moveUpAction.run();

			 }
			 else if (name.equalsIgnoreCase(BUTTON_DOWN)) {
				 this.setDirty(true);
				 MoveConditionAction moveDownAction= new MoveConditionAction(FilterPolicyTab.MOVE_DOWN,
				          m_conditionList, isReadOnly());
				 moveDownAction.run();

			 }
			 else if (name.equals(BUTTON_TOP)) {
				 this.setDirty(true);
				 MoveConditionAction moveToTopAction= new MoveConditionAction(FilterPolicyTab.MOVE_TOP,
				          m_conditionList, isReadOnly());
				 moveToTopAction.run();

			 }
			 else if (name.equalsIgnoreCase(BUTTON_BOTTOM)) {
				 this.setDirty(true);
				 MoveConditionAction moveToBottomAction= new MoveConditionAction(FilterPolicyTab.MOVE_BOTTOM,
				          m_conditionList, isReadOnly());
				 moveToBottomAction.run();

			 }
			 else if (name.equals(BUTTON_ADD)) {
				 setDirty(true);
				 AddConditionAction addConditionAction= new AddConditionAction(isReadOnly());
				 addConditionAction.run();
			 }
			 else if (name.equals(BUTTON_COPY)) {
				 setDirty(true);
				 DuplicateConditionAction dupConditionAction= new DuplicateConditionAction(isReadOnly());
				 dupConditionAction.run();
			 }
			 else if (name.equals(BUTTON_DELETE)) {
				 setDirty(true);
				 DeleteConditionAction delAction= new DeleteConditionAction(isReadOnly());
				 delAction.run();
			 }
			 else if (name.equals("POLICY_VERSIONS_ACTION")) {
				 // Compares the editor's state with a chosen version: the current policy is
				 // written to a temporary file beside the user copy, the selected version is
				 // fetched from the repository (the newest one has no version suffix), and both
				 // are opened side by side in PolicyCompareTab.
				 final String dir= Repository.getUserPoliciesDirectory();
				 String file= dir + getPolicy().getName() + BMUI.file_extension_msg;

				 File tmpPolicy= new File(file + BMUI.file_extension_tmp);
				 PolicyFactory pf= new PolicyFactory();
				 pf.storePolicy(getPolicy(), tmpPolicy);

				 // Create a temporary File from the select Version
				 String version= m_policyVersion_FieldDD.getItem(m_policyVersion_FieldDD
				          .getSelectionIndex());

				 // set extension
				 String ext= null;
				 if (version.equals(NEWER_VERSION_AVAILABLE)) { // the newest from the same local file
					 ext= getPolicyType() + BMUI.file_extension_xml;
				 }
				 else {
					 ext= getPolicyType() + BMUI.file_extension_xml + "." + version;
				 }

				 File fileP= Repository.getInstance().fetchFile(getPolicy().getName(), ext);
				 if (fileP == null) {
					 new ShowMessageBox("Fetching file Error",
					          "Failed getting policy version from the server: " + getPolicy().getName(),
					          1);
					 return;
				 }

				 // The fetched file is parsed and rewritten with PolicyFactory, so both files come
				 // from the same storePolicy; on failure the fetched file is kept as it is.
				 try {
					 MsgPolicy verP= pf.initMsgPolicy(fileP);
					 pf.storePolicy(verP, fileP);
				 } catch (Throwable ce) {
					 // do nothing
				 }

				 PolicyCompareTab compare= new PolicyCompareTab(this.getPolicy(), this.m_policyFolder.getShell(),
				          tmpPolicy, fileP, getPolicy().getName(), getPolicy().getVersion(), version, isReadOnly());

				 try { // compare the selected version with the current one
					 compare.open();
				 } catch (RuntimeException re) {
					 // do nothing
				 }

			 }
			 else if (name.equals(BUTTON_SCHEDULER)) {
				 // Deactivation times change only when the dialog ends with OK.
				 PolicySchedulerDialog dialog= new PolicySchedulerDialog(Display.getCurrent()
				          .getActiveShell(), getPolicy(), isReadOnly());
				 dialog.setBlockOnOpen(true);
				 dialog.open();
				 if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
					 this.setDirty(true);
					 this.getPolicy().setDeactivationTimes(dialog.m_deactivation_str);
				 }
			 }
			 else if (name.equals(BUTTON_OPEN_MONITOR_CALL)) {
				 // Both types edit the call in a larger dialog; setText fires modifyText, which
				 // stores the result in the policy.
				 if (m_callTypeInCombo.equals(MonprogTableProvider.JAVA)) {
					 ShowMultilineDialog dialog= new ShowMultilineDialog(Display.getCurrent().getActiveShell(),
					          "  Monitor Call", null, m_call_Field.getText(), BMUI.text_save, BMUI.text_cancel);
					 int value= dialog.open();
					 if (value == IDialogConstants.OK_ID) {
						 m_call_Field.setText(dialog.getResult());
					 }
				 }
				 else if (m_callTypeInCombo.equals(MonprogTableProvider.NAGIN) || m_callTypeInCombo.equals("")) {
					 ShowMultilineDialog dialog= new ShowMultilineDialog(Display.getCurrent().getActiveShell(),
					          "  Monitor Call", null, m_call_Field.getText(), BMUI.text_save, BMUI.text_cancel);
					 int value= dialog.open();
					 if (value == IDialogConstants.OK_ID) {
						 m_call_Field.setText(dialog.getResult());
					 }
				 }
			 }
			 m_conditionList.checkButtonStatus();
		 }

		 else if (obj instanceof CCombo) {
			 CCombo combo= (CCombo) obj;
			 String name= (String) combo.getData();

			 // The type shown is remembered; logfile types are stored as call type JAVA with the
			 // type's default monitor name as entry 0, others directly. A policy without a call
			 // type first gets an empty one and interval 5m. Choosing the empty type after
			 // construction also clears the interval.
			 if (name.equals(MonitorPolicyTab.CALLTYPE)) { // is modify listener too;
				 String text= combo.getText();
				 if (getPolicy().getCallType() == null) {
					 getPolicy().setCallType("");
					 this.m_interval_field.setText("5m");
				 }
				 if (!text.equals(m_callTypeInCombo)) {
					 m_callTypeInCombo= text;
					 if ((text.endsWith(MonprogTableProvider.LOGFILE_MONITOR))
					          || (text.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR))
					          || (text.endsWith(MonprogTableProvider.LOGFILE_TRANSACTION_MONITOR_MULITLINE))) {
						 getPolicy().setCallType(MonprogTableProvider.JAVA);
						 String monName= getNewMonitorName();
						 setMonitorName(monName);
					 }

					 else {
						 getPolicy().setCallType(text);
					 }
					 // The rebuild runs before setDirty, so the validation it triggers reads the
					 // new fields.
					 refreshMonprogSection();
					 if (!m_init) {
						 this.setDirty(true);
						 if (getPolicy().getCallType().isEmpty()) {
							 m_interval_field.setText("");
						 }
					 }
				 }
			 }
		 }

		 else if (obj instanceof CTabFolder) {
			 CTabFolder folder= (CTabFolder) obj;
			 CTabItem cTabItem= folder.getSelection();
			 // Details refreshes its fields to pick up overview edits and takes over the
			 // overview's dirty state; Overview resets that state and reloads. Both resize the
			 // scroll area, since the subtabs differ in height.
			 String name= (String) cTabItem.getData();

			 if (name.equals(DETAILS)) {
				 this.m_selectedCondTab= DETAILS; // set selected Table

				 m_conditionDetails.refreshFields(); // reflect changes from the Condition Overview table
				 if (m_condManager.isDirty()) {
					 setDirty(true);
				 }
				 resizeScrollable();
			 }
			 else if (name.equals(OVERVIEW)) {
				 this.m_selectedCondTab= OVERVIEW; // set selected Table
				 m_condManager.setDirty(false);
				 reloadOverviewTable();
				 resizeScrollable();
			 }
		 }
	 }

	 /****************** EVENT HANDLER: for cancel ****************************/

	 @Override
	 public void widgetDisposed(DisposeEvent e) {
		 // On closing the tab item, a dirty tab is saved with closing, the tab is dropped from the
		 // view's list, and a never-saved new policy loses its tree entry and unsubmitted record.
		 // Expanded tree nodes are collected before the refresh and expanded again afterwards.
		 // Control and tab are disposed last, ignoring failures.
		 Object obj= e.getSource();
		 if (obj instanceof CTabItem) { // tab Item
			 CTabItem tab= (CTabItem) obj;
			 String name= (String) tab.getData("POLICY_NAME");
			 Boolean isDirty= (Boolean) (tab.getData(DIRTY_STATUS));
			 // save the changes when the tab is closed
			 if (isDirty) {
				 save(true);
			 }
			 m_pView.getTabList().remove(name);
			 // when this tab was canceled (and not saved with a name) then remove reference from the
			 // pview tree
			 if (isNew()) { // remove tree entry
				 try {
					 String path= (String) tab.getData(AbstractPolicyTab.TREE_PATH);
					 // tree element
					 GroupTreeObject root= (GroupTreeObject) m_treeViewer.getInput();
					 GroupTreeObject parent= root.searchPath(path, BMUI.type_folder);
					 // remove group tree element
					 if (parent != null) {
						 GroupTreeObjectLast removedEl= (GroupTreeObjectLast) parent.getChild(name, getPolicyType());
						 if (removedEl != null) {
							 parent.removeElement(removedEl);
						 }
					 }
					 // remove session list
					 PolicyManager.getInstance().removeUnsubmitted(this.m_pNameUnsubmitted_orig, getPolicyType());

					 Object[] expanded= m_treeViewer.getExpandedElements();
					 m_treeViewer.refresh();
					 for (int index= 0; index < expanded.length; index++) {
						 m_treeViewer.setExpandedState(expanded[index], true);
					 }
				 } catch (Throwable ne) {
					 // do nothing here - anyways this entry should be dropped
				 }
			 }
			 try {
				 getControl().dispose();
			 } catch (Throwable ce) {
				 // possible null pointer exception, if was open/closed before
			 }
			 try {
				 this.dispose();
			 } catch (Throwable ce) {
				 // possible null pointer exception, if was open/closed before
			 }
		 }
	 }

	 /*************************************************************************/
	 /***************** CELL EDITOR ********************************************/
	 /**********************************************************************/
	 public void addListenersToTable() {
		 // A left click on the overview table toggles checkbox columns; the row is looked up at x
		 // = 5, so only the click's height decides the row.
		 m_overviewTable.addMouseListener(new MouseListener() {

			 @Override
			 public void mouseDown(MouseEvent e) {

				 if (m_cursor == null || m_condManager == null) {
					 return;
				 }
				 if (e.button == 1) {
					 TableItem item= m_overviewTable.getItem(new Point(5, e.y));
					 if (item == null) {
						 return;
					 }
					 int column= m_cursor.getColumn();
					 if (m_condManager.hasCheckbox(getPolicyType(), column)) {
						 m_condManager.changeTableCheckboxSelection(m_cursor, column, item);
					 }
				 }
			 }

			 @Override
			 public void mouseUp(MouseEvent e) {
			 }

			 @Override
			 public void mouseDoubleClick(MouseEvent e) {
			 }

		 });

	 }

	 /**
	  * Cursor handling for the overview: a left click toggles checkboxes, moving the cursor opens
	  * a cell editor except on column 0 and checkbox columns, Tab and Shift+Tab move between
	  * cells, Enter toggles, arrows move rows on non-editor columns, and Ctrl+C and Ctrl+V work
	  * only in the Text column.
	  */
	 public void addListenersToCursor() {
		 m_cursor.addMouseListener(new MouseListener() {

			 @Override
			 public void mouseDoubleClick(MouseEvent e) {
			 }

			 @Override
			 public void mouseDown(MouseEvent e) {
				 if (e.button == 1) {// left MouseClick
					 if (m_cursor == null || m_condManager == null) return;
					 int column= m_cursor.getColumn();
					 TableItem item= m_cursor.getRow();
					 if (item == null) {
						 return;
					 }
					 if (m_condManager.hasCheckbox(getPolicyType(), column)) {
						 m_condManager.changeTableCheckboxSelection(m_cursor, column, item);
					 }
				 }
			 }

			 @Override
			 public void mouseUp(MouseEvent e) {
			 }

		 });

		 m_cursor.addSelectionListener(new SelectionListener() {

			 @Override
			 public void widgetDefaultSelected(SelectionEvent e) {
			 }

			 @Override
			 public void widgetSelected(SelectionEvent e) {
				 if (m_cursor == null || m_condManager == null) {
					 return;
				 }
				 int column= m_cursor.getColumn();
				 TableItem cRow= m_cursor.getRow();
				 int tRowIndex= m_overviewTable.getSelectionIndex();
				 TableItem tRow= m_overviewTable.getItem(tRowIndex);

				 if (tRow == null) {
					 return;
				 }

				 // Column 0 and checkbox columns are not edited; the cursor is kept on the table's
				 // selected row instead.
				 if (((column == 0) || (m_condManager.hasCheckbox(getPolicyType(), column)))) {
					 if (!cRow.equals(tRow)) {
						 m_cursor.setSelection(tRow, column);
					 }

				 }
				 else {
					 m_overviewTable.setSelection(new TableItem[] { cRow });
					 // Selecting the row first keeps table and cursor on the same condition before
					 // the editor opens.
					 m_condManager.makeCellEditable(m_cursor, m_editor, cRow, tRowIndex, column);
				 }
			 }
		 });

		 m_cursor.addTraverseListener(new TraverseListener() {

			 @Override
			 public void keyTraversed(TraverseEvent e) {
				 if (m_cursor == null || m_condManager == null) {
					 return;
				 }
				 TableItem row= m_cursor.getRow();
				 int currColumn= m_cursor.getColumn();
				 if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					 boolean moved= m_condManager.moveToNextCell(m_cursor, m_editor, currColumn);
					 if (moved) {
						 e.doit= false;
					 }
				 }
				 else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					 boolean moved= m_condManager.moveToPreviousCell(m_cursor, m_editor, currColumn);
					 if (moved) {
						 e.doit= false;
					 }
				 }
				 else if (e.character == SWT.CR) {
					 if (m_condManager.hasCheckbox(getPolicyType(), currColumn)) {
						 m_condManager.changeTableCheckboxSelection(m_cursor, currColumn, row);
					 }
				 }
				 else if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
					 if ((currColumn == 0) || (m_condManager.hasCheckbox(getPolicyType(), currColumn))) {
						 int nextRowIndex= -1;
						 if (e.keyCode == SWT.ARROW_DOWN) {
							 nextRowIndex= m_condManager.getNextRow();
						 }
						 else if (e.keyCode == SWT.ARROW_UP) {
							 nextRowIndex= m_condManager.getPreviousRow();
						 }
						 if (nextRowIndex != -1) {
							 m_condManager.moveToCell(m_cursor, nextRowIndex, currColumn);
							 e.doit= false;
						 }
					 }
				 }
			 }
		 });
		 // Ctrl-C and Ctrl-V: Copy & Paste on Condition Text
		 m_cursor.addKeyListener(new KeyListener() {
			 @Override
			 public void keyPressed(KeyEvent e) {
			 }

			 @Override
			 public void keyReleased(KeyEvent e) {
				 if (m_cursor == null) {
					 return;
				 }
				 int colIndex= m_cursor.getColumn();
				 TableItem row= m_cursor.getRow();
				 // Copy and paste apply only to the Text column, index 20, with exactly Ctrl held.
				 if ((colIndex == COL_INDEX_TEXT) && (e.stateMask == SWT.CTRL)) {
					 if (e.keyCode == 'c') {
						 DNDCopyTextAction copyAction= new DNDCopyTextAction(row.getText(colIndex),
						          isReadOnly());
						 copyAction.run();
					 }
					 else if (e.keyCode == 'v') {
						 row.setText("");
						 DNDPasteTextAction pasteAction= new DNDPasteTextAction(row, colIndex, isReadOnly());
						 pasteAction.run();
					 }
				 }
			 }
		 });

	 }

	 /**
	  * Commit logic for a combo cell editor: the value reaches the condition through
	  * updateCondition, and only a confirmed change updates the cell and both dirty flags. Focus
	  * loss commits and disposes; Tab and Shift+Tab commit and move; Enter and Down go to the next
	  * row, Up to the previous one, reopening an editor there.
	  */
	 public void addListenersToCellCombo() {
		 m_tableCellCombo.addFocusListener(new FocusAdapter() {
			 @Override
			 public void focusLost(FocusEvent e) {

				 if (m_tableCellCombo == null || m_tableCellCombo.isDisposed() || m_cursor == null || m_condManager == null) {
					 return;
				 }
				 int column= m_cursor.getColumn();
				 TableItem row= m_cursor.getRow();
				 MsgCondition condition= (MsgCondition) row.getData();
				 boolean modified= m_condManager.updateCondition(condition, column, m_tableCellCombo.getText(),
				          m_tableCellCombo, row);
				 if (modified) {
					 row.setText(column, m_tableCellCombo.getText());
					 m_condManager.setDirty(true);
					 setDirty(true);
				 }
				 m_tableCellCombo.dispose();
			 }
		 });

		 m_tableCellCombo.addTraverseListener(new TraverseListener() {
			 @Override
			 public void keyTraversed(TraverseEvent e) {
				 if (m_tableCellCombo == null || m_tableCellCombo.isDisposed() || m_cursor == null || m_condManager == null) {
					 return;
				 }
				 int column= m_cursor.getColumn();
				 TableItem row= m_cursor.getRow();
				 MsgCondition condition= (MsgCondition) row.getData();
				 String newValue= m_tableCellCombo.getText();
				 if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					 boolean modified= m_condManager.updateCondition(condition, column, newValue, m_tableCellCombo,
					          row);
					 if (modified) {
						 row.setText(column, m_tableCellCombo.getText());
						 m_condManager.setDirty(true);
						 setDirty(true);
					 }
					 m_tableCellCombo.dispose();
					 boolean moved= m_condManager.moveToNextCell(m_cursor, m_editor, column);
					 if (moved) {
						 e.doit= false;
					 }
					 m_tableCellCombo.dispose();
				 }
				 else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					 boolean modified= m_condManager.updateCondition(condition, column, newValue, m_tableCellCombo,
					          row);
					 if (modified) {
						 row.setText(column, m_tableCellCombo.getText());
						 m_condManager.setDirty(true);
						 setDirty(true);
					 }
					 m_tableCellCombo.dispose();
					 boolean moved= m_condManager.moveToPreviousCell(m_cursor, m_editor, column);
					 if (moved) {
						 e.doit= false;
					 }
					 m_tableCellCombo.dispose();
				 }
				 else if ((e.character == SWT.CR) || (e.keyCode == SWT.ARROW_DOWN)
				          || (e.keyCode == SWT.ARROW_UP)) {
					 int nextRowIndex= -1;
					 if ((e.keyCode == SWT.ARROW_DOWN) || (e.character == SWT.CR)) {
						 nextRowIndex= m_condManager.getNextRow();
					 }
					 else if (e.keyCode == SWT.ARROW_UP) {
						 nextRowIndex= m_condManager.getPreviousRow();
					 }
					 if (nextRowIndex != -1) {
						 boolean modified= m_condManager.updateCondition(condition, column, newValue,
						          m_tableCellCombo, row);
						 if (modified) {
							 row.setText(column, m_tableCellCombo.getText());
							 m_condManager.setDirty(true);
							 setDirty(true);
						 }
						 m_tableCellCombo.dispose();
						 TableItem nextRow= m_condManager.moveToCell(m_cursor, nextRowIndex, column);
						 m_condManager.makeCellEditable(m_cursor, m_editor, nextRow, nextRowIndex, column);
					 }
				 }
			 }
		 });
	 }

	 /**
	  * Listeners for a text cell editor. Each change updates the condition at once; focus loss and
	  * leaving the cell only redraw it. For Set Application and Set Group an empty condition value
	  * shows the policy's value in dark grey, and a set value shows in black.
	  */
	 public void addListenersToCellText() {
		 m_tableCellText.addFocusListener(new FocusAdapter() {
			 @Override
			 public void focusGained(FocusEvent e) {
			 }

			 @Override
			 public void focusLost(FocusEvent e) {

				 if (m_tableCellText == null || m_tableCellText.isDisposed() || m_cursor == null || m_condManager == null) {
					 return;
				 }
				 int currColumn= m_cursor.getColumn();
				 if ((currColumn == 0) || (m_condManager.hasCheckbox(getPolicyType(), currColumn))) {
					 return; //do nothing because this is not cell editor
				 }

				 TableItem row= m_cursor.getRow();
				 MsgCondition condition= (MsgCondition) row.getData();
				 String newValue= m_tableCellText.getText().trim();
				 // The decision uses the condition's value, already updated by the modify
				 // listener, rather than newValue.
				 if (currColumn == COL_INDEX_SET_APPLICATION) {

					 m_registerMouseClick.remove(currColumn + "_" + condition.getConditionId());

					 if ((condition.getSetApplication() == null) || (condition.getSetApplication().equals(""))) {
						 condition.setSetApplication("");
						 row.setText(currColumn, getPolicy().getSetApplication());
						 row.setForeground(currColumn, BMUI.color_darkGrey2);
					 }
					 else {
						 row.setText(currColumn, newValue);
						 row.setForeground(currColumn, BMUI.color_black);
					 }
				 }
				 else if (currColumn == COL_INDEX_SET_GROUP) {
					 m_registerMouseClick.remove(currColumn + "_" + condition.getConditionId());

					 if ((condition.getSetGroup() == null) || (condition.getSetGroup().equals(""))) {
						 condition.setSetGroup("");
						 row.setText(currColumn, getPolicy().getSetGroup());
						 row.setForeground(currColumn, BMUI.color_darkGrey2);
					 }
					 else {
						 row.setText(currColumn, newValue);
						 row.setForeground(currColumn, BMUI.color_black);
					 }
				 }
				 else { // Text Field
					 row.setText(currColumn, newValue);
					 row.setForeground(currColumn, BMUI.color_black);
				 }
				 m_tableCellText.dispose();
			 }
		 });

		 m_tableCellText.addMouseListener(new MouseListener() {

			 @Override
			 public void mouseUp(MouseEvent e) {
				 if (m_cursor == null || m_tableCellText == null || m_tableCellText.isDisposed()) {
					 return;
				 }
				 int column= m_cursor.getColumn();
				 // For an inherited, empty Set Application or Set Group value the text is selected
				 // only on the first mouse-up per cell, recorded in m_registerMouseClick, so later
				 // clicks do not select it again; other columns select all every time.
				 if (column == COL_INDEX_SET_APPLICATION) {
					 TableItem row= m_cursor.getRow();
					 MsgCondition condition= (MsgCondition) row.getData();
					 if ((condition.getSetApplication() == null) || (condition.getSetApplication().equals(""))) {
						 condition.setSetApplication("");
						 String id= column + "_" + condition.getConditionId();
						 if (!m_registerMouseClick.contains(id)) {
							 m_registerMouseClick.add(id);
							 m_tableCellText.selectAll();
						 }
					 }

				 }
				 else if (column == COL_INDEX_SET_GROUP) {
					 TableItem row= m_cursor.getRow();
					 MsgCondition condition= (MsgCondition) row.getData();
					 if ((condition.getSetGroup() == null) || (condition.getSetGroup().equals(""))) {
						 condition.setSetGroup("");
						 String id= column + "_" + condition.getConditionId();
						 if (!m_registerMouseClick.contains(id)) {
							 m_registerMouseClick.add(id);
							 m_tableCellText.selectAll();
						 }
					 }
				 }
				 else {
					 m_tableCellText.selectAll();
				 }
			 }

			 @Override
			 public void mouseDown(MouseEvent e) {
			 }

			 @Override
			 public void mouseDoubleClick(MouseEvent e) {
			 }

		 });

		 m_tableCellText.addModifyListener(new ModifyListener() {
			 @Override
			 public void modifyText(ModifyEvent e) {
				 if (m_tableCellText == null || m_tableCellText.isDisposed() || m_cursor == null || m_condManager == null) {
					 return;
				 }

				 int column= m_cursor.getColumn();
				 if ((column == 0) || (m_condManager.hasCheckbox(BMUI.type_mon, column))) {
					 return; //do nothing because this is not cell editor
				 }

				 TableItem row= m_cursor.getRow();
				 MsgCondition condition= (MsgCondition) row.getData();
				 String newValue= m_tableCellText.getText().trim();
				 boolean modified= m_condManager.updateCondition(condition, column, newValue, m_tableCellText,
				          row);
				 if (modified) {
					 // A changed inherited column switches from the grey default to black.
					 if ((column == COL_INDEX_SET_APPLICATION) || (column == COL_INDEX_SET_GROUP)) {
						 m_tableCellText.setForeground(BMUI.color_black);
					 }
					 m_condManager.setDirty(true);
					 setDirty(true);
				 }
			 }
		 });
		 m_tableCellText.addTraverseListener(new TraverseListener() {
			 @Override
			 public void keyTraversed(TraverseEvent e) {
				 if (m_cursor == null || m_condManager == null) {
					 return;
				 }
				 int currColumn= m_cursor.getColumn();
				 if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					 // The cell is finished before the cursor moves, so its text reflects the
					 // edit.
					 leaveCell();
					 boolean moved= m_condManager.moveToNextCell(m_cursor, m_editor, currColumn);
					 if (moved) {
						 e.doit= false;
					 }
				 }
				 else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					 leaveCell();
					 boolean moved= m_condManager.moveToPreviousCell(m_cursor, m_editor, currColumn);
					 if (moved) {
						 e.doit= false;
					 }
				 }
				 else if ((e.character == SWT.CR) || (e.keyCode == SWT.ARROW_DOWN)
				          || (e.keyCode == SWT.ARROW_UP)) {
					 int nextRowIndex= -1;
					 if ((e.keyCode == SWT.ARROW_DOWN) || (e.character == SWT.CR)) {
						 nextRowIndex= m_condManager.getNextRow();
					 }
					 else if (e.keyCode == SWT.ARROW_UP) {
						 nextRowIndex= m_condManager.getPreviousRow();
					 }
					 if (nextRowIndex != -1) {
						 leaveCell();
						 TableItem nextRow= m_condManager.moveToCell(m_cursor, nextRowIndex, currColumn);
						 m_condManager.makeCellEditable(m_cursor, m_editor, nextRow, nextRowIndex,
						          currColumn);

					 }
				 }
			 }
		 });
	 }

	 /**
	  * Ends a text cell edit with the same redraw rules as the focus-loss listener, then disposes
	  * the editor. Column 0, checkbox columns and a missing or disposed editor are skipped.
	  */
	 public void leaveCell() {
		 if (m_cursor == null || m_condManager == null) {
			 return;
		 }
		 int column= m_cursor.getColumn();
		 if ((column == 0) || (m_condManager.hasCheckbox(BMUI.type_mon, column))) {
			 return; //do nothing because this is not cell editor
		 }

		 if (m_tableCellText == null || m_tableCellText.isDisposed()) {
			 return;
		 }
		 TableItem row= m_cursor.getRow();
		 MsgCondition condition= (MsgCondition) row.getData();
		 String newValue= m_tableCellText.getText().trim();
		 if (column == COL_INDEX_SET_APPLICATION) {

			 m_registerMouseClick.remove(column + "_" + condition.getConditionId());

			 if ((condition.getSetApplication() == null) || (condition.getSetApplication().equals(""))) {
				 condition.setSetApplication("");
				 row.setText(column, getPolicy().getSetApplication());
				 row.setForeground(column, BMUI.color_darkGrey2);
			 }
			 else {
				 row.setText(column, newValue);
				 row.setForeground(column, BMUI.color_black);
			 }
		 }
		 else if (column == COL_INDEX_SET_GROUP) {
			 m_registerMouseClick.remove(column + "_" + condition.getConditionId());

			 if ((condition.getSetGroup() == null) || (condition.getSetGroup().equals(""))) {
				 condition.setSetGroup("");
				 row.setText(column, getPolicy().getSetGroup());
				 row.setForeground(column, BMUI.color_darkGrey2);
			 }
			 else {
				 row.setText(column, newValue);
				 row.setForeground(column, BMUI.color_black);
			 }
		 }
		 else { // Text Field
			 row.setText(column, newValue);
		 }
		 m_tableCellText.dispose();

	 }

	 /**
	  * Finds the column under an x position by summing widths, e.g. widths 20, 150, 28 put x = 100
	  * in column 1 (20 to 170). Both bounds are inclusive, so x = 20 maps to column 0; the result
	  * is -1 past the last column.
	  */
	 public int getColumnIndex(Table t, int position) {
		 int colIndex= -1;
		 int start= 0;
		 int end= 0;

		 Map<Integer, Integer> m= new LinkedHashMap<Integer, Integer>();

		 TableColumn[] colList= t.getColumns();
		 for (int index= 0; index < t.getColumnCount(); index++) {
			 m.put(index, colList[index].getWidth());
		 }

		 for (int index= 0; index < m.size(); index++) {
			 if (index > 0) {
				 start= start + Integer.valueOf(m.get(index - 1).toString()).intValue();
			 }
			 end= start + Integer.valueOf(m.get(index).toString()).intValue();
			 if ((position >= start) && (position <= end)) {
				 colIndex= index;
				 break;
			 }
		 }
		 return colIndex;
	 }

	 /**
	  * Sets the new instance of Combo or Text
	  * @param newEditableTableCell
	  */
	 public void setEditableCell(Object newEditableTableCell) {
		 // Anything that is not a CCombo is cast to Text, so only these two editor types may be
		 // passed.
		 if (newEditableTableCell instanceof CCombo) {
			 this.m_tableCellCombo= (CCombo) newEditableTableCell;
		 }
		 else {
			 this.m_tableCellText= (Text) newEditableTableCell;
		 }
	 }

	 /**
	  * Read-only tabs ignore dirty changes; every other change reruns validateMonprogValues so
	  * Save follows validity, with exceptions ignored.
	  */
	 @Override
	 public void setDirty(boolean b) {
		 if (isReadOnly()) {
			 return;
		 }
		 super.setDirty(b);
		 // check for disabling Save Button if the interval is not valid
		 try {
			 validateMonprogValues();
		 } catch (Exception e) {
			 // do nothing
		 }
	 }

	 /**
	  * Update the scrollable region 
	  * Is needed because scrollable is used to enable scrollbars for sub entities
	  */
	 public void resizeScrollable() {
		 // Needed after subtab switches or section changes, because m_sc scrolls only up to the
		 // minimum size set here.
		 m_sc.setMinSize(m_parentComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	 }

}
