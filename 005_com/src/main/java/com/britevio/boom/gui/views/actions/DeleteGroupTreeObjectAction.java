/*
 * Recursively deletes chosen groups from the policy tree or the assignment tree and can trigger
 * undeployment of what they held. The constructor keeps only non-leaf groups that the user may
 * modify in the given tree type. run confirms them, opens a batch connection and asks the server
 * whether combined delete-and-undeploy is supported. It then deletes each group through
 * processOnServer and skips groups already removed with an ancestor. processOnServer fills
 * m_elems4Deployment and m_assignmentsID, and triggerUndeployment reads both afterwards when the
 * combined command is not supported.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.TriggerDeploymentDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.log.RTLogger;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

/** Recursively deletes selected groups of the policy tree or the assignment tree **/
public class DeleteGroupTreeObjectAction extends Action {
	TreeViewer m_treeViewer = null;
	/**
	 * Either BMUI.type_tree_policy or BMUI.type_tree_assignment; any other value leaves the action
	 * disabled.
	 */
	private String m_treeType = null;
	
	private List<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();
	/**
	 * Elements of the four BMUI types accepted by collectElements4Deployment, gathered from
	 * deleted groups for the later undeployment request.
	 */
	private List<GroupTreeObject> m_elems4Deployment = new LinkedList<GroupTreeObject>();
	/**
	 * Assignment IDs parsed from server replies; stays null until a successful reply contains a
	 * line break.
	 */
	private List<String> m_assignmentsID = null;
	
	public DeleteGroupTreeObjectAction(TreeViewer treeViewer, String treeType) {
		super("DeleteGroup");
		setText("Delete Group Recursive");
		setId("delete_GroupTreeObject");
		
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
					.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		
		m_treeViewer = treeViewer;
		m_treeType = treeType;
		StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();

		if (m_treeViewer == null || m_treeType == null || sel.isEmpty()) {
			setEnabled(false);
			return;
		}
		
		if (m_treeType.equals(BMUI.type_tree_policy)) {
			for (Iterator it = sel.iterator(); it.hasNext(); ) {
				Object selected = it.next();			
				// Leaves are ignored, and groups the PolicyManager does not let the user modify
				// are dropped without notice.
				if (selected instanceof GroupTreeObject && !(selected instanceof GroupTreeObjectLast)) {
					GroupTreeObject folder = (GroupTreeObject) selected;
					boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPolicyModify(folder);
					if (permittedPolicyModify)
						m_elements.add(folder);
				}
			}
		} else if (m_treeType.equals(BMUI.type_tree_assignment)) {
			for (Iterator it = sel.iterator(); it.hasNext(); ) {
				Object selected = it.next();			
				if (selected instanceof GroupTreeObject && !(selected instanceof GroupTreeObjectLast)) {
					GroupTreeObject folder = (GroupTreeObject) selected;
					boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPGAModify(folder);
					if (permittedPolicyModify)
						m_elements.add(folder);
				}
			}
		} else {
			setEnabled(false);
			return;
		}
		
		// Nothing passed the filter, so there is nothing to delete.
		if (m_elements.size() == 0) {
			setEnabled(false);
			return;
		}
		if (m_elements.size() > 1) {
			setText("Delete Groups Recursive");
		}
	}
	
	@Override
	public void run() {
		// Shared warning text; the singular or plural question is appended below.
		String header = "Please note: The recursive deletion of a Group will also delete all elements \ninside that Group. ";
		String footer = "";
		String title = "";
		String noElementsText = "No Groups to delete!";
		
		if (m_elements.size() == 1) {
			title = "  Delete Group Recursive";
			header += "Do you want to delete the following Group:";
			footer = "1 Group to delete!";
		} else {
			title = "  Delete Groups Recursive";
			header += "Do you want to delete the following Groups:";
			footer = m_elements.size()+" Groups to delete!";
		}
		Shell mdShell = new Shell(Display.getCurrent().getActiveShell());
		ShowMessageDialog md = new ShowMessageDialog(mdShell, title, header, footer, 
				true, "Delete", m_elements, noElementsText);		
		md.setBlockOnOpen(true);
		md.open();
		mdShell.dispose();
		if (md.getReturnCode() == IDialogConstants.OK_ID) {
			// Paths of groups deleted successfully; only the keys are used, to skip their
			// descendants.
			Map<String,String> processed = new HashMap<String,String>();
			ServerClientBatch scBatch = new ServerClientBatch("BATCH");
			// The progress range covers every element plus two more steps; the refresh step is
			// reported as m_elements.size().
			ProgressDialog pdTOP = new ProgressDialog(title, "", 0, m_elements.size()+2);
			pdTOP.setBlockOnOpen(false);
			pdTOP.open();
			boolean isDeleteAndUndeploySupported = false;
			try {
				scBatch.openSocket();
				// Asks the server whether it accepts ACTION_DEL_and_UNDEPLOY; whether this
				// validation succeeds decides the mode for every group in this run.
				scBatch.setCommand("VALIDATE_CMD", CMDS.ACTION_DEL_and_UNDEPLOY, new String[0]);
				scBatch.runBatch();
				isDeleteAndUndeploySupported = scBatch.isSuccess();
				UpdateServer usrv = new UpdateServer();
				for (int i=0; i < m_elements.size(); i++) {
					GroupTreeObject gto = m_elements.get(i);
					pdTOP.setProgress( "Delete "+gto.getName(), i+1 );
					Iterator<String> it = processed.keySet().iterator();
					boolean skip = false;
					while (it.hasNext()) {
						String pathProcessed = it.next();
						// Adding "/" matches descendants only: after "/a" is deleted, "/a/b" is
						// skipped as already removed recursively, while "/ab" is still processed.
						if (gto.getPath().startsWith(pathProcessed+"/")) {
							skip = true;
							break;
						}
					}
					if (skip) continue;
					if (processOnServer(usrv, scBatch, gto, isDeleteAndUndeploySupported))
						processed.put(gto.getPath(),"");
				}
				// Expanded nodes are captured before the refresh and re-expanded after it, so open
				// branches stay open.
				Object [] expanded = m_treeViewer.getExpandedElements();
				m_treeViewer.refresh();
				for (int index=0; index<expanded.length; index++) m_treeViewer.setExpandedState(expanded[index], true);
				pdTOP.setProgress( "Refresh ", m_elements.size() );
				// Assignments are refetched because deleted groups can take assignments with them.
				Repository.getInstance().fetchAssignments(true); // force refetch of assignments
				// Without the combined command, undeployment is offered as a separate step after
				// all deletions.
				if (!isDeleteAndUndeploySupported) 
					triggerUndeployment();
			} finally {
				// Each close is guarded separately, so a failure while closing the batch still
				// lets the progress dialog close.
				try{
					scBatch.close();
				}catch(Throwable thr){}
				try{
					pdTOP.close();
				}catch(Throwable thr1){}
			}
		}
	}
	
	/**
	 * Deletes one group over the shared batch connection and mirrors the result in the local tree.
	 * Returns true on success; on failure it shows the server's result string in an error dialog.
	 */
	private boolean processOnServer(UpdateServer usrv, ServerClientBatch scBatch, GroupTreeObject gto, boolean isDelAndUndeploySupported) {
		boolean isSuccess = false;
		String treePath = gto.getPath();

		// With combined support the user is asked once per group. Confirming clears
		// m_elems4Deployment, so it holds only this group's elements; cancelling falls back to
		// plain ACTION_DEL for this group, since only the local flag changes.
		if (isDelAndUndeploySupported) {
			TriggerDeploymentDialog upd = new TriggerDeploymentDialog(Display.getCurrent().getActiveShell(),
					"  Undeploy Deleted Elements");
			upd.setBlockOnOpen(true);
			upd.open();
			if (upd.getReturnCode() == IDialogConstants.OK_ID) {
				m_elems4Deployment.clear();
			} else
				isDelAndUndeploySupported = false;

		}
		
		if (m_treeType.equals(BMUI.type_tree_policy)) {
			// In the policy tree only the group's contents are collected, whereas the assignment
			// branch also collects the group itself.
			List<GroupTreeObject> elements = gto.getAllElements();
			collectElements4Deployment(elements);
			isSuccess = usrv.syncWithServer(scBatch, treePath, "recursive", 
					isDelAndUndeploySupported? CMDS.ACTION_DEL_and_UNDEPLOY:CMDS.ACTION_DEL, gto.getType());
			
			checkIfAsnIDsReturned(usrv, isSuccess);
			
		}else if (m_treeType.equals(BMUI.type_tree_assignment)) {
			List<GroupTreeObject> elements = gto.getAllElements();
			elements.add(gto);
			collectElements4Deployment(elements);
			isSuccess = usrv.syncAsnWithServer(scBatch, treePath, "recursive", 
					isDelAndUndeploySupported? CMDS.ACTION_DEL_and_UNDEPLOY:CMDS.ACTION_DEL, gto.getType());
			
			checkIfAsnIDsReturned(usrv, isSuccess);
		}
		if (isSuccess) {
			// The group is detached from its parent only after the server succeeds, so the refresh
			// in run no longer shows it.
			gto.getParent().removeElement(gto); // remove GroupTreeObject from parent. //
			if (m_treeType.equals(BMUI.type_tree_policy)) {
				// Editor tabs of every leaf under the deleted policy group are closed by name.
				List<GroupTreeObjectLast> al = GroupTreeObject.collectElements(gto);
				Iterator<GroupTreeObjectLast> it = al.iterator();
				while (it.hasNext()) {
					GroupTreeObjectLast gtol = it.next();
					PolicyView.closeTab(gtol.getName());
				}
			}
		} else {
			MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", usrv.m_resultString);
		}
		return isSuccess;
	}
	
	private void checkIfAsnIDsReturned(UpdateServer usrv, boolean isSuccess) {
		if (isSuccess) {
			// get assignments IDs if returned from server
			String res = usrv.m_resultString;
			// Example: a reply "OK\n" followed by a 36-character ID splits into two parts; "OK" is
			// dropped as 30 characters or fewer and the ID is kept. The list is created on the
			// first part even when no part qualifies, and an empty, non-null list makes
			// triggerUndeployment use IDs instead of link notation.
			if (res.indexOf('\n') != -1) {
				String [] arr = res.split("\n");
				for (String id:arr ) {
					if (m_assignmentsID == null)
						m_assignmentsID = new ArrayList<String>(arr.length);
					if (id.length() > 30) {
						m_assignmentsID.add(id);
					}
				}
			}
		}
	}
	
	/**
	 * Empty deleted elements are left alone: unsubmitted ones are discarded locally, the four
	 * deployable BMUI types are queued and all other types are ignored; a null list does nothing.
	 */
	private void collectElements4Deployment(List<GroupTreeObject> elements) {
		if (elements == null) return;
		for (GroupTreeObject gto:elements) {
			// Unsubmitted elements are never queued for undeployment; they are only removed on the
			// client.
			if (gto instanceof GroupTreeObjectUnsubmitted) {
				GroupTreeObjectUnsubmitted gtolU = (GroupTreeObjectUnsubmitted) gto;
				removeUnsubmittedGTOL(gtolU);
				continue;
			}	
			if (!(gto.getType().equals(BMUI.type_mon) || gto.getType().equals(BMUI.type_msg)
					|| gto.getType().equals(BMUI.type_assignment_pol) || gto.getType().equals(BMUI.type_assignment_bin))) 
				continue;
			m_elems4Deployment.add(gto);
		}
	}
	
    /** Triggers undeployment either with the returned assignment IDs or with
     *	link notation (<name><symbol><type>) of the collected elements **/
    public void triggerUndeployment(){
    	// Does nothing when nothing was queued and no ID list exists.
    	if (m_elems4Deployment.size() > 0 || m_assignmentsID != null) {
			TriggerDeploymentDialog upd = new TriggerDeploymentDialog(Display.getCurrent().getActiveShell(),
					"  Undeploy Deleted Elements");
			upd.setBlockOnOpen(true);
			upd.open();
			if (upd.getReturnCode() == IDialogConstants.OK_ID) {    			
				List<String> deletedElements = new LinkedList<String>(); 
				if (m_assignmentsID == null) { // construct deletedElements with Link notation
					Iterator<GroupTreeObject> it = m_elems4Deployment.iterator();
					for (;it.hasNext();) {
						GroupTreeObject gto = it.next();
						StringBuffer sb = new StringBuffer();
						sb.append(gto.getName()).append('\u25BA').append(gto.getType());
						deletedElements.add(sb.toString());
					}
				} else {
					deletedElements = m_assignmentsID;
				}
				ServerClient sc = null;
				if (RTLogger.getCurrentLevel() >= 5) {
					RTLogger.print(5, "trigger deployments for "+deletedElements.size()+" elements");
				}
				// The request is handed to the repository's job manager as a job instead of
				// running here.
				sc = ServerClient.triggerDelayedDeploymentsFiltered(deletedElements.toArray(new String[0]));
				Repository.getJobManager().schedule(sc);
    		} else {
    			//change the focus to AsnSummaryView
    			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().
    				activate(AssignmentsSummaryView.getInstance());
    		}
    	}
    }	
    
    /**
     * Closes the element's open editor tab, clearing its dirty flag first so that disposing does
     * not treat it as modified, and then detaches the element from its parent. Any error while
     * detaching is ignored.
     */
    private void removeUnsubmittedGTOL(GroupTreeObjectLast gtol) {
		CTabItem tab = PolicyView.getTab(gtol.getName());
		if (tab != null && !tab.isDisposed()) {
			if (tab instanceof MonitorPolicyTab) {
	        	MonitorPolicyTab mTab = (MonitorPolicyTab) tab;
	        	mTab.setDirty(false);
	        	mTab.dispose();
	        } else
	        if (tab instanceof FilterPolicyTab) {
	        	FilterPolicyTab fTab = (FilterPolicyTab) tab;
	        	fTab.setDirty(false);            	
	        	fTab.dispose();
	        }
		}
		try{
			gtol.getParent().removeElement(gtol); // remove GroupTreeObject from parent //
		}catch(Throwable thr){}
    }
} // END DeleteGroupTreeObjectAction
