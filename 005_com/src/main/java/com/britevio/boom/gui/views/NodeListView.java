/*
 * Shows the agent tree in an Eclipse view, gated by the user's node rights, with a context menu
 * whose entries depend on the selected tree node. createPartControl either shows an "Insufficient
 * rights" notice and schedules the view to close, or builds a filter composite and a virtual tree
 * viewer fed from the Repository's agent card tree. Each constructed view is stored in a static
 * field, so other code can reach the latest one through getInstance and the static
 * setTreeSelectionAgentLink. The selection helpers walk the Repository's agent tree for a matching
 * node, select it, refresh the viewer and activate the view. Double-clicking an agent shows its
 * assigned policies, and double-clicking a folder toggles its expansion.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.ViewContentProvider;
import com.britevio.boom.gui.utils.FilterComposite;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.actions.AddHostGroupAction;
import com.britevio.boom.gui.views.actions.AddNewAgent;
import com.britevio.boom.gui.views.actions.AddNewAgentActionSlave;
import com.britevio.boom.gui.views.actions.AddVirtAgentAction;
import com.britevio.boom.gui.views.actions.ApproveAgentAction;
import com.britevio.boom.gui.views.actions.DeleteAgentAction;
import com.britevio.boom.gui.views.actions.EnableDisableHostAction;
import com.britevio.boom.gui.views.actions.ExpandCollapseAction;
import com.britevio.boom.gui.views.actions.FastAndRemoteActions;
import com.britevio.boom.gui.views.actions.GtoAddAgentLinkAction;
import com.britevio.boom.gui.views.actions.GtoDelete;
import com.britevio.boom.gui.views.actions.OpenMessageBrowserAction;
import com.britevio.boom.gui.views.actions.RedeployAgentAction;
import com.britevio.boom.gui.views.actions.RefreshNodeGroups;
import com.britevio.boom.gui.views.actions.RefreshNodeListAction;
import com.britevio.boom.gui.views.actions.RenameHostGroupAction;
import com.britevio.boom.gui.views.actions.RestartAgentAction;
import com.britevio.boom.gui.views.actions.SetFirewallAction;
import com.britevio.boom.gui.views.actions.ShowAssignedPoliciesAction;
import com.britevio.boom.gui.views.actions.ShowRelatedHostInfosAction;
import com.britevio.boom.gui.views.actions.StartAdHocMaintenanceAction;
import com.britevio.boom.gui.views.actions.SyncAgentsAction;
import com.britevio.boom.gui.views.actions.TriggerMasterUpdate;
import com.britevio.boom.gui.views.actions.UndeployFromAll;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

public class NodeListView extends ViewPart implements IDoubleClickListener {

	public static final String ID = "com.britevio.boom.gui.views.nodelistview";
	/**
	 * Overwritten by every constructor call, so it refers to the most recently created view and
	 * stays null until one exists. setTreeSelectionAgentLink and the activate calls read it, so a
	 * view must have been created before they run.
	 */
	public static NodeListView m_nlv = null;
	
	protected Composite m_parent = null;
	protected STreeViewer m_treeViewer = null;
	protected Text m_searchText = null;

	/**
	 * Passed as the label argument to EnableDisableHostAction and SetFirewallAction in the context
	 * menu. Which one is passed depends on the current disabled or firewalled state of the
	 * selected cards.
	 */
	public static String ENABLE = "Enable Agent";
	public static String DISABLE = "Disable Agent";
	public static String SET_FIREWALLED_OFF = "Set firewalled-OFF";
	public static String SET_FIREWALLED_ON = "Set firewalled-ON";
	
	/**
	 * Key and value stored on the tree viewer's data in createPartControl.
	 */
	public static String VIEWER_TYPE = "VIEWER_TYPE";
	public static String NODE_LIST = "NODE_LIST";
	
	public NodeListView(){
		m_nlv = this;
	}
	
	public static NodeListView getInstance(){
		return m_nlv;
	}
	
	public void createPartControl(Composite parent) {
		// Rights at or below UserRight.DISABLED get a notice and a Close button instead of the
		// tree. The early return leaves m_parent and m_treeViewer null for the life of this view.
		if (Repository.getInstance().getRights(UserRight.RIGHT_NODES)<=UserRight.DISABLED){
			parent.setLayout(new GridLayout(2, false));
			Label l = new Label(parent,SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close = new Button(parent,SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					getSite().getPage().hideView(getSite().getPage().findView(NodeListView.ID));
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// Besides the manual Close button, a job sent to the Repository's UI job manager hides
			// the view without user action, instead of hiding it inside createPartControl.
			UIJob uiJob = new UIJob("Close View"+NodeListView.ID) {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					NodeListView.this.getSite().getPage().hideView(NodeListView.this.getSite().getPage().findView(NodeListView.ID));
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
			return;
		}
		m_parent = parent;
		m_parent.setLayout(new GridLayout(1, false));

		// The parent's one-column GridLayout stacks children in creation order, so the filter sits
		// above the tree.
		new FilterComposite(m_parent,this);
		
		// SWT.MULTI allows several nodes to be selected, which the context menu handles in its
		// ssel.size()>1 branch. SWT.VIRTUAL creates tree items only when they are needed.
		m_treeViewer = new STreeViewer(m_parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.VIRTUAL);
					
		m_treeViewer.setData(VIEWER_TYPE, NODE_LIST);
		
		// In JFace, hash lookup must be switched on before setInput. It lets setSelection with a
		// tree object find that object's item.
		m_treeViewer.setUseHashlookup(true);
		m_treeViewer.setContentProvider(new ViewContentProvider());

		m_treeViewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_treeViewer.setLabelProvider(new StyledTreeLabelProvider());

		// The input is built by the Repository for this viewer. expandToLevel(2) opens the first
		// two levels so the top folders are visible at once.
		m_treeViewer.setInput(Repository.getInstance().createAgentCardsTree(m_treeViewer, false));
		m_treeViewer.expandToLevel(2);
		
		m_treeViewer.addDoubleClickListener(this);
		IWorkbenchPartSite part = getSite();
		// Registering the viewer as the site's selection provider publishes node selections to
		// other workbench parts.
		part.setSelectionProvider(m_treeViewer);
		createContentMenu();
		
		setTitleImage(BMUI.IMAGE_PC_TREE);
	}
	
	/**
	 * Walks every element under the Repository's agent tree root. It only considers leaves with a
	 * null or empty linked path, so group link entries are skipped and the selection lands on the
	 * agent's own entry. The first leaf whose AgentCard has an agent ID equal to agentID is
	 * selected, then the viewer is refreshed and the view activated. If nothing matches, the
	 * selection is left unchanged.
	 */
	public void setTreeSelection(String agentID){
		GroupTreeObject root = Repository.getInstance().getAgentTree();
		List<GroupTreeObject> elements = root.getAllElements();
		for (int i=0;i<elements.size();i++){
			Object o = elements.get(i);
			if (o instanceof GroupTreeObjectLast){
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
				if ((gtol.getLinkedPath()==null)||(gtol.getLinkedPath().length()<=0)){
					Object obj = (gtol.getTreeObject().getObject());
					if (obj instanceof AgentCard){
						AgentCard ac = (AgentCard)obj;
						if (ac.getAgentID().equals(agentID)){
							m_treeViewer.setSelection(new StructuredSelection(gtol));
							m_treeViewer.refresh();
							Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(m_nlv);
							return;
						}
					}
				}				
			}			
		}
	}

	/**
	 * With a null card, it selects the folder at groupPath. Otherwise it selects a leaf under that
	 * folder whose name equals ac.toString(). The loop does not stop at a match, so when several
	 * leaves match, the last one stays selected. An unresolved path does nothing. The view
	 * instance is reached through getInstance, so it must already exist.
	 */
	public static void setTreeSelectionAgentLink(String groupPath ,AgentCard ac){

			if (ac==null){
					GroupTreeObject root = Repository.getInstance().getAgentTree();
					GroupTreeObject gto = root.searchPath(groupPath, BMUI.type_folder);
					if (gto!=null){
						NodeListView.getInstance().m_treeViewer.setSelection(new StructuredSelection(gto));
						NodeListView.getInstance().m_treeViewer.refresh();
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(m_nlv);
					}				
			}else{
					GroupTreeObject root = Repository.getInstance().getAgentTree();
					GroupTreeObject gto = root.searchPath(groupPath, BMUI.type_folder);
					if (gto!=null){
						List<GroupTreeObject> elements = gto.getAllElements();
						for (int i=0;i<elements.size();i++){
							Object o = elements.get(i);
							if (o instanceof GroupTreeObjectLast){
								GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
								if (gtol.getName().equals(ac.toString())){
									NodeListView.getInstance().m_treeViewer.setSelection(new StructuredSelection(gtol));
									NodeListView.getInstance().m_treeViewer.refresh();
									Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(m_nlv);
								}				
							}			
						}				
					}
			}
		
	}
	
	public STreeViewer getTreeViewer() {
		return m_treeViewer;
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// When the rights check returned early, m_treeViewer is null and this call throws; the
		// catch swallows that and any other failure.
		try{
		m_treeViewer.getControl().setFocus();
		}catch(Throwable t){}
	}

	public void createContentMenu(){
		// Create menu manager.
		MenuManager menuMgr = new MenuManager("#PopupMenu");

		// The popup menu is attached to the tree control, so it opens on right-click inside the
		// tree.
		Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
		m_treeViewer.getControl().setMenu(menu);

		// Registering with the site lets plugin contributions be merged into this menu.
		getSite().registerContextMenu(menuMgr, m_treeViewer);
		// The menu is emptied before each showing, so menuAboutToShow rebuilds every entry from
		// the current selection each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
				
				StructuredSelection ssel = (StructuredSelection) m_treeViewer.getSelection();

				manager.add(new RefreshNodeListAction());
				
				manager.add(new Separator());

				if (!ssel.isEmpty()) {
					Object o = ssel.getFirstElement(); 
					
					// Folders take this branch and leaves take the GroupTreeObjectLast branch
					// below. For folders, the path picks the entries: the exact group root,
					// anything beneath "/root/_Groups/", the not-approved folders, or the
					// remaining folders such as Agents and slave folders.
					if ((o instanceof GroupTreeObject) && (!(o instanceof GroupTreeObjectLast))) {
						GroupTreeObject folder = (GroupTreeObject) o;
						String path = folder.getPath();
						boolean slaveSelected = folder.getType().equals("IMAGE_FOLDER_SLAVE");
						if(path.equalsIgnoreCase("/root/_Groups")){
							manager.add(new RefreshNodeGroups(m_treeViewer));

							// The group actions share the same XML file name, server folder, user
							// tmp folder and node group tree.
							manager.add(new AddHostGroupAction(m_treeViewer,
									"nodeGroups.xml", "srv/groups/", Repository.getUserTmpDirectory()+"/", folder.getName(), path, folder.getType(),Repository.getInstance().getNodeGroupTree()));							
							
						}else if(path.startsWith("/root/_Groups/")){

							manager.add(new RefreshNodeGroups(m_treeViewer));
							
							manager.add(new AddHostGroupAction(m_treeViewer,
									"nodeGroups.xml", "srv/groups/", Repository.getUserTmpDirectory()+"/", folder.getName(), path, folder.getType(),Repository.getInstance().getNodeGroupTree()));							
							
							manager.add(new RenameHostGroupAction(m_treeViewer,
									"nodeGroups.xml", "srv/groups/", Repository.getUserTmpDirectory()+"/", folder.getName(), folder.getType(), folder.getParentPath(), Repository.getInstance().getNodeGroupTree() ));
							
							manager.add(new GtoDelete("nodeGroups.xml", "srv/groups/", Repository.getUserTmpDirectory()+"/", ssel, Repository.getInstance().getNodeGroupTree() ,"Delete Group" ));

							manager.add(new Separator());
							
							// add agent links to easy select items from the whole tree hostlist
							manager.add(new GtoAddAgentLinkAction(m_treeViewer,
									"nodeGroups.xml", "srv/groups/", Repository.getUserTmpDirectory()+"/", folder.getName(), path, folder.getType(),Repository.getInstance().getNodeGroupTree()));							
							
							manager.add(new Separator());
							manager.add(new UndeployFromAll(ssel));

							manager.add(new Separator());

							// Collects the AgentCards of every leaf anywhere under this group, for
							// the group-wide maintenance actions. Leaves whose tree object holds
							// no AgentCard are skipped. For example, a group with two agent leaves
							// and one leaf holding no card yields a list of two.
							ArrayList<AgentCard> acList = new ArrayList<AgentCard>();
							
							GroupTreeObject root = (GroupTreeObject)o;
							List<GroupTreeObject> elements = root.getAllElements();
							for (int i=0;i<elements.size();i++){
								Object oel = elements.get(i);
								if (oel instanceof GroupTreeObjectLast){
									GroupTreeObjectLast gtol = (GroupTreeObjectLast)oel;									
									Object obj = (gtol.getTreeObject().getObject());
									if (obj instanceof AgentCard){
										AgentCard ac = (AgentCard)obj;
										acList.add(ac);
									}
								}			
							}

							manager.add(new Separator());

							manager.add(new StartAdHocMaintenanceAction(acList, 3 ));
							manager.add(new StartAdHocMaintenanceAction(acList, 1 ));
							
							manager.add(new Separator());
							
							// Four message browser entries: the two labels, each offered with
							// false and true.
							manager.add(new OpenMessageBrowserAction(ssel,"Node group",false));
							manager.add(new OpenMessageBrowserAction(ssel,"Node group",true));
							manager.add(new OpenMessageBrowserAction(ssel,"Node group [Hosts]",false));
							manager.add(new OpenMessageBrowserAction(ssel,"Node group [Hosts]",true));

							// Fast and remote actions are added only when FastAndRemoteActions
							// finds runnable agents in the selection.
							FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(manager, m_parent.getShell(), m_treeViewer);
							if (fastAndRemoteActions.selectionContainsRunnableAgents(ssel)){
								fastAndRemoteActions.addActions();
							}
							
						}else if (path.contains("  Not approved Agents ".trim()) || path.contains("  Not approved _External ".trim())){
							manager.add(new ApproveAgentAction(folder));
							manager.add(new DeleteAgentAction(m_treeViewer,null,null));
						}else{
							// These branches are exclusive. A slave-type folder under /root/Agents
							// gets the AddNewAgent entries but no slave entries, yet slaveSelected
							// still leaves out redeploy and sync for it.
							if (path.startsWith("/root/Agents")) {
								manager.add(new AddNewAgent());
								manager.add(new AddNewAgent(true));
								// slave cluster
							}else if (slaveSelected) {
								String slaveHostName=folder.getName();
								manager.add(new TriggerMasterUpdate(slaveHostName,"BINARIES"));
								manager.add(new TriggerMasterUpdate(slaveHostName,"POLICIES_AND_ASSIGNMENTS"));
								manager.add(new AddNewAgentActionSlave(slaveHostName));
								manager.add(new AddNewAgentActionSlave(slaveHostName, true));
								manager.add(new OpenMessageBrowserAction(slaveHostName));
							}
							if (!slaveSelected){
								manager.add(new RedeployAgentAction(m_treeViewer,null));
							}
							manager.add(new Separator());
							if (!slaveSelected){
								manager.add(new SyncAgentsAction(ssel));
							}
							FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(manager, m_parent.getShell(), m_treeViewer);
							if (fastAndRemoteActions.selectionContainsRunnableAgents(ssel)){
								fastAndRemoteActions.addActions();
							}
						}
					} else if (o instanceof GroupTreeObjectLast) {
						
						GroupTreeObjectLast gtoLast = (GroupTreeObjectLast) o;
						
						// A leaf under a group gets "Remove Link". The later DeleteAgentAction is
						// skipped for group paths, so from a group only the link can be removed.
						if(gtoLast.getPath().startsWith("/root/_Groups/")){
							manager	.add(new GtoDelete("nodeGroups.xml", "srv/groups/", Repository.getUserTmpDirectory()+"/", ssel, Repository.getInstance().getNodeGroupTree(), "Remove Link"));
						}

						// The tree object's value must be an AgentCard or null. Any other type
						// throws ClassCastException, which the catch below turns into the reduced
						// menu. A null card falls back to a lookup by the linked path.
						AgentCard aCard = (AgentCard) ((GroupTreeObjectLast) o).getTreeObject().getObject();
						if (aCard==null){
							aCard = Repository.getInstance().getAgentCard(gtoLast.getLinkedPath());
						}
	
						// show associated policies
						manager.add(new ShowAssignedPoliciesAction(m_treeViewer));	
						ArrayList<AgentCard> acList = new ArrayList<AgentCard>();
						List<String> ids = new LinkedList<String>();
						// With one entry selected, only the first element is used. Entries that
						// need the card's ID or firewall state are left out when it cannot be
						// resolved.
						if (ssel.size()==1){
							if (aCard!=null){
								acList.add(aCard);
							}
							manager.add(new ApproveAgentAction(acList));
							manager.add(new RedeployAgentAction(m_treeViewer,aCard));

							manager.add(new EnableDisableHostAction(acList,null));
							if (aCard!=null){
							manager.add(new UndeployFromAll(aCard.getAgentID()));
							if (aCard.isFirewalled()){
								manager.add(new SetFirewallAction(acList,SET_FIREWALLED_OFF));
							}else{
								manager.add(new SetFirewallAction(acList,SET_FIREWALLED_ON));
							}
							manager.add(new Separator());
							manager.add(new StartAdHocMaintenanceAction(aCard, 3 ));
							manager.add(new StartAdHocMaintenanceAction(aCard, 1 ));
							}
						}else if (ssel.size()>1){
							// Every selected leaf is resolved the same way as the single case, and
							// cards that still cannot be found are skipped. Folders in the
							// selection are ignored. Example: A internal, disabled, not
							// firewalled; B internal, enabled, firewalled; C external, enabled.
							// This gives Enable for [A], Disable for [B, C], Set firewalled-OFF
							// for [B] and Set firewalled-ON for [A], because C is kept out of both
							// firewall lists.
							List<AgentCard> acDisabled = new LinkedList<AgentCard>();
							List<AgentCard> acEnabled = new LinkedList<AgentCard>();
							List<AgentCard> acFirewalledOn = new LinkedList<AgentCard>();
							List<AgentCard> acFirewalledOff = new LinkedList<AgentCard>();							
							Iterator<?> it = ssel.iterator();
							while(it.hasNext()){
								Object obj = it.next();
								if (obj instanceof GroupTreeObjectLast){
									GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;	
									AgentCard ac = (AgentCard) (gtol.getTreeObject().getObject());
									if (ac==null){
										ac = Repository.getInstance().getAgentCard(gtol.getLinkedPath());
									}	
									if (ac==null){
										continue;
									}
									ids.add(ac.getID());
									if (ac.isDisabled()){
										acDisabled.add(ac);
									}else{
										acEnabled.add(ac);
									}
									if (!ac.isExternal()){
										if (ac.isFirewalled()){
											acFirewalledOn.add(ac);
										}else{
											acFirewalledOff.add(ac);
										}
									}
									acList.add(ac);
								}
							}
							manager.add(new ApproveAgentAction(acList));
							manager.add(new RedeployAgentAction(acList));
							if (acDisabled.size()>0){
								manager.add(new EnableDisableHostAction(acDisabled,ENABLE));									
							}
							if (acEnabled.size()>0){
								manager.add(new EnableDisableHostAction(acEnabled,DISABLE));
							}
							manager.add(new UndeployFromAll(ids));

							if (acFirewalledOn.size()>0){
								manager.add(new SetFirewallAction(acFirewalledOn,SET_FIREWALLED_OFF));								
							}
							if (acFirewalledOff.size()>0){
								manager.add(new SetFirewallAction(acFirewalledOff,SET_FIREWALLED_ON));								
							}
							manager.add(new Separator());
							manager.add(new StartAdHocMaintenanceAction(acList, 3 ));
							manager.add(new StartAdHocMaintenanceAction(acList, 1 ));
						}

						// From here on, the entries are added for both single and multiple
						// selection. aCard and gtoLast still come from the first selected element
						// only, so DeleteAgentAction and ShowRelatedHostInfosAction target that
						// card alone.
						manager.add(new Separator());
						manager.add(new AddNewAgent());
						manager.add(new AddVirtAgentAction());
						// acList holds zero or one card after a single selection, or every
						// resolved card after a multiple selection.
						manager.add(new RestartAgentAction(acList));
						if(!gtoLast.getPath().startsWith("/root/_Groups/")){
							manager.add(new DeleteAgentAction(m_treeViewer,aCard,null));
						}
						manager.add(new Separator());
						manager.add(new ShowRelatedHostInfosAction(m_treeViewer, aCard, m_parent.getShell()));
						
						manager.add(new OpenMessageBrowserAction(ssel,false));
						manager.add(new OpenMessageBrowserAction(ssel,true));
						
						manager.add(new Separator());
						manager.add(new SyncAgentsAction(ssel));
						
						FastAndRemoteActions fastAndRemoteActions = new FastAndRemoteActions(manager, m_parent.getShell(), m_treeViewer);
						if (fastAndRemoteActions.selectionContainsRunnableAgents(ssel)){
							fastAndRemoteActions.addActions();
						}
					}
				}
				manager.add(new Separator());
				manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll"));
				manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll"));
				
				} catch (RuntimeException e) {
					Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(), "Building the node list context menu failed", e));
					manager.add(new Separator());
					manager.add(new ExpandCollapseAction(m_treeViewer, "ExpandAll"));
					manager.add(new ExpandCollapseAction(m_treeViewer, "CollapseAll"));
				}
			}
		});
	}

	/**
	 * Acts on the first selected element only. For a leaf, a non-null linked path is looked up
	 * first, which is the reverse order of the context menu. Otherwise the card comes from the
	 * tree object. A resolved card opens its assigned policies at once. A folder toggles between
	 * expanded and collapsed.
	 */
	@Override
	public void doubleClick(DoubleClickEvent event) {
		ISelection iSelect = event.getViewer().getSelection(); 
		Object obj = ((IStructuredSelection) iSelect).getFirstElement();
		
		if(obj instanceof GroupTreeObjectLast){
			AgentCard ac = null;
			GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
			if (gtol.getLinkedPath()!=null){
				String realAgentID = gtol.getLinkedPath();
				ac = Repository.getInstance().getAgentCard(realAgentID);
			}else{
				ac = (AgentCard) (gtol.getTreeObject().getObject());
			}
			if (ac!=null){
				ShowAssignedPoliciesAction sa = new ShowAssignedPoliciesAction(ac);
				sa.run();
			}
		}else if(obj instanceof GroupTreeObject){
			m_treeViewer.setExpandedState((GroupTreeObject)obj, !m_treeViewer.getExpandedState((GroupTreeObject)obj));
		}
	}
}
