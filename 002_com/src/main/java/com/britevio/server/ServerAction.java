/*
 * Base for tasks run by ServerActionsManager: run calls onRun, then handleResult with any
 * throwable swallowed, then sets isFinished, which the manager polls. A positive reschedule delay
 * in ms makes the manager queue the action again.
 */
package com.britevio.server;

public abstract class ServerAction implements Runnable  {
	
	volatile boolean isFinished = false;
	
	protected int m_reschedule = -1;
	
	public void run() {
		try {
			onRun();
		} finally {
			try {
				handleResult();
			} catch ( Throwable e) {}
			isFinished = true;
		}
	}
	abstract public String getActionID();
	abstract public void onRun();
	abstract public void handleResult();
	public void onInit() {}
	public void onReSchedule() {}
	
	public boolean isFinished()
	{
		return isFinished;
	}
	
	abstract public boolean isSuccess();
	public int getRescheduleDelay() {
		return m_reschedule;
	}
	/**
	 * Identity is the action ID, so the manager rejects a second action with the same ID.
	 */
	public boolean equals(Object obj ) {
		if (obj == null || ! (obj instanceof ServerAction))
			return false;
		return getActionID().equals( ((ServerAction)obj).getActionID() );
	}
	public int hashCode() {
		return getActionID().hashCode();
	}
}
