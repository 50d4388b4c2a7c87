package com.britevio.boom.engine;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

/**
 * Named job that is run on the UI thread
 * 
 * 
 */
public abstract class UIJob implements Runnable {

	boolean m_isFinished=false;
	private String m_name=null;
	
	/**
	 * @param display
	 */
	public UIJob(Display display, String name) {
		this(name);
	}

	/**
	 * Constructor 
	 */
	public UIJob(String name) {
		// A null name becomes "UIJOB" plus nanoTime, because equals and hashCode rely on the name
		// alone.
		if(name==null){
			StringBuilder sb = new StringBuilder();
			sb.append("UIJOB");
			sb.append(System.nanoTime());
			name=sb.toString();
		}
		m_name=name;

	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		m_isFinished = false;
		try{
			// Implementations get a null progress monitor and must accept it.
			this.runInUIThread(null);
		}catch(Throwable e){
			// Any throwable is passed on to the caller. The finally block still marks the job finished.
			throw e;
		}finally{
			m_isFinished=true;
		}
	}

	/**
	 * @param progressMonitor
	 * 
	 * This method should only be used internally
	 */
	public abstract IStatus runInUIThread(IProgressMonitor progressMonitor);

	/**
	 * @return true once the job has run
	 */
	public boolean isFinished() {
		return m_isFinished;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return m_name;
	}

	/**
	 * @return the job name
	 */
	public String getName() {
		return m_name;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Jobs with equal names are equal, so the manager will not queue a second job under a name
		// already waiting.
		boolean found=false;
		if(obj instanceof UIJob){
			UIJob job=(UIJob)obj;
			String jobName=job.m_name;
			found=m_name.equals(jobName);
		}
		return found;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return m_name.hashCode();
	}
}
