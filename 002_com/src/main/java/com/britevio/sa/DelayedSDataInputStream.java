/*
 * Input side of a VirtualSocket whose underlying stream can be attached, detached and attached
 * again while readers are waiting. Every read call first runs waitReady, which marks the parent
 * state as 1 and polls until one of four things happens: setInputStream supplies a stream, close
 * is called, the deadline passes or the thread is interrupted. readFile and readFileToNULL consume
 * a block protocol of an int length followed by that many bytes. After each full 65536-byte block
 * they acknowledge through the parent and wait for the next stream.
 */
package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DelayedSDataInputStream extends SDataInputStream {

	AtomicBoolean m_isClosed = new AtomicBoolean(false);
	AtomicBoolean m_ready = new AtomicBoolean(false);
	Object m_lock = new Object();
	VirtualSocket m_parent = null;
	/**
	 * Absolute deadline in epoch milliseconds, checked by waitReady; the default Long.MAX_VALUE
	 * means wait without limit.
	 */
	long timeoutTime = Long.MAX_VALUE;
	
	public DelayedSDataInputStream(VirtualSocket parent) {
		m_parent = parent;
	}
	
	/**
	 * Rejects attachment after close; otherwise marks the stream ready and wakes every thread
	 * blocked in waitReady.
	 */
	public void setInputStream(InputStream is) {
		if (m_isClosed.get()) {
			throw new RuntimeException("Stream is closed");
		}
		setIS(is);
		m_ready.set(true);
		synchronized(m_lock) {
			m_lock.notifyAll();
		}
	}
	
	/**
	 * Closes and drops the current stream and clears both the ready and closed flags, so the next
	 * read blocks until setInputStream attaches another one.
	 */
	public void detachInputSteam() {
		try {
			stream.close();
		} catch (Throwable e) {			
		}
		m_ready.compareAndSet(true, false);
		m_isClosed.compareAndSet(true, false);
		stream = null;
	}
	
	public int available() throws IOException {
		if (null == stream) {
			return 0;
		} else {
			return super.available();
		}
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
		// Setting the flag before notifyAll lets waiters leave their loop at once instead of
		// polling until the deadline.
		m_isClosed.compareAndSet(false, true);
		synchronized (m_lock) {
			m_lock.notifyAll();
		}
	}

	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}

	public int read() throws IOException {
		waitReady();
		return super.read();
	}
	
	public void setTimeoutTime(long stopWaitingTime) {
		timeoutTime = stopWaitingTime;
	}

	// Blocks until an input stream is attached or the stream is closed
	private void waitReady() throws IOException {
		m_parent.setState(1);
		// Each wait is capped at 500 ms so the deadline is rechecked at least that often; a
		// timeout can therefore be noticed up to about 500 ms after timeoutTime.
		while (!m_ready.get() && !m_isClosed.get()) {
			synchronized(m_lock) {
				try {
					m_lock.wait(500);
					if (System.currentTimeMillis() > timeoutTime) {
						throw new SocketTimeoutException("Timeout reached");
					}
				} catch (InterruptedException e) {					
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for input stream");
				}
			}
		}
	}
	
	public int read(byte[] b) throws IOException {
		waitReady();
		return super.read(b);
	}

	public boolean readBoolean() throws IOException {
		waitReady();
		return super.readBoolean();
	}

	public char readChar() throws IOException {
		waitReady();
		return super.readChar();
	}

	public double readDouble() throws IOException {
		waitReady();
		return super.readDouble();
	}

	public boolean readFile(String fullPath) throws IOException {
		waitReady();
		boolean success = true;
		
		// Backslashes become slashes so the parent directory is found for either path style, e.g.
		// a\b\f.bin creates directory a/b.
		fullPath = fullPath.replace('\\', '/');
		if (fullPath.indexOf('/') != -1) {						
			String dir = fullPath.substring(0, fullPath.lastIndexOf('/'));
			File fdir = new File(dir);
			if (!(fdir.exists() || fdir.mkdirs())) {
				RTLogger.print(1, "error mkdirs " + dir);
				throw new FileNotFoundException("dir: " + dir);
			}
		}

		long lastLogTime = System.currentTimeMillis();
		long logIntervalMs = 5000;
		try (
			FileOutputStream fos = new FileOutputStream(fullPath);
			BufferedOutputStream bos = new  BufferedOutputStream(fos);)
		{
			int blockSize = -1;
			long totalSize = 0;
			int buffSize = 65536;
			byte[] inArr = new byte[buffSize];			
			// A length of zero or less ends the transfer; the writer finishes with -1. readInt has
			// already waited, so the block itself is read straight from the underlying stream.
			while ((blockSize = readInt()) > 0) {
				// A block of a different size gets an array of its exact length so the whole array
				// can be written; e.g. a final 1000-byte block uses a new 1000-byte array.
				if (blockSize != inArr.length) inArr = new byte[blockSize];
				stream.readFully(inArr);
				totalSize += inArr.length;
				bos.write(inArr);
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastLogTime > logIntervalMs) {
					RTLogger.print(2, "Reading bytes(1): %sMB (blocksize=%s) file: %s", totalSize/(1024*1024), blockSize, fullPath);
					lastLogTime = currentTime;
				}
				// a full block means more data follows; acknowledge and wait for the next part
				if (blockSize == buffSize) {
					m_parent.sendResponseNow();
					waitReady();
				}
			}
		} catch (Throwable e) {
			success = false;
			RTLogger.print(5, "", e);
			// Any failure in the transfer is logged and rethrown as an IOException carrying only
			// the original message, so success is true whenever the method returns.
			throw new IOException(e.getMessage());
		}
		return success;
	}
	
	/**
	 * Reads the same block protocol into memory and returns the bytes. fullPath is used only in
	 * log lines, and only a length of -1 ends the loop.
	 */
	public byte[] readFileToNULL(String fullPath) throws IOException {		
		waitReady();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] inArr = new byte[0];
		try {
			int	blockSize = -1;
			int buffSize = 65536;
			while ((blockSize = readInt()) != -1) {					
				RTLogger.print(6, "/DEV/NULL:> Reading bytes: " + blockSize + " file: " + fullPath);
				inArr = new byte[blockSize];
				stream.readFully(inArr);
				baos.write(inArr, 0, blockSize);
				if (blockSize == buffSize) {
					m_parent.sendResponseNow();
					waitReady();
				}
			}
		} catch (Throwable e) {
			RTLogger.print(5, "", e);
			throw new IOException(e.getMessage(), e);
		}
		return baos.toByteArray();
	}

	public void readFully(byte[] b) throws IOException {
		waitReady();
		super.readFully(b);
	}

	public int readInt() throws IOException {
		waitReady();
		return super.readInt();
	}

	public long readLong() throws IOException {
		waitReady();
		return super.readLong();
	}

	public String readUTF() throws IOException {
		waitReady();
		return super.readUTF();
	}

	/**
	 * Wait failures are swallowed here so the default-value read is still attempted.
	 */
	public String readUTF(String defaultReturnValue) {
		try {
			waitReady();
		} catch (IOException e) {			
		}
		return super.readUTF(defaultReturnValue);
	}

	public boolean isClosed() {
		return m_isClosed.get();
	}

}
