/*
 * Fetches the node-group tree assigned to a user through UserManager, turns it into a DOM document
 * with XMLTree and returns it written out as an XML string.
 */
package com.britevio.server.actions;

import com.britevio.ext.IAction;
import com.britevio.server.UserManager;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;

import org.w3c.dom.Document;

/**
 * Loads node group assigned to a user.
 */
public class GetNodeGroup4User implements IAction
{
	@Override
	public String run(String[] parameters, int timeout)
	{
		String res = null;
		// Exactly one parameter, the user name, is required. Otherwise an error string is returned
		// instead of XML.
		if (parameters != null && parameters.length == 1)
		{
			String userName = parameters[0];

			GroupTreeObject tree4User = UserManager.getInstance().getNodeGroups(userName);
				XMLTree xt = new XMLTree();

				Document d = xt.getXML(tree4User);
				res = XMLFactory.writeXml(d);
		} else
		{
			res = "ERROR: Wrong parameters.";
		}

		return res;
	}
}
