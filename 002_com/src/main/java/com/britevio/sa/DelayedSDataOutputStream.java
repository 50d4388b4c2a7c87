/*
 * Output counterpart of DelayedSDataInputStream for a VirtualSocket. Each write or flush first
 * runs waitReady, which marks the parent state as 2 and blocks until setOutputStream attaches a
 * stream, close is called, the deadline passes or the thread is interrupted. writeFile produces
 * the length-prefixed block protocol that the input side's readFile consumes.
 */
package com.britevio.sa;

import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DelayedSDataOutputStream extends SDataOutputStream {

	AtomicBoolean m_isClosed = new AtomicBoolean(false);
	AtomicBoolean m_ready = new AtomicBoolean(false);
	Object m_lock = new Object();
	VirtualSocket m_parent = null;
	long timeoutTime = Long.MAX_VALUE;
	
	public DelayedSDataOutputStream(VirtualSocket parent) {
		m_parent = parent;
	}
	
	public void setOutputStream(OutputStream os) {
		if (m_isClosed.get()) {
			throw new RuntimeException("Stream is closed. SessionID: "+m_parent.m_sockID);
		}
		setOS(os);
		m_ready.set(true);
		synchronized(m_lock) {
			m_lock.notifyAll();
		}
	}
	
	/**
	 * Drops the current stream and clears the ready and closed flags, so further writes block
	 * until another stream is attached.
	 */
	public void detachOutputStream() {
		try {
			stream.close();
		} catch (Throwable e) {			
		}
		m_ready.compareAndSet(true, false);
		m_isClosed.compareAndSet(true, false);
		stream = null;
	}
	
	public void setTimeoutTime(long stopWaitingTime) {
		timeoutTime = stopWaitingTime;
	}

	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void close() throws IOException {
		if (null != stream) {
			super.close();
			try {
				stream.close();
			} catch (Throwable e) {				
			}
		}
		m_isClosed.compareAndSet(false, true);
		synchronized (m_lock) {
			m_lock.notifyAll();
		}
	}

	public boolean equals(Object obj) {		
		return super.equals(obj);
	}

	public void flush() throws IOException {		
		waitReady();
		super.flush();
	}

	public int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		return super.toString();
	}

	public void write(byte[] b, int start, int len) throws IOException {
		waitReady();
		super.write(b, start, len);
	}

	// Blocks until an output stream is attached or the stream is closed
	private void waitReady() throws IOException {
		m_parent.setState(2);
		// Polls in 500 ms steps so the absolute deadline from setTimeoutTime is checked between
		// waits. A timeout raises SocketTimeoutException; an interruption raises
		// InterruptedIOException with the interrupt flag kept.
		while (!m_ready.get() && !m_isClosed.get()) {
			synchronized(m_lock) {
				try {
					m_lock.wait(500);
					if (System.currentTimeMillis() > timeoutTime) {
						throw new SocketTimeoutException();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
		}
	}	

	public void write(byte[] b) throws IOException {
		waitReady();
		super.write(b);
	}

	public void write(int value) throws IOException {
		waitReady();
		super.write(value);
	}

	public void writeBoolean(boolean value) throws IOException {
		waitReady();
		super.writeBoolean(value);
	}

	public void writeBytes(byte[] content) throws IOException {
		waitReady();
		super.writeBytes(content);
	}

	public void writeChar(int value) throws IOException {
		waitReady();
		super.writeChar(value);
	}

	public void writeDouble(double value) throws IOException {
		waitReady();
		super.writeDouble(value);
	}
	
	/**
	 * Sends the input as length-prefixed blocks ending with -1. Each block that fills the
	 * 65536-byte buffer is followed by sendResponseNow and a new wait, matching the reader's
	 * pause. For a 150000-byte file read in full chunks this writes 65536 (pause), 65536 (pause),
	 * 18928, then -1.
	 */
	public void writeFile(InputStream fis) throws IOException {
		waitReady();
		byte[] arr = new byte[65536];
		int countB = -1;
		long totalBytes = 0;
		while((countB = fis.read(arr)) != -1) {
			totalBytes += countB;
			writeInt(countB);
			write(arr, 0, countB);
			if (countB == arr.length) {
				m_parent.sendResponseNow();
				waitReady();
			}
		}
		writeInt(-1);
	}

	public void writeInt(int value) throws IOException {
		waitReady();
		super.writeInt(value);
	}

	public void writeLong(long value) throws IOException {
		waitReady();
		super.writeLong(value);
	}

	public void writeUTF(String msg) throws IOException {
		waitReady();
		super.writeUTF(msg);
	}
	

}
