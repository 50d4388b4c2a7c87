/*
 * Holds three running values of a notifier and carries them through IODataStream, with send
 * writing them to an SDataOutputStream and read filling them from an SDataInputStream.
 */
package com.britevio.shared.notify;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Running state of a notifier, sent to the console with its config.
 */
public class NotifierStatus implements IODataStream {

	private boolean m_started = false;
	private int m_queueSize = 0;
	private int m_failedCount = 0;

	public boolean isStarted() {
		return m_started;
	}

	public void setStarted(boolean started) {
		m_started = started;
	}

	public int getQueueSize() {
		return m_queueSize;
	}

	public void setQueueSize(int queueSize) {
		m_queueSize = queueSize;
	}

	public int getFailedCount() {
		return m_failedCount;
	}

	public void setFailedCount(int failedCount) {
		m_failedCount = failedCount;
	}

	/**
	 * read must take the fields in the order send writes them (started flag, queue size, failed
	 * count), or the values shift; it returns this so the filled object can be used directly.
	 */
	@Override
	public Object read(SDataInputStream dis) throws IOException {
		m_started = dis.readBoolean();
		m_queueSize = dis.readInt();
		m_failedCount = dis.readInt();
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeBoolean(m_started);
		dos.writeInt(m_queueSize);
		dos.writeInt(m_failedCount);
	}
}
