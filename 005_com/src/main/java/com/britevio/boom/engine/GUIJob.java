/*
 * Carries a finished server command's name, success flag and result into a UI job, whose
 * runInUIThread passes them to the Repository singleton's processResult. Instances are made only
 * through getRepositoryRefresh, which also uses the command as the job name.
 */
package com.britevio.boom.engine;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GUIJob extends UIJob {

	private String m_command = null;
	private Object m_result = null;
	private boolean m_isSuccessful = false;
	
	public static GUIJob getRepositoryRefresh(String cmd, boolean isSuccess, Object o) {
		GUIJob j = new GUIJob(cmd);
		j.m_command = cmd;
		j.m_result = o;
		j.m_isSuccessful = isSuccess;
		return j;
	}

	private GUIJob(String name) {
		super(name);
	}

	/**
	 * Run Repository.processResult in UI Thread.
	 */
	public IStatus runInUIThread(IProgressMonitor monitor) {
		Repository.getInstance().processResult(m_command,
				m_isSuccessful, m_result);
		return Status.OK_STATUS;
	}

}
