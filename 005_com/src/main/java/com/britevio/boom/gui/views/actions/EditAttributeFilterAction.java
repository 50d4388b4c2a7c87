/*
 * Edits a forwarding attribute filter through a modal dialog and spreads the change to every
 * forward policy that uses it. The filter is either passed in or taken from the first selected
 * table row. It requires at least owner rights on server filters and a view to work in. On OK, run
 * builds a new filter from the dialog fields and the original filter number and gives it to the
 * filter manager. It then refreshes the attribute filter tab and updates every referencing policy,
 * including the one shown in the server view or users tab.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.AttributeFilterDialog;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

public class EditAttributeFilterAction extends Action {

  private ServerFilterView m_sfv = null;
  private ForwardFilter m_ff = null;
  
  public EditAttributeFilterAction(ServerFilterView sfv, ForwardFilter ff, TableViewer tv) {
    super("EditAttributeFilter");
    setId("editattributefilter");
    setText("Edit Filter");

    m_sfv = sfv;
    if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) >= UserRight.OWNER && m_sfv != null) {
      
      // An explicitly passed filter takes precedence over the table selection.
      if (ff != null) {
        m_ff = ff;
      }
      else if (tv != null) {
        StructuredSelection ssel = (StructuredSelection) tv.getSelection();
        if (!ssel.isEmpty()) {
          // Only the first selected row is edited, even when several are selected; the cast
          // assumes the rows are ForwardFilter objects.
          m_ff = (ForwardFilter) ssel.getFirstElement();
        }
      }
      // Neither a passed filter nor a selected row leaves m_ff null and disables the action.
      if (m_ff == null) {
        setEnabled(false);
      }
    }
    else {
      setEnabled(false);
    }
  }
  
  @Override
  public void run() {
    if (!isEnabled() || m_ff == null) return;
    
    // The view's parent shell owns the dialog; setBlockOnOpen(true) makes open() return only after
    // the dialog closes.
    AttributeFilterDialog ffd = new AttributeFilterDialog(m_sfv.m_parent.getShell(), m_ff);
    ffd.setBlockOnOpen(true);
    ffd.open();
    // 0 is the dialog's OK return code
    if (ffd.getReturnCode() == 0){
      Properties p = new Properties();
      p.setProperty("NAME", ffd.m_name);
      p.setProperty("DESCRIPTION", ffd.m_description);
      p.setProperty("ATTRIBUTE", ffd.m_attribute);
      p.setProperty("PATTERN", ffd.m_pattern);
      // Reusing the filter number ties the rebuilt filter to the edited one, because policies
      // refer to filters by number. For example, a filter numbered 7 is stored as "7" and is
      // matched by policies whose m_filters contain 7.
      p.setProperty("FILTER_NUMBER", m_ff.getNumber()+"");
      
      ForwardFilter ff = ForwardFilter.getInstance(p);
      
      ArrayList<ForwardFilter> fList = new ArrayList<ForwardFilter>();
      fList.add(ff);
      // The manager takes a list, so the single rebuilt filter is wrapped in one.
      FFilterManager.getInstance().addFFilters(fList);
      m_sfv.refreshAttributeFilterTab(ff);

      updateFPolicies(ff);
      updateServerAndUserTabs(ff);
    }
  }
  
  /**
   * Scans all forward policies and updates those whose m_filters contain the filter's number;
   * policies that do not use it are left unchanged.
   */
  public void updateFPolicies(ForwardFilter ff) {
    FPolicyManager fPolicyManager = FPolicyManager.getInstance();
    ArrayList<ForwardPolicy> fpList = fPolicyManager.getAllForwardPolicies();
    for(int i=0; i<fpList.size(); i++) {
      ForwardPolicy fp = fpList.get(i);
      if (fp.m_filters.contains(ff.getNumber())) {
        fp.updateFilter(ff);
      }
    }
  }
  
  /**
   * For each policy that uses the filter, updates it again. When that policy is the one shown in
   * the server view or users tab, and that view has unsaved changes, it saves the policy under the
   * view's original name. It then refreshes that view's attribute filter list.
   */
  public void updateServerAndUserTabs(ForwardFilter ff) {
    ForwardPolicy currentPol_user = ServerFilterUsersTab.getInstance().getCurrentPolicy();
    ForwardPolicy currentPol_server = ServerFilterView.getInstance().getCurrentPolicy();
    FPolicyManager fPolicyManager = FPolicyManager.getInstance();
    ArrayList<ForwardPolicy> fpList = fPolicyManager.getAllForwardPolicies();
    for(int i=0; i<fpList.size(); i++) {
      ForwardPolicy fp = fpList.get(i);
      if (fp.m_filters.contains(ff.getNumber())) {
        fp.updateFilter(ff);
        
        // If one policy is current in both views, both views are updated.
        if (fp.equals(currentPol_server)) {
          if (ServerFilterView.getInstance().isDirty()) {
            String originalPolName = ServerFilterView.getInstance().getOriginalPolName();
            fPolicyManager.saveForwardPolicy(fp, originalPolName, false);
          }
          ServerFilterView.getInstance().updateAttrFilterList(fp);
        }
        if (fp.equals(currentPol_user)) {
          if (ServerFilterUsersTab.getInstance().isDirty()) {
            String originalPolName = ServerFilterUsersTab.getInstance().getOriginalPolName();
            fPolicyManager.saveForwardPolicy(fp, originalPolName, false);
          }
          ServerFilterUsersTab.getInstance().updateAttrFilterList(fp);
        }
      }
    }
  }
}
