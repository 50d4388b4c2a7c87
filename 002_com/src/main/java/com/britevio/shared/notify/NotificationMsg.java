package com.britevio.shared.notify;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One message waiting in a notifier queue. write and read store it in the queue files; texts are
 * written as a length and UTF-8 bytes, so they are not limited to 64 KB, and -1 stands for null.
 */
public class NotificationMsg {

	private String m_from = null;
	private String m_to = null;
	private String m_subject = null;
	private String m_msg = null;
	private boolean m_html = false;
	private long m_expire = 0;
	/** why the last sending failed, null when it did not */
	public String error = null;

	public String getFrom() {
		return m_from;
	}

	public void setFrom(String from) {
		m_from = from;
	}

	public String getTo() {
		return m_to;
	}

	public void setTo(String to) {
		m_to = to;
	}

	public String getSubject() {
		return m_subject;
	}

	public void setSubject(String subject) {
		m_subject = subject;
	}

	public String getMsg() {
		return m_msg;
	}

	public void setMsg(String msg) {
		m_msg = msg;
	}

	public boolean isHtml() {
		return m_html;
	}

	public void setHtml(boolean html) {
		m_html = html;
	}

	public long getExpire() {
		return m_expire;
	}

	public void setExpire(long expire) {
		m_expire = expire;
	}

	public String getError() {
		return error;
	}

	public void write(DataOutputStream dos) throws IOException {
		writeString(dos, m_from);
		writeString(dos, m_to);
		writeString(dos, m_subject);
		writeString(dos, m_msg);
		dos.writeBoolean(m_html);
		dos.writeLong(m_expire);
		writeString(dos, error);
	}

	public void read(DataInputStream dis) throws IOException {
		m_from = readString(dis);
		m_to = readString(dis);
		m_subject = readString(dis);
		m_msg = readString(dis);
		m_html = dis.readBoolean();
		m_expire = dis.readLong();
		error = readString(dis);
	}

	private static void writeString(DataOutputStream dos, String s) throws IOException {
		if (s == null) {
			dos.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		dos.writeInt(b.length);
		dos.write(b);
	}

	private static String readString(DataInputStream dis) throws IOException {
		int len = dis.readInt();
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		dis.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
