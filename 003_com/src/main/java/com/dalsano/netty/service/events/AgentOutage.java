package com.dalsano.netty.service.events;

/**
 * Every field is public and boxed and starts null, so readers must tell an unset value from false
 * or 0.
 */
public class AgentOutage {
	
	/**
	 * true - begin of power saving
	 * false - end of power saving
	 */
	public Boolean start = null;
	/**
	 * guid of alerts for deletion
	 */
	public String id = null;
	/**
	 * power saving duration
	 */
	public Long duration = null;
	/**
	 * power saving interval, 0 - no repetition
	 */
	public Long interval = null;
	/**
	 * reaction for close alert during power saving (close or no action)
	 */
	public Integer action = null;
	/**
	 * action after saving ends
	 */
	public Integer postactiion = null;
	/**
	 * filter to match for alert to be closed
	 */
	public String filters = null;

}
