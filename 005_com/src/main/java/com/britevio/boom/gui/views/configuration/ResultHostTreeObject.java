package com.britevio.boom.gui.views.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Tree object for hosts and their aliases
 */
public class ResultHostTreeObject {

	private ResultHostTreeObject m_parent;
	private String m_hostName = "";
	private String m_agentID = "";
	private String m_alias = "";
	private int m_type = -1;
	private List<ResultHostTreeObject> m_children = new ArrayList<ResultHostTreeObject>();

	public static int ROOT = -1;
	public static int HOST = 0;
	public static int ALIAS = 1;

	/**
	 * 
	 * Class Constructor
	 * 
	 * @param parent tree object parent
	 * @param type Type of tree object (ROOT,HOST,ALIAS)
	 * @param name hostname or alias name of the tree object
	 */
	public ResultHostTreeObject(ResultHostTreeObject parent, int type, String name) {
		m_parent = parent;
		m_type = type;
		// The literal cases 0 and 1 must match HOST and ALIAS. A ROOT object keeps an empty host
		// name and alias.
		switch (m_type) {
		case (0): //HOST
			m_hostName = name;
			break;
		case (1): //ALIAS
			// The bar is escaped because split takes a regex. "agent|db" gives agent ID "agent"
			// and alias "db". "db" gives only an alias. Three or more parts leave both empty. The
			// name must not be null for ALIAS.
			String[] split = name.split("\\|");
			if (split.length == 1) {
				m_alias = split[0];
			} else if (split.length == 2) {
				m_agentID = split[0];
				m_alias = split[1];
			}
			break;
		}
	}

	public boolean isRoot() {
		if (m_type == ROOT) {
			return true;
		}
		return false;
	}

	public boolean isHost() {
		if (m_type == HOST) {
			return true;
		}
		return false;
	}

	public boolean isAlias() {
		if (m_type == ALIAS) {
			return true;
		}
		return false;
	}

	public ResultHostTreeObject getParent() {
		return m_parent;
	}

	public int getType() {
		return m_type;
	}

	/**
	 * Searches direct children only and returns the first match. The name must not be null.
	 */
	public ResultHostTreeObject getHost(String name) {
		Iterator<ResultHostTreeObject> it = m_children.iterator();
		while (it.hasNext()) {
			ResultHostTreeObject host = it.next();
			if (name.equals(host.getHostName())) {
				return host;
			}
		}
		return null;
	}

	/**
	 * An alias reports its parent host's name. ROOT returns "".
	 */
	public String getHostName() {
		String resultHost = "";
		switch (m_type) {
		case (0): //HOST
			resultHost = m_hostName;
			break;
		case (1): // ALIAS
			resultHost = m_parent.getHostName();
			break;
		}
		return resultHost;
	}

	public void setHostName(String name) {
		m_hostName = name;
	}

	/**
	 *  Adds a host tree object to the alias list of the tree object
	 * 
	 * @param name Hostname
	 */
	public void addHost(String name) {
		// Hosts are added only under ROOT and aliases only under a host, so the tree is at most
		// root, host, alias.
		if (m_type == ROOT) {
			m_children.add(new ResultHostTreeObject(this, HOST, name));
		}
	}

	/**
	 * Returns the live child list, so changes to it change the tree.
	 */
	public List<ResultHostTreeObject> getAliases() {
		return m_children;
	}

	/**
	 * Called on ROOT, this collects every alias of every host, in host order.
	 */
	public List<ResultHostTreeObject> getAliasesRecursive() {
		List<ResultHostTreeObject> res = new LinkedList<ResultHostTreeObject>();
		if (m_children == null || m_children.size() == 0) {
			return res;
		}
		Iterator<ResultHostTreeObject> it = m_children.iterator();
		while (it.hasNext()) {
			ResultHostTreeObject hto = it.next();
			if (hto.isAlias()) {
				res.add(hto);
			}
			res.addAll(hto.getAliasesRecursive());
		}
		return res;
	}

	public String getAliasName() {
		return m_alias;
	}

	/**
	 * Adds an alias tree object to the child list of the host tree object
	 * 
	 * @param fullName Alias name (agentID|alias name or alias name only)
	 */
	public void addAlias(String fullName) {
		if (isHost()) {
			m_children.add(new ResultHostTreeObject(this, ALIAS, fullName));
		}
	}

	/**
	 * Removes list of alias tree objects from the tree object
	 * 
	 * @param elements List of alias tree objects
	 */
	public void removeAliases(List<ResultHostTreeObject> elements) {
		if (isHost()) {
			for (int i = 0; i < elements.size(); i++) {
				ResultHostTreeObject mto = elements.get(i);
				// This class does not override equals, so removal matches by identity.
				if (m_children.contains(mto)) {
					m_children.remove(mto);
				}
			}
		}
	}

	public void removeAllAliases() {
		if (isHost()) {
			m_children.clear();
		}
	}

	public String getAgentID() {
		return m_agentID;
	}
}
