/*
 * Builds and drives the "User Filters" tab of the server filter view, where forwarding policies
 * tied to user roles are listed, edited, saved, undone and deleted. The left table lists the user
 * policies from the shared policy manager. The right pane shows one policy's first condition
 * (times, metric types, user roles, severities) and its linked attribute filters, and a graph
 * below draws policy relations from the manager's cube. Widget edits are written straight into
 * m_currentPolicy and mark the tab dirty, while m_origPolicyName keeps the stored name used to
 * look the policy up, save it or delete it. refreshUserFilterTab is the central resync point: it
 * reloads policies, picks which policy to show and refills the details, keeping unsaved edits
 * alive across the reload.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.NotificationSaveDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.graph.GraphUtils;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.utils.BGridLayout;
import com.britevio.boom.gui.utils.FilterComposite_ServerFilterUserTab;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.UserRoleTableFilter;
import com.britevio.boom.gui.views.actions.DeleteServerFilterAction;
import com.britevio.boom.gui.views.actions.EditAttributeFilterAction;
import com.britevio.boom.gui.views.actions.LinkAttributeFilterAction;
import com.britevio.boom.gui.views.actions.SelectUsersAction;
import com.britevio.boom.gui.views.actions.UnlinkAttributeFilterAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.space.GCube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

public class ServerFilterUsersTab extends CTabItem implements SelectionListener, ModifyListener, ISelectionProvider {
	// constructor variables
	public ServerFilterView m_sfv = null;
	/**
	 * Set by the constructor to the most recently created tab and handed to the link and unlink
	 * attribute filter actions; it stays null until a tab has been built.
	 */
	private static ServerFilterUsersTab m_instance = null;
	private CTabFolder m_folder = null;
	public CTabFolder m_parent = null;

	// other variables
	private boolean m_isDirty = false;
	/**
	 * True only between creating a policy in NewUserPolicyAction and its save or discard.
	 * setDirty(false) always clears it, and while it is set the name field stays editable and Undo
	 * stays disabled.
	 */
	private boolean m_isNew = false;
	/**
	 * Cleared by activatePolicySection(false) when there are no user policies; NewUserPolicyAction
	 * re-enables the section before adding a policy.
	 */
	private boolean m_isPolSectionEnabled = true;
	private FPolicyManager m_fPolicyManager = null;
	/**
	 * Holds at most one filter, the user-group filter set by filterByUserRole; updateTable applies
	 * only its first element.
	 */
	private ArrayList<UserRoleTableFilter> m_userRoleFilters = new ArrayList<UserRoleTableFilter>();
	/**
	 * The policy shown in the details. Edits change this object directly, so it can differ from
	 * the stored policy until it is saved or reloaded.
	 */
	private ForwardPolicy m_currentPolicy = null;
	/**
	 * Name under which m_currentPolicy is stored, used as the lookup key after the name field has
	 * changed policyName. Save passes it along with the policy, and delete restores it onto the
	 * policy first.
	 */
	private String m_origPolicyName = null;
	/**
	 * Result of the last name check in modifyText or undoChanges; both the Save button and
	 * SaveFPolicyAction refuse to save while it is false.
	 */
	private boolean m_isValidPolName = true;
	private GUIDisplayElements m_gui = null;
	// widgets
	private CTabItem m_tabPolDetails = null;
	private ServerFilterTableProvider m_userFilter_tblProvider = null;
	private Table m_userFilter_tbl = null;
	private TableViewer m_userFilter_tv = null;
	private List m_attrFilterList = null;
	private List m_userRoleList = null;
	private Text m_polName_field = null;
	private Text m_desc_field = null;
	private Text m_activate_field = null;
	private Text m_deactivate_field = null;
	private Text m_polCounter_label = null;
	private Composite m_counter_comp = null;
	private Button m_addLink_attrFilter_btn = null;
	public Button m_unlink_attrFilter_btn = null;
	private Button m_active_chk = null;
	private Button m_unknown_chk = null;
	private Button m_normal_chk = null;
	private Button m_warn_chk = null;
	private Button m_minor_chk = null;
	private Button m_major_chk = null;
	private Button m_critical_chk = null;
	private Button m_typeA_chk = null;
	private Button m_typeK_chk = null;
	private Button m_reloadView_btn = null;
	private Button m_save_btn = null;
	private Button m_undo_btn = null;
	private Button m_del_btn = null;
	private Button m_selectUser_button = null;

	// data types
	public final static String NAME = "NAME";
	public final static String DESCRIPTION = "DESCRIPTION";
	public final static String ACTIVE = "ACTIVE";
	public final static String ACTIVATION_TIME = "ACTIVATION_TIME";
	public final static String DEACTIVATION_TIME = "DEACTIVATION_TIME";
	public final static String TYPE_A = "TYPE_A";
	public final static String TYPE_K = "TYPE_K";
	public final static String USER_ROLE_LIST = "USER_ROLE_LIST";
	public final static String SELECT_USER_BUTTON = "SELECT_USER_BUTTON";
	
	/**
	 * Used as the condition type of policies created here and as the context passed to the delete,
	 * link and unlink actions of this tab.
	 */
	public final static String USERS = "USERS";

	// data types for widgets
	public final static String USER_FILTER_TAB = "USER_FILTER_TAB";
	public final static String SAVE_BUTTON = "SAVE_BUTTON";
	public final static String UNDO_BUTTON = "UNDO_BUTTON";
	public final static String DELETE_BUTTON = "DELETE_BUTTON";
	public final static String NEW_BUTTON = "NEW_BUTTON";
	/**
	 * Category passed to m_sfv.isDuplicate when checking whether a name clashes with another
	 * policy.
	 */
	public final static String FP = "FP";
	public final static String USER_FILTER_TABLE = "USER_FILTER_TABLE";

	
	//GCube and graph
	private GCube m_gcube = null;
	/**
	 * Zest graph drawn from m_gcube; refreshGraph clears both and rebuilds them from a fresh cube.
	 */
	private Graph m_graph = null;
	

	// ############################################################################################
	// Constructor and main creation
	// ############################################################################################

	public ServerFilterUsersTab(CTabFolder parent, ServerFilterView sfView) {
		// Index 3 inserts this tab at that position in the parent folder, and the data tag
		// identifies it among the folder's items.
		super(parent, SWT.NONE, 3);
		setText("User Filters");
		setImage(BMUI.IMAGE_FWD);
		setData(USER_FILTER_TAB);
		// Stored before any widget exists; the attribute filter menu and buttons read m_instance
		// later, when they build their actions.
		m_instance = this;
		m_parent = parent;
		m_folder = parent;
		m_sfv = sfView;
		// Shared manager from which user policies, lookups by name, saving and the relation cube
		// are taken.
		m_fPolicyManager = FPolicyManager.getInstance();
		m_gui = new GUIDisplayElements();
		createMainArea();
	}

	public static ServerFilterUsersTab getInstance() {
		return m_instance;
	}

	/**
	 * Builds the tab content from top to bottom: reload button, user-group filter, a sash with the
	 * policy table and the details pane, and the relation map. The save, undo and delete bar goes
	 * outside the scrolled area. The outer composite then becomes the tab's control.
	 */
	public void createMainArea() {
		Composite compInFolder = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compInFolder.setLayout(gl);
		compInFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Only the filter, table, details and map scroll; the button bar is added to compInFolder
		// below, so it stays visible.
		ScrolledComposite sc = new ScrolledComposite(compInFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setAlwaysShowScrollBars(false);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 20;
		sc.setLayout(gl);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite compMain = new Composite(sc, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compMain.setLayout(gl);
		compMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		m_reloadView_btn = m_gui.addButton(compMain, ServerFilterView.RELOAD_VIEW_BUTTON, "Reload  ", true, 60, 0, 10,
				this);
		((GridData) m_reloadView_btn.getLayoutData()).horizontalIndent = 5;
		m_reloadView_btn.setImage(BMUI.IMAGE_REFRESH);
		createTopFilterSection(compMain);
		SashForm sash = new SashForm(compMain, SWT.HORIZONTAL);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		sash.setLayout(gl);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// The table must be created first because SashForm orders its panes by creation.
		// setWeights below then gives this pane 1 of 4 parts and the details 3.
		createUserFilterTable(sash);
		createUserFilterDetails(sash);

		createMapSection(compMain);
		createButtonSection(compInFolder);

		// sash proportions
		sash.setWeights(new int[] { 1, 3 });
		sc.setContent(compMain);
		// The minimum size is computed only after every child exists, so the scrollbars appear as
		// soon as the tab is smaller than the full content.
		sc.setMinSize(compMain.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		setControl(compInFolder);
	}

	// ############################################################################################
	// Create special GUI elements
	// ############################################################################################

	public void createTopFilterSection(Composite parent) {
		Group filterGroup = new Group(parent, SWT.NONE);
		filterGroup.setText(" Filter on UserGroup ");
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		filterGroup.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.minimumWidth = 120;
		filterGroup.setLayoutData(gd);
		FilterComposite_ServerFilterUserTab filterComp = new FilterComposite_ServerFilterUserTab(filterGroup, this);
		filterComp.setCompositeLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
	}

	/**
	 * Creates the single-selection policy table with a status column and a name column, its
	 * context menu, and the "Total" counter beneath it.
	 */
	public void createUserFilterTable(Composite sash) {
		Composite comp = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite table_comp = new Composite(comp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		table_comp.setLayout(gl);
		table_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_userFilter_tbl = new Table(table_comp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
				| SWT.FULL_SELECTION | SWT.VIRTUAL);
		m_userFilter_tbl.setData(USER_FILTER_TABLE);
		m_userFilter_tbl.setHeaderVisible(true);
		m_userFilter_tbl.setLinesVisible(true);
		m_userFilter_tbl.setLayout(gl);
		m_userFilter_tbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Row clicks reach widgetSelected, which switches the displayed policy through
		// changeFPolicySelection.
		m_userFilter_tbl.addSelectionListener(this);
		m_userFilter_tv = new TableViewer(m_userFilter_tbl);
		m_userFilter_tblProvider = new ServerFilterTableProvider(m_userFilter_tv, ServerFilterTableProvider.USER_POLICIES);

		// new table columns
		TableViewerColumn tv_col0 = new TableViewerColumn(m_userFilter_tv, SWT.NONE);
		tv_col0.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col0 = tv_col0.getColumn();
		col0.setText(ServerFilterTableProvider.COL_STATUS);
		col0.setWidth(25);

		TableViewerColumn tv_col1 = new TableViewerColumn(m_userFilter_tv, SWT.NONE);
		tv_col1.setLabelProvider(m_userFilter_tblProvider.labelProvider);
		TableColumn col1 = tv_col1.getColumn();
		col1.setText(ServerFilterTableProvider.COL_NAME);
		col1.setWidth(130);

		// This column layout replaces the grid layout on table_comp. The status column keeps a
		// fixed 25 px with weight 0, while the name column takes all remaining width and is never
		// narrower than 130 px.
		TableColumnLayout tableLayout = new TableColumnLayout();
		table_comp.setLayout(tableLayout);
		tableLayout.setColumnData(col0, new ColumnWeightData(0, col0.getWidth()));
		tableLayout.setColumnData(col1, new ColumnWeightData(100, col1.getWidth()));
		m_userFilter_tv.setContentProvider(m_userFilter_tblProvider);

		// context menu for table
		createCM_userFilterTable(m_userFilter_tv);

		// policy count
		m_counter_comp = new Composite(comp, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_counter_comp.setLayout(gl);
		m_counter_comp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// Starts with the provider's count at build time; updateCounter rewrites it whenever the
		// policy list is reloaded.
		m_polCounter_label = m_gui.addTextReadOnlyNoBorder(m_counter_comp, "Total: ",
				"" + m_userFilter_tblProvider.getNumOfFwdPolicies(), 1, 1, 0, 0, null);
		m_polCounter_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	/**
	 * Attaches a popup menu to the policy table that is rebuilt on every opening with one delete
	 * action for the selected policies. It needs ServerFilterView to exist, because it registers
	 * with that view's site.
	 */
	public void createCM_userFilterTable(TableViewer tv) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(tv.getControl());
		tv.getControl().setMenu(menu);
		IWorkbenchPartSite site = ServerFilterView.getInstance().getSite();
		site.registerContextMenu(menuMgr, tv);
		// Switched on after registration, so the menu empties itself on each opening and the
		// listener below refills it with an action bound to the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// get selected user filter policies
					java.util.List<ForwardPolicy> selItems = new ArrayList<ForwardPolicy>();
					StructuredSelection ssel = (StructuredSelection) m_userFilter_tv.getSelection();
					if (!ssel.isEmpty()) {
						// Keeps only ForwardPolicy elements. With an empty selection, the delete
						// action receives an empty list.
						for (Iterator<Object> it = ssel.iterator(); it.hasNext();) {
							Object o = it.next();
							if (o != null && o instanceof ForwardPolicy) {
								selItems.add((ForwardPolicy) o);
							}
						}
					}
					manager.add(new DeleteServerFilterAction(m_userFilter_tv, selItems, USERS));
				} catch (RuntimeException r) {
				}
			}
		});
	}

	/**
	 * Builds the right pane: one tab titled with the policy name, holding the Details group (name,
	 * description, active flag, times, metric types, user roles, severities) and the Attribute
	 * Filters group with its Add and Remove buttons.
	 */
	public void createUserFilterDetails(SashForm sash) {

		Composite rightFrame = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		rightFrame.setLayout(gl);

		CTabFolder m_uFilterFolder = new CTabFolder(rightFrame, SWT.V_SCROLL | SWT.H_SCROLL);
		m_uFilterFolder.setSimple(true);
		m_uFilterFolder.setBorderVisible(false);
		m_uFilterFolder.setBackground(BMUI.color_unknown);
		m_uFilterFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Its text and image are set later by updateUserFilterDetails and setDirty; setDirty
		// prefixes "* " while edits are unsaved.
		m_tabPolDetails = new CTabItem(m_uFilterFolder, SWT.NONE);
		m_tabPolDetails.setText("");

		// content
		Composite compInFolder = new Composite(m_uFilterFolder, SWT.NONE);
		compInFolder.setLayout(new GridLayout(2, false));
		compInFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// add details
		Group comp_details = new Group(compInFolder, SWT.NONE);
		comp_details.setText("Details");
		comp_details.setLayout(new GridLayout(2, false));
		comp_details.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// composite left 1, 1 line
		m_polName_field = m_gui.addInputFieldSingle(comp_details, NAME, "Name: ", "", 1, 1, 1, 0, 40, this);
		((GridData) m_polName_field.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_polName_field.getLayoutData()).grabExcessHorizontalSpace = true;
		// m_isNew is still false during construction, so the name field starts read-only;
		// updateUserFilterDetails and NewUserPolicyAction reopen it for a new policy.
		if (!m_isNew) {
			m_gui.setEditable(m_polName_field, false);
			m_gui.enableField(m_polName_field, false);
			m_polName_field.getMenu().setEnabled(false);
		}

		// composite left 2, 1 line
		m_desc_field = m_gui.addInputFieldMultiLine(comp_details, DESCRIPTION, "Description: ", "", 1, 1, 80, 40, 1, 0,
				this);
		((GridData) m_desc_field.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_desc_field.getLayoutData()).grabExcessHorizontalSpace = true;

		// composite left 3, 1 lines
		m_active_chk = m_gui.addCheckbox(comp_details, ACTIVE, "active", false, 2, 1, 0, this);

		// composite left 4
		m_gui.addTextField(comp_details, null, "Activated: ", 1, 1, 0, 1, null);
		Composite comp_activated = new Composite(comp_details, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp_activated.setLayout(gl);
		comp_activated.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		m_activate_field = m_gui.addInputFieldSingle(comp_activated, ACTIVATION_TIME, null, "", 1, 1, 1, 0, 35, this);
		// Five characters is exactly the length of the hh:mm form that modifyText checks with
		// validTimeFormat; the deactivation field uses the same limit.
		m_activate_field.setTextLimit(5);
		((GridData) m_activate_field.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
		((GridData) m_activate_field.getLayoutData()).grabExcessHorizontalSpace = true;
		Label l = m_gui.addTextField(comp_activated, null, "(hh:mm)", 1, 1, 0, 1, null);
		((GridData) l.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_typeA_chk = m_gui.addCheckbox(comp_activated, TYPE_A, "Availability Metric", false, 1, 1, 0, this);
		((GridData) m_typeA_chk.getLayoutData()).horizontalIndent = 20;

		// composite left 5
		m_gui.addTextField(comp_details, null, "Deactivated: ", 1, 1, 0, 1, null);
		Composite comp_deactivated = new Composite(comp_details, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		comp_deactivated.setLayout(gl);
		comp_deactivated.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		m_deactivate_field = m_gui.addInputFieldSingle(comp_deactivated, DEACTIVATION_TIME, null, "", 1, 1, 10, 0, 35, this);
		m_deactivate_field.setTextLimit(5);
		((GridData) m_deactivate_field.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
		((GridData) m_deactivate_field.getLayoutData()).grabExcessHorizontalSpace = true;
		l = m_gui.addTextField(comp_deactivated, null, "(hh:mm)", 1, 1, 0, 1, null);
		((GridData) l.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_typeK_chk = m_gui.addCheckbox(comp_deactivated, TYPE_K, "KPI Metric", false, 1, 1, 0, this);
		((GridData) m_typeK_chk.getLayoutData()).horizontalIndent = 20;

		// composite left 6
		Composite comp_type_left = new Composite(comp_details, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		comp_type_left.setLayout(gl);
		comp_type_left.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		l = m_gui.addTextField(comp_type_left, null, "UserRoles: ", 1, 1, 3, 1, null);
		((GridData) l.getLayoutData()).verticalAlignment = SWT.TOP;

		// composite right 6
		Composite comp_type_right = new Composite(comp_details, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		comp_type_right.setLayout(gl);
		comp_type_right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

		// user roles
		m_userRoleList = new List(comp_type_right, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		m_userRoleList.setData(USER_ROLE_LIST);
		// The role list is for display only; roles change through the Select button, which opens
		// SelectUsersAction with the current entries.
		m_userRoleList.setEnabled(false);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2);
		gd.widthHint = 170;
		m_userRoleList.setLayoutData(gd);
		m_selectUser_button = m_gui.addButton(comp_type_right, SELECT_USER_BUTTON, "Select", true, this);
		m_selectUser_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		// add severity group, 8 lines
		Group severityComp2 = new Group(comp_details, SWT.NONE);
		severityComp2.setText("Severities");
		gl = new GridLayout(3, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 10;
		severityComp2.setLayout(gl);
		severityComp2.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 2, 1));
		// The tags SELECT_UNKNOWN to SELECT_CRITICAL stand for severity digits 0 to 5, both when
		// widgetSelected builds the severity string and when updateUserFilterDetails reads it.
		m_unknown_chk = m_gui.addCheckbox(severityComp2, "SELECT_UNKNOWN", "unknown", false, 1, 1, 0, BMUI.IMAGE_UNKNOWN,
				this);
		m_normal_chk = m_gui.addCheckbox(severityComp2, "SELECT_NORMAL", "normal", false, 1, 1, 0, BMUI.IMAGE_NORMAL, this);
		m_warn_chk = m_gui.addCheckbox(severityComp2, "SELECT_WARNING", "warning", false, 1, 1, 0, BMUI.IMAGE_WARNING, this);
		m_minor_chk = m_gui.addCheckbox(severityComp2, "SELECT_MINOR", "minor", false, 1, 1, 0, BMUI.IMAGE_MINOR, this);
		m_major_chk = m_gui.addCheckbox(severityComp2, "SELECT_MAJOR", "major", false, 1, 1, 0, BMUI.IMAGE_MAJOR, this);
		m_critical_chk = m_gui
				.addCheckbox(severityComp2, "SELECT_CRITICAL", "critical", false, 1, 1, 0, BMUI.IMAGE_CRITICAL, this);

		// create attribute filter option composite
		Group attrFilter_grp = new Group(compInFolder, SWT.NONE);
		attrFilter_grp.setText("Attribute Filters");
		attrFilter_grp.setLayout(new GridLayout(2, false));
		attrFilter_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		m_attrFilterList = new List(attrFilter_grp, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		// widgetSelected matches this tag to tell this list apart from the role list.
		m_attrFilterList.setData("ATTR_FILTER_LIST");
		gd = new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 2);
		gd.widthHint = 200;
		m_attrFilterList.setLayoutData(gd);

		// add context menus
		ListViewer listViewer = new ListViewer(m_attrFilterList);
		createCM_attrFilterList(listViewer);

		// add listener
		m_attrFilterList.addSelectionListener(this);
		// Key releases re-check the Remove button the same way a click does in widgetSelected: it
		// is enabled only while at least one entry is selected.
		m_attrFilterList.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event event) {
				String[] selection = m_attrFilterList.getSelection();
				if (selection.length > 0) {
					m_gui.enableField(m_unlink_attrFilter_btn, true);
				} else {
					m_gui.enableField(m_unlink_attrFilter_btn, false);
				}
			}
		});
		m_attrFilterList.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
				if (e.getSource() instanceof List) {
					String[] selection = m_attrFilterList.getSelection();
					if (selection.length == 0)
						return;
					// Entries have the form "(number) NAME", as built in updateAttrFilterList, and
					// the view resolves the first selected entry back to its filter. The editor
					// opens only if a filter with the same number is still in the view's attribute
					// filter table.
					ForwardFilter ff = ServerFilterView.getAttrFilter(selection[0]);
					TableItem[] items = m_sfv.m_attrFilter_tv.getTable().getItems();
					for (int i = 0; i < items.length; i++) {
						ForwardFilter f = (ForwardFilter) items[i].getData();
						if (ff.getNumber().equals(f.getNumber())) {
							Action edit = new EditAttributeFilterAction(m_sfv, ff, null);
							edit.run();
							return;
						}
					}
				}
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}
		});

		// add buttons to add and remove
		m_addLink_attrFilter_btn = m_gui.addButton(attrFilter_grp, "ADDLINK_ATTR_FILTER_BTN", "Add", true, this);
		m_addLink_attrFilter_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// Remove starts disabled and is enabled only while the list has a selection.
		m_unlink_attrFilter_btn = m_gui.addButton(attrFilter_grp, "UNLINK_ATTR_FILTER_BTN", " Remove ", false, this);
		m_unlink_attrFilter_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		m_tabPolDetails.setControl(compInFolder);
		m_uFilterFolder.setSelection(m_tabPolDetails);
	}


	/**
	 * Gives the attribute filter list a popup with Link and Unlink actions. The popup is rebuilt
	 * on each opening, so Unlink receives the list's current selection. Runtime errors while
	 * building it are swallowed, and the menu then shows whatever had been added.
	 */
	public void createCM_attrFilterList(ListViewer listViewer) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(listViewer.getControl());
		listViewer.getControl().setMenu(menu);
		IWorkbenchPartSite site = ServerFilterView.getInstance().getSite();
		site.registerContextMenu(menuMgr, listViewer);
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new LinkAttributeFilterAction(m_instance, USERS));
					manager.add(new UnlinkAttributeFilterAction(m_instance, m_attrFilterList.getSelection(), USERS));
				} catch (RuntimeException r) {
				}
			}
		});
	}

	/**
	 * Adds the Map tab under the sash and builds the graph from the manager's current cube. Node
	 * selection is routed to widgetSelected for highlighting.
	 */
	public void createMapSection(Composite parent) {
		CTabFolder folder = new CTabFolder(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		folder.setSimple(false);
		folder.setBorderVisible(false);
		folder.setBackground(BMUI.color_unknown);

		CTabItem tab = new CTabItem(folder, SWT.NONE);
		tab.setText("Map");

		// setup tab composite
		Composite comp = new Composite(folder, SWT.BORDER);
		comp.setLayout(new FillLayout());
		tab.setControl(comp);
		folder.setSelection(tab);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		// The height hint fixes the map's preferred height at 200 px inside the scrolled content.
		folder.setLayoutData(gd);

		// setup graphical policy relations
		m_gcube = m_fPolicyManager.getCube();
		m_graph = new Graph(comp, SWT.NONE);
		GraphUtils.initGraphOrig(m_graph, m_gcube);
		LayoutAlgorithm layout = new BGridLayout(m_graph, 1);
		m_graph.setLayoutAlgorithm(layout, true);
		m_graph.setConnectionStyle(2);
		m_graph.addSelectionListener(this);
		m_graph.setPreferredSize(400, 200);

		addContentMenu();
	}

	/**
	 * configures the ContextMenu for the Reference graph
	 */
	public void addContentMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_graph);
		m_graph.setMenu(menu);
		// Registers this tab, not the graph, as the selection provider, so menu contributions see
		// graph items through getSelection. The ISelectionProvider listener methods are empty, so
		// they receive no change events.
		m_sfv.getSite().registerContextMenu(menuMgr, this);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new Action() {
						public String getText() {
							return "Refresh";
						}

						public ImageDescriptor getImageDescriptor() {
							return BMUI.IMAGE_DESCR_REFRESH;
						}

						public void run() {
							refreshGraph();
						}
					});
				} catch (RuntimeException r) {
					// Unlike the other context menus in this tab, errors here are logged rather
					// than silently dropped.
					RTLogger.print(5, "Error creating context menu", r);
				}
			}
		});
	}

	/**
	 * Places a separator and a bar of four equal-width columns holding Save, Undo and Delete under
	 * the scrolled area. Save and Undo start disabled and are switched by
	 * checkUserFilter_btnStatus.
	 */
	public void createButtonSection(Composite parent) {
		Composite compLine = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 10;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		Label line = new Label(compLine, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		Composite compBtn = new Composite(parent, SWT.NONE);
		gl = new GridLayout(4, true);
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginBottom = 5;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 4, 1));
		m_save_btn = m_gui.addButton(compBtn, SAVE_BUTTON, "Save User Filter", false, this);
		m_save_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_undo_btn = m_gui.addButton(compBtn, UNDO_BUTTON, "Undo Changes", false, this);
		m_undo_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		m_del_btn = m_gui.addButton(compBtn, DELETE_BUTTON, " Delete User Filter ", true, this);
		m_del_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
	}

	// ############################################################################################
	// Methods to support filtering GUI elements.
	// ############################################################################################

	public void filterByUserRole(String filterText) {
		// update list of filter
		m_userRoleFilters.clear();
		// Null or empty text leaves the list empty, so updateTable drops all viewer filters and
		// every user policy shows again; otherwise exactly one UserRoleTableFilter is stored.
		if ((filterText == null) || (filterText.length() == 0)) {
			updateTable();
		} else {
			UserRoleTableFilter filter = new UserRoleTableFilter(filterText);
			m_userRoleFilters.add(filter);
			updateTable();
		}
	}

	public void updateTable() {
		if (m_userRoleFilters.size() == 0) {
			m_userFilter_tv.resetFilters();
		} else {
			// only the user role filter is applied
			UserRoleTableFilter filter = m_userRoleFilters.get(0);
			ViewerFilter[] filters = new ViewerFilter[1];
			filters[0] = filter;
			// resetFilters runs first, so the earlier role filter is replaced rather than combined
			// with the new one.
			m_userFilter_tv.resetFilters();
			m_userFilter_tv.setFilters(filters);
		}
	}

	// ############################################################################################
	// Methods to refresh GUI elements.
	// ############################################################################################

	/**
	 * updates the whole tab
	 * 
	 * @param loadPolicies
	 * @param fp
	 * @param updatePolList
	 */
	public void refreshUserFilterTab(boolean loadPolicies, ForwardPolicy fp, boolean updatePolList, Integer selIndex,
			boolean refreshGraph) {
		// check if current Policy is dirty, and create duplicate
		ForwardPolicy unsavedUserFilter = null;
		// The duplicate is taken before any reload, because loadFPolicies and the name lookups
		// below return stored policies and would otherwise discard the edits held in
		// m_currentPolicy.
		if (isDirty() && m_currentPolicy != null) {
			unsavedUserFilter = ForwardPolicy.getDuplicate(m_currentPolicy);
		}

		if (loadPolicies) {
			m_sfv.loadFPolicies();
		}

		// refresh the overview section
		m_sfv.getOverviewTab().refreshTables();

		// get user policies to display, disable the section if there are none
		ArrayList<ForwardPolicy> fPolicies = m_fPolicyManager.getUserPolicies();
		// With no user policies the details are disabled, which also clears the dirty and new
		// flags; m_currentPolicy keeps its old value.
		if (fPolicies == null || fPolicies.size() <= 0) {
			activatePolicySection(false);
		} else {

			// select the correct ForwardPolicy to display
			if (fp != null && fp.isUserPolicyValid() && fPolicies.contains(fp)) {
				m_currentPolicy = m_fPolicyManager.getFPolicyByName(fp.getPolicyName());
				m_origPolicyName = fp.getPolicyName();
			} else {
				// Otherwise the previous policy is fetched again by its stored name. If that
				// returns null, the fallback below takes the table's first element.
				if (m_currentPolicy != null) {
					m_currentPolicy = m_fPolicyManager.getFPolicyByName(m_origPolicyName);
				}
			}

			// update user filter list if flag set
			if (updatePolList)
				updateUserFilterList();

			// check if a policy is to be selected or not
			// select the proper policy
			if (m_currentPolicy != null && selIndex != null) {
				// An explicit row index overrides the choice above by reading the policy from that
				// table row; for example, selIndex 0 shows the first visible row.
				m_currentPolicy = (ForwardPolicy) m_userFilter_tv.getElementAt(selIndex);
				m_origPolicyName = m_currentPolicy.getPolicyName();
			} else if (m_currentPolicy == null) {
				// When nothing has been chosen, the table provider's first element is shown.
				m_currentPolicy = m_userFilter_tblProvider.getFirstElement();
				m_origPolicyName = m_currentPolicy.getPolicyName();
			}
			// A dirty tab shows the duplicate of the unsaved policy instead, so the user's edits
			// survive the reload. The duplicate is null only if m_currentPolicy was null when the
			// refresh began.
			if (isDirty()) {
				m_currentPolicy = unsavedUserFilter;
			}
			setUserFilterSelection(m_currentPolicy);

			updateUserFilterDetails(m_currentPolicy);
			// Dirty is set from whether a duplicate was kept. This settles both the flag and the
			// "* " tab prefix after the fields have been refilled.
			if (unsavedUserFilter != null) {
				setDirty(true);
			} else {
				setDirty(false);
			}
		}

		// The graph is redrawn only on request, because rebuilding the cube and layout is separate
		// from the table and details.
		if (refreshGraph) {
			refreshGraph();
		}
	}

	public void refreshGraph() {
		// The old cube and graph are cleared before a new cube is requested and drawn, so nodes of
		// removed policies vanish; applyLayout then positions the new nodes.
		m_gcube.clear();
		m_graph.clean();
		m_gcube = m_fPolicyManager.getCube();
		GraphUtils.initGraphOrig(m_graph, m_gcube);
		m_graph.applyLayout();
	}

	public String getOriginalPolName() {
		return m_origPolicyName;
	}

	/**
	 * check the attribute filter buttons depending on selected list items
	 */
	public void checkAttrFilter_btnStatus() {
		if (m_attrFilterList.getSelectionCount() > 0) {
			m_gui.enableField(m_unlink_attrFilter_btn, true);
		} else {
			m_gui.enableField(m_unlink_attrFilter_btn, false);
		}
	}

	/**
	 * updates the buttons status depending on the dirty and new state
	 */
	public void checkUserFilter_btnStatus() {
		// Save needs both unsaved edits and a valid name; for example, a dirty policy with
		// m_isValidPolName false leaves Save disabled, while Undo still follows the new flag.
		if (isDirty()) {
			m_gui.enableField(m_save_btn, m_isValidPolName);
			if (isNew()) {
				// you cannot undo an unsaved policy
				m_gui.enableField(m_undo_btn, false);
			} else {
				m_gui.enableField(m_undo_btn, isDirty());
			}
		} else {
			m_gui.enableField(m_save_btn, false);
			m_gui.enableField(m_undo_btn, false);
		}
	}

	/**
	 * updates the list of user filter policies
	 */
	public void updateUserFilterList() {
		// update list of policies and table counter
		m_userFilter_tblProvider.loadFwdPolicies();
		// The provider reloads first, so setInput receives the fresh element array; refresh(true)
		// also updates the labels of existing rows.
		m_userFilter_tv.setInput(m_userFilter_tblProvider.getElements(null));
		m_userFilter_tv.refresh(true);
		// While a new policy is being created, the first table row is selected and made the
		// current policy.
		if (isNew() && m_userFilter_tbl.getItemCount() > 0) {
			m_userFilter_tbl.select(0);
			m_currentPolicy = (ForwardPolicy) m_userFilter_tv.getElementAt(0);
		}
		updateCounter();
	}

	/**
	 * updates the user policy list counter
	 */
	public void updateCounter() {
		// The guard lets the counter be updated after its widget has been disposed without
		// touching it.
		if (m_polCounter_label != null && !m_polCounter_label.isDisposed()) {
			m_polCounter_label.setText(m_userFilter_tblProvider.getNumOfFwdPolicies() + "");
			m_counter_comp.layout(true);
		}
	}

	/**
	 * selects the given forward policy in the GUI list
	 * 
	 * @param fp2Select
	 */
	public void setUserFilterSelection(ForwardPolicy fp2Select) {
		// The viewer selection alone can miss a policy object that is not the table's own, such as
		// the unsaved copy kept by refreshUserFilterTab. The loop therefore also selects the first
		// row whose policy name matches.
		m_userFilter_tv.setSelection(new StructuredSelection(fp2Select));
		for (int i = 0; i < m_userFilter_tbl.getItemCount(); i++) {
			TableItem item = m_userFilter_tbl.getItem(i);
			ForwardPolicy fp_exist = (ForwardPolicy) item.getData();
			if (fp_exist != null && fp_exist.policyName.equals(fp2Select.getPolicyName())) {
				m_userFilter_tbl.select(i);
				break;
			}
		}
	}

	/**
	 * updates detailed display of the policy
	 * 
	 * @param fp
	 *            - the policy to display details for
	 */
	public void updateUserFilterDetails(ForwardPolicy fp) {
		// Fills every detail widget from fp and its first condition; fp must not be null. The tab
		// title is set here without the "* " marker, which setDirty adds afterwards if needed.
		m_tabPolDetails.setText(fp.policyName);
		// update icon
		if (fp.isActive()) {
			m_tabPolDetails.setImage(BMUI.IMAGE_ACCEPT_GREEN);
		} else {
			m_tabPolDetails.setImage(BMUI.IMAGE_CANCEL_ROUND);
		}

		// update attribute filters
		updateAttrFilterList(fp);

		// update name and details
		m_polName_field.setText(fp.policyName);
		m_polName_field.setBackground(BMUI.defaultBackground);
		if (isNew()) {
			m_gui.setEditable(m_polName_field, true);
			m_gui.enableField(m_polName_field, true);
		} else {
			m_gui.setEditable(m_polName_field, false);
			m_gui.enableField(m_polName_field, false);
		}
		m_active_chk.setSelection(fp.isActive());
		m_desc_field.setText(fp.description);
		// Any exception in this block, including a missing first condition, lands in the catch.
		// The catch adds a new USERS condition to fp, so later edits in modifyText and
		// widgetSelected find a condition 0.
		ForwardCondition fc = null;
		try {
			fc = fp.getConditions().getConditionList().get(0);
			m_activate_field.setText(fc.activation_time);
			m_deactivate_field.setText(fc.deactivation_time);
			updateUserRoleList(fp);
			m_typeA_chk.setSelection(false);
			if (fc.type_a == 1)
				m_typeA_chk.setSelection(true);
			m_typeK_chk.setSelection(false);
			if (fc.type_k == 1)
				m_typeK_chk.setSelection(true);
			// update severities
			String sevText = fc.severity;
			// Severity is stored as comma-separated digits 0 to 5, or as "<*>" for all. Each
			// checkbox is ticked if its digit occurs; for example, "1,4" ticks normal and major,
			// while "<*>" ticks all six.
			boolean isAll = (sevText.equals("<*>"));
			m_unknown_chk.setSelection((((sevText.indexOf("0") != -1))) | isAll);
			m_normal_chk.setSelection((((sevText.indexOf("1") != -1))) | isAll);
			m_warn_chk.setSelection((((sevText.indexOf("2") != -1))) | isAll);
			m_minor_chk.setSelection((((sevText.indexOf("3") != -1))) | isAll);
			m_major_chk.setSelection((((sevText.indexOf("4") != -1))) | isAll);
			m_critical_chk.setSelection((((sevText.indexOf("5") != -1))) | isAll);

		} catch (Exception e) {
			// The fresh condition is typed USERS like those made by NewUserPolicyAction, and every
			// field is blanked to match its empty state.
			fc = fp.addNewCondition();
			fc.type = USERS;
			m_activate_field.setText("");
			m_deactivate_field.setText("");
			m_userRoleList.removeAll();
			m_typeA_chk.setSelection(false);
			m_typeK_chk.setSelection(false);
			m_unknown_chk.setSelection(false);
			m_normal_chk.setSelection(false);
			m_warn_chk.setSelection(false);
			m_minor_chk.setSelection(false);
			m_major_chk.setSelection(false);
			m_critical_chk.setSelection(false);
		}

	}

	/**
	 * updates list of attribute filters for a given policy
	 * 
	 * @param fp
	 *            - the policy to display filters for
	 */
	public void updateAttrFilterList(ForwardPolicy fp) {
		// Lists fp's attribute filters, sorted by number, as "(number) NAME"; for example, filter
		// 7 named Disk appears as "(7) Disk". The double-click handler and the Unlink action get
		// these strings back.
		m_attrFilterList.removeAll();
		java.util.List<ForwardFilter> filters = ServerFilterView.getCurrentAttrFilters_SortedByNumber(fp);
		for (int i = 0; i < filters.size(); i++) {
			ForwardFilter ff = filters.get(i);
			Properties p = ff.getProperties();
			m_attrFilterList.add("(" + ff.getNumber() + ") " + p.getProperty("NAME"));
		}
	}

	/**
	 * updates the list of set user roles for the fpolicy
	 * 
	 * @param fp
	 */
	public void updateUserRoleList(ForwardPolicy fp) {
		// Shows the first condition's associated roles sorted alphabetically and simplified by the
		// view, leaving out empty entries and the user manager's dummy role. A null fp just
		// empties the list.
		m_userRoleList.removeAll();
		if (fp != null) {
			// get user roles of the first condition
			java.util.List<String> userRoles = fp.getConditions().getConditionList().get(0)
					.getUsersAssociated();
			// The sort is applied in place to the list returned by getUsersAssociated.
			Collections.sort(userRoles);
			for (Iterator<String> it = userRoles.iterator(); it.hasNext();) {
				String userRole = it.next();
				String ur = ServerFilterView.getSimplifiedUserString(userRole.trim());
				if (ur != null && ur.length() > 0 && !ur.equals(UserManager.DUMMY_USERROLE)) {
					m_userRoleList.add(ur);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the role list from a comma-separated string. For example, "b, a" sorts to " a" and
	 * "b" and shows a then b, while an empty string splits into one empty entry, which is dropped
	 * and leaves the list empty.
	 */
	public void updateUserRoleList(String userRolesAsString) {
		m_userRoleList.removeAll();
		String[] split = userRolesAsString.split(",");
		java.util.List<String> currentUserRoles = Arrays.asList(split);
		Collections.sort(currentUserRoles);
		for (Iterator<String> it = currentUserRoles.iterator(); it.hasNext();) {
			String userRole = it.next();
			String ur = ServerFilterView.getSimplifiedUserString(userRole.trim());
			if (ur != null && ur.length() > 0 && !ur.equals(UserManager.DUMMY_USERROLE)) {
				m_userRoleList.add(ur);
			}
		}
		// An empty list is coloured critical, which matches the save check that refuses a policy
		// with no listed role.
		if (m_userRoleList.getItemCount() == 0) {
			m_userRoleList.setBackground(BMUI.color_critical);
		} else {
			m_userRoleList.setBackground(BMUI.color_white);
		}
	}

	// ############################################################################################
	// Accessor Methods
	// ############################################################################################

	/**
	 * Sets the edit mode dirty
	 * 
	 * @param b
	 */
	public void setDirty(boolean b) {
		// Clearing dirty also ends the new state, so a saved or discarded policy is treated as
		// stored. The tab title gets "* " prepended once, turning "UserFilter_1" into "*
		// UserFilter_1". When dirty is cleared, the title is reset from m_currentPolicy's name,
		// which requires a current policy.
		m_isDirty = b;
		if (!b) {
			setNew(false);
		}
		// update the status of the save button
		checkUserFilter_btnStatus();

		if (!m_tabPolDetails.getText().startsWith("*") && b) {
			m_tabPolDetails.setText("* " + m_tabPolDetails.getText());
		} else if (m_tabPolDetails.getText().startsWith("*") && !b) {
			m_tabPolDetails.setText(m_currentPolicy.policyName + "");
		}
	}

	/**
	 * @return the dirty state as boolean
	 */
	public boolean isDirty() {
		return m_isDirty;
	}

	/**
	 * Only stores the flag; button states are refreshed at the next setDirty.
	 */
	public void setNew(boolean b) {
		m_isNew = b;
	}

	public boolean isNew() {
		return m_isNew;
	}

	public boolean isPolSectionEnabled() {
		return m_isPolSectionEnabled;
	}

	/**
	 * Change the selection of the policy in the policies list. Used when a GUI
	 * list item is selected.
	 * 
	 * @param selPolName
	 *            - used as key to locate the new selected policy
	 */
	public void changeFPolicySelection(String selPolName) {
		// get new policy
		ForwardPolicy newSelectedPolicy = m_fPolicyManager.getFPolicyByName(selPolName);
		// check if selected policy is null, select null and refresh the tab
		if (newSelectedPolicy == null) {
			// A name the manager does not know drops the current policy and reloads everything, so
			// refreshUserFilterTab falls back to the table's first policy.
			m_currentPolicy = null;
			m_origPolicyName = null;
			refreshUserFilterTab(true, null, true, null, false);
			return;
		}

		// check if previous policy is dirty
		if (isDirty()) {
			// With unsaved edits, the blocking dialog decides. YES saves and, only if that
			// succeeds, reloads and shows the chosen policy. NO drops the edits and shows the
			// chosen policy without reloading. CANCEL moves the table selection back to the edited
			// policy.
			NotificationSaveDialog dialog = new NotificationSaveDialog(m_folder.getShell(), m_currentPolicy);
			dialog.setBlockOnOpen(true);
			dialog.open();
			if (dialog.getActionType().equals(NotificationSaveDialog.YES)) {
				boolean saved = saveFPolicy();
				if (saved) {
					refreshUserFilterTab(true, newSelectedPolicy, true, null, true);
				}
			} else if (dialog.getActionType().equals(NotificationSaveDialog.NO)) {
				// get new selected policy
				ForwardPolicy pol2select = m_fPolicyManager.getFPolicyByName(selPolName);
				// Dirty is cleared before the refresh, so refreshUserFilterTab does not duplicate
				// and restore the discarded edits.
				setDirty(false);
				refreshUserFilterTab(false, pol2select, false, null, true);
			} else if (dialog.getActionType().equals(NotificationSaveDialog.CANCEL)) {
				// keep the current policy selected in the table
				for (int i = 0; i < m_userFilter_tbl.getItemCount(); i++) {
					TableItem item = m_userFilter_tbl.getItem(i);
					ForwardPolicy fp = (ForwardPolicy) item.getData();
					// Both names are tried, because the name field may have changed
					// m_currentPolicy's name away from the stored one.
					if (fp != null
							&& (fp.policyName.equals(m_currentPolicy.getPolicyName()) || fp.policyName
									.equals(m_origPolicyName))) {
						m_userFilter_tbl.select(i);
						return;
					}
				}
			}
		} else {
			refreshUserFilterTab(false, newSelectedPolicy, false, null, false);
		}

		// The newly shown details start with no attribute filter selected, so Remove is disabled.
		m_unlink_attrFilter_btn.setEnabled(false);
	}

	public ForwardPolicy getCurrentPolicy() {
		return m_currentPolicy;
	}

	/**
	 * Toggles editability of the detail widgets and enables or disables all action buttons. The
	 * name field and both lists are handled separately by activatePolicySection.
	 */
	public void setReadOnly(boolean readOnly) {
		m_gui.setEditable(m_desc_field, !readOnly);
		m_gui.setEditable(m_active_chk, !readOnly);
		m_gui.setEditable(m_activate_field, !readOnly);
		m_gui.setEditable(m_typeA_chk, !readOnly);
		m_gui.setEditable(m_deactivate_field, !readOnly);
		m_gui.setEditable(m_typeK_chk, !readOnly);
		m_gui.enableField(m_selectUser_button, !readOnly);
		m_gui.setEditable(m_unknown_chk, !readOnly);
		m_gui.setEditable(m_normal_chk, !readOnly);
		m_gui.setEditable(m_warn_chk, !readOnly);
		m_gui.setEditable(m_minor_chk, !readOnly);
		m_gui.setEditable(m_major_chk, !readOnly);
		m_gui.setEditable(m_critical_chk, !readOnly);
		m_gui.enableField(m_addLink_attrFilter_btn, !readOnly);
		m_gui.enableField(m_unlink_attrFilter_btn, !readOnly);
		m_gui.enableField(m_save_btn, !readOnly);
		m_gui.enableField(m_undo_btn, !readOnly);
		m_gui.enableField(m_del_btn, !readOnly);
	}

	/**
	 * enables or disables the forward policies gui section
	 * 
	 * @param activate
	 */
	public void activatePolicySection(boolean activate) {
		// Called with false when no user policies exist. Disabling also runs setReadOnly(true),
		// which disables Save and Undo whatever the dirty state, and then clears dirty.
		m_isPolSectionEnabled = activate;
		m_gui.enableField(m_attrFilterList, activate);
		m_gui.enableField(m_userFilter_tv, activate);
		m_gui.enableField(m_userFilter_tbl, activate);
		m_gui.enableField(m_polName_field, activate);
		m_gui.enableField(m_userRoleList, activate);
		setReadOnly(!activate);

		if (!activate) {
			setDirty(false);
		}
	}

	// ############################################################################################
	// Methods to manage policies
	// ############################################################################################

	/**
	 * Creates a new user filter
	 */
	public void newFPolicy(String userRoleName) {
		// Runs the creation action at once; with a role name, the new policy's first condition
		// already contains that role.
		NewUserPolicyAction newPolAction = new NewUserPolicyAction(userRoleName);
		newPolAction.run();
	}

	/**
	 * deletes the selected user filter
	 */
	public void deleteFPolicy() {
		// force to delete the original policy and not the manipulated one
		m_currentPolicy.setPolicyName(m_origPolicyName);

		// prepare parameters to call the delete action
		java.util.List<ForwardPolicy> selItems = new ArrayList<ForwardPolicy>();
		// The name edited in the field lives only in m_currentPolicy, while the stored policy is
		// known under m_origPolicyName. The policy is therefore renamed back before it is handed
		// to the same delete action the table's context menu uses.
		selItems.add(m_currentPolicy);
		// delete selected user filter policies
		DeleteServerFilterAction delAction = new DeleteServerFilterAction(m_userFilter_tv, selItems, USERS);
		delAction.run();
	}

	/**
	 * saves the current fpolicy
	 * 
	 * @return true if saving was successful
	 */
	public boolean saveFPolicy() {
		// save the currently selected policy
		SaveFPolicyAction saveAction = new SaveFPolicyAction();
		// hasSaved is false when the action was disabled, the name invalid, the role list empty,
		// or the manager reported failure; only a real save clears dirty here.
		saveAction.run();
		boolean hasSaved = saveAction.hasSaved();
		if (hasSaved) {
			setDirty(false);
		}
		return hasSaved;
	}

	/**
	 * Saves the modified user filter policy. Does not save if the policy name
	 * is invalid or no user role is set.
	 */
	private class SaveFPolicyAction extends Action {
		/**
		 * m_saved starts true. When the action is disabled, run returns at once and hasSaved
		 * reports false.
		 */
		boolean m_saved = true;

		public SaveFPolicyAction() {
			super("saveUPolicy");
			setId("saveUPolicy");
			setText("Save Policy");
			// Saving needs at least OWNER rights for user management and unsaved edits; otherwise
			// the action is disabled and run reports that nothing was saved.
			if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) >= UserRight.OWNER && isDirty()) {
			} else {
				setEnabled(false);
			}

		}

		public void run() {
			if (!isEnabled()) {
				m_saved = false;
				return;
			}
			if (!m_isValidPolName) {
				new ShowMessageBox("Error saving User Policy", "Invalid User Policy Name!", SWT.ERROR);
				m_saved = false;
				return;
			}

			if (m_userRoleList.getItemCount() == 0) {
				new ShowMessageBox("Error saving User Policy", "Invalid or empty User Role!", SWT.ERROR);
				m_saved = false;
				return;
			}

			// simplify the user role string
			ForwardCondition fc = m_currentPolicy.getConditions().getConditionList().get(0);
			String userRoles = ServerFilterView.getSimplifiedUserString(fc.to);
			fc.to = userRoles;
			setNew(false);
			// The old stored name goes along with the policy. On success, the current name becomes
			// the stored one, so a renamed policy is found under it afterwards.
			if (m_fPolicyManager.saveForwardPolicy(m_currentPolicy, m_origPolicyName, true)) {
				m_origPolicyName = m_currentPolicy.getPolicyName();
			} else {
				m_saved = false;
			}
		}

		public boolean hasSaved() {
			return m_saved;
		}
	}

	/**
	 * creates a new policy
	 */
	private class NewUserPolicyAction extends Action {
		/**
		 * Role to put into the first condition of the new policy; null creates a policy without a
		 * role.
		 */
		private String m_userRoleName = null;

		public NewUserPolicyAction(String userRoleName) {
			super("NewUserPolicy");
			setId("NewUserPolicy");
			setText("New User Policy");
			m_userRoleName = userRoleName;
			// Without OWNER rights for user management, the action is disabled and run returns at
			// once.
			if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) {
				setEnabled(false);
				return;
			}
		}

		public void run() {
			if (!isEnabled())
				return;
			// Pending edits of the displayed policy are resolved first through the same save
			// dialog as changeFPolicySelection; a failed save or CANCEL aborts the creation.
			if (ServerFilterUsersTab.this.isPolSectionEnabled() && ServerFilterUsersTab.this.isDirty()) {
				// open save/cancel dialog and wait for option to be chosen
				NotificationSaveDialog dialog = new NotificationSaveDialog(m_parent.getShell(), getCurrentPolicy());
				dialog.setBlockOnOpen(true);
				dialog.open();

				// do action depending on the selected option
				if (dialog.getActionType().equals(NotificationSaveDialog.YES)) {
					boolean saved = saveFPolicy();
					if (saved) {
						refreshUserFilterTab(true, m_currentPolicy, true, null, false);
					} else {
						return;
					}
				} else if (dialog.getActionType().equals(NotificationSaveDialog.NO)) {
					// Discarding a never-saved new policy removes it from the manager again; for a
					// stored policy, the view reloads policies to drop the edits.
					if (isNew()) {
						m_fPolicyManager.deleteForwardPolicy(getCurrentPolicy(), m_origPolicyName);
					} else {
						m_sfv.loadFPolicies();
					}
					ServerFilterUsersTab.this.setDirty(false);
				} else if (dialog.getActionType().equals(NotificationSaveDialog.CANCEL)) {
					return;
				}
			}

			// enable all policy gui fields
			if (!ServerFilterUsersTab.this.isPolSectionEnabled()) {
				activatePolicySection(true);
			}

			// create, add and select new policy
			ForwardPolicy fpNew = ForwardPolicy.createNewForwardPolicy("UserFilter_");
			ForwardCondition fc = fpNew.addNewCondition();
			fc.type = USERS;
			// if a user role is given, add it
			if (m_userRoleName != null) {
				// The role name is corrected by the user manager, wrapped in brackets and added to
				// the condition's users; to is then set from the simplified string form of that
				// users collection.
				String userRole = Repository.getInstance().getUserManager().getCorrectRoleName(m_userRoleName);
				fc.m_users.add("[" + userRole + "]");
				fc.to = ServerFilterView.getSimplifiedUserString(fc.m_users.toString());
			}
			// The policy is added to the manager before the refresh, so the refresh accepts it as
			// a listed user policy. New and dirty are set afterwards, because the refresh settles
			// dirty to false, which would also clear new.
			m_fPolicyManager.addForwardPolicy(fpNew);
			refreshUserFilterTab(false, fpNew, true, null, false);
			ServerFilterUsersTab.this.setNew(true);
			ServerFilterUsersTab.this.setDirty(true);
			m_gui.setEditable(m_polName_field, true);
			m_gui.enableField(m_polName_field, true);
		}
	}

	// ############################################################################################
	// Listener methods
	// ############################################################################################

	public void modifyText(ModifyEvent e) {
		// Writes edits straight into m_currentPolicy and its condition 0, which must exist.
		// Invalid input only colours the field critical and keeps the previous value, yet every
		// change marks the tab dirty.
		if (e.getSource() instanceof Text) {
			Text field = (Text) e.getSource();
			String name = (String) field.getData();
			String value = field.getText().trim();
			ForwardCondition currCondition = m_currentPolicy.getConditions().getConditionList()
					.get(0);
			if (name.equals(NAME)) {
				// name check
				String newName = m_polName_field.getText().trim();
				// A name is rejected if it is empty, refused by the file name validator, or
				// already used by another policy. m_currentPolicy's name changes only when the
				// name passes, while m_origPolicyName still holds the stored name.
				if (newName.length() == 0 || new NameValidatorFile().isValid(newName) != null
						|| m_sfv.isDuplicate(FP, m_currentPolicy, newName)) {
					m_isValidPolName = false;
					m_polName_field.setBackground(BMUI.color_critical);
				} else {
					m_polName_field.setBackground(BMUI.defaultBackground);
					m_currentPolicy.policyName = newName;
					m_isValidPolName = true;
				}
			} else if (name.equals(DESCRIPTION)) {
				m_currentPolicy.description = m_desc_field.getText().trim();
			} else if (name.equals(ACTIVATION_TIME)) {
				// check if time is correct
				String timeStr = value;
				// A time is stored in the condition only when validTimeFormat accepts it; a partly
				// typed value such as "12:" stays red and leaves the old time in place.
				boolean isValid = ServerFilterView.validTimeFormat(timeStr);
				if (isValid) {
					m_activate_field.setBackground(BMUI.defaultBackground);
					currCondition.activation_time = timeStr;
				} else {
					m_activate_field.setBackground(BMUI.color_critical);
				}
			} else if (name.equals(DEACTIVATION_TIME)) {
				// check if time is correct
				String timeStr = value;
				boolean isValid = ServerFilterView.validTimeFormat(timeStr);
				if (isValid) {
					m_deactivate_field.setBackground(BMUI.defaultBackground);
					currCondition.deactivation_time = timeStr;
				} else {
					m_deactivate_field.setBackground(BMUI.color_critical);
				}
			}
			setDirty(true);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Dispatches on the source widget's type and then on its data tag. Table rows switch the
	 * policy, list selection drives Remove, buttons edit condition 0 or run actions, and graph
	 * selection highlights connections.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		if (obj instanceof Table) {
			Table tbl = (Table) e.getSource();
			String name = (String) tbl.getData();

			if (name.equals(USER_FILTER_TABLE)) {
				// get selected policy in the table
				StructuredSelection sel = (StructuredSelection) m_userFilter_tv.getSelection();
				if (!sel.isEmpty()) {
					ForwardPolicy fp = (ForwardPolicy) sel.getFirstElement();
					// Reference comparison: selecting the row already shown does nothing, while
					// any other row goes through the dirty check in changeFPolicySelection.
					if (fp != m_currentPolicy) {
						changeFPolicySelection(fp.getPolicyName());
					}
				}
			}
			return;
		} else if (obj instanceof List) {
			List list = (List) e.getSource();
			String fieldName = (String) list.getData();
			if (fieldName.equals("ATTR_FILTER_LIST")) {
				String[] selection = m_attrFilterList.getSelection();
				if (selection.length > 0) {
					m_gui.enableField(m_unlink_attrFilter_btn, true);
				} else {
					m_gui.enableField(m_unlink_attrFilter_btn, false);
				}
			}
			return;
		} else if (obj instanceof Button) {
			Button b = (Button) e.getSource();
			String name = (String) b.getData();

			if (name.equals(ServerFilterView.RELOAD_VIEW_BUTTON)) {
				// Reload fetches policies again, keeps unsaved edits, refreshes the list and
				// redraws the map.
				refreshUserFilterTab(true, null, true, null, true);
			}
			
			//select users
			if (name.equals(SELECT_USER_BUTTON)) {
				// The dialog starts from the roles currently listed; a null result changes
				// nothing, and a chosen set is simplified, stored in the condition and shown.
				SelectUsersAction selectUserAction = new SelectUsersAction(m_folder.getShell(), m_userRoleList.getItems());
				selectUserAction.run();
				if (selectUserAction.getSelectedUsers() != null) {
					String selectedUserRoles = selectUserAction.getSelectedUsers();
					selectedUserRoles = ServerFilterView.getSimplifiedUserString(selectedUserRoles);
					ForwardCondition fc = m_currentPolicy.getConditions().getConditionList().get(0);
					fc.to = selectedUserRoles;
					updateUserRoleList(selectedUserRoles);
					setDirty(true);
				}
			}

			// set active status
			if (name.equals(ACTIVE)) {
				// set active flag
				boolean setActive = m_active_chk.getSelection();
				m_currentPolicy.setActive(setActive);

				if (setActive) {
					m_tabPolDetails.setImage(BMUI.IMAGE_ACCEPT_GREEN);
				} else {
					m_tabPolDetails.setImage(BMUI.IMAGE_CANCEL_ROUND);

				}
				setDirty(true);

				// update severity levels
			} else if ((name == "SELECT_UNKNOWN") || (name == "SELECT_NORMAL") || (name == "SELECT_WARNING")
					|| (name == "SELECT_MINOR") || (name == "SELECT_MAJOR") || (name == "SELECT_CRITICAL")) {
				// Lists the ticked levels as digits in ascending order, joined by commas; for
				// example, unknown and minor ticked give "0,3", and nothing ticked gives an empty
				// string.
				StringBuffer sb = new StringBuffer();
				if (m_unknown_chk.getSelection()) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(0);
				}
				if (m_normal_chk.getSelection()) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(1);
				}
				if (m_warn_chk.getSelection()) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(2);
				}
				if (m_minor_chk.getSelection()) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(3);
				}
				if (m_major_chk.getSelection()) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(4);
				}
				if (m_critical_chk.getSelection()) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(5);
				}
				ForwardCondition current_fc = m_currentPolicy.getConditions().getConditionList()
						.get(0);
				current_fc.severity = sb.toString();
				setDirty(true);

			} else if (name.equals(TYPE_K)) {
				ForwardCondition current_fc = m_currentPolicy.getConditions().getConditionList()
						.get(0);
				if (m_typeK_chk.getSelection()) {
					// The KPI and availability flags are stored as 1 or 0, the same values
					// updateUserFilterDetails tests when ticking the boxes.
					current_fc.type_k = 1;
				} else {
					current_fc.type_k = 0;
				}
				setDirty(true);
			} else if (name.equals(TYPE_A)) {
				ForwardCondition current_fc = m_currentPolicy.getConditions().getConditionList()
						.get(0);
				if (m_typeA_chk.getSelection()) {
					current_fc.type_a = 1;
				} else {
					current_fc.type_a = 0;
				}
				setDirty(true);
			}

			// link to attribute filter
			if (name.equals("ADDLINK_ATTR_FILTER_BTN")) {
				// Link and unlink receive this tab, which holds the current policy the filters are
				// attached to.
				Action linkAction = new LinkAttributeFilterAction(m_instance, USERS);
				linkAction.run();
				// unlink from attribute filter
			} else if (name.equals("UNLINK_ATTR_FILTER_BTN")) {
				UnlinkAttributeFilterAction action = new UnlinkAttributeFilterAction(m_instance,
						m_attrFilterList.getSelection(), USERS);
				action.run();

				// selected save button
			} else if (name.equals(SAVE_BUTTON)) {
				if (saveFPolicy()) {
					setDirty(false);
				}

				// selected delete button
			} else if (name.equals(DELETE_BUTTON)) {
				deleteFPolicy();

				// selected new button
			} else if (name.equals(NEW_BUTTON)) {
				newFPolicy(null);

				// selected undo button
			} else if (name.equals(UNDO_BUTTON)) {
				undoChanges();

			}
		} else if (e.widget instanceof Graph) {
			// Collects every connection touching a selected node, then highlights exactly those
			// and unhighlights all others, so selecting nothing clears all highlighting.
			java.util.List connections = new ArrayList();
			for (Iterator it = m_graph.getSelection().iterator(); it.hasNext();) {

				Object o = it.next();
				if (o instanceof GraphNode) {
					GraphNode gnode = (GraphNode) o;
					connections.addAll(gnode.getSourceConnections().keySet());
					connections.addAll(gnode.getTargetConnections().keySet());
				}
			}

			for (Iterator it2 = m_graph.getConnections().keySet().iterator(); it2.hasNext();) {
				GraphConnection gconn = (GraphConnection) it2.next();
				if (connections.contains(gconn)) {
					gconn.highlight();
				} else {
					gconn.unhighlight();
				}
			}
		}

	}

	/**
	 * Undoes the changes made to the selected UserPolicy.
	 */
	public void undoChanges() {
		// get original fpolicy, reload policies and refresh tab
		m_sfv.loadFPolicies();

		// Stored policies are reloaded first, so this lookup sees the saved version. If it exists,
		// dirty is cleared before reselecting it, so changeFPolicySelection skips the save dialog
		// and shows the stored state; otherwise the tab falls back to the first policy.
		ForwardPolicy fp_orig = m_fPolicyManager.getFPolicyByName(m_origPolicyName);
		if (fp_orig != null) {
			setDirty(false);
			changeFPolicySelection(m_origPolicyName);
		} else {
			setDirty(false);
			m_currentPolicy = null;
			m_origPolicyName = null;
			// After falling back, the name of the policy now shown is checked again with the same
			// rules as modifyText, so m_isValidPolName and the field colour match it.
			refreshUserFilterTab(false, null, true, null, true);
			// check policy name
			if (m_currentPolicy.getPolicyName().length() == 0
					|| new NameValidatorFile().isValid(m_currentPolicy.getPolicyName()) != null
					|| m_sfv.isDuplicate(FP, m_currentPolicy, m_currentPolicy.getPolicyName())) {
				m_isValidPolName = false;
				m_polName_field.setBackground(BMUI.color_critical);
			} else {
				m_polName_field.setBackground(BMUI.defaultBackground);
				m_isValidPolName = true;
			}
		}
	}

	// ############################################################################################
	// Dispose Method
	// ############################################################################################

	public void dispose() {
		super.dispose();
	}

	/**
	 * Listeners are not kept, so no selection change events are sent; only getSelection serves the
	 * graph's registered context menu.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {

	}

	@Override
	public ISelection getSelection() {
		// Wraps the graph's current selection in a new StructuredSelection on every call.
		return new StructuredSelection(m_graph.getSelection());
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {

	}

	@Override
	public void setSelection(ISelection selection) {

	}

}
