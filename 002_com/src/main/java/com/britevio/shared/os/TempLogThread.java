package com.britevio.shared.os;

import com.britevio.log.RTLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** This is a temporary process log thread that reads data from temporary process' STDERR and STDOUT pipes to redirect it to the logger */
public class TempLogThread implements Runnable {

	/** The process that was just started and will be monitored for it's STDOUT and STDERR */
	Process pr = null;

	/** Name of the binary just started */
	String binaryName = null;

	/** Constructor with the process we will work with and its binary name */
	public TempLogThread( Process pr, String binaryName ) {
		this.pr = pr;
		this.binaryName	 = binaryName;
	}

	@Override
	public void run() {
		try {
			// The one-second wait gives the started process time to write something before
			// availability is checked.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		InputStream eis = null;
		InputStream ois = null;
		try {
			if (pr != null) {
				eis = pr.getErrorStream();
				// A stream is read only if bytes are already waiting after the wait. Output that
				// starts later is never logged.
				if (eis!=null && eis.available() > 0)
				{
					byte[] bytes = new byte[1024];
					int count = -1;
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
					// Reads until EOF while stdout is drained on a second thread, so neither
					// pipe can fill up. Each stream is logged as one level-3 message.
					ois = pr.getInputStream();
					final InputStream fois = ois;
					final ByteArrayOutputStream obos = new ByteArrayOutputStream(1024);
					Thread outReader = new Thread(new Runnable() {
						@Override
						public void run() {
							drain(fois, obos);
						}
					});
					outReader.start();
					while ((count = eis.read(bytes)) != -1)
					{
						bos.write(bytes, 0, count);
					}
					RTLogger.print(3, "STDERR: <" + binaryName + "> " + new String(bos.toByteArray()));
					outReader.join();
					if (obos.size() > 0)
					{
						RTLogger.print(3, "STDOUT: <" + binaryName + "> " + new String(obos.toByteArray()));
					}
				}

				ois = pr.getInputStream();
				if (ois!=null && ois.available() > 0)
				{
					byte[] bytes = new byte[1024];
					int count = -1;
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
					while ((count = ois.read(bytes)) != -1)
					{
						bos.write(bytes, 0, count);
					}
					RTLogger.print(3, "STDOUT: <" + binaryName + "> " + new String(bos.toByteArray()));
				}
			}
		}
		catch( Throwable e ) {
			if( eis != null ) {
				try {
					eis.close();
				} catch (Throwable e1) {
				}
			}
			if ( ois != null ) {
				try {
					ois.close();
				} catch (Throwable e1) {
				}
			}
			if( pr != null ) {
				try {
					// exitValue throws while the process is still running. Both the result and the
					// exception are ignored.
					pr.exitValue();
				} catch( Throwable e1 ) {}
			}
			return;
		}
		if( eis != null ) {
			try {
				eis.close();
			} catch (Throwable e) {
			}
		}
		if ( ois != null ) {
			try {
				ois.close();
			} catch (Throwable e) {
			}
		}
		if( pr != null ) {
			try {
				pr.exitValue();
			} catch( Throwable e ) {}
		}
	}

	/** Reads the stream until EOF into the buffer */
	private static void drain( InputStream is, ByteArrayOutputStream bos ) {
		if (is == null) {
			return;
		}
		byte[] bytes = new byte[1024];
		int count = -1;
		try {
			while ((count = is.read(bytes)) != -1) {
				bos.write(bytes, 0, count);
			}
		} catch (Throwable e) {
		}
	}
}
