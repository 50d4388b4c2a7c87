package com.britevio.boom.gui.views;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.AttributeFilterDialog;
import com.britevio.boom.gui.dialogs.NameValidatorFile;
import com.britevio.boom.gui.dialogs.NotificationSaveDialog;
import com.britevio.boom.gui.dialogs.SelectNotificationInterfaceDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.actions.DeleteServerFilterAction;
import com.britevio.boom.gui.views.actions.EditAttributeFilterAction;
import com.britevio.boom.gui.views.actions.LinkAttributeFilterAction;
import com.britevio.boom.gui.views.actions.UnlinkAttributeFilterAction;
import com.britevio.ctrl.sc.in.ScGetNotificationCfg;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardConditions;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

public class ServerFilterView extends ViewPart implements SelectionListener, ModifyListener, IDoubleClickListener
{
	/**
	 * Key for the second data slot of the Select button; updateTypeSection stores the target type
	 * under it and widgetSelected reads it back to decide which picker to open.
	 */
	private final static String TYPE = "TYPE";
	/**
	 * Numeric right identifier handed to Repository.getRights to obtain the user's right level for
	 * this view; compared against UserRight.GUEST and UserRight.OWNER throughout.
	 */
	public final static int VIEW_ID = 1009;
	public static final String ID = "com.britevio.boom.gui.views.serverfilterview"; //$NON-NLS-1$
	
	/**
	 * Set by the constructor and returned by getInstance; the context-menu builders and the
	 * actions receive the view through it, so the most recently constructed view is the one they
	 * act on.
	 */
	private static ServerFilterView m_instance = null;
	
	/**
	 * Static, so the folder is shared by every instance; createFolder assigns it and the tab
	 * factories create their items on it.
	 */
	private static CTabFolder m_folder = null;
	
	private FPolicyManager m_fPolicyManager = null;
	private ServerFilterTableProvider m_notification_tblProvider = null;
	private TableViewer m_notificaiton_tv = null;
	/**
	 * The policy shown in the notification tab; edits are written into this object directly, and
	 * while the view is dirty after a refresh it is an unsaved duplicate rather than the manager's
	 * own entry.
	 */
	private ForwardPolicy m_currentFPolicy = null;
	/**
	 * Condition container of the current policy, reassigned by updateFwdConditionList;
	 * getFwdCondition, the save checks and refreshNotificationFilterTab read conditions from it.
	 */
	private ForwardConditions m_currentFwdConditions = null;
	/**
	 * The condition whose details are on screen; modifyText and the checkbox handlers write into
	 * it, and the delete-condition action removes it.
	 */
	public ForwardCondition m_currentFCondition = null;
	private FFilterManager m_filterManager = null;
	
	/**
	 * The policy name as last loaded or saved; because name edits rename m_currentFPolicy in
	 * place, this is the key used to find the policy again after a reload, an undo, a delete or a
	 * save.
	 */
	private String m_origFPolicyName = null;

	/**
	 * The four tab references are static and are reassigned by createPartControl, so they refer to
	 * the tabs of the last built view.
	 */
	public static ServerFilterOverviewTab m_overviewTab = null;
	public static CTabItem m_notificationFilterTab = null;
	public static CTabItem m_attributeFilterTab = null;
	public static ServerFilterUsersTab m_userFilterTab = null;
	
	private CTabFolder m_notifcation_folder = null;
	
	/**
	 * Set only through setDirty; drives the footer buttons, the unsaved-changes dialog and whether
	 * refreshNotificationFilterTab keeps an unsaved copy of the policy.
	 */
	private boolean m_isDirty = false;
	/**
	 * True from the moment NewFPolicyAction creates a policy until the next setDirty(false) or
	 * save; while true the name field is editable and Undo and New stay disabled.
	 */
	private boolean m_isNew = false;
	/**
	 * Tracks the last state applied by enable_FP_section so repeated calls with the same value
	 * return early.
	 */
	private boolean m_isFPSectionEnabled = true;
	private boolean m_isFCEnabled = true;
	/**
	 * Validity flags maintained by modifyText for the policy name and the condition name; both
	 * must be true for Save to be enabled and for SaveFPolicyAction to proceed.
	 */
	private boolean m_isValidFPolName = true;
	private boolean m_isValidFCondName = true;
	
	private GUIDisplayElements m_gui = null;
	
	public Composite m_parent = null;
	
	private Table m_notification_tbl = null;
	private List m_fwdConditionList = null;
	public List m_attrFilterList = null;
	public Table m_attrFilterTable = null;
	public TableViewer m_attrFilter_tv = null;
	
	private Text m_notificationName_field = null;
	private Composite m_comp_fc_details = null;
	private Composite m_comp_type = null;
	private Label m_comment = null;
	private Text m_notificaitonDesc_field = null;
	private Text m_fc_name_field = null;
	private Text m_fc_activate_field = null;
	private Text m_fc_deactivate_field = null;
	private Text m_fc_description_field = null;
	private Text m_fc_to_field = null;
	private CCombo m_fc_type_combo = null;

	private Composite m_attrFilterCounter_comp = null;
	private Text m_attrFilterCounter_field = null;
	private Composite m_notificationCounter_comp = null;
	private Text m_notificationCounter_field = null;
	
	public Button m_chActive = null;
	private Button m_chUn = null;
	private Button m_chNo = null;
	private Button m_chWa = null;
	private Button m_chMi = null;
	private Button m_chMa = null;
	private Button m_chCr = null;
	private Button m_chType_a = null;
	private Button m_chType_k = null;
	
	private Button m_select_button = null;
	
	private Button m_new_fc_btn = null;
	private Button m_delete_fc_btn = null;

	public Button m_unlink_attrFilter_btn = null;
	private Button m_addLink_attrFilter_btn = null;
	private Button m_new_attrFilter_btn = null;
	private Button m_edit_attrFilter_btn = null;
	private Button m_delete_attrFilter_btn = null;
	
	private Button m_save_btn = null;
	private Button m_undo_btn = null;
	private Button m_delete_btn = null;
	private Button m_new_btn = null;
	private Button m_reloadView_btn = null;
	
	public final static String POLICY_VERSIONS_ACTION = "POLICY_VERSIONS_ACTION";
	public final static String POLICY_VERSIONS = "POLICY_VERSIONS";
	
	public final static String FP_VERSION = "FP_VERSION";
	public final static String NOTIFICATION_LIST = "NOTIFICATION_LIST";
	public final static String NOTICICATION_NAME = "NOTICICATION_NAME";
	public final static String NOTIFICATION_ACTIVE = "NOTIFICATION_ACTIVE";
	public final static String NOTIFICATION_DESC = "NOTIFICATION_DESC";
	
	public final static String FWD_CONDITION_LIST = "FCONDITION_LIST";
	
	public final static String FC_NAME = "FC_NAME";
	public final static String FC_ACTIVATION_TIME = "FC_ACTIVATION_TIME";
	public final static String FC_DEACTIVATION_TIME = "FC_DEACTIVATION_TIME";
	public final static String FC_TYPE = "FC_TYPE";
	public final static String FC_TO = "FC_TO";
	public final static String FC_DESCRIPTION = "FC_DESCRIPTION";
	public final static String FC_TYPE_A = "FC_TYPE_A";
	public final static String FC_TYPE_K = "FC_TYPE_K";
	
	public final static String SELECT_CRITICAL = "SELECT_CRITICAL";
	public final static String SELECT_MAJOR = "SELECT_MAJOR";
	public final static String SELECT_MINOR = "SELECT_MINOR";
	public final static String SELECT_WARNING = "SELECT_WARNING";
	public final static String SELECT_NORMAL = "SELECT_NORMAL";
	public final static String SELECT_UNKNOWN = "SELECT_UNKNOWN";
	
	public final static String SELECT_BUTTON = "SELECT_BUTTON";
	public final static String NEW_FC_BUTTON = "NEW_FC_BUTTON";
	public final static String DELETE_FC_BUTTON = "DELETE_FC_BUTTON";
	
	public final static String ATTR_FILTER_LIST = "ATTR_FILTER_LIST";
	
	public final static String ADDLINK_ATTR_FILTER_BTN = "ADDLINK_ATTR_FILTER_BTN";
	public final static String UNLINK_ATTR_FILTER_BTN = "UNLINK_ATTR_FILTER_BTN";
	public final static String NEW_ATTR_FILTER_BTN = "NEW_ATTR_FILTER_BTN";
	public final static String EDIT_ATTR_FILTER_BTN = "EDIT_ATTR_FILTER_BTN";
	public final static String DELETE_ATTR_FILTER_BTN = "DELETE_ATTR_FILTER_BTN";
	
	public final static String SAVE_NOTIFICATION_BTN = "SAVE_NOTIFICATION_BTN";
	public final static String UNDO_NOTIFICATION_BTN = "UNDO_NOTIFICATION_BTN";
	public final static String DELETE_NOTIFICATION_BTN = "DELETE_NOTIFICATION_BTN";
	public final static String NEW_NOTIFICATION_BTN = "NEW_NOTIFICATION_BTN";

	public final static String FP = "FP";
	public final static String FC = "FC";

	/**
	 * Data key shared by both Reload buttons, so either one reaches the same branch of
	 * widgetSelected.
	 */
	public static String RELOAD_VIEW_BUTTON = "RELOAD_VIEW_BUTTON";
	
	public final static String USERS = "USERS";
	
	public final static String EXEC = "EXEC";
	public final static String NOTIFICATION = "NOTIFICATION";
	
	public static String OVERVIEW_TAB = "OVERVIEW_TAB";
	public static String NOTIFICATION_TAB = "NOTIFICATION_TAB";
	public static String ATTR_FILTER_TAB = "ATTR_FILTER_TAB";
	
	
	/**
	 * Header text of the first attribute-filter column; the table comparator matches on this text
	 * to switch to numeric comparison, so changing the header text changes how that column sorts.
	 */
	public static String ATTR_FILTER_COL_NUMBER = "Number";

	
	/**
	 * Evaluated once when the view object is constructed; every editing path calls hasOwnerRights,
	 * which returns this stored value, so a later change of rights takes effect only in a newly
	 * created view.
	 */
	private boolean m_hasOwnerRights_on_serverFilters = (Repository.getInstance().getRights(VIEW_ID) == UserRight.OWNER);
	
    /**
     * The constructor.
     */
    public ServerFilterView()
    {
		// The shared instance is assigned first; createPartControl and the context-menu builders
		// reach the parent composite and the workbench site through getInstance and m_instance.
		m_instance = this;
		setTitleImage(BMUI.IMAGE_FWD);
		m_filterManager = FFilterManager.getInstance();
		m_fPolicyManager = FPolicyManager.getInstance();
		m_gui = new GUIDisplayElements();
		// Policies are fetched at construction, so createPartControl can fill the tables via
		// refreshView(false) without fetching a second time.
		loadFPolicies();
    }
    
    /**
     * Returns the last constructed view, or null before any view has been created.
     */
    public static ServerFilterView getInstance()
    {
		return m_instance;
    }
	/**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
	public void createPartControl(Composite parent) 
	{
		// Stored before anything else because createFolder creates the tab folder on
		// m_instance.m_parent.
		m_instance.m_parent = parent;

		/** check access rights **/
		if (Repository.getInstance().getRights(VIEW_ID) < UserRight.GUEST) {
			parent.setLayout(new GridLayout(1, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) 
				{ }
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(ServerFilterView.ID));
				}
			});
			
			    // The hide request is wrapped in a UIJob and scheduled through the repository's
			    // job manager, so it runs in the UI thread after createPartControl has returned.
			    UIJob uiJob = new UIJob("Close View" + ServerFilterView.ID)
			    {
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
					    ServerFilterView.this.getSite().getPage().hideView(ServerFilterView.this.getSite().getPage().findView(ServerFilterView.ID));
					    return Status.OK_STATUS;
					}
			    };
			    
			    Repository.getUIJobManager().schedule(uiJob);
					
			return;
		}
		
		// The folder must exist before the tabs because each tab item is created on m_folder;
		// creation order fixes tab order: overview, attribute filters, notification filters and
		// then the optional users tab.
		createFolder();
		m_overviewTab = new ServerFilterOverviewTab(m_folder);
		m_attributeFilterTab = createAttributeFilterTab();
		m_notificationFilterTab = createNotificationTab();
		// The users tab depends on owning the user-management right, not on this view's right
		// level.
		if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) == UserRight.OWNER) {
			m_userFilterTab = new ServerFilterUsersTab(m_folder, m_instance);
		}
		m_folder.setSelection(m_overviewTab);
		// Fills both editable tabs and the users tab from data fetched in the constructor; passing
		// false avoids a second fetch.
		refreshView(false);
		
		// Owners get the attribute-filter buttons set from the current table selection; everyone
		// else gets the edit controls of both tabs disabled or made read-only after the tables are
		// filled.
		if (hasOwnerRights()) {
			checkAttrFilter_btnStatus();
		}
		else {
	        setReadOnly_AttributeFilters();
	        setReadOnly_NotificationFilters();
		}
	}
	 
	public void createFolder() 
	{
		int style = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
		
		// The view registers itself as selection listener, so a tab switch reaches the CTabFolder
		// branch of widgetSelected, which builds or disposes the overview content.
		m_folder = new CTabFolder(m_instance.m_parent, style);
		m_folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		m_folder.setSimple(false);
		m_folder.setMinimizeVisible(false);
		m_folder.setMaximizeVisible(false);
		m_folder.setBorderVisible(false);
		m_folder.setBackground(BMUI.color_unknown);
		m_folder.addSelectionListener(m_instance);
	}
	
	/**
	 * Builds the attribute-filter tab: a reload row, a sortable table fed by FFilterManager acting
	 * as both content and label provider, an item counter and Edit/Add/Delete buttons; returns the
	 * tab item so createPartControl can keep it.
	 */
	public CTabItem createAttributeFilterTab() 
	{
		CTabItem cTab = new CTabItem(m_folder, SWT.NONE);
		cTab.setText("Attribute Filters");
		cTab.setImage(BMUI.IMAGE_FWD);
		cTab.setData(ATTR_FILTER_TAB);
		
	   	Composite compInTab = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compInTab.setLayout(gl);
		compInTab.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		Composite compBtn = new Composite(compInTab, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// m_reloadView_btn is reassigned when the notification tab builds its own Reload button;
		// both carry the same data key, so widgetSelected handles either one identically.
		m_reloadView_btn = m_gui.addButton(compBtn, RELOAD_VIEW_BUTTON, "Reload  ", true, 60, 0, 10, this);
		((GridData)m_reloadView_btn.getLayoutData()).horizontalIndent = 5;
		m_reloadView_btn.setImage(BMUI.IMAGE_REFRESH);
		// The label is empty for owners; non-owners see a red "Read Only!" hint in it.
		Label label = m_gui.addTextField(compBtn, null, "", 1, 1, 10, 0, null);
		if (!hasOwnerRights()) {
			label.setText(" Read Only!");
			label.setForeground(BMUI.color_critical);
			((GridData)label.getLayoutData()).horizontalIndent = 10;
		}
		
		Composite compTable = new Composite(compInTab, SWT.NONE);
		compTable.setLayout(gl);
		compTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		int style = SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
		m_attrFilterTable = new Table(compTable, style);
		m_attrFilterTable.setHeaderVisible(true);
		m_attrFilterTable.setLinesVisible(true);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		m_attrFilterTable.setLayout(gl);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.heightHint = 100;
		gd.widthHint = 200;
		m_attrFilterTable.setLayoutData(gd);

	    // Every column uses the shared sort listener, so clicking any header either flips the
	    // direction or makes that column the sort column.
	    TableColumn col1 = new TableColumn(m_attrFilterTable, SWT.LEFT);
		col1.setText(ATTR_FILTER_COL_NUMBER);
		col1.setAlignment(SWT.RIGHT);
		col1.setWidth(50);
		col1.addListener(SWT.Selection, m_attrFilter_sortListener);
		
	    TableColumn col2 = new TableColumn(m_attrFilterTable, SWT.LEFT);
		col2.setText("Name");
		col2.setWidth(200);
		col2.addListener(SWT.Selection, m_attrFilter_sortListener);
		
	    TableColumn col3 = new TableColumn(m_attrFilterTable, SWT.LEFT);
		col3.setText("Description");
		col3.setWidth(250);
		col3.addListener(SWT.Selection, m_attrFilter_sortListener);
		
	    TableColumn col4 = new TableColumn(m_attrFilterTable, SWT.LEFT);
		col4.setText("Attribute");
		col4.setWidth(100);
		col4.addListener(SWT.Selection, m_attrFilter_sortListener);
		
	    TableColumn col5 = new TableColumn(m_attrFilterTable, SWT.LEFT);
		col5.setText("Pattern");
		col5.setWidth(150);
		col5.addListener(SWT.Selection, m_attrFilter_sortListener);
		
	    TableColumn col6 = new TableColumn(m_attrFilterTable, SWT.LEFT);
		col6.setText("Related Server Filters");
		col6.setWidth(250);
		col6.addListener(SWT.Selection, m_attrFilter_sortListener);
		
		m_attrFilter_tv = new TableViewer(m_attrFilterTable);
		m_attrFilter_tv.setContentProvider(m_filterManager);
		m_attrFilter_tv.setLabelProvider(m_filterManager);
		m_attrFilter_tv.setInput(m_filterManager.getElements(null));
		// Double-clicking a row opens the edit action for that filter directly; non-owners are
		// ignored so the table stays read-only for them.
		m_attrFilter_tv.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				if (!hasOwnerRights()) return;
				ISelection iSelect = event.getViewer().getSelection();
				Object obj = ((IStructuredSelection)iSelect).getFirstElement();
				if (obj instanceof ForwardFilter) {
					Action editAttrFilter = new EditAttributeFilterAction(m_instance, (ForwardFilter)obj, null);
					editAttrFilter.run();
				}
			}
		});

		// Any change of row selection re-evaluates the Edit, Delete and Add-link buttons.
		m_attrFilter_tv.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (!hasOwnerRights()) return;
				checkAttrFilter_btnStatus();
			}
		});
		
		// Starts sorted by Number in descending direction; the comparator negates results for
		// SWT.DOWN, so for numbers 3, 7 and 12 the table shows 12, 7, 3.
		m_attrFilterTable.setSortColumn(col1);
		m_attrFilterTable.setSortDirection(SWT.DOWN);
		m_attrFilter_tv.setComparator(new AttributeFilterTableComparator(m_attrFilterTable));
		
		// Columns with weight 0 keep their set width as a minimum, and the last column with weight
		// 100 receives all extra horizontal space when the view is resized.
		TableColumnLayout tableLayout = new TableColumnLayout();
		compTable.setLayout(tableLayout);
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(0, col2.getWidth()));
		tableLayout.setColumnData(col3, new ColumnWeightData(0, col3.getWidth()));
		tableLayout.setColumnData(col4, new ColumnWeightData(0, col4.getWidth()));
		tableLayout.setColumnData(col5, new ColumnWeightData(0, col5.getWidth()));
		tableLayout.setColumnData(col6, new ColumnWeightData(100, col6.getWidth()));

		m_attrFilter_tv.getTable().select(0);
		createCM_attrFilterTable();
		
		m_attrFilterCounter_comp = new Composite(compInTab, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_attrFilterCounter_comp.setLayout(gl);
		m_attrFilterCounter_comp.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, true, false));
		
		// Shows the row count at build time; updateAttrFilterCounter rewrites it after each
		// refresh.
		m_attrFilterCounter_field = m_gui.addTextReadOnlyNoBorder(m_attrFilterCounter_comp, 
		        "Total: ", 
		        ""+m_attrFilter_tv.getTable().getItemCount(), 1, 1, SWT.NONE, 0, null);
		m_attrFilterCounter_field.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

	   	Composite compLine = new Composite(compInTab, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
	    Label line = new Label(compLine, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_SOLID);
	    line.setForeground(BMUI.color_darkGrey2);
	    line.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, true, false));
	    
	   	Composite bComp = new Composite(compInTab, SWT.NONE);
		bComp.setLayout(new GridLayout(3, true));
		bComp.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, true, false));
		// Edit and Delete start disabled and are enabled by checkAttrFilter_btnStatus according to
		// the selection; Add is enabled at once for owners.
		m_edit_attrFilter_btn = m_gui.addButton(bComp, EDIT_ATTR_FILTER_BTN, "Edit Filter", false, this);
		m_edit_attrFilter_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
		m_new_attrFilter_btn = m_gui.addButton(bComp, NEW_ATTR_FILTER_BTN, "Add Filter", hasOwnerRights(), this);
		m_new_attrFilter_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
		m_delete_attrFilter_btn = m_gui.addButton(bComp, DELETE_ATTR_FILTER_BTN, "Delete Filter", false, this);
		m_delete_attrFilter_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));

		cTab.setControl(compInTab);
		
		return cTab;
	}

	public void createCM_attrFilterTable() 
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");  //$NON-NLS-1$
		// Removal of entries is switched off while the menu is created and registered with the
		// site, then switched on, so the listener below rebuilds the menu each time it opens with
		// actions made from the selection at that moment.
		menuMgr.setRemoveAllWhenShown(false);
		
		Menu menu = menuMgr.createContextMenu(m_attrFilter_tv.getControl());
		m_attrFilter_tv.getControl().setMenu(menu);
		IWorkbenchPartSite site = getInstance().getSite();
		site.registerContextMenu(menuMgr, m_attrFilter_tv);
		menuMgr.setRemoveAllWhenShown(true);
		
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                // Any RuntimeException while building the actions is swallowed, leaving the menu
                // with whatever entries had been added before it.
                try {
					manager.add(new Separator());
					
					// Built with no filter and the table viewer, whereas the double-click path
					// passes the clicked filter directly.
					EditAttributeFilterAction editAction = new EditAttributeFilterAction(m_instance, null, m_attrFilter_tv);
					manager.add(editAction);
					
					NewAttributeFilterAction newAction = new NewAttributeFilterAction();
					manager.add(newAction);
		            
		            DeleteAttributeFilterAction	deleteAction = new DeleteAttributeFilterAction();
		            manager.add(deleteAction);
                }
				catch (RuntimeException e) { }
            }
        });
	}

	/**
	 * Builds the notification tab: a reload row, a sash with the policy table on the left and
	 * details plus conditions on the right inside a scrollable area, and a footer with the
	 * Save/Undo/Delete/New buttons below it.
	 */
	public CTabItem createNotificationTab() 
	{
		CTabItem cTab = new CTabItem(m_folder, SWT.NONE);
		cTab.setText("Notification Filters");
		cTab.setImage(BMUI.IMAGE_FWD);
		cTab.setData(NOTIFICATION_TAB);
			
		Composite compInFolder = new Composite(m_folder, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compInFolder.setLayout(gl);
		compInFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// The scrolled composite shows scroll bars only when the view is smaller than the minimum
		// size computed from the content at the end of this method.
		ScrolledComposite sc = new ScrolledComposite(compInFolder, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setAlwaysShowScrollBars(false);
		sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
        sc.setLayout(gl);
        sc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
	        
		Composite compMain = new Composite(sc, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compMain.setLayout(gl);
		compMain.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		Composite compBtn = new Composite(compMain, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		m_reloadView_btn = m_gui.addButton(compBtn, RELOAD_VIEW_BUTTON, "Reload  ", true, 60, 0, 10, this);
		((GridData)m_reloadView_btn.getLayoutData()).horizontalIndent = 5;
		m_reloadView_btn.setImage(BMUI.IMAGE_REFRESH);
		Label label = m_gui.addTextField(compBtn, null, "", 1, 1, 10, 0, null);
		if (!hasOwnerRights()) {
			label.setText(" Read Only!");
			label.setForeground(BMUI.color_critical);
			((GridData)label.getLayoutData()).horizontalIndent = 10;
		}
		
		SashForm sash = new SashForm(compMain, SWT.HORIZONTAL);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		sash.setLayout(gl);
		sash.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Conditions are placed inside the composite returned by the details builder, so they
		// appear below the policy details and attribute-filter group.
		createNotificationTable(sash);
		Composite comp_FPolicyDetails = createNotificationDetails(sash);
		createNotificationConditions(comp_FPolicyDetails);
		
		// The footer is added to the outer composite, not to the scrolled content, so the buttons
		// stay in place while the editor area scrolls.
		createNotificationFooter(compInFolder);
		// Weights apply after both sash children exist; 1 to 3 gives the policy table a quarter of
		// the width and the details three quarters.
		sash.setWeights(new int[] {1, 3});
		sc.setContent(compMain);
        // The minimum size is taken after all content has been built, so it covers the full
        // editor.
        sc.setMinSize(compMain.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		cTab.setControl(compInFolder);
	
		return cTab;
	}
	
	/**
	 * Builds the policy list: a single-selection virtual table with status and name columns fed by
	 * ServerFilterTableProvider, its context menu and a count of policies beneath it.
	 */
	public void createNotificationTable(Composite sash) 
	{
		Composite comp = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		Composite table_comp = new Composite(comp, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		table_comp.setLayout(gl);
		table_comp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		

		int style = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL | SWT.SINGLE;
		m_notification_tbl = new Table(table_comp, style);
		// This data value is what widgetSelected compares to recognise a click in the policy
		// table; the view is added as listener on the next lines.
		m_notification_tbl.setData(NOTIFICATION_LIST);
		m_notification_tbl.setHeaderVisible(true);
		m_notification_tbl.setLinesVisible(true);
		m_notification_tbl.setLayout(gl);
		m_notification_tbl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		m_notification_tbl.addSelectionListener(this);
		
		m_notificaiton_tv = new TableViewer(m_notification_tbl);
		// Both columns share the provider's label provider; the provider is created in
		// server-policies mode and also counts the policies for the footer.
		m_notification_tblProvider = new ServerFilterTableProvider(m_notificaiton_tv, ServerFilterTableProvider.SERVER_POLICIES);
		
	    TableViewerColumn tv_col0 = new TableViewerColumn(m_notificaiton_tv, SWT.NONE);
	    tv_col0.setLabelProvider(m_notification_tblProvider.labelProvider);
		
		TableColumn col0 = tv_col0.getColumn();
        col0.setText(ServerFilterTableProvider.COL_STATUS);
		col0.setWidth(25);
		
	    TableViewerColumn tv_col1 = new TableViewerColumn(m_notificaiton_tv, SWT.NONE);
	    tv_col1.setLabelProvider(m_notification_tblProvider.labelProvider);
		
		TableColumn col1 = tv_col1.getColumn();
        col1.setText(ServerFilterTableProvider.COL_NAME);
		col1.setWidth(130);

		// The status column keeps its 25-pixel width and the name column absorbs all remaining
		// width.
		TableColumnLayout tableLayout = new TableColumnLayout();
		table_comp.setLayout(tableLayout);
		tableLayout.setColumnData(col0, new ColumnWeightData(0, col0.getWidth()));
		tableLayout.setColumnData(col1, new ColumnWeightData(100, col1.getWidth()));
		
		m_notificaiton_tv.setContentProvider(m_notification_tblProvider);
		createCM_NotificationTbl(m_notificaiton_tv);
		
		m_notificationCounter_comp = new Composite(comp, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		m_notificationCounter_comp.setLayout(gl);
		m_notificationCounter_comp.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, true, false));
		
		m_notificationCounter_field = m_gui.addTextReadOnlyNoBorder(m_notificationCounter_comp,	
		        "Total: ", 
		        ""+m_notification_tblProvider.getNumOfFwdPolicies(), 1, 1, SWT.NONE, 0, null);
		m_notificationCounter_field.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
	}

	/**
	 * Attaches a context menu to the policy table that, on each opening, offers a delete action
	 * for the ForwardPolicy elements currently selected; with no selection the action receives an
	 * empty list.
	 */
	public void createCM_NotificationTbl(TableViewer tv) 
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");  //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(false);
		
		Menu menu = menuMgr.createContextMenu(tv.getControl());
		tv.getControl().setMenu(menu);
		IWorkbenchPartSite site = getInstance().getSite();
		site.registerContextMenu(menuMgr, tv);
		menuMgr.setRemoveAllWhenShown(true);
		
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
					java.util.List<ForwardPolicy> selItems = new ArrayList<ForwardPolicy>();
					
					StructuredSelection ssel = (StructuredSelection)m_notificaiton_tv.getSelection();
					if (!ssel.isEmpty()) {
						Iterator<Object> it = ssel.iterator(); 
						while (it.hasNext()) {
							Object o = it.next();
							if (o != null && o instanceof ForwardPolicy) {
								selItems.add((ForwardPolicy)o);
							}
						}
					}

					DeleteServerFilterAction deleteAction = new DeleteServerFilterAction(m_notificaiton_tv, selItems, NOTIFICATION);
					manager.add(deleteAction);
                }
				catch (RuntimeException e) { }
            }
        });
	}
	
	/**
	 * Builds a one-tab folder for the selected policy holding name, description, active flag and
	 * the linked attribute filters; tab 0 later shows the policy name, a dirty marker and an
	 * active or inactive icon, and the returned composite receives the conditions group.
	 */
	public Composite createNotificationDetails(Composite sash) 
	{
		Composite rightFrame = new Composite(sash, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		rightFrame.setLayout(gl);
		
		m_notifcation_folder = new CTabFolder(rightFrame, SWT.H_SCROLL | SWT.V_SCROLL);
		m_notifcation_folder.setSimple(true);
		m_notifcation_folder.setBorderVisible(false);
		m_notifcation_folder.setBackground(BMUI.color_unknown);
		m_notifcation_folder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		//First item
		CTabItem fPolicyTab = new CTabItem(m_notifcation_folder, SWT.NONE);
	   	Composite compInFolder = new Composite(m_notifcation_folder, SWT.NONE);
		compInFolder.setLayout(new GridLayout(2, false));
		compInFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		Group group_details = new Group(compInFolder, SWT.NONE);
		group_details.setText("Details");
		group_details.setLayout(new GridLayout(2, false));
		group_details.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		m_notificationName_field = m_gui.addInputFieldSingle(group_details, NOTICICATION_NAME, "Name: ", "", 1, 1, 1, 0, 80, this);
		((GridData)m_notificationName_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData)m_notificationName_field.getLayoutData()).grabExcessHorizontalSpace = true;
		// m_isNew is still false while the view is built, so the name field starts locked;
		// updateNotificationDetails unlocks it only for a new policy.
		if (!this.m_isNew) {
		    m_gui.setEditable(m_notificationName_field, false);
		    m_gui.enableField(m_notificationName_field, false);
		    m_notificationName_field.getMenu().setEnabled(false);
		}
		
		m_notificaitonDesc_field = m_gui.addInputFieldMultiLine(group_details, NOTIFICATION_DESC, "Description: ", "", 1, 1, 80, 80, 1, 0, this);
		((GridData)m_notificaitonDesc_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData)m_notificaitonDesc_field.getLayoutData()).grabExcessHorizontalSpace = true;
		
		// Toggling this checkbox reaches the NOTIFICATION_ACTIVE branch of widgetSelected, which
		// updates the policy and the tab icon.
		m_chActive = m_gui.addCheckbox(group_details, NOTIFICATION_ACTIVE, "active", false, 2, 1, SWT.NONE, this);
		
		Group grp_attrFilters = new Group(compInFolder, SWT.NONE);
		grp_attrFilters.setText("Attribute Filters");
		grp_attrFilters.setLayout(new GridLayout(2, false));
		grp_attrFilters.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, false));
	
		// Entries are written as "(number) name" by updateAttrFilterList, and getAttrFilter parses
		// the number back out of that form.
		m_attrFilterList = new List(grp_attrFilters, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_attrFilterList.setData(ATTR_FILTER_LIST);
		GridData gd = new GridData(SWT.LEFT, GridData.FILL, true, true, 1, 2);
		gd.widthHint = 200;
		m_attrFilterList.setLayoutData(gd);
		
        ListViewer listViewer = new  ListViewer(m_attrFilterList);
        createCM_attrFilterList(listViewer);
		m_attrFilterList.addSelectionListener(this);
		// Keyboard selection changes toggle the Remove button the same way mouse selections do in
		// widgetSelected, enabling it whenever at least one entry is selected.
		m_attrFilterList.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event event) {
				if (!hasOwnerRights()) return;
				String[] selection = m_attrFilterList.getSelection();
				if (selection.length > 0) {
					m_gui.enableField(m_unlink_attrFilter_btn, true);
				}
				else {
					m_gui.enableField(m_unlink_attrFilter_btn, false);
				}
			}
		});

		m_attrFilterList.addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {}
			public void mouseUp(MouseEvent e) {}
	        // Opens the editor for the first selected entry only if a filter with that number is a
	        // row of the attribute-filter table; otherwise, including entries backed by a fake
	        // filter, an error box names the entry.
	        public void mouseDoubleClick(MouseEvent e) {
	            if (!hasOwnerRights()) return;
	            if (e.getSource() instanceof List) {
	                String[] selection = m_attrFilterList.getSelection();
	                if (selection.length == 0) return;
	                ForwardFilter ff = getAttrFilter(selection[0]);
			    	if (ff != null) {
						TableItem[] items = m_attrFilter_tv.getTable().getItems();
						for (int i=0; i<items.length; i++) {
							ForwardFilter f = (ForwardFilter) items[i].getData();
							if (ff.getNumber().equals(f.getNumber())) {
		                        Action editAttributeFilter = new EditAttributeFilterAction(m_instance, ff, null);
		                        editAttributeFilter.run();
		                        return;
		                    }
						}
			    	}
			    	new ShowMessageBox("Error lookup filter", "Error in attributes : "+selection[0], SWT.ICON_ERROR);
	            }
	        }
 
		});

		// Add is enabled for owners from the start; Remove starts disabled until a list entry is
		// selected.
		m_addLink_attrFilter_btn = m_gui.addButton(grp_attrFilters, ADDLINK_ATTR_FILTER_BTN, "Add", hasOwnerRights(), this);
		m_addLink_attrFilter_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
		m_unlink_attrFilter_btn = m_gui.addButton(grp_attrFilters, UNLINK_ATTR_FILTER_BTN, " Remove ", false, this);
		m_unlink_attrFilter_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
	
		fPolicyTab.setControl(compInFolder);
		
		m_notifcation_folder.setSelection(fPolicyTab);
		
		return compInFolder;
	}

	/**
	 * Context menu for the linked-filter list offering link and unlink, the unlink action built
	 * with the list selection at the moment the menu opens.
	 */
	public void createCM_attrFilterList(ListViewer listViewer) 
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");  //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(listViewer.getControl());
		listViewer.getControl().setMenu(menu);
		IWorkbenchPartSite site = getInstance().getSite();
		site.registerContextMenu(menuMgr, listViewer);
		menuMgr.setRemoveAllWhenShown(true);
		
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
					LinkAttributeFilterAction linkAction = new LinkAttributeFilterAction(m_instance, NOTIFICATION);
					manager.add(linkAction);
		            UnlinkAttributeFilterAction unlinkAction = new UnlinkAttributeFilterAction(m_instance, m_attrFilterList.getSelection(), NOTIFICATION);
		            manager.add(unlinkAction);
                }
				catch (RuntimeException e) { }
            }
        });
	}
	
	/**
	 * Builds the conditions group: on the left the condition-name list with New and Delete
	 * buttons, on the right the condition details, the type row and the six severity checkboxes.
	 */
	public void createNotificationConditions(Composite parent) 
	{
		Group grp_fConditions = new Group(parent, SWT.NONE);
		grp_fConditions.setText("Forward Conditions/Targets");
		grp_fConditions.setFont(BMUI.font_arial8_bold);
		grp_fConditions.setLayout(new GridLayout(2, false));
		grp_fConditions.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		
		// Left Comp:
		Composite compLeft = new Composite(grp_fConditions, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compLeft.setLayout(gl);
		compLeft.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

		// Right Comp:
		Composite compRight = new Composite(grp_fConditions, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compRight.setLayout(gl);
		compRight.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		Group grp_fwdCondList = new Group(compLeft, SWT.NONE);
		grp_fwdCondList.setText("Forward Conditions");
		grp_fwdCondList.setLayout(new GridLayout(2, false));
		grp_fwdCondList.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, true, true));
		// Single selection; a click goes through the FWD_CONDITION_LIST branch of widgetSelected,
		// which may refuse to leave a condition whose target is invalid.
		m_fwdConditionList = new List(grp_fwdCondList, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		m_fwdConditionList.setData(FWD_CONDITION_LIST);
		GridData gData = new GridData(GridData.FILL, GridData.FILL, false, true, 1, 2);
		gData.widthHint = 150;
		m_fwdConditionList.setLayoutData(gData);
		m_fwdConditionList.addSelectionListener(this);
        
        ListViewer listViewer = new  ListViewer(m_fwdConditionList);
        createCM_ConditionList(listViewer);

		m_new_fc_btn = m_gui.addButton(grp_fwdCondList, NEW_FC_BUTTON, " New ", hasOwnerRights(), this);
		m_new_fc_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		m_delete_fc_btn = m_gui.addButton(grp_fwdCondList, DELETE_FC_BUTTON, " Delete ", hasOwnerRights(), this);
		m_delete_fc_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));

		Group grp_fc_details = new Group(compRight, SWT.NONE);
		grp_fc_details.setText("Details");
		gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		grp_fc_details.setLayout(gl);
		grp_fc_details.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// Two-column grid of label and control pairs; updateTypeSection appends m_comp_type to it
		// as the last row.
		m_comp_fc_details = new Composite(grp_fc_details, SWT.NONE);
		GridLayout gLayout = new GridLayout(2, false);
		gLayout.marginHeight = 0;
		gLayout.marginWidth = 1;
		gLayout.marginTop = 1;
		m_comp_fc_details.setLayout(gLayout);
		m_comp_fc_details.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		m_gui.addTextField(m_comp_fc_details, null, "Name: ", 1, 1, SWT.NONE, 1, null);
		Composite comp1 = new Composite(m_comp_fc_details, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 1;
		gl.marginHeight = 1;
		comp1.setLayout(gl);
		comp1.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
		m_fc_name_field = m_gui.addInputFieldSingle(comp1, FC_NAME, null, "", 1, 1, 1, 0, 80, this);
		((GridData)m_fc_name_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData)m_fc_name_field.getLayoutData()).grabExcessHorizontalSpace = true;
		
		m_gui.addTextField(m_comp_fc_details, null, "Activated: ", 1, 1, SWT.NONE, 1, null);
		Composite comp_activated = new Composite(m_comp_fc_details, SWT.NONE);
		gLayout = new GridLayout(5, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		comp_activated.setLayout(gLayout);
		comp_activated.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false));
		m_fc_activate_field = m_gui.addInputFieldSingle(comp_activated, FC_ACTIVATION_TIME, null, "", 1, 1, 1, 0, 35, this);
		// At most five characters, matching the "hh:mm" hint; modifyText checks the value with
		// validTimeFormat before storing it.
		m_fc_activate_field.setTextLimit(5);
		((GridData)m_fc_activate_field.getLayoutData()).horizontalAlignment = GridData.BEGINNING;
		((GridData)m_fc_activate_field.getLayoutData()).grabExcessHorizontalSpace = true;
		Label l = m_gui.addTextField(comp_activated, null, "(hh:mm)", 1, 1, SWT.NONE, 1, null);
		((GridData)l.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_chType_a = m_gui.addCheckbox(comp_activated, FC_TYPE_A, "Availability Metric", false, 1, 1, SWT.NONE, this);
		((GridData)m_chType_a.getLayoutData()).horizontalIndent = 20;
		
		m_gui.addTextField(m_comp_fc_details, null, "Deactivated: ", 1, 1, SWT.NONE, 1, null);
		Composite comp_deactivated = new Composite(m_comp_fc_details, SWT.NONE);
		gLayout = new GridLayout(5, false);
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		comp_deactivated.setLayout(gLayout);
		comp_deactivated.setLayoutData(new GridData(GridData.BEGINNING, SWT.TOP, false, false));
		m_fc_deactivate_field = m_gui.addInputFieldSingle(comp_deactivated, FC_DEACTIVATION_TIME, null, "", 1, 1, 10, 0, 35, this);
		m_fc_deactivate_field.setTextLimit(5);
		((GridData)m_fc_deactivate_field.getLayoutData()).horizontalAlignment = GridData.BEGINNING;
		((GridData)m_fc_deactivate_field.getLayoutData()).grabExcessHorizontalSpace = true;
		l = m_gui.addTextField(comp_deactivated, null, "(hh:mm)", 1, 1, SWT.NONE, 1, null);
		((GridData)l.getLayoutData()).horizontalAlignment = SWT.LEFT;
		m_chType_k = m_gui.addCheckbox(comp_deactivated, FC_TYPE_K, "KPI Metric", false, 1, 1, SWT.NONE, this);
		((GridData)m_chType_k.getLayoutData()).horizontalIndent = 20;

		Composite comp_type = new Composite(m_comp_fc_details, SWT.NONE);
		gLayout = new GridLayout(1, false);
		gLayout.horizontalSpacing = 0;
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		gLayout.marginTop = 5;
		comp_type.setLayout(gLayout);
		comp_type.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

		l = m_gui.addTextField(comp_type, null, "Type: ", 1, 1, 3, 1, null);
		((GridData)l.getLayoutData()).verticalAlignment = SWT.TOP;
		
		// The first call creates m_comp_type together with the type combo, the target field and
		// the Select button in their NOTIFICATION layout, so those fields are non-null once the
		// tab is built.
		updateTypeSection(NOTIFICATION, null);
		
		Composite comp_desc = new Composite(grp_fc_details, SWT.NONE);
		gLayout = new GridLayout(1, false);
		gLayout.marginHeight = 0;
		comp_desc.setLayout(gLayout);
		comp_desc.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		m_fc_description_field = m_gui.addInputFieldMultiLine(comp_desc, FC_DESCRIPTION, "Description: ", "", 1, 1, 80, 60, 1, 0, this);
		((GridData)m_fc_description_field.getLayoutData()).horizontalAlignment = GridData.FILL;
		((GridData)m_fc_description_field.getLayoutData()).verticalAlignment = GridData.FILL;
		((GridData)m_fc_description_field.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData)m_fc_description_field.getLayoutData()).grabExcessVerticalSpace = true;


		// Checkbox order unknown, normal, warning, minor, major, critical matches the digits 0 to
		// 5 used in a condition's severity string.
		Group severityComp = new Group(compRight, SWT.SHADOW_ETCHED_OUT);
		severityComp.setText("Severities");
		gl = new GridLayout(3, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 10;
		severityComp.setLayout(gl);
		severityComp.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false));
	
		m_chUn = m_gui.addCheckbox(severityComp, SELECT_UNKNOWN, "unknown", false, 1, 1, SWT.NONE, BMUI.IMAGE_UNKNOWN, this);
		((GridData)m_chUn.getLayoutData()).grabExcessHorizontalSpace = true;
		m_chNo = m_gui.addCheckbox(severityComp, SELECT_NORMAL, "normal", false, 1, 1, SWT.NONE, BMUI.IMAGE_NORMAL, this);
		((GridData)m_chNo.getLayoutData()).grabExcessHorizontalSpace = true;
		m_chWa = m_gui.addCheckbox(severityComp, SELECT_WARNING, "warning", false, 1, 1, SWT.NONE, BMUI.IMAGE_WARNING, this);
		m_chMi = m_gui.addCheckbox(severityComp, SELECT_MINOR, "minor", false, 1, 1, SWT.NONE, BMUI.IMAGE_MINOR, this);
		m_chMa = m_gui.addCheckbox(severityComp, SELECT_MAJOR, "major", false, 1, 1, SWT.NONE, BMUI.IMAGE_MAJOR, this);
		m_chCr = m_gui.addCheckbox(severityComp, SELECT_CRITICAL, "critical", false, 1, 1, SWT.NONE, BMUI.IMAGE_CRITICAL, this);
	}
	
	/**
	 * Rebuilds the type row for the given type by disposing the row's previous controls and
	 * creating new ones; callers that show a condition must set the target text afterwards,
	 * because the target field is replaced.
	 */
	public void updateTypeSection(String type, ForwardCondition fc)
	{
		// The Select button depends on owning the user-management right rather than this view's
		// right.
		boolean isOwner = (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) == UserRight.OWNER);

		String text = "";
		
		// Only NOTIFICATION is offered by default; the EXEC and USERS branches add their own type
		// to the list so the combo can display it, and disable the combo.
		String[] typeList = new String[] { NOTIFICATION };
		
		// Disposing the children leaves the previous combo, target field and Select button
		// references pointing to disposed widgets until a branch below replaces them.
		if (m_comp_type != null) {
			Control[] controls = m_comp_type.getChildren();
			for (int i=0; i<controls.length; i++) {
				controls[i].dispose();
			}
		}
		else {
			m_comp_type = new Composite(m_comp_fc_details, SWT.NONE);
			GridLayout gl = new GridLayout(5, false);
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 0;
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.marginTop = 5;
			m_comp_type.setLayout(gl);
			m_comp_type.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		}
		
 		// An EXEC condition is shown with a disabled combo and a disabled target field plus a red
 		// notice.
 		if (EXEC.equals(type)) {
			typeList = new String[] { EXEC, NOTIFICATION };
	    	m_fc_type_combo = m_gui.addDropDown(m_comp_type, FC_TYPE, null, typeList, EXEC, null, 1, 1, 1, 2, this);
			((GridData)m_fc_type_combo.getLayoutData()).horizontalAlignment = GridData.FILL; 
	    	m_gui.enableField(m_fc_type_combo, false);
			
	    	m_gui.addTextField(m_comp_type, null, "    ", 1, 1, 1, 0, null);
	    	m_gui.addTextField(m_comp_type, null, "Exec:   ", 1, 1, 2, 0, null);
	    	
	    	m_fc_to_field = m_gui.addInputFieldSingle(m_comp_type, FC_TO, null, text, 1, 1, SWT.NONE, 2, 60, this);
	    	((GridData)m_fc_to_field.getLayoutData()).horizontalAlignment = GridData.FILL;
	    	((GridData)m_fc_to_field.getLayoutData()).grabExcessHorizontalSpace = true;
	    	m_gui.enableField(m_fc_to_field, false);
			m_comment = m_gui.addTextField(m_comp_type, null, " EXEC is obsolete, please use Notifications!", 5, 1, 5, 1, null);
			m_comment.setForeground(BMUI.color_critical);
		   	m_gui.addTextField(m_comp_type, null, "", 5, 1, SWT.NONE, 0, null);
		   	
		} 
 		else if (NOTIFICATION.equals(type)) {
 			// The NOTIFICATION layout has an editable target field and a Select button for picking
 			// an interface from the server.
 			m_fc_type_combo = m_gui.addDropDown(m_comp_type, FC_TYPE, null, typeList, NOTIFICATION, null, 1, 1, 1, 0, this);
	    	((GridData)m_fc_type_combo.getLayoutData()).horizontalAlignment = GridData.FILL;
	    	m_fc_to_field = m_gui.addInputFieldSingle(m_comp_type, FC_TO, null, text, 1, 1, SWT.NONE, 0, 60, this);
	    	((GridData)m_fc_to_field.getLayoutData()).horizontalAlignment = GridData.FILL;
	    	((GridData)m_fc_to_field.getLayoutData()).horizontalIndent = 10;
	    	((GridData)m_fc_to_field.getLayoutData()).grabExcessHorizontalSpace = true;
	    	// text is empty at this point, so the new target field starts with the critical
	    	// background until a target is put into it.
	    	if (text.length() == 0 || !isNotificationValid(text)) {
	    		m_fc_to_field.setBackground(BMUI.color_critical);
	    	}
			
			// The TYPE data slot tells widgetSelected that this Select button picks a notification
			// interface.
			m_select_button = m_gui.addButton(m_comp_type, SELECT_BUTTON, " Select ", false, 30, 90, SWT.NONE, this);
			m_select_button.setData(TYPE, NOTIFICATION);
			((GridData)m_select_button.getLayoutData()).horizontalIndent = 2;
			m_gui.enableField(m_select_button, isOwner);
			
		   	m_gui.addTextField(m_comp_type, null, "", 5, 1, SWT.NONE, 0, null);
		   	m_gui.addTextField(m_comp_type, null, "", 5, 1, SWT.NONE, 0, null);
 		}
 		else if (USERS.equals(type)) {
			// The USERS branch creates no target field, so m_fc_to_field keeps the reference
			// disposed above.
			typeList = new String[] { USERS, NOTIFICATION };
	    	m_fc_type_combo = m_gui.addDropDown(m_comp_type, FC_TYPE, null, typeList, USERS, null, 1, 1, 1, 2, this);
	    	((GridData)m_fc_type_combo.getLayoutData()).horizontalAlignment = GridData.FILL;
	    	m_gui.enableField(m_fc_type_combo, false);
	    	m_gui.addTextField(m_comp_type, null, "", 4, 1, 1, 0, null);
	    	
 			Label comment1 = m_gui.addTextField(m_comp_type, null, " You are using new boom GUI with old boom server.", 5, 1, 5, 0, null);
 			comment1.setForeground(BMUI.color_critical);
 			Label comment2 = m_gui.addTextField(m_comp_type, null, " Please update your boom server or use an older version of the boom GUI.", 5, 1, SWT.NONE, 0, null);
 			comment2.setForeground(BMUI.color_critical);
 		}
 		
		// The disposal check protects against that USERS case, where no new target field exists.
		if (!m_fc_to_field.isDisposed() && m_fc_to_field.getText().trim().length() == 0) {
			m_fc_to_field.setBackground(BMUI.color_critical);
		}

 		// Both composites are laid out again so the newly created controls get sizes and
 		// positions.
 		m_comp_type.layout(true);
 		m_comp_fc_details.layout(true);
 	}

	/**
	 * Context menu for the condition list; New and Delete are added only while exactly one
	 * condition is selected, and both actions decide their own enablement when built.
	 */
	public void createCM_ConditionList(ListViewer listViewer) 
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");  //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(false);
		Menu menu = menuMgr.createContextMenu(listViewer.getControl());
		listViewer.getControl().setMenu(menu);
		IWorkbenchPartSite site = getInstance().getSite();
		site.registerContextMenu(menuMgr, listViewer);
		menuMgr.setRemoveAllWhenShown(true);
		
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                try {
		            String[] selection = m_fwdConditionList.getSelection();
		            if (selection.length == 1) {
		                NewFConditionAction newAction = new NewFConditionAction();
			            manager.add(newAction);
			            DeleteFConditionAction deleteAction = new DeleteFConditionAction();
			            manager.add(deleteAction);
		            }
                }
				catch (RuntimeException e) { }
            }
        });
	}
	
	/**
	 * Footer with a separator and four equal-width buttons; Save and Undo start disabled and are
	 * later driven by checkNotification_btnStatus, while Delete and New start enabled for owners.
	 */
	public void createNotificationFooter(Composite parent)
	{
	   	Composite compLine = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 10;
		compLine.setLayout(gl);
		compLine.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
	    Label line = new Label(compLine, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_SOLID);
	    line.setForeground(BMUI.color_darkGrey2);
	    line.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));

		Composite compBtn = new Composite(parent, SWT.NONE);
		gl = new GridLayout(4, true);
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginBottom = 5;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, false, 4, 1));
		m_save_btn = m_gui.addButton(compBtn, SAVE_NOTIFICATION_BTN, "Save Notification Filter", false, this);
		m_save_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
		m_undo_btn = m_gui.addButton(compBtn, UNDO_NOTIFICATION_BTN, "Undo Changes", false, this);
		m_undo_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
		m_delete_btn = m_gui.addButton(compBtn, DELETE_NOTIFICATION_BTN, " Delete Notification Filter ", hasOwnerRights(), this);
		m_delete_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
		m_new_btn = m_gui.addButton(compBtn, NEW_NOTIFICATION_BTN, "New Notification Filter", hasOwnerRights(), this);
		m_new_btn.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 1, 1));
	}

	/**
	 * Skips the update once the counter has been disposed, for instance after the view is closed.
	 */
	public void updateAttrFilterCounter()
	{
		if (m_attrFilterCounter_field != null && !m_attrFilterCounter_field.isDisposed()) {
			m_attrFilterCounter_field.setText(""+m_attrFilter_tv.getTable().getItemCount());
			m_attrFilterCounter_comp.layout(true);			
		}
	}
	
	/**
	 * With no selection Edit and Delete are disabled; with one, Edit is enabled and Add-link
	 * follows whether a policy is current; with several, Edit is disabled and Delete enabled.
	 * Non-owners return at once.
	 */
	public void checkAttrFilter_btnStatus() 
	{
		if (!hasOwnerRights()) return;
		
		StructuredSelection sel = (StructuredSelection)m_attrFilter_tv.getSelection();
 		if (sel.size() == 0) {
 			m_gui.enableField(m_edit_attrFilter_btn, false);
 			m_gui.enableField(m_delete_attrFilter_btn, false);
 		}
 		else if (sel.size() == 1) {
 			m_gui.enableField(m_edit_attrFilter_btn, true);
 			if (m_currentFPolicy != null) {
 				m_gui.enableField(m_addLink_attrFilter_btn, true);
 			}
 			else {
 				m_gui.enableField(m_addLink_attrFilter_btn, false);
 			}
 		}
 		else if (sel.size() > 1) {
 			m_gui.enableField(m_edit_attrFilter_btn, false);
 			m_gui.enableField(m_delete_attrFilter_btn, true);
 		}
	}

	/**
	 * Asks the repository to fetch the forwarding policies; the argument false is passed unchanged
	 * to fetchForwardPolicies.
	 */
	public void loadFPolicies()
	{
   	    Repository.getInstance().fetchForwardPolicies(false);
	}

	/**
	 * Reads the comma-separated FILTER_LIST property of the policy, e.g. "12,3,7", looks up each
	 * number and returns the filters ordered 3, 7, 12; a null policy or an empty property gives an
	 * empty list, and each entry must parse as an integer or Integer.valueOf throws.
	 */
	public static java.util.List<ForwardFilter> getCurrentAttrFilters_SortedByNumber(ForwardPolicy fp)
	{
		java.util.List<ForwardFilter> fList = new ArrayList<ForwardFilter>();
		if (fp != null) {
		    Properties p = fp.getMainProperties();
		    String filterStr = (String) p.get(ForwardPolicy.FILTER_LIST);
		    if (filterStr.length() > 0) {
	    		String[] filters = filterStr.split(",");
	    		for (int i=0; i<filters.length; i++) {
	    			int num = Integer.valueOf(filters[i]);
	    			ForwardFilter ff = FFilterManager.getInstance().getFilter(num);
        			// Numbers that FFilterManager does not know are replaced by a fake filter for
        			// that number, so they still appear in the linked list.
        			if (ff ==  null) ff = ForwardFilter.getFakeFilter(num);
	    			fList.add(ff);
	    		}
	    		SortFiltersByNumber(fList);
			    return fList;
			}
		}
		return fList;
	}

	/**
	 * Orders the list in place by filter number through a TreeMap and returns the same list;
	 * filters sharing a number collapse to the last one, e.g. numbers 7, 2, 7 give two entries, 2
	 * and the second 7.
	 */
	public static java.util.List<ForwardFilter> SortFiltersByNumber(java.util.List<ForwardFilter> filterList) 
	{
		Map<Integer, ForwardFilter> filters_sorted = new TreeMap<Integer, ForwardFilter>();
		for (int i=0; i< filterList.size(); i++)
		{ 
			ForwardFilter ff = filterList.get(i);
			filters_sorted.put(ff.getNumber(), ff);
		}
		filterList.clear();
		filterList.addAll(filters_sorted.values());
		return filterList;
	}

	/**
	 * Same in-place technique keyed by name, so the result is in String natural order and filters
	 * with the same name collapse to the last one seen.
	 */
	public static ArrayList<ForwardFilter> SortFiltersByName(ArrayList<ForwardFilter> filterList) 
	{
		Map<String, ForwardFilter> filters_sorted = new TreeMap<String, ForwardFilter>();
		for (int i=0; i<filterList.size(); i++)
		{ 
			ForwardFilter ff = filterList.get(i);
			filters_sorted.put(ff.getName(), ff);
		}
		filterList.clear();
		filterList.addAll(filters_sorted.values());
		return filterList;
	}

	/**
	 * Parses an entry in the "(number) name" form: for "(12) Disk" the substring from index 1 to
	 * the first ')' is "12"; the entry must contain ')', and a non-numeric number gives null
	 * instead of a filter.
	 */
	public static ForwardFilter getAttrFilter(String ffName)
    {
		ForwardFilter f = null;
		String num =  ffName.substring(1, ffName.indexOf(')'));
		try {
			int number = Integer.valueOf(num);
			f = FFilterManager.getInstance().getFilter(number);
			if (f == null) f = ForwardFilter.getFakeFilter(number);
		}
		catch (NumberFormatException e) {}
		return f;
    }

	/**
	 * Reloads the provider's policies, resets the viewer input and refreshes the rows, then
	 * updates the counter.
	 */
	public void updateFPolicyList()
	{
		m_notification_tblProvider.loadFwdPolicies();
   		m_notificaiton_tv.setInput(m_notification_tblProvider.getElements(null));
		m_notificaiton_tv.refresh(true);

		// while creating a new filter, select the first entry
		if (isNew() && m_notification_tbl.getItemCount() > 0) {
			// While a new policy is being created, the first row is selected and becomes the
			// current policy.
			m_notification_tbl.select(0);
			m_currentFPolicy = (ForwardPolicy)m_notificaiton_tv.getElementAt(0);
		}
		
		updateFPoliciesCounter();
	}
	
	public void updateFPoliciesCounter()
	{
		if (m_notificationCounter_field != null && !m_notificationCounter_field.isDisposed()) {
			m_notificationCounter_field.setText(""+m_notification_tblProvider.getNumOfFwdPolicies());
			m_notificationCounter_comp.layout(true);			
		}
	}

	/**
	 * Selects the policy in the viewer, then also selects the first table row whose policy name
	 * equals that of fp2Select; fp2Select must not be null.
	 */
	public void setFPolicyListSelection(ForwardPolicy fp2Select)
	{
   		m_notificaiton_tv.setSelection(new StructuredSelection(fp2Select));
    	
   		for (int i = 0; i<m_notification_tbl.getItemCount(); i++) {
			TableItem item = m_notification_tbl.getItem(i);
			ForwardPolicy fp_exist = (ForwardPolicy)item.getData();
			if (fp_exist != null && fp_exist.policyName.equals(fp2Select.getPolicyName())) {
				m_notification_tbl.select(i);
				return;
			}
   		}
	}

	/**
	 * Rebuilds the linked-filter list from the policy's filter numbers in ascending order, each
	 * entry shown as "(3) name" using the filter's NAME property.
	 */
	public void updateAttrFilterList(ForwardPolicy fp)
	{
		m_attrFilterList.removeAll();
   		java.util.List<ForwardFilter> filters = getCurrentAttrFilters_SortedByNumber(fp);
    	String fStr = "";
    	for (int i=0; i<filters.size(); i++) {
			ForwardFilter ff = filters.get(i);
		    Properties p = ff.getProperties();
			fStr = "("+ff.getNumber()+") " +p.getProperty("NAME");
	        m_attrFilterList.add(fStr);
    	}
	}

	/**
	 * Refills the condition list from the current policy, which must not be null; an unnamed
	 * condition gets "Condition n" from its 1-based position written back into it, e.g. the second
	 * becomes "Condition 2". Lookups go by name, so names must stay unique.
	 */
	public void updateFwdConditionList()
	{
		if (m_fwdConditionList.getItemCount() > 0) {
			m_fwdConditionList.removeAll();
		}
   		
		m_currentFwdConditions = m_currentFPolicy.getConditions();
   		ArrayList<ForwardCondition> fCondList = m_currentFwdConditions.getConditionList();
    	for (int i=0; i<fCondList.size(); i++) {
    		ForwardCondition fc = fCondList.get(i);
    		if (fc.name == null) fc.name = "Condition " + (i+1);
	        m_fwdConditionList.add(fc.name);
    	}
	}

	/**
	 * With no conditions the section is disabled; otherwise an index at or past the last position
	 * falls back to 0, so with three items both 2 and 5 become 0, while 1 stays 1.
	 */
	public void setFwdConditionListSelection(int index)
	{
		if (m_fwdConditionList.getItemCount() == 0) {
			enable_FC_section(false);
			return;
		}
		
		if (index >= m_fwdConditionList.getItemCount()-1) index = 0;
		
		String condName = m_fwdConditionList.getItem(index);
	

		// The condition is found again by its displayed name, which relies on condition names
		// being unique.
		m_currentFCondition = getFwdCondition(condName);
		updateFwdConditionDetails(m_currentFCondition);
		m_fwdConditionList.setSelection(index);
	}

	/**
	 * Selects the list entry whose name equals the condition's name and shows its details; a null
	 * condition or a name not in the list falls back to setFwdConditionListSelection(0).
	 */
	public void setFConditionListSelection(ForwardCondition fc)
	{
		if (fc == null) {
			setFwdConditionListSelection(0);
			return;
		}
		
		for (int i=0; i<m_fwdConditionList.getItemCount(); i++) {
			if (fc.name.equals(m_fwdConditionList.getItem(i))) {
				updateFwdConditionDetails(fc);
				m_fwdConditionList.setSelection(i);
				return;
			}
		}
		setFwdConditionListSelection(0);
	}
	
	/**
	 * Returns the first condition of the current policy whose name equals condName, or null when
	 * none matches.
	 */
	public ForwardCondition getFwdCondition(String condName)
	{
		ForwardCondition fc = null;
		ArrayList<ForwardCondition> cList = m_currentFwdConditions.getConditionList();
		for (int i=0; i<cList.size(); i++) {
			fc = cList.get(i);
			if (condName.equals(fc.name)) {
	    		return fc;
			}
		}
		return null;
	}

	/**
	 * Fills the policy tab from fp: tab title and active icon, name, description, active checkbox
	 * and linked filters; fp must not be null.
	 */
	public void updateNotificationDetails(ForwardPolicy fp)
	{
		CTabItem notificaitonTab = m_notifcation_folder.getItem(0);
		notificaitonTab.setText(fp.policyName);
		if (fp.isActive()) {
			notificaitonTab.setImage(BMUI.IMAGE_ACCEPT_GREEN);
		}
		else {
			notificaitonTab.setImage(BMUI.IMAGE_CANCEL_ROUND);
		}
		
		// The view's modify listener is removed while the text is set programmatically, so the
		// fill neither runs name validation nor marks the view dirty; it is added back afterwards.
		m_notificationName_field.removeModifyListener(this);
		m_notificationName_field.setText(fp.policyName);
		m_notificationName_field.setBackground(BMUI.defaultBackground);
		
		if (isNew()) {
			m_gui.setEditable(m_notificationName_field, true);
			m_gui.enableField(m_notificationName_field, true);
		}
		else {
			m_gui.setEditable(m_notificationName_field, false);
			m_gui.enableField(m_notificationName_field, false);
		}
		m_notificationName_field.addModifyListener(this);
		m_chActive.setSelection(fp.isActive());

		m_notificaitonDesc_field.removeModifyListener(this);
		m_notificaitonDesc_field.setText(fp.description);
		m_notificaitonDesc_field.addModifyListener(this);
		
		updateAttrFilterList(fp);
	}
	
	/**
	 * A null condition disables the condition section; otherwise the type row is rebuilt first,
	 * because it replaces the target field, and only then is the target text set.
	 */
	public void updateFwdConditionDetails(ForwardCondition fc)
	{
		if (fc == null) {
			enable_FC_section(false);
			return;
		}
		
		enable_FC_section(true);
		
		m_fc_name_field.setText(fc.name);
		updateTypeSection(fc.type, fc);
 		if (!m_fc_to_field.isDisposed()) {	
 			m_fc_to_field.setText(fc.to);
		}
		
 		m_fc_activate_field.setText(fc.activation_time);
 		m_fc_deactivate_field.setText(fc.deactivation_time);
 		m_fc_description_field.setText(fc.description);
 		m_chType_a.setSelection(false);
 		if (fc.type_a == 1) m_chType_a.setSelection(true);
 		m_chType_k.setSelection(false);
 		if (fc.type_k == 1) m_chType_k.setSelection(true);
 		
 		// Severity holds digits 0 to 5 or "<*>" for all; e.g. "1,4" ticks normal and major only,
 		// and "<*>" ticks all six boxes.
 		String sevText = fc.severity;
 		boolean isAll = sevText.equals("<*>");
 		m_chUn.setSelection(sevText.indexOf("0") != -1 | isAll);
 		m_chNo.setSelection(sevText.indexOf("1") != -1 | isAll);
 		m_chWa.setSelection(sevText.indexOf("2") != -1 | isAll);
 		m_chMi.setSelection(sevText.indexOf("3") != -1 | isAll);
 		m_chMa.setSelection(sevText.indexOf("4") != -1 | isAll);
 		m_chCr.setSelection(sevText.indexOf("5") != -1 | isAll);
	}

	/**
	 * Re-fetches the filters and resets the table; the previous selection index is kept unless ff
	 * is given, in which case the row with ff's number is selected, and an out-of-range index
	 * falls back to row 0.
	 */
	public void refreshAttributeFilterTab(ForwardFilter ff)
	{
		int selIndex =  m_attrFilter_tv.getTable().getSelectionIndex();
		Repository.getInstance().fetchForwardFilters(false);
		m_attrFilter_tv.setInput(m_filterManager.getElements(null));

		if (ff != null) {
			TableItem[] items = m_attrFilter_tv.getTable().getItems();
			for (int i=0; i<items.length; i++) {
				ForwardFilter f = (ForwardFilter) items[i].getData();
				if (ff.getNumber().equals(f.getNumber())) {
					selIndex = i;
					break;
				}
			}
		}

		if (selIndex != -1 && selIndex < m_attrFilter_tv.getTable().getItemCount()) {
			m_attrFilter_tv.getTable().setSelection(selIndex);
		}
		else {
			m_attrFilter_tv.getTable().setSelection(0);
		}
		
		m_attrFilter_tv.refresh();
		updateAttrFilterCounter();
		
		checkAttrFilter_btnStatus();
	}
	
    /**
     * Optionally re-fetches policies, then refreshes the attribute-filter tab, the notification
     * tab and, when it exists and is not disposed, the users tab.
     */
    public void refreshView(boolean loadPolicies)
    {
    	if (loadPolicies) loadFPolicies();
    	
    	refreshAttributeFilterTab(null);
       	refreshNotificationFilterTab(false, null, true, null);
       	if ((m_userFilterTab != null) && (!m_userFilterTab.isDisposed())) {
       		m_userFilterTab.refreshUserFilterTab(false, null, true, null, true);
       	}
    }
    
    /**
     * Rebuilds the notification tab. fp, when it is in the manager's list, becomes the current
     * policy; selIndex, when it points at a row, overrides that; updatePList reloads the table
     * rows; loadPolicies re-fetches from the repository first.
     */
    public void refreshNotificationFilterTab(boolean loadPolicies, ForwardPolicy fp, boolean updatePList, Integer selIndex)
    {
    	ForwardPolicy unsavedNFilter = null;
    	// While dirty, a duplicate of the edited policy is kept so the unsaved edits can be put
    	// back after the reload below.
    	if (isDirty() && m_currentFPolicy != null) {
    		unsavedNFilter = ForwardPolicy.getDuplicate(m_currentFPolicy);
		}

    	if (loadPolicies) loadFPolicies();
    	
    	m_overviewTab.refreshTables();
    	
		ForwardCondition selectedFC = null;
		try {
			// The selected condition is remembered so the same condition can be shown again after
			// the refresh; any failure leaves it null.
			String[] sel = m_fwdConditionList.getSelection();
			if (sel.length > 0) {
				selectedFC = getFwdCondition(sel[0]);
			}
		}
		catch (Throwable e) { } // result null
		
    	ArrayList<ForwardPolicy> fPolicies = m_fPolicyManager.getServerPolicies();
    	if (fPolicies != null && fPolicies.size() > 0) {
    		if (fp != null && fPolicies.contains(fp)) {
    			m_currentFPolicy = m_fPolicyManager.getFPolicyByName(fp.getPolicyName());
    			m_origFPolicyName = fp.getPolicyName();
    		}
    		else if (m_currentFPolicy != null) {
    			// Without a usable fp, the current policy is looked up again by its original name,
    			// so it refers to the manager's entry of that name, or null if there is none.
    			m_currentFPolicy = m_fPolicyManager.getFPolicyByName(m_origFPolicyName);
    		}

    		if (updatePList) updateFPolicyList();

    		if (selIndex != null && m_notificaiton_tv.getElementAt(selIndex) != null) {
    			m_currentFPolicy = (ForwardPolicy)m_notificaiton_tv.getElementAt(selIndex);
				m_origFPolicyName = m_currentFPolicy.getPolicyName();
    		}
    		else if (m_currentFPolicy == null) {
    			// With neither a row index nor a current policy, the provider's first element
    			// becomes current.
    			m_currentFPolicy = m_notification_tblProvider.getFirstElement();
    			m_origFPolicyName = m_currentFPolicy.getPolicyName();
    		}

    		// When dirty, the unsaved duplicate replaces the reloaded policy, so the edits shown
    		// in the fields survive the refresh.
    		if (isDirty()) m_currentFPolicy = unsavedNFilter;
    		
    		setFPolicyListSelection(m_currentFPolicy);
    		
    		updateNotificationDetails(m_currentFPolicy);
        	updateFwdConditionList();

        	// With conditions present, the previously selected condition is shown again by name,
        	// or the first one if none was selected.
        	if (m_currentFwdConditions.getConditionList().size() == 0) {
        		enable_FC_section(false);
        	}
        	else {
        		enable_FC_section(true);
       	    	if (selectedFC != null) {
       	    		m_currentFCondition = getFwdCondition(selectedFC.name);
       	    	}
       	    	else {
       	    		m_currentFCondition = m_currentFwdConditions.getConditionList().get(0);
       	    	}
        	}
        	
        	setFConditionListSelection(m_currentFCondition);
        	
            // The dirty flag is restored only if an unsaved copy was kept; otherwise
            // setDirty(false) also clears the new flag.
            if (unsavedNFilter != null) {
	    		setDirty(true);
	    	}
	    	else {
	    		setDirty(false);
	    	}
    	}
    	else {
    		// With no policies at all, the whole policy section is disabled.
    		enable_FP_section(false);
    	}
    }
	
	/**
	 * Name of the current policy as last loaded or saved, which may differ from its present name
	 * while a rename is pending.
	 */
	public String getOriginalPolName()
	{
		return m_origFPolicyName;
	}
	
	public ForwardPolicy getCurrentPolicy()
	{
  		return m_currentFPolicy;
	}
	
	/**
	 * Ignored for non-owners, so a read-only view never becomes dirty. Clearing the flag also
	 * clears the new flag. The tab title gets a "* " prefix when marked dirty, e.g.
	 * "Notification_1" becomes "* Notification_1", and is reset to the policy name when cleared.
	 */
	public void setDirty(boolean b) 
	{
		if (!hasOwnerRights()) return;
		
		m_isDirty = b;
		if (!b) setNew(false);
		checkNotification_btnStatus();
		CTabItem tab = m_notifcation_folder.getItem(0);
		if (!tab.getText().startsWith("*") && b) {
			tab.setText("* " + tab.getText());
		}
		else if (tab.getText().startsWith("*") && !b) { 
			tab.setText(""+m_currentFPolicy.policyName);	
		}
	}
	
	public boolean isDirty() {
		return m_isDirty;
	}
	
	public void setNew(boolean b) {
		m_isNew = b;
	}

	public boolean isNew() {
		return m_isNew;
	}
	
	public boolean isFPSectionEnabled() {
		return m_isFPSectionEnabled;
	}
	
	/**
	 * While dirty, Save needs valid policy and condition names and a non-empty target; for a new
	 * policy Undo and New stay disabled, otherwise Undo is enabled and New disabled. When not
	 * dirty only New is enabled.
	 */
	public void checkNotification_btnStatus()
	{
		if (!hasOwnerRights()) return;
		
		if (isDirty()) {
			if (m_isValidFPolName && m_isValidFCondName && !m_fc_to_field.isDisposed() && m_fc_to_field.getText().trim().length() > 0) {
				m_gui.enableField(m_save_btn, true);
			}
			else {
				m_gui.enableField(m_save_btn, false);
			}
			
			if (isNew()) {
				m_gui.enableField(m_undo_btn, false);
				m_gui.enableField(m_new_btn, false);		
			}
			else {
				m_gui.enableField(m_undo_btn, isDirty());
				m_gui.enableField(m_new_btn, !isDirty());
			}
		}
		else {
			m_gui.enableField(m_save_btn, false);
			m_gui.enableField(m_undo_btn, false);
			m_gui.enableField(m_new_btn, true);
		}
	}
	
	/**
	 * Action that appends a new condition to the current policy; it is disabled for non-owners and
	 * while the displayed target field is empty.
	 */
	private class NewFConditionAction extends Action
	{
        public NewFConditionAction() 
        {
            super("NewFCondition"); //$NON-NLS-1$
            setId("NewFCondition"); //$NON-NLS-1$
            setText("New FCondition"); //$NON-NLS-1$
  
    		if (Repository.getInstance().getRights(VIEW_ID) < UserRight.OWNER) {
    			setEnabled(false);
    		}
    		else {
               	if (m_fc_to_field != null && !m_fc_to_field.isDisposed() && m_fc_to_field.getText().trim().length() < 1) setEnabled(false);
    		}
        }

        /**
         * The new condition gets type NOTIFICATION, the list is rebuilt so it appears, it is
         * selected and shown, and the view is marked dirty.
         */
        public void run() {
        	m_currentFCondition = m_currentFPolicy.addNewCondition();
        	m_currentFCondition.type = "NOTIFICATION";
        	updateFwdConditionList();
        	setFConditionListSelection(m_currentFCondition);
        	setDirty(true);
        }
	}
	
	/**
	 * Action that removes the displayed condition; disabled for non-owners and when no condition
	 * is selected in the list.
	 */
	private class DeleteFConditionAction extends Action
	{
        public DeleteFConditionAction() 
        {
            super("DeleteFCondition"); //$NON-NLS-1$
            
            setId("DeleteFCondition"); //$NON-NLS-1$
            setText("Delete FCondition"); //$NON-NLS-1$
	    	
            ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
            setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
            setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
            
    		if (Repository.getInstance().getRights(VIEW_ID) < UserRight.OWNER) {
    			setEnabled(false);
    		}
	        String[] selection = m_fwdConditionList.getSelection();
	        if (selection.length == 0) setEnabled(false);
       	}

        /**
         * After removal the list is rebuilt and selection falls back to index 0, and the view is
         * marked dirty.
         */
        public void run() {
			m_currentFPolicy.removeCondition(m_currentFCondition);
        	updateFwdConditionList();
        	setFwdConditionListSelection(0);
        	setDirty(true);
        }
	}
	
	public void newFPolicy()
	{
		NewFPolicyAction newPolAction = new NewFPolicyAction();
		newPolAction.run();
	}

	/**
	 * Runs the save action and clears the dirty flag on success. m_saved starts true, so when the
	 * action is disabled, for non-owners or a view that is not dirty, run returns at once and
	 * hasSaved reports true.
	 */
	public boolean saveFPolicy()
	{
		SaveFPolicyAction saveAction = new SaveFPolicyAction();
		saveAction.run();
		boolean hasSaved = saveAction.hasSaved();
		if (hasSaved) setDirty(false);
		return hasSaved;
	}
	
	/**
	 * The policy name is reset to its original before deleting, since edits may have renamed the
	 * object in memory.
	 */
	public void deleteFPolicy()
	{
		m_currentFPolicy.setPolicyName(m_origFPolicyName);
		java.util.List<ForwardPolicy> selItems = new ArrayList<ForwardPolicy>();
		selItems.add(m_currentFPolicy);
		
		DeleteServerFilterAction delAction = new DeleteServerFilterAction(m_notificaiton_tv, selItems, NOTIFICATION);
		delAction.run();		
	}
	
    /**
     * Action creating a new policy; it asks about unsaved changes first and is disabled for
     * non-owners.
     */
    private class NewFPolicyAction extends Action
    {
        public NewFPolicyAction() 
        {
            super("NewFPolicy"); //$NON-NLS-1$
            setId("NewFPolicy"); //$NON-NLS-1$
            setText("New FPolicy"); //$NON-NLS-1$
            
    		if (Repository.getInstance().getRights(VIEW_ID) < UserRight.OWNER) {
    			setEnabled(false);
    		}
        }
        
        public void run() {
        	if (!isEnabled()) return;
        	
			// With unsaved changes, YES saves and reloads (a failed save aborts), NO discards them
			// by deleting the unsaved new policy or re-fetching policies, and CANCEL aborts.
			if (m_isFPSectionEnabled && isDirty()) {
	    		NotificationSaveDialog dialog = new NotificationSaveDialog(m_parent.getShell(), m_currentFPolicy);
	    		dialog.setBlockOnOpen(true);
	    		dialog.open();
	    		
	    		if (dialog.getActionType().equals(NotificationSaveDialog.YES)) {
	    			boolean saved = saveFPolicy();
	    			if (saved) {
	    				refreshNotificationFilterTab(true, m_currentFPolicy, true, null);
	    			}
	    			else {
	    				return;
	    			}
	    		}
				else if (dialog.getActionType().equals(NotificationSaveDialog.NO)) {
				    if (isNew()) {
				    	m_fPolicyManager.deleteForwardPolicy(m_currentFPolicy, m_origFPolicyName);
				    }
					else {
					    loadFPolicies();				    	
					}
				}
	    		else if (dialog.getActionType().equals(NotificationSaveDialog.CANCEL)) {
	    			return;
	    		}
		    }			
			
			setDirty(false);
			if (!m_isFPSectionEnabled) enable_FP_section(true);
        	
        	// The new policy starts with one NOTIFICATION condition and is registered with the
        	// manager before the refresh, so the refresh can find and select it.
        	ForwardPolicy fpNew = ForwardPolicy.createNewForwardPolicy("Notification_");
        	m_currentFCondition = fpNew.addNewCondition();
	    	m_currentFCondition.type = "NOTIFICATION";
        	m_fPolicyManager.addForwardPolicy(fpNew);
        	// Order matters: the refresh ends with setDirty(false), which clears the new flag, so
        	// setNew(true) and setDirty(true) must follow it.
        	refreshNotificationFilterTab(false, fpNew, true, null);
        	setNew(true);
        	setDirty(true);
		    m_gui.setEditable(m_notificationName_field, true);
		    m_gui.enableField(m_notificationName_field, true);
        	checkNotification_btnStatus();
        }		
	}

	/**
	 * Validates the displayed policy and condition, normalises user targets and asks
	 * FPolicyManager to save; hasSaved reports the outcome to saveFPolicy.
	 */
	public class SaveFPolicyAction extends Action
    {
		boolean m_saved = true;
		
        public SaveFPolicyAction() 
        {
            super("saveFPolicy"); //$NON-NLS-1$
            setId("saveFPolicy"); //$NON-NLS-1$
            setText("Save FPolicy"); //$NON-NLS-1$
        
    		if (Repository.getInstance().getRights(VIEW_ID) < UserRight.OWNER || !isDirty()) {
    			setEnabled(false);
    		}
        }		
        
        public void run() {
        	// Checks run in order: policy name, at least one condition, condition name, non-empty
        	// target, then a type-specific check of the target; the first failure shows a message,
        	// sets m_saved false and stops.
        	if (!isEnabled()) return;

        	// check if a notification could be saved
    		if (!m_isValidFPolName) {
    			new ShowMessageBox("Error saving Forward Policy", "Invalid Forward Policy Name!", SWT.ICON_ERROR);
    			m_saved = false;
    			return;
    		}
    		
			if (m_fwdConditionList.getItemCount() == 0) {
    			new ShowMessageBox("Error saving Forward Policy", "The Forward Policy must have at least one Condition!", SWT.ICON_ERROR);
    			m_saved = false;
    			return;
			}
    		
			if (!m_isValidFCondName) {
    			new ShowMessageBox("Error saving Forward Policy", "Invalid Forward Condition Name!", SWT.ICON_ERROR);
    			m_saved = false;
    			return;
    		}
						
    		// Only the condition currently shown is checked here; other conditions are only
    		// normalised below.
    		if (m_fc_to_field.getText().trim().length() == 0) {
    			new ShowMessageBox("Error saving Forward Policy", "Invalid or Notification!", SWT.ICON_ERROR);
    			m_saved = false;
    			return;
			}

			// EXEC requires a script text, USERS requires every listed user or role to be known,
			// and NOTIFICATION requires an interface id returned by the server.
			if (m_fc_type_combo.getText().equals(EXEC)) {
				String execStr = m_fc_to_field.getText().trim();
				if (execStr.length() == 0) {
					new ShowMessageBox("Empty Field", "Please provide a target script in the 'Exec' Field!", SWT.ICON_ERROR);
					m_fc_to_field.setBackground(BMUI.color_critical);
					m_saved = false;
					return;
				}
			}
    		else if (m_fc_type_combo.getText().equals(USERS)) {
        		String newUserStr = m_fc_to_field.getText().trim();
    			if (!isUserStringValid(newUserStr)) {
    				new ShowMessageBox("Error saving Forward Policy", "Invalid or empty User Role!", SWT.ICON_ERROR);
    				m_fc_to_field.setBackground(BMUI.color_critical);
    				m_saved = false;
    				return;
    			}
    		}
    		else if (m_fc_type_combo.getText().equals(NOTIFICATION)) {
    			String notification = m_fc_to_field.getText().trim();
    			if (!isNotificationValid(notification)) {
    				new ShowMessageBox("Error saving Forward Policy", "Invalid or empty Notification Interface!", SWT.ICON_ERROR);
    				m_fc_to_field.setBackground(BMUI.color_critical);
    				m_saved = false;
    				return;
    			}
    		}

	    	// check each 'User'-Condition for valid and simplified user entries
    		ArrayList<ForwardCondition> conditions = m_currentFwdConditions.getConditionList();
	    	// Each USERS condition's target is rewritten into its simplified form before saving,
	    	// e.g. a duplicate entry is dropped.
	    	for (int y = 0; y < conditions.size(); y++) {
	    		ForwardCondition fc = conditions.get(y);
	    		if (fc.type.equals(USERS)) {
	    			String validatedString = getSimplifiedUserString(fc.to);
	    			fc.to = validatedString;
	    		}
	    	}
	    	
	    	// The new flag is cleared before the save request, whatever its result.
	    	setNew(false);
	    	
	    	// Both the edited policy and its name as loaded are passed; on success the current
	    	// name becomes the new original name, so later lookups use it.
	    	if (m_fPolicyManager.saveForwardPolicy(m_currentFPolicy, m_origFPolicyName, true)) {
	    		m_origFPolicyName = m_currentFPolicy.getPolicyName();
	    	}
	    	else {
	    		m_saved = false;
	    	}
        }
        
        public boolean hasSaved()
        {
            return m_saved;
        }
	}

	/**
	 * Action that deletes every attribute filter selected in the table when the action is built;
	 * disabled for non-owners and when nothing is selected.
	 */
	private class DeleteAttributeFilterAction extends Action
	{
		private ArrayList<ForwardFilter> m_selectedAttrFilters = null;
		private String m_attrFilters = "";
		
        public DeleteAttributeFilterAction() 
        {
            super("DeleteAttrFilter"); //$NON-NLS-1$
            
            setText("Delete Filter");
            setId("Delete Filter");
            
            ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
            setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
            setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
            
            m_selectedAttrFilters = new ArrayList<ForwardFilter>();
    		if (Repository.getInstance().getRights(VIEW_ID) < UserRight.OWNER) {
    			setEnabled(false);
    			return;
    		}

    		// The selection is captured in the constructor, and the "(number) NAME" lines
    		// collected in m_attrFilters are built from it.
    		StructuredSelection sel = (StructuredSelection)m_attrFilter_tv.getSelection();
    		if (!sel.isEmpty()) {
    			Iterator it = sel.iterator(); 
    			while (it.hasNext()) {
    				ForwardFilter ff = (ForwardFilter)it.next();
    				m_selectedAttrFilters.add(ff);
    				Properties props = ff.getProperties();
    				m_attrFilters += "(" + ff.getNumber()+") " + props.get("NAME")+"\n";    				
    			}
    		}
    		if (m_selectedAttrFilters.size() == 0) {
    			setEnabled(false);
    		}
       	}

        /**
         * After removal the table is refreshed without a preferred filter, so the old selection
         * index is kept if still in range.
         */
        public void run() {
			if (!isEnabled() || m_selectedAttrFilters.size() == 0) return;

			FFilterManager.getInstance().removeFFilters(m_selectedAttrFilters);
			refreshAttributeFilterTab(null);
        }
	}

	/**
	 * Action that opens the attribute-filter dialog and creates a filter from its fields; disabled
	 * for non-owners.
	 */
	private class NewAttributeFilterAction extends Action
	{
        public NewAttributeFilterAction() {
            super("NewAttrFilter"); //$NON-NLS-1$
            setText("Add Filter");
            setId("NewAttrFilter");

    		if (Repository.getInstance().getRights(ServerFilterView.VIEW_ID) < UserRight.OWNER) {
    			setEnabled(false);
    		}
        }

        public void run() {
        	if (!isEnabled()) return;
        	
            AttributeFilterDialog afd = new AttributeFilterDialog(m_parent.getShell(), null);
	        afd.setBlockOnOpen(true);
	        afd.open();

	        if (afd.getReturnCode() == Dialog.OK) {
	    		Properties p = new Properties();
	        	// The new filter number is one more than the highest existing number, e.g. 14
	        	// gives 15.
	        	p.setProperty("FILTER_NUMBER", ""+(m_filterManager.getHighestNumber()+1));
	            p.setProperty("NAME", afd.m_name);
	            p.setProperty("DESCRIPTION", afd.m_description);
	            p.setProperty("ATTRIBUTE", afd.m_attribute);
	    		p.setProperty("PATTERN", afd.m_pattern);
	            
	    		ForwardFilter ff = ForwardFilter.getInstance(p);
	    		ArrayList<ForwardFilter> filterList = new ArrayList<ForwardFilter>();
	    		filterList.add(ff);
	    		FFilterManager.getInstance().addFFilters(filterList);
	    		// The refresh selects the new filter's row by its number.
	    		refreshAttributeFilterTab(ff);
	        }
        }
	}
	
	/**
	 * Switches the editor to the named policy. An unknown name clears the current policy and
	 * reloads everything; a dirty view prompts owners to save, discard or cancel, while a dirty
	 * non-owner view simply reloads.
	 */
	public void changeNotificationSelection(String selPolName)
	{
		ForwardPolicy selectedPolicy = m_fPolicyManager.getFPolicyByName(selPolName);
		if (selectedPolicy == null) {
			m_currentFPolicy = null;
			m_origFPolicyName = null;
			refreshNotificationFilterTab(true, null, true, null);
			return;
		}
		
		if (isDirty()) {
			if (!hasOwnerRights()) {
				refreshNotificationFilterTab(true, null, true, null);
				return;
			}
    		NotificationSaveDialog dialog = new NotificationSaveDialog(m_parent.getShell(), m_currentFPolicy);
    		dialog.setBlockOnOpen(true);
    		dialog.open();
    		
    		// YES saves and shows the new selection; if the save fails the table is pointed back
    		// at the policy still being edited.
    		if (dialog.getActionType().equals(NotificationSaveDialog.YES)) {
    			boolean saved = saveFPolicy();
    			if (saved) {
    				refreshNotificationFilterTab(true, selectedPolicy, true, null);
    			}
    			else {
    				this.setFPolicyListSelection(m_currentFPolicy);    				
    			}
    		}
    		else if (dialog.getActionType().equals(NotificationSaveDialog.NO)) {
    			// NO clears the dirty flag, reloads to drop the edits and then shows the newly
    			// selected policy without reloading the table again.
    			setDirty(false);
    			refreshNotificationFilterTab(true, null, true, null);
    			refreshNotificationFilterTab(false, selectedPolicy, false, null);
    		}
    		else if (dialog.getActionType().equals(NotificationSaveDialog.CANCEL)) {
    			// CANCEL selects the row of the policy being edited again, matched by its present
    			// or original name, and returns without changing the editor.
    			for (int i=0; i<m_notification_tbl.getItemCount(); i++) {
					TableItem item = m_notification_tbl.getItem(i);
					ForwardPolicy fp = (ForwardPolicy)item.getData();
					if (fp != null && (fp.policyName.equals(m_currentFPolicy.getPolicyName()) || fp.policyName.equals(m_origFPolicyName))){
						m_notification_tbl.select(i);
						return;
					}
    			}
    		}
		}
		else {
			refreshNotificationFilterTab(false, selectedPolicy, false, null);
		}
		
		// Nothing is selected in the linked-filter list after a switch, so Remove is disabled.
		m_unlink_attrFilter_btn.setEnabled(false);
		if (!hasOwnerRights()) {
	        setReadOnly_NotificationFilters();
		}
	}
	
	public CTabFolder getFolder()
	{
		return m_folder;
	}
	
	/**
	 * Returns the Notification Filters tab item.
	 */
	public CTabItem getSeverFilterTab()
	{
		return m_notificationFilterTab;
	}
	
	public ServerFilterOverviewTab getOverviewTab()
	{
		return m_overviewTab;
	}

	public ServerFilterUsersTab getUserFilterTab()
	{
		return m_userFilterTab;
	}
	
	/**
	 * Enables or disables the policy editor controls and the condition section together; ignored
	 * for non-owners or when the state is unchanged, and disabling also clears the dirty flag.
	 */
	public void enable_FP_section(boolean b)
	{
		if (!hasOwnerRights()) return;
		if (m_isFPSectionEnabled == b) return;
		
		m_isFPSectionEnabled = b;
		m_gui.enableField(m_notificaiton_tv, b);
	    m_gui.enableField(m_attrFilterList, b);
	    m_gui.enableField(m_chActive, b);
		m_gui.enableField(m_notificaitonDesc_field, b);
		m_gui.enableField(m_unlink_attrFilter_btn, b);
		m_gui.enableField(m_addLink_attrFilter_btn, b);
		m_gui.enableField(m_save_btn, b);
		m_gui.enableField(m_undo_btn, b);
		m_gui.enableField(m_delete_btn, b); 
		
		enable_FC_section(b);
		if (!b) setDirty(false);
	}
	
	/**
	 * Enables or disables the condition controls; ignored for non-owners or when the state is
	 * unchanged. The New button is enabled in both cases, so a condition can be added while the
	 * section is off.
	 */
	public void enable_FC_section(boolean b)
	{
		if (!hasOwnerRights()) return;
		if (m_isFCEnabled == b) return;
		
		m_isFCEnabled = b;
		m_gui.enableField(m_fwdConditionList, b);
		m_gui.enableField(m_fc_name_field, b);
		m_gui.enableField(m_fc_activate_field, b);
		m_gui.enableField(m_fc_deactivate_field, b);
		m_gui.enableField(m_chType_a, b);
		m_gui.enableField(m_chType_k, b);
		m_gui.enableField(m_fc_type_combo, b);
		m_gui.enableField(m_fc_to_field, b);
		m_gui.enableField(m_select_button, b);
		m_gui.enableField(m_fc_description_field, b);
		m_gui.enableField(m_chUn, b);
		m_gui.enableField(m_chNo, b);
		m_gui.enableField(m_chWa, b);
		m_gui.enableField(m_chMi, b);
		m_gui.enableField(m_chMa, b);
		m_gui.enableField(m_chCr, b);
		m_gui.enableField(m_new_fc_btn, true);
		m_gui.enableField(m_delete_fc_btn, b);
	}
	
	public void dispose()
	{
		super.dispose();
	}
	
	public void setFocus()
	{
	}
	
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * Single handler for the view's controls, dispatched first by widget class and then by the
	 * data value set on the widget at creation.
	 */
	public void widgetSelected(SelectionEvent e)
	{
	    // The dirty state is read before any change, so switching conditions can restore it
	    // unchanged.
	    boolean dirty = isDirty();
	    Object obj = e.getSource();
	    if (obj instanceof CCombo) {
        	CCombo combo = (CCombo) obj;
        	String name = (String)combo.getData();
        	// Changing the type writes it into the displayed condition and rebuilds the type row,
        	// which leaves an empty target field, then marks the view dirty.
        	if (name.equals(FC_TYPE)) {
        		String type = m_fc_type_combo.getText().trim();
        		if (m_currentFCondition != null) {
        			m_currentFCondition.type = type;
        		}
        		updateTypeSection(type, null);
	        	setDirty(true);
        	}
	    }
	    else if (obj instanceof CTabFolder) {
	        CTabFolder folder = (CTabFolder) obj;
	        CTabItem cTabItem = folder.getSelection();
	        // The overview tab builds its content when selected; when another tab is selected the
	        // overview's control is disposed and is built again on the next selection.
	        if (cTabItem.getData().equals(OVERVIEW_TAB)) {
	        	((ServerFilterOverviewTab)cTabItem).createMainArea();
	        	((ServerFilterOverviewTab)cTabItem).getControl().setVisible(true);
	        }
	        else {
 	        	CTabItem item = folder.getItem(0);
	        	if (!item.equals(cTabItem) && (item instanceof ServerFilterOverviewTab)) {
	        		if (item.getControl() != null) item.getControl().dispose();
 	        	}
 	        }
	    }
	    else if (obj instanceof Table) {
	    	Table tbl = (Table) obj;
	        String name = (String)tbl.getData();
        	// Only a different policy object triggers a switch, so clicking the row already shown
        	// does nothing.
        	if (name.equals(NOTIFICATION_LIST)) {
        		StructuredSelection sel = (StructuredSelection)m_notificaiton_tv.getSelection();
        		if (!sel.isEmpty()) {
	        		ForwardPolicy fp = (ForwardPolicy)sel.getFirstElement();
	        		if (fp != m_currentFPolicy) changeNotificationSelection(fp.getPolicyName());
        		}
        	}
	    }
	    else if (obj instanceof List) {
	    	List list = (List) obj;
	        String name = (String) list.getData();
	        
	        // condition list
	        if (name.equals(FWD_CONDITION_LIST)) {
	        	// Nothing selected, or the same condition as shown, ends the handler without
	        	// change.
	        	String[] selection = m_fwdConditionList.getSelection();
	        	if (selection.length > 0) {
        			if (getFwdCondition(selection[0]).name.equals(m_currentFCondition.name)) {
        				return;
        			}
	        	}
	        	else {
	        		return;
	        	}
	        	
	            if (selection.length == 1) {
	    			// Leaving a condition with an empty EXEC target or an unknown notification
	    			// interface is refused: a message appears, the list selection returns to the
	    			// current condition and the target text is restored with the listener removed.
	    			if (m_fc_type_combo.getText().equals(EXEC)) {
		    			String execStr = m_fc_to_field.getText().trim();
		    			if (execStr.length() < 1) {
		    				new ShowMessageBox("  Invalid Value", "Please provide a Target Script in the 'Exec' Field!", SWT.ICON_ERROR);
		    				setFConditionListSelection(m_currentFCondition);
							m_fc_to_field.removeModifyListener(this);
		    				m_fc_to_field.setText("");
							m_fc_to_field.addModifyListener(this);
		    				return;
		    			}

	    			}
	    			else
	    			if (m_fc_type_combo.getText().equals(NOTIFICATION)) {
		    			String notification = m_fc_to_field.getText().trim();
		    			if (!isNotificationValid(notification)) {
		    				new ShowMessageBox("  Invalid Value", "Please select a valid Notification Interface!", SWT.ICON_ERROR);
		    				setFConditionListSelection(m_currentFCondition);
							m_fc_to_field.removeModifyListener(this);
		    				m_fc_to_field.setText(notification);
							m_fc_to_field.addModifyListener(this);
		    				return;
		    			}
	    			}

		            // The newly selected condition becomes current and is shown; setDirty then
		            // restores the earlier dirty state, since selecting alone is not a change.
		            m_currentFCondition = getFwdCondition(selection[0]);
		            setFConditionListSelection(m_currentFCondition);
		            setDirty(dirty);
		        }
	        }
	        else
	        if (name.equals(ATTR_FILTER_LIST)) {
	    		// For owners, Remove is enabled whenever at least one linked filter is selected.
	    		if (!hasOwnerRights()) return;
	    		
				String[] selection = m_attrFilterList.getSelection();
		        if (selection.length > 0) {
					m_gui.enableField(m_unlink_attrFilter_btn, true);
		        }
		        else {
		        	m_gui.enableField(m_unlink_attrFilter_btn, false);
		        }
	        }
	    }
	    else if (obj instanceof Button) {
	    	Button b = (Button) obj;
	        String name = (String)b.getData();
	        // Owners change the policy's active flag and the tab icon and mark the view dirty; for
	        // non-owners the checkbox toggle is reverted.
	        if (name.equals(NOTIFICATION_ACTIVE)) {
	    		if (hasOwnerRights()) {
	    			boolean setActive = m_chActive.getSelection();
	    			m_currentFPolicy.setActive(setActive);
	    			CTabItem fPolicyTab = m_notifcation_folder.getItem(0);
	    			if (setActive) {
	    				fPolicyTab.setImage(BMUI.IMAGE_ACCEPT_GREEN);
	    			}
	    			else { 
	    				fPolicyTab.setImage(BMUI.IMAGE_CANCEL_ROUND);
	    			}
	    			setDirty(true);
	    		}
	    		else {
	    			b.setSelection(!b.getSelection()); // set value selection as before
	    		}
	        }
	        else if (SELECT_UNKNOWN.equals(name) || SELECT_NORMAL.equals(name) ||
	                 SELECT_WARNING.equals(name) || SELECT_MINOR.equals(name) ||
	                 SELECT_MAJOR.equals(name) || SELECT_CRITICAL.equals(name)) {
	    		// The severity string is rebuilt from all six boxes in order, comma-separated;
	    		// e.g. warning and critical ticked gives "2,5", and none ticked gives an empty
	    		// string.
	    		if (hasOwnerRights()) {
		    		StringBuffer sb = new StringBuffer();
		    		if (m_chUn.getSelection()) { 
		    			if (sb.length() != 0) sb.append(",");
		        		sb.append(0);
		    		}
		    		if (m_chNo.getSelection()) { 
		    			if (sb.length() != 0) sb.append(",");
		        		sb.append(1);
		    		}
		    		if (m_chWa.getSelection()) { 
		    			if (sb.length() != 0) sb.append(",");
		        		sb.append(2);
		    		}
		    		if (m_chMi.getSelection()) { 
		    			if (sb.length() != 0) sb.append(",");
		        		sb.append(3);
		    		}
		    		if (m_chMa.getSelection()) { 
		    			if (sb.length() != 0) sb.append(",");
		        		sb.append(4);
		    		}
		    		if (m_chCr.getSelection()) { 
		    			if (sb.length() != 0) sb.append(",");
		    			sb.append(5);
		    		}
		    		    		
		    		m_currentFCondition.severity = sb.toString();
		    		setDirty(true);
	    		}
	    		else {
	    			b.setSelection(!b.getSelection()); // set value selection as before
	    		}	        			
	        }
	        else
	        if (name.equals(FC_TYPE_K)) {
	    		// type_k and type_a are stored as 1 when ticked and 0 otherwise; non-owners get
	    		// the toggle reverted.
	    		if (hasOwnerRights()) {
		    		if (m_chType_k.getSelection()) {
		    			m_currentFCondition.type_k = 1;
		    		}
		    		else {
		    			m_currentFCondition.type_k = 0;
		    		}
		    		setDirty(true);
	    		}
	    		else {
	    			b.setSelection(!b.getSelection()); // set value selection as before
	    		}
	        }
	        else
	        if (name.equals(FC_TYPE_A)) {
	    		if (hasOwnerRights()) {
		    		if (m_chType_a.getSelection()) {
		    			m_currentFCondition.type_a = 1;
		    		}
		    		else {
		    			m_currentFCondition.type_a = 0;
		    		}
		    		setDirty(true);
	    		}
	    		else {
	    			b.setSelection(!b.getSelection()); // set value selection as before
	    		}
	        }
	        else
	        if (name.equals(SELECT_BUTTON)) {
	        	// Fetches the notification interfaces from the server, lists them in a tree
	        	// dialog, and on OK writes the chosen id into both the field and the condition; an
	        	// empty result or a failed request shows an error box instead.
	        	if (NOTIFICATION.equals(b.getData(TYPE))) {
	        		ScGetNotificationCfg sc = new ScGetNotificationCfg(Repository.getInstance());
	   			 	sc.run();
		   			 if (sc.isSuccess()) {
		   				 java.util.List<NovelConfig> list = sc.getResultObject();
		   				if (list.size() > 0) {
		   					GroupTreeObject root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
		   					for (NovelConfig nc : list)
		   						root.addElement(new GroupTreeObjectLast(new TreeObject(nc.getId(), nc.getType().getText(), nc), null, nc.getType().getText()));
		   					
		   					SelectNotificationInterfaceDialog sitd = new SelectNotificationInterfaceDialog(b.getShell(), "Select Notification Interface", root, false);
		   					sitd.setBlockOnOpen(true);
	   	        			// The modify listener is removed while the id is set, so modifyText
	   	        			// does not revalidate it against the server again; the colour is set
	   	        			// here instead.
	   	        			m_fc_to_field.removeModifyListener(this);
	   						if (sitd.open() == Dialog.OK) {
	   							String notifiID = sitd.getSelection().getName();
	   		    				m_fc_to_field.setText(notifiID);
	   		    				m_currentFCondition.to = notifiID;
	   		    			}
	   						if (m_fc_to_field.getText().trim().length() > 0) {
	   							m_fc_to_field.setBackground(BMUI.defaultBackground);
	   						}
	   						else {
	   							m_fc_to_field.setBackground(BMUI.color_critical);
	   						}
	   	        			m_fc_to_field.addModifyListener(this);
		    				setDirty(true);
	   			 			return;
		   				}
	   			 		else {
	   			 			new ShowMessageBox("Result", "No Notification Interface found!\n Please create first an Interface inside the 'Notification View'.", SWT.ICON_ERROR);   			 				
	   			 		}
	   			 	}
	        		else {
	   					StringBuilder sb = new StringBuilder("Error getting data from server");
	   					if (sc.getLastException() != null && sc.getLastException().getMessage() != null)
	   						sb.append('\n').append(sc.getLastException().getMessage());
	  					new ShowMessageBox("Result", sb.toString(), SWT.ICON_ERROR);
	        		}
	        	}
	        }
	        else if (name.equals(NEW_FC_BUTTON)) {
	        	// A new condition is refused while conditions exist and the displayed one has no
	        	// target yet.
	        	if (m_fwdConditionList.getItemCount() > 0 && m_fc_to_field != null && !m_fc_to_field.isDisposed() && m_fc_to_field.getText().trim().length() == 0) {
	    			new ShowMessageBox("Empty Field", "Please select a Notification Interface!", SWT.ICON_ERROR);
	        	}
	        	else {
		        	NewFConditionAction newAction = new NewFConditionAction();
		        	newAction.run();
		        }
	        }
	        else if (name.equals(DELETE_FC_BUTTON)) {
	        	DeleteFConditionAction deleteAction = new DeleteFConditionAction();
	        	deleteAction.run();
	        }
	        else if (name.equals(SAVE_NOTIFICATION_BTN)) {
	        	saveFPolicy();
	        }
	        else if (name.equals(DELETE_NOTIFICATION_BTN)) {
	        	deleteFPolicy();
	        }
	        else if (name.equals(NEW_NOTIFICATION_BTN)) {
	        	newFPolicy();
	        }
	        else if (name.equals(UNDO_NOTIFICATION_BTN)) {
	        	// Undo re-fetches policies; if the original still exists, the dirty flag is
	        	// cleared first so changeNotificationSelection shows it without the save prompt.
	        	loadFPolicies();
	        	ForwardPolicy fp_orig = m_fPolicyManager.getFPolicyByName(m_origFPolicyName);
	        	if (fp_orig != null) {
	        	    setDirty(false);
	        		changeNotificationSelection(m_origFPolicyName);
	        	}
	        	else {
	        		m_currentFPolicy = null;
	        		m_origFPolicyName = null;
					refreshNotificationFilterTab(false, null, true, null);

					if (isDuplicate(FP, m_currentFPolicy, m_currentFPolicy.getPolicyName()) || m_currentFPolicy.getPolicyName().length() == 0 || new NameValidatorFile().isValid(m_currentFPolicy.getPolicyName()) != null) {
		            	m_isValidFPolName = false;
					    m_notificationName_field.setBackground(BMUI.color_critical);
	           		}
	        		else {
	        		    m_notificationName_field.setBackground(BMUI.defaultBackground);
	        		    m_isValidFPolName = true;
	        		}
	        	}
	        }
	        else if (name.equals(NEW_ATTR_FILTER_BTN)) {
	        	Action newAction = new NewAttributeFilterAction();
	        	newAction.run();
	        }
	        else if (name.equals(EDIT_ATTR_FILTER_BTN)) {
	        	// Edit takes the filter from the table viewer's selection through the action.
	        	Action editAction = new EditAttributeFilterAction(m_instance, null, m_attrFilter_tv);
	        	editAction.run();
	        }
	        else if (name.equals(DELETE_ATTR_FILTER_BTN)) {
	        	Action deleteAction = new DeleteAttributeFilterAction();
	        	deleteAction.run();
	        }
	        else if (name.equals(ADDLINK_ATTR_FILTER_BTN)) {
 			    // Link and unlink act on the current view; unlink receives the linked-list entries
 			    // selected when the button is pressed.
 			    Action linkAction = new LinkAttributeFilterAction(m_instance, NOTIFICATION);
 			    linkAction.run();
 			} 
 			else if (name.equals(UNLINK_ATTR_FILTER_BTN)) {
 			    UnlinkAttributeFilterAction action = new UnlinkAttributeFilterAction(m_instance, m_attrFilterList.getSelection(), NOTIFICATION);
 			    action.run();
 			}
	        else if (name.equals(RELOAD_VIEW_BUTTON)) {
	            // Reload re-fetches policies and then refreshes every tab.
	            refreshView(true);
	        }
	    }
	}
	
	/**
	 * Handles text edits by the field's data value: valid values are written into the current
	 * policy or condition, invalid ones only turn the field red and are not stored. Any edit of a
	 * Text field then marks the view dirty.
	 */
	public void modifyText(ModifyEvent e) 
	{
	    Object obj = e.getSource();
	    if (obj instanceof Text) {
        	Text field = (Text) obj;
            String name = (String) field.getData();
            String value = field.getText().trim();
            if (name.equals(NOTICICATION_NAME)) {
            	String newName = m_notificationName_field.getText().trim();
            	// A policy name is invalid when empty, used by another policy ignoring case, or
            	// rejected by NameValidatorFile; only valid names rename the current policy.
            	if (isDuplicate(FP, m_currentFPolicy, newName) || newName.length() == 0 || new NameValidatorFile().isValid(newName) != null) {
	            	m_isValidFPolName = false;
				    m_notificationName_field.setBackground(BMUI.color_critical);
            	}
            	else {
    		    	m_notificationName_field.setBackground(BMUI.defaultBackground);
            		m_currentFPolicy.policyName = newName;
				    m_isValidFPolName = true;
            	}
       	    }
            else
            if (name.equals(NOTIFICATION_DESC)) {
            	m_currentFPolicy.description = m_notificaitonDesc_field.getText().trim();
       	    }
            else if (name.equals(FC_NAME)) {
            	String oldName = m_currentFCondition.name;
            	String newName = m_fc_name_field.getText().trim();
            	// Keeping the condition's own name is accepted first, because isDuplicate would
            	// otherwise find the condition itself.
            	if (oldName.equals(newName)) {
            		m_isValidFCondName = true;
            		m_fc_name_field.setBackground(BMUI.defaultBackground);
            	}
            	else
            	if (isDuplicate(FC, m_currentFPolicy, newName) || newName.length() == 0) {
	            	m_isValidFCondName = false;
				    m_fc_name_field.setBackground(BMUI.color_critical);
            	}
            	else {
    		    	m_isValidFCondName = true;
                    m_fc_name_field.setBackground(BMUI.defaultBackground);
            		m_currentFCondition.name = m_fc_name_field.getText().trim();
            		// A valid rename rebuilds the condition list so the new name is shown and
            		// found by later lookups.
            		updateFwdConditionList();
            	}
            }
            else
            if (name.equals(FC_TO)) {
            	// An empty target is only marked red; a NOTIFICATION target must be a known
            	// interface id before it is stored; other types store any non-empty text.
            	String toStr = m_fc_to_field.getText().trim();
			    if (toStr.length() == 0) {
					m_fc_to_field.setBackground(BMUI.color_critical);
			    }
			    else if (m_fc_type_combo.getText().equals("NOTIFICATION")) {
			    	if (!isNotificationValid(toStr)) {
						m_fc_to_field.setBackground(BMUI.color_critical);
					}
			    	else {
						m_fc_to_field.setBackground(BMUI.defaultBackground);
						m_currentFCondition.to = toStr;				    		
			    	}
				}
			    else {
					m_fc_to_field.setBackground(BMUI.defaultBackground);
					m_currentFCondition.to = toStr;
				}
            }
            else
            if (name.equals(FC_ACTIVATION_TIME)) {
            	String timeStr = value;
            	// Times are stored only when validTimeFormat accepts them, so an invalid entry
            	// leaves the previous time in the condition.
            	boolean isValid = validTimeFormat(timeStr);
            	if (isValid) {
            		m_fc_activate_field.setBackground(BMUI.defaultBackground);
            		m_currentFCondition.activation_time = timeStr;
            	}
            	else {
            		m_fc_activate_field.setBackground(BMUI.color_critical);
            	}
         	}
            else
            if (name.equals(FC_DEACTIVATION_TIME)) {
            	String timeStr = value;
            	boolean isValid = validTimeFormat(timeStr);
            	if (isValid) {
            		m_fc_deactivate_field.setBackground(BMUI.defaultBackground);
            		m_currentFCondition.deactivation_time = timeStr;
            	}
            	else {
            		m_fc_deactivate_field.setBackground(BMUI.color_critical);
            	}
       	    }
            else
            if (name.equals(FC_DESCRIPTION)) {
            	m_currentFCondition.description = m_fc_description_field.getText().trim();
       	    }
            setDirty(true);
	    }
	}
	
	/**
	 * For FC, true when any condition of the policy has exactly newName, the one being edited
	 * included. For FP, true when a policy with a different ID has newName ignoring case, e.g.
	 * "alerts" against "Alerts". Any other type gives false.
	 */
	public boolean isDuplicate(String type, ForwardPolicy currentFPolicy, String newName)
	{
	    if (type.equals(FC)) {
	    	ForwardConditions fconditions = currentFPolicy.getConditions();
	    	ArrayList<ForwardCondition> fcList = fconditions.getConditionList();
	    	for (int i=0; i<fcList.size(); i++) {
	    		ForwardCondition fCond = fcList.get(i);
	    		if (newName.equals(fCond.name)) {
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	    else if (type.equals(FP)) {
	    	ArrayList<ForwardPolicy> fpList = m_fPolicyManager.getServerPolicies();
	    	for (int i=0; i<fpList.size(); i++) {
	    		ForwardPolicy fp = fpList.get(i);
	    		if ((currentFPolicy.getID() != fp.getID()) && newName.equalsIgnoreCase(fp.policyName)) {
	    			return true;
	    		}
	    	}
	    }
	    return false;
	}

	/**
	 * Empty means no time and is valid. Otherwise exactly one colon with hours 0 to 23 and minutes
	 * 0 to 59: "7:05" and "12:3" pass, "24:00" fails, "12:" splits to one part and fails, ":30"
	 * fails to parse.
	 */
	public static boolean validTimeFormat(String timeStr)
	{
		if (timeStr.length() == 0) return true;
		boolean isValid = false;
		if (timeStr.indexOf(':') != -1) {
			String[] arr = timeStr.split(":");
			if (arr.length == 2) {
				try {
					int hrs = Integer.parseInt(arr[0]);
					int min = Integer.parseInt(arr[1]);
					if (!(hrs < 0 || hrs > 23 || min < 0 || min > 59)) {
						isValid = true;
					}
				}
				catch (NumberFormatException e) {}
			}
		}
		return isValid;
	}
	
	/**
	 * Each call runs a new ScGetNotificationCfg request and returns true only if one returned
	 * config has exactly this id; null, empty input or a failed request give false.
	 */
	public boolean isNotificationValid(String notification)
	{
		if (notification == null || notification.length() == 0) return false;
		
		ScGetNotificationCfg sc = new ScGetNotificationCfg(Repository.getInstance());
		sc.run();
	    if (sc.isSuccess()) {
		    java.util.List<NovelConfig> list = sc.getResultObject();
	         if (list.size() > 0) {
	        	 for (NovelConfig nc : list) {
	        		 if (notification.equals(nc.getId())) return true;
	        	 }
			 }
	    }
		return false;
	}
	
	/**
	 * Splits on commas; a trimmed element starting with '[' must be a known role, any other a
	 * known user name, and the first unknown element gives false.
	 */
	public boolean isUserStringValid(String user_str)
	{
		String[] strArray = user_str.split(",");
		for (int i=0; i<strArray.length; i++) {
			String elem = strArray[i].trim();
			if (elem.startsWith("[")) { // role
				if (Repository.getInstance().getUserManager().getCorrectRoleName(elem) == null) {
					return false;
				}
			}
			else {// user
				if (Repository.getInstance().getUserManager().getCorrectUserName(elem) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Normalises a user target: elements are resolved to their correct names, duplicates dropped,
	 * roles written first in brackets, and users whose role is already listed removed. E.g.
	 * "u2,[admins],u1,u2" where u2 belongs to admins and u1 does not gives "[admins],u1".
	 */
	public static String getSimplifiedUserString(String user_str)
	{
		ArrayList<String> allElements = new ArrayList<String>();
		UserManager userManager = Repository.getInstance().getUserManager();
		
		// get all users and roles from Strings
		String[] strArray = user_str.split(",");
		for (int i=0; i<strArray.length; i++) {
			String elem = strArray[i].trim();
			
			if (elem.startsWith("[")) { // role
				String tmp = userManager.getCorrectRoleName(elem);
				if (tmp != null && tmp.length() > 0) {
					String role = "[" + tmp + "]";
					if (!allElements.contains(role)) allElements.add(role);
				}
			}
			else { // user
				String tmp = userManager.getCorrectUserName(elem);
				if (tmp != null && tmp.length() > 0 && !allElements.contains(tmp)) {
					allElements.add(tmp);
				}
			}
		}
		
		// now sort User and Roles: 
		// 1. add all roles
		// 2. add all users who doesn't have a role, which is already added in the roles
		ArrayList<String> usersAndRoles = new ArrayList<String>();
		ArrayList<String> users = new ArrayList<String>();
		ArrayList<String> roles = new ArrayList<String>();

		// First pass collects the roles in the order they first appeared.
		for (int i=0; i<allElements.size(); i++) {
			String elem = allElements.get(i);
			if (elem.startsWith("[")) { // role
				roles.add(elem);
				usersAndRoles.add(elem);
			}
		}
		
		// Second pass keeps a user only if that user's own role is not among the collected roles.
		for (int i=0; i<allElements.size(); i++) {
			String elem = allElements.get(i);
			if (!elem.startsWith("[")) { // user
				User user = userManager.getUserByLoginName(elem);
				if (!roles.contains("[" + user.m_roleName + "]")) {
					users.add(elem);
					usersAndRoles.add(elem);
				}
			}
		}

		// finally set all users/roles to a new String
		ArrayList<String> allItems = new ArrayList<String>();
		allItems.addAll(roles);
		allItems.addAll(users);
		String correctUsers = "";
		// Roles then users are joined with commas; the leading comma is stripped afterwards, and
		// an empty input yields an empty string.
		for (int ii=0; ii<allItems.size(); ii++) {
			String name = allItems.get(ii);
			if (name.length() > 0) {
				correctUsers += "," + name;				
			}
		}
		
		if (correctUsers.startsWith(",")) correctUsers = correctUsers.substring(1);
		
		return correctUsers;
	}
	
	/**
	 * Double-click handler that opens the edit action for a selected attribute filter; ignored for
	 * non-owners and for selections that are not ForwardFilter objects.
	 */
	public void doubleClick(DoubleClickEvent event) 
	{
		if (!hasOwnerRights()) return;
		
		ISelection iSelect = event.getViewer().getSelection();
		Object obj = ((IStructuredSelection)iSelect).getFirstElement();
		if (obj instanceof ForwardFilter) {
			Action editAttrFilter = new EditAttributeFilterAction(m_instance, (ForwardFilter)obj, null);
			editAttrFilter.run();
		}
	}

    /**
     * set read only
     */
    public void setReadOnly_AttributeFilters() {
    	// Each call has its own try, so a missing or disposed widget does not stop the remaining
    	// buttons from being disabled.
    	try { m_gui.enableField(m_edit_attrFilter_btn, false); } catch (Throwable e) {} 
    	try { m_gui.enableField(m_new_attrFilter_btn, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_delete_attrFilter_btn, false); } catch (Throwable e) {}
    }
    
    /**
     * Same pattern for the notification editor: text fields and checkboxes made non-editable,
     * buttons, combo and Select disabled, each guarded separately.
     */
    public void setReadOnly_NotificationFilters() {
    	try { m_gui.setEditable(m_notificationName_field, false); } catch (Throwable e) {} 
    	try { m_gui.setEditable(m_notificaitonDesc_field, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_unlink_attrFilter_btn, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_addLink_attrFilter_btn, false); } catch (Throwable e) {}

    	try { m_gui.setEditable(m_chActive, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_fc_name_field, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_fc_activate_field, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_fc_deactivate_field, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chType_a, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chType_k, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_fc_type_combo, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_fc_to_field, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_select_button, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_fc_description_field, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chUn, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chNo, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chWa, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chMi, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chMa, false); } catch (Throwable e) {}
    	try { m_gui.setEditable(m_chCr, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_new_fc_btn, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_delete_fc_btn, false); } catch (Throwable e) {}

    	try { m_gui.enableField(m_save_btn, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_undo_btn, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_delete_btn, false); } catch (Throwable e) {}
    	try { m_gui.enableField(m_new_btn, false); } catch (Throwable e) {}
    }
	
	/**
	 * Clicking the current sort column flips the direction; clicking another column makes it the
	 * sort column in ascending order. The viewer is then refreshed so the comparator re-sorts.
	 */
	public Listener m_attrFilter_sortListener = new Listener() 
	{
		public void handleEvent(Event e) 
		{
			if (e.type == SWT.Selection) {
				TableColumn sortColumn = m_attrFilter_tv.getTable().getSortColumn();
				TableColumn currentColumn = (TableColumn)e.widget;
				int dir = m_attrFilter_tv.getTable().getSortDirection();
				if (sortColumn == currentColumn) {
					dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
				} else {
					m_attrFilter_tv.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				m_attrFilter_tv.getTable().setSortDirection(dir);
				m_attrFilter_tv.refresh(true, false);
			}
		}
	};
	
	/**
	 * Sorts attribute-filter rows by the table's current sort column, using the viewer's table
	 * label provider to get each cell's text.
	 */
	private static class AttributeFilterTableComparator extends ViewerComparator
	{
		Table m_tbl = null;
		
		public AttributeFilterTableComparator(Table table)
		{
			m_tbl = table;
		}
		
	    public int compare(Viewer viewer, Object e1, Object e2) 
	    {
	    	// Returns 0, keeping the order, when an element is null, no sort column is set or the
	    	// label provider is not a table label provider.
	    	if (e1 == null || e2 == null) return 0;
				
			TableColumn sortColumn = m_tbl.getSortColumn();
			if (sortColumn == null) return 0;

			ITableLabelProvider pr = null;
			try {
				pr = (ITableLabelProvider) ((TableViewer) viewer).getLabelProvider();
			}
			catch (Throwable e) { // catch ClassCastException
			}
			if (pr == null) return 0;
			
			int result = 0;
			int pos = 0;
			String colName = null;
			// The column index is found by walking the columns until the sort column, since the
			// label provider is queried by index.
			for (TableColumn tc : m_tbl.getColumns()) {
				if (tc != null && tc.equals(sortColumn)) {
					colName = tc.getText();
					break;
				}
				pos++;
			}
			// The Number column compares as integers, so 3 sorts before 12 (3 - 12 = -9), where
			// text comparison would put "12" first; other columns compare text ignoring case.
			if (colName != null && colName.equals(ServerFilterView.ATTR_FILTER_COL_NUMBER)) {
				int num1 = Integer.parseInt(pr.getColumnText(e1, pos));
				int num2 = Integer.parseInt(pr.getColumnText(e2, pos));
				if (num1 == num2) result = 0;
				else result = num1-num2;
			}
			else {
				String str1 = pr.getColumnText(e1, pos);
				String str2 = pr.getColumnText(e2, pos);
				
				if (str1 != null && str2 != null) {
					result = str1.compareToIgnoreCase(str2);
				}
			}
			
			// SWT.DOWN negates the result, reversing the order.
			if (m_tbl.getSortDirection() == SWT.DOWN) {
				result *= -1;
			}
			
			return result;
	    }
	 }
	
	/**
	 * Creates a new comparator bound to the given table, for use on other tables that share this
	 * sorting.
	 */
	public static AttributeFilterTableComparator getAttrFilterTableComparator(Table table)
	{
		return new AttributeFilterTableComparator(table);
	}
	
	/**
	 * Returns the owner-right value computed when the view was constructed.
	 */
	public boolean hasOwnerRights() {
		return m_hasOwnerRights_on_serverFilters;
	}
}
