/*
 * Wraps a group tree and gathers the names of all its GTOL entries into a HashSet once, at
 * construction, so duplicate names collapse; a null tree leaves the set empty.
 */
package com.britevio.server;

import com.britevio.shared.utils.GroupTreeObject;

import java.util.Collection;
import java.util.HashSet;

/**
 * Wrapper for a GroupTreeObject with cached, guaranteed-unique agent IDs.
 */
public class UserGroupTree {

	private final GroupTreeObject tree;
	private final Collection<String> agentIDs = new HashSet<String>();

	public UserGroupTree(GroupTreeObject tree) {
		this.tree = tree;
		if (tree != null) {
			for (GroupTreeObject gto : tree.getAllGTOLs()) {
				agentIDs.add(gto.getName());
			}
		}
	}

	public GroupTreeObject getTree() {
		return tree;
	}

	/**
	 * Returns the live set.
	 */
	public Collection<String> getAgentIDs() {
		return agentIDs;
	}
}
