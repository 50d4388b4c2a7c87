/*
 * Output counterpart of DelayedSDataInputStream. Every write and flush first blocks in waitReady,
 * which passes state 2 to the parent VirtualSocket, until setOutputStream attaches a stream, close
 * is called, or the deadline passes. writeFile sends an InputStream as length-prefixed blocks
 * ended by -1, the format readFile and readFileToNULL consume. After each full 64 KiB block it
 * asks the parent to send its response. detachOutputStream clears the stream and both flags so
 * another stream can be attached.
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

	/**
	 * m_ready and m_isClosed are the conditions waitReady polls; m_lock is used only for
	 * wait/notify.
	 */
	AtomicBoolean m_isClosed = new AtomicBoolean(false);
	AtomicBoolean m_ready = new AtomicBoolean(false);
	Object m_lock = new Object();
	VirtualSocket m_parent = null;
	// by default waiting without timeout.
	long timeoutTime = Long.MAX_VALUE;

	public DelayedSDataOutputStream(VirtualSocket parent) {
		m_parent = parent;
	}

	/**
	 * The ready flag is set before notifyAll so waiting writers see the stream; once closed,
	 * attaching fails with a RuntimeException naming the parent's m_sockID.
	 */
	public void setOutputStream(OutputStream os) {
		if (!m_isClosed.get()) {
			setOS(os);
			m_ready.set(true);
			synchronized (m_lock) {
				m_lock.notifyAll();
			}
		} else {
			throw new RuntimeException("Stream is closed. SessionID: " + m_parent.m_sockID);
		}
	}
    
    /**
     * Ignores close errors and resets the ready and closed flags, so later writes block until
     * setOutputStream supplies a new stream.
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
		this.timeoutTime = stopWaitingTime;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public void close() throws IOException {
		if (stream != null) {
			super.close();
			try {
				stream.close();
			} catch (Throwable e) {
			}
		}
		// Setting the closed flag and notifying lets blocked writers leave waitReady immediately.
		m_isClosed.compareAndSet(false, true);
		synchronized (m_lock) {
			m_lock.notifyAll();
		}
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public void flush() throws IOException {
		waitReady();
		super.flush();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void write(byte[] buf, int start, int len) throws IOException {
		waitReady();
		super.write(buf, start, len);
	}

	/**
	 * Rechecks every 500 ms, so close or the absolute deadline is noticed within about half a
	 * second; an interrupt restores the thread's flag and becomes InterruptedIOException.
	 */
	private void waitReady() throws IOException {
		m_parent.setState(2);
		// wait in 0.5s intervals to check if closed too. if closed such waiting threads will not stuck waiting the caller forever.
		while (!m_ready.get() && !m_isClosed.get()) {
			synchronized (m_lock) {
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

    @Override
    public void write(byte[] buf) throws IOException {
        waitReady();
        super.write(buf);
    }

    @Override
    public void write(int value) throws IOException {
        waitReady();
        super.write(value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        waitReady();
        super.writeBoolean(value);
    }

    @Override
    public void writeBytes(byte[] content) throws IOException {
        waitReady();
        super.writeBytes(content);
    }

    @Override
    public void writeChar(int value) throws IOException {
        waitReady();
        super.writeChar(value);
    }

    @Override
    public void writeDouble(double value) throws IOException {
        waitReady();
        super.writeDouble(value);
    }



	@Override
	public void writeFile(InputStream fis) throws IOException {
		waitReady();
		byte[] arr = new byte[64 * 1024];
		// needed int read to check if all bytes are read
		int countB = -1;
		// E.g. if fis.read returns 65536 and then 4464 bytes, the stream carries 65536, 65536
		// bytes, a wait, then 4464, 4464 bytes and finally -1.
		while ((countB = fis.read(arr)) != -1) {
			writeInt(countB);
			write(arr, 0, countB);

			// send the package to listener, if maximum size of
			// arr is sent, maybe no other packets will be available
			if (countB == arr.length) {
				m_parent.sendResponseNow();
				// After the parent sends its response, writing waits until the stream is ready
				// again before the next block.
				waitReady();
			}
		}
		// The -1 terminator is what ends the block loop on the reading side.
		writeInt(-1);
	}

	@Override
	public void writeInt(int value) throws IOException {
		waitReady();
		super.writeInt(value);
	}

    @Override
    public void writeLong(long value) throws IOException {
        waitReady();
        super.writeLong(value);
    }

	@Override
    public void writeUTF(String msg) throws IOException {
        waitReady();
        super.writeUTF(msg);
    }
}
