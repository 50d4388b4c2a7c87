/*
 * Starts or stops an indeterminate progress indicator on a shared status line from the UI thread.
 * The constructor used decides which, and jobs compare equal by name alone.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.settings.GenAttribute;
import com.britevio.boom.gui.settings.GenAttributeProps;
import com.britevio.boom.gui.settings.UISettings;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.StatusLineManager;

public class ProgressBarJob extends UIJob {

	
	/**
	 * Assigned from outside; while it is null, both start and stop do nothing.
	 */
	public static StatusLineManager statusLineManager = null;
	private boolean start = true;
	private String message;
	
	/**
	 * The name-only form builds a stop job that ends the current task.
	 */
	public ProgressBarJob(String uiJobName) {
		super(uiJobName);
		start = false;
	}

	public ProgressBarJob(String uiJobName, String message) {
		super(uiJobName);
		this.message = message;
		start = true;
	}
	
	
	public IStatus runInUIThread(IProgressMonitor monitor) {
		if(start) {
			try {
				GenAttribute ga = UISettings.getInstance().getGenAttributes().get(GenAttributeProps.GEN_SHOW_LOADINDI_PROGRESSBAR); 
				// Starting is skipped when the load-indicator setting exists and is not "true"
				// (case-insensitive); stopping ignores the setting.
				if(statusLineManager != null && (ga == null || "true".equalsIgnoreCase(ga.getValue()))) {
					IProgressMonitor progressMonitor = statusLineManager.getProgressMonitor();
					progressMonitor.beginTask(message, IProgressMonitor.UNKNOWN);
					statusLineManager.setMessage(message);
				}
			} catch (Throwable e) {
			}
		} else {
			try {
				if(statusLineManager != null) {
					IProgressMonitor progressMonitor = statusLineManager.getProgressMonitor();
					progressMonitor.done();
				}
			} catch (Throwable e) {
			}
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Jobs with the same name are equal whatever their message or start flag.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ProgressBarJob) {
			ProgressBarJob pj = (ProgressBarJob)obj;
			return this.getName() == null ? pj.getName() == null : this.getName().equals(pj.getName());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return this.getName() == null ? 0 : this.getName().hashCode();
	}
	

}
