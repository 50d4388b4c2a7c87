/*
 * Deletes forward policies, used as either user filters or notification filters depending on the
 * type string, after a confirmation dialog. Both constructors disable the action for an empty or
 * missing list or type. "NOTIFICATION" requires the server-filter owner right and "USERS" requires
 * the user-management owner right. run() deletes the list through FPolicyManager and refreshes the
 * matching tab, passing a selection index clamped to the smaller table.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeleteServerFilterAction extends Action {
    /**
     * "USERS" or "NOTIFICATION" selects the texts, the required right and which tab is refreshed.
     * Any other value matches none of these branches.
     */
    private String m_type = null;
    private List<ForwardPolicy> m_fPolicies = null;
    /**
     * Original policy name, used only by run()'s single-policy branch, which restores it on
     * m_fp2Delete before deleting.
     */
    private String m_fpNameOrig = null;
    private ForwardPolicy m_fp2Delete = null;
    /**
     * Optional table; when set, its current selection index is carried into the refresh.
     */
    private TableViewer m_tv = null;
    /**
     * Singular or plural filter label set by setTitle() and used in the dialog texts.
     */
    private String m_txt = null;

    public DeleteServerFilterAction(TableViewer tv, List<ForwardPolicy> fPolicies, String type) {
        super("DeleteServerFilter");

        this.setId("deleteseverfilter");

        this.setText("Delete Server Filter");
        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
        m_tv = tv;
        m_fPolicies = fPolicies;
        m_type = type;
        if ( (m_fPolicies == null) || (m_fPolicies.size() == 0) || (m_type == null) ) {
            this.setEnabled(false);
        } else {
            setTitle();
            if (m_type.equals("NOTIFICATION")) {
                if ((Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER)) {
                    this.setEnabled(false);
                }
            } else if (m_type.equals("USERS")) {
                if ((Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER)) {
                    this.setEnabled(false);
                }
            }
        }
    }

    /**
     * Same checks without a table, so run() passes a null selection index to the refresh.
     */
    public DeleteServerFilterAction(List<ForwardPolicy> fPolicies, String type) {
        super("DeleteServerFilter");

        this.setId("deleteseverfilter");

        this.setText("Delete Server Filter");
        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
        m_fPolicies = fPolicies;
        m_type = type;
        if ( (m_fPolicies == null) || (m_fPolicies.size() == 0) || (m_type == null) ) {
            this.setEnabled(false);
        } else {
            setTitle();
            if (m_type.equals("NOTIFICATION")) {
                if ((Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER)) {
                    this.setEnabled(false);
                }
            } else if (m_type.equals("USERS")) {
                if ((Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER)) {
                    this.setEnabled(false);
                }
            }
        }
    }

    public void run() {
        if (! this.isEnabled()) {
            return;
        }

        String m_dialog_title =  "   "+getText();
        String m_dialog_msg = "Do you want do delete the following "+m_txt+":";
        // For example, two user filters give "2 User Filters to delete!".
        String m_dialog_count = m_fPolicies.size()+" "+m_txt+" to delete!";

        Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
        ShowMessageDialog md = new ShowMessageDialog(parentShell, m_dialog_title, m_dialog_msg, m_dialog_count,
                                                     true, "Delete", m_fPolicies, "");
        md.setBlockOnOpen(true);
        // The temporary shell is disposed in finally, even if opening the dialog throws.
        try {
            md.open();
        } finally {
            parentShell.dispose();
        }
        if (md.getReturnCode() == Window.OK) {
            Integer selIndex = null;
            if (m_tv != null) {
                selIndex = m_tv.getTable().getSelectionIndex();
            }
            if (m_fPolicies != null) {
                FPolicyManager.getInstance().deleteForwardPolicy(m_fPolicies);
            } else if ((m_fp2Delete != null) && (m_fpNameOrig != null)) {
                m_fp2Delete.setPolicyName(m_fpNameOrig);
                FPolicyManager.getInstance().deleteForwardPolicy(m_fp2Delete,m_fpNameOrig);
            }
            if (m_tv != null) {
                // The item count is read before the refresh, so it still includes the deleted
                // rows. For example, with 10 rows, 3 deleted and row 8 selected, newItemCount is 7
                // and the index becomes 6, the last remaining row.
                int newItemCount = m_tv.getTable().getItemCount() - m_fPolicies.size();
                if (selIndex >= newItemCount) {
                    selIndex = newItemCount -1;
                }
            }
            if (m_type.equals("NOTIFICATION")) {
                ServerFilterView.getInstance().refreshNotificationFilterTab(false,null,true,selIndex);
            } else if (m_type.equals("USERS")) {
                ServerFilterUsersTab.getInstance().refreshUserFilterTab(false, null, true, selIndex, false);
            }
        }
    }

    /**
     * Picks the label from the type and the list size. Any other type leaves the text unchanged
     * and m_txt null.
     */
    public void setTitle() {
        if (m_type.equals("USERS")) {
            if (m_fPolicies.size()==1) {
                this.setText("Delete User Filter");
                m_txt = "User Filter";
            } else {
                this.setText("Delete User Filters");
                m_txt = "User Filters";
            }
        }
        else if (m_type.equals("NOTIFICATION")) {
            if (m_fPolicies.size()==1) {
                this.setText("Delete Notification Filter");
                m_txt = "Notification Filter";
            } else {
                this.setText("Delete Notification Filters");
                m_txt = "Notification Filters";
            }
        }
    }

}
