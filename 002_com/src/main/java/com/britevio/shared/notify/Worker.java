/*
 * Base thread that drains a Notifier's outgoing queue, falling back to its failed queue when
 * nothing new arrives within the retry interval, and hands each unexpired message to the
 * subclass's sendMessage. Each message is put on the failed queue and saved before sending,
 * expired ones go to the expired queue, and shutDownHook runs whenever the loop ends.
 */
package com.britevio.shared.notify;

import com.britevio.log.RTLogger;

import java.util.concurrent.TimeUnit;

public abstract class Worker extends Thread
{
	private final Notifier m_queuedNotifier;
	protected Worker(Notifier queuedNotifier)
	{
		m_queuedNotifier=queuedNotifier;
	}
	
	public abstract boolean sendMessage(NotificationMsg m, long t) throws InterruptedException;
	
	public abstract void shutDownHook();
	
	public void run()
	{				
		try
		{
			long retry=m_queuedNotifier.getRetryInterval();
			while(true)
			{
				if(m_queuedNotifier.getQueue()==null)
				{
					continue;
				}
				long t=System.currentTimeMillis();
				// Waits up to retry ms; after successes retry can reach zero or below, and poll
				// then returns at once with the head of the queue or null.
				NotificationMsg m=m_queuedNotifier.getQueue().poll(retry,TimeUnit.MILLISECONDS);
				
				if (m==null)// take from failed queue
				{
					m=m_queuedNotifier.getFailedQueue().poll();
				}
				else
				{
					m_queuedNotifier.saveOutgoingQueue();
				}
				
				if (m==null)// nothing to process, wait again
				{
					retry=m_queuedNotifier.getRetryInterval();
					continue;
				}
				else
				{
					boolean sendingFailed = false;
					try
					{
						// The continue in the expired branch still runs the finally block below,
						// which shortens retry and saves the failed queue.
						if ( m.getExpire() < System.currentTimeMillis() )
						{
							m_queuedNotifier.getExpiredQueue().offer(m);
							continue;
						}
						else
						{
							// we have message
							m_queuedNotifier.getFailedQueue().offer(m);
							m_queuedNotifier.saveFailedQueue();
							// A true result means the send failed; the copy placed on the failed
							// queue was saved before this call.
							sendingFailed=sendMessage(m,t);
						}
					}
					finally
					{
						if ( sendingFailed )
						{
							retry=m_queuedNotifier.getRetryInterval();
							if( m_queuedNotifier.getFailedQueue()!=null && !m_queuedNotifier.getFailedQueue().contains(m))
							{
								if (!m_queuedNotifier.getFailedQueue().offer(m))
								{
									// move to expired
									m_queuedNotifier.getExpiredQueue().offer(m);
								}
							}
						}
						else
						{
							// Success shortens the next wait by the time spent: retry 60,000 with
							// 5,000 ms elapsed leaves 55,000.
							retry-=System.currentTimeMillis()-t;
						}
						m_queuedNotifier.saveFailedQueue();
					}
				}
			}
		}
		catch(InterruptedException e)
		{
			m_queuedNotifier.saveOutgoingQueue();
			m_queuedNotifier.saveFailedQueue();
			RTLogger.print(1, "Notification worker exception. Interrupted.");
			// Restores the interrupt flag before returning; shutDownHook still runs from the
			// finally block.
			Thread.currentThread().interrupt();
			return;
		}
		catch(Exception e)
		{
			RTLogger.print(1, "Notification worker exception. Stopped.", e);
		}
		finally
		{
			shutDownHook();		
		}
	}
}
