/*
 * Deletes one or more policies after a confirmation dialog. The policies come from a single tree
 * object, a tree viewer selection or a table selection of string rows. Each constructor checks the
 * user's policy right and the per-policy modify permission, collects the permitted objects into
 * m_elements, and disables the action when none qualify. run() removes unsubmitted policies on the
 * client and sends each submitted one to the server as its own delete request through one shared
 * batch, recording any failures. It then refreshes repository data and the originating tab,
 * reports failures, offers to undeploy what was deleted and revalidates open editor tabs.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.dialogs.TriggerDeploymentDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyOverviewTab;
import com.britevio.boom.gui.views.PolicySearchTab;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.ctrl.sc.ServerClientBatch;
import com.britevio.ctrl.sc.in.ScDeletePolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeletePolicyAction extends Action {

    /**
     * Tree viewer the selection came from. When it is null, run() falls back to the policy list
     * view's viewer, and a non-null viewer is what triggers the repository refetch after deleting.
     */
    private TreeViewer m_treeViewer = null;
    /**
     * Policies this action deletes, in selection order. Only the constructors fill it, and its
     * size decides between the singular and plural texts.
     */
    private List<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();
    /**
     * Tab the table selection came from. After deleting, run() reloads it if it is an overview tab
     * or re-runs the search if it is a search tab.
     */
    private CTabItem m_tab = null;

    /**
     * Disabled when the object is null, when the policy right is below owner, or when this policy
     * may not be modified; otherwise the object becomes the only element.
     */
    public DeletePolicyAction(GroupTreeObjectLast gtol) {
        super("deletePolicy");
        this.setText("Delete Policy");
        this.setId("Deleted_Policy");

        // The null check comes first, so isPermittedPolicyModify is never reached with a null
        // object from this constructor.
        if ((gtol == null) || (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER)) {
            this.setEnabled(false);
            return;
        }
        boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPolicyModify(gtol);
        this.setEnabled(permittedPolicyModify); // set enabled status
        if (!permittedPolicyModify) {
            this.setEnabled(false);
            return;
        }
        m_elements.add(gtol);
    }

    public DeletePolicyAction(TreeViewer treeViewer) {
        super("deletePolicy");
        this.setText("Delete Policy");
        this.setId("Deleted_Policy");

        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

        m_treeViewer = treeViewer;
        if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
            this.setEnabled(false);
            return;
        }
        // Nodes that are not GroupTreeObjectLast, such as group nodes, are skipped. The first
        // policy that may not be modified disables the whole action and stops the loop, so a mixed
        // selection cannot be deleted at all.
        StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
        if (!sel.isEmpty()) {
            for (Iterator j = sel.iterator(); j.hasNext();) {
                Object selected = j.next();
                if (selected instanceof GroupTreeObjectLast) {
                    GroupTreeObjectLast gtol = (GroupTreeObjectLast)selected;
                    boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPolicyModify(gtol);
                    this.setEnabled(permittedPolicyModify); // set enabled status
                    if (!permittedPolicyModify) {
                        this.setEnabled(false);
                        return;
                    }
                    m_elements.add(gtol);
                }
            }
        }
        // A selection holding only non-policy nodes leaves the list empty, so the action is
        // disabled.
        if (m_elements.size() == 0) {
            this.setEnabled(false);
            return;
        }
        if (m_elements.size() > 1) {
            this.setText("Delete Policies");
        }
    }

    /**
     * Table rows are String arrays whose second entry is the policy name, which is looked up among
     * all submitted policies to find its tree object.
     */
    public DeletePolicyAction(TableViewer tableViewer, CTabItem tab) {
        super("deletePolicy");
        this.setText("Delete Policy");
        this.setId("Deleted_Policy");

        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

        if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
            this.setEnabled(false);
            return;
        }
        m_tab = tab;
        StructuredSelection sel = (StructuredSelection) tableViewer.getSelection();
        if (sel.size() > 0) {
            // The name map is built once for the whole selection rather than once per row.
            HashMap<String, GroupTreeObjectLast> policyGTOLs = getAllPolicyGTOLs(); // retrieve all Policies
            for (Iterator j = sel.iterator(); j.hasNext();) {
                Object selected = j.next();
                if (selected instanceof String[]) {
                    String[] item = (String[])selected;
                    String polName = item[1];
                    GroupTreeObjectLast gtol = policyGTOLs.get(polName);

                    boolean permittedPolicyModify = PolicyManager.getInstance().isPermittedPolicyModify(gtol);
                    this.setEnabled(permittedPolicyModify); // set enabled status
                    if (!permittedPolicyModify) {
                        // Returns with the action already disabled by the line above. Rows added
                        // earlier stay in m_elements, but the action cannot run.
                        return;
                    }
                    m_elements.add(gtol);
                }
            }
        }
        if (m_elements.size() == 0) {
            this.setEnabled(false);
            return;
        }
        if (m_elements.size() > 1) {
            this.setText("Delete Policies");
        }
    }

    public void run() {
        String header = "";
        String footer = "";
        String title = "";
        String noElementsText = "No Policies to delete!";

        // For example, three elements give the footer "3 Policies to delete!". With no elements
        // the title, header and footer stay empty and the dialog is given noElementsText.
        if (m_elements.size() == 1) {
            title = "   Delete Policy";
            header = "Do you want to delete the following Policy:";
            footer = "1 Policy to delete!";
        } else if (m_elements.size() > 1) {
            title = "   Delete Policies";
            header = "Do you want to delete the following Policies:";
            footer = m_elements.size()+" Policies to delete!";
        }

        // A temporary shell parented to the active shell hosts the blocking dialog and is disposed
        // once the dialog returns.
        Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
        ShowMessageDialog md = new ShowMessageDialog(parentShell,
                title, header, footer, true, "Delete", m_elements, noElementsText);
        md.setBlockOnOpen(true);
        md.open();
        parentShell.dispose();

        if (md.getReturnCode() == Window.OK) {
            RTLogger.print(5, "Delete Policies ...");
            // Maps each failed policy to the server's result text. LinkedHashMap keeps the
            // failures in deletion order for the error report.
            Map<GroupTreeObjectLast, String> notDeleted = new LinkedHashMap<GroupTreeObjectLast, String>();

            if (m_elements.size() != 0) {
                ServerClientBatch scBatch = new ServerClientBatch(Repository.getInstance());
                // Progress runs from 0 to the element count and advances once per element, before
                // that element is deleted.
                ProgressDialog pd = new ProgressDialog("   Delete Policies", "", 0, m_elements.size());
                pd.setBlockOnOpen(false);
                pd.open();
                try {
                    int processingNumber = 0;
                    for (int i=0; i<m_elements.size(); i++) {
                        GroupTreeObjectLast gtol = m_elements.get(i);
                        pd.setProgress("Deleting "+gtol.getName(), ++processingNumber);
                        RTLogger.print(5, "Delete "+gtol.getPath());
                        // Unsubmitted policies have no server counterpart, so they are removed
                        // from the tree and their tabs closed without a server request.
                        if (gtol instanceof GroupTreeObjectUnsubmitted) {
                            removeUnsubmittedGTOL(gtol);
                            continue;
                        }
                        // One request per policy, so each failure can be tied to its own policy
                        // and result text.
                        ScDeletePolicy.DeletePolicyRequest[] request = new ScDeletePolicy.DeletePolicyRequest[] {new ScDeletePolicy.DeletePolicyRequest(gtol.getName(),gtol.getType())};
                        ScDeletePolicy sdp = new ScDeletePolicy(null, request);
                        try {
                            // Exceptions from the batch are swallowed, and success is judged only
                            // by the request's isSuccess().
                            scBatch.runBatch(sdp);
                        } catch(Throwable t) {
                            /* ignore */
                        }
                        if (!sdp.isSuccess()) {
                            RTLogger.print(5, "Error deleting Policy "+gtol.getPath());
                            notDeleted.put(gtol, sdp.getResultObject());
                        } else {
                            PolicyView.closeTab(gtol.getName());
                        }
                    }
                } finally {
                    // The batch and the progress dialog are closed in separate try blocks, so an
                    // error while closing the batch still lets the dialog close.
                    try {
                        scBatch.close();
                    }catch(Throwable t) { /* ignore */ }
                    try {
                        pd.close();
                    }catch(Throwable t) { /* ignore */ }
                }
            }
            
            // Actions built from a single object or a table have no viewer of their own, so the
            // list view's viewer decides whether policies and assignments are refetched.
            if (m_treeViewer == null) {
                m_treeViewer = PolicyListView.getInstance().getTreeViewer();
            }
            if (m_treeViewer != null) {
                Repository.getInstance().fetchPolicies(true);
                Repository.getInstance().fetchAssignments(true);
            }

            if ((m_tab != null) && (m_tab instanceof PolicyOverviewTab)) {
                ((PolicyOverviewTab)m_tab).reloadTable();
            } else if ((m_tab != null) && (m_tab instanceof PolicySearchTab)) {
                ((PolicySearchTab)m_tab).reRunSearch();
            }

            // Runs after the refresh. Only elements missing from notDeleted and not unsubmitted
            // count as deleted for undeployment.
            this.triggerUndeployment(notDeleted);

            // Runs for every element, including those that failed to delete, so any open tab
            // showing one of these names is revalidated.
            for (GroupTreeObjectLast gtol : m_elements) {
                validateUnsubmittedTabsIfNecessary(gtol.getName(), gtol.getType());
            }
        }
    }

    /**
     * Scans all open tabs. Each monitor or filter policy tab whose policy name equals polName is
     * asked to validate that name; the comparison uses only the name.
     */
    private void validateUnsubmittedTabsIfNecessary(String polName, String polType) {
        Map<String, CTabItem> openTabs = PolicyView.getInstance().getTabList();
        Iterator<CTabItem> it = openTabs.values().iterator();
        while (it.hasNext()) {
            CTabItem cTab = it.next();
            if (cTab instanceof MonitorPolicyTab) {
                MonitorPolicyTab tab = (MonitorPolicyTab) cTab;
                if (tab.getPolicy().getName().equals(polName)) {
                    tab.validatePolicyName(polName);
                }
            }else if (cTab instanceof FilterPolicyTab) {
                FilterPolicyTab tab = (FilterPolicyTab) cTab;
                if (tab.getPolicy().getName().equals(polName)) {
                    tab.validatePolicyName(polName);
                }
            }
        }
    }

    /**
     * Clears the tab's dirty flag before disposing it, then detaches the object from its parent in
     * the tree. Errors from the detach are ignored.
     */
    private void removeUnsubmittedGTOL(GroupTreeObjectLast gtol) {
        CTabItem tab = PolicyView.getTab(gtol.getName());
        if ((tab != null) && (! tab.isDisposed())) {
            if (tab instanceof MonitorPolicyTab) {
                MonitorPolicyTab mTab = (MonitorPolicyTab)tab;
                mTab.setDirty(false);
                mTab.dispose();
            }else if (tab instanceof FilterPolicyTab) {
                FilterPolicyTab fTab = (FilterPolicyTab)tab;
                fTab.setDirty(false);
                fTab.dispose();
            }
        }

        try {
            gtol.getParent().removeElement(gtol);
        }catch(Throwable t) {
            /* ignore */
        }
    }

    /**
     * Keys every submitted policy in the policy tree by name; unsubmitted objects and other tree
     * nodes are skipped. If two policies share a name, the later one in the list wins.
     */
    private HashMap<String, GroupTreeObjectLast> getAllPolicyGTOLs() {
        HashMap<String, GroupTreeObjectLast> policies = new HashMap<String, GroupTreeObjectLast>();
        GroupTreeObjectLast gtol = null;
        List<GroupTreeObject> list = PolicyManager.getInstance().getPolicyTree().getAllElements();
        for (int i=0; i<list.size(); i++) {
            Object o = list.get(i);
            if ( (o instanceof GroupTreeObjectUnsubmitted) || !(o instanceof GroupTreeObjectLast)) {
                continue;
            } else {
                gtol = (GroupTreeObjectLast)o;
                policies.put(gtol.getName(), gtol);
            }
        }
        return policies;
    }

    /**
     * Shows the collected server errors, then asks whether to undeploy the deleted policies. On OK
     * it schedules a filtered delayed-deployment job for them.
     */
    public void triggerUndeployment(Map<GroupTreeObjectLast, String> notDeleted) {
        if (m_elements.size() > 0) {
            List<String> deletedPolicies = new LinkedList<String>();
            GroupTreeObjectLast gtol;

            for(Iterator<GroupTreeObjectLast> it = m_elements.iterator(); it.hasNext();) {
                gtol = it.next();
                if ( (notDeleted.containsKey(gtol)) || (gtol instanceof GroupTreeObjectUnsubmitted) )
                    continue;
                StringBuffer sb = new StringBuffer();
                // Each deleted policy is encoded as its name, the ► character and its type, so a
                // policy P of type T becomes "P►T".
                sb.append(gtol.getName()).append('\u25ba').append(gtol.getType());
                deletedPolicies.add(sb.toString());
            }

            // The error text has one line per failure in the form "name: result text".
            if (notDeleted.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<GroupTreeObjectLast, String> en : notDeleted.entrySet()) {
                    sb.append(en.getKey().getName()).append(": ").append(en.getValue());
                    sb.append('\n');
                }
                try {
                    ShowMessageDialog smd = new ShowMessageDialog(Display.getCurrent().getActiveShell(),
                            "Server Error", "Error deleting policies:", sb.toString(), null, false, " Close ");
                    smd.open();
                } catch(Throwable t) { /* ignore */ }
            }

            // Skipped when nothing was deleted, for example when every element failed or was
            // unsubmitted.
            if (deletedPolicies.size() > 0) {
                TriggerDeploymentDialog upd = new TriggerDeploymentDialog(Display.getCurrent().getActiveShell(), "  Undeploy Deleted Policies");
                upd.setBlockOnOpen(true);
                upd.open();                  
                if (upd.getReturnCode() == Window.OK) {
                    ServerClient sc = null;
                    if (RTLogger.getCurrentLevel() >= 5)
                        RTLogger.print(5, "trigger deployments for "+deletedPolicies.size()+" policies");
                    sc = ServerClient.triggerDelayedDeploymentsFiltered(deletedPolicies.toArray(new String[0]));
                    Repository.getJobManager().schedule(sc);                    
                }
            }
        }
    }
}
