/*
 * Runs IRunnableExt jobs from one dispatcher thread, which starts no more than m_maxThreads of
 * them at a time. A job enters either the immediate queue or the delayed map with an absolute
 * start time. On each pass, the run loop drops finished jobs from the running list; when a slot is
 * free, it moves due delayed jobs into the queue and starts the next queued job. The scheduling
 * methods notify m_lock so an idle loop wakes before its one-second wait ends. setPaused stops
 * dispatching but keeps the queues.
 */
package com.britevio.boom.engine;

import com.britevio.ctrl.sc.IRunnableExt;
import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is thread Manager to restrict running 
 * to a maximum of given thread-slots<br>
 * <br>
 * For delayed/planned scheduling<br> 
 * "isScheduledOrDelayedOrRunning" is data get provider
 * to be called for object check
 */

public class JobManager extends Thread{

	/**
	 * The limit is static and public, so a change takes effect at the next loop pass of the
	 * running instance.
	 */
	public static int m_maxThreads = 3;
	public LinkedBlockingQueue<IRunnableExt> m_queue = new LinkedBlockingQueue<IRunnableExt>();
	/**
	 * Maps each delayed job to its absolute start time in milliseconds.
	 */
	public Map<IRunnableExt,Long> m_queueDelayed = new ConcurrentHashMap<IRunnableExt,Long>(5);
	public List<IRunnableExt> m_queueRunning = new ArrayList<IRunnableExt>(m_maxThreads);
    
	private Object m_lock = new Object();
	
	private static JobManager m_instance = null;
	boolean isPaused = false;

	private static final RTLogger logger = new RTLogger(JobManager.class);

	/**
	 * The first call also starts the dispatcher thread, so the loop runs as soon as the instance
	 * exists.
	 */
	public static JobManager getInstance() {

		if (m_instance == null) {
			synchronized (JobManager.class) {
				if (m_instance == null) {
					m_instance = new JobManager("JobManager");
					m_instance.start();
				}
			}
		}
		return m_instance;
	}
	
	private JobManager() {
		super();
	}

	private JobManager(IRunnableExt target, String name) {
		super(target, name);
	}

	private JobManager(IRunnableExt target) {
		super(target);
	}

	private JobManager(String name) {
		super(name);
	}

	private JobManager(ThreadGroup group, IRunnableExt target, String name,
			long stackSize) {
		super(group, target, name, stackSize);
	}

	private JobManager(ThreadGroup group, IRunnableExt target, String name) {
		super(group, target, name);
	}

	private JobManager(ThreadGroup group, IRunnableExt target) {
		super(group, target);
	}

	private JobManager(ThreadGroup group, String name) {
		super(group, name);
	}

	

	public int getQueueSize() {
		return m_queue.size();
	}
	
	public int getQueueDelayedSize() {
		return m_queueDelayed.size();
	}


	/**
	 * A job counts as busy if it is in any of the immediate queue, the delayed map or the running
	 * list.
	 */
	public boolean isScheduledOrDelayedOrRunning(final IRunnableExt client) {
		
		if( !m_queueDelayed.containsKey(client) 
			&& !m_queue.contains(client) 
			&&!m_queueRunning.contains(client))
		{
			return false;
		} else {
			return true;
		}
	}

	
	/**
	 * Put coming request into the delayed queue<br>
	 * if this Request is already planned, check it's time<br>
	 * and set it to a lower planned value<br>
	 * 
	 * @param client
	 * @param delay_ms
	 */
	public void schedule(final IRunnableExt client, final long delay_ms) {

		// Example: a delay of 5000 at time T gives T+5000. If the job was already stored for
		// T+2000, nothing changes; if it was stored for T+9000, it moves to T+5000.
		long scheduledStart = System.currentTimeMillis() + delay_ms;
		
		Long scheduledStartStored = m_queueDelayed.get(client);
		
		if(scheduledStartStored == null) {
			m_queueDelayed.put(client, scheduledStart);
			
			synchronized(m_lock) {
				m_lock.notifyAll();
			}
			
		} else if(scheduledStartStored > scheduledStart) {
			m_queueDelayed.put(client, scheduledStart);
			
			synchronized(m_lock) {
				m_lock.notifyAll();
			}
		}
		
	}
	
	/**
	 * Does nothing for null or for a job already queued or delayed; a job that is currently
	 * running is still accepted, and the run loop defers it later.
	 */
	public void schedule(final IRunnableExt client) {
		if(client == null) return;
		if(m_queue.contains(client)) return;
		if(m_queueDelayed.containsKey(client)) return;
		
		while(m_queue.add(client) == false) {
				try {
					Thread.sleep(100);
				} catch (Throwable e) {/*IGNORE*/}
		}
		
		synchronized(m_lock) {
			m_lock.notifyAll();
		}
	}
	
	public void run() {
		
		while (true) {

			/** 
			 * To prevent "0 while" in manager and consuming performance
			 */
			if (m_queue.size() == 0 && m_queueDelayed.size() == 0 ) {

				synchronized(m_lock) {
					try {
						m_lock.wait(1000);
					} catch (InterruptedException e) {/*IGNORE*/}
					
					// Interruption ends the thread only at this idle wait or in the paused branch.
					if(isInterrupted()) return;
				}

			} 
			else {
				try {
					Thread.sleep(100);
				} catch (Throwable e) {/*IGNORE*/}
			}

			if(!isPaused) {
				try {
					/*
					 * Remove finished from running pool
					 */
					Iterator<IRunnableExt> it = m_queueRunning.iterator();
					while(it.hasNext()) {
						IRunnableExt running = it.next(); 
						// Slots are freed only here, when a job reports it has finished, so a job
						// that never finishes keeps its slot.
						if(running.isFinished()) {
							it.remove();
						} 							
					}
					

					if(m_queueRunning.size() < m_maxThreads) {
						

						/* Check planned objects to run*/
						Iterator<Map.Entry<IRunnableExt, Long>> itc =  m_queueDelayed.entrySet().iterator();
						while(itc.hasNext()) {
							Map.Entry<IRunnableExt, Long> en = itc.next();
							if(System.currentTimeMillis() >= en.getValue()) {
								m_queue.add(en.getKey());
								itc.remove();
							}
						}

							
							// At most one job starts per loop pass, so with the 100 ms pacing a
							// burst of queued jobs starts at no more than about ten per second.
							IRunnableExt job = m_queue.poll();
							if(job != null) {
							// check
								if(m_queueRunning.contains(job)) {
									RTLogger.print(5, "JobDelayAlreadyRunning "+job);
									schedule(job, 1000); // same object already running, wait for better times
								} 
								else 
								{
									job.start();
									RTLogger.print(5, "JobStart "+job);
									m_queueRunning.add(job);
								}										
							}
						
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) {
													
							/*IGNORE*/
						}
					}
				} catch (Throwable e) { /*IGNORE*/}
				
				if(m_queue.size() > 10) {
					logger.trace("JM queue sizes: {}",m_queue.size());
				}
			   
			} else {
				try {
					Thread.sleep(500);
				} catch (Throwable e) {/*IGNORE*/}

				if(isInterrupted()) return;
			}
			
			
		}
	}
	
	

	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	/**
	 * Clears only pending jobs; jobs that are running stay in the running list until they finish.
	 */
	public void clean() {
		try {
			m_queue.clear();
			m_queueDelayed.clear();			
		} catch (Throwable e) {/*IGNORE*/	}
	}
}
