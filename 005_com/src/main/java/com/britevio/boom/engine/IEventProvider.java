package com.britevio.boom.engine;

import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.ISEventUpdateListener;
import com.britevio.shared.SEvent;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;

public interface IEventProvider {

	
	/**
	 * Values returned by getType.
	 */
	public static final int DEFAULT = 0;
	public static final int OUTAGE  = 1;
	
	/**
	 * isActOrAcknEV is passed unchanged on both registration and removal.
	 */
	void registerRefreshable(IRefreshable ref,boolean isActOrAcknEV);

	void unregisterRefreshable(IRefreshable ref,boolean isActOrAcknEV);
			
	/**
	 * Closed events appear as "Ackn" in the iterator, lookup and total method names below.
	 */
	public Map<String, SEvent> getActiveMap();
	
	public Map<String, SEvent> getClosedMap();
	
	/**
	 * Get an iterator over active events
	 * @return Iterator
	 */
	public Iterator<String> getActive();

	/**
	 * Get an iterator over closed events
	 * @return Iterator
	 */
	public Iterator<String> getAckn();
	
	/**
	 * Get an active event
	 * @param id event id
	 * @return
	 */
	public SEvent getActive(String id);
	
	/**
	 * Get an closed event
	 * @param id event id
	 * @return
	 */
	public SEvent getAckn(String id);
		
	/**
	 * Get event (active/closed)
	 * @param id event id
	 * @return
	 */
	public SEvent getEvent(String id);

	void addTableToRefresh(TableViewer t);
	void removeTableFromRefresh(TableViewer t);

	/**
	 * Enable/Disable event updates filtering 
	 * @param isEnabled
	 */
	public void enable(boolean isEnabled);

	/**
	 * Event Provider type<br>
	 * DEFAULT = 0<br>
	 * OUTAGE  = 1<br>
	 * @return
	 */
	public int getType();
	
	/**
	 * Totals for active and closed events. The per-severity counters follow the same active/closed
	 * split.
	 */
	public int getTotalActualMessages();
	public int getTotalAcknMessages();
	
	/**
	 * Active Unknown
	 * @return
	 */
	public int getNumUnknMessagesActive();

	/**
	 * Active Normal
	 * @return
	 */
	public int getNumNormMessagesActive();
	
	/**
	 * Active Warning
	 * @return
	 */
	public int getNumWarnMessagesActive();

	/**
	 * Active Minor
	 * @return
	 */
	public int getNumMinorMessagesActive();
    
	/**
	 * Active Major
	 * @return
	 */
	public int getNumMajorMessagesActive();

	/**
	 * Active Critical
	 * @return
	 */
	public int getNumCritMessagesActive();
	
	/**
	 * Closed Unknown
	 * @return
	 */
	public int getNumUnknMessagesClosed();

	/**
	 * Closed Normal
	 * @return
	 */
	public int getNumNormMessagesClosed();
	
	/**
	 * Closed Warning
	 * @return
	 */
	public int getNumWarnMessagesClosed();

	/**
	 * Closed Minor
	 * @return
	 */
	public int getNumMinorMessagesClosed();
    
	/**
	 * Closed Major
	 * @return
	 */
	public int getNumMajorMessagesClosed();

	/**
	 * Closed Critical
	 * @return
	 */
	public int getNumCritMessagesClosed();
	
	/**
	 * Implementations must keep the "Litener" spelling of these method names.
	 */
	void registerSEventUpdateLitener(ISEventUpdateListener reg);
	
	void unregisterSEventUpdateLitener(ISEventUpdateListener reg);
}
