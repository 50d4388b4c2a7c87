/*
 * Holds outgoing objects in a bounded queue until a sender delivers them, with a small separate
 * queue for urgent messages that go out ahead of the rest. When the main queue is full, put drops
 * the oldest entry and raises one overflow message per kind of object; that state clears once the
 * queue falls below 90% of the limit. On construction a buffer file is created, or read back into
 * the queue and then emptied, and storeInFile drains the queue into that file. sendBlock sends a
 * snapshot through an ISendStream and removes as many entries as the result reports, while peek
 * and drop let a sender read entries first and remove them afterwards.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.IODataStream;
import com.britevio.shared.exceptions.CommunicationException;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SendBuffer implements IQueueMessageToServer {

    private static final String MSGBUFFER = "MSGBUFFER";
    private static final String MONBUFFER = "MONBUFFER";

    /**
     * Its capacity is set by the constructor; the main constructor allows one slot above
     * m_max_messages.
     */
    public ArrayBlockingQueue<IODataStream> m_queue = null;
    public String bufferFileName = null;
    public File bufferFile = null;
    public int m_max_messages = 3000;

    /**
     * Holds at most 100 urgent messages; offers beyond that return false and are ignored by the
     * callers here.
     */
    LinkedBlockingQueue<IODataStream> m_emergency = new LinkedBlockingQueue<IODataStream>(100);
    /**
     * One overflow flag per object kind, so each overflow episode produces a single emergency
     * message.
     */
    AtomicBoolean m_msg_BufferOverflow = new AtomicBoolean(false);
    AtomicBoolean m_mon_BufferOverflow = new AtomicBoolean(false);

    protected SendBuffer() {
    }

    public SendBuffer(String filename, int maxMessages) {
        m_max_messages = maxMessages;
        // Capacity is one above the limit; for example, a limit of 3000 gives 3001 slots.
        m_queue = new ArrayBlockingQueue<IODataStream>(m_max_messages + 1);
        if (filename != null) {
            bufferFileName = filename;
        } else {
            bufferFileName = "monq.dat";
        }
        RTLogger.print(5, "Buffer " + bufferFileName + " initialized with limit:" + m_max_messages);

        bufferFile = new File(bufferFileName);
        // Runs after bufferFile is set, since init reads it.
        init();
    }

    protected void init() {
        try {
            // A missing file is created empty; an existing one is loaded into the queue and then
            // emptied.
            if (!bufferFile.exists()) {
                bufferFile.createNewFile();
            } else {
                loadQueueFromFile();
            }
        } catch (IOException e) {
            RTLogger.print(1, "Can't create monq.dat file", e);
        }
    }

    protected void loadQueueFromFile() throws IOException {
        if (bufferFile.canRead()) {
            try (SDataInputStream dis = new SDataInputStream(new FileInputStream(bufferFile))) {
                // Loads at most m_max_messages entries, each decoded as a MonitorValue.
                for (int i = 0; i < m_max_messages; i++) {
                    IODataStream mv = new MonitorValue();
                    // available() returning 0 marks the end of the file.
                    if (dis.available() == 0) {
                        break;
                    }
                    mv.read(dis);
                    // Retries every millisecond until the queue accepts the entry.
                    while (!m_queue.offer(mv)) {
                        try {
                            Thread.sleep(1);
                        } catch (Throwable ee) {
                        }
                    }
                }
            } catch (Throwable e) {
                // A read error stops loading; entries already read stay queued.
                RTLogger.print(5, "Send buffer file corrupted. " + bufferFileName);
            }
            boolean isOK = false;
            try {
                // The file is deleted and recreated empty so the same entries are not loaded
                // again; isOK ends up reflecting only the create step.
                isOK = bufferFile.delete();
                isOK = bufferFile.createNewFile();
            } catch (Throwable e) {
                //can't recreate file
            }
            if (!isOK) {
                RTLogger.print(2, "can't empty file Send Buffer file: " + bufferFileName);
            }
        }
    }

    @Override
    public void put(IODataStream mv) throws InterruptedException {
        // At the limit (size at least m_max_messages, for example 3000 of 3000) the oldest entry
        // is dropped to make room.
        if (m_queue.size() > m_max_messages - 1) {
            m_queue.poll();
            createOverflowMessage(mv);
        } else if (m_queue.size() < m_max_messages * 0.9) {
            if (mv instanceof Message) {
                if (m_msg_BufferOverflow.compareAndSet(true, false)) {
                    RTLogger.print(1, "MsgBufferOverflow OFF.");
                }
            } else if (mv instanceof MonitorValue) {
                if (m_mon_BufferOverflow.compareAndSet(true, false)) {
                    RTLogger.print(1, "MonBufferOverflow OFF.");
                }
            }
        }

        // Waits up to 100 ms for space; on timeout the object is logged and not queued.
        if (!m_queue.offer(mv, 100, TimeUnit.MILLISECONDS)) {
            RTLogger.print(2, "M Buffer timeout. " + String.valueOf(bufferFileName).replace(".dat", ""));
        }
    }

    public void putEmergency(Message msg) {
        m_emergency.offer(msg);
    }

    private void createOverflowMessage(IODataStream mv) {
        try {
            if (mv instanceof Message) {
                // compareAndSet raises the message only on the false-to-true change, once per
                // overflow episode.
                if (m_msg_BufferOverflow.compareAndSet(false, true)) {
                    Message m_msgBufferOverflow = new Message("BOOM_AGENT", MSGBUFFER,
                            "Agent buffer overflow detected, max buffered messages: " + this.m_max_messages, System.currentTimeMillis());
                    String agentHostname = AgentEngine.getInstance().getAgentHostname();
                    m_msgBufferOverflow.setOptional("critical", "BOOM_AGENT", agentHostname);

                    m_msgBufferOverflow.p8_messageKey = agentHostname + ":" + "BOOM_AGENT" + ":" + MSGBUFFER;

                    RTLogger.print(1, "MsgBufferOverflow ON.");
                    m_emergency.offer(m_msgBufferOverflow);
                }
            } else if (mv instanceof MonitorValue) {
                if (m_mon_BufferOverflow.compareAndSet(false, true)) {
                    Message m_monBufferOverflow = new Message("BOOM_AGENT", MONBUFFER,
                            "Agent buffer overflow detected, max buffered monitors: " + this.m_max_messages, System.currentTimeMillis());
                    String agentHostname = AgentEngine.getInstance().getAgentHostname();
                    m_monBufferOverflow.setOptional("critical", "BOOM_AGENT", agentHostname);
                    m_monBufferOverflow.p8_messageKey = agentHostname + ":" + "BOOM_AGENT" + ":" + MONBUFFER;
                    RTLogger.print(1, "MonBufferOverflow ON.");
                    m_emergency.offer(m_monBufferOverflow);
                }
            }
        } catch (Throwable e) {
            // Any failure while building the message is logged at level 5 and does not reach put.
            RTLogger.print(5, "BufferOverflow err.", e);
        }
    }

    public void storeInFile() {
        // Opens in append mode, so entries follow any existing content, encoded with the engine's
        // protocol version.
        try (SDataOutputStream dos = new SDataOutputStream(new FileOutputStream(bufferFile, true), 
                AgentEngine.getInstance().getProtocolVersion())) {
            IODataStream mvt = null;
            // Each entry is polled before it is written; on a write error the remaining entries
            // stay queued.
            while ((mvt = m_queue.poll()) != null) {
                mvt.send(dos);
            }
        } catch (Throwable e) {
            RTLogger.print(1, "can't write " + bufferFileName);
        }
    }

    public int size() {
        // Counts both queues.
        return m_queue.size() + m_emergency.size();
    }

    /**
     * Uses block type 'S'; subclasses override this with their own type.
     */
    public synchronized int sendBlock(ISendStream sc) throws CommunicationException {
        return sendBlock(sc, 'S');
    }

    /**
     * Sends a snapshot as a block of the given type, then removes exactly those snapshot entries.
     * Entries added during the send stay queued.
     */
    protected final synchronized int sendBlock(ISendStream sc, char type) throws CommunicationException {
        IODataStream[] array = new IODataStream[0];
        // The snapshot is taken under the lock, but put is not synchronized, so it can add or drop
        // entries while the block is being sent.
        array = m_queue.toArray(array);
        try {
            sc.send(array, type);
            removeSent(array, array.length);
            return array.length;
        } catch (CommunicationException e) {
            // The success count in the exception decides how much of the snapshot is removed
            // before the exception is rethrown.
            removeSent(array, e.success);
            throw e;
        }
    }

    /**
     * Removes the first count entries of a sent snapshot from the queue. Counts of zero or below
     * remove nothing, so the whole snapshot is retried.
     */
    protected void removeSent(IODataStream[] array, int count) {
        for (int i = 0; i < count; i++) {
            // Removal goes by object, not by position, so entries that put has already dropped are
            // simply skipped.
            m_queue.remove(array[i]);
        }
    }

    public LinkedBlockingQueue<IODataStream> GetEmergencies() {
        return m_emergency;
    }

    /**
     * Returns up to maxCount entries, emergencies first, without removing any; for example, with 3
     * emergencies and maxCount 10, up to 7 main-queue entries follow.
     */
    public List<IODataStream> peek(int maxCount) {
        List<IODataStream> objects = new ArrayList<>(maxCount);
        int count = 0;

        if (m_emergency != null && !m_emergency.isEmpty()) {
            Iterator<IODataStream> it = m_emergency.iterator();
            for (; count < maxCount && it.hasNext(); count++) {
                objects.add(it.next());
            }
        }

        if (count < maxCount && m_queue != null && !m_queue.isEmpty()) {
            Iterator<IODataStream> it = m_queue.iterator();
            for (; count < maxCount && it.hasNext(); count++) {
                objects.add(it.next());
            }
        }
        return objects;
    }

    /**
     * Removes the given entries from both queues by equality, for example a list returned by peek.
     */
    public void drop(List<?> objects) {
        m_emergency.removeAll(objects);
        m_queue.removeAll(objects);
    }
}
