/*
 * Tab item that shows and edits one server policy, optionally for a named slave server. Both
 * constructors run init, which picks the details composite that matches the policy's type, sets it
 * as the tab's control and registers the tab with ServerPolicyView. dispose unregisters the tab by
 * policy ID. Read-only mode is decided in init from the user's right and the policy's access
 * status.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyStatus;

import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

public class ServerPolicyTab extends CTabItem 
{
	ModifyServerPolicy m_policy = null;
	private ServerPolicyDetailsComposite m_detailComposite = null;
	/**
	 * Null or empty means the tab title carries no server suffix.
	 */
	public String m_server = null;
	
	public ServerPolicyTab(ModifyServerPolicy p, CTabFolder parent, int style, String server) 
	{
		super(parent, style);
		m_server = server;
		init(p);
	}

	public ServerPolicyTab(ModifyServerPolicy p, CTabFolder parent, int style, int index, String server) 
	{
		super(parent, style, index);
		m_server = server;
		init(p);
	}
		
	public void init(ModifyServerPolicy p) 
	{
		// A null policy opens a new ExtendedServerPolicy with a random UUID as ID and a
		// timestamped name.
		if(p == null) 
		{
			p = new ExtendedServerPolicy(UUID.randomUUID().toString(), "New_ServerPolicy_" + System.currentTimeMillis());
		}
		m_policy = p;

		setData("TABID", p.getID());
		setImage(BMUI.IMAGE_MODIFYPOL);
		
		// For a slave server the title becomes name@@server, e.g. Policy1@@srv2.
		if(m_server != null && m_server.length() > 0)
			setText(m_policy.getName() + "@@" + m_server);
		else
			setText(m_policy.getName());

		if(m_policy instanceof ExtendedServerPolicy)
		{
			m_detailComposite = new ExtendedPolicyDetailsComposite(this, getParent(), SWT.NONE, m_server);
			m_detailComposite.setServerPolicy(m_policy, isReadOnly());
		}
		else
		{
			m_detailComposite = new ServerPolicyDetailsComposite(this, getParent(), SWT.NONE, m_server);
			m_detailComposite.setServerPolicy(m_policy, isReadOnly());
		}
		setControl(m_detailComposite);
		
		ServerPolicyView.addTab(this);
	}

	public boolean isDirty() 
	{
		return m_detailComposite.isDirty();
	}

	public ServerPolicyDetailsComposite getPolicyDetailComposite() 
	{
		return m_detailComposite;
	}

	/**
	 * After the widget is disposed, the tab is removed from the view's registry by policy ID.
	 */
	public void dispose() 
	{
		super.dispose();
		ServerPolicyView.closeTab(m_policy.getID());
	}
	
	/**
	 * Read-only when the user's right for modifying policies is below OWNER, or when the policy's
	 * status grants at most ACCESS_READONLY. With no provider or no status, only the right check
	 * decides.
	 */
	public boolean isReadOnly()
	{
		boolean isReadOnly = false;
		//Check access rights:
		if (Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES) < UserRight.OWNER)
		{
			isReadOnly = true;
		}
		else
		{
			//Check rights for this specific policy
			ServerPolicyTableProvider pr = ServerPolicyView.getProvider();
			if( pr != null)
			{
				ServerPolicyStatus s = pr.getServerPolicyStatus(m_policy.getID());
				if(s != null)
				{
					if( s.m_access <= ServerPolicyStatus.ACCESS_READONLY)
					{
						isReadOnly = true;
					}
				}
			}
		}

		return isReadOnly;
	}
}
