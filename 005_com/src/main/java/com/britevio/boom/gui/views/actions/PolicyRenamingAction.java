/*
 * A JFace action that copies or renames a set of policies, either in place or into another group.
 * Each constructor turns a selection into m_hashMap, a map from policy name to tree leaf, and
 * turns the action on only if the user has policy rights and may modify every selected policy.
 * run() first settles unsaved editor tabs, then opens PolicyRenamingDialog and takes back its map,
 * now keyed by new name. processOnServer then fetches, rewrites and uploads each policy; for a
 * pure rename it also deletes the old policies, moves their assignment links and offers
 * redeployment. isCopying() must run before processOnServer because it fills m_target.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.TriggerDeploymentDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyOverviewTab;
import com.britevio.boom.gui.views.PolicySearchTab;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScAsnTreeUpdate;
import com.britevio.ctrl.sc.in.ScDeletePolicy;
import com.britevio.ctrl.sc.in.ScDeploymentTriggerFiltered;
import com.britevio.ctrl.sc.in.ScUpdatePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class PolicyRenamingAction extends Action {

	/**
	 * The renaming dialog from the last run(); isCopying() and isRenaming() read its fields, so
	 * they need run() to have opened it first.
	 */
	public PolicyRenamingDialog m_pvd = null;
	public Shell         m_parentShell = null;
	private TreeViewer         m_treeViewer = null;
	/**
	 * Before run() the keys are the current policy names; after the dialog closes with OK, the
	 * keys are the new names and the values are still the original leaves.
	 */
	private HashMap<String, GroupTreeObjectLast> m_hashMap = new HashMap<String, GroupTreeObjectLast>();
	/**
	 * Handed to the dialog; with PolicyRenamingDialog.IMPORT_POLICY the tree constructor labels
	 * the action as rename-only.
	 */
	private String m_type         = null;
	/**
	 * The group that copies go into, cached by isCopying(); it stays null for renames.
	 */
	private GroupTreeObject m_target = null;
	public static String POLICY_TYPE        = "policy_type";
	public static String DIRTY_STATUS       = "dirty_Status";
	public static String YES                = "YES";
	public static String NO                 = "NO";
	public static String CANCEL             = "CANCEL";
	/**
	 * The tab that opened the action; after a successful run it is reloaded (overview tab) or its
	 * search is run again (search tab).
	 */
	private CTabItem     m_tab = null;
	
	/**
	 * Builds the action for a tree selection, where a selected group stands for all policy leaves
	 * below it.
	 */
	public PolicyRenamingAction(Shell parentShell, TreeViewer tableViewer, String type) {
		super("policyCopyRenaming");
		this.setId("Policy_CopyRenaming");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		m_parentShell = parentShell;
		m_treeViewer = tableViewer;
		m_type = type;
		if(m_type.equals(PolicyRenamingDialog.IMPORT_POLICY)) {
			setText("Rename Policies");
		} else {
			setText("Copy And Rename Policies");
		}
		
		// Disabled unless getRights(UserRight.RIGHT_POLICIES) is at least 3.
		if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
			setEnabled(false);
		} else {	
			GroupTreeObject input = (GroupTreeObject)m_treeViewer.getInput();
			List<GroupTreeObjectLast> elements = new ArrayList<GroupTreeObjectLast>();
			StructuredSelection sel = (StructuredSelection)m_treeViewer.getSelection();
			if(sel.size() > 0) {
				// Items that are not GroupTreeObject are skipped; a group adds every leaf from
				// getAllGTOLs(), so the same policy can appear twice and then simply overwrites
				// its own map entry.
				for (@SuppressWarnings("rawtypes")
				Iterator it = sel.iterator(); it.hasNext();) {
					Object selected = it.next();
					if (selected instanceof GroupTreeObject) {
						GroupTreeObject gto = (GroupTreeObject) selected;
						if(gto.isGroup()) {
							elements.addAll(gto.getAllGTOLs());
						} else {
							elements.add( (GroupTreeObjectLast)gto );
						}
					}
				}
				GroupTreeObjectLast gtol;
				boolean permitted;
				// The enabled state follows each permission check, so the action ends up enabled
				// only if every leaf passes; the first refused leaf returns at once, leaving the
				// action disabled and the map only partly filled.
				for(int i=0; i<elements.size(); i++) {
					gtol = elements.get(i);
					permitted = PolicyManager.getInstance().isPermittedPolicyModify(gtol);
					setEnabled(permitted);
					if(!permitted) {
						return;
					}
					m_hashMap.put(gtol.getName(), gtol);
				}
			}
			// An empty selection, or groups holding no leaves, leave nothing to rename.
			if(m_hashMap.size() == 0) {
				setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds the action for a table selection whose rows are String arrays with the policy name at
	 * index 1. m_treeViewer stays null here, and run() later falls back to the policy list tree.
	 */
	public PolicyRenamingAction(Shell parentShell, TableViewer tableViewer, String type, CTabItem tab) {
		super("policyCopyRenaming");
		this.setText("Copy And Rename Policies");
		this.setId("Policy_CopyRenaming");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		m_parentShell = parentShell;
		m_type = type;
		m_tab = tab;
		
		if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
			setEnabled(false);
		} else {
			StructuredSelection sel = (StructuredSelection)tableViewer.getSelection();
			if(sel.size() > 0) {
				Map<String, GroupTreeObjectLast> policyGTOLs = getAllPolicyGTOLs();
				for(@SuppressWarnings("rawtypes")
				Iterator it = sel.iterator(); it.hasNext(); ) {
					Object selected = it.next();
					if(selected instanceof String[]) {
						String[] item = (String[])selected;
			            String polName = item[1];
			            // Names missing from the policy tree, including unsubmitted policies that
			            // getAllPolicyGTOLs() leaves out, are skipped without affecting the
			            // enabled state.
			            GroupTreeObjectLast gtol = policyGTOLs.get(polName);
			            if(gtol != null) {
			            	boolean permitted = PolicyManager.getInstance().isPermittedPolicyModify(gtol);
			            	this.setEnabled(permitted);
			            	if(!permitted) {
			            		return;
			            	}
			            	m_hashMap.put(polName, gtol);
			            }
					}
				}
			}
			if(m_hashMap.size() == 0) {
				this.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds the action for one policy shown in an overview tab; a null name or type disables it.
	 */
	public PolicyRenamingAction(Shell parentShell, String polName, String type, PolicyOverviewTab tab) {
		super("policyCopyRenaming");
		this.setText("Copy And Rename Policies");
		this.setId("Policy_CopyRenaming");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		m_parentShell = parentShell;
		m_type = type;
		m_tab = tab;
		
		if(Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER || polName == null || type == null) {
			setEnabled(false);
		} else {
			Map<String, GroupTreeObjectLast> policyGTOLs = getAllPolicyGTOLs();
            GroupTreeObjectLast gtol = policyGTOLs.get(polName);
            if(gtol != null) {
            	boolean permitted = PolicyManager.getInstance().isPermittedPolicyModify(gtol);
            	this.setEnabled(permitted);
            	if(!permitted) {
            		return;
            	}
				m_hashMap.put(polName, gtol);
            }
			if(m_hashMap.size() == 0) {
				this.setEnabled(false);
			}
		}
	}
	
	@Override
	public void run() {
		// checkUnsavedPolicies returns false when the user cancels the save prompt or a save runs
		// into a version conflict, and then nothing is renamed.
		if( checkUnsavedPolicies(m_parentShell, m_hashMap) ) {
			m_pvd = new PolicyRenamingDialog(m_parentShell, m_hashMap, this.m_type);
			m_pvd.setBlockOnOpen(true);
			m_pvd.open();
			if(m_pvd.getReturnCode() == PolicyRenamingDialog.OK) {
				if(m_treeViewer == null) { // call from PolicyOverview tab
					m_treeViewer = PolicyListView.getInstance().getTreeViewer();
				}
				// Server work and the policy refetch need a tree viewer, because error dialogs in
				// processOnServer take their shell from it.
				if(m_treeViewer != null) {
					m_hashMap = m_pvd.getElements();
					try{
						// isCopying() is evaluated first and sets m_target, which the copy branch
						// of processOnServer reads; isRenameOnly() calls it again. If neither mode
						// applies, every policy is just re-uploaded under its own name.
						processOnServer(isCopying(), isRenameOnly());
					} catch(Throwable e) {
						// Any failure is only logged; the policy list is still refetched next, so
						// the UI shows whatever the server finished.
						RTLogger.print(5, "Error renaming policy: ", e);
					}
					Repository.getInstance().fetchPolicies(true);
				}
				if(this.m_tab != null && this.m_tab instanceof PolicyOverviewTab) {
					((PolicyOverviewTab)m_tab).reloadTable();
				} else if(this.m_tab != null && this.m_tab instanceof PolicySearchTab) {
					((PolicySearchTab)this.m_tab).reRunSearch();
				}
			}
		}
	}
	
	/**
	 * Maps each submitted policy leaf in the whole policy tree by name; if two leaves share a
	 * name, the later one in getAllElements() wins.
	 */
	private HashMap<String, GroupTreeObjectLast> getAllPolicyGTOLs() {
		HashMap<String, GroupTreeObjectLast> policies = new HashMap<String, GroupTreeObjectLast>();
		GroupTreeObjectLast gtol = null;
		List<GroupTreeObject> list = PolicyManager.getInstance().getPolicyTree().getAllElements();
		for(int i=0; i<list.size(); i++) {
			Object o = list.get(i);
			if( ! (o instanceof GroupTreeObjectUnsubmitted) ) {
				if(o instanceof GroupTreeObjectLast) {
					gtol = (GroupTreeObjectLast)o;
					policies.put(gtol.getName(), gtol);
				}
			}
		}
		return policies;
	}
	
	@SuppressWarnings("cast")
	public static boolean checkUnsavedPolicies(Shell parentShell, HashMap<String, GroupTreeObjectLast> hashMap) {
		boolean ok = true;
		CTabItem cTab = null;
		Boolean isDirty = false;
		List<CTabItem> tabList_dirty = new ArrayList<CTabItem>();
		List<CTabItem> tabList_NotDirty = new ArrayList<CTabItem>();
		List<CTabItem>     tabList = null;
		for(Iterator<String> iter=hashMap.keySet().iterator(); iter.hasNext(); ) {
			String name = iter.next();
			cTab = PolicyView.getTab(name);
			if(cTab != null) {
				isDirty = (Boolean)cTab.getData(MonitorPolicyTab.DIRTY_STATUS);
					if( PolicyView.isTabOpen(name)) {
						if(isDirty) {
							tabList_dirty.add(cTab);
						} else {
							tabList_NotDirty.add(cTab);
						}
					}
			}
		}
		tabList = tabList_dirty;
		boolean hasVersionConflicts = false;
		if(tabList.size() > 0) {
			SaveDialog dialog = new SaveDialog(parentShell);
			dialog.init(PolicyView.getInstance().getFolder(), null, tabList, SaveDialog.POLICY_RENAMING);
			dialog.setBlockOnOpen(true);
			dialog.open();
			int returnCode = dialog.getReturnCode();
			// Return code 0: the tabs chosen for saving are saved, and any version conflict vetoes
			// the rename; the tabs not chosen are reloaded from the server so their edits are
			// dropped.
			if(returnCode == 0) { // OK pressed
				tabList = dialog.m_tabs_doSave;
				hasVersionConflicts = processPolicyTabs(hashMap, tabList, true);
				if(hasVersionConflicts) {
					ok = false;
				}
				tabList = dialog.m_tabs_doNotSave;
				processPolicyTabs(hashMap, tabList, false);
			} else if(returnCode == SaveDialog.JUST_CLOSE_ID) {
				ArrayList<CTabItem> tabs_doNotSave = dialog.m_tabs_doNotSave;
				for(int index=0; index<tabs_doNotSave.size(); index++) {
					cTab = tabs_doNotSave.get(index);
					if(cTab instanceof MonitorPolicyTab) {
						((MonitorPolicyTab)cTab).setDirty(false);
					} else if(cTab instanceof FilterPolicyTab) {
						((FilterPolicyTab)cTab).setDirty(false);
					}
					cTab.dispose();
				}
				ArrayList<CTabItem> tabs_unchanged = dialog.m_unchangedTabs;
				for(int index=0; index<tabs_unchanged.size(); index++) {
					cTab = tabs_unchanged.get(index);
					if( ! (cTab instanceof PolicyOverviewTab)) {
						cTab.dispose();
					}
				 }
			} else if(returnCode == 1) {
				ok = false;
			}
		} else {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Saves the given tabs when doSave is true and returns whether any save left a version
	 * conflict; otherwise reloads dirty tabs from the server to drop their changes.
	 */
	public static boolean processPolicyTabs(HashMap<String, GroupTreeObjectLast> hashMap, List<CTabItem> tabs, boolean doSave) {
		boolean hasVersionConflicts = false;
		CTabItem cTab = null;
		String tabName = null;
		String newName = null;
		GroupTreeObjectLast gtol = null;
		for(Iterator<CTabItem> iter=tabs.iterator(); iter.hasNext(); ) {
			cTab = iter.next();
			tabName = cTab.getText();
			newName = tabName;
			// A dirty title carries a two-character marker, so "* Alpha" becomes the map key
			// "Alpha"; a name not in the map yields a null gtol.
			if(tabName.startsWith("*")) {
				newName = tabName.substring(2);
			}
			gtol = hashMap.get(newName); // gtol is the policy to be renamed
			if(doSave) {
				if( cTab instanceof FilterPolicyTab) {
					FilterPolicyTab fpt = (FilterPolicyTab)cTab;
					fpt.save(false);
					// A save may dispose the tab, and then its conflict flag is not read.
					if( ! fpt.isDisposed()) {
						boolean b = (Boolean)fpt.getData(FilterPolicyTab.HAS_VERSION_CONFLICT);
						if(b) {
							hasVersionConflicts = true;
						}
					}
				} else if( cTab instanceof MonitorPolicyTab) {
					MonitorPolicyTab mpt = (MonitorPolicyTab)cTab;
					mpt.save(false);
					if( ! mpt.isDisposed()) {
						boolean b = (Boolean)mpt.getData(MonitorPolicyTab.HAS_VERSION_CONFLICT);
						if(b) {
							hasVersionConflicts = true;
						}
					}
				}
			} else { // just reload from server ie. changes not saved
				// Unsubmitted policies exist only locally, so there is no server copy to reload; a
				// null gtol is not unsubmitted and is reloaded.
				if(gtol instanceof GroupTreeObjectUnsubmitted) {
					// unsubmitted policies have nothing to reload
				} else {
					if(cTab instanceof FilterPolicyTab) {
						FilterPolicyTab fpt = (FilterPolicyTab)cTab;
						if(fpt.isDirty()) {
							fpt.setDirty(false);
							// Reopening under the same title loads the server version again,
							// keeping the stored tree path and the selected condition tab.
							PolicyView.reOpenTab(fpt.getText(), fpt.getText(), BMUI.type_msg, (String)fpt.getData(FilterPolicyTab.TREE_PATH), fpt.m_selectedCondTab);
						}
					} else if(cTab instanceof MonitorPolicyTab) {
						MonitorPolicyTab mpt = (MonitorPolicyTab)cTab;
						if(mpt.isDirty()) {
							mpt.setDirty(false);
							PolicyView.reOpenTab(mpt.getText(), mpt.getText(), BMUI.type_mon, (String)mpt.getData(MonitorPolicyTab.TREE_PATH), mpt.m_selectedCondTab);
						}
					}
				}
			}
		}
		return hasVersionConflicts;
	}

	/**
	 * Works through the policies one by one under a progress dialog sized to the map, then, for a
	 * pure rename, runs three finishing steps.
	 */
	private void processOnServer(boolean copyPolicy, boolean renameOnly) {
		
		PolicyManager pm = PolicyManager.getInstance();
		
		// Only renames whose new policy the server accepted are collected, so a failed create
		// never deletes the old policy.
		List<ScDeletePolicy.RenamePolicyRequest> successCreated = new LinkedList<ScDeletePolicy.RenamePolicyRequest>();
		// Keys are the assignment-tree links to an old policy; values are the new path, parent
		// path plus "/" plus new name.
		Map<List<GroupTreeObjectLast>, String> linkList = new HashMap<List<GroupTreeObjectLast>, String>();
		
		String nameNew;
		ProgressDialog pd = new ProgressDialog("Renaming Policies", "", 0, m_hashMap.size());
		pd.setBlockOnOpen(false);
		pd.open();
		try {
			int count = 0;
			GroupTreeObject assignmentRoot = null; 
			List<GroupTreeObjectLast> gtols = null;
			Set<String> keys = m_hashMap.keySet();
			for(Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
				nameNew = iter.next();
				GroupTreeObjectLast gtol = m_hashMap.get(nameNew);
				assignmentRoot = null;
				count++;
				String treePath = gtol.getParentPath();
				String nameOld = gtol.getName();
				String type = gtol.getTreeObject().getType();
				pd.setProgress("Fetching \""+nameOld+"\"", count);
		        File fileP = Repository.getInstance().fetchFile(nameOld, type); // get policy
		        // A failed fetch shows an error and skips this policy; it gets no new upload, no
		        // link change and no tab reopen.
		        if(fileP == null) {
		            new ShowMessageBox("Sync error", "Failed getting policy from the server: "+nameOld, 1);
		        } else {
			        pd.setProgress("Renaming \""+nameOld+"\"", count);
			        gtols = new ArrayList<GroupTreeObjectLast>(0);
			        if(renameOnly) {
			        	assignmentRoot = PolicyManager.getInstance().getAsnTree();
			        	// Links are looked up by the old policy path before anything changes, for
			        	// example "/G/Alpha" when renaming Alpha to Alpha2 in G.
			        	gtols = assignmentRoot.findLinksByName(gtol.getPath());
			        	linkList.put(gtols, treePath+"/"+nameNew);
			        }
			        if(type.equals(BMUI.type_msg)) {
			        	MsgPolicy mp = null;
			        	if(copyPolicy) {
			        		MsgPolicy pol = pm.getMessagePolicy(fileP);
				        	// The copy keeps the source name for now, and its tree path switches
				        	// to the target group, so a copy whose name was not changed lands in
				        	// the target under the same name.
				        	mp = MsgPolicy.getCopy(pol);
				        	mp.setName(pol.getName());
				        	treePath = this.m_target.getPath();
			        	} else {
			        		mp = pm.getMessagePolicy(fileP);
			        	}
			        	if( ! nameNew.equals(gtol.getName())) {
			        		mp.setName(nameNew);
			        		if(copyPolicy) {
			        			// A copy under a new name starts over at version "1.0"; a plain
			        			// rename keeps its version.
			        			mp.setVersion("1.0");
			        		}
			        	}
			        	// The policy is written to the user policies directory as name plus the
			        	// message extension, and ScUpdatePolicy uploads that file to the server;
			        	// run() waits for it here, since isSuccess() is read right after.
			        	String filePath = Repository.getUserPoliciesDirectory()+mp.getName()+BMUI.file_extension_msg;
			        	PolicyFactory pf = new PolicyFactory();
			            pf.storePolicy(Repository.getUserPoliciesDirectory(), mp);
			            ScUpdatePolicy sc = new ScUpdatePolicy(Repository.getInstance(), mp.getName(), type, filePath, treePath);
			            sc.run();
			            if(renameOnly) {
			            	if(sc.isSuccess()) {
			            		ScDeletePolicy.RenamePolicyRequest dpr = new ScDeletePolicy.RenamePolicyRequest(nameOld, BMUI.type_msg, nameNew);
			            		successCreated.add(dpr);
			            		RTLogger.print(5, "Created OK: "+nameNew);
			            	} else {
			            		// A failed create drops this policy's links, so its assignments
			            		// keep pointing at the old name.
			            		linkList.remove(gtols);
			            		RTLogger.print(5, "Create FAILED: "+nameNew);
			            	}
			            }
			        } else if(type.equals(BMUI.type_mon)) {
			        	Policy p = null;
			        	if(copyPolicy) {
			        		Policy pol = pm.getMonitorPolicy(fileP);
			        		p = Policy.getCopy(pol);
			        		p.setName(pol.getName());
			        		treePath = this.m_target.getPath();
			        	} else {
			                p = pm.getMonitorPolicy(fileP);
			        	}
			        	if( ! nameNew.equals(gtol.getName())) {
			        		p.setName(nameNew);
			        		if(copyPolicy) {
			        			p.setVersion("1.0");
			        		}
			        	}
			        	String filePath = Repository.getUserPoliciesDirectory()+p.getName()+BMUI.file_extension_mon;
			            PolicyFactory pf = new PolicyFactory();
			            pf.storePolicy(Repository.getUserPoliciesDirectory(), p);
			            ScUpdatePolicy sc = new ScUpdatePolicy(Repository.getInstance(), p.getName(), type, filePath, treePath);
			            sc.run();
			            // Unlike message policies, a failed create of a monitor policy is also
			            // shown to the user in an error dialog.
			            if(sc.isSuccess()) {
			            	RTLogger.print(5, "Created OK: "+nameNew);
			            	if(renameOnly) {
			            		ScDeletePolicy.RenamePolicyRequest dpr = new ScDeletePolicy.RenamePolicyRequest(nameOld, BMUI.type_mon, nameNew);
			            		successCreated.add(dpr);
			            	}
			            } else {
			            	RTLogger.print(5, "Create FAILED: "+nameNew);
			            	linkList.remove(gtols);
				        	StringBuilder sb = new StringBuilder();
				        	sb.append( "Server failed to create new policy: ").append(nameNew).append("\nError: ").append(sc.getResultObject());
			            	MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error creating policy", sb.toString());
			            }
			        }
		        }
		        // Runs only when the fetch succeeded, so an open tab is then retitled to the new
		        // name.
		        if(fileP != null) {
		        	PolicyView.reOpenTab(nameOld, nameNew, type, treePath, null);
		        }
			}
			// The progress dialog restarts with a maximum of 3 for deleting, relinking and
			// finishing.
			if(renameOnly) {
				count = 1;
		        pd.setMaximum(3);
				pd.setProgress("Deleting old policies ...", count);
				// The delete runs as a background job, and failures are shown later through a
				// UIJob because postProcess may run off the UI thread.
				ScDeletePolicy scn = new ScDeletePolicy(Repository.getInstance(), 
										successCreated.toArray(new ScDeletePolicy.DeletePolicyRequest[0]));
		        scn.addCmdPostProcess(new ICmdPostProcess() {
		        	@Override
		        	public void postProcess(ServerClient sc) {
		        		if(! sc.isSuccess()) {
		        			UIJob j = new UIJob(null) {
		        				@Override
		        				public IStatus runInUIThread(IProgressMonitor monitor) {
		        					StringBuilder sb = new StringBuilder();
		        					sb.append("Error: ").append(sc.getResultObject());
		        					MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error deleting policy", sb.toString());
		        					return Status.OK_STATUS;
		        				}
		        			};
		        			UIJobManager.getInstance().schedule(j);
		        		}
		        	}
		        });
		        Repository.getJobManager().schedule(scn);
		        // Redeployment is offered right after the delete is scheduled, without waiting for
		        // it to finish.
		        triggerDeployment(successCreated);
				count++;
				pd.setProgress("Updating links ...", count);
				List<ScAsnTreeUpdate.AsnUpdateActionAddLink> updateList = new ArrayList<ScAsnTreeUpdate.AsnUpdateActionAddLink>(linkList.size());
				for(Iterator<List<GroupTreeObjectLast>> it = linkList.keySet().iterator(); it.hasNext(); ) {
					gtols = it.next();
					String treePathSlashName = linkList.get(gtols);
					for(Iterator<GroupTreeObjectLast> it2 = gtols.iterator(); it2.hasNext(); ) {
						GroupTreeObjectLast link = it2.next();
						// The new name is the last path segment, for example "/G/Alpha2" gives
						// "Alpha2"; each link is renamed and pointed at the new path, and one
						// add-link action per link recreates it under the link's own parent.
						String nameNew2 = treePathSlashName.substring(treePathSlashName.lastIndexOf('/')+1);
				    	link.setName(nameNew2);
				    	link.setLinkedPath(treePathSlashName);
						ScAsnTreeUpdate.AsnUpdateActionAddLink addLinkAction = new ScAsnTreeUpdate.AsnUpdateActionAddLink(treePathSlashName, link.getParentPath(), link.getType());
						updateList.add(addLinkAction);
					}
				}
		        count++;
			    pd.setProgress("Finishing ...", count);
			    ScAsnTreeUpdate scnu = new ScAsnTreeUpdate(Repository.getInstance(), 
														   updateList.toArray(new ScAsnTreeUpdate.AsnUpdateActionAddLink[0]));
			    // The assignment update runs synchronously, and assignments are refetched
			    // afterwards even if it failed.
			    scnu.run();
			    if(! scnu.isSuccess()) {
		        	MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error updating server", scnu.getResultObject());
		        }
			    Repository.getInstance().fetchAssignments(true);
			}
		} finally {
			// Closing the progress dialog must never hide an earlier exception, so any error from
			// close is ignored.
			try{pd.close();}catch(Throwable e){}
		}
	}

	/**
	 * With an empty list nothing happens; otherwise the old and new name of each renamed policy go
	 * into the deployment filter.
	 */
	public void triggerDeployment(List<ScDeletePolicy.RenamePolicyRequest> policiesToUndeploy) {
		if( policiesToUndeploy.size() > 0 ) {
			List<String> affectedPolicies = new LinkedList<String>();
			for(Iterator<ScDeletePolicy.RenamePolicyRequest> it = policiesToUndeploy.iterator(); it.hasNext(); ) {
				ScDeletePolicy.RenamePolicyRequest dpr = it.next();
				String oldName = dpr.m_name;
				String type = dpr.m_type;
				String newName = dpr.m_newName;
				// entries are "<name>\u25BA<type>" for both old and new names
				StringBuilder sb = new StringBuilder();
				sb.append( oldName ).append('\u25BA').append( type );
				affectedPolicies.add( sb.toString() );
				StringBuilder sb1 = new StringBuilder();
				sb1.append( newName ).append('\u25BA').append( type );
				affectedPolicies.add( sb1.toString() );
			}
			TriggerDeploymentDialog upd =
				new TriggerDeploymentDialog(Display.getCurrent().getActiveShell(), "  Deploy Renamed Policies");
			upd.setBlockOnOpen(true);
			upd.open();
			// Return code 0 schedules a deployment restricted to those policies; any other answer
			// brings up the assignments summary view instead.
			if(upd.getReturnCode() == 0) { // ie. yes
				ScDeploymentTriggerFiltered sc = new ScDeploymentTriggerFiltered(
																Repository.getInstance(), 
																affectedPolicies.toArray(new String[0]));
				if(RTLogger.getCurrentLevel() >= 5) {
					RTLogger.print(5, "trigger deployments for "+affectedPolicies.size()+" policies");
				}
				Repository.getJobManager().schedule(sc);
			} else {
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(AssignmentsSummaryView.getInstance());
			}
		}
	}
	
	/**
	 * Copy mode means the dialog picked a target group; as a side effect that group is stored in
	 * m_target for processOnServer.
	 */
	public boolean isCopying() {
		boolean b = false;
		if(this.m_pvd.m_target != null) {
			m_target = m_pvd.m_target;
			b = true;
		}
		return b;
	}
	
	/**
	 * A rename is requested when any of the prefix, suffix, find or replace fields is non-empty.
	 */
	public boolean isRenaming() {
		boolean b = false;
		if(this.m_pvd.m_prefix.length() > 0 || this.m_pvd.m_suffix.length() > 0) {
			b = true;
		} else if(this.m_pvd.m_find.length() > 0 || this.m_pvd.m_replace.length() > 0) {
			b = true;
		}	
		return b;
	}
	
	/**
	 * True only for renaming in place; a rename into a target group counts as copying, so the old
	 * policies are kept.
	 */
	public boolean isRenameOnly() {
		return (isRenaming() && !isCopying());
	}
}
