package com.britevio.boom.engine;

import com.britevio.shared.SEvent;

import java.util.List;

/**
 * Write side of the event store. Active and acknowledged (closed) events have separate add,
 * forced-add and remove calls. removeAcknowledged(id, isAutoAck) returns the removed event.
 * fillTable reports whether the store was filled and can be reloaded. checkAcknIDs drops
 * acknowledged IDs missing from the given list.
 */
public interface IEventStorageSubmit {

	/**
	 * * Add SEvent into the storage
	 * 
	 * @param e
	 *            SEvent 
	 */
	public void addEvent(final SEvent e);

	/**
	 * * Force add SEvent into the storage
	 * 
	 * @param e
	 *            SEvent 
	 */
	public void addEventForced(final SEvent e);

	/**
	 * Remove SEvent from the storage
	 * 
	 * @param id
	 *            String
	 * @param state
	 *            char
	 */
	public void removeID(String id,final char state);
	
	/**
	 * Remove Closed SEvent from the storage
	 * 
	 * @param id
	 *            String
	 */
	public void removeClosedID(String id);

	/**
	 * * Update SEvent in the storage
	 * 
	 * @param e
	 *            SEvent 
	 */
	public void updateEvent(final SEvent e);


	
	/**
	 * Add Acknowledged SEvent into the storage
	 * 
	 * @param e
	 *            SEvent
	 */
	public void addAcknowledged(final SEvent e);
	
	/**
	 * Add Acknowledged SEvent during server startup
	 * 
	 * @param e
	 *            SEvent
	 */
	public void addAcknowledgedInitial(final SEvent e);

	/**
	 * Force add Acknowledged SEvent into the storage
	 * 
	 * @param e
	 */
	public void addAcknowledgedForced(final SEvent e);
	
	/**
	 * Remove Acknowledged SEvent from the storage
	 * 
	 * @param id
	 *            String The ID of the SEvent
	 * @param isAutoAck boolean
	 */
	public SEvent removeAcknowledged(final String id, final boolean isAutoAck);

	/**
	 * Remove Acknowledged SEvents from the storage
	 */
	public void removeAcknowledged();

	/**
	 * Remove Active SEvents from the storage
	 */
	public void removeActive();

	/**
	 * Remove all storage
	 */
	public void removeAll();

	/**
	 * Fill inner storage
	 * @return true if filled successfully (can be reloaded)
	 */
	public abstract boolean fillTable();

	/**
	 * Check Acknowledged IDs in map if they are 
	 * not in provided collection to remove them (if any)
	 * @param ids
	 */
	public void checkAcknIDs(final List<String> ids);
			
}
