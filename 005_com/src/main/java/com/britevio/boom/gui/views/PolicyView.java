package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.DeletePolicyAction;
import com.britevio.boom.gui.views.actions.DupliactePolicyAction;
import com.britevio.boom.gui.views.actions.PolicyRenamingAction;
import com.britevio.boom.gui.views.actions.RedeployAction;
import com.britevio.boom.gui.views.actions.SearchPolicyAction;
import com.britevio.boom.gui.views.actions.SelectPolicyInTreeAction;
import com.britevio.boom.gui.views.actions.ShowMessagesForSource;
import com.britevio.boom.gui.views.actions.ShowRelatedPolicyInfosAction;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.BM;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.part.ViewPart;

/**
 * Acts as its own listener for menu item selection, menu opening, tab
 * close/minimize/maximize/restore and tab selection; createFolder and createContentMenu register
 * the static instance for all of them.
 */
public class PolicyView extends ViewPart implements Listener, MenuListener, CTabFolder2Listener, SelectionListener {
	
	/**
	 * Rights key passed to Repository.getRights in createPartControl; a result at or below
	 * UserRight.DISABLED blocks the view.
	 */
	public static final int VIEW_ID = 1001;

	/**
	 * Part id used to find this view on the workbench page when it hides itself.
	 */
	public static final String ID = "com.britevio.boom.gui.views.policyview";
	
	/**
	 * Set by the constructor, so the static methods always act on the most recently constructed
	 * view.
	 */
	private static PolicyView m_instance = null;
	
	/**
	 * Open policy and search tabs, keyed by policy name for local policies and by tab text for
	 * slave-server tabs, which displayPolicyEXT looks up as "(server) name". The overview tab is
	 * never put here, so restoreOpened falls back to the folder's first item when asked for it.
	 */
	public static Map<String, CTabItem> tabList = new HashMap<String, CTabItem>();
	
	/**
	 * Shared by all static methods; stays null until createFolder runs.
	 */
	public static CTabFolder folder = null;
	
	/**
	 * Created by createFolder; the batch save selects it before disposing saved tabs, and the
	 * rename action receives it.
	 */
	public static PolicyOverviewTab m_policyOverviewTab = null;
	
	/**
	 * Set on the static instance in createPartControl; createFolder builds the folder inside it
	 * and the minimize, maximize and restore handlers lay it out again.
	 */
	public Composite parent = null;
	
	public static String POLICY_TYPE = "policy_type";
	
	/**
	 * Tab data key whose value is cast to Boolean to decide whether closing a tab must go through
	 * the save dialog.
	 */
	public static String DIRTY_STATUS = "dirty_Status";
	
	/**
	 * Menu item data values for the three close actions; handleEvent and runContentMenuAction
	 * compare against them, and openSaveDialogMulitple_BATCH receives them as its action.
	 */
	public final static String CLOSE_ALL = "CLOSE_ALL"; 
	public final static String CLOSE_OTHERS = "CLOSE_OTHERS";
	public final static String CLOSE = "CLOSE";
	
	public static String YES = "YES";
	public static String NO = "NO";
	public static String CANCEL = "CANCEL";
	
	/**
	 * Menu item texts that also serve as each item's data, which handleEvent and menuShown compare
	 * with equals.
	 */
	public static String DUPLICATE_POLICY = "Duplicate Policy";
	public static String COPY_RENAME_POLICY = "Copy and Rename Policy";
	public static String DELETE_POLICY = "Delete Policy";
	public static String SELECT_IN_TREE = "Select Policy in Tree";
	public static String SHOW_RELATED_INFORMATION = "Related Information";
	public static String SHOW_INDICATIONS = "Show Indications";
	public static String SEARCH_POLICY = "Search Policy";
	
	public static String DEPLOY_ON = "Deploy on ..."; 
	public static String REDEPLOY_TO_ALL = "Re-Deploy to all";
	public static String UNDEPLOY_FROM = "UnDeploy from ...";
	public static String UNDEPLOY_FROM_ALL = "UnDeploy from all"; 
	public static String MARK_AS_DEPLOYED_ON = "Mark as Deployed on ...";
	public static String ENQUEUE_DEPLOY_ON = "Enqueue Deployment on ..."; 
	public static String ENQUEUE_REDEPLOY_TO_ALL = "Enqueue Re-Deployment to all";
	public static String ENQUEUE_UNDEPLOY_FROM = "Enqueue UnDeployment from ...";
	public static String ENQUEUE_UNDEPLOY_FROM_ALL = "Enqueue UnDeployment from all"; 
	
	/**
	 * Maps each deployment menu text to the command type handed to AssignToNodeAction or
	 * RedeployAction; e.g. "Enqueue UnDeployment from ..." maps to "UNDEPLOY_DELAYED". Any text
	 * not listed gives null.
	 */
	private static Map<String,String> m_actionTypMap = new HashMap<String,String>();
	
	static {
		
		m_actionTypMap.put(DEPLOY_ON, "DEPLOY");
		m_actionTypMap.put(REDEPLOY_TO_ALL, "DEPLOY");
	    m_actionTypMap.put(UNDEPLOY_FROM, "UNDEPLOY");
	    m_actionTypMap.put(UNDEPLOY_FROM_ALL, "UNDEPLOY");
	    m_actionTypMap.put(MARK_AS_DEPLOYED_ON, "DEPLOY_VIRTUAL");
	    
	    m_actionTypMap.put(ENQUEUE_DEPLOY_ON, "DEPLOY_DELAYED");
	    m_actionTypMap.put(ENQUEUE_REDEPLOY_TO_ALL, "DEPLOY_DELAYED");
	    m_actionTypMap.put(ENQUEUE_UNDEPLOY_FROM, "UNDEPLOY_DELAYED");
	    m_actionTypMap.put(ENQUEUE_UNDEPLOY_FROM_ALL, "UNDEPLOY_DELAYED");
	    
	}
	
	/**
	 * Each construction replaces the static instance, which createFolder and createContentMenu use
	 * as parent holder and as listener.
	 */
	public PolicyView() {
		super();
		m_instance = this;
	}
	
	public static PolicyView getInstance() {
		return m_instance;
	}
	
	public CTabFolder getFolder() {
		return folder;
	}
	
	public Map<String, CTabItem> getTabList() {
		return tabList;
	}

	/**
	 * Brings this view to the front of the active workbench page; the open methods call it before
	 * they show a tab.
	 */
	public static void activate() {
		Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
		.getActivePage().activate((PolicyView.getInstance()));
	}

	/**
	 * With rights at or below DISABLED the view shows only a warning and a Close button, and also
	 * schedules a UI job that hides the view without waiting for the button. Returning early
	 * leaves parent and folder unset.
	 */
	public void createPartControl(Composite parent) {
		
		int rights = Repository.getInstance().getRights(VIEW_ID);

		if (rights <= UserRight.DISABLED) {

			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			
			Button close = new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(ID));
				}
			});
			
			// The hide runs later through the UI job manager rather than inside createPartControl,
			// so the view closes even if Close is never pressed.
			UIJob uiJob = new UIJob("Close View" + ID) {
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					
					getSite().getPage().hideView(getSite().getPage().findView(ID));
					return Status.OK_STATUS;
				}

			};
			Repository.getUIJobManager().schedule(uiJob);
			
			return;
		}
		
		// Stored on the static instance because the static createFolder reads the parent from
		// there.
		m_instance.parent = parent;
		
		createFolder();
		
		setTitleImage(BMUI.IMAGE_NAG);
	}
	
	/**
	 * Builds the tab folder, wires this view as its tab and selection listener, attaches the
	 * context menu and adds the overview tab, which, being created first, is item 0 right after
	 * creation.
	 */
	public static void createFolder() {
		
		folder = new CTabFolder(m_instance.parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		folder.setSimple(false);
		folder.setMinimizeVisible(false);
		folder.setMaximizeVisible(false);
		folder.setBorderVisible(false);
		folder.setBackground(BMUI.color_unknown);
		
		folder.addCTabFolder2Listener(m_instance);
		folder.addSelectionListener(m_instance);
		
		// On right-click the tab under the pointer is selected and restored first, because every
		// context menu action in handleEvent works on folder.getSelection(). The event's display
		// coordinates are mapped to folder coordinates for getItem; a click off any tab yields
		// null, which restoreOpened ignores.
		folder.addListener(SWT.MenuDetect, new Listener() {
			  public void handleEvent (Event event) {
				  Point point = folder.getDisplay().map(null, folder, new Point(event.x, event.y));
				  CTabItem newSelectedTab = folder.getItem(point);
				  PolicyView.restoreOpened(newSelectedTab);
			  }
			});
		
		createContentMenu();
		
		m_policyOverviewTab = new PolicyOverviewTab(folder);
		folder.setSelection(m_policyOverviewTab);
	}
	
	/**
	 * Every item stores its action string as data and sends selection events to handleEvent;
	 * separators carry no data, which is why menuShown skips items whose data is null.
	 */
	public static void createContentMenu() {
		
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		
		//Create the menu for the folder
		Menu m = new Menu (folder);
		m.addMenuListener(m_instance);
		
		MenuItem mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(DEPLOY_ON);
		mi.setData(DEPLOY_ON);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(REDEPLOY_TO_ALL);
		mi.setData(REDEPLOY_TO_ALL);
		mi.addListener(SWT.Selection,m_instance);
		
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(UNDEPLOY_FROM);
		mi.setData(UNDEPLOY_FROM);
		mi.addListener(SWT.Selection,m_instance);
		
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(UNDEPLOY_FROM_ALL);
		mi.setData(UNDEPLOY_FROM_ALL);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(MARK_AS_DEPLOYED_ON);
		mi.setData(MARK_AS_DEPLOYED_ON);
		mi.addListener(SWT.Selection,m_instance);
		
		new MenuItem (m, SWT.SEPARATOR);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(ENQUEUE_DEPLOY_ON);
		mi.setData(ENQUEUE_DEPLOY_ON);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(ENQUEUE_REDEPLOY_TO_ALL);
		mi.setData(ENQUEUE_REDEPLOY_TO_ALL);
		mi.addListener(SWT.Selection,m_instance);
		
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(ENQUEUE_UNDEPLOY_FROM);
		mi.setData(ENQUEUE_UNDEPLOY_FROM);
		mi.addListener(SWT.Selection,m_instance);
		
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(ENQUEUE_UNDEPLOY_FROM_ALL);
		mi.setData(ENQUEUE_UNDEPLOY_FROM_ALL);
		mi.addListener(SWT.Selection,m_instance);
		
		new MenuItem (m, SWT.SEPARATOR);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
		mi.setText(DUPLICATE_POLICY);
		mi.setData(DUPLICATE_POLICY);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
		mi.setText(COPY_RENAME_POLICY);
		mi.setData(COPY_RENAME_POLICY);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		mi.setText(DELETE_POLICY);
		mi.setData(DELETE_POLICY);
		mi.addListener(SWT.Selection,m_instance);
		
		new MenuItem (m, SWT.SEPARATOR);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(SELECT_IN_TREE);
		mi.setData(SELECT_IN_TREE);
		mi.addListener(SWT.Selection,m_instance);
		
		//Add 'Show Related Information' menu
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(SHOW_RELATED_INFORMATION);
		mi.setData(SHOW_RELATED_INFORMATION);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setImage(BMUI.IMAGE_INDICATIONS);
		mi.setText(SHOW_INDICATIONS);
		mi.setData(SHOW_INDICATIONS);
		mi.addListener(SWT.Selection,m_instance);
		
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText(SEARCH_POLICY);
		mi.setImage(BMUI.IMAGE_SEARCH);
		mi.setData(SEARCH_POLICY);
		mi.addListener(SWT.Selection,m_instance);
		
		new MenuItem (m, SWT.SEPARATOR);
		
		// The close items show texts that differ from their data, so dispatch depends on the CLOSE
		// constants, not on the visible text.
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText("Close");
		mi.setData(CLOSE);
		mi.addListener(SWT.Selection,m_instance);
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText("Close Others");
		mi.setData(CLOSE_OTHERS);
		mi.addListener(SWT.Selection,m_instance);
		mi = new MenuItem (m, SWT.DEFAULT);
		mi.setText("Close All");
		mi.setData(CLOSE_ALL);
		mi.addListener(SWT.Selection,m_instance);
	
		// Attached to the whole folder, so the menu opens for any right-click inside it after the
		// MenuDetect listener has switched the selection.
		folder.setMenu(m);
	}

	/**
	 * Reuses the single search tab when it can. A disposed tab item, or a live item whose control
	 * has been disposed, is replaced by a new PolicySearchTab under the same key; otherwise its
	 * control is just made visible. The search tab is then selected, without disposing other tabs'
	 * controls.
	 */
	public static void displayPolicySearch() {

		PolicySearchTab polSearchTab = null; 

		activate();
		
		if (tabList.containsKey(PolicySearchTab.TAB_NAME)) {
			
			polSearchTab = (PolicySearchTab) tabList.get(PolicySearchTab.TAB_NAME);
			
			if (polSearchTab.isDisposed()) {
				tabList.remove(PolicySearchTab.TAB_NAME);
				polSearchTab = new PolicySearchTab(folder);
				tabList.put(PolicySearchTab.TAB_NAME, polSearchTab);
			}
			else if (polSearchTab.getControl().isDisposed()) {
				polSearchTab.dispose();
				tabList.remove(PolicySearchTab.TAB_NAME);
				polSearchTab = new PolicySearchTab(folder);
				tabList.put(PolicySearchTab.TAB_NAME, polSearchTab);
			}
			else {
				polSearchTab.getControl().setVisible(true);
			}

		}
		else {
			polSearchTab = new PolicySearchTab(folder);
			tabList.put(PolicySearchTab.TAB_NAME, polSearchTab);
		}

		folder.setSelection(polSearchTab);
	} 
	
	/**
	 * Opens the tree object's policy in the given tree viewer, with no slave server, preselected
	 * condition or event.
	 */
	public static void displayPolicy(GroupTreeObjectLast pTreeObj , TreeViewer treeViewer) {

		displayPolicyEXT(pTreeObj.getName(), pTreeObj.getType(), null, null, treeViewer, null);
	}
	
	/**
	 * Names already in tabList, and the overview and search tab names, are only reselected with
	 * the given condition; any other name is loaded through displayPolicyEXT.
	 */
	public static CTabItem displayPolicy(String name, String type, String treePath, String selectedCondUUID) {

		CTabItem cTabItem = null;

		if (tabList.containsKey(name) || 
				name.equals(PolicyOverviewTab.TAB_NAME) || 
				name.equals(PolicySearchTab.TAB_NAME)) {
			
			cTabItem = restoreOpened(name, selectedCondUUID);
		}
		else {
			cTabItem = displayPolicyEXT(name, type, null, selectedCondUUID, null, null);
		}

		return cTabItem;
	}
	
	/**
	 * Appends a MonitorPolicyTab at the end of the folder and registers it under the policy name,
	 * replacing any entry already under that name; the caller selects it.
	 */
	private static CTabItem openMonPolicyTab(String parentTreePath, String selectedCondUUID, TreeViewer treeViewer, Policy p , boolean isNew) {
		
		CTabItem cTabItem = new MonitorPolicyTab(folder, SWT.CLOSE, folder.getItemCount(), treeViewer, p, parentTreePath, selectedCondUUID, isNew);
		tabList.put(p.getName(), cTabItem);

		return cTabItem;
	}
	
	/**
	 * Same as openMonPolicyTab for indication policies, using FilterPolicyTab.
	 */
	private static CTabItem openMsgPolicyTab(String parentTreePath, String selectedCondUUID, TreeViewer treeViewer, MsgPolicy mp , boolean isNew) {
		
		CTabItem cTabItem = new FilterPolicyTab(folder, SWT.CLOSE, folder.getItemCount(), treeViewer, mp, parentTreePath, selectedCondUUID, isNew);
		tabList.put(mp.getName(), cTabItem);

		return cTabItem;
	}
	
	/**
	 * Looks the policy up in the policy tree under the monitor type unless it is a MsgPolicy, and
	 * marks the tab read-only when PolicyManager does not permit modifying that tree element.
	 */
	public static void checkPowerGroups(AbstractPolicy p, AbstractPolicyTab<? extends AbstractPolicy> cTabItem) {
				
		String type = BMUI.type_mon;
		
		if (p instanceof MsgPolicy) {
			type = BMUI.type_msg;
		}
		
		GroupTreeObject policyGTO = PolicyManager.getInstance().getPolicyTree().findElement(p.getName(), type);
		
		cTabItem.setReadOnlyFlag(!PolicyManager.getInstance().isPermittedPolicyModify(policyGTO));
	}
	
	/**
	 * Shows an in-memory policy object: an open tab with the same name is closed first, so the
	 * given object replaces it instead of the old tab being reselected. The new tab gets an empty
	 * tree path and no tree viewer.
	 */
	public static CTabItem displayPolicy(AbstractPolicy pol, String type) {
		
		String polName = pol.getName();
		
		if (isTabOpen(polName)) {
			closeTab(pol.getName());
		}
		
		activate();
		
		CTabItem cTabItem = null;
		
		if (type.equals(BMUI.type_msg)) {

			MsgPolicy mp = (MsgPolicy) pol;
			cTabItem = openMsgPolicyTab("", null, null, mp, false);
		}
		else if (type.equals(BMUI.type_mon)) {
			
			Policy p = (Policy)pol; 
			cTabItem = openMonPolicyTab("", null, null, p, false);
		}
		
		// After selection the other policy tabs lose their controls, so only this tab's content
		// stays alive.
		folder.setSelection(cTabItem);
		
		hideAllOther(cTabItem);
		
		return cTabItem;

	}
	
	/**
	 * Central opener. An already open tab is reselected; otherwise the policy file is fetched,
	 * parsed and shown in a new tab. With an event and an indication policy, a condition built
	 * from the event is added and the tab marked dirty. Returns null when the policy list view is
	 * missing, reading is not permitted, or the file or policy cannot be obtained.
	 */
	public static CTabItem displayPolicyEXT(String name, String type, String slaveServer, String selectedCondUUID, TreeViewer treeViewer, SEvent sEvent) {

		CTabItem cTabItem = null;

		PolicyListView instance = PolicyListView.getInstance();
		
		// The policy list view supplies the default tree viewer, so nothing is opened while it
		// does not exist.
		if (instance == null)
			return cTabItem;

		// Only the first three characters of the type are kept, so a six-character type string is
		// compared, permission-checked and fetched by its three-character prefix.
		if (type.length() > 3)
		{
			type = type.substring(0,3);
		}
		
		if (treeViewer == null) 
			treeViewer = instance.m_treeViewer;
		
		// tabs of slave server policies are keyed with the server name in front
		String expectedName = new StringBuilder("(").append(slaveServer).append(") ").append(name).toString();
		
		// Local policies use the bare name: name "Disk" stays "Disk", while slave server "s1"
		// gives the key "(s1) Disk".
		if (slaveServer == null)
			expectedName = name;

		if (tabList.containsKey(expectedName)) {

			// An event on an open indication policy adds a condition to the policy held by that
			// tab, reselects the new condition and marks the tab dirty so the change is offered
			// for saving on close.
			if (sEvent != null && type.equals(BMUI.type_msg)) {

				cTabItem = tabList.get(expectedName);

				if (cTabItem != null) {

					FilterPolicyTab filterPolicyTab = (FilterPolicyTab) cTabItem;

					MsgPolicy mp = filterPolicyTab.getPolicy();
					selectedCondUUID = addMsgCondition(mp, sEvent);

					restoreOpened(expectedName, selectedCondUUID);
				}
				else {
					cTabItem = restoreOpened(expectedName, selectedCondUUID);
				}

				activate();

				FilterPolicyTab tab = (FilterPolicyTab) cTabItem;
				tab.setDirty(true);
			}
			else {

				activate();

				cTabItem = restoreOpened(expectedName, selectedCondUUID);
			}
		}
		else {

			File fileP = null;
			PolicyManager pm = PolicyManager.getInstance();
			
			// Read permission is checked before any file is fetched; a refusal shows a warning and
			// opens nothing.
			if (!pm.isPermittedPolicyRead(name, type)) {
				new ShowMessageBox("Not permitted", "Insufficient rights to open the policy! ", SWT.ICON_WARNING);
				return cTabItem;
			}
		
			if (slaveServer != null) {
				// Slave policies are fetched into a per-server folder "slaves/<server>/" below the
				// user policies directory, and the client call runs directly in this thread; only
				// a successful result is taken as the file.
				ServerClient sc = ServerClient.getFileSlave(new String[]{name, type, slaveServer, (Repository.getUserPoliciesDirectory() + "slaves" + File.separator + slaveServer + File.separator)});
				sc.runInUIThread(null);
				if (sc.isSuccess()) {
					Object result = sc.getResultObject();
					fileP = (File) result;
				}
			} else {
				fileP = Repository.getInstance().fetchFile(name, type);
			}
				
			// A missing file gets a warning naming the slave server, or an error naming the policy
			// when it was requested locally.
			if (fileP == null) {
				if (slaveServer != null)
					new ShowMessageBox("Warning.", "Please check policy on the slave server: " + slaveServer, SWT.ICON_WARNING);
				else
					new ShowMessageBox("Sync error.", "Policy not found on the server: " + name, SWT.ICON_ERROR);
				return cTabItem;
			}

			activate();

			// The file is parsed into the matching policy type; a null parse result shows a
			// warning and opens no tab.
			if (type.equals(BMUI.type_msg)) {

				MsgPolicy mp = pm.getMessagePolicy(fileP);
				
				if (mp == null) {
					new ShowMessageBox("Indication Policy", "The Policy is not available on the Server! ", SWT.ICON_WARNING);
					return cTabItem;
				}
				
				// Slave-server tabs are built with the server name and stored under their tab
				// text; events are not turned into conditions for them.
				if (slaveServer != null) {
					cTabItem = new FilterPolicyTab(slaveServer, folder, SWT.CLOSE, folder.getItemCount(), treeViewer, mp, "",
							selectedCondUUID , false);
					tabList.put(cTabItem.getText(), cTabItem);
				} else {
					
					// For local indication policies an event first adds a condition, and that
					// condition's id replaces the selection passed by the caller.
					if (sEvent != null) {
						selectedCondUUID = addMsgCondition(mp, sEvent);
					}
					
					cTabItem = openMsgPolicyTab("", selectedCondUUID, treeViewer, mp, false);
					
					if (sEvent != null) {
						FilterPolicyTab tab = (FilterPolicyTab) cTabItem;
						tab.setDirty(true);
					}
				}
			}
			else if (type.equals(BMUI.type_mon)) {

				Policy p = pm.getMonitorPolicy(fileP);
				
				if (p == null) {
					new ShowMessageBox("Monitor Policy", "The Policy is not available on the Server! ", SWT.ICON_WARNING);
					return cTabItem;
				} 
				
				if (slaveServer != null) {
					cTabItem = new MonitorPolicyTab(slaveServer, folder, SWT.CLOSE, folder.getItemCount(), treeViewer, p, "",
							selectedCondUUID, false);
					tabList.put(cTabItem.getText(), cTabItem);
				} else {
					cTabItem = openMonPolicyTab("", selectedCondUUID, treeViewer, p, false);
				}
			}
		}

		// Every path that opened or reselected a tab ends here, so hideAllOther then keeps only
		// this tab's content among the policy tabs.
		folder.setSelection(cTabItem);

		hideAllOther(cTabItem);

		return cTabItem;
	}

	/**
	 * Opens the policy that raised an event. The source is read as "Message:<name>[:<condition
	 * id>]" or "Monitor:<name>[:<condition id>]"; e.g. "Monitor:CpuLoad:c7" opens monitor policy
	 * CpuLoad with condition c7 selected, while "Message:Filter1" opens indication policy Filter1
	 * with no selection. Any other prefix is logged and reported.
	 */
	public static void displayPolicyEXT(SEvent m_se) {
		
		String source = m_se.getSource();

		String type = null;
		String name = null;
		String selectedCondUUID = null;

		if (source.startsWith("Message:")) {
			type = BMUI.type_msg;
		} 
		else if (source.startsWith("Monitor:")) {
			type = BMUI.type_mon;
		} 
		else {
			RTLogger.print(1, "Error displaying policy because of unknown policy type source=" + source);
			new ShowMessageBox("Error", "Error getting policy from the server", SWT.ICON_ERROR);
			return;
		}

		// The \Q:\E pattern splits on a literal colon; a source with four or more parts keeps only
		// its second part as name and selects no condition.
		String[] arr = source.split("\\Q:\\E");
		
		name = arr[1];
		
		if (arr.length == 3) {
			selectedCondUUID = arr[2];
		}
		
		String tempSlaveServer = null;
		String slaveServer = null;
		// Forwarded events may come from another server: the server type is used as slave name
		// unless it equals BM.PRODUCT_lowercase, in which case the server name is used. A null or
		// empty server leaves the policy local.
		if (m_se instanceof SEventFwd) {
			SEventFwd sef = (SEventFwd) m_se;
			if (sef.getSrv() != null && !sef.getSrv().equals(""))
				if (! sef.getSrvtype().equals(BM.PRODUCT_lowercase))
					slaveServer = sef.getSrvtype();
				else
					slaveServer = sef.getSrv();
			// When the sending agent's OS name contains "(BS:1" or "(BS:2", the slave name is held
			// back so the policy is first opened locally, and only if that opens nothing is it
			// retried on the slave server.
			if (slaveServer != null) {
				AgentCard aac = Repository.getInstance().getAgentCard(sef.getT1());
				if ((aac != null) && (aac.getOSName().contains("(BS:1") || aac.getOSName().contains("(BS:2"))) {
					tempSlaveServer = slaveServer;
					slaveServer = null;
				}
			}
		}
		
		if (type != null && name != null) {
			
			if (PolicyListView.getInstance() != null) {
				CTabItem ctab = displayPolicyEXT(name, type, slaveServer, selectedCondUUID, null, null);
				// A tab opened either way also selects the policy in the policy tree.
				if (ctab != null) {
					PolicyTreeProvider ptp = PolicyTreeProvider.getInstance();
					ptp.setTreeSelection(name,type);
				} else {
					if (slaveServer == null && tempSlaveServer != null) {
						ctab = displayPolicyEXT(name, type, tempSlaveServer, selectedCondUUID, null, null);
						if (ctab != null) {
							PolicyTreeProvider ptp = PolicyTreeProvider.getInstance();
							ptp.setTreeSelection(name,type);
						}
					}
				}
			}
		}
	}

	/**
	 * Disposes the control of every tab except the given one, the overview and search tabs and
	 * tabs without a control; the tab items stay in the folder, and restoreOpened or
	 * widgetSelected bring their content back through internalRestore when they are selected.
	 */
	public static void hideAllOther(CTabItem cTabItem) {

		for (int i = 0; i < folder.getItemCount(); i++) {

			CTabItem item = folder.getItem(i);

			if (!(item instanceof PolicyOverviewTab) &&
					!(item instanceof PolicySearchTab) &&
					!(item.equals(cTabItem)) &&
					item.getControl() != null) {
				
				item.getControl().dispose();
			}
		}

	}
	
	/**
	 * Selects a given tab and brings back its content: policy tabs run internalRestore and show
	 * their control, the overview is shown, and a search tab whose control was disposed is
	 * recreated through SearchPolicyAction. Does nothing for null or for the already selected tab,
	 * and ends by disposing the other policy tabs' controls.
	 */
	private static void restoreOpened(CTabItem newSelectedTab) {
		
		if (newSelectedTab == null)
			return;
		
		CTabItem activeTab = folder.getSelection();

		if (newSelectedTab.equals(activeTab)) {
			return;
		}
		
		for(int i=0; i < folder.getItemCount(); i++){
			
			CTabItem tab = folder.getItem(i);

			if ((tab != null) && (tab.equals(newSelectedTab))) {

				if (tab instanceof MonitorPolicyTab) {
					
					((MonitorPolicyTab) tab).internalRestore(null);
					((MonitorPolicyTab) tab).getControl().setVisible(true);
				}
				else if (tab instanceof FilterPolicyTab) {

					((FilterPolicyTab) tab).internalRestore(null);
					((FilterPolicyTab) tab).getControl().setVisible(true);
				}
				else if (tab instanceof PolicyOverviewTab) {

					((PolicyOverviewTab) tab).getControl().setVisible(true);
				}
				else if (tab instanceof PolicySearchTab) {
					
					if (((PolicySearchTab) tab).getControl().isDisposed()) {
						SearchPolicyAction searchPolicy = new SearchPolicyAction();
						searchPolicy.run();
					}
					else{
						((PolicySearchTab) tab).getControl().setVisible(true);
					}
				}
				
				folder.setSelection(tab);
				break;
			}
		}
		
		hideAllOther(newSelectedTab);
	}


	/**
	 * Reselects the tab registered under name, or the folder's first item when the name is not
	 * registered, as for the overview tab. If that tab is already selected only its condition list
	 * selection moves to selectedCondUUID; otherwise it is restored as in the tab-based overload
	 * and the condition id is not applied. Returns the chosen tab.
	 */
	private static CTabItem restoreOpened(String name, String selectedCondUUID) {

		CTabItem newSelectedTab = tabList.get(name);
		if (newSelectedTab == null)
			newSelectedTab = folder.getItem(0);
		CTabItem activeTab = folder.getSelection();

		if (newSelectedTab.equals(activeTab)) {

			if (activeTab instanceof MonitorPolicyTab) {
				
				MonitorPolicyTab tab = ((MonitorPolicyTab) activeTab);
				tab.setConditionListSelection(selectedCondUUID);
			}
			else if (activeTab instanceof FilterPolicyTab){
				
				FilterPolicyTab tab = ((FilterPolicyTab) activeTab);
				tab.setConditionListSelection(selectedCondUUID);
			}
		}
		else {

			for(int i = 0; i < folder.getItemCount(); i++){
				
				CTabItem tab = folder.getItem(i);
	
				if ((tab != null) && (tab.equals(newSelectedTab))) {
	
					if (tab instanceof MonitorPolicyTab) {
						
						((MonitorPolicyTab) tab).internalRestore(null);
						((MonitorPolicyTab) tab).getControl().setVisible(true);
					}
					else if (tab instanceof FilterPolicyTab) {
	
						((FilterPolicyTab) tab).internalRestore(null);
						((FilterPolicyTab) tab).getControl().setVisible(true);
					}
					else if (tab instanceof PolicyOverviewTab) {
	
						((PolicyOverviewTab) tab).getControl().setVisible(true);
					}
					else if (tab instanceof PolicySearchTab) {
						
						if (((PolicySearchTab) tab).getControl().isDisposed()) {
							SearchPolicyAction searchPolicy = new SearchPolicyAction();
							searchPolicy.run();
						}
						else{
							((PolicySearchTab) tab).getControl().setVisible(true);
						}
					}
					
					folder.setSelection(tab);
					break;
				}
			}
			
			hideAllOther(newSelectedTab); 
		}

		return newSelectedTab;
	}
	
	/**
	 * Opens a freshly created policy at version "1.0" in a new tab under the tree object's parent
	 * path. With forceSetSelection the tab is selected and the others' content disposed; without
	 * it the new tab's own control is disposed at once, leaving a tab whose content widgetSelected
	 * restores when the user picks it.
	 */
	public static void showNewPolicyTab(Object policy, TreeViewer treeViewer, GroupTreeObjectLast gtol ,boolean forceSetSelection) {
		
		CTabItem cTabItem = null;
		
		activate();
		
		if (policy instanceof MsgPolicy) {

			MsgPolicy mp = (MsgPolicy) policy;
			mp.setVersion("1.0");
			cTabItem = openMsgPolicyTab(gtol.getParentPath(),null, treeViewer, mp , true);			
		}
		else if (policy instanceof Policy) {

			Policy p = (Policy) policy;
			p.setVersion("1.0");
			cTabItem = openMonPolicyTab(gtol.getParentPath(),null, treeViewer, p , true);
		}
		
		if (forceSetSelection) {
			folder.setSelection(cTabItem);
			hideAllOther(cTabItem);
		}
		else {
			cTabItem.getControl().dispose();
		}
	}
		
	public static CTabItem getTab(String name) {
		return tabList.get(name);
	}
	
	/**
	 * True when tabList holds an item under the name, whether or not that item has been disposed.
	 */
	public static boolean isTabOpen(String name){
		
		boolean b = false;
		
		CTabItem cTab = tabList.get(name);
		
		if ( cTab != null){
			b = true;
		}
				
		return b;
	}
	
	/**
	 * Compares tab texts rather than identities, so any tab showing the same text as the selected
	 * one counts as active.
	 */
	public static boolean isTabActiv(CTabItem tab){
		
		boolean b = false;
		
		CTabItem activeTab = folder.getSelection();
		
		if (tab.getText().equals(activeTab.getText())){
			b = true;
		}
		
		return b;
	}
	
	/**
	 * A name starting with "*" loses its first two characters before lookup, e.g. "* Disk" becomes
	 * "Disk". The item is disposed and its entry removed; unknown names are ignored.
	 */
	public static void closeTab(String name) {
		
		String newName = name;
		
		if (name.startsWith("*")) {
			newName = name.substring(2);
		}
		
		if (tabList.containsKey(newName)) {
			CTabItem cTabItem = tabList.get(newName);
			cTabItem.dispose();
			tabList.remove(newName);
		}
	}
	
	/**
	 * Iterates over a copy of the key set so removing entries inside the loop does not disturb the
	 * iteration; the overview tab is not in tabList and so stays open.
	 */
	public void closeOpenTabs() {
		
        Iterator<String> it = new ArrayList<String>(tabList.keySet()).iterator();
        
		while (it.hasNext()) {
			
			String tabName = it.next();
			
			CTabItem cTabItem = tabList.get(tabName);
			
			try {
				cTabItem.dispose();
				tabList.remove(tabName);
			} catch (Exception e) {} //ignore the case, that the tabs content is already disposed			
		}
	}
	
	/**
	 * Acts only when a tab is open under oldName: it is closed and the policy opened again under
	 * newName, or under oldName when newName is null, with no condition passed to displayPolicy;
	 * the given condition is then selected in the new tab's condition view.
	 */
	public static void reOpenTab(String oldName, String newName, String type, String treePath, String selectedCondCTab) {
		
		if (newName == null)
			newName = oldName;
		
		if (tabList.get(oldName) != null) {
			
			closeTab(oldName);
			
			CTabItem cTab = displayPolicy(newName, type, treePath, null);
			
			if (selectedCondCTab != null) {
				if (cTab instanceof FilterPolicyTab) {
					((FilterPolicyTab) cTab).setCondViewSelection(selectedCondCTab);
				}
				else if (cTab instanceof MonitorPolicyTab) {
					((MonitorPolicyTab) cTab).setCondViewSelection(selectedCondCTab);
				}
			}
		}
	}
	
	/**
	 * Builds a condition on mp from an event and returns its id for selection. If the source has
	 * three colon-separated parts and the third names an existing condition, that condition is
	 * cloned and takes the event text; otherwise a new condition is filled from the event's
	 * application, object, group and text, with node filter "<*>".
	 */
	public static String addMsgCondition(MsgPolicy mp, SEvent sEvent) {

		String condID = null;
		String condID_matched = null;

		String[] arr = sEvent.getSource().split(":");

		if (arr != null && arr.length == 3) {

			condID_matched = arr[2];

			if (condID_matched != null && condID_matched.length() > 0) {

				MsgCondition condition = mp.getConditions().getCondition(condID_matched);

				if (condition != null) {

					MsgCondition newCond = condition.clone();

					if (newCond != null) {

						// set description text
						String msgText = sEvent.getText();
						// A 60-character text gives a 49-character description, since the
						// substring end is exclusive; texts of 50 characters or fewer are used
						// whole.
						newCond.setDescription((msgText.length() > 50) ? msgText.substring(0, 49) : msgText);

						// set new messagetext by clicked indication
						newCond.setTextFilter(msgText);

						// add new cloned condition
						mp.getConditions().addCondition(newCond);

						// to set it selected on change of tabs
						condID = newCond.getConditionId();
					}
				}
			}
		}

		// Reached when the source has no third part, the named condition does not exist, or the
		// clone returned null.
		if (condID == null) {

			// add a new condition built from the event
			MsgCondition newCond = mp.getConditions().addNewCondition();

			newCond.setApplicationFilter(sEvent.getApplication());
			newCond.setNodeFilter("<*>");
			newCond.setObjectFilter(sEvent.getObject());
			newCond.setGroupFilter(sEvent.getGroup());
			newCond.setTextFilter(sEvent.getText());

			// to set it selected on change of tabs
			condID = newCond.getConditionId();
		}

		return condID;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void setFocus() {

	}

	/**
	 * Dispatches a context menu selection by the item's data string. Every action works on
	 * folder.getSelection(), which the MenuDetect listener has already set to the right-clicked
	 * tab.
	 */
	@Override
	public void handleEvent(Event event) {
		
		boolean dirtyStatus = false;
		
		String menuAction = (String) event.widget.getData();
		
		CTabItem selectedTab = folder.getSelection();
		
		// Close asks for saving only when the selected tab is dirty; Close Others and Close All
		// check the tabs they would close, skipping the overview tab, whose dirty flag is never
		// read.
		if (menuAction.equals(CLOSE)) {
			
			if ((Boolean) selectedTab.getData(DIRTY_STATUS)) {
				openSaveDialogMulitple_BATCH(CLOSE);
			}
			else {
				runContentMenuAction(CLOSE);
			}
			
		} else if (menuAction.equals(CLOSE_OTHERS)) {
			
			// check if the tab data include status dirty
			CTabItem [] cTabs = folder.getItems();
			
			// Stops at the first dirty tab, since one is enough to route the whole action through
			// the save dialog.
			for (int index=0; index<cTabs.length; index++) {
				
				CTabItem tab = cTabs[index];

				if ( ! selectedTab.equals(tab) && !(tab instanceof PolicyOverviewTab)) {
										
					if ((Boolean) tab.getData(DIRTY_STATUS)) {
						dirtyStatus = true;
						break;
					}
				}
			}
			
			if (dirtyStatus) {
				openSaveDialogMulitple_BATCH(CLOSE_OTHERS);
			}
			else {
				runContentMenuAction(CLOSE_OTHERS);
			}

		} else if (menuAction.equals(CLOSE_ALL)) {

			// check if the tab data include status dirty
			CTabItem [] cTabs = folder.getItems();
					
			for (int i=0; i<cTabs.length; i++) {
				
				if (!(cTabs[i] instanceof PolicyOverviewTab)) {
				
					if ((Boolean) cTabs[i].getData(DIRTY_STATUS)) {
						dirtyStatus = true;
						break;
					}
				}
			}

			if (dirtyStatus) {
				openSaveDialogMulitple_BATCH(CLOSE_ALL);
			}
			else {
				runContentMenuAction(CLOSE_ALL);
			}

		} else if (menuAction.equals(SHOW_RELATED_INFORMATION)) {
				
			GroupTreeObject root = PolicyManager.getInstance().getPolicyTree();
			
			GroupTreeObjectLast gtoLast = null;
			
			if (selectedTab instanceof FilterPolicyTab) {	
				FilterPolicyTab tab = (FilterPolicyTab) selectedTab;
				gtoLast = root.findElement(tab.getPolicy().getName(), BMUI.type_msg);	
			}
			else if (selectedTab instanceof MonitorPolicyTab) {
				MonitorPolicyTab tab = (MonitorPolicyTab) selectedTab;
				gtoLast = root.findElement(tab.getPolicy().getName(), BMUI.type_mon);	
			}
				
			// Nothing is shown for a policy not found in the tree or still unsubmitted, nor for
			// the overview or search tab, where no tree element is looked up.
			if (gtoLast == null || gtoLast instanceof GroupTreeObjectUnsubmitted)
				return;

			StructuredSelection ssel = new StructuredSelection(gtoLast);
			ShowRelatedPolicyInfosAction action = new ShowRelatedPolicyInfosAction(ssel, parent.getShell());
			action.run();
			
		} else if (menuAction.equals(SHOW_INDICATIONS)) {
			
			GroupTreeObject root = PolicyManager.getInstance().getPolicyTree();
			
			GroupTreeObjectLast gtol = null;
			
			if (selectedTab instanceof FilterPolicyTab) {	
				FilterPolicyTab tab = (FilterPolicyTab) selectedTab;
				gtol = root.findElement(tab.getPolicy().getName(), BMUI.type_msg);	
			}
			else if (selectedTab instanceof MonitorPolicyTab) {
				MonitorPolicyTab tab = (MonitorPolicyTab) selectedTab;
				gtol = root.findElement(tab.getPolicy().getName(), BMUI.type_mon);	
			}
				
			if (gtol == null || gtol instanceof GroupTreeObjectUnsubmitted)
				return;
			
			// Uses the same lookup and skip rules as Related Information, passing the tree element
			// to ShowMessagesForSource.
			ShowMessagesForSource action = new ShowMessagesForSource(gtol);
			action.run();
			
		} else if (menuAction.equals(SEARCH_POLICY)) {
			
			SearchPolicyAction action = new SearchPolicyAction();
			action.run();
			
		} else if (menuAction.equals(SELECT_IN_TREE)) {
			
			String pName = null;
			String pType = null;
			
			if (selectedTab instanceof FilterPolicyTab) {	
				pName = ((FilterPolicyTab) selectedTab).getPolicy().getName();
				pType = BMUI.type_msg;
			}
			else if (selectedTab instanceof MonitorPolicyTab) {	
				pName = ((MonitorPolicyTab) selectedTab).getPolicy().getName();
				pType = BMUI.type_mon;
			}
			
			if (pName == null || pName.isEmpty() || pType == null | pType.isEmpty())
				return;
			
			// Selects the open policy in the policy tree; tabs that are not policy tabs are
			// skipped by the check above.
			SelectPolicyInTreeAction action = new SelectPolicyInTreeAction(pName, pType);
			action.run();
						
		} else if (menuAction.equals(DUPLICATE_POLICY)) {
			
			String pName = null;
			String pType = null;
			
			if (selectedTab instanceof FilterPolicyTab) {	
				pName = ((FilterPolicyTab) selectedTab).getPolicy().getName();
				pType = BMUI.type_msg;
			}
			else if (selectedTab instanceof MonitorPolicyTab) {	
				pName = ((MonitorPolicyTab) selectedTab).getPolicy().getName();
				pType = BMUI.type_mon;
			}
			
			if (pName == null || pName.isEmpty() || pType == null | pType.isEmpty())
				return;
			
			GroupTreeObject root = PolicyManager.getInstance().getPolicyTree();
			
			GroupTreeObjectLast gtoLast = root.findElement(pName, pType);		
			
			// Only policies found in the tree are duplicated; afterwards the tree selection moves
			// to the new unsubmitted copy that the action reports.
			if (gtoLast != null) {
				
				DupliactePolicyAction action = new DupliactePolicyAction(pName, pType);
				action.run();

				GroupTreeObjectUnsubmitted gtolUS = action.getUnsubmittedGTO();
				PolicyTreeProvider.getInstance().setTreeSelection(gtolUS.getName(), gtolUS.getType());				
			}		
		} else if (menuAction.equals(COPY_RENAME_POLICY)) {
					
			GroupTreeObject root = PolicyManager.getInstance().getPolicyTree();
			
			GroupTreeObjectLast gtol = null;
			
			String pName = null;
			
			if (selectedTab instanceof FilterPolicyTab) {	
				FilterPolicyTab tab = (FilterPolicyTab) selectedTab;
				gtol = root.findElement(tab.getPolicy().getName(), BMUI.type_msg);	
				pName = ((FilterPolicyTab) selectedTab).getPolicy().getName();
			}
			else if (selectedTab instanceof MonitorPolicyTab) {	
				MonitorPolicyTab tab = (MonitorPolicyTab) selectedTab;
				gtol = root.findElement(tab.getPolicy().getName(), BMUI.type_mon);	
				pName = ((MonitorPolicyTab) selectedTab).getPolicy().getName();
			}
				
			if (gtol == null || gtol instanceof GroupTreeObjectUnsubmitted || pName == null || pName.isEmpty())
				return;
			
			// Runs the renaming action in RENAME_POLICY mode for the open policy; unknown or
			// unsubmitted policies are skipped.
			PolicyRenamingAction action = new PolicyRenamingAction(parent.getShell(), pName, PolicyRenamingDialog.RENAME_POLICY, m_policyOverviewTab);
			action.run();
			
		} else if (menuAction.equals(DELETE_POLICY)) {
			
			GroupTreeObject root = PolicyManager.getInstance().getPolicyTree();
			
			GroupTreeObjectLast gtol = null;
			
			if (selectedTab instanceof FilterPolicyTab) {	
				FilterPolicyTab tab = (FilterPolicyTab) selectedTab;
				gtol = root.findElement(tab.getPolicy().getName(), BMUI.type_msg);	
			}
			else if (selectedTab instanceof MonitorPolicyTab) {
				MonitorPolicyTab tab = (MonitorPolicyTab) selectedTab;
				gtol = root.findElement(tab.getPolicy().getName(), BMUI.type_mon);	
			}
				
			
			// Delete is run for any policy found in the tree, submitted or not.
			if (gtol != null) {
				DeletePolicyAction action = new DeletePolicyAction(gtol);
				action.run();
			}
			
		} else if (menuAction.equals(DEPLOY_ON) || menuAction.equals(UNDEPLOY_FROM) || menuAction.equals(MARK_AS_DEPLOYED_ON) ||
				   menuAction.equals(ENQUEUE_DEPLOY_ON) || menuAction.equals(ENQUEUE_UNDEPLOY_FROM)) {

			// The menu text picks the command type, e.g. "Mark as Deployed on ..." gives
			// "DEPLOY_VIRTUAL"; AssignToNodeAction runs it for the selected policy's name and
			// type.
			String sc_type = m_actionTypMap.get(menuAction);
			
			if (selectedTab instanceof FilterPolicyTab) {
				
				FilterPolicyTab tab = (FilterPolicyTab) selectedTab;				
				AssignToNodeAction action = new AssignToNodeAction(tab.getPolicy().getName(), BMUI.type_msg, sc_type);
				action.run();
				
			}
			else if (selectedTab instanceof MonitorPolicyTab) {
				MonitorPolicyTab tab = (MonitorPolicyTab) selectedTab;				
				AssignToNodeAction action = new AssignToNodeAction(tab.getPolicy().getName(), BMUI.type_mon, sc_type);
				action.run();
			}
			
		}
		else if (menuAction.equals(REDEPLOY_TO_ALL) || menuAction.equals(UNDEPLOY_FROM_ALL) ||
				 menuAction.equals(ENQUEUE_REDEPLOY_TO_ALL) || menuAction.equals(ENQUEUE_UNDEPLOY_FROM_ALL)) {

			// The "to all" and "from all" variants use RedeployAction, a subtype of
			// AssignToNodeAction; e.g. "Enqueue Re-Deployment to all" gives "DEPLOY_DELAYED".
			String sc_type = m_actionTypMap.get(menuAction);
			
			if (selectedTab instanceof FilterPolicyTab) {
				
				FilterPolicyTab tab = (FilterPolicyTab) selectedTab;				
				AssignToNodeAction action = new RedeployAction(tab.getPolicy().getName(), BMUI.type_msg, sc_type);
				action.run();
				
			}
			else if (selectedTab instanceof MonitorPolicyTab) {
				MonitorPolicyTab tab = (MonitorPolicyTab) selectedTab;				
				AssignToNodeAction action = new RedeployAction(tab.getPolicy().getName(), BMUI.type_mon, sc_type);
				action.run();
			}
		}
	}
	
	/**
	 * Shows the save dialog for the tabs the action affects and applies the choice: OK saves the
	 * chosen policies over one batched server connection and closes the affected tabs,
	 * JUST_CLOSE_ID closes them without saving. Returns the dialog's code, or 1 when saving threw
	 * or the selected tab could not be saved under Close or Close All; close() keeps the tab open
	 * on 1.
	 */
	public int openSaveDialogMulitple_BATCH(String action) {

		int returnCode = -1;

		SaveDialog dialog = new SaveDialog(m_instance.getFolder().getShell());
		dialog.init(getFolder(), action, null, SaveDialog.POLICY);
		dialog.setBlockOnOpen(true);
		dialog.open();
		returnCode = dialog.getReturnCode();

		if (returnCode == Window.OK) {

			List<CTabItem> tabs_doSave = dialog.m_tabs_doSave;
			List<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
			List<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;

			// Policy tree refreshes are switched off for the whole save and turned back on after
			// it; as the catch takes every Throwable, any failure inside the try still reaches
			// that line.
			PolicyManager.getInstance().allowRefresh(false);

			// Progress maximum is one step per listed tab plus two, e.g. two tabs to save, one not
			// to save and three unchanged give 8.
			int total = tabs_doSave.size() + tabs_doNotSave.size() + tabs_unchanged.size() + 2;
			int processingNumber = 0;

			String pdTitle = "   Saving Policies";
			if (tabs_doSave.size() == 0) {
				pdTitle = "   Closing Policies";
			}

			ProgressDialog pd = new ProgressDialog(pdTitle, "", 0, total);
			pd.setBlockOnOpen(false);
			pd.open();
			
			try {

				pd.setProgress("Preparing ...", ++processingNumber);
				Map<CTabItem, String> policiesError = new LinkedHashMap<CTabItem, String>();
				List<Object> policies4BatchSaving = new LinkedList<Object>();
				List<CTabItem> tabs2Close = new LinkedList<CTabItem>();
				Map<Object,CTabItem> policies4BatchSaving_map = new HashMap<Object,CTabItem> ();
				
				// Each tab produces the policy to send through save_batch(true); a null result
				// records the tab as "Invalid Policy" and leaves it out of the batch, so it stays
				// open.
				for (int index=0; index<tabs_doSave.size(); index++) {
					
					CTabItem cTab = tabs_doSave.get(index);
					
					if (cTab instanceof MonitorPolicyTab) {
						
						Object policy = ((MonitorPolicyTab) cTab).save_batch(true);
						
						if (policy == null) {
							policy = ((MonitorPolicyTab) cTab).getPolicy();
							policiesError.put(cTab, "Invalid Policy");
						}
						else {
							policies4BatchSaving.add(policy);
							policies4BatchSaving_map.put(policy, cTab);
						}						
					}
					else if (cTab instanceof FilterPolicyTab) {
						
						Object policy = ((FilterPolicyTab) cTab).save_batch(true);
						
						if (policy == null) {
							policy = ((FilterPolicyTab) cTab).getPolicy();
							policiesError.put(cTab, "Invalid Policy");
						}
						else {
							policies4BatchSaving.add(policy);
							policies4BatchSaving_map.put(policy, cTab);
						}
					}
				}

				if (policies4BatchSaving.size() > 0) {

					RTLogger.print(3, "BATCH saving of " + policies4BatchSaving.size() + " policies started");
					
					//some policies need saving
					
					PolicyManager pm = null;

					// All saves share one socket opened here and closed in the finally block, even
					// when a save throws.
					ServerClientBatch scBatch = new ServerClientBatch("BATCH");

					//a batch of commands will be executed in one server call
					scBatch.openSocket();
					try {

					pm = PolicyManager.getInstance();
					
					// Iterates over HashMap keys, so save order follows the map, not the order of
					// the dialog's list.
					for (Object p : policies4BatchSaving_map.keySet()) {
						GroupTreeObject polGTOL = null;
						String target_path = null;
						String fiName = null;
						CTabItem cTab = policies4BatchSaving_map.get(p);
						
						if (p instanceof Policy) {
							Policy pol = (Policy) p;
							polGTOL = PolicyManager.getInstance().getPolicyTree().findElement(pol.getName(), BMUI.type_mon);
							// The target folder is the tree element's parent path; a policy not
							// yet in the tree uses the tab's TREE_PATH data, or "/root/Policies"
							// when that is missing or not a String.
							if (polGTOL != null)
								target_path = polGTOL.getParentPath();
							else {
								Object obj = policies4BatchSaving_map.get(pol).getData(MonitorPolicyTab.TREE_PATH);
								if (obj != null && obj instanceof String) {
									target_path = (String) obj;
								} else {
									target_path = "/root/Policies";
								}
							}
							fiName = pol.getName() + BMUI.file_extension_mon;

							// Updates the progress bar
							pd.setProgress("Saving " + pol.getName(), ++processingNumber);

							RTLogger.print(3, "Save Policy: " + pol.getName());
							
							pm.saveAbstractPolicyBatch(scBatch, null, pol, fiName, target_path);
							
							// After each save the batch's success flag is checked; on failure its
							// result object becomes the tab's error message and the tab is not
							// added to the tabs to close.
							if (!scBatch.isSuccess()) {
								policiesError.put(cTab, scBatch.getResultObject() + "");
								continue;
							}
							
							tabs2Close.add(cTab);

						} else if (p instanceof MsgPolicy) {
							MsgPolicy pol = (MsgPolicy) p;
							polGTOL = PolicyManager.getInstance().getPolicyTree().findElement(pol.getName(), BMUI.type_msg);
							if (polGTOL != null)
								target_path = polGTOL.getParentPath();
							else {
								Object obj = policies4BatchSaving_map.get(pol).getData(FilterPolicyTab.TREE_PATH);
								if (obj != null && obj instanceof String) {
									target_path = (String) obj;
								} else {
									target_path = "/root/Policies";
								}
							}
							fiName = pol.getName() + BMUI.file_extension_msg;

							// Updates the progress bar
							pd.setProgress("Saving " + pol.getName(), ++processingNumber);

							RTLogger.print(3, "Save Policy: " + pol.getName());
							
							pm.saveAbstractPolicyBatch(scBatch, null, pol, fiName, target_path);
							
							if (!scBatch.isSuccess()) {
								policiesError.put(cTab, scBatch.getResultObject() + "");
								continue;
							}
							
							tabs2Close.add(cTab);
						}
						
					}

					if (scBatch.isSuccess()) {
						RTLogger.print(3, "BATCH saving policies finished successfully");
					}
					else {
						RTLogger.print(3, "BATCH saving policies finished with errors");
					}

					} finally {
						scBatch.close();
					}
				}

				if (tabs2Close.size() > 0) {

					//before the successfully saved policies are closed, the current tab selection is set to the overviewTab
					folder.setSelection(m_policyOverviewTab);

					// Each saved tab is marked clean before it is disposed.
					for (int i =  0; i< tabs2Close.size(); i++) {

						CTabItem cTtab = tabs2Close.get(i);

						// Updates the progress bar
						pd.setProgress("Closing ... ", ++processingNumber);

						if (cTtab instanceof MonitorPolicyTab) {

							MonitorPolicyTab tab = (MonitorPolicyTab) cTtab;

							tab.setDirty(false);
							tab.dispose();
						} 
						else if (cTtab instanceof FilterPolicyTab) {

							FilterPolicyTab tab = (FilterPolicyTab) cTtab;

							tab.setDirty(false);
							tab.dispose();
						}
					}
				}

				CTabItem cTab = null;
				// When any tab was saved the selection was moved to the overview tab before
				// closing, so selected is then the overview tab.
				CTabItem selected = folder.getSelection();
				
				for (int index=0; index<tabs_doNotSave.size(); index++) {

					cTab = tabs_doNotSave.get(index);

					// Under Close and Close All the selected tab is skipped here and closed in the
					// block below. Close Others closes all of these tabs.
					if (!(action.equals(CLOSE_ALL) || action.equals(CLOSE)) || !(cTab.equals(selected))) {

						// Updates the progress bar
						pd.setProgress("Closing " + cTab.getData("POLICY_NAME"), ++processingNumber);

						cTab.setData(DIRTY_STATUS, false);
						cTab.dispose();
					}		
				}
				
				// Under Close or Close All the selected tab is closed here unless its save failed,
				// in which case it stays open and 1 is returned so close() keeps it.
				boolean whenAll_Or_This_isCurrentlyActiveTab = (action.equals(CLOSE_ALL) || action.equals(CLOSE));
				if (whenAll_Or_This_isCurrentlyActiveTab && (selected != null) && (!(selected instanceof PolicyOverviewTab))) {
					
					if (policiesError.containsKey(selected)) {
						returnCode = 1;
					}
					else {
						selected.setData(DIRTY_STATUS, false);
						selected.dispose();
					}
				}

				// Tabs the dialog lists as unchanged are disposed, except the overview tab.
				for (int index=0; index<tabs_unchanged.size(); index++) {

					cTab = tabs_unchanged.get(index);

					if (!(cTab instanceof PolicyOverviewTab)) {

						pd.setProgress("Closing " + cTab.getData("POLICY_NAME"), ++processingNumber);

						cTab.dispose();
					}				
				}

				// Failures are listed one per line as "<policy name>: <message>" in a single
				// dialog after all tabs have been handled.
				if (policiesError.size() > 0) {

					StringBuilder sb = new StringBuilder();
					
					for (Map.Entry<CTabItem, String> entry : policiesError.entrySet()) {
						
						if (entry.getKey() instanceof AbstractPolicyTab) {
							
							AbstractPolicyTab<?> at = (AbstractPolicyTab<?>) entry.getKey();
							
							sb.append(at.getPolicy().getName())
								.append(": ")
								.append(entry.getValue())
								.append("\n");
						}
						
					}
					
					ShowMessageDialog smd = new ShowMessageDialog(Display.getCurrent().getActiveShell(), 
							"Server Error", 
							"Error saving policies:", 
						    sb.toString() , 
							policiesError.size() + " Poicies cannot be saved!", 
							false, 
							" Close ");
					smd.open();
				}
			}
			catch (Throwable e) {
				RTLogger.print(3, "Error BATCH save policies", e);
				returnCode = 1;
			}
			finally {
				try {
					pd.close();
				} catch (Throwable e2) { } //ignore errors on closing the progress dialog
			}

			PolicyManager.getInstance().allowRefresh(true);

		} else if (returnCode == SaveDialog.JUST_CLOSE_ID) {
			
			// Close without saving: the not-to-save tabs are marked clean and disposed, unchanged
			// tabs other than the overview are disposed, and nothing is sent to the server.
			ArrayList<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
			
			for (int index=0; index<tabs_doNotSave.size(); index++) {
				
				CTabItem cTab = tabs_doNotSave.get(index);
				
				if (cTab instanceof MonitorPolicyTab) {
					
					((MonitorPolicyTab) cTab).setDirty(false);
					
				} else if (cTab instanceof FilterPolicyTab) {
					
					((FilterPolicyTab) cTab).setDirty(false);
					
				}
				
				cTab.dispose();
			}

			ArrayList<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;

			for (int index=0; index<tabs_unchanged.size(); index++) {

				CTabItem cTab = tabs_unchanged.get(index);
				
				if (!(cTab instanceof PolicyOverviewTab)) {
					cTab.dispose();
				}
			}
		}

		return returnCode;
	}
	
	/**
	 * Closes tabs without any save prompt and never disposes the overview tab. The item array is
	 * taken before any disposal, so the loops run over the tabs present when the action started.
	 */
	public void runContentMenuAction(String type) {
		
		CTabItem [] openTabs = folder.getItems();
		CTabItem selTab = folder.getSelection();
		
		if (type.equals(CLOSE)) {
			
			if (!(selTab instanceof PolicyOverviewTab)) {
				selTab.dispose();
			}
		} else if (type.equals(CLOSE_ALL)) {
			for (int index=0; index<openTabs.length; index++) {
				
				CTabItem cTab = openTabs[index];
				
				if (!(cTab instanceof PolicyOverviewTab)) {
					cTab.dispose();
				}				
			}
		} else if (type.equals(CLOSE_OTHERS)) {
			for (int index=0; index<openTabs.length; index++) {
				
				if (!(openTabs[index].equals(selTab))) { 
					
					CTabItem cTab = openTabs[index];
					
					if (!(cTab instanceof PolicyOverviewTab)) {
						cTab.dispose();
					}	
				}
			}
		}
	}

	@Override
	public void menuHidden(MenuEvent e) {
	}

	/**
	 * Sets each item's enabled state just before the menu opens, from the selected tab's kind and
	 * the number of tabs; separators, which have no data, are left alone.
	 */
	@Override
	public void menuShown(MenuEvent e) {
		
		Menu menu = (Menu) e.getSource(); 

		MenuItem [] mi = menu.getItems();
		
		int cTabCount = folder.getItemCount();

		CTabItem selTab = folder.getSelection();

		// With no tabs only the search item keeps its state; every other item is disabled.
		if (cTabCount == 0) {
			for (int index=0; index<mi.length; index++) {
				
				String action = (String)mi[index].getData();
				
				if (action != null) {
					if ( !(action.equals(SEARCH_POLICY)) ) {
						mi[index].setEnabled(false);
					}
				}								
			}
			return;
		}

		// On the overview tab only Search is offered, plus Close All and Close Others when other
		// tabs exist.
		if (selTab instanceof PolicyOverviewTab) {		
			if (cTabCount == 1) {
				for (int index=0; index<mi.length; index++) {
					
					String action = (String)mi[index].getData();
					
					if (action != null) {
						
						if (action.equals(SEARCH_POLICY)) {
							mi[index].setEnabled(true);
						}
						else {
							mi[index].setEnabled(false);
						}
					}
				}	
			}
			else if (cTabCount > 1) {
				for (int index=0; index<mi.length; index++) {
					
					String action = (String)mi[index].getData();
					
					if (action != null) {
						if (action.equals(CLOSE_ALL) || action.equals(CLOSE_OTHERS)
								|| action.equals(SEARCH_POLICY)) {
							mi[index].setEnabled(true);
						}
						else {
							mi[index].setEnabled(false);
						}	
					}
				}	
			}
		}
		else if ( (selTab instanceof MonitorPolicyTab) || (selTab instanceof FilterPolicyTab) ) {
			
			// Policy tabs are looked up in the policy tree; if the policy is not found, no item is
			// changed and the states from the previous opening remain.
			GroupTreeObjectLast gtoLast = null;
			
			if (selTab instanceof MonitorPolicyTab) {
				MonitorPolicyTab tab = (MonitorPolicyTab) selTab;
				gtoLast = PolicyManager.getInstance().getPolicyTree().findElement(tab.getPolicy().getName(), BMUI.type_mon);
			}
			else if (selTab instanceof FilterPolicyTab) {
				FilterPolicyTab tab = (FilterPolicyTab) selTab;
				gtoLast = PolicyManager.getInstance().getPolicyTree().findElement(tab.getPolicy().getName(), BMUI.type_msg);
			}
			
			if (gtoLast != null) {
				boolean isUnsubmitted = gtoLast instanceof GroupTreeObjectUnsubmitted;
						
				// An unsubmitted policy never offers related information, indications, deployment,
				// duplicate, rename or search, while Delete is always enabled.
				if ( isUnsubmitted ) {
					
					// With more than two tabs, Select in Tree and all three close items are
					// enabled as well.
					if (cTabCount > 2) {	
						for (int index=0; index<mi.length; index++) {

							String action = (String)mi[index].getData();

							if (action != null) {													
								if (action.equals(SHOW_RELATED_INFORMATION)) {
									mi[index].setEnabled(false);
								}
								else if (action.equals(SHOW_INDICATIONS)) {
									mi[index].setEnabled(false);
								}
								else if (action.equals(DELETE_POLICY)) {
									mi[index].setEnabled(true);
								}
								else if (action.equals(SELECT_IN_TREE) || action.equals(CLOSE) || 
										 action.equals(CLOSE_ALL) || action.equals(CLOSE_OTHERS)) {
									mi[index].setEnabled(true);
								}
								else{
									mi[index].setEnabled(false);
								}
							}
						}
					}
					else if (cTabCount == 2) {	
						for (int index=0; index<mi.length; index++) {

							String action = (String)mi[index].getData();

							if (action != null) {													
								if (action.equals(SHOW_RELATED_INFORMATION)) {
									mi[index].setEnabled(false);
								}
								else if (action.equals(DELETE_POLICY)) {
									mi[index].setEnabled(true);
								}
								else if (action.equals(SELECT_IN_TREE) || action.equals(CLOSE) || 
										 action.equals(CLOSE_ALL)) {
									mi[index].setEnabled(true);
								}
								else {
									mi[index].setEnabled(false);
								}
							}
						}
					}	
					else {
						for (int index=0; index<mi.length; index++) {

							String action = (String)mi[index].getData();

							if (action != null) {
								if (action.equals(SHOW_RELATED_INFORMATION)) {
									mi[index].setEnabled(false);
								}
								else if (action.equals(SHOW_INDICATIONS)) {
									mi[index].setEnabled(false);
								}
								else if (action.equals(DELETE_POLICY)) {
									mi[index].setEnabled(true);
								}
								else {
									mi[index].setEnabled(false);
								}
							}
						}
					}	
				}
				else {
					// A submitted policy with more than two tabs enables every item, with Related
					// Information enabled only when the user's assignments or nodes right is above
					// DISABLED.
					if (cTabCount > 2) {	
						for (int index=0; index<mi.length; index++) {

							String action = (String)mi[index].getData();

							if (action != null) {													
								if (action.equals(SHOW_RELATED_INFORMATION)) {
									if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED
											&& Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED)
										mi[index].setEnabled(false);
									else
										mi[index].setEnabled(true);
								}
								else{
									mi[index].setEnabled(true);
								}
							}
						}
					}
					else if (cTabCount == 2) {	
						for (int index=0; index<mi.length; index++) {

							String action = (String)mi[index].getData();

							if (action != null) {													
								if (action.equals(SHOW_RELATED_INFORMATION)) {
									if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED
											&& Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED)
										mi[index].setEnabled(false);
									else
										mi[index].setEnabled(true);
								}
								else if (action.equals(CLOSE_OTHERS)) {
									mi[index].setEnabled(false);
								}
								else{
									mi[index].setEnabled(true);
								}
							}
						}
					}
					else {
						for (int index=0; index<mi.length; index++) {

							String action = (String)mi[index].getData();

							if (action != null) {													
								if (action.equals(SHOW_RELATED_INFORMATION)) {
									if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED
											&& Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED)
										mi[index].setEnabled(false);
									else
										mi[index].setEnabled(true);
								}
								else if(action.equals(COPY_RENAME_POLICY)){
									mi[index].setEnabled(true);
								}
								else if(action.equals(DELETE_POLICY)){
									mi[index].setEnabled(true);
								}
								else if ( ((String)mi[index].getData()).equals(CLOSE) ) {
									mi[index].setEnabled(true);
								}
								else {
									mi[index].setEnabled(false);
								}
							}
						}
					}
				}
			}
		} else if (selTab instanceof PolicySearchTab) {
				
			if (cTabCount == 2) {	
				for (int index=0; index<mi.length; index++) {
					
					String action = (String)mi[index].getData();
					
					if (action != null) {										
						if (action.equals(CLOSE) || action.equals(CLOSE_ALL) ) {
							mi[index].setEnabled(true);
						}
						else {
							mi[index].setEnabled(false);
						}	
					}
				}			
			}
			else if (cTabCount > 2) {
				for (int index=0; index<mi.length; index++) {
					
					String action = (String)mi[index].getData();
					
					if (action != null) {
						if (action.equals(CLOSE) || action.equals(CLOSE_ALL) 
								|| action.equals(CLOSE_OTHERS)) {
							mi[index].setEnabled(true);
						}
						else{
							mi[index].setEnabled(false);
						}	
					}
				}	
			}
			else {
				for (int index=0; index<mi.length; index++) {
					
					String action = (String)mi[index].getData();
					
					if (action != null) {
						mi[index].setEnabled(false);	
					}
				}
			}
		}
		else {
			for (int index=0; index<mi.length; index++) {
				
				String action = (String)mi[index].getData();
				
				if (action != null) {
					mi[index].setEnabled(false);	
				}
			}
		}
	}
	
	/**
	 * Collapses the folder and lays the parent out again so the change shows at once.
	 */
	@Override
	public void minimize(CTabFolderEvent event) {
		  folder.setMinimized(true);
		  m_instance.parent.layout(true);
	}
	
	/**
	 * Lets the folder take extra vertical space as well as horizontal before the parent is laid
	 * out again.
	 */
	@Override
	public void maximize(CTabFolderEvent event) {
		  folder.setMaximized(true);
		  folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		  m_instance.parent.layout(true);
		}

	/**
	 * Clears both states and goes back to taking extra space horizontally only.
	 */
	@Override
	public void restore(CTabFolderEvent event) {
		  folder.setMinimized(false);
		  folder.setMaximized(false);
		  folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		  m_instance.parent.layout(true);
		}

	/**
	 * Runs when a tab's close button is pressed. A policy tab is first restored if needed and made
	 * the selected tab, because the save dialog's Close handling works on folder.getSelection(). A
	 * dirty tab then goes through the save dialog; code 1, which is also Window.CANCEL, keeps it
	 * open, other codes let SWT close it. Non-policy tabs close without checks.
	 */
	@Override
	public void close(CTabFolderEvent event) {
		
		CTabItem cTab = (CTabItem) event.item;
		String polName = null;

		if (cTab instanceof FilterPolicyTab) {

			FilterPolicyTab tab = (FilterPolicyTab) cTab;
			polName = tab.getPolicy().getName();

			// internalRestore runs when the tab is not the active one or its control was disposed,
			// since hideAllOther leaves non-selected policy tabs without content.
			if (!isTabActiv(tab) || tab.getControl().isDisposed()) {
				tab.internalRestore(null);
			}

			tab.getControl().setVisible(true);
			folder.setSelection(tab);
		}
		else if (cTab instanceof MonitorPolicyTab) {

			MonitorPolicyTab tab = (MonitorPolicyTab) cTab;
			polName = tab.getPolicy().getName(); 

			if (!isTabActiv(tab) || tab.getControl().isDisposed()) {
				tab.internalRestore(null);
			}

			tab.getControl().setVisible(true);
			folder.setSelection(tab);
		}
		else {
			return;
		}

		// A null or empty policy name blocks closing with an error.
		if (polName != null && !polName.isEmpty()) {

			if ((Boolean) cTab.getData(DIRTY_STATUS)) {

				int returnCode = openSaveDialogMulitple_BATCH(CLOSE);

				if (returnCode == 1) {
					event.doit = false;
				}
			}
		}
		else {
			new ShowMessageBox("Error Saving Policy", "Invalid Policy Name!", SWT.ICON_ERROR);
			event.doit = false;
		}
	}

	@Override
	public void showList(CTabFolderEvent event) {

	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * On every tab switch, disposes the controls of the other policy tabs and restores the newly
	 * selected one, as restoreOpened does for switches made in code; the overview and search tabs
	 * keep their controls, and a search tab whose control was disposed is recreated through
	 * SearchPolicyAction.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {

		CTabFolder folder = (CTabFolder) e.getSource();
		CTabItem cTabItem = folder.getSelection();

		for(int i=0; i < folder.getItemCount(); i++){

			CTabItem tab = folder.getItem(i);

			if (tab != null) {

				if (!tab.equals(cTabItem)) {
					if (!(tab instanceof PolicyOverviewTab)
							&& !(tab instanceof PolicySearchTab)
							&& !(tab.getControl().isDisposed()) ) {
						tab.getControl().dispose();
					}
				}
				else {
					
					if (tab instanceof MonitorPolicyTab) {

						((MonitorPolicyTab) tab).internalRestore(null);
						((MonitorPolicyTab) tab).getControl().setVisible(true);
					}
					else if (tab instanceof FilterPolicyTab) {

						((FilterPolicyTab) tab).internalRestore(null);
						((FilterPolicyTab) tab).getControl().setVisible(true);
					}
					else if (tab instanceof PolicyOverviewTab) {

						((PolicyOverviewTab) tab).getControl().setVisible(true);
					}
					else if (tab instanceof PolicySearchTab) {
						
						if (((PolicySearchTab) tab).getControl().isDisposed()) {
							SearchPolicyAction searchPolicy = new SearchPolicyAction();
							searchPolicy.run();
						}
						else{
							((PolicySearchTab) tab).getControl().setVisible(true);
						}
					}
				}
			}
		}
	}
}
