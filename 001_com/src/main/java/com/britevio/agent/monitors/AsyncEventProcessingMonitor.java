package com.britevio.agent.monitors;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Monitor fed by events that arrive on their own: m_eventFiler puts them into m_queue and
 * m_eventProcessor takes them out, each on its own thread. The subclass's constructor must set
 * both; the first runMonitor starts them and stop ends them.
 */
public abstract class AsyncEventProcessingMonitor<T> implements IMonitor {

    protected final String m_monitorName;
    protected IMessage m_msgSubmitter;
    protected volatile boolean m_stop = false;
    protected final BlockingQueue<T> m_queue = new LinkedBlockingQueue<T>();
    protected EventProcessor m_eventProcessor;
    protected Runnable m_eventFiler;

    private Thread m_processorThread;
    private Thread m_filerThread;

    protected AsyncEventProcessingMonitor(String monitorName) {
        m_monitorName = monitorName;
    }

    @Override
    public synchronized String runMonitor() {
        if (m_processorThread == null && !m_stop) {
            m_processorThread = new Thread(m_eventProcessor, m_monitorName + "-processor");
            m_processorThread.setDaemon(true);
            m_processorThread.start();
            m_filerThread = new Thread(m_eventFiler, m_monitorName + "-listener");
            m_filerThread.setDaemon(true);
            m_filerThread.start();
        }
        return null;
    }

    @Override
    public void setMessageSubmitter(IMessage submitter) {
        m_msgSubmitter = submitter;
    }

    @Override
    public synchronized void stop() {
        m_stop = true;
        if (m_processorThread != null)
            m_processorThread.interrupt();
    }

    /**
     * Takes the events from the queue one by one until the monitor stops.
     */
    public abstract class EventProcessor implements Runnable {

        public abstract void process(T event);

        @Override
        public void run() {
            while (!m_stop) {
                T event;
                try {
                    event = m_queue.take();
                } catch (InterruptedException e) {
                    break;
                }
                try {
                    process(event);
                } catch (Throwable t) {
                    m_msgSubmitter.sendMessage(null, m_monitorName,
                            AsyncEventProcessingMonitor.this.getClass().getSimpleName(), m_monitorName,
                            "Event processing failed: " + t, "warning", null);
                }
            }
        }
    }
}
