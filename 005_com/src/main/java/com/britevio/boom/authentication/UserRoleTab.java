/*
 * Builds and runs an editor tab for one user role inside a CTabFolder. A sash holds a
 * general-rights table, an action-rights table, an optional privileged-groups tree and a
 * user-filter table, with Save and Undo buttons below. Clicks in the rights tables go through
 * mouseUp to each table's content provider and set m_isDirty, while tree actions set m_pgDirty;
 * setDirty keeps the buttons and the '*' title marker in step with both flags. save sends rights
 * and privileged groups to the user manager, undo reverts them, and refreshTab reloads only the
 * parts that hold no unsaved edits. User-filter membership is written straight to FPolicyManager
 * by the filter actions, and resetUserFilters reverts it against a snapshot taken at the end of
 * refreshTab.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.SinglelineInputDialog;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.policies.ViewLabelProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.ICanSetTreeDirty;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.utils.TreeElementComparer;
import com.britevio.boom.gui.utils.UserRoleTableFilter;
import com.britevio.boom.gui.views.FancyToolTipSupport;
import com.britevio.boom.gui.views.ServerFilterOverviewTab;
import com.britevio.boom.gui.views.ServerFilterTableProvider;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.RefreshUserRoleTabAction;
import com.britevio.boom.gui.views.actions.ShowViewAction;
import com.britevio.boom.gui.views.dnd.DNDCopyPGItem;
import com.britevio.boom.gui.views.dnd.DNDPastePGItem;
import com.britevio.ctrl.sc.in.ScDeletePowerGroup;
import com.britevio.ctrl.sc.in.ScPutPowerGroups;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.pg.ObjectType;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

/**
 * The tab is its own listener: SelectionListener for the buttons and the user-filter table,
 * MouseListener for the two rights tables, IDoubleClickListener for the user-filter viewer, and
 * ICanSetTreeDirty so tree helpers can flag the power groups through setTreeDirty.
 */
public class UserRoleTab
	extends CTabItem
	implements SelectionListener, MouseListener, ICanSetTreeDirty, IDoubleClickListener
{
	/**
	 * Reassigned by every constructor call, so it points at the most recently created tab; the
	 * content providers and the filter actions are handed this reference.
	 */
	private static UserRoleTab m_instance = null;
	
	/**
	 * The role being edited; the constructor replaces a null role with a new one, so it is set
	 * before any pane is built.
	 */
	private UserRole m_selectedRole = null;
	/**
	 * Root of the privileged-groups tree and the input of pgviewer; save reads its direct children
	 * as PowerGroup objects and their children as PGItem objects.
	 */
	private GroupTreeObject m_powerGroups = null;
	/**
	 * Tracks tree edits apart from m_isDirty, so refreshTab can reload the rights tables and the
	 * tree independently and save can restore only the half that failed.
	 */
	private boolean m_pgDirty = false;
	private CTabFolder m_folder = null;
	private GUIDisplayElements m_gui = null;
	private SashForm m_sash = null;
	private Composite m_compInTab = null;
	private ScrolledComposite sc = null;
	
	private Table m_generalTable = null;
	private Table m_actGrpTable = null;
	private TableViewer general_tableViewer = null;
	private TableViewer m_actGrp_tableViewer = null;
	
	private TableContentProvider m_general_contentProvider = null;
	private TableContentProvider m_actGrp_contentProvider = null;
	
	private Text m_actionGrpTitle = null;
	
	/**
	 * When true, setDirty returns at once, so it never enables Save or Undo and never adds the
	 * dirty marker.
	 */
	private boolean m_readOnly = false;
	private boolean m_isDirty = false;
	
	/**
	 * The tree pane and its buttons exist only when this is true; otherwise pgviewer stays null
	 * and the sash holds three panes.
	 */
	private boolean m_isPGSupported = false;
	
	private Button m_save_btn = null;
	private Button m_undo_btn = null;
	private Button m_addPGItem_btn = null;
	private Button m_addPGGroup_btn = null;
	private Button m_delPGElement_btn = null;
	private Button m_editPGItem_btn = null;
	/**
	 * Null when power groups are not supported; refreshTab and undo check for null before touching
	 * it.
	 */
	public STreeViewer pgviewer = null;
	
	/**
	 * updateActionTable sets 1 for a Disabled item, 3 for Owner and 2 for Guest; refreshTab
	 * disables the action table only while the value is 1, so the initial 0 leaves it enabled.
	 */
	private int m_globalActRights = 0;
	
	private ServerFilterTableProvider m_userFilterTableProvider = null;
	private TableViewer m_userFilter_tv = null;
	
	/**
	 * Snapshot of the user-filter rows shown after the last refreshTab; only the keys matter,
	 * because every put stores null. resetUserFilters compares it with the current rows, and
	 * membership depends on how ForwardPolicy keys compare in a HashMap.
	 */
	private Map<ForwardPolicy,String> m_userFilters_orig = null;
	
	/**
	 * Keys for setData on tables and tree, so shared listeners can find a table's tab, content
	 * provider, viewer and kind from the widget alone.
	 */
	public static String TAB = "TAB";
	public static String CONTENT_PROVIDER = "CONTENT_PROVIDER";
	public static String TABLE_VIEWER = "TABLE_VIEWER";
	public static String TABLE_TYPE = "TABLE_TYPE";
	public static String GENERAL_TABLE = "GENERAL_TABLE";
	public static String ACTION_TABLE = "ACTION_TABLE";
	public static String POWERGROUP_TABLE = "POWERGROUP_TABLE";
	public static String PG_TREE = "PG_TREE";
	public static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	
	/**
	 * Data keys given to the Save and Undo buttons and matched again in widgetSelected.
	 */
	public static String BUTTON_SAVE = "SAVE";
	public static String BUTTON_UNDO = "UNDO";
	
	/**
	 * Key under which the role name is stored on this tab item; setDirty builds the title from
	 * this stored value.
	 */
	public static String ROLE_NAME = "ROLE_NAME";
	
	/**
	 * Data keys for the four tree buttons, private because only widgetSelected dispatches on them.
	 */
	private static final String ADDPG = "ADDPG";
	private static final String DELETEITEM = "DELETEITEM";
	private static final String EDITITEM = "EDITITEM";
	private static final String ADDITEM = "ADDITEM";
	
	/**
	 * Computed once at construction from the current user's rights and passed to every tree
	 * action, which disables itself when the flag is false.
	 */
	private boolean m_hasOwnerRights_on_userManagement = false;

	
	/**
	 * Returns the last constructed tab, or null before any tab has been created.
	 */
	public static UserRoleTab getInstance() {
		return m_instance;
	}
	
	public UserRoleTab(CTabFolder folder, UserRole role, int style, int index, boolean readOnly) {
		super(folder, style);
		
		// Read before any widget is built, because createPrivilegedGroupsTree uses it to decide
		// whether checkPGButtons sets the initial button state.
		m_hasOwnerRights_on_userManagement = (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) == UserRight.OWNER);
		// Must be assigned before the create methods run, since the content providers are
		// constructed with m_instance.
		m_instance = this;
		m_folder = folder;
		m_readOnly = readOnly;
		m_userFilters_orig = new HashMap<ForwardPolicy,String>();
		
		m_gui = new GUIDisplayElements();
		
		setUserRole(role);
		
		// A missing role is replaced by a fresh one, so the role name used for the title and for
		// the user-filter filter is always available.
		if (getUserRole() == null)
			setUserRole(UserRole.createNewRole());
		
		// The stored name is what setDirty later puts into the title, with or without the '*'
		// marker.
		setData(ROLE_NAME, getUserRole().getName());
		setCTabTitle(getUserRole().getName());
		
		// Power groups are loaded by role ID before createPrivilegedGroupsTree, which uses
		// m_powerGroups as the tree input.
		m_powerGroups = Repository.getInstance().getUserManager().getPowerGroups(getUserRole().getID());
		m_isPGSupported = Repository.getInstance().getUserManager().isPowerGroupsSupported();
		
		// Main Composite
		m_compInTab = new Composite(m_folder, SWT.NONE);
		
		// One margin-free GridLayout is reused by the main composite, its inner composite, the
		// sash and the separator row.
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_compInTab.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		m_compInTab.setLayoutData(gd);
		
		Composite mainComp = new Composite(m_compInTab, SWT.NONE);
		mainComp.setLayout(gl);
		mainComp.setLayoutData(gd);
		
		// SASH FORM
		m_sash = new SashForm (mainComp, 513);
		m_sash.setLayout(gl);
		m_sash.setLayoutData(gd);
		
		// Panes are added to the sash in this order, and the weight array below needs exactly one
		// entry per pane.
		createGeneralRightsTable(m_sash);
		
		createActionRightsTable(m_sash);
		
		if (m_isPGSupported) {
			createPrivilegedGroupsTree(m_sash);
		}
		
		createUserFilterTable(m_sash);
		
		// SWT rejects a weight array whose length differs from the number of sash children, so
		// four weights are used with the tree pane and three without it.
		if (m_isPGSupported) {
			m_sash.setWeights(new int [] {25, 25, 25, 25});	
		}
		else {
			m_sash.setWeights(new int [] {35, 35, 30});
		}
		
		m_sash.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		
		Composite compLine = new Composite(m_compInTab, SWT.NONE);
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label line = new Label(compLine, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		// Two equal-width columns place Save and Undo side by side at the bottom left.
		Composite compBtn = new Composite(m_compInTab, SWT.NONE);
		compBtn.setLayout(new GridLayout(2, true));
		compBtn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));

		// Both buttons are created through addButton with false; setDirty later toggles their
		// enabled state, and widgetSelected tells them apart by data.
		m_save_btn = m_gui.addButton(compBtn, BUTTON_SAVE, " Save ", false, 80, 20, 3, this);
		m_save_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		
		m_undo_btn = m_gui.addButton(compBtn, BUTTON_UNDO, " Undo Changes ", false, 80, 20, 3, this);
		m_undo_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));	
		
		//set tab componente to CTabFlder
		setControl(m_compInTab);
	}
	
	/**
	 * Builds the General Rights pane: a five-column table whose columns 1 to 3 (Disabled, Guest,
	 * Owner) are toggled by mouseUp, backed by one TableContentProvider that serves as both
	 * content and label provider.
	 */
	public void createGeneralRightsTable(SashForm sash) {
		Composite comp = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_gui.addTextReadOnlyNoBorder(comp, null, "General Rights", 1, 1, 5, 5, BMUI.font_arial8_bold);
		
		Composite tableComp = new Composite(comp, SWT.NONE);
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// SWT.VIRTUAL lets rows be created on demand; owner drawing is added later by
		// addListenersToTable.
		m_generalTable = new Table(tableComp, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_generalTable.setHeaderVisible(true);
		m_generalTable.setBackground(BMUI.color_unknown);
		m_generalTable.setLayout(gl);
		m_generalTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Mouse presses clear the selection and left-button releases toggle rights, both handled
		// by this tab.
		m_generalTable.addMouseListener(this);
		
		TableColumn col1 = new TableColumn(m_generalTable, SWT.LEFT);
		col1.setText("Name");
		col1.setWidth(150);
		
		TableColumn col2 = new TableColumn(m_generalTable, SWT.LEFT);
		col2.setText("Disabled");
		col2.setWidth(60);
		
		TableColumn col3 = new TableColumn(m_generalTable, SWT.LEFT);
		col3.setText("Guest");
		col3.setWidth(55);
		
		TableColumn col4 = new TableColumn(m_generalTable, SWT.LEFT);
		col4.setText("Owner");
		col4.setWidth(55);
		
		TableColumn col5 = new TableColumn(m_generalTable, SWT.LEFT);
		col5.setText("Description");
		col5.setWidth(300);
		
		// TableColumnLayout replaces the holder's grid layout, so columns 0 to 3 keep their fixed
		// pixel widths and only Description, with weight 100, takes up extra space.
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		tableLayout.setColumnData(col4, new ColumnWeightData(0, col4.getWidth()));
		tableLayout.setColumnData(col5, new ColumnWeightData(100, col5.getWidth()));
		
		general_tableViewer = new TableViewer(m_generalTable);
		m_general_contentProvider = new TableContentProvider(
				m_instance, 
				getUserRole(),
				GENERAL_TABLE
		);
		general_tableViewer.setContentProvider(m_general_contentProvider);
		general_tableViewer.setLabelProvider(m_general_contentProvider);
		
		// The provider supplies its own element list, so the input comes from getElements(null)
		// rather than from a separate model.
		general_tableViewer.setInput( m_general_contentProvider.getElements( null ) );
		
		// These entries let mouseUp, the tooltip listener and updateActionTable work on either
		// rights table without knowing which one fired.
		m_generalTable.setData(TAB, m_instance);
		m_generalTable.setData(TABLE_TYPE, GENERAL_TABLE);
		m_generalTable.setData(CONTENT_PROVIDER, m_general_contentProvider);
		m_generalTable.setData(TABLE_VIEWER, general_tableViewer);
		
		// Native tooltip text is left empty; hover text comes from the small shell built in
		// addListenersToTable.
		m_generalTable.setToolTipText("");
		addListenersToTable( m_generalTable );
	}
	
	/**
	 * Builds the Action Rights pane with the same five-column layout as the general table plus an
	 * icon; the title widget is kept in m_actionGrpTitle so activateActionTable can rewrite it.
	 */
	public void createActionRightsTable(SashForm sash) {
		Composite comp = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// 1st Column for image on top left
		Label l = new Label(comp, SWT.NONE);
		l.setImage(BMUI.IMAGE_ACTION);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
		
		// 2nd Column for the Text "Action Rights"
		m_actionGrpTitle = m_gui.addTextReadOnlyNoBorder
				(comp, null, "Action Rights", 1, 1, 0, 10, BMUI.font_arial8_bold);

		Composite tableComp = new Composite(comp, SWT.NONE);
		tableComp.setLayout(gl);
		// The table holder spans both grid columns, under the icon and the title.
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		m_actGrpTable = new Table(tableComp, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_actGrpTable.setHeaderVisible(true);
		m_actGrpTable.setBackground(BMUI.color_unknown);
		m_actGrpTable.setLayout(gl);
		m_actGrpTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_actGrpTable.addMouseListener(this);
		
		TableColumn col1 = new TableColumn(m_actGrpTable, SWT.LEFT);
		col1.setText("ActionGroup Name");
		col1.setWidth(150);
		
		TableColumn col2 = new TableColumn(m_actGrpTable, SWT.LEFT);
		col2.setText("Disabled");
		col2.setWidth(60);
		
		TableColumn col3 = new TableColumn(m_actGrpTable, SWT.LEFT);
		col3.setText("Guest");
		col3.setWidth(55);
		
		TableColumn col4 = new TableColumn(m_actGrpTable, SWT.LEFT);
		col4.setText("Owner");
		col4.setWidth(55);
		
		TableColumn col5 = new TableColumn(m_actGrpTable, SWT.LEFT);
		col5.setText("ActionGroup File Name");
		col5.setWidth(300);
		
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		tableLayout.setColumnData(col4, new ColumnWeightData(0, col4.getWidth()));
		tableLayout.setColumnData(col5, new ColumnWeightData(100, col5.getWidth()));
		
		// A separate provider of type ACTION_TABLE keeps action rights apart from general rights
		// until save merges both lists.
		m_actGrp_tableViewer = new TableViewer(m_actGrpTable);
		m_actGrp_contentProvider = new TableContentProvider(
				m_instance, 
				getUserRole(),
				ACTION_TABLE
		);
		
		m_actGrp_tableViewer.setContentProvider(m_actGrp_contentProvider);
		m_actGrp_tableViewer.setLabelProvider(m_actGrp_contentProvider);
		
		m_actGrp_tableViewer.setInput( m_actGrp_contentProvider.getElements( null ) );
		
		m_actGrpTable.setData(TAB, m_instance);
		m_actGrpTable.setData(TABLE_TYPE, ACTION_TABLE);
		m_actGrpTable.setData(CONTENT_PROVIDER, m_actGrp_contentProvider);
		m_actGrpTable.setData(TABLE_VIEWER, m_actGrp_tableViewer);

		m_actGrpTable.setToolTipText("");
		addListenersToTable( m_actGrpTable );
	}
	
	/**
	 * Builds the privileged-groups pane inside a ScrolledComposite, with the tree on the left, a
	 * column of four buttons on the right, and a context menu; only called when power groups are
	 * supported.
	 */
	public void createPrivilegedGroupsTree(SashForm sash) {
		sc = new ScrolledComposite(sash, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true );
		sc.setLayoutData(layoutData);
		
		sc.setAlwaysShowScrollBars(false);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite comp = new Composite(sc, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginBottom = 5;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_gui.addTextReadOnlyNoBorder(
				comp, 
				null, 
				"Privileged Groups", 
				2, 
				1, 
				0, 
				10, 
				BMUI.font_arial8_bold);
		
		// SWT.MULTI allows several nodes to be selected, which DeletePGItem uses; Add Item and
		// Edit Item need exactly one.
		pgviewer = new STreeViewer(comp, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		pgviewer.setData(TREE_VIEWER_TYPE,PG_TREE);
		
		// set comparer
		pgviewer.setComparer( new TreeElementComparer() );
		
		// set ContentProvider
		pgviewer.setContentProvider(new ViewContentProvider());
		// set label provider
		pgviewer.setLabelProvider(new ViewLabelProvider(null, null));
		
		// set root
		pgviewer.setInput(m_powerGroups);
		// Expanding to level 2 shows the groups and their items right away.
		pgviewer.expandToLevel(2);
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The fixed height hint keeps the tree short, leaving the scrolled composite to scroll
		// when the pane is smaller.
		gd.heightHint = 80;
		pgviewer.getTree().setLayoutData(gd);
		
		// Double-clicking a leaf opens the edit dialog through EditPGItem, which reads the current
		// selection; any other node just toggles its expansion. Any error is swallowed.
		pgviewer.addDoubleClickListener(new IDoubleClickListener() {
			
			public void doubleClick(DoubleClickEvent event) {
				
				try {
					STreeViewer tv = (STreeViewer) event.getSource();
					StructuredSelection ss = (StructuredSelection) tv.getSelection();
					if (ss.isEmpty() == false) {
						GroupTreeObject pgigto = (GroupTreeObject) ss.getFirstElement();
						
						if (pgigto instanceof GroupTreeObjectLast) {
							EditPGItem editItemAction = new EditPGItem(UserRoleTab.this, pgviewer, m_hasOwnerRights_on_userManagement);
							editItemAction.run();
						}
						else
							tv.setExpandedState(pgigto, !tv.getExpandedState(pgigto) );
					}
				}
				catch(Throwable e) {}
			}
		});
		
		// Button states track the selection only for users with owner rights on user management.
		pgviewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				
				if (m_hasOwnerRights_on_userManagement) {
					checkPGButtons();
				}
			}
		});
		
		// The context menu is attached before the buttons; both routes build the same action
		// classes.
		createContentMenu_privGroups();
		
		Composite button_comp = new Composite(comp, SWT.NONE);
		
		GridData gd1 = new GridData(SWT.RIGHT, SWT.FILL, false, true);
		gd1.widthHint = 80;
		button_comp.setLayoutData(gd1);
		
		GridLayout gl1 = new GridLayout(1, false);
		gl1.verticalSpacing = 0;
		gl1.marginHeight = 0;
		gl1.marginWidth = 0;
		button_comp.setLayout(gl1);
		
		final GridData bgd = new GridData(SWT.FILL, SWT.TOP, true, false);
		
		// Add PG BUTTON
		m_addPGGroup_btn = m_gui.addButton(button_comp, ADDPG, "Add Group", false, this);
		m_addPGGroup_btn.setLayoutData(bgd);
		
		// Add ITEM BUTTON
		m_addPGItem_btn = m_gui.addButton(button_comp, ADDITEM, "Add Item", false, this);
		m_addPGItem_btn.setLayoutData(bgd);
		
		// EDIT ITEM BUTTON
		m_editPGItem_btn = m_gui.addButton(button_comp, EDITITEM, "Edit Item", false, this);
		m_editPGItem_btn.setLayoutData(bgd);
		
		// DELETE ITEM BUTTON
		m_delPGElement_btn = m_gui.addButton(button_comp, DELETEITEM, "Delete", false, this);
		m_delPGElement_btn.setLayoutData(bgd);
		
		// Sets the initial button state for owners, with an empty selection, so only Add Group is
		// enabled.
		if (m_hasOwnerRights_on_userManagement)
			checkPGButtons();
		
		// The minimum size is measured after every child exists, so scroll bars appear once the
		// pane is smaller than the tree plus buttons.
		sc.setContent(comp);
		sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}
	
	/**
	 * The content menu for the PGTree is added here
	 */
	public void createContentMenu_privGroups() {
		// With setRemoveAllWhenShown, the menu is emptied and rebuilt on every opening, so each
		// action is built fresh and reads the tree selection at that moment to decide whether it
		// is enabled.
		MenuManager menuMgr = new MenuManager( "#PopupMenu" );
		menuMgr.setRemoveAllWhenShown( true );
		
		Menu menu = menuMgr.createContextMenu( pgviewer.getControl() );
		pgviewer.getControl().setMenu(menu);
		
		menuMgr.addMenuListener( new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new AddPGGroup(pgviewer, m_powerGroups, m_hasOwnerRights_on_userManagement));
				manager.add(new Separator());
				
				manager.add(new AddPGItem(UserRoleTab.this, pgviewer, m_hasOwnerRights_on_userManagement));
				manager.add(new EditPGItem(UserRoleTab.this, pgviewer, m_hasOwnerRights_on_userManagement));
				manager.add(new DeletePGItem(UserRoleTab.this, pgviewer, m_hasOwnerRights_on_userManagement));
				manager.add(new Separator());
				
				manager.add(new DNDCopyPGItem(pgviewer, m_hasOwnerRights_on_userManagement));
				manager.add(new DNDPastePGItem(pgviewer, UserRoleTab.this, m_hasOwnerRights_on_userManagement));
				manager.add(new Separator());
				
				// Both entries use the same action class, picked by the string passed in.
				manager.add(new ExpandCollapseAction(pgviewer, "ExpandAll"));
				manager.add(new ExpandCollapseAction(pgviewer, "CollapseAll"));
			}
		});
	}
	
	/**
	 * Enables the add/edit/delete buttons depending on the current
	 * selection in the privileged groups tree.
	 */
	public void checkPGButtons() {
		// Example: one leaf selected enables all four buttons, one group selected disables only
		// Edit Item, and two nodes selected leave Add Group and Delete enabled.
		m_addPGGroup_btn.setEnabled(true);
		
		StructuredSelection ssel = (StructuredSelection) pgviewer.getSelection();
		if (ssel.isEmpty() == true) {
			m_addPGItem_btn.setEnabled(false);
			m_editPGItem_btn.setEnabled(false);
			m_delPGElement_btn.setEnabled(false);
		}
		else {
			m_delPGElement_btn.setEnabled(true);
			
			if (ssel.size() == 1) {
				m_addPGItem_btn.setEnabled(true);
				GroupTreeObject gto = (GroupTreeObject) ssel.getFirstElement();
				if (gto instanceof GroupTreeObjectLast) {
					m_editPGItem_btn.setEnabled(true);
				}
				else {
					m_editPGItem_btn.setEnabled(false);
				}
			}
			else {
				m_addPGItem_btn.setEnabled(false);
				m_editPGItem_btn.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds the User Filters pane: a sortable four-column view of the user policies from
	 * ServerFilterTableProvider, limited to those involving this role, with a context menu and
	 * double-click to open a policy.
	 */
	public void createUserFilterTable(SashForm sash) {
		Composite comp = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// 1st Column for image on top left
		Label l = new Label(comp, SWT.NONE);
		l.setImage(BMUI.IMAGE_FWD);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
		
		// 2nd Column for the Text "User Filters"
		m_gui.addTextReadOnlyNoBorder(comp, null, "User Filters", 1, 1, 0, 10, BMUI.font_arial8_bold);

		Composite tableComp = new Composite(comp, SWT.NONE);
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Table userFilter_tbl = new Table(
				tableComp, 
				SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
		);
		// This TABLE_TYPE value is what doubleClick checks before opening a filter.
		userFilter_tbl.setData(TABLE_TYPE, "USER_FILTER_TABLE");
		userFilter_tbl.setHeaderVisible(true);
		userFilter_tbl.setLinesVisible(true);
		
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		userFilter_tbl.setLayout(gl);
		userFilter_tbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true , true ));
		
		// add listeners to the User Filter table
		userFilter_tbl.addSelectionListener(this);
		
		m_userFilter_tv = new TableViewer( userFilter_tbl );
		// The one provider serves as content provider, label provider source, sorter and comparer
		// for this viewer.
		m_userFilterTableProvider = new ServerFilterTableProvider(
				m_userFilter_tv, 
				ServerFilterTableProvider.USER_POLICIES);
  
		// Column0: Status
		TableViewerColumn tv_col0 = new TableViewerColumn( m_userFilter_tv, SWT.NONE );
		tv_col0.setLabelProvider( m_userFilterTableProvider.labelProvider );
		TableColumn col0 = tv_col0.getColumn();
		col0.setText(ServerFilterTableProvider.COL_STATUS);
		col0.setWidth( 25 );
		// Each header click goes to sortListenerUserFilterTable, which uses the header text as the
		// sort key.
		col0.addListener(SWT.Selection, sortListenerUserFilterTable );
		
		// Column1: Name
		TableViewerColumn tv_col1 = new TableViewerColumn( m_userFilter_tv, SWT.NONE );
		tv_col1.setLabelProvider( m_userFilterTableProvider.labelProvider );
		TableColumn col1 = tv_col1.getColumn();
		col1.setText(ServerFilterTableProvider.COL_NAME);
		col1.setWidth( 200 );
		col1.addListener(SWT.Selection, sortListenerUserFilterTable );
		
		// Column 2: Description
		TableViewerColumn tv_col2 = new TableViewerColumn( m_userFilter_tv, SWT.LEFT ); 
		tv_col2.setLabelProvider( m_userFilterTableProvider.labelProvider );
		TableColumn col2 = tv_col2.getColumn();
		col2.setText(ServerFilterTableProvider.COL_DESC);
		col2.setWidth( 250 );
		col2.addListener(SWT.Selection, sortListenerUserFilterTable );
		
		// Column 3: Attachment Filters
		TableViewerColumn tv_col3 = new TableViewerColumn( m_userFilter_tv, SWT.LEFT );
		tv_col3.setLabelProvider( m_userFilterTableProvider.labelProvider );
		TableColumn col3 = tv_col3.getColumn();
		col3.setText( ServerFilterTableProvider.COL_ATTR_FILTERS );
		col3.setWidth( 200 );
		col3.addListener(SWT.Selection, sortListenerUserFilterTable );
		
		// assign layout
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col0, new ColumnWeightData(0, col0.getWidth()));
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		// Only the attachment-filter column, with weight 100, takes up spare width.
		tableLayout.setColumnData(col3, new ColumnWeightData(100, col3.getWidth()));
		
		m_userFilter_tv.setContentProvider( m_userFilterTableProvider );
		m_userFilter_tv.setInput( m_userFilterTableProvider.getElements( null ) );
		
		m_userFilter_tv.addDoubleClickListener(this);
		
		m_userFilter_tv.refresh(true);
		// The initial sort is Name ascending, which is the state the sort listener reads on the
		// first header click.
		userFilter_tbl.setSortColumn( col1 );
		userFilter_tbl.setSortDirection( SWT.UP );
		m_userFilter_tv.setSorter( m_userFilterTableProvider );
		m_userFilter_tv.setComparer( m_userFilterTableProvider );
		
		// m_selectedRole is already set by the constructor; RefreshUserFilterTable later rebuilds
		// the same filter from the current role name.
		UserRoleTableFilter filter = new UserRoleTableFilter( m_selectedRole.getName() );
		ViewerFilter[] filters = new ViewerFilter[1];
		filters[0] = filter;
		m_userFilter_tv.resetFilters();
		m_userFilter_tv.setFilters( filters );
		
		// NO_RECREATE keeps one tooltip window while the pointer moves within a cell.
		FancyToolTipSupport.enableFor(m_userFilter_tv, ToolTip.NO_RECREATE);
		userFilter_tbl.setToolTipText("");
		
		createContentMenu_UserFilterTable(m_userFilter_tv);
	}
	
	/**
	 * Gives the user-filter table a menu that is rebuilt on each opening, so the actions read the
	 * selection and the current rights at that moment.
	 */
	public void createContentMenu_UserFilterTable(final TableViewer tableViewer) {
		MenuManager menuMgr = new MenuManager( "#PopupMenu" );
		menuMgr.setRemoveAllWhenShown( true );
		
		Menu menu = menuMgr.createContextMenu( tableViewer.getControl() );
		tableViewer.getControl().setMenu( menu );
		
		menuMgr.addMenuListener( new IMenuListener() {
			
			public void menuAboutToShow(IMenuManager manager) {
				
				// The selection is taken once and passed to the remove and open actions, which fix
				// their target in their constructors.
				StructuredSelection ssel = (StructuredSelection) tableViewer.getSelection();
				
				manager.add(new ReloadUserFilterTableAction());
				manager.add( new Separator() );
				
				manager.add(new AddFilterAction(m_instance, m_selectedRole.getName()));
				manager.add(new RemoveFilterAction(m_instance,ssel));
				manager.add(new Separator());
				
				manager.add(new OpenFilterAction(ssel));
				manager.add(new NewFilterAction(m_instance,m_selectedRole.getName()));
			}
		});
	}
	
	/**
	 * Clicking the current sort column flips the direction; clicking another column makes it the
	 * sort column, ascending. Example: Name is sorted UP, a click on Name gives DOWN, and a click
	 * on Description then gives Description UP. The header text is the key passed to
	 * setSortingProps.
	 */
	public Listener sortListenerUserFilterTable = new Listener() {
		
		public void handleEvent(Event event) {
			
			if ( event.type == SWT.Selection ) {
				
				TableColumn sortColumn = m_userFilter_tv.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn) event.widget;
				int dir = m_userFilter_tv.getTable().getSortDirection();
				if ( sortColumn == currentColumn ) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					m_userFilter_tv.getTable().setSortColumn( currentColumn );
					dir = SWT.UP;
				}
				
				String sortIdentifier = currentColumn.getText();
				m_userFilterTableProvider.setSortingProps( sortIdentifier, dir );
				m_userFilter_tv.getTable().setSortDirection( dir );
				
				// The selection is saved before sorting and restored without scrolling, so the
				// same policies stay selected after the rows move.
				ISelection sel = m_userFilter_tv.getSelection();
				
				// Installing the sorter makes the viewer sort; when it is already installed, a
				// refresh without label updates applies the new order.
				if ( m_userFilter_tv.getSorter() != m_userFilterTableProvider ) {
					m_userFilter_tv.setSorter( m_userFilterTableProvider );
				} else { 
					m_userFilter_tv.refresh( true, false ); // Refresh will start sorting-process
				}
				
				m_userFilter_tv.setSelection( sel, false );
			}
		}
	};
	
	/**
	 * Installs owner drawing and a hover tooltip on a rights table. The tooltip reads the provider
	 * stored under CONTENT_PROVIDER, so the table data must be set before this is called, as both
	 * create methods do.
	 */
	public void addListenersToTable(final Table table) {
		
		Listener paintListener = new Listener() {
			
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.EraseItem: {
					// Clearing FOREGROUND from detail stops native text drawing, so the text drawn
					// in PaintItem is the only text in the cell.
					event.detail &= ~SWT.FOREGROUND;
					break;
				}
				case SWT.PaintItem: {
					
					int hIndent = 0;
					
					TableItem item = (TableItem) event.item;
					Image image = item.getImage(event.index);
					if (image != null) {
						Rectangle rect = image.getBounds();
						// The image is centred vertically: a row 20 high and an image 16 high give
						// an offset of 2, and a taller image gives 0 instead of a negative offset.
						// Horizontally it starts at the middle of the cell.
						int offset = Math.max(0, (event.height - rect.height) / 2);
						event.gc.drawImage(image, event.x + 4 + event.width / 2, event.y + 2 + offset);
						// Text that follows an image is shifted right by the image width plus 4
						// pixels.
						hIndent = rect.width + 4;
					}
					
					// Empty cell text comes back as null, so nothing is drawn for it.
					String text = getText(item, event.index);
					if (text != null) {
						Point size = event.gc.textExtent(text);
						int offset2 = Math.max(0, (event.height - size.y) / 2);
						event.gc.drawText(text, event.x + 4 + hIndent, event.y + 2 + offset2, true);
					}
					break;
				}
				case SWT.MeasureItem: {
					TableItem item = (TableItem) event.item;
					String text = getText(item, event.index);
					if (text != null) {
						// Example: text measuring 40 by 13 in a row 18 high gives width 44 and
						// keeps height 18, since 13 + 4 = 17 is smaller.
						Point size = event.gc.textExtent(text);
						event.width = size.x + 4;
						event.height = Math.max(event.height, size.y + 4);
					}
					break;
				}
				}
			}
			
			// Normalises empty text to null so the paint and measure cases need only a null check.
			String getText(TableItem item, int column) {
				String text = item.getText(column);
				if (text == null || text.length() == 0)
					return null;
				return text;
			}
		};
		
		Listener toolTipListener = new Listener() {
			
			// At most one tooltip shell per table is open; it is held here between events.
			Shell tooltip_shell = null;
			Label label = null;
			
			public void handleEvent(Event event) {
				
				// The column comes from the pointer x and is needed only by the hover case.
				int columnIndex = getColumnIndex(table, event.x);
				
				switch(event.type) {
					
					case SWT.Dispose :
					case SWT.KeyDown :
					case SWT.MouseMove : {
						// Any pointer move or key press closes an open tooltip, so it lasts only
						// until the next movement.
						if (tooltip_shell == null)
							break;
						tooltip_shell.dispose();
						tooltip_shell = null;
						label = null;
						break;
					}
					case SWT.MouseHover : {
						if (event.widget instanceof Table) 
						{
							Table table = (Table) event.widget;
							// Probing at x = 5, inside the first column, finds the row whichever
							// column the pointer is over.
							TableItem item = table.getItem(new Point(5, event.y));
							if (item != null && item.getData() instanceof TableItemObject) {
								
								TableItemObject tableItem = (TableItemObject) item.getData();
								String tooltip = "";
								
								// Any exception from the provider leaves the tooltip empty, which
								// skips creating a shell below.
								try {
									TableContentProvider contentProvider = (TableContentProvider) table.getData(CONTENT_PROVIDER);
									String text = contentProvider.getColumnText(tableItem, columnIndex);
									tooltip = contentProvider.getMultilineText(text, 30);
								}
								catch (Exception e) {
									tooltip = ""; 
								}
								if (tooltip.length() != 0 && ! tooltip.equals("")) {
									// A still-open shell from an earlier hover is disposed before
									// a new one is made.
									if (tooltip_shell != null && ! tooltip_shell.isDisposed() )
										tooltip_shell.dispose();
									
									Shell shell = m_folder.getShell();
									// The tooltip is a tool window over the folder's shell, using
									// the system info colours set below.
									tooltip_shell = new Shell(shell, SWT.ON_TOP | SWT.TOOL);
									
									FillLayout fl = new FillLayout();
									fl.marginWidth = 5;
									fl.marginHeight = 3;
									tooltip_shell.setLayout(fl);
									tooltip_shell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
									
									label = new Label(tooltip_shell, SWT.NONE);
									label.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
									label.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
									label.setText(tooltip);
									
									Point size = tooltip_shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
									Rectangle rect = item.getBounds(0);
									
									Point pt = table.toDisplay(rect.x, rect.y);
									// Placed 10 pixels right of the pointer and 10 below the top
									// of the row, sized to fit the label.
									tooltip_shell.setBounds(pt.x + event.x + 10, pt.y + 10, size.x, size.y);
									tooltip_shell.setVisible(true);
								}
							}
						}
						break;
					}
				}
			}
		};
		// One listener instance handles measure, paint and erase, the three events custom drawing
		// needs.
		table.addListener(SWT.MeasureItem, paintListener);
		table.addListener(SWT.PaintItem, paintListener);
		table.addListener(SWT.EraseItem, paintListener);
		
		// The tooltip listener needs key and move events as well as hover, so it can close its
		// shell.
		table.addListener(SWT.KeyDown, toolTipListener);
		table.addListener(SWT.MouseMove, toolTipListener);
		table.addListener(SWT.MouseHover, toolTipListener);
		table.addListener(SWT.MouseDown, paintListener);
	}
	
	public void setUserRole(UserRole role) {
		m_selectedRole = role;
	}
	
	public UserRole getUserRole() {
		return m_selectedRole;
	}
	
	/**
	 * The action table can be enabled or disabled (depending on the defined rights in the
	 * general tab!)
	 * 
	 * @param ti
	 */
	public void updateActionTable(TableItemObject ti) {
		
		// Disabled wins over Owner, and Owner over Guest: an item flagged both Owner and Guest
		// stores 3. With none of the three set, nothing changes.
		if ( ti.isDisabled() ) {
			setGlobalActionRights(1);
			if (isActionTableActive())
				activateActionTable(false);
		}
		else if ( ti.isOwner() ) {
			setGlobalActionRights(3);
			if (isActionTableActive() == false)
				activateActionTable(true);
		}
		else if ( ti.isGuest() ) {
			setGlobalActionRights(2);
			if (isActionTableActive() == false)
				activateActionTable(true);
		}
	}
	
	public int getGlobalActionRights() {
		return m_globalActRights;
	}
	
	public void setGlobalActionRights(int right) {
		m_globalActRights = right;
	}
	
	/**
	 * The title text changes together with the enabled state, so a disabled table is also marked
	 * in its heading.
	 */
	public void activateActionTable(boolean activate) {
		
		m_actGrpTable.setEnabled(activate);
		if (activate)
			m_actionGrpTitle.setText("Action Rights");
		else
			m_actionGrpTitle.setText("Action Rights - DISABLED!");
	}
	
	public boolean isActionTableActive() {
		return m_actGrpTable.isEnabled();
	}
	
	/**
	 * Reloads the tab while keeping unsaved work: the rights tables are rebuilt only when
	 * m_isDirty is false, the tree only when m_pgDirty is false, and the user-filter table and its
	 * snapshot are always reloaded.
	 */
	public void refreshTab() {
		
		// The title is rebuilt from the role name, which may have changed since construction.
		setCTabTitle(m_selectedRole.getName());
		
		//refresh general table
		if (m_isDirty == false) {
			// Without unsaved rights edits, new providers are built from the role, which picks up
			// its current rights.
			m_general_contentProvider = new TableContentProvider(
					m_instance,
					getUserRole(),
					GENERAL_TABLE
			);
			general_tableViewer.setContentProvider(m_general_contentProvider);
			general_tableViewer.setLabelProvider(m_general_contentProvider);
			
			general_tableViewer.setInput( m_general_contentProvider.getElements( null ) );
			general_tableViewer.refresh();
			
			//refresh action table
			m_actGrp_contentProvider = new TableContentProvider(
					m_instance, 
					getUserRole(),
					ACTION_TABLE
			);
			
			m_actGrp_tableViewer.setContentProvider(m_actGrp_contentProvider);
			m_actGrp_tableViewer.setLabelProvider(m_actGrp_contentProvider);
			
			m_actGrp_tableViewer.setInput( m_actGrp_contentProvider.getElements( null ) );
			m_actGrp_tableViewer.refresh();
		} else {
			
			// With unsaved rights edits, the existing providers are only redrawn, so the edits
			// they hold are kept.
			general_tableViewer.refresh();
			m_actGrp_tableViewer.refresh();
		}
		
		// First check, if action group table has to be enabled or disabled
		if (getGlobalActionRights() == 1) {
			if (isActionTableActive())
				activateActionTable(false);
		}
		else {
			if (isActionTableActive() == false)
				activateActionTable(true);
		}
		
		try {
			if (pgviewer != null) {
				
				// If one of the power group tree-items are dirty,
				// refresh will not be done, to not loose the changes
				if (m_pgDirty == false) {
					// The tree root is reloaded from the user manager, so m_powerGroups now points
					// at a new object.
					m_powerGroups = Repository.getInstance().getUserManager().getPowerGroups(getUserRole().getID());
					
					// check also for old tree element that where unsubmitted...
					GroupTreeObject oldRoot = (GroupTreeObject) pgviewer.getInput();
					// Nodes still marked unsubmitted in the old tree are moved into the new one
					// when it has nothing at their path and type; createPath creates any missing
					// parent group, so added but unsaved items survive the reload.
					for(GroupTreeObject el : oldRoot.getAllElements()) {
						if (el instanceof GroupTreeObjectUnsubmitted) {
	
							GroupTreeObjectUnsubmitted gl = (GroupTreeObjectUnsubmitted) el;
							
							if (m_powerGroups.searchPath(gl.getPath(), gl.getType()) == null) {
								GroupTreeObject parent = GroupTreeObject.createPath(gl.getParentPath(), m_powerGroups);
								parent.addElement(gl);
							}
						}
					}
					
					// The new root replaces the viewer input, and the expansion level matches the
					// one used at construction.
					pgviewer.setInput(m_powerGroups);
					pgviewer.expandToLevel(2);
				}
			}	
		}
		catch(Throwable e) {}

		// refresh User Filter table
		RefreshUserFilterTable();
		
		// remember original User Filters
		rememberOriginalUserFilters();
	}
	
	/**
	 * Reloads policies into the provider and rebuilds the role filter from the current role name.
	 * It does not retake the snapshot, so resetUserFilters still compares against the state from
	 * the last refreshTab.
	 */
	public void RefreshUserFilterTable() {
		
		m_userFilterTableProvider.loadFwdPolicies();
		m_userFilter_tv.setInput( m_userFilterTableProvider.getElements( null ) );
		m_userFilter_tv.refresh(true);
		
		UserRoleTableFilter filter = new UserRoleTableFilter( m_selectedRole.getName() );
		ViewerFilter[] filters = new ViewerFilter[1];
		filters[0] = filter;
		// Filters are cleared before the new one is set, so repeated refreshes never stack
		// filters.
		m_userFilter_tv.resetFilters();
		m_userFilter_tv.setFilters( filters );
	}
	
	private void rememberOriginalUserFilters() {
		
		// Reads the rows shown after filtering, so the snapshot holds only policies that involve
		// this role.
		TableItem[] userFilters = m_userFilter_tv.getTable().getItems();
		// The map is reused and cleared, so a policy that left the table since the last snapshot
		// is dropped from it.
		m_userFilters_orig.clear();
		
		for (int i = 0; i < userFilters.length; i++) {
			TableItem ti = userFilters[i];
			Object obj = ti.getData();
			if (obj != null && obj instanceof ForwardPolicy)
			{
				m_userFilters_orig.put((ForwardPolicy)obj, null);
			}
		}
	}
	
	/**
	 * Reverts filter membership to the last snapshot. Policies that appeared since then lose this
	 * role, and policies that disappeared get it back. Each policy is read fresh from
	 * FPolicyManager and only its first condition is edited. A failure on one policy is reported,
	 * and the rest are still processed.
	 */
	public void resetUserFilters() {
		
		// Current membership is read the same way as the snapshot, from the filtered table rows.
		TableItem[] tblItems = m_userFilter_tv.getTable().getItems();
		Map<ForwardPolicy,String> userFilter_current = new HashMap<ForwardPolicy,String>();
		
		for (int i = 0; i < tblItems.length; i++) {
			TableItem ti = tblItems[i];
			Object obj = ti.getData();
			if (obj != null && obj instanceof ForwardPolicy)
			{
				userFilter_current.put((ForwardPolicy) obj, null);
			}
		}
		
		// remove the role from filters that were added since the last refresh
		
		Iterator<ForwardPolicy> it = userFilter_current.keySet().iterator();
		while (it.hasNext()) {
			ForwardPolicy fp = it.next();
			if (!m_userFilters_orig.containsKey(fp))
			{
				try {
					FPolicyManager fPolManager = FPolicyManager.getInstance();
					// The policy is fetched again by name, and that copy is what gets edited and
					// saved.
					fp = fPolManager.getFPolicyByName(fp.getPolicyName());
					ForwardCondition fc = fp.getConditions().getConditionList().get(0);
					List<String> users = fc.getUsersAssociated();
					Iterator<String> it2 = users.iterator();
					while (it2.hasNext()) {
						String ur = it2.next();
						// Each entry is passed through getCorrectRoleName before comparison, so
						// every entry that resolves to this role is removed, not just an exact
						// match.
						ur = Repository.getInstance().getUserManager().getCorrectRoleName(ur);
						if (ur != null && ur.equals(m_selectedRole.getName())) {
							it2.remove();
						}
					}
					// With no users left, the condition target becomes UserManager.DUMMY_USERROLE;
					// otherwise it is rebuilt from the remaining list by getSimplifiedUserString.
					if (fc.m_users.isEmpty())
						fc.to = UserManager.DUMMY_USERROLE;
					else
						fc.to = ServerFilterView.getSimplifiedUserString(fc.m_users.toString());
					
					if (!FPolicyManager.getInstance().saveForwardPolicy(fp, fp.getPolicyName(), false))
						throw new Exception("Error saving user filter!");
				}
				catch (Exception e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Could not restore the user filters of this role!");
				}
			}
		}
		// add the role again to filters that were removed since the last refresh
		it = m_userFilters_orig.keySet().iterator();
		while (it.hasNext())
		{
			ForwardPolicy fp = it.next();
			if (!userFilter_current.containsKey(fp))
			{
				try {
					FPolicyManager fPolManager = FPolicyManager.getInstance();
					fp = fPolManager.getFPolicyByName(fp.getPolicyName());
					ForwardCondition fc = fp.getConditions().getConditionList().get(0);
					List<String> users = fc.getUsersAssociated();
					Iterator<String> it3 = users.iterator();
					String roleName;
					String tmp;
					// The role is added back only if no entry already resolves to it, so running
					// the reset twice adds no duplicate.
					boolean doesExist = false;
					while (it3.hasNext())
					{
						roleName = it3.next();
						tmp = Repository.getInstance().getUserManager().getCorrectRoleName(roleName);
						if (tmp != null && tmp.length() > 0 && tmp.equals(m_selectedRole.getName()))
						{
							doesExist = true;
							break;
						}
					}
					if (!doesExist)
					{
						// The role is appended in square brackets, the same form AddFilterAction
						// uses, and the target string is rebuilt from the list.
						fc.m_users.add("" + "[" + m_selectedRole.getName() + "]");
						fc.to = ServerFilterView.getSimplifiedUserString(fc.m_users.toString());
						if (!FPolicyManager.getInstance().saveForwardPolicy(fp, fp.getPolicyName(), false))
							throw new Exception("Error saving user filter!");
					}
				}
				catch (Exception e) {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error", "Could not restore the user filters of this role!");
				}
			}
		}
	}
	
	/**
	 * Called through ICanSetTreeDirty; marks the tree dirty and keeps the rights flag as it is.
	 */
	public void setTreeDirty() {
		setDirty(m_isDirty, true);
	}
	
	/**
	 * Changes only the rights flag and keeps the tree flag.
	 */
	public void setDirty(boolean b) {
		setDirty(b, m_pgDirty);
	}
	
	/**
	 * Single point that sets both flags: Save and Undo are enabled while either flag is set, and
	 * the title gets a '*' marker. Example: setDirty(false, true) after a tree edit enables both
	 * buttons and shows 'User Role:  * name'.
	 */
	public void setDirty(boolean b, boolean pg) {
		
		// In read-only mode the flags are not stored either, so isDirty stays false.
		if (m_readOnly)
			return;
		
		m_isDirty = b;
		m_pgDirty = pg;
		
		m_save_btn.setEnabled(isDirty());
		m_undo_btn.setEnabled(isDirty());
		
		if (b || pg)
			setText("User Role:  * " + getData(ROLE_NAME));
		else if (b == false && pg == false)
			setText("User Role:  " + getData(ROLE_NAME));
	}
	
	public boolean isDirty() {
		
		if (m_isDirty || m_pgDirty)
			return true;
		return false;
	}
	
	/**
	 * Maps an x position to a column by adding column widths left to right in creation order; both
	 * ends of each range count, so a position on a border goes to the left column. Example with
	 * widths 150, 60, 55, 55, 300: x = 180 is in 150..210 and gives 1, x = 150 gives 0, and x =
	 * 700 is past 620 and gives -1.
	 */
	public int getColumnIndex(Table t, int position) {
		
		int colIndex = -1;
		int start = 0;
		int end = 0;
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		
		TableColumn[] colList = t.getColumns();
		
		for (int index = 0; index < t.getColumnCount(); index++) {
			m.put(Integer.valueOf(index), Integer.valueOf(colList[index].getWidth()));
		}
		
		for (int index = 0; index < m.size(); index++) {
			if (index > 0)
				start += Integer.valueOf(m.get(index - 1).toString()).intValue();
			
			end = start + Integer.valueOf(m.get(index).toString()).intValue();
			
			if (position >= start && position <= end) {
				colIndex = index;
				break;
			}
		}
		
		return colIndex;
	}
	
	/**
	 * The administrator role gets a read-only suffix; mouseUp likewise refuses to toggle rights
	 * for it.
	 */
	public void setCTabTitle(String userRoleName) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("User Role:  ").append(userRoleName);
		
		if (userRoleName.equals(UserManager.ADMINISTRATOR))
			sb.append("  (Read Only!)");
		
		setText(sb.toString());
	}
	
	/**
	 * Saves rights first, then privileged groups. Both flags are cleared first; on failure the
	 * catch restores the flags of the parts not yet saved and rethrows, so widgetSelected can show
	 * the message.
	 */
	public void save() throws Exception {
		
		boolean isPowerGroups = m_pgDirty;
		boolean isUserRole = m_isDirty;
		
		setDirty(false, false);
		
		try {
			if (isUserRole) {

				// General and action rights are merged into one list and added to the role object,
				// which saveRole then sends.
				List<UserRight> generalRights = m_general_contentProvider.getRights();
				List<UserRight> actionRights = m_actGrp_contentProvider.getRights();
				List<UserRight> allRights = new ArrayList<UserRight>();
				allRights.addAll(generalRights);
				allRights.addAll(actionRights);
				m_selectedRole.addRights(allRights);
				
				boolean isSuccess = Repository.getInstance().getUserManager().saveRole( getUserRole() );
				
				if (isSuccess == false) {
					throw new Exception("Error saving User role!");
				}
				
				// Cleared once the role is stored, so a later power-group failure restores only
				// the tree flag. Example: the role saves and the group save fails, so the catch
				// calls setDirty(false, true).
				isUserRole = false;
			}
			
			if (isPowerGroups) {
				
				// work with ID's here!
				List<String> allIDsBefore = Repository.getInstance().getUserManager().getPowerGroupIDs(getUserRole().getID());
				
				// may be null
				if (allIDsBefore == null) {
					allIDsBefore = new ArrayList<String>(0);
				}
				
				// Each top-level node holds a PowerGroup and each of its children a PGItem; a new
				// PowerGroup with the same ID is filled from the tree, so the tree's own group
				// objects are not changed.
				List<GroupTreeObject> pgroups = m_powerGroups.getElements();
				List<PowerGroup> toSave = new ArrayList<PowerGroup>(pgroups.size());
				for(GroupTreeObject pggto : pgroups) {
					
					// copy by hand... so power groups are not changed!!!
					PowerGroup pg = (PowerGroup) pggto.getTreeObject().getObject();
					PowerGroup newPG = new PowerGroup(pg.m_name, pg.m_description);
					newPG.m_ID = pg.m_ID;
					
					List<GroupTreeObject> items = pggto.getElements();
					for(GroupTreeObject item : items) {
						newPG.add((PGItem) item.getTreeObject().getObject());
					}
					
					// save..
					toSave.add(newPG);
					// Each ID still in the tree is struck from the before list, so what remains
					// are deleted groups. Example: before [a, b, c] and tree [a, c] leave [b] for
					// deletePowerGroups.
					allIDsBefore.remove(pg.m_ID);
				}
				
				ScPutPowerGroups sc = null;
				// With no groups in the tree no save call is made; sc stays null and the check
				// below skips the error test.
				if (toSave.size() > 0)
					sc = Repository.getInstance().getUserManager().savePowerGroup(getUserRole().getID(), toSave, true);

				if (sc != null && sc.isSuccess() == false) {
					throw new Exception(sc.getLastException() != null ? sc.getLastException().getMessage() : "Error saving privileged groups!");
				}
				
				// Deletion runs only after the save succeeded, and only when some earlier ID no
				// longer appears in the tree.
				if (allIDsBefore.size() > 0) {
					ScDeletePowerGroup scd = Repository.getInstance().getUserManager().deletePowerGroups(getUserRole().getID(), allIDsBefore, true);
					if (scd.isSuccess() == false) {
						throw new Exception(scd.getLastException() != null ? scd.getLastException().getMessage() : "Error deleting privileged groups!");
					}
				}
			}
		}
		catch(Exception e) {
			// Restores the flags of the parts not saved, so Save and Undo come back on and the
			// user can retry.
			setDirty(isUserRole, isPowerGroups);
			throw e;
		}
	}
	
	/**
	 * Run by widgetSelected only after a successful save; any error from clean is ignored.
	 */
	public void clearPowerGroups() {
		try {
			m_powerGroups.clean();
		}
		catch(Throwable e) {}
	}
	
	/**
	 * Reverts rights through the providers and drops unsubmitted tree nodes. When doRefresh is
	 * true it also reverts filter membership and runs the refresh action. Both dirty flags are
	 * cleared at the end in every case.
	 */
	public void undo(boolean doRefresh) {
		
		m_general_contentProvider.undo(general_tableViewer);
		
		// The action table is undone only while enabled, matching the state set by
		// updateActionTable.
		if (isActionTableActive())
			m_actGrp_contentProvider.undo(m_actGrp_tableViewer);
		
		if (pgviewer != null && pgviewer.getTree().isDisposed() == false) {
			
			// remove new entries
			GroupTreeObject oldRoot = (GroupTreeObject) pgviewer.getInput();
			// Every node marked unsubmitted is removed, which covers both newly added items and
			// edited items from openPGItemDialog.
			for(GroupTreeObject el : oldRoot.getAllElements()) {
				if (el instanceof GroupTreeObjectUnsubmitted) {
					GroupTreeObjectUnsubmitted gl = (GroupTreeObjectUnsubmitted) el;
					gl.getParent().removeElement(gl);
				}
			}
			
			pgviewer.refresh(true);
		}
		
		if (doRefresh)
		{
			// resetUserFilters compares the table as it now stands with the snapshot, so it runs
			// before the refresh action.
			resetUserFilters();
			RefreshUserRoleTabAction refreshAction = new RefreshUserRoleTabAction();
			refreshAction.run();
		}
		
		// settings can be changed...reset status
		setDirty(false, false);
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	/**
	 * Buttons are told apart by their data, compared with the keys given to m_gui.addButton; other
	 * sources such as the user-filter table are ignored.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		
		if (obj instanceof Button) {
			Button b =(Button) obj;
			String name = (String) b.getData();
			
			if (BUTTON_SAVE.equals(name)) {
				
				// clearPowerGroups runs only when save returns normally; a failure shows the
				// exception message, and save has already restored the dirty flags.
				try {
					save();
					
					clearPowerGroups();
				} catch (Exception e1)
				{
					MessageDialog.openError(
							Display.getCurrent().getActiveShell(),
							"Error",
							e1.getMessage()
					);
				}
			} else if (BUTTON_UNDO.equals(name)) {
				undo(true);
				
			} else if (ADDITEM.equals(name)) {
				AddPGItem addAction = new AddPGItem(this, pgviewer, m_hasOwnerRights_on_userManagement);
				addAction.run();
				
			} else if (DELETEITEM.equals(name)) {
				DeletePGItem delAction = new DeletePGItem(this, pgviewer, m_hasOwnerRights_on_userManagement);
				delAction.run();
				
			} else if (EDITITEM.equals(name)) {
				EditPGItem editAction = new EditPGItem(this, pgviewer, m_hasOwnerRights_on_userManagement);
				editAction.run();
				
			} else if (ADDPG.equals(name)) {
				AddPGGroup addAction = new AddPGGroup(pgviewer, m_powerGroups, m_hasOwnerRights_on_userManagement);
				addAction.run();
			}
		}
	}
	
	public void mouseDoubleClick(MouseEvent e) {
	}
	
	/**
	 * Any mouse press in a rights table clears its selection, so editing happens through mouseUp
	 * and not through row selection.
	 */
	public void mouseDown(MouseEvent e) {
		
		Object o = e.getSource();
		if (o instanceof Table) {
			Table table = (Table) o;
			table.deselectAll();
		}
	}
	
	/**
	 * Toggles a rights cell on release of the left button. The provider updates the item, the tab
	 * becomes dirty, and the item with ID "1007" also updates the action table.
	 */
	public void mouseUp(MouseEvent e) {
		
		if (e.button == 1) {
			
			// Rights are read again on each click rather than taken from
			// m_hasOwnerRights_on_userManagement.
			if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) != UserRight.OWNER)
				return;
			
			Table table = (Table)e.getSource();
			
			// The same probe at x = 5 as the tooltip code finds the row regardless of column.
			TableItem item = table.getItem( new Point(5, e.y));
			
			if (item == null)
				return;
			
			int columnIndex = getColumnIndex(table, e.x);
			
			// Only columns 1 to 3 (Disabled, Guest, Owner) are editable, and never for the
			// administrator role; column 0, column 4 and -1 beyond the last column are ignored.
			if (! (getUserRole().getName().equals(UserManager.ADMINISTRATOR)) && columnIndex > 0 && columnIndex < 4) {
				
				TableItemObject ti = (TableItemObject) item.getData();
				if (ti == null)
					return;
				
				TableContentProvider contentProvider = (TableContentProvider) 
				table.getData(CONTENT_PROVIDER);
				
				TableViewer tableViewer = (TableViewer) table.getData(TABLE_VIEWER);
				// The provider and viewer come from the table data, so the same code serves both
				// rights tables.
				contentProvider.update(ti, columnIndex, tableViewer);
				
				// Only the rights flag is set; the tree flag keeps its value.
				setDirty(true, m_pgDirty);
				
				// Only the item with ID "1007" decides whether the action table is enabled; the
				// tab is read from the table data.
				if (ti.getItemID().equals("1007")) {
					UserRoleTab tab = (UserRoleTab) table.getData(TAB);
					tab.updateActionTable(ti);
				}
			}
		}
	}
	
	@Override
	public void dispose() {
		// The content composite is a child of the folder, not of this item, so it is disposed here
		// before the item itself.
		m_compInTab.dispose();
		super.dispose();
	}
	
	/**
	 * Opens PGItemDialog for a node whose object is a PGItem, passing its parent group's
	 * PowerGroup. On OK the node is replaced by a new unsubmitted node holding the result and the
	 * tree flag is set; on cancel a node that is only unsubmitted is removed, so an item started
	 * by AddPGItem and then cancelled leaves nothing in the tree.
	 */
	private void openPGItemDialog(STreeViewer tv, GroupTreeObject pgigto) throws Exception {
		
		Object old = pgigto.getTreeObject().getObject();
		if (old instanceof PGItem) {
			
			GroupTreeObject pgroupParent = pgigto.getParent();
			PGItemDialog pd = new PGItemDialog(pgviewer.getControl().getShell(), (PowerGroup)pgroupParent.getTreeObject().getObject(), (PGItem)old);
			pd.setBlockOnOpen(true);
			int res = pd.open();
			
			if (res == Window.OK) {
				pd.getPowerGroup();
				PGItem pgitem = pd.getResultPGItem();
				
				// The old node is removed before the edited one is added, so the group never holds
				// both.
				pgroupParent.removeElement(pgigto);
				
				setDirty(m_isDirty, true);
				
				// add with cut, since this elemnet was edited
				GroupTreeObjectUnsubmitted changed = new GroupTreeObjectUnsubmitted(
						new TreeObject(pgitem.toString(), BMUI.type_file, pgitem), 
						null,
						"IMAGE_FILE_CUT");
				
				pgroupParent.addElement(changed);
				
				pgviewer.refresh();
				
				// The parent group is expanded so the edited item is visible.
				if (tv.getExpandedState(pgroupParent) == false)
					tv.setExpandedState(pgroupParent, true);
				
			}
			else {
				// remove it again, if it was added as unsubmitted only
				if ( pgigto instanceof GroupTreeObjectUnsubmitted)
					pgigto.getParent().removeElement(pgigto);
			}
		}
	}
	
	
	/**
	 * Only the user-filter viewer registers this listener; the TABLE_TYPE check still limits the
	 * open action to that table.
	 */
	public void doubleClick(DoubleClickEvent event)
	{
		Object o = event.getSource();
		
		if (o instanceof TableViewer) {
			TableViewer tv = (TableViewer) o;
			String type = (String) tv.getTable().getData(TABLE_TYPE);
			
			if (type.equals("USER_FILTER_TABLE"))
			{
				StructuredSelection ssel = (StructuredSelection) tv.getSelection();
				OpenFilterAction openUserFilter = new OpenFilterAction(ssel);
				openUserFilter.run();
			}
		}
	}
	
	/**
	 * Opens the first selected ForwardPolicy in the server filter view. Enabled only with owner
	 * rights on user management, at least guest rights on server filters, and a selection whose
	 * first element is a ForwardPolicy.
	 */
	public class OpenFilterAction
		extends Action
	{
		private ForwardPolicy m_fp = null;
		
		public OpenFilterAction(StructuredSelection ssel)
		{
			super("openUserFilter");
			setId("openuserfilter");
			setText("Open Filter");
			
			setImageDescriptor(BMUI.IMAGE_DESCR_FWD);
			
			if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER || Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.GUEST ||  ssel == null || ssel.isEmpty() == true)
			{
				setEnabled(false);
			}
			else if (ssel != null && !ssel.isEmpty())
			{
				if ( !ssel.isEmpty() )
				{
					Object o = ssel.getFirstElement();
					if (o instanceof ForwardPolicy) {
						m_fp = (ForwardPolicy)o;
					}
				}
				if ( m_fp == null )
					setEnabled( false );
			}
		}
		/**
		 * The enabled check is repeated here, since run can also be called directly, as
		 * doubleClick does.
		 */
		public void run() {
			if (!isEnabled())
				return;
			List<ForwardPolicy> selItems = new ArrayList<ForwardPolicy>();
			selItems.add(m_fp);
			try
			{
				// The server filter view is shown first, then the selected policy is opened in it;
				// any error is swallowed.
				ShowViewAction activateView = new ShowViewAction(1009, 1,
						"com.britevio.boom.gui.views.serverfilterview",
						"Server Filters View",
						BMUI.IMAGE_DESCR_FWD
				);
				activateView.run();
				
				ServerFilterOverviewTab.OpenServerFilterAction action = new ServerFilterOverviewTab.OpenServerFilterAction(selItems);
				action.run();
			}
			catch( Throwable t ) {}
		}
	}
	
	/**
	 * Lets the user pick a policy that does not yet involve this role and adds the role to it.
	 * Needs at least guest rights on server filters, owner rights on user management, a non-empty
	 * role name and a tab.
	 */
	public class AddFilterAction
		extends Action
	{
		private String m_currUserRole = null; 
		private UserRoleTab m_userRoleTab = null;
		
		public AddFilterAction(UserRoleTab userRoleTab, String currUserRole)
		{
			super("addUserFilter");
			setId("adduserfilter");
			setText("Add Filter");
			
			m_currUserRole = currUserRole;
			m_userRoleTab = userRoleTab;
			
			if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.GUEST || Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER || m_currUserRole == null || m_currUserRole.length() == 0 || m_userRoleTab == null) 
				setEnabled(false);
		}
		
		public void run()
		{
			if (!isEnabled())
				return;
			
			// The dialog lists only policies that do not already contain the role, using
			// TableFilter.
			UserFilterDialog ufd = new UserFilterDialog(UserRoleTab.this.getParent().getShell(), m_currUserRole);
			ufd.setBlockOnOpen(true);
			try {
				ufd.open();
				if (ufd.getReturnCode() == Window.OK) {
					String fPolName = ufd.getSelectedUserFilter();
					// A null name means nothing was picked before OK, which is reported and ends
					// the action.
					if (fPolName == null) {
						new ShowMessageBox("Add Filter", "No user filter selected!", SWT.ICON_ERROR);
						return;
					}
					FPolicyManager fPolManager = FPolicyManager.getInstance();
					ForwardPolicy fp = fPolManager.getFPolicyByName(fPolName);
					// Only the first condition of the policy is read and changed.
					ForwardCondition fc = fp.getConditions().getConditionList().get(0);
					List<String> users = fc.getUsersAssociated();
					Iterator<String> it = users.iterator();
					String roleName;
					String tmp;
					while (it.hasNext())
					{
						roleName = it.next();
						tmp = Repository.getInstance().getUserManager().getCorrectRoleName(roleName);
						// If any entry already resolves to this role, the action ends without
						// saving.
						if (tmp != null && tmp.length() > 0 && tmp.equals(m_selectedRole.getName()))
							return;
						
					}// user role is not associated yet... add it at the end
					fc.m_users.add("" + "[" + m_selectedRole.getName() + "]");
					
					fc.to = ServerFilterView.getSimplifiedUserString(fc.m_users.toString());
					
					// The table is reloaded only on a successful save. The snapshot is not
					// retaken, so until the next refreshTab an undo removes the role from this
					// policy again.
					boolean success = FPolicyManager.getInstance().saveForwardPolicy(fp, fp.getPolicyName(), false);
					if (success)
						RefreshUserFilterTable();
				}
			} catch (RuntimeException e) {}
		}
	}// end class AddFilterAction
	
	/**
	 * Switches the server filter view to its user-filter tab and starts a new policy for this role
	 * name; enabled under the same rights as AddFilterAction.
	 */
	public class NewFilterAction
		extends Action
	{
		private UserRoleTab m_userRoleTab = null;
		private String m_userRoleName = null;
		
		public NewFilterAction(UserRoleTab userRoleTab, String userRoleName)
		{
			super("newUserFilter");
			setId("newuserfilter");
			setText( "New Filter");
			setImageDescriptor(BMUI.IMAGE_DESCR_FWD);
			
			if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.GUEST || Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER || userRoleTab == null || userRoleName == null)
			{
				setEnabled(false);
			} else {
				m_userRoleTab = userRoleTab;
				m_userRoleName = userRoleName;
			}
		}
		
		public void run()
		{
			if (!isEnabled())
				return;
			
			try
			{
				ShowViewAction activateView = new ShowViewAction(1009, 1,
						"com.britevio.boom.gui.views.serverfilterview",
						"Server Filters View",
						BMUI.IMAGE_DESCR_FWD
				);
				activateView.run();
				
				// The view must already exist after activateView, since getInstance and
				// getUserFilterTab are called on it directly.
				ServerFilterUsersTab userTab = ServerFilterView.getInstance().getUserFilterTab();
				ServerFilterView.getInstance().getFolder().setSelection(userTab);
				userTab.newFPolicy(m_userRoleName);
			}
			catch (Throwable t) {}
		}
	}// end class NewFilterAction
	
	/**
	 * Removes this role from the first selected policy and saves it; enabled under the same rights
	 * as AddFilterAction and only with a non-empty selection.
	 */
	public class RemoveFilterAction
		extends Action
	{
		private UserRoleTab m_userRoleTab = null;
		private ForwardPolicy m_fp = null;
		
		public RemoveFilterAction(UserRoleTab userRoleTab, StructuredSelection ssel)
		{
			super("removeUserFilter");
			setId("removeuserfilter");
			setText("Remove Filter");
			
			ISharedImages sharedImages = 
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
	 		
			m_userRoleTab = userRoleTab;
			if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.GUEST || Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER || m_userRoleTab == null || ssel == null || ssel.isEmpty() == true)
			{
				setEnabled(false);
			} else {
				// The first selected element is taken as the policy; run then fetches a fresh copy
				// by its name.
				m_fp = (ForwardPolicy)ssel.getFirstElement();
				if ((m_fp) == null)
					setEnabled( false );
			}
		}
		
		public void run()
		{
			if (!isEnabled())
				return;
			
			try {
				FPolicyManager fPolManager = FPolicyManager.getInstance();
				ForwardPolicy fp = fPolManager.getFPolicyByName(m_fp.getPolicyName());
				ForwardCondition fc = fp.getConditions().getConditionList().get(0);
				List<String> users = fc.getUsersAssociated();
				Iterator<String> it = users.iterator();
				while (it.hasNext())
				{
					String ur = it.next();
					ur = Repository.getInstance().getUserManager().getCorrectRoleName(ur);
					// Every entry that resolves to this role is removed, as in resetUserFilters.
					if (ur != null && ur.equals(m_selectedRole.getName()))
					{
						it.remove();
					}
				}
				// An emptied user list gets the DUMMY_USERROLE target, as in resetUserFilters.
				if (fc.m_users.isEmpty())
				{
					fc.to = UserManager.DUMMY_USERROLE;
				} else {
					fc.to = ServerFilterView.getSimplifiedUserString(fc.m_users.toString());
				}
				boolean success = FPolicyManager.getInstance().saveForwardPolicy(fp, fp.getPolicyName(), false);
				// Like AddFilterAction, this does not retake the snapshot, so an undo before the
				// next refreshTab puts the role back.
				if (success)
					RefreshUserFilterTable();
			} catch (Throwable t) {}
		}
	} //end class
	
	/**
	 * Reloads the user-filter table only; the snapshot used by resetUserFilters stays as it was.
	 */
	public class ReloadUserFilterTableAction
		extends Action
	{
		public ReloadUserFilterTableAction()
		{
			super("refreshfiltertable");
			setId("refreshfiltertable");
			setText("Refresh");
			setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
		}
		
		public void run() {
			RefreshUserFilterTable();
		}// end run()
	}
	
	/**
	 * Modal, resizable dialog listing the user policies that do not yet include the role; after
	 * OK, getSelectedUserFilter returns the name of the picked policy, or null if none was
	 * clicked.
	 */
	private class UserFilterDialog
		extends Dialog
	{
		private Table m_table = null;
		private TableViewer m_tv = null;
		private String m_selection = null;
		private String m_userRole = null;
		
		public UserFilterDialog(Shell parentShell, String userRole) {
			super( parentShell );
			super.setShellStyle( SWT.APPLICATION_MODAL | SWT.MAX | SWT.MIN | SWT.RESIZE );
			setDefaultImage(BMUI.IMAGE_FWD);
			
			m_userRole = userRole;
		}
		
		protected Control createDialogArea( Composite parent ) {
			super.getShell().setText("User Filter");
			GUIDisplayElements gui = new GUIDisplayElements();
			Composite mainComp = (Composite) super.createDialogArea(parent);
			GridLayout gl = new GridLayout( 1, false );
			gl.marginTop = 7;
			gl.marginRight = 7;
			gl.marginLeft = 7;
			mainComp.setLayout( gl );
			GridData gd = new GridData( SWT.FILL,SWT.FILL, true, true );
			// The size hints give the dialog a starting area of 700 by 350 pixels.
			gd.widthHint = 700;
			gd.heightHint = 350;
			mainComp.setLayoutData( gd );
			gui.addTextField( mainComp,null, "Select User Filter: ",2,1,1,1,null );
			
			// Any error while building the table is swallowed, so the dialog still opens, possibly
			// without a list.
			try {
				createTable( mainComp );
			} catch (Exception e) {}
			
			return mainComp;
		}
		
		public void createTable( Composite parent ) {
			Composite table_comp = new Composite(parent, SWT.BORDER);
			GridLayout gl = new GridLayout( 1, false );
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			table_comp.setLayout( gl );
			table_comp.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true ) );
			
			m_table = new Table(
					table_comp,
					SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE
			);
			m_table.setData("USER_FILTER_TABLE");
			m_table.setHeaderVisible(true);
			m_table.setLinesVisible(true);
			
			m_table.setLayout( gl );
			m_table.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true , true ));
			
			// m_selection holds the last selected policy name, even when the dialog is later
			// cancelled; AddFilterAction reads it only after OK.
			m_table.addSelectionListener( new SelectionListener() {
				
				public void widgetDefaultSelected( SelectionEvent e ) {}
				
				public void widgetSelected( SelectionEvent e ) {
					StructuredSelection sel = (StructuredSelection) m_tv.getSelection();
					
					if ( ! sel.isEmpty() ) {
						ForwardPolicy fp = (ForwardPolicy) sel.getFirstElement();
						m_selection = fp.getPolicyName();
					}
				}
			});
			
			// add viewer...
			m_tv = new TableViewer(m_table);
			ServerFilterTableProvider tableProvider = new ServerFilterTableProvider(
					m_tv, 
					ServerFilterTableProvider.USER_POLICIES 
			);
			// Policies are loaded into this dialog's own provider, independent of the tab's table.
			tableProvider.loadFwdPolicies();
			
			// Column0: Status
			TableViewerColumn tv_col0 = new TableViewerColumn( m_tv, SWT.NONE );
			tv_col0.setLabelProvider( tableProvider.labelProvider );
			TableColumn col0 = tv_col0.getColumn();
			col0.setText(ServerFilterTableProvider.COL_STATUS);
			col0.setWidth( 25 );
			
			// Column1: Name
			TableViewerColumn tv_col1 = new TableViewerColumn( m_tv, SWT.NONE );
			tv_col1.setLabelProvider( tableProvider.labelProvider );
			TableColumn col1 = tv_col1.getColumn();
			col1.setText(ServerFilterTableProvider.COL_NAME);
			col1.setWidth( 200 );
			
			// Column 2: Description
			TableViewerColumn tv_col2 = new TableViewerColumn( m_tv, SWT.NONE );
			tv_col2.setLabelProvider( tableProvider.labelProvider );
			TableColumn col2 = tv_col2.getColumn();
			col2.setText(ServerFilterTableProvider.COL_DESC);
			col2.setWidth( 220 );
			
			// Column 3: Attachment Filters
			TableViewerColumn tv_col3 = new TableViewerColumn( m_tv, SWT.NONE );
			tv_col3.setLabelProvider( tableProvider.labelProvider );
			TableColumn col3 = tv_col3.getColumn();
			col3.setText( ServerFilterTableProvider.COL_ATTR_FILTERS );
			col3.setWidth( 200 );
			
			TableColumnLayout tableLayout = new TableColumnLayout();
			table_comp.setLayout(tableLayout);
			
			tableLayout.setColumnData(col0, new ColumnWeightData(0, col0.getWidth()));
			tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
			tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
			tableLayout.setColumnData(col3, new ColumnWeightData(100, col3.getWidth()));
			
			m_tv.setContentProvider( tableProvider );
			m_tv.setInput( tableProvider.getElements( null ) );
			m_tv.refresh(true);
			
			// Double-clicking a row selects it and closes the dialog as if OK were pressed.
			m_tv.addDoubleClickListener( new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					StructuredSelection ssel = (StructuredSelection) m_tv.getSelection();
					if ( ! ssel.isEmpty() ) {
						ForwardPolicy fp = (ForwardPolicy) ssel.getFirstElement();
						m_selection = fp.getPolicyName();
						okPressed();
					}
				}
			});
			
			// Hides policies that already involve the role, so the user can only pick new ones.
			TableFilter tblFilter = new TableFilter(m_userRole);
			ViewerFilter []filters = new ViewerFilter[1]; 
		    filters[0] = tblFilter;
		    m_tv.setFilters(filters);
		}
		
		public String getSelectedUserFilter() {
			return m_selection;
		}
		
		protected void okPressed() {
			super.okPressed();
		}
		
		protected void cancelPressed() {
			super.cancelPressed();
		}
		
		/**
		 * The table is disposed before the dialog closes; any error from that is ignored.
		 */
		public boolean close() {
			try {
				m_table.dispose();
			} catch (Throwable t) {}
			
			return super.close();
		}
	}// end class UserFilterDialog
	
	/**
	 * Hides policies whose user list already contains this role, comparing after
	 * getCorrectRoleName on both sides and trimming each entry. Example: a policy whose entries
	 * resolve to 'sales' and 'ops' is hidden for role 'ops' and shown for role 'hr'. If the role
	 * name resolves to null or empty, every non-null policy is shown.
	 */
	private class TableFilter 
		extends ViewerFilter
	{
		private String m_userRole = null;
		
		public TableFilter (String userRole)
		{
			// The role name is resolved once, when the filter is built.
			m_userRole = Repository.getInstance().getUserManager().getCorrectRoleName(userRole);
		}
		
		public boolean select (Viewer v, Object p, Object o) {
			if (o == null)
				return false;
			
			boolean isVisible = true;
			if (m_userRole != null && m_userRole.length() > 0)
			{
				ForwardPolicy fp = (ForwardPolicy) o;
				List<String> userRoles = fp.getAllUsers();
				
				for (int i=0; i<userRoles.size(); i++)
				{
					String ur = userRoles.get(i).trim();
					ur = Repository.getInstance().getUserManager().getCorrectRoleName(ur);
					if (ur != null && ur.equals(m_userRole))
					{
						isVisible = false;
						break;
					}
				}
			}
			return isVisible;
		}
	}// end class TableFilter
	
	
	/**
	 * Asks for a name and adds a new empty PowerGroup under the tree root; an empty name does
	 * nothing, and a name already found by findFirstGroup as a folder is refused with a message.
	 */
	private class AddPGGroup
	 	extends Action {
		
		private STreeViewer m_tv = null;
		private GroupTreeObject m_pgGroup = null;
		
		public AddPGGroup(STreeViewer treeViewer, GroupTreeObject powerGroups, boolean hasOwnerRights) {
			super("AddGroup");
			setText("Add Group");
			setId("addgroup");
			m_tv = treeViewer;
			m_pgGroup = powerGroups;
			
			if (hasOwnerRights == false || m_pgGroup == null) {
				setEnabled(false); 
			}
		}
		
		public void run() {
			
			if (isEnabled() == false) {
				return;
			}
			
			SinglelineInputDialog slid = new SinglelineInputDialog(
					getControl().getShell(),
					" Add Privileged Group ",
				    " Privileged Group Name:",
				    "",
				    null);
			slid.setBlockOnOpen(true);
			int res = slid.open();
			if (res ==  Window.OK) {
				String pgName = slid.getValue();
				
				if (pgName != null && pgName.length() > 0) {
					
					GroupTreeObject gto = m_pgGroup.findFirstGroup(pgName, BMUI.type_folder);
					if (gto != null) {
						// do not do anything!
						new ShowMessageBox( "Add Group", "Privileged Group does allready exist!", SWT.ICON_ERROR );
						return;
					}
					else {
						// create a PowerGroup
						PowerGroup newPG = new PowerGroup(pgName, "");
						// The node type is BMUI.type_folder, the same type the duplicate check
						// searches for.
						GroupTreeObject gto_new = new GroupTreeObject(
								new TreeObject(newPG.m_name, BMUI.type_folder, newPG));
						m_pgGroup.addElement(gto_new);
						
						m_tv.refresh();
						// The new group is selected, which also updates the buttons through the
						// selection listener, and the tree flag is set.
						m_tv.setSelection(new StructuredSelection(gto_new));
						setDirty(m_isDirty,true);
					}
				}
			}
		}
	}
	
	/**
	 * Adds a PGItem to the selected group, or to the leaf's parent group when a leaf is selected,
	 * by opening the item dialog on a temporary node.
	 */
	private class AddPGItem
		extends Action {
		
		private UserRoleTab m_tab = null;
		private GroupTreeObject m_pgGroup = null;
		private STreeViewer m_tv = null;
		
		public AddPGItem(UserRoleTab userRoleTab, STreeViewer treeViewer, boolean hasOwnerRights) {
			super("AddItem");
			setText("Add Item");
			setId("additem");
			m_tab = userRoleTab;
			m_tv = treeViewer;
			
			if (hasOwnerRights == false || 
				m_tv == null ||
				m_tab == null ||
				m_tv.getSelection().isEmpty() ||
				((StructuredSelection) m_tv.getSelection()).size() > 1) {
				
				setEnabled(false);
			}
			else {
				StructuredSelection ssel = (StructuredSelection) m_tv.getSelection();
				m_pgGroup = (GroupTreeObject) ssel.getFirstElement();
				if (m_pgGroup == null) {
					setEnabled(false);
				}
				else {
					// A selected leaf means its parent group is the target, so Add Item works from
					// either level.
					if (m_pgGroup instanceof GroupTreeObjectLast) {
						m_pgGroup = m_pgGroup.getParent();	
					}
				}
			}
		}
		
		public void run() {

			if (isEnabled() == false) {
				return;
			}
			
			try {
				// The dialog starts from a default item: RESTRICT, MODIFY, type pol and an empty
				// string.
				PGItem item = new PGItem(PGEntityPermissionFlag.RESTRICT, PGEntityAction.MODIFY, ObjectType.pol, "");
				GroupTreeObjectUnsubmitted newItem = new GroupTreeObjectUnsubmitted(
						new TreeObject(item.toString(), BMUI.type_file, item), 
						null,
						null);
				// The temporary node is attached first, so openPGItemDialog can find its parent
				// group through getParent.
				m_pgGroup.addElement(newItem);
				m_tv.refresh();
				
				try {
					m_tab.openPGItemDialog(m_tv, newItem);
				}
				catch(Throwable e) {}
				
				// The temporary node is detached if it still has a parent; on OK, openPGItemDialog
				// has already put a separate node holding the result in its place.
				if (newItem.getParent() != null)
					newItem.getParent().removeElement(newItem);
				
				m_tv.refresh();
				// Calling setDirty with the current flags brings the buttons and title up to date
				// with the tree flag the dialog may have set.
				m_tab.setDirty(m_tab.m_isDirty, m_tab.m_pgDirty);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Edits the selected item through openPGItemDialog; enabled only for exactly one selected leaf
	 * and owner rights.
	 */
	private class EditPGItem
		extends Action {
		
		private UserRoleTab m_tab = null;
		private GroupTreeObject m_selItem = null;
		private STreeViewer m_tv = null;
		
		public EditPGItem(UserRoleTab userRoleTab, STreeViewer treeViewer, boolean hasOwnerRights) {
			super("EditItem");
			setText("Edit Item");
			setId("edititem");
			m_tab = userRoleTab;
			m_tv = treeViewer;
			
			if (hasOwnerRights == false || 
				m_tv == null ||
				m_tab == null ||
				m_tv.getSelection().isEmpty() ||
				((StructuredSelection) m_tv.getSelection()).size() > 1) {
				
				setEnabled(false);
			}
			else {
				StructuredSelection ssel = (StructuredSelection) m_tv.getSelection();
				m_selItem = (GroupTreeObject) ssel.getFirstElement();
				if (m_selItem == null ||
					(m_selItem != null && ! (m_selItem instanceof GroupTreeObjectLast))) {
					
					setEnabled(false);
				}
			}
		}
		
		public void run() {
			
			if (isEnabled() == false) {
				return;
			}
			
			try {
				m_tab.openPGItemDialog(m_tv, m_selItem);
				// As in AddPGItem, the current flags are applied again so buttons and title show a
				// tree edit.
				m_tab.setDirty(m_tab.m_isDirty, m_tab.m_pgDirty);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Removes every selected node from its parent; multi-selection is allowed, and a selected
	 * group is removed with its items.
	 */
	private class DeletePGItem
		extends Action {
		
		private UserRoleTab m_tab = null;
		private STreeViewer m_tv = null;
		
		public DeletePGItem(UserRoleTab userRoleTab, STreeViewer treeViewer, boolean hasOwnerRights) {
			super("DeleteItem");
			setText("Delete Item");
			setId("deleteitem");
			
			ISharedImages sharedImages = 
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
			
			m_tab = userRoleTab;
			m_tv = treeViewer;
			
			if (hasOwnerRights == false || 
				m_tv == null ||
				m_tv.getSelection().isEmpty() ||
				m_tab == null) {
				
				setEnabled(false);
			}
		}
		
		public void run() {
			
			if (isEnabled() == false) {
				return;
			}
			
			try {
				StructuredSelection ssel = (StructuredSelection) m_tv.getSelection();
				
				Iterator<GroupTreeObject> it = ssel.iterator();
				while(it.hasNext()) {
					GroupTreeObject gto = it.next();
					// Nodes are removed one by one from their own parents, so items from different
					// groups can be deleted together.
					gto.getParent().removeElement(gto);
				}
				
				m_tv.refresh();
				// The outer tab's rights flag is kept and the tree flag is set, so the deletion
				// shows as unsaved.
				m_tab.setDirty(m_isDirty, true);
			}
			catch (Exception e) {}
		}
	}
}
