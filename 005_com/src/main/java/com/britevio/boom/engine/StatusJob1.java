/*
 * UI job that sets the global status display's connection indicator to the flag given at
 * construction, and does nothing when no status instance exists.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.GlobalStatus;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StatusJob1  extends UIJob {
	private boolean isActive = false;
	public StatusJob1(String name,boolean isActive ) {
		super(name);
		this.isActive = isActive;
	}	
	public IStatus runInUIThread(IProgressMonitor monitor) {
		if (GlobalStatus.m_instance != null) {
			GlobalStatus.m_instance.setConnectionActive(isActive);
		}
		return Status.OK_STATUS;
	}
}
