package com.britevio.boom.gui.dialogs;

import com.britevio.shared.SEvent;

import java.util.Set;

/**
 * Blueprint for dialog interface which update elements on every singe change 
 *
 */
public interface ISEventUpdateListener
{
//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Updates single element
	 * @param event
	 */
	public void update (SEvent event);
	
	/**
	 * Updates set of elements 
	 * @param events
	 */
	public void update (Set<SEvent> events);
	
	/**
	 * Cleans all data
	 */
	public void cleanAll();

//////////////////////////////////////////////////////////////////////////////////////////////////

}
