package com.britevio.esxi.monitor;

import com.britevio.ext.IMonitorSubmitter;

import java.util.HashMap;

/**
 * Monitor submitter that keeps the last submitted value
 *
 */
public class CollectMonitorSubmitter implements IMonitorSubmitter {

	/**
	 * Only the most recent submission is kept; each call overwrites all four fields, nulls
	 * included. Before the first call the value is 0.0 and the rest are null.
	 */
	private double value;
	private String monitor;
	private String object;
	private HashMap<Object, Object> options;
	
	/*
	 * (non-Javadoc)
	 * @see com.britevio.ext.IMonitorSubmitter#submitMonitorValue(java.lang.String, double, java.lang.String, java.util.HashMap)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void submitMonitorValue(String monitorName, double value, String object, HashMap options) {
		setMonitor(monitorName);
		setValue(value);
		setObject(object);
		// The options map is stored as passed, so later changes the caller makes to it show up
		// through getOptions.
		setOptions(options);
	}

	/**
	 * Set value
	 * 
	 * @param value
	 *        value 
	 */
	public void setValue(double value){
		this.value = value;
	}
	
	/**
	 * Get value
	 * @return value
	 */
	public double getValue(){
		return value;
	}
	
	/**
	 * Set monitor
	 * 
	 * @param monitor
	 *        monitorName 
	 */
	public void setMonitor(String monitor){
		this.monitor = monitor;
	}
	
	/**
	 * Get monitor
	 * @return monitor
	 */
	public String getMonitor(){
		return monitor;
	}

	/**
	 * Set object
	 * 
	 * @param object
	 *        object
	 */
	public void setObject(String object){
		this.object = object;
	}
	
	/**
	 * Get object
	 * @return object
	 */
	public String getObject(){
		return object;
	}
	
	/**
	 * Set options
	 * 
	 * @param options
	 */
	public void setOptions(HashMap<Object, Object> options){
		this.options = options;
	}
	
	/**
	 * Get options
	 * @return options
	 */
	public HashMap<Object, Object> getOptions(){
		return options;
	}
}
