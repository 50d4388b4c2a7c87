/*
 * Adds package links under an assignment folder in the tree, then offers to deploy those packages
 * to the agents tied to that assignment. run opens a blocking package picker and hands the
 * selection to addPackageLinks. addPackageLinks sends each link to the server over one batch
 * socket, mirrors the accepted ones in the local folder, and passes the collected names to
 * triggerDeployment. The treeViewer and folder fields set in the constructor are used by all three
 * steps; when either is null the action is disabled.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.BinaryTreeDialog;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class GtoAddBinaryLinkAction extends Action {
	
	private STreeViewer treeViewer = null;
	private GroupTreeObject folder = null;
	
	public GtoAddBinaryLinkAction(final STreeViewer treeViewer, GroupTreeObject folder) {
		super();
		setText("Link Package");
		setId("LinkPackage");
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
		BinaryTreeDialog dialog = new BinaryTreeDialog(Display.getCurrent().getActiveShell(), "Select Packages");
		dialog.setBlockOnOpen(true);
		// A RuntimeException while the picker is open ends the action silently, before anything
		// has been linked.
		try {
			dialog.open();
		} catch (RuntimeException e) {
			return;
		}
		// check for results
		List<Object> elements = dialog.getSelectedPackages();
		// An empty or null selection returns before any progress dialog or socket is opened.
		if (elements == null || elements.size() == 0)
			return;
		List<NameType> packagesToDeploy = addPackageLinks(elements);
		triggerDeployment(packagesToDeploy);
	}
	
	/**
	 * Returns name/type pairs for packages whose link the server accepted and that were added to
	 * folder. Commands go out in selection order over one batch socket, which the finally block
	 * closes along with the progress dialog. Close failures are swallowed so that one cannot hide
	 * the other or an exception from the loop.
	 */
	private List<NameType> addPackageLinks(List<Object> elements) {
		RTLogger.print(5, "Link packages to AsnTree: " + elements.size() + " elements");
		List<NameType> toDeploy = new LinkedList<>();

		String title = "  Add Links";
		// The range runs from 0 to the selection size, but the counter advances only on a
		// successful link, so with failures or skipped entries the bar stops short, e.g. at 2 of
		// 3.
		ProgressDialog pd = new ProgressDialog(title, "", 0, elements.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int progressNumber = 0;

		// open socket
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		try {
			scBatch.openSocket();
			UpdateServer usrv = new UpdateServer(); // update server object
			// Kept across iterations; the error check below only considers elements that were
			// sent to the server.
			boolean isSuccess = false;
			for (Iterator<Object> i = elements.iterator(); i.hasNext(); ) {
				Object o = i.next();
				GroupTreeObject gto = null;
				ITreeObject to = null;
				String sourcePath = null;
				// Only folder-type entries are linked; GroupTreeObjectLast entries and any other
				// objects are skipped with no server call, progress step or error.
				if (!(o instanceof GroupTreeObjectLast) && o instanceof GroupTreeObject) { // link package
					gto = (GroupTreeObject) o;
					to = gto.getTreeObject();
					sourcePath = gto.getPath(); // asn path
					// The server link comes first; the local tree changes only if it succeeds.
					isSuccess = usrv.syncAsnWithServer(scBatch,sourcePath, folder.getPath(), CMDS.ACTION_ADDLINK, gto.getType());
					if(isSuccess) {
						pd.setProgress("Add Binary Link  '" + gto.getName() + "'", ++progressNumber); // update Progress dialog
						try {
							folder.addElement(new GroupTreeObjectLast(to, sourcePath, "IMAGE_PKG_LNK"));
							NameType nt = new NameType(gto.getName(),gto.getType());
							toDeploy.add(nt); // add to list of packages to be deployed
						} catch (Exception e) {
							RTLogger.print(5, "Link Package to AsnTree: "+e.getMessage());
						}
					}
				}
				// gto is set only for entries that were sent, so skipped entries never raise this
				// dialog; the text is the UpdateServer's last result.
				if (gto != null && !isSuccess) { // error
					MessageDialog.openError(treeViewer.getControl().getShell(), "Error updating server", usrv.m_resultString);
				}
			}
		} finally {
			try {scBatch.close();} catch (Throwable t) {}
			try {pd.close();} catch (Throwable t) {}
		}
		// Refresh and expansion run only when the loop finishes normally; an exception from
		// openSocket or the loop propagates once the finally block has run.
		treeViewer.refresh();
		treeViewer.setExpandedState(folder, true);
		return toDeploy;
	}

	/**
	 * Offers deployment only when at least one link was added and folder lies under an assignment
	 * with related agents; otherwise it returns silently.
	 */
	private void triggerDeployment(List<NameType> toDeploy)	{
		if(toDeploy.size()>0)	{
			// find related group ID
			GroupTreeObject pga = folder.findFirstParent(BMUI.type_assignment_pol);
			// The type check restricts the agent lookup to nodes that really are assignments.
			if (BMUI.type_assignment_pol.equals(pga.getType()))	{
				Map<AgentCard, String> related = Repository.getInstance().getAllAssignments().getAgentID2AssignmentGroupID(pga.getName());
				if(related!=null && related.size()>0)	{
					// The wording follows the counts: one package and one agent give "Trigger
					// Deployment" and "Total: 1 Agent", while three packages and two agents give
					// "Trigger Deployments" and "Total: 2 Agents".
					final String title1 = toDeploy.size() > 1 ? "Trigger Deployments" : "Trigger Deployment";
					final String header = toDeploy.size() > 1 ? "Trigger Deployments now?\n\nRelated Agents:" : "Trigger Deployment now?\n\nRelated Agent:";
					final String footer = related.size() > 1 ? "Total: "+related.size()+" Agents" : "Total: "+related.size()+" Agent";
					ShowMessageDialog smd = new ShowMessageDialog(this.treeViewer.getControl().getShell(), title1, header, footer,
							true, "OK", new ArrayList<AgentCard>(related.keySet()), "No related Agents found");
					smd.setBlockOnOpen(true);
					int res = smd.open();
					// A result of 0 schedules deployment of all collected packages to every
					// related agent; any other result brings the assignments summary view forward
					// instead.
					if(res == 0)	{
						StringBuilder agentIDs = new StringBuilder();
						// Builds a comma-separated ID list with no trailing comma, e.g. agents A1
						// and A2 give "A1,A2".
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


}
