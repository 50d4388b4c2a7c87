package com.britevio.ext;

/**
 * A monitor plug-in. The agent creates it through its static getInstance(String monitor,
 * String[] parameters), sets the message submitter and calls runMonitor; stop ends it.
 */
public interface IMonitor {
	public String runMonitor();

	public void setMessageSubmitter(IMessage submitter);

	public void stop();
}
