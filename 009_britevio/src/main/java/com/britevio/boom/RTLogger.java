/*
 * Static logger whose println writes each message to stdout and, once setFile has opened an append
 * stream, also to that file. Both leveled print overloads discard their arguments.
 */
package com.britevio.boom;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class RTLogger {
	private static PrintStream m_log = null;

	public static void println(String msg) {
		System.out.println(msg);
		try {
			// Before setFile succeeds, m_log is null and the resulting exception is swallowed, so
			// the message goes only to stdout.
			m_log.println(msg);
		} catch (Throwable e) {
		}
	}
	public static void print(int l, String msg) {
	}
	public static void print(int l, String msg, Throwable e) {
	}
	public static void setFile(String filename) {
		try {
			if (m_log != null)
				try {
					m_log.close();
				} catch (Throwable e) {
				}
			m_log = new PrintStream(new FileOutputStream(filename, true));
		} catch (Throwable e) {
		}
	}
}
