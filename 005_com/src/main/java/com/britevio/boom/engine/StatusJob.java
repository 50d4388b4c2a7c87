/*
 * UI job that pushes m_message and m_isERROR to the global status display; callers set these
 * public fields before scheduling, and nothing happens without an instance.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.GlobalStatus;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Set running status 
 */

public class StatusJob extends UIJob {
	public String m_message="";
	public boolean m_isERROR = false;
	/*@param job name
	 * 
	 */
	public StatusJob( String name) {
		super(name);
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		if (GlobalStatus.m_instance != null) {
			GlobalStatus.m_instance.setStatus(m_message, m_isERROR);
		}
		return Status.OK_STATUS;
	}

}
