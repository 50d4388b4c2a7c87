/*
 * Copies bytes from one stream to another, meant to run on its own thread, until end of input or
 * any error. It can optionally drop carriage returns and echo each chunk, prefixed by the name, to
 * standard output. When run ends it closes both streams and sets the finished flag that isClosed
 * reports.
 */
package com.britevio.shared.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** простое, однонаправленное перенаправление потоков. */
public class Pipe implements Runnable {
	BufferedInputStream pi = null;
	BufferedOutputStream po = null;
	boolean m_print = false;
	String name = "";
	AtomicBoolean finished = new AtomicBoolean(false);
	boolean m_skipCR;

	public Pipe(boolean skipCR, String name, InputStream from, OutputStream to, boolean print) {
		pi = new BufferedInputStream(from);
		po = new BufferedOutputStream(to);
		m_print = print;
		this.name = name;
		m_skipCR = skipCR;
	}

	@Override
	public void run() {
		int bytes_read;
		byte buffer[] = new byte[512];
		while (true) {
			try {
				if ((bytes_read = pi.read(buffer)) == -1) {
					break;
				}
				// With skipCR each byte except 13 is written singly, so CRLF becomes LF.
				if(m_skipCR) {
					for(int i=0;i<bytes_read;i++) {
						// CR пропускаем
						if (buffer[i] != 13) po.write(buffer[i]);
					}
				} else {
					po.write(buffer,0,bytes_read);
				}

				// Flushing only when nothing more is waiting batches output while data keeps
				// arriving.
				if (pi.available() <= 0) po.flush();
				if (m_print) {
					System.out.print(name);
					// The echo prints the whole chunk, including any CRs dropped above.
					System.out.print(new String(buffer, 0, bytes_read));
				}
			} catch (Throwable e) {
				break;
			}
		}
		try {
			pi.close();
		} catch (Throwable e) {
		}
		try {
			po.close();
		} catch (Throwable e) {
		}
		finished.set(true);
	}

	public boolean isClosed() {
		return finished.get();
	}

}
