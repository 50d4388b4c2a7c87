/*
 * Offers a menu action that asks the server to push the selected binary packages to every proxy
 * server. The constructor enables it only for users with at least owner rights on binaries, when
 * getSlaves(1) is not empty and the selection holds at least one binary-assignment node. run then
 * builds the command text from those same nodes and starts the request.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;

public class PushBinPackagesOnProxies extends Action
{
	StructuredSelection m_ssel = null;
	public PushBinPackagesOnProxies(StructuredSelection ssel)
	{
		m_ssel = ssel;
		setText("Push Packages to all Proxy Servers");
		// Starts disabled, so if any check below fails the action stays off.
		setEnabled(false);
		if (Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER)
			setEnabled(false);
		else if (Repository.getInstance().getSlaves(1).size() > 0)
		{
			Iterator it = m_ssel.iterator();
			while (it.hasNext())
			{
				Object o = it.next();
				if (o instanceof GroupTreeObject)
				{
					GroupTreeObject gto = (GroupTreeObject)o;
					if (gto.getTreeObject().getType().equals(BMUI.type_assignment_bin))
					{
						setEnabled(true);
						break;
					}
				}
			}
		}
	}
	public void run()
	{
		StringBuffer sb = new StringBuffer();
		// Each selected binary name is appended in double quotes, giving text such as UPD_BINARIES
		// "pkgA" "pkgB".
		sb.append("UPD_BINARIES ");
		Iterator it = m_ssel.iterator();
		while (it.hasNext())
		{
			Object o = it.next();
			if (o instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject) o;
				if (gto.getTreeObject().getType().equals(BMUI.type_assignment_bin))
				{
					sb.append('"').append(gto.getName()).append("\"");
					if (it.hasNext())
						sb.append(' ');
				}
			}
		}
		// The target array holds the single entry "*".
		ServerClient sc = new ServerClient("TRIGGER_MASTER_UPDATE", sb.toString(),new String[] { "*" });
		sc.start();
	}
}
