/*
 * Builds an Eclipse view that shows assignments in three panes of trees above and up to three
 * tables below. The top panes are an assignment tree, an agent tree and an optional node-group
 * tree. The bottom panes are the single-deployed table, the deployment queue and, when the
 * repository reports support, the running deployments table. Every viewer is tagged under
 * VIEWER_TYPE, and the view itself serves as the shared double-click, key, selection and button
 * listener, branching on that tag or on the button's data string. refresh() reloads the tree
 * inputs from the repository, keeps their expansion and refreshes the tables.
 * refreshDeploymentButtons keeps the trigger and cancel buttons in step with each table's rows and
 * selection.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.AllAssignmentTableProvider;
import com.britevio.boom.engine.AssignmentFilter;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.RunningAssignmentsProvider;
import com.britevio.boom.engine.TableSorter;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.AgentTreeDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.AssignmentTreeProvider;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.AssignmentFilterAction;
import com.britevio.boom.gui.views.actions.CancelDeploymentAction;
import com.britevio.boom.gui.views.actions.DeployFilteredAction;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.ExportTreeAction;
import com.britevio.boom.gui.views.actions.OpenPolicyAction;
import com.britevio.boom.gui.views.actions.RefreshAssignSummaryTreeAction;
import com.britevio.boom.gui.views.actions.SelectAgentInTreeAction;
import com.britevio.boom.gui.views.actions.SelectAssignmentInTreeAction;
import com.britevio.boom.gui.views.actions.SelectBinaryInTreeAction;
import com.britevio.boom.gui.views.actions.SelectNodeGroupInTreeAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.actions.ShowAssignedPoliciesAction;
import com.britevio.boom.gui.views.actions.TriggerDeploymentAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

/**
 * The Assignment Summary shows the assignments in different kinds of tables.
 */
public class AssignmentsSummaryView extends ViewPart implements IDoubleClickListener,
		DisposeListener, KeyListener, SelectionListener, ISelectionChangedListener
{
	/**
	 * Used with findView and hideView to close this view when the user lacks rights, and in the
	 * name of the close job.
	 */
	public static final String ID = "com.britevio.boom.gui.views.assignmentssummaryview";
	
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed view, or null
	 * before any view exists; the context-menu builders reach the part site through it.
	 */
	private static AssignmentsSummaryView m_instance = null;
	
	/**
	 * Only the node-group viewer may stay null, because it is created only through
	 * createNodeGroupTree; refresh checks it for null before use.
	 */
	private TreeViewer m_treeViewer_assign = null;
	private TreeViewer m_treeViewer_agentOverview = null;
	private TreeViewer m_treeViewer_nodeGroup = null;
	private TableViewer m_tableViewer_singleDeployed = null;
	private TableViewer m_tableViewer_DeploymentQueue = null;
	/**
	 * Stays null when the repository does not support running deployments;
	 * refreshRunningDeployments and the CANCEL_BUTTON2 branch check for that.
	 */
	private TableViewer m_tableViewer_DeploymentsRunning = null;
	
	/**
	 * Kept so the getters and the Trigger actions can reach the rows; the queue provider's
	 * getElements(null) is the full list handed to TriggerDeploymentAction.
	 */
	private AllAssignmentTableProvider m_tableProvider_singleDeployed = null;
	private AllAssignmentTableProvider m_tableProvider_deploymentQueue = null;
	private RunningAssignmentsProvider m_tableProvider_deploymentsRunning = null;
	
	/**
	 * These buttons are created in the queue and status tables; only refreshDeploymentButtons,
	 * selectionChanged and widgetSelected change their enabled state, always through
	 * m_gui.enableField.
	 */
	private Button	m_deployAll_button = null;
	private Button m_deploySelected_button = null;
	private Button m_deployForAgent_button = null;
	private Button m_cancelButton = null;
	private Button m_cancelButton2 = null;
	
	/**
	 * Created in createPartControl before any table, because createDeploymentQueueTable and
	 * createDeploymentStatusTable build their buttons through it.
	 */
	private GUIDisplayElements m_gui = null;
	
	/**
	 * Kept so toggleNGTree can add or remove the node-group pane later and reset the pane weights.
	 */
	private SashForm m_topSash = null;
	/**
	 * Whether this composite exists and is undisposed is exactly what isNGTreeActive reports.
	 */
	private Composite m_nodeGroup_comp = null;
	
	// table columns of singleDeployed
		public static final String MOD_TIME = "Modification Time";
		/**
		 * These header texts also act as sort keys: sortListener passes the clicked column's text
		 * to TableSorter, and the tables start sorted by NAME or START_TIME.
		 */
		public static final String CREATION_TIME = "Creation Time";
		public static final String USER = "User";
		public static final String AGENT = "Agent";
		public static final String STATUS = "Status";
		public static final String NAME = "Name";
		public static final String SIZE = "Size";
		public static final String TYPE = "Type";
		public static final String ASSIGNMENT_GRP = "Assignment Groups";
		// table columns of deploymentQueue
		public static final String ACTION = "Action";
		public static final String TIME = "Time";
		// table columns of statusTable
		public static final String START_TIME = "Start Time";
		public static final String EXPIRE_TIME = "Expire Time";
	
	// widget identifier
		public static String VIEWER_TYPE = "VIEWER_TYPE";
	
			/**
			 * Values stored under VIEWER_TYPE; the code compares them with equals, so two viewers
			 * sharing a value get identical handling.
			 */
			public static String ASSIGN_TREE_VIEWER = "ASSIGN_TREE_VIEWER";
			public static String AGENT_TREE_VIEWER = "AGENT_TREE_VIEWER";
			public static String NODE_GROUP_TREE_VIEWER = "NODE_GROUP_TREE_VIEWER";
			public static String SINGLE_DEPLOYED_TABLE_VIEWER = "SINGLE_DEPLOYED_TABLE_VIEWER";
			public static String DEPLOYMENT_QUEUE_TABLE_VIEWER = "DEPLOYMENT_QUEUE_TABLE_VIEWER";
			public static String DEPLOYMENTS_RUNNING_TABLE_VIEWER = "DEPLOYMENTS_RUNNING_TABLE_VIEWER";
			
		/**
		 * Values of the Action column that createDeploymentQueueTable registers as default
		 * filters.
		 */
		public static String DEPLOY = "Deploy";
		public static String REDEPLOY = "Redeploy";
		public static String UNDEPLOY = "Undeploy";
		public static String CANCEL_DEPLOYMENT = "Cancel Deployment";
		
		/**
		 * Identifiers given to m_gui.addButton; widgetSelected casts each button's data to a
		 * String and compares it with these to choose the action.
		 */
		public static String DEPLOY_ALL_BUTTON = "DEPLOY_ALL_BUTTON";
		public static String DEPLOY_SELECTED_BUTTON = "DEPLOY_SELECTED_BUTTON";
		public static String DEPLOY_AGENT_BUTTON = "DEPLOY_AGENT_BUTTON";
		public static String CANCEL_BUTTON = "CANCEL_BUTTON";
		public static String CANCEL_BUTTON2 = "CANCEL_BUTTON2";
		public static String DELAYED_DEPLOY = "DELAYED_DEPLOY";
		public static String CANCEL = "CANCEL";

	/**
	 * Starts true and is cleared in createPartControl when the assignments right is below OWNER;
	 * when false, refreshDeploymentButtons returns at once, so the buttons keep the state they
	 * were created with.
	 */
	public boolean m_hasDeploymentRights = true;
	
	/**
	 * Each new view replaces the static instance, which the context menus and other callers use to
	 * reach this part.
	 */
	public AssignmentsSummaryView()
	{
		super();
		m_instance = this;
	}
	
	public static AssignmentsSummaryView getInstance()
	{
		return m_instance;
	}
	
	/**
	 * Builds the whole view; the rights check must come first, because without assignments rights
	 * no viewer or field is created at all.
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		// At DISABLED or below, only a message and a Close button are shown, and a UI job is
		// scheduled to hide the view; the early return leaves every viewer field null.
		if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED) {
			parent.setLayout(new GridLayout(2, false));
			
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener(){
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
				@Override
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView( getSite().getPage().findView(ID));
				}
			});
			// Runs in the UI thread and hides the view without user action, so the Close button
			// matters only if the job has not run yet.
			UIJob uiJob = new UIJob("Close View"+ID)
			{
				@Override
				public IStatus runInUIThread (IProgressMonitor monitor)
				{
					getSite().getPage().hideView( getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
			
			return;
		}
		
		parent.setLayout(new GridLayout(1, false));
		// Users below OWNER still see every table, but the trigger and cancel buttons are never
		// updated for them.
		if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER)
			m_hasDeploymentRights = false;
		
		// Must exist before createDeploymentQueueTable runs, since that method adds its buttons
		// through m_gui.
		m_gui = new GUIDisplayElements();
		
		// The main sash splits vertically into the top tree pane and the bottom table pane,
		// weighted 30 to 70.
		SashForm main = new SashForm( parent, SWT.VERTICAL);
		main.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_topSash = new SashForm( main, SWT.HORIZONTAL);
		SashForm bottom = new SashForm( main, SWT.VERTICAL);
		
		createAssignTree( m_topSash);
		createAgentTree( m_topSash);
		// Held false here, so startup builds only two top trees; the node-group tree can still be
		// added later through toggleNGTree.
		boolean displayNodeGroups = false; 
		if (displayNodeGroups)
			createNodeGroupTree( m_topSash);
		
		createSingleDeployedTable( bottom);
		createDeploymentQueueTable( bottom);
		// The same flag decides both whether the third table exists and which weight array is used
		// below; SWT requires the weight count to match the sash's children.
		boolean isSupported = Repository.getInstance().getAllAssignments().isSupported();
		if (isSupported) {
			createDeploymentStatusTable( bottom);
			// Sets the initial state of the running table's cancel button from its rows and
			// selection.
			refreshDeploymentButtons(m_tableViewer_DeploymentsRunning);
		}
		

		// Sets the initial state of the queue buttons; for example, an empty queue leaves Trigger
		// All and Trigger For Agent disabled.
		refreshDeploymentButtons(m_tableViewer_DeploymentQueue);
		
		main.setWeights(new int[] { 30, 70 });
		// Three weights for three trees, two for two, matching the number of children created
		// above.
		if (displayNodeGroups)
			m_topSash.setWeights(new int[] { 35, 35, 30 });
		else
			m_topSash.setWeights(new int[] { 30, 40});
		
		// For example, with support the three tables get 33, 33 and 30; without it the two tables
		// split 50 to 50.
		if (isSupported)
			bottom.setWeights(new int[] { 33, 33, 30 });
		else
			bottom.setWeights(new int[] { 50, 50 });
		
		setTitleImage( BMUI.IMAGE_ASSIGNMENTS);		
	}
	
	/**
	 * Creates tree of assignments
	 * @param parent is the sash for top panes
	 */
	public void createAssignTree(Composite parent)
	{
		// A virtual, multi-select tree; hash lookup lets setExpandedState in refresh find elements
		// of the new input that are equal to the previously expanded ones.
		m_treeViewer_assign = new STreeViewer(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_treeViewer_assign.setData( VIEWER_TYPE, ASSIGN_TREE_VIEWER);
		m_treeViewer_assign.setUseHashlookup(true);

		// Provide the input to the ContentProvider
		m_treeViewer_assign.setContentProvider(new ViewContentProvider());
		// The AsnTable variant of the label provider is used only for this tree; the agent and
		// node-group trees use the default one.
		m_treeViewer_assign.setLabelProvider(new StyledTreeLabelProvider(StyledTreeLabelProvider.AsnTable));	
		m_treeViewer_assign.addDoubleClickListener(this);
		
		// Shows the repository's current assignment root, collapsed at first.
		m_treeViewer_assign.setInput(Repository.getInstance().getAllAssignments().getAllAssignmentRoot());
		m_treeViewer_assign.collapseAll();

		// Lets Ctrl+P print and Ctrl+E export this tree through keyReleased.
		m_treeViewer_assign.getTree().addKeyListener(this);
				
		// Builds the context menu shared by all three trees; its items depend on this viewer's
		// VIEWER_TYPE.
		createTreeContentMenu(m_treeViewer_assign);
	}

	/**
	 * Creates tree of agents with assignments
	 * @param parent is the sash for top panes
	 */
	public void createAgentTree(Composite parent)
	{
		// Unlike the assignment tree, this tree sits inside its own FillLayout composite, which
		// becomes the sash child.
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout( new FillLayout());
		
		m_treeViewer_agentOverview = new STreeViewer(c, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_treeViewer_agentOverview.setData( VIEWER_TYPE, AGENT_TREE_VIEWER);
		m_treeViewer_agentOverview.setUseHashlookup(true);

		// Provide the input to the ContentProvider
		m_treeViewer_agentOverview.setContentProvider(new ViewContentProvider());
		m_treeViewer_agentOverview.setLabelProvider(new StyledTreeLabelProvider());	
		m_treeViewer_agentOverview.addDoubleClickListener(this);
		
		// Input is the repository's agents root; refresh later replaces it while keeping expanded
		// nodes.
		m_treeViewer_agentOverview.setInput(Repository.getInstance().getAllAssignments().getAllAgentsRoot());
		m_treeViewer_agentOverview.collapseAll();
		
		m_treeViewer_agentOverview.getTree().addKeyListener(this);
				
		createTreeContentMenu(m_treeViewer_agentOverview);
	}

	/**
	 * Creates tree of node groups with assignments
	 * @param parent is the sash for top panes
	 */
	public void createNodeGroupTree(Composite parent)
	{
		// Reuses the composite while it is alive; after toggleNGTree disposed it, a new one is
		// created and added as the sash's last child.
		if (m_nodeGroup_comp == null || m_nodeGroup_comp.isDisposed()) 
			m_nodeGroup_comp = new Composite(parent, SWT.NONE);
			
		m_nodeGroup_comp.setLayout( new FillLayout());
		
		// Replaces the viewer field on every call, so refresh works with the newest node-group
		// tree.
		m_treeViewer_nodeGroup = new STreeViewer(m_nodeGroup_comp, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		m_treeViewer_nodeGroup.setData( VIEWER_TYPE, NODE_GROUP_TREE_VIEWER);
		m_treeViewer_nodeGroup.setUseHashlookup(true);

		// Provide the input to the ContentProvider
		m_treeViewer_nodeGroup.setContentProvider(new ViewContentProvider());
		m_treeViewer_nodeGroup.setLabelProvider(new StyledTreeLabelProvider());	
		m_treeViewer_nodeGroup.addDoubleClickListener(this);
		
		m_treeViewer_nodeGroup.setInput(Repository.getInstance().getAllAssignments().getAllNodeGroupsRoot());
		m_treeViewer_nodeGroup.collapseAll();
		
		m_treeViewer_nodeGroup.getTree().addKeyListener(this);
				
		createTreeContentMenu(m_treeViewer_nodeGroup);
	}
	
	/**
	 * Adds or removes the node-group pane; the weight arrays passed to setWeights must match the
	 * sash's current number of children.
	 */
	public void toggleNGTree(boolean activate)
	{
		if (activate) {
			createNodeGroupTree(m_topSash);
			m_topSash.setWeights( new int[] {35, 35, 30});
		}
		else{
			// Disposing the composite also disposes the tree inside it.
			m_nodeGroup_comp.dispose();
			m_topSash.setWeights( new int[] {30, 30});
		}
		// Redraws the sash so the changed pane layout becomes visible.
		m_topSash.redraw();
	}

	/**
	 * True only while the node-group composite has been created and not yet disposed.
	 */
	public boolean isNGTreeActive()
	{
		if (m_nodeGroup_comp != null && ! m_nodeGroup_comp.isDisposed()) {
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	  *  Creates the context menu of the given tree (shown on right click)
	  */  
	public void createTreeContentMenu(TreeViewer treeViewer)
	{
        // The menu is registered with the site so other contributions can target this viewer;
        // remove-all-when-shown makes the listener rebuild the items from the current selection
        // each time.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu( treeViewer.getControl() );
        treeViewer.getControl().setMenu(menu);
        IWorkbenchPartSite site = getInstance().getSite();
        site.registerContextMenu(menuMgr, treeViewer);
        menuMgr.setRemoveAllWhenShown(true);
        
        menuMgr.addMenuListener( new IMenuListener()
        {
			@Override
			public void menuAboutToShow(IMenuManager manager)
			{
				try {
				
				manager.add( new RefreshAssignSummaryTreeAction() );
				
				// selected element
				StructuredSelection ssel = (StructuredSelection) treeViewer.getSelection();
				
				if (! ssel.isEmpty())
				{				
					Object o = ssel.getFirstElement();
					
					// The leaf type is tested before GroupTreeObject, since doubleClick shows
					// leaves also pass an instanceof GroupTreeObject test.
					if (o instanceof GroupTreeObjectLast)
					{
						GroupTreeObjectLast gtol= (GroupTreeObjectLast) o;
						
						// Agent-tree leaves get actions by type: monitor and message policies can
						// be opened or selected, binaries and policy assignments can be selected
						// in their trees.
						if (treeViewer.getData(VIEWER_TYPE).equals(AGENT_TREE_VIEWER))
						{
							String type = gtol.getTreeObject().getType();
							if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg))
							{
								manager.add(new Separator());
								manager.add( new OpenPolicyAction(treeViewer,true));
								manager.add(new SelectPolicyInTreeAction(treeViewer));
							}
							else if (type.equals(BMUI.type_assignment_bin))
							{
								manager.add(new Separator());
								manager.add( new SelectBinaryInTreeAction(treeViewer) );
							}
							else if (type.equals(BMUI.type_assignment_pol))
							{
								manager.add(new Separator());
								manager.add( new SelectAssignmentInTreeAction(treeViewer) );
							}
							
						}
						else if (treeViewer.getData(VIEWER_TYPE).equals(ASSIGN_TREE_VIEWER))
						{
							manager.add(new Separator());
							manager.add(new ShowAssignedPoliciesAction(treeViewer));
							
							AgentCard ac = null;
							if (gtol.getTreeObject() instanceof AgentCard) {
								ac = (AgentCard) gtol.getTreeObject();
								manager.add( new SelectAgentInTreeAction(ac.getAgentID()) );
							} 
						}
						else if (treeViewer.getData(VIEWER_TYPE).equals(NODE_GROUP_TREE_VIEWER))
						{
							String type = gtol.getTreeObject().getType();
							if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg))
							{
								manager.add(new Separator());
								manager.add( new OpenPolicyAction(treeViewer,true));
								manager.add(new SelectPolicyInTreeAction(treeViewer));
							}
							else if (type.equals(BMUI.type_assignment_bin))
							{
								manager.add(new Separator());
								manager.add( new SelectBinaryInTreeAction(treeViewer) );
							}
							else if (type.equals(BMUI.type_assignment_pol))
							{
								manager.add(new Separator());
								manager.add( new SelectAssignmentInTreeAction(treeViewer) );
							}
						}
						
					}
					else if (o instanceof GroupTreeObject) {
						GroupTreeObject gto= (GroupTreeObject) o;
						
						String type = gto.getTreeObject().getType();
						if (type.equals(BMUI.type_agt)) {
							manager.add(new Separator());
							manager.add(new ShowAssignedPoliciesAction(treeViewer));

							AgentCard ac = null;
							if (gto.getTreeObject() instanceof AgentCard) {
								ac = (AgentCard) gto.getTreeObject();
								manager.add( new SelectAgentInTreeAction(ac.getAgentID()) );
							} 
						}
						else if (type.equals(BMUI.type_assignment_pol))
						{
							manager.add(new Separator());
							manager.add( new SelectAssignmentInTreeAction(treeViewer) );
						}
						else
						{
							// Any other group whose OID is non-empty and has no hyphen gets a
							// node-group select action; for example "abc" qualifies while "a-b"
							// does not.
							String oid = gto.getTreeObject().getOID();
							if (oid != null && oid.length() > 0 && oid.indexOf("-") == -1) {
								manager.add(new Separator());
								manager.add( new SelectNodeGroupInTreeAction(gto));
							}
						}
					}
				}

				// export tree view
		        manager.add(new Separator());
				// The Tree widget's data is expected to be the root GroupTreeObject; the export
				// covers the whole tree, not the selection.
				GroupTreeObject root = (GroupTreeObject)treeViewer.getTree().getData();
				manager.add( new ExportTreeAction(root));
				
				manager.add(new Separator());
				// Expand All and Collapse All apply to this viewer's whole tree.
				manager.add( new ExpandCollapseAction(treeViewer,"ExpandAll"));
				manager.add( new ExpandCollapseAction(treeViewer,"CollapseAll"));
				
				}
				catch (RuntimeException e) {
					// A runtime failure while building the menu is logged at level 4, and the menu
					// shows whatever items were added before it.
					RTLogger.print(4, "", e);
				}
			}		
        });
	}	
	
	/**
	 * Creates table of assignments deployed on agents
	 * @param parent is the sash for bottom panes
	 */
	public void createSingleDeployedTable(Composite parent)
	{
		// The table lives in a single-tab folder; the tab's composite uses a grid with no margins
		// or spacing so the table fills it.
		CTabFolder folder = new CTabFolder( parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setBorderVisible(false);
		folder.setBackground( BMUI.color_unknown);
		
		CTabItem tab = new CTabItem(folder, SWT.NULL);
		tab.setText("Single Deployed Policies/Packages");
		
		Composite compInTab = new Composite(folder, SWT.BORDER);

		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
        compInTab.setLayout( gl);

        // The table gets its own composite because TableColumnLayout must own the table's direct
        // parent.
        Composite tableComp = new Composite(compInTab, SWT.NONE);
        tableComp.setLayout( gl);
        tableComp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true));

		// Virtual, multi-select table with full-row selection; its columns are all sortable
		// through sortListener.
		Table tbl = new Table(tableComp, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		tbl.setLayout( gl);
		tbl.setBackground( BMUI.color_unknown);

		// Each column's header click goes to sortListener, which uses the header text as the sort
		// key.
		TableColumn col0 = new TableColumn(tbl, SWT.LEFT);
		col0.setText( TYPE);
		col0.setWidth(40);
		col0.addListener( SWT.Selection, sortListener);
		
		TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setText( NAME);
		col1.setWidth(220);
		col1.addListener( SWT.Selection, sortListener);
		
		TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setText( STATUS);
		col2.setWidth(45);
		col2.addListener( SWT.Selection, sortListener);
		
		TableColumn col3 = new TableColumn(tbl, SWT.LEFT);
		col3.setText( AGENT);
		col3.setWidth(200);
		col3.addListener( SWT.Selection, sortListener);
		
		TableColumn col4 = new TableColumn(tbl, SWT.LEFT);
		col4.setText( USER);
		col4.setWidth(100);
		col4.addListener( SWT.Selection, sortListener);
		
		TableColumn col5 = new TableColumn(tbl, SWT.LEFT);
		col5.setText( CREATION_TIME);
		col5.setWidth(120);
		col5.addListener( SWT.Selection, sortListener);
		
		TableColumn col6 = new TableColumn(tbl, SWT.LEFT);
		col6.setText( MOD_TIME);
		col6.setWidth(120);
		col6.addListener( SWT.Selection, sortListener);
		
		// Replaces the grid layout on tableComp; weight 0 keeps a column at its set width, and
		// spare width is split 30/30/40, for example 100 extra pixels give Name 30, Agent 30 and
		// Modification Time 40.
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout( tableLayout);
		tableLayout.setColumnData( col0, new ColumnWeightData( 0, col0.getWidth()));
		tableLayout.setColumnData( col1, new ColumnWeightData( 30, col1.getWidth()));
		tableLayout.setColumnData( col2, new ColumnWeightData( 0, col2.getWidth()));
		tableLayout.setColumnData( col3, new ColumnWeightData( 30, col3.getWidth()));
		tableLayout.setColumnData( col4, new ColumnWeightData( 0, col4.getWidth()));
		tableLayout.setColumnData( col5, new ColumnWeightData( 0, col5.getWidth()));
		tableLayout.setColumnData( col6, new ColumnWeightData( 40, col6.getWidth()));
		
		m_tableViewer_singleDeployed = new TableViewer(tbl);
		m_tableViewer_singleDeployed.setData(VIEWER_TYPE, SINGLE_DEPLOYED_TABLE_VIEWER);

		// The same provider object supplies both the rows and their labels; the queue table builds
		// it with false instead of true.
		m_tableProvider_singleDeployed = new AllAssignmentTableProvider(true);
		m_tableViewer_singleDeployed.setContentProvider(m_tableProvider_singleDeployed);
		m_tableViewer_singleDeployed.setLabelProvider(m_tableProvider_singleDeployed.labelProvider);
		
		// The input is the provider's own element list rather than a repository object.
		m_tableViewer_singleDeployed.setInput(m_tableProvider_singleDeployed.getElements(null));
		
		// Starts sorted by Name; sortListener casts getSorter() to TableSorter, so the viewer must
		// keep a TableSorter.
		TableSorter tableSorter = new TableSorter(NAME, SWT.DOWN);
		m_tableViewer_singleDeployed.setSorter(tableSorter);
		// The view receives double clicks to jump to the policy or binary, and selection changes
		// to update the buttons.
		m_tableViewer_singleDeployed.addDoubleClickListener(this);
		m_tableViewer_singleDeployed.addSelectionChangedListener(this);
		// Stores the viewer in the table so sortListener can get from a clicked column back to its
		// viewer.
		tbl.setData(m_tableViewer_singleDeployed);
		
		// The tab is passed on so the filter actions can work with this table's tab.
		createContentMenu_single(m_tableViewer_singleDeployed, tab);
		
		tab.setControl( compInTab);
		folder.setSelection(tab);
	}
	
	/**
	 * Create contentmenu for single deployed assignments
	 * @param tableViewer
	 */
	public void createContentMenu_single(TableViewer tableViewer, final CTabItem tab)
	{
        // Same menu pattern as the trees: the listener rebuilds items on each show from the
        // selection and from this table's filters.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu( tableViewer.getControl() );
        tableViewer.getControl().setMenu(menu);
        IWorkbenchPartSite site = getInstance().getSite();
        site.registerContextMenu(menuMgr, tableViewer);
        menuMgr.setRemoveAllWhenShown(true);
        
        menuMgr.addMenuListener( new IMenuListener()
        {
			@Override
			public void menuAboutToShow(IMenuManager manager)
			{
				try {
				manager.add(new RefreshAssignSummaryTreeAction());
				manager.add(new Separator());
				// selected assignment
				StructuredSelection ssel = (StructuredSelection) tableViewer.getSelection();
				if (! ssel.isEmpty())
				{
					Object o = ssel.getFirstElement();
					// Only Assignment rows get open or select actions; other row types fall
					// through to the filter entries.
					if (o instanceof Assignment)
					{
						Assignment asn = (Assignment) o;
						
						String type = asn.getType();
						if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg))
						{
							manager.add(new OpenPolicyAction( tableViewer, true ));
							manager.add(new SelectPolicyInTreeAction(tableViewer));
							manager.add(new Separator());
						}
						else if (type.equals(BMUI.type_assignment_bin))
							{
							manager.add( new SelectBinaryInTreeAction(tableViewer) );
							manager.add(new Separator());
							}
					}
				}
			
				manager.add(new Separator());
				// The entry with a null name appears every time; after it, one entry is added per
				// stored filter that belongs to this viewer.
				manager.add(new AssignmentFilterAction( site.getWorkbenchWindow(), tableViewer, null, tab,false));

				// selected filter 
				Iterator<AssignmentFilter> it = AssignmentFilterAction.getActiveFiltersIterator(tableViewer);
				while (it.hasNext()) 
				{
					AssignmentFilter af = it.next();
					if (af.getTableViewer() == tableViewer)
					{
						// The checked state mirrors the filter's m_isActive flag, and locked
						// filters are shown but disabled.
						AssignmentFilterAction action = new AssignmentFilterAction( site.getWorkbenchWindow(), tableViewer, af.toString(),tab, af.m_isActive );
						action.setEnabled(!af.m_isLocked);
						manager.add( action );
					}
				}
			}catch (RuntimeException e) {
					}
			}		
        });	
	}

	/**
	 * Creates table of assignments in deployment queue
	 * @param parent is the sash for bottom panes
	 */
	public void createDeploymentQueueTable(Composite parent)
	{
		// Builds the queue table in the same way as the single-deployed table, plus tooltips,
		// default filters and a row of buttons.
		CTabFolder folder = new CTabFolder( parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setBorderVisible(false);
		folder.setBackground( BMUI.color_unknown);
		
		CTabItem tab = new CTabItem(folder, SWT.NULL);
		tab.setText("Deployment Queue");
		
		Composite compInTab = new Composite(folder, SWT.BORDER);

		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
        compInTab.setLayout( gl);

        Composite tableComp = new Composite(compInTab, SWT.NONE);
        tableComp.setLayout( gl);
        tableComp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true));
        
		// Same style flags as the single-deployed table; the queue has an extra Assignment Groups
		// column and an Action column.
		Table tbl = new Table(tableComp, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		tbl.setBackground( BMUI.color_unknown);

		TableColumn col0 = new TableColumn(tbl, SWT.LEFT);
		col0.setText( ASSIGNMENT_GRP);
		col0.setWidth(40);
		col0.addListener( SWT.Selection, sortListener);
		
		TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setText( TYPE);
		col1.setWidth(40);
		col1.addListener( SWT.Selection, sortListener);
		
		TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setText( NAME);
		col2.setWidth(220);
		col2.addListener( SWT.Selection, sortListener);
		
		TableColumn col3 = new TableColumn(tbl, SWT.LEFT);
		col3.setText( STATUS);
		col3.setWidth(45);
		col3.addListener( SWT.Selection, sortListener);
		
		TableColumn col4 = new TableColumn(tbl, SWT.LEFT);
		col4.setText( AGENT);
		col4.setWidth(200);
		col4.addListener( SWT.Selection, sortListener);
		
		TableColumn col5 = new TableColumn(tbl, SWT.LEFT);
		col5.setText( ACTION);
		col5.setWidth(110);
		col5.addListener( SWT.Selection, sortListener);
		
		TableColumn col6 = new TableColumn(tbl, SWT.LEFT);
		col6.setText( USER);
		col6.setWidth(90);
		col6.addListener( SWT.Selection, sortListener);
		
		TableColumn col7 = new TableColumn(tbl, SWT.LEFT);
		col7.setText( TIME);
		col7.setWidth(120);		
		col7.addListener( SWT.Selection, sortListener);
		
		// Spare width goes only to Name, Agent and Time, in the ratio 30/30/40; all other columns
		// stay at their set widths.
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout( tableLayout);
		tableLayout.setColumnData( col0, new ColumnWeightData( 0, col0.getWidth()));
		tableLayout.setColumnData( col1, new ColumnWeightData( 0, col1.getWidth()));
		tableLayout.setColumnData( col2, new ColumnWeightData( 30, col2.getWidth()));
		tableLayout.setColumnData( col3, new ColumnWeightData( 0, col3.getWidth()));
		tableLayout.setColumnData( col4, new ColumnWeightData( 30, col4.getWidth()));
		tableLayout.setColumnData( col5, new ColumnWeightData( 0, col5.getWidth()));
		tableLayout.setColumnData( col6, new ColumnWeightData( 0, col6.getWidth()));
		tableLayout.setColumnData( col7, new ColumnWeightData( 40, col7.getWidth()));

		m_tableViewer_DeploymentQueue = new TableViewer(tbl);
		m_tableViewer_DeploymentQueue.setData(VIEWER_TYPE, DEPLOYMENT_QUEUE_TABLE_VIEWER);

		// Built with false, while the single-deployed table uses true; the two tables share the
		// same provider class.
		m_tableProvider_deploymentQueue = new AllAssignmentTableProvider(false);
		m_tableViewer_DeploymentQueue.setContentProvider(m_tableProvider_deploymentQueue);
		m_tableViewer_DeploymentQueue.setLabelProvider(m_tableProvider_deploymentQueue.labelProvider);
		
		m_tableViewer_DeploymentQueue.setInput(m_tableProvider_deploymentQueue.getElements(null));
		
		TableSorter tableSorter = new TableSorter(NAME, SWT.DOWN);
		m_tableViewer_DeploymentQueue.setSorter(tableSorter);
		m_tableViewer_DeploymentQueue.addDoubleClickListener(this);
		m_tableViewer_DeploymentQueue.addSelectionChangedListener(this);
		
		tbl.setData(m_tableViewer_DeploymentQueue);
		// Tooltips for this viewer come from FancyToolTipSupport; the table's own tooltip text is
		// set to empty.
		FancyToolTipSupport.enableFor(m_tableViewer_DeploymentQueue, 2);
		tbl.setToolTipText("");		
		createContentMenu_queue(m_tableViewer_DeploymentQueue, tab);
		
		// default filters on the action column
		AssignmentFilter af1 = new AssignmentFilter(ACTION, DEPLOY, false, 4, m_tableViewer_DeploymentQueue, false);
		af1.m_isActive = false;
		af1.m_isDefault = true;
		AssignmentFilterAction.m_filters.putV( m_tableViewer_DeploymentQueue, af1);  
		
		AssignmentFilter af2 = new AssignmentFilter(ACTION, REDEPLOY, false, 4, m_tableViewer_DeploymentQueue, false);
		af2.m_isActive = false;
		af2.m_isDefault = true;
		AssignmentFilterAction.m_filters.putV( m_tableViewer_DeploymentQueue, af2);  
		
		AssignmentFilter af3 = new AssignmentFilter(ACTION, UNDEPLOY, false, 4, m_tableViewer_DeploymentQueue, false);
		af3.m_isActive = false;
		af3.m_isDefault = true;
		AssignmentFilterAction.m_filters.putV( m_tableViewer_DeploymentQueue, af3); 
		
		// buttons
		Composite buttonComp = new Composite(compInTab, SWT.NONE);
		GridLayout gla = new GridLayout(5, false);		
		gla.marginWidth = 0;
		gla.marginHeight = 0;
		buttonComp.setLayout( gla);
		GridData gridData = new GridData( SWT.FILL, SWT.BOTTOM, false, false);
		gridData.minimumHeight = 50;
		buttonComp.setLayoutData( gridData);
		// Each button gets its identifier and this view as listener, so widgetSelected can tell it
		// apart by its data string.
		m_deployAll_button = m_gui.addButton(buttonComp, DEPLOY_ALL_BUTTON, "Trigger All", false, this);
		m_deployAll_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false) );
		m_deploySelected_button = m_gui.addButton(buttonComp, DEPLOY_SELECTED_BUTTON, "Trigger Selected", false, this);
		m_deploySelected_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false) );
		m_deployForAgent_button = m_gui.addButton(buttonComp, DEPLOY_AGENT_BUTTON, "Trigger For Agent ...", false, this);
		m_deployForAgent_button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false) );
		m_cancelButton = m_gui.addButton(buttonComp, CANCEL_BUTTON, "Cancel Selected", false, this);
		m_cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		tab.setControl( compInTab);
		folder.setSelection(tab);
	}
	
	/**
	 * Creates table of assignments in status queue
	 * @param parent is the sash for bottom panes
	 */
	public void createDeploymentStatusTable(Composite parent)
	{
		// Builds the running-deployments table, which is created only when the repository reports
		// support; it has one Cancel button.
		CTabFolder folder = new CTabFolder( parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setLayoutData( new GridData(SWT.FILL, SWT.BOTTOM, false, false));
		folder.setSimple(false);
		folder.setBorderVisible(false);
		folder.setBackground( BMUI.color_unknown);
		
		CTabItem tab = new CTabItem(folder, SWT.NULL);
		tab.setText("Running and Finished Deployments");
		
		Composite compInTab = new Composite(folder, SWT.BORDER);

		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
        compInTab.setLayout( gl);

        Composite tableComp = new Composite(compInTab, SWT.NONE);
        tableComp.setLayout( gl);
        tableComp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true));
        
		Table tbl = new Table(tableComp, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);		
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);
		tbl.setBackground( BMUI.color_unknown);

		TableColumn col0 = new TableColumn(tbl, SWT.LEFT);
		col0.setText( TYPE);
		col0.setWidth(40);
		col0.addListener( SWT.Selection, sortListener);
		
		TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setText( SIZE);
		col1.setWidth(35);
		// Size is the only right-aligned column.
		col1.setAlignment(SWT.RIGHT);
		col1.addListener( SWT.Selection, sortListener);
		
		TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setText( NAME);
		col2.setWidth(320);
		col2.addListener( SWT.Selection, sortListener);
		
		TableColumn col3 = new TableColumn(tbl, SWT.LEFT);
		col3.setText( STATUS);
		col3.setWidth(120);
		col3.addListener( SWT.Selection, sortListener);
		
		TableColumn col4 = new TableColumn(tbl, SWT.LEFT);
		col4.setText( ACTION);
		col4.setWidth(110);
		col4.addListener( SWT.Selection, sortListener);
		
		TableColumn col5 = new TableColumn(tbl, SWT.LEFT);
		col5.setText( AGENT);
		col5.setWidth(120);
		col5.addListener( SWT.Selection, sortListener);
		
		TableColumn col6 = new TableColumn(tbl, SWT.LEFT);
		col6.setText( START_TIME);
		col6.setWidth(120);
		col6.addListener( SWT.Selection, sortListener);
		
		TableColumn col7 = new TableColumn(tbl, SWT.LEFT);
		col7.setText( EXPIRE_TIME);
		col7.setWidth(120);
		col7.addListener( SWT.Selection, sortListener);
		
		TableColumnLayout tableLayout = new TableColumnLayout();
		tableComp.setLayout( tableLayout);
		tableLayout.setColumnData( col0, new ColumnWeightData( 0, col0.getWidth()));
		tableLayout.setColumnData( col1, new ColumnWeightData( 0, col1.getWidth()));
		tableLayout.setColumnData( col2, new ColumnWeightData( 30, col2.getWidth()));
		tableLayout.setColumnData( col3, new ColumnWeightData( 0, col3.getWidth()));
		tableLayout.setColumnData( col4, new ColumnWeightData( 0, col4.getWidth()));
		tableLayout.setColumnData( col5, new ColumnWeightData( 30, col5.getWidth()));
		tableLayout.setColumnData( col6, new ColumnWeightData( 0, col6.getWidth()));
		tableLayout.setColumnData( col7, new ColumnWeightData( 40, col7.getWidth()));

		// This viewer is never given the double-click listener, so doubleClick only ever sees the
		// trees and the other two tables.
		m_tableViewer_DeploymentsRunning = new TableViewer(tbl);
		m_tableViewer_DeploymentsRunning.setData(VIEWER_TYPE, DEPLOYMENTS_RUNNING_TABLE_VIEWER);

		m_tableProvider_deploymentsRunning = new RunningAssignmentsProvider();
		m_tableViewer_DeploymentsRunning.setContentProvider(m_tableProvider_deploymentsRunning);
		m_tableViewer_DeploymentsRunning.setLabelProvider(m_tableProvider_deploymentsRunning.labelProvider);
		
		m_tableViewer_DeploymentsRunning.setInput(m_tableProvider_deploymentsRunning.getElements(null));
		// Starts sorted by Start Time with SWT.DOWN; the first header click on a new column
		// switches to ascending.
		TableSorter tableSorter = new TableSorter(START_TIME, SWT.DOWN);
		m_tableViewer_DeploymentsRunning.setSorter(tableSorter);
		m_tableViewer_DeploymentsRunning.addSelectionChangedListener(this);
		tbl.setData(m_tableViewer_DeploymentsRunning);
		
		createContentMenu_status( m_tableViewer_DeploymentsRunning, tab);
		
		FancyToolTipSupport.enableFor(m_tableViewer_DeploymentsRunning, 2);
		tbl.setToolTipText("");
		// buttons
		Composite buttonComp = new Composite(compInTab, SWT.NONE);
		// A fresh one-column grid for the single Cancel button; the table composite keeps its own
		// layout.
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		buttonComp.setLayout( gl);
		GridData gd = new GridData( SWT.FILL, SWT.BOTTOM, false, false);
		gd.minimumHeight = 50;
		buttonComp.setLayoutData( gd);
		
		m_cancelButton2 = m_gui.addButton(buttonComp, CANCEL_BUTTON2, "Cancel Selected", false, this);
		m_cancelButton2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false) );
		
		tab.setControl( compInTab);
		folder.setSelection(tab);
	}
	
	/**
	 * Create contentmenu for assignments in deployment queue
	 * @param tableViewer
	 */
	public void createContentMenu_queue(TableViewer tableViewer, final CTabItem tab)
	{
        // Queue menu: refresh, cancel, trigger for the selected or filtered rows, trigger all and
        // trigger per agent, then entries for the selection and the filters.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu( tableViewer.getControl() );
        tableViewer.getControl().setMenu(menu);
        IWorkbenchPartSite site = getInstance().getSite();
        site.registerContextMenu(menuMgr, tableViewer);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener( new IMenuListener()
        {
			@Override
			public void menuAboutToShow(IMenuManager manager)
			{
				try {
				manager.add(new RefreshAssignSummaryTreeAction());
				manager.add(new Separator());
				manager.add(new CancelDeploymentAction(tableViewer));
				manager.add(new DeployFilteredAction(tableViewer));
				
				manager.add(new Separator());
				// Builds the trigger-all action from the provider's full element list, not from
				// the selection.
				manager.add(new TriggerDeploymentAction(m_tableProvider_deploymentQueue.getElements(null)));
				// A new instance is built each time the menu opens, so it is enabled only if the
				// queue has a selection at that moment.
				manager.add(new TriggerDeploymentForAgents());
				manager.add(new Separator());
				
				// selected assignment
				StructuredSelection ssel = (StructuredSelection) tableViewer.getSelection();
				if (! ssel.isEmpty())
				{
					Object o = ssel.getFirstElement();
					if (o instanceof Assignment)
					{
						Assignment asn = (Assignment) o;
						
						String type = asn.getType();
						if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg))
						{
							manager.add(new Separator());
							manager.add(new OpenPolicyAction( tableViewer, true));
							manager.add(new SelectPolicyInTreeAction(tableViewer));
							manager.add(new Separator());
						}
						else if (type.equals(BMUI.type_assignment_bin))
							{
							manager.add(new Separator());
							manager.add( new SelectBinaryInTreeAction(tableViewer) );
							manager.add(new Separator());
							}
					}
				}

				manager.add(new Separator());
				manager.add(new AssignmentFilterAction( site.getWorkbenchWindow(), tableViewer, null, tab,false));

				// selected filter 
				Iterator<AssignmentFilter> it = AssignmentFilterAction.getActiveFiltersIterator(tableViewer);
				while (it.hasNext()) 
				{
					AssignmentFilter af = it.next();
					if (af.getTableViewer() == tableViewer)
					{
						AssignmentFilterAction action = new AssignmentFilterAction( site.getWorkbenchWindow(), tableViewer, af.toString(),tab, af.m_isActive );
						action.setEnabled(!af.m_isLocked);
						manager.add( action );
					}
				}
				}catch (RuntimeException e) {
				}
			}		
        });	
	}

	/**
	 * Create contentmenu for deployment status of assignments.
	 * @param tableViewer
	 */
	public void createContentMenu_status(TableViewer tableViewer, final CTabItem tab)
	{
        // Running-deployments menu: refresh, cancel, and the filter entries for this table only.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(false);
        Menu menu = menuMgr.createContextMenu( tableViewer.getControl() );
        tableViewer.getControl().setMenu(menu);
        IWorkbenchPartSite site = getInstance().getSite();
        site.registerContextMenu(menuMgr, tableViewer);
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener( new IMenuListener()
        {
			@Override
			public void menuAboutToShow(IMenuManager manager)
			{
				try{
				manager.add(new RefreshAssignSummaryTreeAction());
				manager.add( new CancelDeploymentAction(tableViewer));
				manager.add(new Separator());
				manager.add(new AssignmentFilterAction( site.getWorkbenchWindow(), tableViewer, null, tab,false));

				// selected filter 
				Iterator<AssignmentFilter> it = AssignmentFilterAction.getActiveFiltersIterator(tableViewer);
				while (it.hasNext()) 
				{
					AssignmentFilter af = it.next();
					if (af.getTableViewer() == tableViewer)
					{
						AssignmentFilterAction action = new AssignmentFilterAction( site.getWorkbenchWindow(), tableViewer, af.toString(),tab, af.m_isActive );
						action.setEnabled(!af.m_isLocked);
						manager.add( action );
					}
				}
			}catch (RuntimeException e) {
			}
			}		
        });	
	}
	
	/**
	 * Returns null until the matching table has been created; the running-deployments provider
	 * stays null when that table is unsupported.
	 */
	public AllAssignmentTableProvider getTableProvider_singleDeployed()
	{
		return (m_tableProvider_singleDeployed);
	}
	
	public AllAssignmentTableProvider getTableProvider_deploymentQueue()
	{
		return (m_tableProvider_deploymentQueue);
	}
	
	public RunningAssignmentsProvider getTableProvider_deploymentsRunning()
	{
		return (m_tableProvider_deploymentsRunning);
	}
	
	/**
	 * Header click handler shared by all three tables; for example, clicking Name while sorted by
	 * Name ascending flips to descending, and clicking any other column makes it the sort column
	 * in ascending order.
	 */
	private Listener sortListener = new Listener()
	{
		public void handleEvent(Event e)
		{
			// determine new sort column and direction
			TableColumn currentColumn = (TableColumn) e.widget;
			Table t = currentColumn.getParent();
			// Relies on each create method having stored its viewer as the table's data.
			final TableViewer tableViewer = (TableViewer) t.getData();

			if ( e.type == SWT.Selection)
			{
				TableColumn sortColumn = tableViewer.getTable().getSortColumn();
				int dir = tableViewer.getTable().getSortDirection();
				if (sortColumn == currentColumn)
				{
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				}
				else
				{
					tableViewer.getTable().setSortColumn(currentColumn);
					dir = SWT.UP;
				}
				
				// save selection before sorting to retrieve after sorting
				ISelection iSelection = tableViewer.getSelection();

				String sortIdentifier = currentColumn.getText();
				TableSorter tableSorter = (TableSorter) tableViewer.getSorter();
				
				// The sorter gets the column's header text and the new direction; the table header
				// arrow is set to match.
				tableSorter.setConfig( sortIdentifier, dir);
				tableViewer.getTable().setSortDirection(dir);
				
				tableViewer.refresh();

				// retrieve old selection etc. after sorting
				tableViewer.setSelection(iSelection);
			}
		}
	};

	/**
	 * Left empty; no widget is given focus when the view is activated.
	 */
	@Override
	public void setFocus()
	{
	}

	/**
	 * Reaction to double click on element in views
	 */
	@Override
	public void doubleClick(DoubleClickEvent event)
	{		
		// selected object
		ISelection iSelect = event.getViewer().getSelection();
		// The viewers here all hand out structured selections, so the cast holds; a null first
		// element fails every instanceof test below and nothing happens.
		Object obj = ((IStructuredSelection) iSelect).getFirstElement();
		
		// In the assignment tree, a group node toggles its own expanded state, and a leaf wrapping
		// an AgentCard jumps to that agent.
		if (event.getViewer().getData(VIEWER_TYPE).equals(ASSIGN_TREE_VIEWER))
		{
			if (obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast))
			{
				m_treeViewer_assign.setExpandedState(((GroupTreeObject) obj), !m_treeViewer_assign.getExpandedState(((GroupTreeObject)obj)));
			}
			else if (obj instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;
				Object o = gtol.getTreeObject().getObject();
				
				if (o instanceof AgentCard) {
					AgentCard selAgentCard = (AgentCard)o;
					SelectAgentInTreeAction action = new SelectAgentInTreeAction(selAgentCard.getAgentID());
					action.run();
				}
			}
		}
		else if (event.getViewer().getData(VIEWER_TYPE).equals(AGENT_TREE_VIEWER))
		{
			if (obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast))
			{
				GroupTreeObject gto = (GroupTreeObject) obj;
				
				// Binary groups in the agent tree need binaries rights above DISABLED; the first
				// group with the same name in the binary tree is looked up, and the binaries view
				// is activated only when one is found.
				if (gto.getTreeObject().getType().equals(BMUI.type_assignment_bin)) {
					if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) <= UserRight.DISABLED)
						return;
					
					GroupTreeObject root_bin = Repository.getInstance().getBinaryTree();
					GroupTreeObject gto_bin = root_bin.findFirstGroupByName(gto.getName());
					if (gto_bin != null) {	
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(BinariesListView.getInstance());	
						Repository.getInstance().setBinariesTreeSelection(gto.getName());
					}
				}else
					m_treeViewer_agentOverview.setExpandedState(((GroupTreeObject) obj), !m_treeViewer_agentOverview.getExpandedState(((GroupTreeObject)obj)));
			}
			else if (obj instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;
				ITreeObject treeObject = gtol.getTreeObject();
				
				// Policy leaves, needing policy rights above DISABLED, select the policy by name
				// and type through PolicyTreeProvider.
				if (treeObject.getType().equals(BMUI.type_mon) || treeObject.getType().equals(BMUI.type_msg))
				{
					if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) <= UserRight.DISABLED)
						return;
					
					PolicyTreeProvider.getInstance().setTreeSelection( treeObject.getName(), treeObject.getType());						
				}
				else if (treeObject.getType().equals(BMUI.type_assignment_bin)) {
					// Binary leaves are handled like binary groups, matched by the leaf's name.
					if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) <= UserRight.DISABLED)
						return;
					
					GroupTreeObject root_bin = Repository.getInstance().getBinaryTree();
					GroupTreeObject gto_bin = root_bin.findFirstGroupByName(gtol.getName());
					if (gto_bin != null) {	
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(BinariesListView.getInstance());	
						Repository.getInstance().setBinariesTreeSelection(gtol.getName() );
					}
				}
			}
		}
		else if ((event.getViewer().getData(VIEWER_TYPE).equals(SINGLE_DEPLOYED_TABLE_VIEWER)) || 
				 (event.getViewer().getData(VIEWER_TYPE).equals(DEPLOYMENT_QUEUE_TABLE_VIEWER)) )
		{
			// In both tables, the row's type decides the target: policies, binaries or policy
			// assignments, each behind its own rights check.
			if (obj instanceof Assignment)
			{
				Assignment asn = (Assignment) obj;
				if (asn.getType().equals(BMUI.type_mon) || asn.getType().equals(BMUI.type_msg))
				{
					if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) <= UserRight.DISABLED)
						return;
					
					PolicyTreeProvider.getInstance().setTreeSelection( asn.getName(), asn.getType() );
				}
				else if (asn.getType().equals(BMUI.type_assignment_bin)) {
					if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) <= UserRight.DISABLED)
						return;
					
					GroupTreeObject root_bin = Repository.getInstance().getBinaryTree();
					GroupTreeObject gto_bin = root_bin.findFirstGroupByName(asn.getName());
					if (gto_bin != null) {	
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(BinariesListView.getInstance());	
						Repository.getInstance().setBinariesTreeSelection(asn.getName());
					}
				}else if (asn.getType().equals(BMUI.type_assignment_pol)) {
					if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED)
						return;
					// Builds a fresh assignment tree, finds the first group with the row's name,
					// and only then activates the assignment list view and selects it in that
					// tree.
					GroupTreeObject root_asn = AssignmentTreeProvider.getInstance().createAssignmentTree();
					GroupTreeObject gto_asn = root_asn.findFirstGroupByName(asn.getName());
					if (gto_asn != null) {	
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(AssignmentListView.getInstance());	
						Repository.getInstance().setAssignmentTreeSelection(root_asn, asn.getName());
					}
				}
			}
		}

	}

	/**
	 * Required by DisposeListener; nothing is released here.
	 */
	@Override
	public void widgetDisposed(DisposeEvent e) {}

	/**
	 * Only key releases are acted on.
	 */
	@Override
	public void keyPressed(KeyEvent e) {}
	
	@Override
	public void keyReleased(KeyEvent e) {
		// stateMask must equal SWT.CTRL exactly, so Ctrl+Shift+P does not print; the source is
		// cast to Tree, since only the trees get this listener.
		if (e.keyCode == 'p' && e.stateMask == SWT.CTRL) {	// print tree
			Object o = e.getSource();
			Tree t = (Tree) o;
			
			// The print job is scheduled only if the user confirms its dialog.
			PrintJob job = new PrintJob("name", t);
			if (job.showDialog())
				job.schedule();
		}
		else if (e.keyCode == 'e' && e.stateMask == SWT.CTRL) {	// export tree
			Object o = e.getSource();
			Tree t = (Tree) o;
			// The export uses the root stored as the tree's data; nothing happens when no root is
			// stored.
			GroupTreeObject root = (GroupTreeObject) t.getData();
			if (root != null) {
				ExportTreeAction export = new ExportTreeAction(root);
				export.run();
			}
		}	
	}
	
	/**
	 * Application initiated refresh if assignments view is open
	 */
	public void refresh()
	{
		//refresh tree
		Object [] expanded = m_treeViewer_assign.getExpandedElements();
		// Level-6 log markers numbered 21 to 26 trace how far the refresh has got.
		RTLogger.print(6, "GAssignments 21");

		m_treeViewer_assign.setInput(Repository.getInstance().getAllAssignments().getAllAssignmentRoot());
		for (int index=0; index < expanded.length; index++){
			m_treeViewer_assign.setExpandedState(expanded[index], true);
		}
						
		RTLogger.print(6, "GAssignments 22");
		
		//refresh agent tree
		expanded = m_treeViewer_agentOverview.getExpandedElements();
		
		m_treeViewer_agentOverview.setInput(Repository.getInstance().getAllAssignments().getAllAgentsRoot());
		for (int index=0; index < expanded.length; index++){
			m_treeViewer_agentOverview.setExpandedState(expanded[index], true);
		}	
						
		RTLogger.print(6, "GAssignments 23");
					
		//refresh node group tree
		if (m_treeViewer_nodeGroup != null) {
			// Runs only when a node-group tree has been created at some point.
			expanded = m_treeViewer_nodeGroup.getExpandedElements();
			
			m_treeViewer_nodeGroup.setInput(Repository.getInstance().getAllAssignments().getAllNodeGroupsRoot());
			for (int index=0; index < expanded.length; index++){
				m_treeViewer_nodeGroup.setExpandedState(expanded[index], true);
			}	
				
			RTLogger.print(6, "GAssignments 24");
		}
		
		//refresh single deployed table
		m_tableViewer_singleDeployed.refresh();
		RTLogger.print(6, "GAssignments 25");
    
		//refresh deploy queue table
		m_tableViewer_DeploymentQueue.refresh();
		RTLogger.print(6, "GAssignments 26");
		// Updates the queue buttons for the rows after the refresh.
		refreshDeploymentButtons(m_tableViewer_DeploymentQueue);	
		
		//refresh status table
		refreshRunningDeployments();	
	}

	/*
	 * only refresh the running deployments table
	 */
	public void refreshRunningDeployments()
	{
		// Does nothing when the running-deployments table was never created.
		if (m_tableViewer_DeploymentsRunning != null){
			m_tableViewer_DeploymentsRunning.refresh();
			refreshDeploymentButtons(m_tableViewer_DeploymentsRunning);
		}
	}
	
	/**
	 * Enable/Disable action buttons
	 * @param tv
	 */
	public void refreshDeploymentButtons(TableViewer tv)
	{
		// Without deployment rights the buttons are never touched here, whatever the table's
		// state.
		if (! m_hasDeploymentRights)
			return;
					
		// A null viewer is ignored, which covers the running table when it does not exist.
		if (tv == null) return;
		
		String type = (String) tv.getData(VIEWER_TYPE);
		if (type.equals(DEPLOYMENT_QUEUE_TABLE_VIEWER))
		{
			// Trigger All and Trigger For Agent depend only on whether the queue has rows; for
			// example, 3 rows with none selected enables both.
			if (tv.getTable().getItemCount() > 0)
			{
				m_gui.enableField(m_deployAll_button, true);
				m_gui.enableField(m_deployForAgent_button, true);
			}
			else
			{
				m_gui.enableField(m_deployAll_button, false);
				m_gui.enableField(m_deployForAgent_button, false);
			}
			
    		int selCount = tv.getTable().getSelectionCount();
    		// With no selection, Cancel and Trigger Selected are disabled; one or more selected
    		// rows enable both in the same way.
    		if (selCount == 0)
    		{	
    			m_gui.enableField(m_cancelButton, false);
    			m_gui.enableField(m_deploySelected_button, false);
    		}
    		else if (selCount == 1)
    		{	
    			m_gui.enableField(m_cancelButton, true);
    			m_gui.enableField(m_deploySelected_button, true);
    		}
    		else if (selCount > 1)
    		{
    			m_gui.enableField(m_cancelButton, true);
    			m_gui.enableField(m_deploySelected_button, true);
    		}
		}
		else if (type.equals(DEPLOYMENTS_RUNNING_TABLE_VIEWER))
		{
    		// The running table's Cancel button is enabled exactly when at least one row is
    		// selected.
    		int selCount = tv.getTable().getSelectionCount();
    		if (selCount == 0)
    			m_gui.enableField(m_cancelButton2, false);
    		else
    			m_gui.enableField(m_cancelButton2, true);
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	/**
	 * Actionlistening for the buttons of the deployment tables
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Only button events are handled; the button's data string chooses the branch.
		if (e.getSource() instanceof Button) {
			Button b = (Button) e.getSource();
			String name = (String) b.getData();
			
			if (name.equals(DEPLOY_ALL_BUTTON))
			{
				// Trigger All takes every element the queue provider returns.
				TriggerDeploymentAction action = new TriggerDeploymentAction(m_tableProvider_deploymentQueue.getElements(null));
				action.run();
			}
			else if (name.equals(DEPLOY_SELECTED_BUTTON))
			{
				// Trigger Selected runs DeployFilteredAction on the queue viewer.
				DeployFilteredAction action = new DeployFilteredAction(m_tableViewer_DeploymentQueue);
				action.run();
			}
			else if (name.equals(DEPLOY_AGENT_BUTTON))
			{
				TriggerDeploymentForAgents action = new TriggerDeploymentForAgents();
				// Enabling it here overrides the constructor's check, so the button works even
				// with an empty queue selection.
				action.setEnabled(true);
				action.run();
			}
			else if (name.equals(CANCEL_BUTTON))
			{
				CancelDeploymentAction cancelAction = new CancelDeploymentAction(m_tableViewer_DeploymentQueue);
				cancelAction.run();
				// Cancel is disabled at once; the next selection change in the queue enables it
				// again.
				m_gui.enableField(m_cancelButton, false);
			}
			else if (name.equals(CANCEL_BUTTON2))
			{
				if (m_tableViewer_DeploymentsRunning != null){
					// Cancels the rows selected in the running table, then disables its Cancel
					// button until the next selection change.
					CancelDeploymentAction cancelAction = new CancelDeploymentAction(m_tableViewer_DeploymentsRunning);
					cancelAction.run();
					m_gui.enableField(m_cancelButton2, false);
				}				
			}
			else if (name.equals("TEST"))
			{
				// A button with data "TEST" switches the node-group pane on or off.
				toggleNGTree(!isNGTreeActive());
			}
		}
	}

	/**
	 * Decides whether to enable/disable buttons
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{		
		// Only the three tables register this listener, so the source is always a TableViewer.
		TableViewer tv = (TableViewer) event.getSource();
		String type = (String) tv.getData(VIEWER_TYPE);
		if (type.equals(DEPLOYMENT_QUEUE_TABLE_VIEWER) || type.equals(DEPLOYMENTS_RUNNING_TABLE_VIEWER))
		{
			// Queue and running-table selections go through refreshDeploymentButtons.
			refreshDeploymentButtons(tv);
		}
		else
		{	
			// A selection in the single-deployed table disables the four queue buttons; the
			// running table's Cancel button is left unchanged.
			m_gui.enableField(m_deployAll_button, false);
			m_gui.enableField(m_deploySelected_button, false);
			m_gui.enableField(m_deployForAgent_button, false);
			m_gui.enableField(m_cancelButton, false);
		}
	}
	
	/**
	 * Menu and button action that lets the user pick agents, confirm them in a list dialog, and
	 * trigger deployment for those agents.
	 */
	public class TriggerDeploymentForAgents extends Action
	{
	    public TriggerDeploymentForAgents() 
	    {
	        super("TriggerDeploymentForAgents"); //$NON-NLS-1$
	        setText("Trigger Deployment For Agent ...");
	        // Needs the queue viewer to exist, since the constructor reads its selection.
	        setId("TriggerDeploymentForAgent");
			// The enabled state is fixed here from the queue selection at construction time; run
			// does nothing when it was empty then, unless the button enables it first.
			StructuredSelection ssel = (StructuredSelection) m_tableViewer_DeploymentQueue.getSelection();
			if (ssel == null || ssel.isEmpty())
				setEnabled(false);
	    }
	    
	    @Override
	    public void run() 
	    {
	    	// The action does nothing unless it is enabled.
	    	if (! isEnabled())
	    		return;
	    	
	    	List<AgentCard> agents = null;
	    	
	    	// The agent dialog blocks until closed; a runtime exception from opening it is
	    	// swallowed, and its selection is read afterwards anyway.
	    	AgentTreeDialog atd = new AgentTreeDialog(Display.getCurrent().getActiveShell(), "  Deploy on ...");
	    	atd.setBlockOnOpen(true);
	    	try {
	    		atd.open();
	    	}catch (RuntimeException e) {} 
	    	
	    	agents = atd.getSelectedAgentCards(true);
	    	// With no agents from getSelectedAgentCards(true), a non-empty list from
	    	// getSelectedAgentCards(false) raises the read-only warning; the action ends either
	    	// way.
	    	if (agents.size() == 0){
	    		if (atd.getSelectedAgentCards(false).size() > 0) {
	    			new ShowMessageBox("Error", "Selected Agents are read-only", SWT.ICON_WARNING);
	    				
	    		}
	    		return;
	    	}
	    	String title = "    Agent";
	    	String header = "Do you want to Trigger Deployments for following Agent:";
	    	// For example, two chosen agents give the footer "2 Agents selected".
	    	String footer = agents.size() + " Agents selected";
	    	String noElementText = "No Agents selected";
	    	// A temporary shell is the dialog's parent and is disposed in finally, even if opening
	    	// the dialog throws.
	    	Shell dialogShell = new Shell(Display.getCurrent().getActiveShell());
	    	ShowMessageDialog md = new ShowMessageDialog(dialogShell, title, header, footer, true, "OK", agents, noElementText, ShowMessageDialog.TYPE_LIST_WITH_IMAGES);
	    	md.setBlockOnOpen(true);
	    	try {
	    		md.open();
	    	} finally {
	    		dialogShell.dispose();
	    	}
	    	// Return code 0 is JFace's OK; only then is deployment triggered for the chosen
	    	// agents.
	    	if (md.getReturnCode() == 0) {
	    		TriggerDeploymentAction action = new TriggerDeploymentAction(agents);
	    		action.run();
	    	}
	    }	    
	}	
}
