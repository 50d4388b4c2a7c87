/*
 * Runs UIJob objects one at a time on the SWT UI thread, fed from a queue by a single background
 * thread. Callers get the shared instance through getInstance or getTestInstance, then add jobs
 * with schedule and can take them back with removeJob. The thread waits for the workbench unless
 * it is in test mode, then polls the queue and runs each job with Display.syncExec. It logs jobs
 * that are slow or that fail.
 */
package com.britevio.boom.engine;

import com.britevio.log.RTLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A single thread for all ui job execution
 * 
 * 
 */
public class UIJobManager extends Thread {

    public LinkedBlockingQueue<UIJob> m_queue = new LinkedBlockingQueue<UIJob>();

    /**
     * Volatile so the double-checked creation in both getters publishes a fully built instance.
     */
    private static volatile UIJobManager m_instance = null;
    
    private boolean m_testOnly=false;

    /**
     * Whichever getter is called first creates the shared instance. If getTestInstance comes
     * first, the manager skips waiting for the workbench.
     */
    synchronized public static UIJobManager getTestInstance() {
    	if (m_instance == null) {
            synchronized (UIJobManager.class) {
                if (m_instance == null) {
                	m_instance = new UIJobManager();
                	m_instance.m_testOnly=true;
                	m_instance.start();
                	m_instance.setName("UIJM");
                }
            }
        }
        return m_instance;
    }

    
    public static UIJobManager getInstance() {
        if (m_instance == null) {
            synchronized (UIJobManager.class) {
                if (m_instance == null) {
                	m_instance = new UIJobManager();
                	m_instance.start();
                	m_instance.setName("UIJM");
                }
            }
        }
        return m_instance;
    }

    /**
     * Both getters use only this no-argument constructor.
     */
    private UIJobManager(){}

    private UIJobManager(Runnable target, String name) {
        super(target, name);
    }

    private UIJobManager(Runnable target) {
        super(target);
    }

    private UIJobManager(String name) {
        super(name);
    }

    private UIJobManager(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
    }

    private UIJobManager(ThreadGroup group, Runnable target, String name) {
        super(group, target, name);
    }

    private UIJobManager(ThreadGroup group, Runnable target) {
        super(group, target);
    }

    private UIJobManager(ThreadGroup group, String name) {
        super(group, name);
    }

    public synchronized void schedule(UIJob client) {
        // When more than 10 jobs are waiting, the queue's contents are logged at level 3.
        int size = m_queue.size();
        if (size > 10) {
            StringBuffer sb = new StringBuffer();
            sb.append("UI queue ");
            sb.append(m_queue.size());
            sb.append(' ');
            sb.append(m_queue.toString());
            RTLogger.print(3, sb);
        }
        // contains relies on UIJob.equals, which compares names. A job whose name matches a queued
        // job is dropped, and so is a null job.
        if (client != null && !m_queue.contains(client)) {
            // add client to the queue
            client.m_isFinished = false;
            while (!m_queue.add(client)) {
                try {
					Thread.sleep(100);
				} catch (Throwable e) {
					// concurrency
				}
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
    	
    	// Polls every 100 ms until the workbench runs, then waits a further 2 seconds before
    	// taking jobs.
    	while ((!this.m_testOnly) && (!PlatformUI.isWorkbenchRunning())) {
    		try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// don't care
			}
    	}
    	
    	try {
			Thread.sleep(2000);
		} catch (Throwable e) {
			// safety catch
		}
		// run forever
        for(;;){
            try {
            	for(;;){ // the outer for(;;) restarts this loop if polling throws an exception
                    // Returns null after 10 seconds with no job, and the loop then polls again.
                    UIJob job = m_queue.poll(10, TimeUnit.SECONDS);
                    if(job!=null){
                        try {
                             Display disp = Display.getDefault();
                             // A job taken from the queue while the display is missing or disposed
                             // is dropped without running. Its isFinished stays false.
                             if (disp != null && !disp.isDisposed()) {

                                 long start = System.currentTimeMillis();
                            	 // Blocks this thread until the job ends on the UI thread, so jobs
                            	 // run strictly in queue order.
                            	 disp.syncExec(job);

                            	 long delta = System.currentTimeMillis() - start;
                            	 // Jobs that take more than 1000 ms are logged at level 2 under
                            	 // their name.
                            	 if (delta > 1000) {
                            		 StringBuffer sb = new StringBuffer();
                            		 sb.append("Slow ui job discovered: ");
                            		 sb.append(job.getName());
                            		 sb.append(" delta ms=");
                            		 sb.append(delta);
                            		 RTLogger.print(2, sb.toString());
                            	 }

                            	 // give other's time to syncExec
                            	 Thread.yield();
                             } 
                        } catch (Throwable e) {
                            // Failures raised from the job or from the display are logged here, so
                            // one failing job does not stop the loop.
                            RTLogger.print(4, "UIJob failed", e);
                        }
                    }
            	}
            } catch (Throwable e) {
                // ignored, keep polling
            }
        }
    }

	/**
	 * @param e the job to remove from the queue
	 * @return true if the job was queued
	 */
	public boolean removeJob(final UIJob e) {
		// Removal matches by job name through UIJob.equals.
		return m_queue.remove(e);
		
	}
}
