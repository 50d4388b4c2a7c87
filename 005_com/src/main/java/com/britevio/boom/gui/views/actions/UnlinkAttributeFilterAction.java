/*
 * Removes the attribute filters named in a selection from the current forward policy of either the
 * server filter view or the users tab, whichever object the action was given. The constructor
 * resolves each name to a ForwardFilter through ServerFilterView.getAttrFilter and checks rights.
 * It disables the action when the type's owner right is missing, when the object or type is null,
 * or when the selection yields no filters. run() changes the policy of the matching singleton,
 * refreshes its filter list, marks it dirty and disables its unlink button.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;

public class UnlinkAttributeFilterAction extends Action {
	private Object m_object = null;
	private ArrayList<ForwardFilter> m_list = null;

	public UnlinkAttributeFilterAction(Object obj, String[] selection, String type) {
		super("removeAttributeFilter");
		this.setId("removeattributefilter");
		this.setText("Remove Filter");
		ISharedImages sharedImages = Activator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		this.setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		this.setDisabledImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

		m_object = obj;
		// "NOTIFICATION" needs owner rights on server filters, "USERS" needs owner rights on user
		// management; any other type string passes without a rights check.
		if (m_object != null && type != null) {
			// check rights
			if (type.equals("NOTIFICATION"))
				if (Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS) < UserRight.OWNER) {
					this.setEnabled(false);
					return;
				}
			if (type.equals("USERS"))
				if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) {
					this.setEnabled(false);
					return;
				}
			m_list = new ArrayList<ForwardFilter>();
			for (int i = 0; i < selection.length; i++) {
				String fFilterName = selection[i];
				m_list.add(ServerFilterView.getAttrFilter(fFilterName));
			}
			// The label becomes plural for two or more filters; an empty selection leaves nothing
			// to remove, so the action is disabled.
			if (m_list.size() > 1) {
				this.setText("Remove Filters");
			}
			else{
				if(m_list.size() == 0){
					this.setEnabled(false);
				}
			}
		} else
			this.setEnabled(false);

	}

	public void run() {
		if (!this.isEnabled()) {
			return;
		}

		// Dispatch is by the runtime type of the object given at construction, but the changes go
		// to each class's singleton instance; any other object type makes run() do nothing.
		if (m_object instanceof ServerFilterView) {
			ForwardPolicy currentPol = ServerFilterView.getInstance()
					.getCurrentPolicy();
			currentPol.removeFilters(m_list);
			ServerFilterView.getInstance().updateAttrFilterList(currentPol);
			ServerFilterView.getInstance().setDirty(true);
			ServerFilterView.getInstance().m_unlink_attrFilter_btn
					.setEnabled(false);
		} else if (m_object instanceof ServerFilterUsersTab) {
			ForwardPolicy currentPol = ServerFilterUsersTab.getInstance()
					.getCurrentPolicy();
			currentPol.removeFilters(m_list);
			ServerFilterUsersTab.getInstance().updateAttrFilterList(currentPol);
			ServerFilterUsersTab.getInstance().setDirty(true);
			ServerFilterUsersTab.getInstance().m_unlink_attrFilter_btn
					.setEnabled(false);
		}
	}

}
