/*
 * Abstract base for queued notification senders: it holds a NovelConfig and a started flag, and
 * leaves to subclasses the outgoing, failed and expired queues, their saving, message creation and
 * the Worker thread. Worker.run reads the retry interval and the three queues through these
 * methods and calls saveOutgoingQueue and saveFailedQueue as it moves messages between them.
 */
package com.britevio.shared.notify;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class Notifier 
{
	protected NovelConfig m_config=null;
	/**
	 * volatile, so a change made on one thread is seen by isStarted on another.
	 */
	protected volatile boolean isStarted=false;
	
	public Notifier(NovelConfig conf)
	{
		m_config = conf;
	}
	public abstract NotificationMsg enqueueMsg(String from, String to, String subject, 
			String message, boolean isHTML) 
			throws NotifierStopped, NotifierQueueFull;
	
	public boolean isStarted()
	{
		return isStarted;
	}
	
	public abstract void init();
	
	public NovelConfig getConfig()
	{
		return m_config;
	}
	public abstract void shutdown();
	
	public abstract int getQueSize();
	
	public abstract int getFailedQueSize();
	
	public abstract int getFailedFinal();
	
	public abstract Worker getWorker();
	public abstract NotificationMsg createNotificationMsg(String from, String to,
			String subject, String message,boolean isHTML);
	public abstract NotifierStatus getActualStatus();
	public abstract long getRetryInterval();
	public abstract LinkedBlockingQueue<NotificationMsg> getQueue();
	
	public abstract LinkedBlockingQueue<NotificationMsg> getFailedQueue();
	
	public abstract LinkedBlockingQueue<NotificationMsg> getExpiredQueue();
	
	public abstract void saveOutgoingQueue();
	
	public abstract void saveFailedQueue();
}
