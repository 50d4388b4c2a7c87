/*
 * Toggles the active flag of exactly one selected forward policy, saves it, reloads all policies
 * and refreshes the overview tables plus the matching filter tab. The label and the required right
 * depend on isUserPolicyValid: user filters need OWNER on user management, and notification
 * filters need OWNER on server filters. With a missing tab, or a selection that is not exactly one
 * policy, the action stays disabled with null fields.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.views.ServerFilterOverviewTab;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.List;

import org.eclipse.jface.action.Action;

public class ActivateServerFilterAction extends Action {
    
    private ServerFilterOverviewTab m_sFilterOverviewTab = null;
    private ForwardPolicy m_fPolicy = null;
    
    public ActivateServerFilterAction(ServerFilterOverviewTab sFilterOverviewTab, List<ForwardPolicy> selection) {
        super("ActivateServerFilter");
        setId("activateserverfilter");
        setText("Deactivate Server Filter");
        // When any of these conditions disables the action, the fields stay null and run's
        // isEnabled guard keeps them from being used.
        if ((sFilterOverviewTab == null)
        || (selection == null)
        || (selection.isEmpty())
        || (selection.size() > 1) ) {
            setEnabled(false);
        } else {
            m_sFilterOverviewTab = sFilterOverviewTab;
            m_fPolicy = selection.get(0);
            StringBuilder sb = new StringBuilder();
            // The label names the opposite of the current state, e.g. an active user policy gives
            // "Deactivate User Filter".
            if (m_fPolicy.isUserPolicyValid()) {
                sb.append(m_fPolicy.isActive() ? "Deactivate " : "Activate ").append("User Filter");
                setText(sb.toString());
            } else {
                sb.append(m_fPolicy.isActive() ? "Deactivate " : "Activate ").append("Notification Filter");
                setText(sb.toString());
            }
            // if ok - check rights...
            if (m_fPolicy.isUserPolicyValid()) {
                if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) {
                    setEnabled(false);
                }
            } else {
                if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER) {
                    setEnabled(false);
                }
            }           
        }
    }
    
    public void run() {
        if (!isEnabled()) {
            return;
        }
        // The flag is flipped before saving, so the stored policy carries the new state under its
        // existing name.
        m_fPolicy.setActive(!m_fPolicy.isActive());
        FPolicyManager.getInstance().saveForwardPolicy(m_fPolicy, m_fPolicy.getPolicyName(), false);
        // force reload as soon a filter is activate/deactivate!
        ServerFilterView.getInstance().loadFPolicies();
        m_sFilterOverviewTab.refreshTables();
        // Only the tab that matches the policy kind is refreshed, following the same
        // isUserPolicyValid test used for the label and rights.
        if (m_fPolicy.isUserPolicyValid()) {
            ServerFilterUsersTab.getInstance().refreshUserFilterTab(false, null, true, null, false);
        } else {
            ServerFilterView.getInstance().refreshNotificationFilterTab(false, null, true, null);
        }
    }
    
}
