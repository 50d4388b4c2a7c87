/*
 * Runs ServerActions on their own threads, never more than m_maxThreads at a time, from one
 * manager thread started by the first getInstance call. An action is either queued for immediate
 * start in m_queue or stored in m_queueDelayed with its start time. Each loop pass removes
 * finished actions from m_queueRunning and reschedules those with a positive delay. It then moves
 * due delayed actions into m_queue and starts at most one queued action. The schedule methods
 * notify m_lock to cut short the idle wait.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class ServerActionsManager extends Thread {
	public static int m_maxThreads = 10; //max concurrent actions
	public LinkedBlockingQueue<ServerAction> m_queue = new LinkedBlockingQueue<ServerAction>();
	public Map<ServerAction, Long> m_queueDelayed = new ConcurrentHashMap <ServerAction, Long>(5);
	public List<ServerAction> m_queueRunning = new ArrayList<ServerAction>( m_maxThreads );

	private final Object m_lock = new Object();
	private volatile static ServerActionsManager m_instance = null;
	public static ServerActionsManager getInstance() { 

		if (m_instance == null) {
			synchronized(ServerActionsManager.class) {
				if (m_instance == null) {
					ServerActionsManager instance = new ServerActionsManager("ServerActionMgr");
					instance.start();
					m_instance = instance;
				}
			}
		}
		return m_instance;
	}

	private ServerActionsManager() {}
	private ServerActionsManager(Runnable target, String name) {
		super(target, name);
	}
	private ServerActionsManager(Runnable target) {
		super(target);
	}
	private ServerActionsManager(String name) {
		super(name);
	}
	private ServerActionsManager(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
	}
	private ServerActionsManager(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}
	private ServerActionsManager(ThreadGroup group, Runnable target) {
		super(group, target);
	}
	private ServerActionsManager(ThreadGroup group, String name) {
		super(group, name);
	}
	
	/**
	 * The start time is now plus delay, for example 5000 gives a start 5 s from now. Only the two
	 * waiting queues are checked for duplicates, not running actions.
	 */
	public boolean schedule(ServerAction client,long delay_ms)
	{
		if (m_queueDelayed.containsKey(client))
			return false;
		if (m_queue.contains(client))
			return false;
		client.onInit();
		m_queueDelayed.put(client, System.currentTimeMillis()+delay_ms);
		synchronized(m_lock){
			m_lock.notifyAll();
		}
		return true;
	}
	/**
	 * Same as the delayed schedule, but calls onReSchedule instead of onInit. The run loop uses it
	 * for repeating actions.
	 */
	public boolean reschedule(ServerAction client,long delay_ms)
	{
		if (m_queueDelayed.containsKey(client))
			return false;
		if (m_queue.contains(client))
			return false;
		client.onReSchedule();
		m_queueDelayed.put(client, System.currentTimeMillis()+delay_ms);
		synchronized(m_lock){
			m_lock.notifyAll();
		}
		return true;
	}	
	public boolean schedule(ServerAction client)
	{
		if (client == null) return false;
		if (m_queue.contains(client))
			return false;
		if (m_queueDelayed.containsKey(client))
			return false;
		
		client.onInit();
		while (! m_queue.offer(client))
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Throwable e)
			{
			}
		}
		synchronized(m_lock){
			m_lock.notifyAll();
		}
		return true;
	}
	@Override
	public void run() {
		while(true) {
			// With nothing waiting, the loop sleeps up to 100 ms or until a schedule call notifies
			// the lock.
			if (  m_queue.size() == 0 && m_queueDelayed.size() == 0 ) {
				synchronized(m_lock)
				{
					try {
						m_lock.wait(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			try
			{
				//check running
				Iterator<ServerAction> it = m_queueRunning.iterator();
				while (it.hasNext()) {
					ServerAction running = it.next();
					if (running.isFinished()) {
						it.remove();
						int repeat = running.getRescheduleDelay();
						if ( repeat > 0 ) {
							// The flag is reset before requeueing, so the next pass does not treat
							// the action as finished again.
							running.isFinished = false;
							reschedule( running, repeat);
						}
					}
				}
	
				//check scheduled and start
				Iterator<ServerAction> itc = m_queueDelayed.keySet().iterator();
				while (itc.hasNext()){
					ServerAction sc = itc.next();
					long timeToStart = m_queueDelayed.get(sc).longValue();
					// An action is due once the current time reaches its start time. Removing
					// through the ConcurrentHashMap iterator is allowed even while schedule adds
					// entries.
					if (System.currentTimeMillis() >= timeToStart ) {
						m_queue.offer(sc);
						itc.remove();
					}
				}
	
				// At most one action starts per pass; when the limit is reached the loop sleeps
				// 100 ms before checking again.
				if (  m_queueRunning.size() < m_maxThreads ) {
					ServerAction job = m_queue.poll();
				    if (job != null) {
						// The thread takes the action ID as its name.
						Thread tr = new Thread( job );
						tr.setName( job.getActionID() );
						tr.start();
						m_queueRunning.add(job);
				    }
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
			catch(Throwable e)
			{
				// Any error is logged and the loop goes on, so the manager thread never exits.
				RTLogger.print(3,"",e);
			}
		}
	}
	

}
