/*
 * Shows one outage policy as a tab in a CTabFolder, backed by a
 * ScheduledMaintenanceDetailsComposite that does the editing. Both constructors store the server
 * name before calling init, because init reads it for the tab title and passes it on to the
 * composite. If init gets a null policy, it creates a new one with a random UUID and a
 * time-stamped name. It then registers the tab with AgentScheduledMaintenanceView, and dispose
 * unregisters it by policy ID. Edit rights are worked out by isReadOnly from the user's rights and
 * the server's status for this policy.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;

import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public class ScheduledMaintenanceTab extends CTabItem {
	public OutagePolicy m_policy = null;
	private ScheduledMaintenanceDetailsComposite m_detailsComposite = null;
	public String m_server = null;

	public ScheduledMaintenanceTab(OutagePolicy p, CTabFolder parent, int style, String server) {
		super(parent, style);
		m_server = server;
		init(p);
	}

	public ScheduledMaintenanceTab(OutagePolicy p, CTabFolder parent, int style, int index, String server) {
		super(parent, style, index);
		m_server = server;
		init(p);
	}

	public void init(OutagePolicy p) {
		if (p == null) {
			p = new OutagePolicy(UUID.randomUUID().toString(), "New_Maintenance_" + System.currentTimeMillis());
		}
		m_policy = p;
		setData("TABID", p.getID());
		setImage(BMUI.IMAGE_OUTAGE);
		// A non-empty server name is appended after "@@", so policy "Backup" on server "srvA" is
		// titled "Backup@@srvA".
		if (m_server!=null && m_server.length()>0) {
			setText(m_policy.getName()+"@@"+m_server);
		} else {
			setText(m_policy.getName());
		}
		m_detailsComposite = new ScheduledMaintenanceDetailsComposite(this, getParent(), SWT.NONE);
		// m_policy must already be assigned here, because isReadOnly looks up the server status by
		// m_policy's ID.
		m_detailsComposite.setServerPolicy(m_policy, isReadOnly(), m_server);
		setControl(m_detailsComposite);
		AgentScheduledMaintenanceView.addTab(this);
	}

	public boolean isDirty() {
		return m_detailsComposite.isDirty();
	}

	public ScheduledMaintenanceDetailsComposite getDetailComposite() {
		return m_detailsComposite;
	}

	@Override
	public void dispose() {
		super.dispose();
		m_detailsComposite.dispose();
		// Unregisters by the same policy ID that was stored as the tab's "TABID" data in init.
		AgentScheduledMaintenanceView.closeTab(m_policy.getID());
	}

	public boolean isReadOnly() {
		boolean isReadOnly = false;
		// Users below OWNER rights are always read-only. For the others, a missing status (null)
		// leaves the tab editable, and an access level at or below ACCESS_READONLY makes it
		// read-only.
		if (Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES) < UserRight.OWNER) {
			isReadOnly = true;
		} else {
			ServerPolicyStatus s = OutagePoliciesManager.getInstance()
					.getServerPolicyStatus(m_policy.getID());
			if (s != null && s.m_access <= ServerPolicyStatus.ACCESS_READONLY) {
				isReadOnly = true;
			}
		}
		return isReadOnly;
	}
}
