package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;

/**
 * Propagate the changes to the linked model objects
 */
public interface IRefreshListener {
	
	/**
	 * Receives the changed tree object whose change must reach linked model objects.
	 */
	public void linkedRefresh(GroupTreeObject element);
	
}
