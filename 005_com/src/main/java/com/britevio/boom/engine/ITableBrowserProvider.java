package com.britevio.boom.engine;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;

/**
 * Content, label and colour provider for an event table that switches between active and closed
 * events. getType uses the DEFAULT/OUTAGE values of IEventProvider.
 */
public interface ITableBrowserProvider extends IStructuredContentProvider, ITableLabelProvider, ITableColorProvider {

	/**
	 * Is Active view on?
	 * @return boolean
	 */
	public boolean isShowActive();
	
	/**
	 * Set view to the Active type
	 * @param isActive
	 */
	public void setShowActive(boolean isActive);
	
	/**
	 * Active Unknown
	 * @return
	 */
	public int getNumUnknMessages();

	/**
	 * Active Normal
	 * @return
	 */
	public int getNumNormMessages();
	
	/**
	 * Active Warning
	 * @return
	 */
	public int getNumWarnMessages();

	/**
	 * Active Minor
	 * @return
	 */
	public int getNumMinorMessages();
    
	/**
	 * Active Major
	 * @return
	 */
	public int getNumMajorMessages();

	/**
	 * Active Critical
	 * @return
	 */
	public int getNumCritMessages();

	/**
	 * Total Active
	 * @return
	 */
	public int getTotalActualMessages();
	
	/**
	 * Total Closed
	 * @return
	 */
	public int getTotalAcknMessages();

	/**
	 * Get Event provider
	 * @return
	 */
	public IEventProvider getEventProvider();
	
	/**
	 * Enable or disable the provider
	 * @param isEnabled
	 */
	public void enable(boolean isEnabled);
	
	/**
	 * Grid Provider type<br>
	 * DEFAULT = 0<br>
	 * OUTAGE  = 1<br>
	 * @return
	 */
	public int getType();

	/**
	 * The content and the label provider both declare dispose(); one method serves both.
	 */
	@Override
	public void dispose();
}
