/*
 * Specialises the filter dialog to the NODEGROUP attribute only: the combo has that single entry
 * and is disabled, the pattern field is read-only, and the group select button and tree preview
 * are always shown.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.shared.ext.ForwardFilter;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NodeGroupFilterDialog extends MaintenanceFilterDialog {
	String[] NF_TYPE = { "NODEGROUP" };

	public NodeGroupFilterDialog(Shell parentShell, ForwardFilter ff) {
		super(parentShell, ff);
	}

	public String[] getAllowedTypes() {
		return NF_TYPE;
	}

	/**
	 * Runs after the base has built the area, so these settings override it, and the node group
	 * preview replaces any preview created for an existing filter.
	 */
	protected Control createDialogArea(Composite parent) {
		Control ctrl = super.createDialogArea(parent);
		m_gui.enableField(m_selectNodeGroup_btn, true);
		m_selectNodeGroup_btn.setVisible(true);
		m_selectNodeGroup_btn.setData(SELECT_NODE_GROUPS);
		m_label.setText(GROUP_PATHS);
		m_attribute_combo.setEnabled(false);
		m_gui.setEditable(m_pattern_field, false);
		setTitle("Node Group Filter");
		createNodeGroupComposite();
		return ctrl;
	}
}
