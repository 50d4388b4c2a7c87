package com.britevio.boom.gui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.ProgressProvider;

/**
	 * Progress provider that hands the same monitor to every job;
	 * falls back to a NullProgressMonitor if none is given.
	 */
	public class BProgressProvider extends ProgressProvider {

		/**
		 * Every job gets this same monitor. A null constructor argument is replaced, so m_pm is
		 * never null.
		 */
		IProgressMonitor m_pm = new NullProgressMonitor();
		
		public BProgressProvider(IProgressMonitor mon) {
			if (mon != null) 
				m_pm = mon;
			else
				m_pm = new NullProgressMonitor();
		}
		
		public IProgressMonitor createMonitor(Job job) {
			return m_pm;
		}

		public IProgressMonitor getDefaultMonitor() {
			return m_pm;
		}
		
	}
