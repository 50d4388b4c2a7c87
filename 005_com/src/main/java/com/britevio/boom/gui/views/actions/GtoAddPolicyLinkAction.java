/*
 * Links selected policies and policy folders under an assignment folder, then offers to deploy
 * them to the agents tied to that assignment. run opens a blocking policy picker and passes the
 * selection to addPolicyLinks, which sends one add-link command per entry over a shared batch
 * socket. On success a single policy becomes one link node, and a folder is copied through
 * proccessObject, which gives monitor and message leaves their link icons as getIconType does.
 * Every leaf the copy reports is queued, and triggerDeployment asks for confirmation and schedules
 * the deploy job.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.PolicyTreeDialog;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.STreeViewer;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.ctrl.sc.in.ScDeploy;
import com.britevio.ctrl.sc.in.ScDeploy.NameType;
import com.britevio.log.RTLogger;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class GtoAddPolicyLinkAction extends Action {
	
	private STreeViewer treeViewer = null;
	private GroupTreeObject folder = null;
	
	public GtoAddPolicyLinkAction(final STreeViewer treeViewer, GroupTreeObject folder) {
		super();
		setText("Link Policy");
		setId("LinkPolicy");
		this.treeViewer = treeViewer;
		this.folder = folder;
		// Null arguments disable the action before the permission check, so that check only ever
		// receives a non-null folder.
		if (treeViewer == null || folder == null) {
			setEnabled(false);
			return;
		}
		if (!PolicyManager.getInstance().isPermittedPGAModify(folder)) // no modify permission on the assignment
			setEnabled(false);
	}
	
	@Override
	public void run() {
		PolicyTreeDialog dialog = new PolicyTreeDialog(Display.getCurrent().getActiveShell(),"Select Policies");
		dialog.setBlockOnOpen(true);
		// A RuntimeException while the picker is open ends the action silently, before anything is
		// linked.
		try {
			dialog.open();
		} catch (RuntimeException e) {
			return;
		}
		// check for results
		List<Object> elements = dialog.getSelectedPolicies();
		if (elements == null || elements.size() == 0)
			return;
		List<NameType> policiesToDeploy = addPolicyLinks(elements);
		triggerDeployment(policiesToDeploy);
	}
	
	/**
	 * Returns name/type pairs for each policy now linked under folder, including the leaves of
	 * linked folders. The batch socket and progress dialog are closed in the finally block, with
	 * failures ignored so that neither close can hide the other.
	 */
	private List<NameType> addPolicyLinks(List<Object> elements) {
		RTLogger.print(5, "Link policies to AsnTree: " + elements.size() + " elements");
		List<NameType> toDeploy = new LinkedList<>();

		String title = "  Add Links";
		ProgressDialog pd = new ProgressDialog(title, "", 0, elements.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int progressNumber = 0;

		// open socket
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		try {
			scBatch.openSocket();
			UpdateServer usrv = new UpdateServer(); // update server object
			boolean isSuccess = false;
			for (Iterator<Object> i = elements.iterator(); i.hasNext(); ) {
				Object o = i.next();
				GroupTreeObject gto = null;
				ITreeObject to = null;
				String sourcePath = null;
				// GroupTreeObjectLast is assignable to GroupTreeObject, so it must be tested first
				// or single policies would take the folder branch.
				if (o instanceof GroupTreeObjectLast) {// single policy
					GroupTreeObjectLast gtol = (GroupTreeObjectLast) o;
					to = gtol.getTreeObject();
					sourcePath = gtol.getPath(); // Asn path
					// Unlike the folder branch, progress advances before the server call, so a
					// failed policy still moves the bar.
					pd.setProgress("Add Policy Link '" + gtol.getName() + "'", ++progressNumber); // update Progress dialog
					isSuccess = usrv.syncAsnWithServer(scBatch, sourcePath,folder.getPath(), CMDS.ACTION_ADDLINK, gtol.getType());
					if (isSuccess) {
						// The node keeps the policy's own path as its source and takes its icon
						// from the policy type. An exception here is not caught locally; it leaves
						// through the finally block and skips the refresh.
						folder.addElement(new GroupTreeObjectLast(to, sourcePath, getIconType(gtol)));
						NameType nt = new NameType(gtol.getName(), gtol.getType());
						toDeploy.add(nt);
					}
				} else if (o instanceof GroupTreeObject) {	// folder
					gto = (GroupTreeObject) o;
					to = gto.getTreeObject();
					sourcePath = gto.getPath(); // asn path
					isSuccess = usrv.syncAsnWithServer(scBatch, sourcePath, folder.getPath(), CMDS.ACTION_ADDLINK, gto.getType());
					if(isSuccess) {
						pd.setProgress("Add Folder " + gto.getName(), ++progressNumber); // update Progress dialog
						// proccessObject returns a fresh copy of gto's subtree, and that copy
						// replaces this object.
						GroupTreeObject newFolder = new GroupTreeObject(new TreeObject(gto.getName(), gto.getTreeObject().getType(), null));// new Folder
						newFolder = proccessObject(newFolder, gto); // create the new folder
						try {
							folder.addElement(newFolder);
							// The leaves that getAllGTOLs reports for the copy are each queued for
							// deployment under their own name and type.
							List<GroupTreeObjectLast> policies = newFolder.getAllGTOLs();
							for (GroupTreeObjectLast gtol : policies) {
								NameType nt = new NameType(gtol.getName(), gtol.getType());
								toDeploy.add(nt);
							}
						} catch (Exception e) {
							RTLogger.print(5, "Link Policies to AsnTree: " + e.getMessage());
						}
					}
				}
				// Shows the UpdateServer's last result text when the last sync reported failure.
				if (!isSuccess) { // error
					MessageDialog.openError(treeViewer.getControl().getShell(), "Error updating server", usrv.m_resultString);
				}
			}
		} finally {
			try {scBatch.close();} catch (Throwable t) {}
			try {pd.close();} catch (Throwable t) {}
		}
		// Refresh and expansion are reached only when the loop completes without an exception.
		treeViewer.refresh();
		treeViewer.setExpandedState(folder, true);
		return toDeploy;
	}

	/**
	 * Same flow as package linking: this runs only with a non-empty list under an assignment that
	 * has related agents, and a dialog result of 0 schedules ScDeploy for all of them.
	 */
	private void triggerDeployment(List<NameType> toDeploy)	{
		if(toDeploy.size()>0)	{
			// find related group ID
			GroupTreeObject pga = folder.findFirstParent(BMUI.type_assignment_pol);
			if (BMUI.type_assignment_pol.equals(pga.getType()))	{
				Map<AgentCard, String> related = Repository.getInstance().getAllAssignments().getAgentID2AssignmentGroupID(pga.getName());
				if(related!=null && related.size()>0)	{
					// One policy and one agent give "Trigger Deployment" and "Total: 1 Agent"; two
					// policies and three agents give the plural forms and "Total: 3 Agents".
					final String title1 = toDeploy.size() > 1 ? "Trigger Deployments" : "Trigger Deployment";
					final String header = toDeploy.size() > 1 ? "Trigger Deployments now?\n\nRelated Agents:" : "Trigger Deployment now?\n\nRelated Agent:";
					final String footer = related.size() > 1 ? "Total: "+related.size()+" Agents" : "Total: "+related.size()+" Agent";
					ShowMessageDialog smd = new ShowMessageDialog(this.treeViewer.getControl().getShell(), title1, header, footer,
							true, "OK", new ArrayList<AgentCard>(related.keySet()), "No related Agents found");
					smd.setBlockOnOpen(true);
					int res = smd.open();
					if(res == 0)	{
						StringBuilder agentIDs = new StringBuilder();
						// Joins agent IDs with commas and adds none after the last one, e.g.
						// "A1,A2".
						for(Iterator<AgentCard> i = related.keySet().iterator(); i.hasNext();) {
							agentIDs.append(i.next().getAgentID());
							if(i.hasNext()) { agentIDs.append(',');}
						}
						ScDeploy sd = new ScDeploy(Repository.getInstance(), agentIDs.toString(), toDeploy.toArray(new NameType[0]));
						JobManager.getInstance().schedule(sd);
					}
					else	{ // show assignments
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(AssignmentsSummaryView.getInstance());
					}
				}
			}
		}
	}
	
	/*
	 * Copies a folder subtree, giving the contained policies link icons
	 */
	private GroupTreeObject proccessObject(GroupTreeObject newFolder, Object obj) {
		// Folder input is copied recursively into a new folder of the same name and type, which is
		// returned while newFolder is ignored. A single policy is added to newFolder with no icon,
		// and newFolder is returned. Any other input returns null.
		GroupTreeObject gtoNew =null;
		if(obj instanceof GroupTreeObject && !(obj instanceof GroupTreeObjectLast)) {
			GroupTreeObject gto = (GroupTreeObject) obj;
			gtoNew= new GroupTreeObject(new TreeObject(gto.getName(), gto.getTreeObject().getType(), null));// new Folder
			List<GroupTreeObject> list = gto.getElements();
			// Children are copied in their original order; subfolders recurse, and leaves keep
			// their tree object.
			for (Iterator<GroupTreeObject> i = list.iterator(); i.hasNext();) { //GroupTreeObject & GtoLast
				Object o = i.next();
				if(o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast)) { 
					GroupTreeObject folder = proccessObject(gtoNew, o);
					gtoNew.addElement(folder);
				}
				else { if (o instanceof GroupTreeObjectLast) {
					GroupTreeObjectLast gtol =(GroupTreeObjectLast) o;
					String iconType = null;
					if (gtol.getTreeObject().getType().equals(BMUI.type_mon))
						iconType = "IMAGE_MON_LNK";
					else if (gtol.getTreeObject().getType().equals(BMUI.type_msg))
						iconType = "IMAGE_MSG_LNK";
					// Copied leaves use their linked path, whereas a directly selected policy is
					// linked under its own path; a type other than monitor or message gets a null
					// icon.
					gtoNew.addElement(new GroupTreeObjectLast(gtol.getTreeObject(), gtol.getLinkedPath(), iconType));
     			}
				}
				
			}
			return gtoNew;
		}
		else if (obj instanceof GroupTreeObjectLast){
			GroupTreeObjectLast gtol =(GroupTreeObjectLast) obj;
			newFolder.addElement(new GroupTreeObjectLast(gtol.getTreeObject(), gtol.getLinkedPath(), null));
			return newFolder;
		}
		return gtoNew;
	}
	
	/**
	 * Maps a policy type to its link icon: monitor and message types get their link images and any
	 * other type gets null. proccessObject repeats this mapping inline, so the two must change
	 * together.
	 */
	private String getIconType(GroupTreeObject gtol) {
		String iconType = null;
		if (gtol.getTreeObject().getType().equals(BMUI.type_mon))
			iconType = "IMAGE_MON_LNK";
		else if (gtol.getTreeObject().getType().equals(BMUI.type_msg))
			iconType = "IMAGE_MSG_LNK";
		return iconType;
	}

}
