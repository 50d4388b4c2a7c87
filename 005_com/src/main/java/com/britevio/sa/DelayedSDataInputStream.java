/*
 * Wraps an SDataInputStream whose underlying stream is attached later by the owning VirtualSocket.
 * Every read first blocks in waitReady, which passes state 1 to the parent. It blocks until
 * setInputStream supplies a stream, close is called, or the deadline set by setTimeoutTime passes.
 * During chunked file reads the parent is asked to send its response after each full 64 KiB block,
 * and reading then waits again. detachInputSteam drops the current stream and resets the flags, so
 * a later setInputStream can attach another.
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

	/**
	 * m_ready and m_isClosed are the two conditions waitReady polls; m_lock serves only for
	 * wait/notify between setInputStream or close and the waiting readers.
	 */
	AtomicBoolean m_isClosed = new AtomicBoolean(false);
	AtomicBoolean m_ready = new AtomicBoolean(false);
	Object m_lock = new Object();
	VirtualSocket m_parent = null;
	/**
	 * Absolute wall-clock deadline in milliseconds, compared with System.currentTimeMillis;
	 * Long.MAX_VALUE means waiting without a limit.
	 */
	long timeoutTime = Long.MAX_VALUE;

	public DelayedSDataInputStream(VirtualSocket parent) {
		m_parent = parent;
	}

	/**
	 * The ready flag is set before notifyAll, so both a woken waiter and a thread just entering
	 * the wait loop see the attached stream.
	 */
	public void setInputStream(InputStream is) {
		if (!m_isClosed.get()) {
			setIS(is);
			m_ready.set(true);
			synchronized (m_lock) {
				m_lock.notifyAll();
			}
		} else {
			throw new RuntimeException("Stream is closed");
		}
	}
    
    /**
     * Closes the current stream, ignoring errors, and clears both the ready and the closed flag,
     * so later reads block again until a new stream is attached.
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

	@Override
	public int available() throws IOException {
		// No stream exists before setInputStream or after detach, so zero is reported instead of
		// delegating.
		if (stream == null) {
			return 0;
		}
		return super.available();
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
		// Waking every waiter with the closed flag set lets blocked readers leave waitReady at
		// once instead of waiting for the deadline.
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
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public int read() throws IOException {
		waitReady();

		return super.read();
	}

	public void setTimeoutTime(long stopWaitingTime) {
		this.timeoutTime = stopWaitingTime;
	}

	/**
	 * Returns at once if a stream is attached or the stream is closed. Otherwise it rechecks every
	 * 500 ms, so the deadline is noticed at most about half a second late. An interrupt restores
	 * the thread's flag and surfaces as InterruptedIOException.
	 */
	private void waitReady() throws IOException {
		m_parent.setState(1);
		// wait in 0.5s intervals to check if closed too. if close such waiting threads will not stuck waiting the caller forever.
		while (!m_ready.get() && !m_isClosed.get()) {
			synchronized (m_lock) {
				try {
					m_lock.wait(500);
					if (System.currentTimeMillis() > timeoutTime) {
						throw new SocketTimeoutException("Timeout reached");
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for stream");
				}
			}
		}
	}

	@Override
	public int read(byte[] buf) throws IOException {
		waitReady();

		return super.read(buf);
	}

	@Override
	public boolean readBoolean() throws IOException {
		waitReady();

		return super.readBoolean();
	}

	@Override
	public char readChar() throws IOException {
		waitReady();

		return super.readChar();
	}

	@Override
	public double readDouble() throws IOException {
		waitReady();

		return super.readDouble();
	}

	@Override
	public boolean readFile(String fullPath) throws IOException {
		waitReady();

		boolean success = true;
		// Normalizing backslashes lets the parent directory be found with either separator; e.g.
		// "out\\x\\f.bin" creates directory "out/x" before the file is opened.
		fullPath = fullPath.replace('\\', '/');
		if ((fullPath.indexOf('/')) != -1) {
			String dir = fullPath.substring(0, fullPath.lastIndexOf('/'));
			File fdir = new File(dir);
			if (!((fdir.exists()) || (fdir.mkdirs()))) {
				RTLogger.print(1, "error mkdirs " + dir);
				throw new FileNotFoundException("dir: " + dir);
			}
		}
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(fullPath);
			bos = new BufferedOutputStream(fos);

			int blockSize = -1;
			int buffSize = 65536;
			byte[] inArr = new byte[buffSize];
			// The wire format is an int length followed by that many bytes, repeated; a length of
			// zero or below ends the file, and a length above 65536 is rejected.
			while ((blockSize = readInt()) > 0) {
				RTLogger.print(5, "Reading bytes: " + blockSize + " file: " + fullPath);
				if (blockSize > buffSize) {
					throw new IOException("Invalid block size: " + blockSize);
				}
				// Reallocating whenever the size changes keeps inArr.length equal to blockSize, so
				// readFully and write cover exactly one block; e.g. a 100000-byte file arrives as
				// 65536, then 34464, then -1.
				if (blockSize != inArr.length) {
					inArr = new byte[blockSize];
				}
				stream.readFully(inArr);
				bos.write(inArr);

				// A full block means more data may follow, so the parent sends its response now
				// and reading waits until the stream is ready again.
				if (blockSize == buffSize) {
					m_parent.sendResponseNow();
					waitReady();
				}
			}
		} catch (Throwable e) {
			// Any failure, including the block-size check, is rethrown as an IOException carrying
			// only the message; bytes already written stay in the file.
			success = false;
			RTLogger.print(5, "", e);
			throw new IOException(e.getMessage());
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Throwable e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {
				}
			}
		}
		return success;
	}

	@Override
	public byte[] readFileToNULL(String fullPath) throws IOException {
		waitReady();
		// Blocks are collected in memory instead of written to disk; fullPath appears only in the
		// log line.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int blockSize = -1;
		int buffSize = 65536;
		byte[] inArr = new byte[0];
		try {
			// Unlike readFile, only -1 ends the data and zero-length blocks are accepted. Any
			// failure stops reading and is thrown as an IOException.
			while ((blockSize = readInt()) != -1) {
				RTLogger.print(6, "/DEV/NULL:> Reading bytes: " + blockSize + " file: " + fullPath);
				if (blockSize < 0 || blockSize > buffSize) {
					throw new IOException("Invalid block size: " + blockSize);
				}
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
			throw new IOException(e.getMessage());
		}
		return baos.toByteArray();
	}

	@Override
	public void readFully(byte[] buf) throws IOException {
		waitReady();
		super.readFully(buf);
	}

	@Override
	public int readInt() throws IOException {
		waitReady();
		int i = super.readInt();

		return i;
	}

	@Override
	public long readLong() throws IOException {
		waitReady();
		return super.readLong();
	}

	@Override
	public String readUTF() throws IOException {
		waitReady();

		String str = super.readUTF();

		return str;
	}

	@Override
	public String readUTF(String defaultReturnValue) {
		try {
			// A timeout or interrupt while waiting is swallowed here, and the read goes on to the
			// superclass variant that takes a default value.
			waitReady();
		} catch (IOException e) {
		}
		return super.readUTF(defaultReturnValue);
	}

    public boolean isClosed() {
        return m_isClosed.get();
    }
}
