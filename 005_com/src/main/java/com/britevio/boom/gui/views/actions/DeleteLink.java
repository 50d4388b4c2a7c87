/*
 * Deletes chosen assignment links, the leaves of the assignment tree, one at a time on the server
 * and then offers to undeploy the ones removed. The constructor checks owner rights on assignments
 * and each link's permission and collects the links. run confirms them, deletes each with a
 * progress dialog and refreshes the tree while keeping its expansion. It passes failed links to
 * triggerUndeployment, so only links really deleted are named in the undeployment request.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.TriggerDeploymentDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeleteLink extends Action {

    /**
     * Links chosen by the constructor; run reads this list and never changes it.
     */
    private List<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();
    private TreeViewer m_treeViewer = null;
    
    public DeleteLink(TreeViewer treeViewer) {
        super("DeleteLink");
        setText("Delete Link");
        setId("delete_Link");
        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
                    .getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
        
        m_treeViewer = treeViewer;
        
        // Without owner rights on assignments the constructor returns before reading the
        // selection, so the list stays empty.
        if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER) {
			setEnabled(false);
			return;
		}
        StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
        if (sel.size() > 0) {
            for (Iterator it = sel.iterator(); it.hasNext();) {
                Object selected = it.next();
                // Non-leaf selections are ignored.
                if (selected instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;
                    
                    boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPGAModify(gtol);
                    // Enablement follows each link in turn; the first denied link disables the
                    // action and stops, so m_elements keeps only the links before it.
                    setEnabled(permittedPolicyModify);
                    if (!permittedPolicyModify) return;
                    m_elements.add(gtol);
                }    
            }    
        }
        // No permitted link was found, so the action stays disabled.
        if (m_elements.size() == 0) {
            setEnabled(false);
            return;
        }
        if (m_elements.size() > 1) {
            setText("Delete Links");
        }   
    }

    @Override
    public void run() {
        try {
            // The dialog title reuses the action label, "Delete Link" or "Delete Links".
            String dialogTitle = getText();
            String title = "Do you want to delete the following Links:";
            String statusLine = m_elements.size()+" Links to delete!";
            String noElementsText = "No Links to delete!";
            
            if (m_elements.size() == 1) {
                title = "Do you want to delete the following Link:";
                statusLine = "1 Link to delete!";
            }
            Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
            ShowMessageDialog dialog = new ShowMessageDialog(parentShell,
                    dialogTitle, title, statusLine, true, "Delete", m_elements, noElementsText);
            dialog.setBlockOnOpen(true);
            // The finally block disposes the temporary shell even if opening the dialog throws.
            try {
                dialog.open();
            } finally {
                parentShell.dispose();
            }
            if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
                // process delete on server.
            	ProgressDialog pd =  new ProgressDialog("  Delete Links", "", 0, m_elements.size());
            	try {
                	pd.setBlockOnOpen(false);
                	pd.open();
                	int processingNumber = 0;
                    List<GroupTreeObjectLast> notDeleted = new LinkedList<GroupTreeObjectLast>();
                    for (int i = 0; i < m_elements.size(); i++) {
                        GroupTreeObjectLast gtol = m_elements.get(i);
                        
                        // Progress counts from 1 up to the number of links.
                        pd.setProgress("Delete Link  '"+gtol.getName()+"'", ++processingNumber);
                        
                        boolean deleted = processOnServer(gtol);
                        // A failed link stays in the tree and is recorded so that no undeployment
                        // is requested for it; processOnServer has already shown the error.
                        if (!deleted) {
                            RTLogger.print(5,"Error deleting Link "+gtol.getName());
                            notDeleted.add(gtol);
                        }
                    }
                    // The selection is cleared because the selected links may be gone, and
                    // expanded nodes are saved and re-expanded around the refresh.
                    m_treeViewer.setSelection(null);
                    Object [] expanded = m_treeViewer.getExpandedElements();
                    m_treeViewer.refresh();
                    for (int index=0; index<expanded.length; index++) m_treeViewer.setExpandedState(expanded[index], true);
                    triggerUndeployment(notDeleted);
            	}finally{
            		try{
            			pd.close();
            		}catch(Throwable thr){}
            	}
            }
        } catch (Throwable t) {
    		// Any failure during the whole run is only printed, and the action returns normally.
    		t.printStackTrace();
    	}
    }

    /**
     * Sends one non-recursive ACTION_DELLINK through its own UpdateServer without a batch
     * connection. On success it detaches the link locally; otherwise it shows the server's result
     * in an error dialog and returns false.
     */
    private boolean processOnServer(GroupTreeObjectLast gtol) {
    	UpdateServer usrv = new UpdateServer();
        boolean isSuccess = usrv.syncAsnWithServer(gtol.getPath(),"nonrecursive",CMDS.ACTION_DELLINK, gtol.getType());
        if (isSuccess) {
            // remove GroupTreeObject from parent //
            gtol.getParent().removeElement(gtol);
        } else {
            MessageDialog.openError(m_treeViewer.getControl().getShell(), "Error", usrv.m_resultString);
        }
        return isSuccess;
    }
	
    /** Builds link notation (<name><symbol><type>) of the deleted links and passes it to the deployment trigger
     * @param notDeleted links that could not be deleted **/
    public void triggerUndeployment(List<GroupTreeObjectLast> notDeleted){
    	// Example: three links with one failure give two notation strings; if all failed, the list
    	// is empty and no dialog appears.
    	if (m_elements.size() > 0) {
    		List<String> affectedLinks = new LinkedList<String>();
    		for (Iterator<GroupTreeObjectLast> it = m_elements.iterator(); it.hasNext();) {
    			GroupTreeObjectLast gtol = it.next();
    			if (notDeleted.contains(gtol)) continue;
    			StringBuffer sb = new StringBuffer();
				sb.append(gtol.getName()).append('\u25BA').append(gtol.getType());
				affectedLinks.add(sb.toString());
    		}
    		if (affectedLinks.isEmpty()) return;
    		TriggerDeploymentDialog upd = new TriggerDeploymentDialog(Display.getCurrent().getActiveShell(),
    				"  Undeploy Deleted Links");
    		upd.setBlockOnOpen(true);
    		upd.open();
    		// Confirming schedules the deployment request as a job, while cancelling moves focus
    		// to the assignments summary view instead.
    		if (upd.getReturnCode() == IDialogConstants.OK_ID) {
    			ServerClient sc = null;
        		if (RTLogger.getCurrentLevel() >= 5) {
        			RTLogger.print(5, "trigger deployments for "+affectedLinks.size()+" links");
        		}
        		sc = ServerClient.triggerDelayedDeploymentsFiltered(affectedLinks.toArray(new String[0]));
        		Repository.getJobManager().schedule(sc);
    		} else {
    			//change the focus to AsnSummaryView
    			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().
    				activate(AssignmentsSummaryView.getInstance());
        	}
    	}
    }

}
